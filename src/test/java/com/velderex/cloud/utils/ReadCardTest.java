/*
 * Drives ReadCard's find, select and read commands against a simulated reader device, through a
 * handle whose write passes the whole frame to the device and whose read takes at most a fixed
 * piece. The good path checks every parsed field, the nation code lookup and the photo's size and
 * one pixel. The other tests set a device fault or card state and check the error code readCard
 * returns.
 */
package com.velderex.cloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velderex.cloud.stubs.CardReaderDevice;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ReadCard against the reader device stand-in, through an IOHandle that hands out the device's
 * reply in pieces of a chosen size.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardTest {
	/**
	 * Nation code 56 is the last of ReadCard's 56 names, so it tests the upper end of the index.
	 */
	private static final CardReaderDevice.Card CARD = new CardReaderDevice.Card("欧阳娜娜", 2, "56",
			"19900101", "云南省西双版纳傣族自治州景洪市基诺山乡1号", "532801199001010028",
			"景洪市公安局", "20150101", "长期");

	private CardReaderDevice device;

	@Before
	public void setUp() {
		device = new CardReaderDevice();
		device.putCard(CARD);
	}

	private ReadCard reader(final int piece) {
		return new ReadCard(new ReadCard.IOHandle() {
			@Override
			public int write(byte[] buffer) throws IOException {
				device.receive(buffer, 0, buffer.length);
				return buffer.length;
			}

			@Override
			public int read(byte[] buffer, int timeout) throws IOException {
				// Capping each read at piece bytes makes receive gather the reply over several
				// reads whenever piece is smaller than the frame.
				return device.take(buffer, 0, Math.min(piece, buffer.length), timeout);
			}
		});
	}

	@Test
	public void goodReadParsesEveryField() throws IOException {
		ReadCard reader = reader(1500);
		byte[] recData = new byte[1500];
		int len = reader.readCard(recData);
		// 7 header bytes, SW1 to SW3, two 2-byte lengths, 256 text bytes, 1024 photo bytes and the
		// check byte: 1295.
		assertEquals(7 + 3 + 4 + 256 + 1024 + 1, len);

		ReadCard.CardInfo info = reader.parseData(recData);
		assertEquals("欧阳娜娜", info.getName());
		assertEquals(2, info.getSex());
		assertEquals("女", ReadCard.showSex(info.getSex()));
		assertEquals("基诺", info.getNation());
		assertEquals("19900101", info.getBirthday());
		assertEquals("云南省西双版纳傣族自治州景洪市基诺山乡1号", info.getAddress());
		assertEquals("532801199001010028", info.getCardNo());
		assertEquals("景洪市公安局", info.getAuthority());
		assertEquals("20150101", info.getValidDateStart());
		assertEquals("长期", info.getValidDateEnd());

		Bitmap image = info.getImage();
		assertEquals(102, image.getWidth());
		assertEquals(126, image.getHeight());
		// Pixel (1, 0) is pixel index 1, which the decoder greys from photo byte 1 at full alpha.
		int grey = CARD.photo()[1] & 0xFF;
		assertEquals(0xFF000000 | grey << 16 | grey << 8 | grey, image.getPixel(1, 0));
	}

	@Test
	public void replySplitOverSeveralReadsIsGathered() throws IOException {
		// Five bytes a read, so even the 7-byte header spans two reads.
		ReadCard reader = reader(5);
		byte[] recData = new byte[1500];
		assertTrue(reader.readCard(recData) > 0);
		assertEquals("532801199001010028", reader.parseData(recData).getCardNo());
	}

	@Test
	public void wrongCheckByteGivesReaderError() {
		device.setFault(CardReaderDevice.Fault.BAD_CHECK);
		// A wrong check byte makes frameLength return -1, so transfer fails and command maps that
		// to -99.
		assertEquals(-99, reader(64).readCard(new byte[1500]));
	}

	@Test
	public void noCardGivesMinus3() {
		device.takeCard();
		assertEquals(-3, reader(64).readCard(new byte[1500]));
	}

	@Test
	public void selectFailureGivesMinus4() {
		// A loose card should still be found but not selected, so the select step gives ERR_CARD.
		device.setCardLoose(true);
		assertEquals(-4, reader(64).readCard(new byte[1500]));
	}

	@Test
	public void silentReaderGivesReaderError() {
		// With no reply, read brings nothing or the timeout runs out, so receive returns -1 and
		// the find step gives -99.
		device.setFault(CardReaderDevice.Fault.SILENT);
		assertEquals(-99, reader(64).readCard(new byte[1500]));
	}
}

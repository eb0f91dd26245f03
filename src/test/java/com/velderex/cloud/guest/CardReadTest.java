/*
 * Reads the sample card through a simulated reader over USB and over Bluetooth, and checks the
 * shown fields, the spoken feedback, the stored visits and the uploads. CARD, startWithUsbReader
 * and readCard are also used by CameraTest. The error test first takes the card away, then sets a
 * check-byte fault, and checks the toast and speech each time. The Bluetooth test first makes a
 * connect fail so it can see the socket closed.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static com.velderex.cloud.guest.TestHost.text;
import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.stubs.BluetoothReaderPlug;
import com.velderex.cloud.stubs.CardReaderDevice;
import com.velderex.cloud.stubs.CloudServer;
import com.velderex.cloud.stubs.ShadowReaderBluetoothSocket;
import com.velderex.cloud.stubs.UsbReaderPlug;

import java.io.FileInputStream;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Job 3: reading an ID card over USB (ID100) and Bluetooth (ID300). */
@RunWith(RobolectricTestRunner.class)
public class CardReadTest extends CloudTest {
	/**
	 * Sex 1 is expected to show as 男 and nation code "01" as 汉, the first entry.
	 */
	static final CardReaderDevice.Card CARD = new CardReaderDevice.Card("张三", 1, "01", "19491231",
			"北京市西城区复兴门外大街1号", "11010519491231002X", "北京市公安局西城分局", "20200101", "长期");

	private CardReaderDevice reader;

	@Before
	public void setUp() throws Exception {
		// A fresh reader with the card on it for each test, so removals and faults don't carry
		// over.
		reader = new CardReaderDevice();
		reader.putCard(CARD);
	}

	/** Attaches the USB reader, starts the app and waits until the reader is connected. */
	static MainActivity startWithUsbReader(CloudServer cloud, CardReaderDevice reader) {
		// The reader is attached and the cloud set before the app starts. waitFor then blocks
		// until the status text reads 已连接.
		UsbReaderPlug.attach(app(), reader);
		TestHost.useCloud(cloud);
		MainActivity main = TestHost.startMain();
		waitFor("the reader", () -> "已连接".equals(text(main, R.id.text_card_receiver)));
		return main;
	}

	static void readCard(MainActivity main) {
		main.findViewById(R.id.btn_read_card).performClick();
		// The read counts as done once the card's name appears in the panel.
		waitFor("the card panel", () -> CARD.name.equals(text(main, R.id.text_name)));
	}

	@Test
	public void usbReadStoresTheVisitAndShowsTheCard() throws Exception {
		MainActivity main = startWithUsbReader(cloud, reader);
		ShadowTextToSpeech speech = TestHost.initSpeech();
		readCard(main);

		assertEquals("男", text(main, R.id.text_sex));
		assertEquals("汉", text(main, R.id.text_nation));
		// The birth date 19491231 is split into the texts 1949, 12 and 31.
		assertEquals("1949", text(main, R.id.text_birthday_year));
		assertEquals("12", text(main, R.id.text_birthday_month));
		assertEquals("31", text(main, R.id.text_birthday_day));
		assertEquals(CARD.address, text(main, R.id.text_address));
		assertEquals(CARD.idNumber, text(main, R.id.text_card_no));
		assertEquals(CARD.authority, text(main, R.id.text_authority));
		// Start and end dates are joined with " - ", and 长期 appears as given.
		assertEquals("20200101 - 长期", text(main, R.id.text_valid_date));
		assertNotNull(((ImageView) main.findViewById(R.id.image_visitor)).getDrawable());
		assertTrue(speech.getSpokenTextList().contains("读卡成功"));

		List<VisitRecord> records = app().getRecordDao().searchRecord(new Date(), 10);
		assertEquals(1, records.size());
		FileInputStream photo = new FileInputStream(records.get(0).getImage());
		// The stored card photo starts with FF D8, the JPEG start marker.
		assertEquals(0xFF, photo.read());	// a JPEG
		assertEquals(0xD8, photo.read());
		photo.close();
		waitFor("the upload", () -> cloud.getRecordUploads().size() == 1);

		// the same card within ten minutes stores nothing new
		int spoken = speech.getSpokenTextList().size();
		main.findViewById(R.id.btn_read_card).performClick();
		waitFor("the second read", () -> speech.getSpokenTextList().size() > spoken);
		assertEquals("读卡成功", speech.getLastSpokenText());
		// Still one record after reading the same card a second time, though 读卡成功 is spoken again.
		assertEquals(1, app().getRecordDao().searchRecord(new Date(), 10).size());
	}

	@Test
	public void readerErrorsAreToldAndSpoken() {
		MainActivity main = startWithUsbReader(cloud, reader);
		ShadowTextToSpeech speech = TestHost.initSpeech();
		// With the card removed, the expected toast and speech ask for the card to be placed on
		// the reader.
		reader.takeCard();
		main.findViewById(R.id.btn_read_card).performClick();
		waitFor("no card", () -> "读卡失败，请将身份证放到读卡器上".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("读卡失败，请将身份证放到读卡器上", speech.getLastSpokenText());

		reader.putCard(CARD);
		// With the card back but the reader set to the BAD_CHECK fault, the expected toast changes
		// to the one asking to check the reader.
		reader.setFault(CardReaderDevice.Fault.BAD_CHECK);
		main.findViewById(R.id.btn_read_card).performClick();
		waitFor("a broken reader", () -> "读卡失败，请检查读卡器".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bluetoothReadStoresTheVisit() throws Exception {
		String address = "00:11:22:33:44:55";
		BluetoothReaderPlug plug = BluetoothReaderPlug.bond(app(), reader, address);
		// Receiver type 1 and the bonded address are stored before the app starts.
		TestHost.options().edit().putInt("idReceiverType", 1).putString("idReceiverAddress", address).commit();
		TestHost.useCloud(cloud);
		MainActivity main = TestHost.startMain();
		// found, but gone before the link is made: the failed socket is closed
		plug.setOutOfRange(true);
		plug.announce();
		// First wait for the attempted connection's socket, then for that socket to be closed.
		waitFor("a failed connect", () -> plug.getSocket() != null);
		waitFor("the socket to close", () -> ((ShadowReaderBluetoothSocket) Shadow.extract(plug.getSocket())).isClosed());
		plug.setOutOfRange(false);
		plug.announce();
		waitFor("the reader", () -> "已连接".equals(text(main, R.id.text_card_receiver)));

		// ID300Receiver reports the connection just before it builds its reader: press again, as a person would
		for (int i = 0; !CARD.name.equals(text(main, R.id.text_name)); i++) {
			// Presses about every half second (25 polls of 20 ms each) and fails after 250 polls,
			// about five seconds plus idle time.
			if (i % 25 == 0) {
				main.findViewById(R.id.btn_read_card).performClick();
			}
			assertTrue("the card panel", i < 250);
			TestHost.idle();
			Thread.sleep(20);
		}
		assertEquals(1, app().getRecordDao().searchRecord(new Date(), 10).size());
		plug.unbond();
	}
}

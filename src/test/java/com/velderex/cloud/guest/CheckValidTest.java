/*
 * Tests the ID-number check that follows each card read. A card is placed in a fresh
 * CardReaderDevice, the app is started with that reader over USB, and clicking the read button
 * leads to a check whose icon and spoken result are asserted. Stopping the server before the read
 * exercises the path where the check cannot complete.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.cloud.stubs.CardReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 5: the ID-number check after each new read. */
@RunWith(RobolectricTestRunner.class)
public class CheckValidTest extends CloudTest {
	/**
	 * Made anew in setUp for each test.
	 */
	private CardReaderDevice reader;
	private MainActivity main;
	private ShadowTextToSpeech speech;

	@Before
	public void setUp() throws Exception {
		reader = new CardReaderDevice();
	}

	/**
	 * The card has to be in the reader before the app starts. Speech is set up on the activity's
	 * own TextToSpeech. The server is stopped only after startup, so the later check is the step
	 * that fails.
	 */
	private ImageView readAndCheck(CardReaderDevice.Card card, boolean serverDown) {
		reader.putCard(card);
		main = CardReadTest.startWithUsbReader(cloud, reader);
		speech = TestHost.initSpeech();
		if (serverDown) {
			cloud.stop();
		}
		main.findViewById(R.id.btn_read_card).performClick();
		// The check runs after the read, so the result is awaited on the looper instead of read at
		// once.
		final ImageView icon = (ImageView) main.findViewById(R.id.image_check_card_no);
		waitFor("the check result", () -> icon.getVisibility() == View.VISIBLE);
		return icon;
	}

	private static int shown(ImageView icon) {
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void goodNumberPasses() {
		ImageView icon = readAndCheck(CardReadTest.CARD, false);
		assertEquals(R.drawable.check_valid_ok, shown(icon));
		assertEquals("身份证号码查验通过", speech.getLastSpokenText());
	}

	@Test
	public void wrongCheckDigitShowsTheServersReason() {
		CardReaderDevice.Card c = CardReadTest.CARD;
		// The same card with only its number replaced; going by the test's name, this number fails
		// on its check digit.
		ImageView icon = readAndCheck(new CardReaderDevice.Card(c.name, c.sex, c.nationCode, c.birthday, c.address,
				"110105194912310021", c.authority, c.validFrom, c.validTo), false);
		assertEquals(R.drawable.check_valid_failure, shown(icon));
		assertEquals("身份证号码查验有疑问，请查看详情", speech.getLastSpokenText());
		icon.performClick();
		MsgDialog dialog = (MsgDialog) ShadowDialog.getLatestDialog();
		// The dialog must carry the server's reason, which here has to mention the check digit
		// (校验位).
		assertTrue(((TextView) dialog.findViewById(R.id.text_dialog_msg)).getText().toString().contains("校验位"));
	}

	@Test
	public void checkServerDown() {
		ImageView icon = readAndCheck(CardReadTest.CARD, true);
		// CheckValidHandle.STATUS_SERVER_ERROR
		assertEquals(R.drawable.check_valid_none, shown(icon));
		assertEquals("身份证号码查验失败", speech.getLastSpokenText());
	}
}

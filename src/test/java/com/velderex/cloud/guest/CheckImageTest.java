/*
 * Drives the face-to-card check through MainActivity against this test's CloudServer. The check
 * helper reads a card, sets the scene that ShadowStandInCamera photographs, takes a photo, clicks
 * the check button and waits for the result icon. Only the value given to setCheckImageType before
 * the app starts differs between the passing and failing cases. Each test asserts the icon's
 * drawable, the spoken result and the check flag and confidence stored on the photo's VisitImage.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.stubs.ShadowStandInCamera;

import cardreader.photo.PhotoDecoder;

import java.text.DecimalFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the face-to-card check (核验) of the last card read and the photo taken after it. */
@RunWith(RobolectricTestRunner.class)
public class CheckImageTest extends CloudTest {
	private MainActivity main;
	private ShadowTextToSpeech speech;
	/**
	 * Set by check and read afterwards to look up the stored photo by its index.
	 */
	private VisitImage photo;

	@After
	public void tearDown() {
		// setScene is static, so clearing it keeps one test's scene from being photographed in the
		// next.
		ShadowStandInCamera.setScene(null);
	}

	/**
	 * initSpeech answers the last TextToSpeech created, so it has to run after the activity exists
	 * for spoken text to be recorded.
	 */
	private void start(int cameraType) {
		main = CameraTest.start(cloud, cameraType);
		speech = TestHost.initSpeech();
	}

	/**
	 * The same prompt must appear both as the latest toast and as the last spoken text.
	 */
	private void assertPrompt(String prompt) {
		main.findViewById(R.id.btn_check_image).performClick();
		assertEquals(prompt, ShadowToast.getTextOfLatestToast());
		assertEquals(prompt, speech.getLastSpokenText());
	}

	/** Reads the card, photographs the scene and checks; returns the result icon. */
	private ImageView check(int checkImageType, Bitmap scene) throws Exception {
		cloud.setCheckImageType(checkImageType);
		start(0);
		CameraTest.surface(main, true);
		CardReadTest.readCard(main);
		// The scene is set after the card read and just before the photo, so only the photo sees
		// it. A null scene is used by the empty-wall case.
		ShadowStandInCamera.setScene(scene);
		photo = CameraTest.takePhoto(main);
		main.findViewById(R.id.btn_check_image).performClick();
		ImageView icon = (ImageView) main.findViewById(R.id.image_check_result);
		// The result comes back asynchronously, so the main looper is idled until the icon shows,
		// for at most ten seconds.
		waitFor("the check result", () -> icon.getVisibility() == View.VISIBLE);
		return icon;
	}

	private static int shown(ImageView icon) {
		// Gives the resource id the icon's drawable was made from, so tests can compare it with
		// R.drawable constants.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withoutCameraThereIsNoPhotoToCheck() {
		// A camera type of -1 starts with no camera, so the save-photo button only shows a failure
		// toast.
		start(-1);
		main.findViewById(R.id.btn_save_camera).performClick();
		assertEquals("拍照失败，摄像头未初始化", ShadowToast.getTextOfLatestToast());
		// Before any read, the check asks for a card first. After the read it asks for a photo,
		// because none was taken.
		assertPrompt("请先读取身份证");
		CardReadTest.readCard(main);
		assertPrompt("请先拍摄持卡人照片");
	}

	@Test
	public void cardHolderPassesTheAppCodeCheckOnce() throws Exception {
		// the card holder stands before the camera
		ImageView icon = check(0, PhotoDecoder.decode(CardReadTest.CARD.photo()));
		assertEquals(R.drawable.check_valid_ok, shown(icon));
		assertEquals("人证核验通过", speech.getLastSpokenText());
		VisitImage stored = CameraTest.photo(photo.getIdx());
		assertEquals(1, stored.getCheckFlag());
		// A pass needs a confidence above 40, and the failing case expects 0 to 40, so 40 is the
		// boundary these tests assume.
		assertTrue(stored.getConfidence() > 40);
		// A second check of the same photo is refused with a prompt to take a new one.
		assertPrompt("此照片已经核验，请重新拍摄持卡人照片");
	}

	@Test
	public void emptyWallFailsTheFileCheckWithDetails() throws Exception {
		ImageView icon = check(1, null);
		assertEquals(R.drawable.check_valid_failure, shown(icon));
		assertEquals("人证核验有疑问，请查看详情", speech.getLastSpokenText());
		VisitImage stored = CameraTest.photo(photo.getIdx());
		assertEquals(1, stored.getCheckFlag());
		assertTrue(stored.getConfidence() >= 0 && stored.getConfidence() <= 40);

		// The dialog's text ends with the confidence formatted with pattern "#", a whole number,
		// so 23.6 shows as 24.
		icon.performClick();
		MsgDialog dialog = (MsgDialog) ShadowDialog.getLatestDialog();
		assertEquals("人证核验结果，匹配度：" + new DecimalFormat("#").format(stored.getConfidence()),
				((TextView) dialog.findViewById(R.id.text_dialog_msg)).getText().toString());
	}

	@Test
	public void unreachableServerFailsTheFaceCheck() throws Exception {
		cloud.setCheckImageType(1);
		start(0);
		CameraTest.surface(main, true);
		CardReadTest.readCard(main);
		CameraTest.takePhoto(main);
		// The server is stopped after the photo is taken, so only the check request fails.
		// CloudTest's @After calls stop again.
		cloud.stop();	// the check cannot reach the server
		main.findViewById(R.id.btn_check_image).performClick();
		ImageView icon = (ImageView) main.findViewById(R.id.image_check_result);
		waitFor("the check result", () -> icon.getVisibility() == View.VISIBLE);
		// A failure to reach the server shows the "none" icon, not the failure icon.
		assertEquals(R.drawable.check_valid_none, shown(icon));
		assertEquals("人证核验失败", speech.getLastSpokenText());
	}
}

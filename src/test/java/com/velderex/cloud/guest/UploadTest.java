/*
 * Runs the app with the USB card reader and back camera attached, against a cloud server of its
 * own for each test (from CloudTest), reads a card, takes a photo, then polls the stored send
 * flags of the newest visit and photo. The first test binds the serial and checks that both
 * uploads arrive with matching fields and byte-equal files. The second stores an earlier
 * registration whose serial the cloud no longer binds, expects both to stay unsent in the upload
 * manager's retry queue, then binds again and restarts the splash so each goes out once.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static com.velderex.cloud.guest.TestHost.text;
import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;

import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.stubs.CardReaderDevice;
import com.velderex.cloud.stubs.CloudServer;
import com.velderex.cloud.stubs.ShadowStandInCamera;
import com.velderex.cloud.stubs.UsbReaderPlug;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: uploading the visits and photos (auto upload). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends CloudTest {

	/** The send flags of the newest visit and photo, as "visit/photo". */
	private static String sendFlags() {
		// The try wraps the checked exceptions so this can run inside waitFor's BooleanSupplier,
		// which cannot throw them; searchRecord(new Date(), 1).get(0) picks today's newest visit
		// and CameraTest.photo(0) the newest photo.
		try {
			return app().getRecordDao().searchRecord(new Date(), 1).get(0).getSendFlag() + "/"
					+ CameraTest.photo(0).getSendFlag();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void readAndTakePhoto(MainActivity main) throws Exception {
		// The camera surface is made ready before the card read, and the photo is taken after the
		// read.
		CameraTest.surface(main, true);
		CardReadTest.readCard(main);
		CameraTest.takePhoto(main);
	}

	@Test
	public void visitAndPhotoReachTheCloudAndAreMarkedSent() throws Exception {
		readAndTakePhoto(CameraTest.start(cloud, 0));
		// Polled, since the uploads finish only as the main looper is idled; "1/1" means both
		// flags are set.
		waitFor("both sent", () -> "1/1".equals(sendFlags()));

		VisitRecord visit = app().getRecordDao().searchRecord(new Date(), 1).get(0);
		CloudServer.Upload record = cloud.getRecordUploads().get(0);
		// Each field is compared as a string, and the record's image1 file must equal, byte for
		// byte, the card image file that the visit points to.
		assertEquals(String.valueOf(app().getSerialNo()), record.field("serialNo"));
		assertEquals(String.valueOf(visit.getIdx()), record.field("idx"));
		assertEquals(visit.getCode(), record.field("code"));
		assertEquals(CardReadTest.CARD.name, record.field("name"));
		assertEquals(CardReadTest.CARD.idNumber, record.field("cardNo"));
		assertEquals(CardReadTest.CARD.validTo, record.field("validDateEnd"));
		assertArrayEquals(Files.readAllBytes(Paths.get(visit.getImage())), record.file("image1"));

		VisitImage photo = CameraTest.photo(0);
		CloudServer.Upload image = cloud.getImageUploads().get(0);
		assertEquals(photo.getCode(), image.field("code"));
		// The photo upload names its visit by idx and code, which ties it to the record upload
		// checked above.
		assertEquals(String.valueOf(visit.getIdx()), image.field("recordIdx"));
		assertEquals(visit.getCode(), image.field("recordCode"));
		assertArrayEquals(Files.readAllBytes(Paths.get(photo.getImage())), image.file("photo1"));
	}

	@Test
	public void unboundSerialKeepsThemUnsentUntilTheNextStart() throws Exception {
		// registered before (unit and upload URLs stored), no longer bound at the cloud
		TestHost.options().edit().putString("registerURL", cloud.getRegisterUrl()).putInt("domainId", 7)
				.putString("uploadRecordURL", cloud.url("/visitor/uploadRecord.php"))
				.putString("uploadImageURL", cloud.url("/visitor/uploadImage.php")).commit();
		// The reader and camera are attached directly, with the options above and no bind at the
		// cloud.
		ShadowStandInCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		CardReaderDevice reader = new CardReaderDevice();
		reader.putCard(CardReadTest.CARD);
		UsbReaderPlug.attach(app(), reader);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button is the one that confirms the prompt and lets the splash go on to the
		// main screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// 确认
		TestHost.idle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
		waitFor("the reader", () -> "已连接".equals(text(main, R.id.text_card_receiver)));
		readAndTakePhoto(main);

		// Two entries, the visit and its photo, neither of them accepted by the cloud.
		waitFor("the retry queue", () -> app().getUploadManager().getLosenSize() == 2);
		assertEquals("0/0", sendFlags());
		assertTrue(cloud.getRecordUploads().isEmpty() && cloud.getImageUploads().isEmpty());

		// bound again: the next start queues what the last 7 days left unsent
		TestHost.useCloud(cloud);
		// A new splash alone sends the queued items; one upload of each shows that nothing is sent
		// twice.
		TestHost.splash();
		waitFor("both sent", () -> "1/1".equals(sendFlags()));
		assertEquals(1, cloud.getRecordUploads().size());
		assertEquals(1, cloud.getImageUploads().size());
	}
}

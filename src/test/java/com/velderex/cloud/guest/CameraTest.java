/*
 * Runs the photo flow once for each camera type, with the picture size expected for it, using
 * shadow cameras, a USB card reader and a test cloud server. start plugs in the devices and stores
 * the camera type, surface drives the preview callbacks, takePhoto presses save, and photo finds
 * the stored image. The test reads a card and takes two photos. It then checks the JPEG content,
 * the photo's link to the visit, the uploads, the order in the pager, and that closing the screen
 * returns.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static com.velderex.cloud.guest.TestHost.text;
import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.stubs.CardReaderDevice;
import com.velderex.cloud.stubs.CloudServer;
import com.velderex.cloud.stubs.ShadowStandInCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Job 4: a visitor photo from the back (0), front (1) or USB (2) camera. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CameraTest extends CloudTest {
	private final int type, width, height;

	@ParameterizedRobolectricTestRunner.Parameters(name = "cameraType {0}")
	public static List<Object[]> types() {
		// the built-in cameras take BaseCameraHandle's pick of their sizes; the webcam gives 640 x 480
		return Arrays.asList(new Object[][] {{0, 320, 240}, {1, 320, 240}, {2, 640, 480}});
	}

	public CameraTest(int type, int width, int height) {
		this.type = type;
		this.width = width;
		this.height = height;
	}

	/** Plugs in a back (id 0) and a front (id 1) camera; runs the app with the USB reader and that camera type. */
	static MainActivity start(CloudServer cloud, int cameraType) {
		// Both built-in cameras are added on every run, whatever type is chosen.
		ShadowStandInCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		ShadowStandInCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// commit, unlike apply, stores the option synchronously, before the app starts.
		TestHost.options().edit().putInt("cameraType", cameraType).commit();
		CardReaderDevice reader = new CardReaderDevice();
		reader.putCard(CardReadTest.CARD);
		return CardReadTest.startWithUsbReader(cloud, reader);
	}

	/** The preview surface comes (or goes), as the window system tells the holder's callbacks. */
	static void surface(MainActivity main, boolean created) {
		SurfaceView view = (SurfaceView) main.findViewById(R.id.camera_surfaceview);
		// Calls every registered callback in turn with the view's own holder, as the window system
		// would.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			if (created) {
				c.surfaceCreated(view.getHolder());
			} else {
				c.surfaceDestroyed(view.getHolder());
			}
		}
		if (created) {
			// Only creation waits, until the camera status text reads 已连接.
			waitFor("the camera", () -> "已连接".equals(text(main, R.id.text_camera_status)));
		}
	}

	/** 拍照; returns the stored photo. */
	static VisitImage takePhoto(MainActivity main) throws Exception {
		main.findViewById(R.id.btn_save_camera).performClick();
		TestHost.idle();	// the built-in camera answers through the main looper
		return photo(0);
	}

	/** The stored photo with that idx; with 0 the newest. */
	static VisitImage photo(int idx) throws Exception {
		VisitImage found = null;
		for (VisitImage p : app().getRecordDao().searchImage(new Date(), 0)) {
			// With idx 0 the highest idx wins, so photos with idx 3 and 5 give 5. Any other idx
			// returns the matching photo, or null when none matches.
			if (p.getIdx() == idx || idx == 0 && (found == null || p.getIdx() > found.getIdx())) {
				found = p;
			}
		}
		return found;
	}

	@Test
	public void photoIsSavedLinkedToTheCardQueuedAndShownFirst() throws Exception {
		MainActivity main = start(cloud, type);
		surface(main, true);
		CardReadTest.readCard(main);
		VisitRecord visit = app().getRecordDao().searchRecord(new Date(), 1).get(0);
		VisitImage first = takePhoto(main);
		// Two photos are taken so the pager can be checked for showing the newer one first.
		VisitImage photo = takePhoto(main);

		byte[] jpeg = Files.readAllBytes(Paths.get(photo.getImage()));
		// A JPEG begins with the bytes FF D8, checked here as one 16-bit number.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(width, picture.getWidth());
		assertEquals(height, picture.getHeight());
		int seen = picture.getRGB(width / 2, height / 2);
		for (int shift = 0; shift < 24; shift += 8) {	// the wall the camera faces
			// The red, green and blue bytes of the centre pixel must each be within 3 of WALL's,
			// which allows for JPEG loss. For example, shift 8 compares the green bytes.
			assertEquals(ShadowStandInCamera.WALL >> shift & 0xFF, seen >> shift & 0xFF, 3);
		}
		if (type < 2) {
			// Only types 0 and 1 open a built-in camera, and here its id equals the type.
			assertEquals(type, ShadowCamera.getLastOpenedCameraId());
		}
		assertEquals(visit.getIdx(), photo.getRecordIdx());
		assertEquals(visit.getCode(), photo.getRecordCode());
		// Both photos must reach the server.
		waitFor("the uploads", () -> cloud.getImageUploads().size() == 2);

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// A single page holds both photos, the newest at child 0.
		assertEquals(1, pager.getAdapter().getCount());
		ViewGroup row = (ViewGroup) pager.getChildAt(0);
		assertEquals(2, row.getChildCount());
		assertEquals(photo.getImage(), shownPath(row, 0));
		assertEquals(first.getImage(), shownPath(row, 1));
		surface(main, false);

		// then the screen closes; aside, so that a hang fails the test
		Thread closing = new Thread(main::onDestroy);
		closing.setDaemon(true);
		closing.start();
		closing.join(10000);
		assertFalse("closing the screen hangs", closing.isAlive());
	}

	private static String shownPath(ViewGroup row, int i) {
		ImageView image = (ImageView) row.getChildAt(i).findViewById(R.id.image_photo);
		// The shadow bitmap records the file path it was decoded from, which identifies the photo
		// shown.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
	}
}

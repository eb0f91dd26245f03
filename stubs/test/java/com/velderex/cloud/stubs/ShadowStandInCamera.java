/*
 * Stand-in for the kiosk's built-in cameras (android.hardware.Camera): a Robolectric shadow over
 * Robolectric's ShadowCamera that also answers the four-argument takePicture, which ShadowCamera
 * leaves silent. The shot is what stands before the cameras (setScene; a plain wall by default)
 * at the picture size of the camera's parameters, compressed to JPEG at their JPEG quality; as on
 * a device, the preview stops and the callbacks come through the main looper. The host plugs the
 * cameras in with addCamera. The USB camera stand-in (ShadowCameraPreview) sees the same scene.
 */
package com.velderex.cloud.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {
	/** The colour of the wall that the cameras see when nothing else stands before them. */
	public static final int WALL = 0xFFB0A890;

	private static volatile Bitmap scene;

	@RealObject
	private Camera camera;

	/** Plugs in one more camera facing that way (Camera.CameraInfo.CAMERA_FACING_*); returns its id. */
	public static int addCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		int id = Camera.getNumberOfCameras();
		addCameraInfo(id, info);
		return id;
	}

	/**
	 * Puts this picture before the cameras, stretched over their whole view; null for the wall. It
	 * stays there until changed (Robolectric resets no custom shadow's statics): clear it at the test's end.
	 */
	public static void setScene(Bitmap picture) {
		scene = picture;
	}

	/** What the cameras see, as w x h ARGB pixels. */
	static int[] frame(int w, int h) {
		int[] px = new int[w * h];
		Bitmap s = scene;
		if (s == null) {
			Arrays.fill(px, WALL);
			return px;
		}
		int sw = s.getWidth(), sh = s.getHeight();
		int[] src = new int[sw * sh];
		s.getPixels(src, 0, sw, 0, 0, sw, sh);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px[y * w + x] = src[y * sh / h * sw + x * sw / w];
			}
		}
		return px;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		Camera.Parameters p = getParameters();
		Camera.Size size = p.getPictureSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(frame(size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, p.getJpegQuality(), out);
		stopPreview();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(out.toByteArray(), camera);
			}
		});
	}
}

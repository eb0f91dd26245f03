/*
 * Stand-in for the USB camera's native library ImageProc behind com.camera.simplewebcam.CameraPreview
 * (V4L2 capture from /dev/video<base + id>, YUYV to RGB): a Robolectric shadow of CameraPreview,
 * whose package robolectric.properties instruments, so that its static loadLibrary is skipped. One
 * 640 x 480 webcam sits at /dev/video0: prepareCamera(WithBase) opens it (0; -1 for any other node);
 * processCamera captures what stands before the cameras (the scene of ShadowStandInCamera), one
 * frame period (33 ms) after the last; pixeltobmp writes that frame into the bitmap; stopCamera
 * closes the webcam.
 */
package com.velderex.cloud.stubs;

import android.graphics.Bitmap;

import com.camera.simplewebcam.CameraPreview;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraPreview.class)
public class ShadowCameraPreview {
	public static final int WIDTH = 640, HEIGHT = 480;

	private volatile boolean open;
	private volatile int[] frame;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int prepareCamera(int videoid) {
		return prepareCameraWithBase(videoid, 0);
	}

	@Implementation
	protected int prepareCameraWithBase(int videoid, int camerabase) {
		open = videoid + camerabase == 0;
		return open ? 0 : -1;
	}

	@Implementation
	protected void processCamera() {
		if (!open) {
			return;
		}
		if (frame != null) {
			try {
				Thread.sleep(33);	// the next frame
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		frame = ShadowStandInCamera.frame(WIDTH, HEIGHT);
	}

	@Implementation
	protected void pixeltobmp(Bitmap bitmap) {
		int[] f = frame;
		if (f != null) {
			bitmap.setPixels(f, 0, WIDTH, 0, 0, Math.min(WIDTH, bitmap.getWidth()),
					Math.min(HEIGHT, bitmap.getHeight()));
		}
	}

	@Implementation
	protected void stopCamera() {
		open = false;
		frame = null;
	}
}

/*
 * Shows frames from a /dev/video device on a SurfaceView and hands the latest frame to picture
 * requests. initCamera(SurfaceView) registers this as the holder callback. surfaceCreated then
 * opens the device and starts a thread that runs showPreview, which converts each frame into a
 * shared 640x480 bitmap and draws it letterboxed. surfaceDestroyed and release stop that thread
 * through the cameraExists and shouldStop flags, then call stopCamera.
 */
package com.velderex.cloud.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.camera.simplewebcam.CameraPreview;
import com.velderex.cloud.guest.MyApplication;

import java.io.File;
import java.util.Date;

public class USBCameraHandle extends CameraHandle {

	private static final String TAG = "USBCameraHandle";
	private static final int IMG_WIDTH = 640;
	private static final int IMG_HEIGHT = 480;
	
	private int cameraId = 0;
	private int cameraBase = 0;
	private Thread mainLoop = null;
	private Bitmap bmp = null;
	/**
	 * Volatile because the preview thread reads both flags while another thread sets them.
	 * shouldStop is a request that the loop clears to acknowledge it.
	 */
	private volatile boolean cameraExists = false;
	private volatile boolean shouldStop = false;
	private SurfaceView surfaceView;
	/**
	 * Surface size and letterbox geometry, computed once by showPreview while winWidth is still 0.
	 */
	private int winWidth = 0;
	private int winHeight = 0;
	private int dw;
	private int dh;
	private float rate;
	private Rect rect;
	private CameraPreview cameraPreview = new CameraPreview();
	
	public USBCameraHandle(MyApplication app, int cameraRotate) {
		super(app, cameraRotate);
	}
	
	@Override
	protected void initPath() {
		mPicturePath = app.getSavePath("guest/photo");		
	}
	
	private SurfaceHolder getHolder() {
		return surfaceView.getHolder();
	}
	
	private int getWidth() {
		return surfaceView.getWidth();
	}
	
	private int getHeight() {
		return surfaceView.getHeight();
	}

	@Override
	public void initCamera(SurfaceView surfaceView) {
		initPath();
		this.surfaceView = surfaceView;
		SurfaceHolder cameraHolder = this.surfaceView.getHolder();
		cameraHolder.addCallback(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		if (bmp == null) {
			bmp = Bitmap.createBitmap(IMG_WIDTH, IMG_HEIGHT,
					Bitmap.Config.ARGB_8888);
		}
		boolean result = initCamera();
		if (result) {
			super.onConnected();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		// Handshake with showPreview: the loop clears shouldStop as its acknowledgement, so
		// stopCamera runs only after the thread stops drawing. The thread is then gone, so a later
		// release does not wait for it.
		if (cameraExists) {
			shouldStop = true;
			while (shouldStop) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
			cameraExists = false;
		}
		cameraPreview.stopCamera();
	}

	private boolean initCamera() {
		boolean result = true;
		// With both ids at 0 this opens /dev/video0. Success depends only on prepareCameraWithBase
		// returning 0, not on the permission step.
		String node = "/dev/video" + (cameraId + cameraBase);
		File dev = new File(node);
		initPermission(dev);
		int ret = cameraPreview.prepareCameraWithBase(cameraId, cameraBase);
		Log.i(TAG, "prepareCameraWithBase " + ret);
		if (ret != 0) {
			result = false;
		} else {
			cameraExists = true;
			mainLoop = new Thread() {
				public void run() {
					showPreview();
				}
			};
			mainLoop.start();
		}
		return result;
	}
	
	/**
	 * When the node is not readable and writable, runs su and writes chmod 666 to it. Returns
	 * false if su exits non-zero, the rights are still missing or anything throws.
	 */
	private boolean initPermission(File dev) {
		boolean result = true;
		if (!dev.canRead() || !dev.canWrite()) {
			try {
				// Missing read/write permission, trying to chmod the file
				Process su;
				su = Runtime.getRuntime().exec("/system/xbin/su");
				String cmd = "chmod 666 " + dev.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				if ((su.waitFor() != 0) || !dev.canRead() || !dev.canWrite()) {
					Log.w(TAG, "chmod failure " + dev.getAbsoluteFile());
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	// 判断摄像头是否存在
	public boolean isCameraExists() {
		return cameraExists;
	}

	private void showPreview() {
		while (cameraExists) {
			// 获取预览图片的大小 从而建立一个有比例不失真，全屏显示的矩形
			if (winWidth == 0) {
				winWidth = getWidth();
				winHeight = getHeight();

				// Fits a 4:3 image in the surface. For 720x1280, 540 <= 1280, so dh = (1280 - 540)
				// / 2 = 370 and rect is (0, 370, 719, 909). For 1280x720, dw = (1280 - 960) / 2 =
				// 160 and rect is (160, 0, 1119, 719).
				if (winWidth * 3 / 4 <= winHeight) {
					dw = 0;
					dh = (winHeight - winWidth * 3 / 4) / 2;
					rate = (float) (winWidth) / IMG_WIDTH;
					rect = new Rect(dw, dh, dw + winWidth - 1, dh + winWidth
							* 3 / 4 - 1);
				} else {
					dw = (winWidth - winHeight * 4 / 3) / 2;
					dh = 0;
					rate = (float) (winHeight) / IMG_HEIGHT;
					rect = new Rect(dw, dh, dw + winHeight * 4 / 3 - 1, dh
							+ winHeight - 1);
				}
			}

			// If the surface is gone, lockCanvas returns null and the frame is not drawn.
			cameraPreview.processCamera();
			cameraPreview.pixeltobmp(bmp);
			Canvas canvas = getHolder().lockCanvas();
			if (canvas != null) {
				canvas.drawBitmap(bmp, null, rect, null);
				getHolder().unlockCanvasAndPost(canvas);
			}

			// check if we should stop this main loop
			if (shouldStop) {
				shouldStop = false;
				break;
			}
		}
		// Also acknowledges a release that ended the loop at its cameraExists check.
		shouldStop = false;
	}
	
	@Override
	public void takePicture(PreviewCallback preview, boolean saveFile) {
		Date pictureTime = new Date();
		if (saveFile) {
			String fileName = savePicture(bmp, pictureTime);
			preview.onPreview(fileName, pictureTime);
		} else {
			preview.onPreview(bmp, pictureTime);
		}
	}
	
	@Override
	public void release() {
		// cameraExists is cleared too, so isCameraExists turns false at once and the loop exits at
		// whichever check it reaches next.
		if (cameraExists) {
			shouldStop = true;
			cameraExists = false;
			while (shouldStop) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
		}
		cameraPreview.stopCamera();
	}

}

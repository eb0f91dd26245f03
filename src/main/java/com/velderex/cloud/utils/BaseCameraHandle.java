/*
 * Drives an android.hardware.Camera behind a SurfaceView. initCamera(view) only registers for
 * surface callbacks. The camera is opened, rotated and set to JPEG output of at most 640x640 at
 * quality 50 in surfaceCreated, and freed in surfaceDestroyed or release. camera and isPreview are
 * the shared state that takePicture and the teardown methods check. Captured data is handed to
 * CameraHandle's saveJPEG or previewPicture, depending on whether a file is wanted.
 */
package com.velderex.cloud.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velderex.cloud.guest.MyApplication;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BaseCameraHandle extends CameraHandle {
	private static final String TAG = "CameraHandle";
	/**
	 * Set just before startPreview and cleared on teardown, so surfaceDestroyed stops only a
	 * running preview.
	 */
	protected boolean isPreview = false;
	
	// 相机类型
	private int facing = -1;
	/**
	 * Non-null only while a camera is open. takePicture and release do nothing while it is null.
	 */
	private Camera camera;
	
	// 照片大小
	public static final int MAX_PHOTO_WIDTH = 640;
	public static final int MAX_PHOTO_HEIGHT = 640;
	
	// JPEG 照片质量
	private static final int JPEG_QUALITY = 50;
	
	public BaseCameraHandle(MyApplication tapp, int trotate, int tfacing) {
		super(tapp, trotate);
		this.facing = tfacing;
	}
	
	@Override
	protected void initPath() {
		mPicturePath = app.getSavePath("guest/photo");
	}
	
	/**
	 * 是否有指定类型相机
	 * @param tfacing 指定的相机类型
	 * @return
	 */
	private int getCameraId(int tfacing) {
		// The loop does not break, so with several matching cameras the highest index wins. No
		// match gives -1.
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == tfacing) {
				cameraId = i;
			}
		}
		return cameraId;
	}
	
	private Camera openCamera(int cameraId) {
		Camera mCamera = null;
		try {
			// Any exception from Camera.open, for example when the camera is busy, is swallowed
			// and reported as null.
			mCamera = Camera.open(cameraId); 
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mCamera;
	}
	
	private boolean initCamera() {
		boolean hasCamera = false;
		Camera oCamera;
		// With no facing given, id 0 is tried first and id 1 only if opening 0 fails.
		if (facing == -1) {
			Log.i(TAG, "open camera 0");
			// 默认打开后置相机
			oCamera = openCamera(0);
			if (oCamera == null) {
				Log.i(TAG, "open camera 1");
				oCamera = openCamera(1);
			}
		} else {
			int cameraId = getCameraId(facing);
			oCamera = openCamera(cameraId);
		}
		if (oCamera != null) {
			Camera.Parameters parameters = oCamera.getParameters();
			// rotate counts quarter turns. Example: rotate 1 shows the preview at 90 degrees and
			// tags pictures with 360 - 90 = 270. A rotate of 0 leaves both settings untouched.
			if (rotate != 0) {
				oCamera.setDisplayOrientation(rotate * 90);
				parameters.setRotation(360 - rotate * 90);
			}
			initPictureSize(parameters);
			// 截取图像格式为JPEG
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.set("jpeg-quality", JPEG_QUALITY);
			oCamera.setParameters(parameters);
			camera = oCamera;
			hasCamera = true;
		}
		return hasCamera;
	}

	@Override
    public void initCamera(SurfaceView surfaceView) {
		// The path must be ready before any capture. The camera itself opens only when the surface
		// exists, because setPreviewDisplay needs a live holder.
		initPath();
		SurfaceHolder cameraHolder = surfaceView.getHolder();
		cameraHolder.addCallback(this);
    }

	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		try {
			boolean result = initCamera();
			if (result && camera != null) {
				camera.setPreviewDisplay(holder);
				isPreview = true;
				camera.startPreview();
				onConnected();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged");
    }

	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		if (camera != null) {
			// Listeners hear of a disconnect only if a camera was actually open.
			if (isPreview) {
				camera.stopPreview();
				isPreview = false;
			}
			camera.release();
			camera = null;
			onDisconnected();
		}
    }
	
	/**
	 * 找到不超过最大照片尺寸的相机分辨率
	 * @param parameters
	 */
	private void initPictureSize(Camera.Parameters parameters) {
		// 取得支持的截取图像格式
		List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
		int previewWidth = MAX_PHOTO_WIDTH;
		int previewHeight = MAX_PHOTO_HEIGHT;
		// Takes the first listed size that fits inside 640x640 in both directions. Example:
		// [1280x720, 640x480, 320x240] picks 640x480. If none fits, 640x640 is set as is. A list
		// of one size is left unchanged.
		if (sizeList.size() > 1) {
			for (Iterator<Camera.Size> itor = sizeList.iterator(); itor.hasNext();) {
				Camera.Size cur = itor.next();
				if (cur.width <= previewWidth && cur.height <= previewHeight) {
					previewWidth = cur.width;
					previewHeight = cur.height;
					break;
				}
			}
			parameters.setPictureSize(previewWidth, previewHeight);
		}
	}
	
	@Override
	public void takePicture(final PreviewCallback preview, boolean saveFile) {
		if (camera != null) {
			final Date pictureTime = new Date();
			if (saveFile) {
				// With the four-argument form, the callback is the JPEG callback, and its bytes
				// are written straight to a file.
				camera.takePicture(null, null, null, new Camera.PictureCallback() { 
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						saveJPEG(data, preview, pictureTime);
						Log.i(TAG,"=====拍照成功=====");
						// Android stops the preview after a capture, so it is restarted here to
						// keep the view live.
						camera.startPreview();
					}  
				});   
			} else {
				// Three-argument form, so the third callback receives the JPEG. It is decoded to a
				// bitmap instead of being saved, and the preview is restarted the same way.
				camera.takePicture(null, null, new Camera.PictureCallback() { 
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						previewPicture(data, preview, pictureTime);
						Log.i(TAG,"=====拍照成功=====");
						camera.startPreview();
					}  
				});
			}
		}
	}
	
	/**
	 * Unlike surfaceDestroyed, this does not call onDisconnected.
	 */
	public void release() {
		if (camera != null) {
			isPreview = false;
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}
	
	
}

/*
 * Base for camera back-ends that hook into a SurfaceHolder. It holds the application, the
 * quarter-turn rotation, the listener and the save directory, and turns captured JPEG bytes into
 * either a saved file path or a rotated Bitmap. Subclasses call onConnected and onDisconnected as
 * the camera opens and closes. They must set mPicturePath in initPath before any save runs.
 */
package com.velderex.cloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velderex.cloud.guest.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public abstract class CameraHandle implements SurfaceHolder.Callback {
	private static final String TAG = "CameraHandle";
	
	protected MyApplication app = null;
	/**
	 * A number of quarter turns, multiplied by 90 wherever degrees are needed.
	 */
	protected int rotate;
	
	private CameraListener listener;
	
	
	// 图片保存路径
	protected File mPicturePath;
	
	public CameraHandle(MyApplication tapp, int trotate) {
		app = tapp;
		rotate = trotate;
	}
	
	/**
	 * Must assign mPicturePath. The save methods build file names inside it.
	 */
	protected abstract void initPath();
	
	/**
	 * 拍照后预览
	 * @param data 拍照数据
	 * @param preview 预览接口，传图片
	 * @param pictureTime 拍照时间
	 */
	protected void previewPicture(byte[] data, PreviewCallback preview, Date pictureTime) {
		Bitmap pictureBM = BitmapFactory.decodeByteArray(data, 0, data.length);       
		// Rotates the decoded bitmap by rotate * 90 degrees. Example: rotate 1 turns a 640x480
		// picture into 480x640.
		if (rotate != 0) {
			Matrix m = new Matrix();
			int width = pictureBM.getWidth();
			int height = pictureBM.getHeight();
			m.setRotate(rotate * 90);
			pictureBM = Bitmap.createBitmap(pictureBM, 0, 0, width, height, m, true);
		}
		if (preview != null) {
			preview.onPreview(pictureBM, pictureTime);
		}
	}
	
	/**
	 * 保存照片
	 * @param picture
	 * @param pictureTime
	 * @return
	 */
	protected String savePicture(Bitmap picture, Date pictureTime) {
		// Names the file with the decimal milliseconds, for example "1000.jpg", where saveJPEG
		// would write "3e8.jpg". Returns the absolute path, or null if writing failed.
		String pictureFileName = pictureTime.getTime() + ".jpg";
		File pictureFile = new File(mPicturePath, pictureFileName);
		String pictureName = null;
		try{
		    FileOutputStream fos = new FileOutputStream(pictureFile);
		    // Re-encodes at quality 100, unlike the camera's own JPEG, which is set to 50 in
		    // BaseCameraHandle.
		    picture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    fos.close();
		    Log.e(TAG,"=====照片保存完成=====" + pictureFileName);
		    pictureName = pictureFile.getAbsolutePath();
		} catch (Exception e){
			e.printStackTrace();   
		}
		return pictureName;
	}
	
	/**
	 * 保存JPEG图片
	 * @param data
	 * @param preview 预览监听器
	 * @param pictureTime
	 */
	protected void saveJPEG(byte[] data, PreviewCallback preview, Date pictureTime) {
		String pictureFileName = Long.toHexString(pictureTime.getTime()) + ".jpg";
		File pictureFile = new File(mPicturePath, pictureFileName);
		try{
		    FileOutputStream fos = new FileOutputStream(pictureFile);
		    // The finally block closes the stream even when the write fails, and the exception
		    // then reaches the outer catch.
		    try {
		    	fos.write(data);
		    } finally {
		    	fos.close();
		    }
		    
		    String pictureName = pictureFile.getAbsolutePath();
		    // The callback runs only after a successful write, so a failed save never reports a
		    // path.
		    if (preview != null) {
		    	preview.onPreview(pictureName, pictureTime);
		    }
		} catch (Exception e){
			e.printStackTrace();   
		}
	}
	
	/**
	 * 调用初始化操作
	 * @param tsView
	 */
	public abstract void initCamera(SurfaceView tsView);
	
	/**
	 * 连接成功回调
	 */
	protected void onConnected() {
		// Listener events are optional: with no listener set, both hooks do nothing.
		if (listener != null) {
			listener.connected();
		}
	}
	
	/**
	 * 掉线回调
	 */
	protected void onDisconnected() {
		if (listener != null) {
			listener.disconnect();
		}
	}
	
	/**
	 * 设置相机监听
	 * @param t_listener
	 */
	public void setCameraListener(CameraListener t_listener) {
		listener = t_listener;
	}
	
	public abstract void takePicture(final PreviewCallback preview, boolean saveFile);
	
	public abstract void release();
	
	public interface PreviewCallback {
		
		/**
		 * 存文件的预览监听
		 * @param imagePath
		 */
		public void onPreview(String imagePath, Date pictureTime);
		
		/**
		 * 不存文件的预览监听
		 * @param pictureBM
		 */
		public void onPreview(Bitmap pictureBM, Date pictureTime);
	}
	
	public interface CameraListener {
		public void connected();
		
		public void disconnect();
	}
}

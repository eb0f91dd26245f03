/*
 * Binds Java to native code: the static block loads the ImageProc library when the class is first
 * initialised, so the native methods declared here resolve against it, and the class holds no Java
 * logic of its own.
 */
package com.camera.simplewebcam;

import android.graphics.Bitmap;

public class CameraPreview {

	private static final boolean DEBUG = true;
	private static final String TAG = "CameraPreview";
	static
	{
		System.loadLibrary("ImageProc");
	}
	public native int prepareCamera(int videoid);
	public native int prepareCameraWithBase(int videoid, int camerabase);
	public native void processCamera();
	public native void stopCamera();
	public native void pixeltobmp(Bitmap bitmap);
	
}

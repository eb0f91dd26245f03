/*
 * Logs the device carried by each USB attach or detach broadcast under one tag, as Info. A
 * broadcast whose action equals the custom permission action string reads the device and the grant
 * flag but writes no log line.
 */
package com.velderex.cloud.guest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.velderex.cloud.utils.Constants;

public class USBBroadcastReceiver extends BroadcastReceiver implements Constants {

	private static final String TAG = "USBBroadcastReceiver";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	/**
	 * 监听USB设备的插拔，并记录日志
	 * 
	 * 直接使用系统的广播
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Each branch calls equals on the constant with the action as argument, so a null action
		// matches no branch and the broadcast is ignored.
		if (ACTION_USB_PERMISSION.equals(action)) {
			synchronized (this) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			}
		} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			synchronized (this) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.i(TAG, device.toString());
			}
	    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
	    	synchronized(this) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.i(TAG, device.toString());
	    	}
	    } 

	}

}

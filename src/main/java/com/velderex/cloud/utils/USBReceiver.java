/*
 * Abstract base that watches USB devices through system broadcasts and passes only those the
 * subclass's isSupported accepts to its permission, attach and detach hooks. It also moves bytes
 * over a bulk IN/OUT endpoint pair. init registers the receiver and checks permission for the
 * first supported device already plugged in. checkPermission uses the PendingIntent that init
 * builds, so init must run first. open claims an interface and fills the connection and endpoint
 * fields that writeData, readData and isConnected read; close clears them, and disconnect also
 * unregisters the receiver.
 */
package com.velderex.cloud.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public abstract class USBReceiver {

	private static final String TAG = "USBReceiver";
	/**
	 * This action is both the action of the permission PendingIntent and one of the actions in the
	 * filter, so the system's permission reply comes back to mReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Dispatches by intent action; each branch reads the device from EXTRA_DEVICE before passing
	 * it on.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A reply without EXTRA_PERMISSION_GRANTED counts as a denial, because the
					// default is false.
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null && isSupported(device)) {
							Log.i(TAG, "Opening reader: "
									+ device.getDeviceName() + "...");
							onHasPermission(device);
						}
					} else {
						Log.i(TAG,
								"Permission denied for device "
										+ device.getDeviceName());
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null && isSupported(device)) {
						Log.i(TAG, "new reader... " + device.getDeviceName());
						onAttached(device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null && isSupported(device)) {
						Log.i(TAG, "Closing reader...");
						onDetached(device);
					}
				}
			}
		}
	};

	/**
	 * Filter applied to every broadcast and to the device scan in init; devices it rejects never
	 * reach the hooks below.
	 */
	protected abstract boolean isSupported(UsbDevice device);

	/**
	 * Reached directly from checkPermission when permission is already held, or from the receiver
	 * when a permission reply grants it.
	 */
	protected abstract void onHasPermission(UsbDevice device);

	protected abstract void onAttached(UsbDevice device);

	protected abstract void onDetached(UsbDevice device);

	/**
	 * Filled by open and cleared by close; a non-null mUsbConnection is what isConnected reports.
	 */
	private UsbInterface mUsbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private UsbManager mManager;
	private UsbDeviceConnection mUsbConnection;
	private PendingIntent mPermissionIntent;
	protected Context context;

	public USBReceiver(Context context) {
		this.context = context;
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * When permission is held, the hook runs synchronously on the caller's thread; otherwise the
	 * system asks the user and the answer arrives later as an ACTION_USB_PERMISSION broadcast.
	 */
	public void checkPermission(UsbDevice device) {
		if (mManager.hasPermission(device)) {
			onHasPermission(device);
		} else {
			mManager.requestPermission(device, mPermissionIntent);
		}
	}

	public void init() {
		Log.i(TAG, "init USB received ... ");
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		Log.i(TAG, "register receiver ... ");
		context.registerReceiver(mReceiver, filter);
		// Attach broadcasts only report devices plugged in later, so devices already present are
		// scanned here; the break stops at the first supported one.
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		for (UsbDevice device : deviceList.values()) {
			Log.i(TAG, "device " + device.getDeviceName());
			if (isSupported(device)) {
				checkPermission(device);
				break;
			}
		}
	}

	/**
	 * Scans interfaces in order and keeps the bulk IN and bulk OUT endpoints of each; the first
	 * interface with both is opened and claimed with force set to true. For example, an interface
	 * with only an interrupt endpoint is skipped, and a later interface with a bulk pair is
	 * claimed. Returns true only if that claim succeeds.
	 */
	protected boolean open(UsbDevice device) {
		int interfaceCount = device.getInterfaceCount();
		Log.i(TAG, "interfaceCount " + interfaceCount);
		for (int i = 0; i < interfaceCount; i++) {
			UsbInterface usbInterface = device.getInterface(i);
			Log.i(TAG, "InterfaceClass " + i + " "
					+ usbInterface.getInterfaceClass() + " "
					+ usbInterface.getEndpointCount());
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint ep = usbInterface.getEndpoint(j);
				Log.i(TAG, "ep" + j + " type = " + ep.getType());
				Log.i(TAG, "ep" + j + " direction = " + ep.getDirection());
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						inEndpoint = ep;
					} else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						outEndpoint = ep;
					}
				}
			}

			if (inEndpoint != null && outEndpoint != null) {
				Log.i(TAG, "in packet size " + inEndpoint.getMaxPacketSize());
				Log.i(TAG, "out packet size " + outEndpoint.getMaxPacketSize());
				this.mUsbInterface = usbInterface;
				mUsbConnection = mManager.openDevice(device);
				boolean result = mUsbConnection.claimInterface(usbInterface,
						true);
				if (!result) {
					Log.i(TAG, "claimInterface failure");
					inEndpoint = null;
					outEndpoint = null;
					this.mUsbInterface = null;
					mUsbConnection.close();
					mUsbConnection = null;
				}
				// Once an interface has a bulk pair, no further interfaces are tried, even if the
				// claim failed.
				break;
			} else {
				// Clearing here stops an IN endpoint from one interface from pairing with an OUT
				// endpoint from another.
				inEndpoint = null;
				outEndpoint = null;
				this.mUsbInterface = null;
			}
		}

		return mUsbInterface != null;
	}

	/**
	 * Returns the bulkTransfer count, which is negative on a failed transfer, or -1 without any
	 * transfer when nothing is open.
	 */
	public int writeData(byte[] cmd, int timeout) {
		int count = -1;
		if (mUsbConnection != null && outEndpoint != null) {
			count = mUsbConnection.bulkTransfer(outEndpoint, cmd, cmd.length,
					timeout);
		} else {
			Log.w(TAG, "Usb is not connected");
		}
		return count;
	}

	/**
	 * Reads data from the USB device.
	 * 
	 * @param buffer
	 * @param timeout
	 * @return number of bytes read, or -1 on failure
	 */
	public int readData(byte[] buffer, int timeout) {
		int count = -1;
		if (mUsbConnection != null && outEndpoint != null) {
			// Reads at most buffer.length bytes from the bulk IN endpoint and blocks up to timeout
			// milliseconds.
			count = mUsbConnection.bulkTransfer(inEndpoint, buffer,
					buffer.length, timeout);
		} else {
			Log.w(TAG, "Usb is not connected");
		}

		return count;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * disconnect must follow init and run only once per registration.
	 */
	public void disconnect() {
		context.unregisterReceiver(mReceiver);
		close();
	}

	public boolean isConnected() {
		return this.mUsbConnection != null;
	}

	/**
	 * Safe to repeat; after it runs, writeData and readData return -1 until open succeeds again.
	 */
	protected void close() {
		if (mUsbConnection != null) {
			mUsbConnection.close();
			mUsbConnection = null;
		}

		mUsbInterface = null;
		inEndpoint = null;
		outEndpoint = null;
	}
}

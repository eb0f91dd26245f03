/*
 * Drives a USB ID-card reader identified by vendor and product id, on top of the USB handling
 * inherited from USBReceiver. Attaching the device triggers a permission check. Once permission is
 * granted, OpenTask opens the device, and on success it creates the ReadCard protocol object over
 * the inherited writeData and readData, then reports connected. readCard runs ReadTask, which
 * fills a buffer, parses it and reports the card data or an error code. Detaching runs CloseTask,
 * which closes the device and reports disconnect.
 */
package com.velderex.cloud.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class ID100Receiver extends USBReceiver implements IDReceiver {
	private static final String TAG = "ID100Receiver";
	private static final int VENDOR_ID = 1024;
	private static final int PRODUCT_ID = 50010;
	protected ReceiveDataListener listener;
	private ReadCard reader;
	
	public ID100Receiver(Context context) {
		super(context);
	}

	@Override
	protected boolean isSupported(UsbDevice device) {
		// A null device, or one with any other vendor/product pair, is ignored.
		return (device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID);
	}
	
	@Override
	protected void onHasPermission(UsbDevice device) {
		// open() runs in doInBackground, off the main thread; its outcome is handled in
		// onPostExecute on the main thread.
		new OpenTask().execute(device);
	}
	
	@Override
	protected void onAttached(UsbDevice device) {
		checkPermission(device);
	}
	
	@Override
	protected void onDetached(UsbDevice device) {
		new CloseTask().execute();
	}
	
	@Override
	public void readCard() {
		// reader is non-null only between a successful OpenTask and disconnect(), so both checks
		// are needed before a read starts.
		if (isConnected() && reader != null) {
			Log.i(TAG, "start read card");
			new ReadTask().execute();
		} else {
			Log.w(TAG,  "device is not connected");
		}
	}
	
	@Override
	public void release() {
		super.disconnect();
	}
	
	@Override
	public void setReceiveDataListener(ReceiveDataListener listener) {
		this.listener = listener;
	}
	
	@Override
    public void disconnect() {
        // Clearing reader first makes later readCard calls refuse to start a ReadTask.
        reader = null;
        super.disconnect();
    }
	
	private class OpenTask extends AsyncTask<UsbDevice, Void, Integer> {
		@Override
		protected Integer doInBackground(UsbDevice... params) {
			Integer resultCode = -1;
			UsbDevice device = params[0];
			boolean ret = open(device);
			if (ret) {
				Log.i(TAG, "connect success " + device.getDeviceName());
				resultCode = 0;
			} else {
				Log.i(TAG, "connect failure " + device.getDeviceName());
			}
			
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				// Writes use a fixed 300 ms timeout, while reads use whatever timeout ReadCard
				// passes in.
				reader = new ReadCard(new ReadCard.IOHandle() {
					@Override
					public int write(byte[] buffer) throws IOException {
						return writeData(buffer, 300);
					}
						
					@Override
					public int read(byte[] buffer, int timeout) throws IOException {
						return readData(buffer, timeout);
					}
				});
				if (listener != null) {
	                listener.connected();
	            }
			}
		}
	}
	
	private class ReadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			if (reader != null) {
				byte[] recData = new byte[1500];
				// Only a positive return counts as success; zero or a negative value is handed
				// unchanged to onError as the error code.
				result = reader.readCard(recData);
				if (result > 0) {
					Log.i(TAG, "read card success " + result);
					
					try {
                        ReadCard.CardInfo info = reader.parseData(recData);
                        if (listener != null) {
                            listener.received(info);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Data that cannot be parsed counts as a malformed reply.
                        if (listener != null) {
                            listener.onError(-1);
                        }
                    }
				} else {
					Log.w(TAG, "read card failure " + result);
					if (listener != null) {
                        listener.onError(result);
                    }
				}
			} else {
				Log.w(TAG, "reader is null");
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result > 0) {
			}
		}
	}
	
	private class CloseTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			close();
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread after close() has completed in the background.
			if (listener != null) {
				listener.disconnect();
			}
		}
	}
}

/*
 * Keeps a Bluetooth LE GATT connection to one device address and forwards notified characteristic
 * values upward. monitor schedules connect on mHandler after one second. The callback then chains
 * the steps: a successful connection starts service discovery. Discovery looks up the notify
 * characteristic mapped to the device's name and subscribes to it, and only then sets connected
 * and calls onConnect. Any connection failure or failed discovery start calls onDisconnect and
 * reconnect, which closes the client and posts a fresh connect one second later. mBluetoothGatt is
 * the single shared client; release cancels pending posts and closes it.
 */
package com.velderex.cloud.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "LEBluetoothHandle";

	/**
	 * Both maps are keyed by the name the remote device reports. Each lookup below therefore needs
	 * getName() to return the mapped string; a device whose name has no entry gets no
	 * subscription, no data and no battery value.
	 */
	private static Map<String, UUID> NOTIFY_UUID = new HashMap<String, UUID>();
	private static Map<String, UUID> BATTERY_UUID = new HashMap<String, UUID>();

	private static final int SCAN_PERIOD = 10*1000;
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";
	private BluetoothGatt mBluetoothGatt;
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Time of the last notification that onDataReceived accepted. It starts at 0, so the first
		// matching notification always passes the 2000 ms gap check.
		private long lastReceivedTime = 0;
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange " + status + " " + newState);
			// A non-success status is treated as a lost link whatever newState says, so it also
			// tears down and reconnects.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
					case  BluetoothProfile.STATE_CONNECTED:
						// Discovery runs asynchronously; true only means it started, and the
						// result arrives in onServicesDiscovered.
						boolean result = gatt.discoverServices();
						if (result) {
							Log.i(TAG, "connect success");
						} else {
							Log.i(TAG, "discover service failure");
							onDisconnect();
							reconnect(gatt);
						}
						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						Log.i(TAG, "connect failure");
						onDisconnect();
						reconnect(gatt);
						break;
				}
			} else {
				onDisconnect();
				reconnect(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	Map<UUID, BluetoothGattCharacteristic> characters = mapCharacteristics(gatt);
               String name = gatt.getDevice().getName();
               UUID uuid = NOTIFY_UUID.get(name);
            	// The subscription needs both a UUID mapped for this device name and a matching
            	// characteristic on the device; otherwise connected stays unchanged and onConnect
            	// is not called.
            	if (uuid != null && characters.containsKey(uuid)) {
            		BluetoothGattCharacteristic character = characters.get(uuid);
	           		boolean result = setCharacteristicNotification(gatt, character, true);
	           		if (result) {
	           			// connected is set only when the local notification enable succeeded, not
	           			// when the descriptor write completes.
	           			connected = true;
	                    onConnect();
	           		}
            	}
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charact, int status) {
			Log.i(TAG, "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	String name = gatt.getDevice().getName();
            	UUID pwUuid = BATTERY_UUID.get(name);
            	// Only the battery characteristic mapped to this device name is forwarded; reads
            	// of any other characteristic are ignored.
            	if (pwUuid != null && charact.getUuid().equals(pwUuid)) {
            		onBattery(charact.getValue());
            	}
            }
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWriteonDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charact) {
			long currentTime = System.currentTimeMillis();
			Log.i(TAG, "--------onCharacteristicChanged-----");
			String name = gatt.getDevice().getName();
			UUID uuid = NOTIFY_UUID.get(name);
			// Throttles forwarding to one accepted value per 2 s. Example: accepted at 10000 ms, a
			// notification at 11500 ms is dropped and one at 12001 ms passes. A value that
			// onDataReceived rejects does not restart the window.
			if (uuid != null && uuid.equals(charact.getUuid()) && 
				currentTime - lastReceivedTime > 2000) {
				boolean result = onDataReceived(name, charact.getValue());
				if (result) {
					lastReceivedTime = currentTime;
				}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.i(TAG, "rssi = " + rssi);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic charact, int status) {
			Log.i(TAG, "--------write success----- status:" + status);
		}
	};
   /**
    * The no-argument Handler binds to the Looper of the thread constructing this object, so
    * construction needs a thread with a Looper; every delayed connect and scan stop runs there.
    */
   private Handler mHandler = new Handler();

	public LEBluetoothHandle(Context context) {
		super(context);
	}
	
	@Override
	public void monitor(final String address) {
		// Returns immediately; the connection attempt itself runs one second later on mHandler's
		// thread.
		mHandler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	connect(address);
		    }
		}, 1000);
	}
	
	public boolean isSupport() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	@Override
	public void discoverDevice(final DiscoverListener listener) {
		scanLeDevice(listener);
	}
	
	private void scanLeDevice(final DiscoverListener listener) {
		// Keyed by address, so repeated advertisements from one device during the scan collapse to
		// a single entry, the latest one kept.
		final Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
		final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				device.getName();
				String address = device.getAddress();
				devices.put(address, device);
			}
		};
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		// After SCAN_PERIOD (10 s) the scan is stopped with the same callback instance that
		// started it, and the listener receives one list of distinct devices.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				listener.onDiscover(new ArrayList<BluetoothDevice>(devices.values()));
			}
		}, SCAN_PERIOD);
	}
	
	private boolean connect(String address) {
		Log.i(TAG, "connect to " + address);
		boolean result = false;
        // An existing client for the same address is reused through connect(), which avoids
        // creating a second client for the device.
        if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            result = mBluetoothGatt.connect();
        } else {
	        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	        if (device == null) {
	            Log.w(TAG, "Device not found.  Unable to connect.");
	        } else {
	        	// autoConnect is false, so a direct connection attempt is made. result becomes
	        	// true once the client object exists, before any connection is established.
	        	mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
	        	Log.i(TAG, "mBluetoothGatt " + mBluetoothGatt);
	        	result = true;
	        }
        }
        return result;
	}
	
	private void reconnect(BluetoothGatt gatt) {
		Log.i(TAG, "reconnect ");
		// The address is read before close(), because gatt is not used again afterwards.
		final String address = gatt.getDevice().getAddress();
		gatt.disconnect();
		gatt.close();
		// Cleared so the delayed connect creates a new client instead of reusing the closed one.
		mBluetoothGatt = null;
		mHandler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        connect(address);
		    }
		}, 1000);
	}

   private Map<UUID, BluetoothGattCharacteristic> mapCharacteristics(BluetoothGatt gatt) {
   	Map<UUID, BluetoothGattCharacteristic> allCharacts = new HashMap<UUID, BluetoothGattCharacteristic>();
   	// All services are flattened into one map; if two services share a characteristic UUID, the
   	// one visited later replaces the earlier.
   	List<BluetoothGattService> services = gatt.getServices();
   	for (BluetoothGattService gattService : services) {
           List<BluetoothGattCharacteristic> characts = gattService.getCharacteristics();
           for (BluetoothGattCharacteristic charact : characts) {
               UUID uuid = charact.getUuid();
               allCharacts.put(uuid, charact);
           }
       }
   	return allCharacts;
   }

   public boolean setCharacteristicNotification(BluetoothGatt gatt, 
           BluetoothGattCharacteristic charact, boolean enabled) {
       boolean result = gatt.setCharacteristicNotification(charact, enabled);
       // The remote device sends notifications only after its client configuration descriptor is
       // written. That write is asynchronous, and its outcome reaches onDescriptorWrite, which
       // only logs it.
       BluetoothGattDescriptor descriptor = charact.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
       if (descriptor != null) {
       	Log.i(TAG, "write descriptor");
           descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
           gatt.writeDescriptor(descriptor);
       }
       // Reflects only the local enable; a missing descriptor or a failed descriptor write does
       // not change it.
       return result;
   }

   @Override
	public void release() {
		super.release();
		// A connect still waiting on mHandler would open a client after release.
		mHandler.removeCallbacksAndMessages(null);
		// Disconnects and closes the current client, then clears the field so a later connect
		// starts from a new client.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
	
}

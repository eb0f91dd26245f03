/*
 * Maintains a classic Bluetooth RFCOMM (serial port profile) client link to one address and
 * streams received bytes to onDataReceived. With discovery false, monitor starts a MonitorThread
 * that retries the connection every 10 s while inited holds. With discovery true, monitor
 * registers DeviceReceiver and starts discovery. A bonded device with the target address then gets
 * a MonitorThread, which tries once and restarts discovery. Each successful socket runs onConnect,
 * then reads on the thread until end of stream or inited turns false, then closes and calls
 * onDisconnect.
 */
package com.velderex.cloud.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class NEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "NEBluetoothHandle";
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Chooses the mode used by monitor; the default false picks the direct retry loop.
	 */
	protected boolean discovery = false;
	/**
	 * Counts retry attempts and finished discovery rounds for logging only; nothing branches on
	 * it.
	 */
	private int reconnectCount = 0;
	private DeviceReceiver deviceReceiver;
	
	public NEBluetoothHandle(Context context) {
		super(context);
	}

	@Override
	public void monitor(String address) {
		if (discovery) {
			// One receiver instance is registered under three filters; the single
			// unregisterReceiver call in release removes all three registrations.
			deviceReceiver = new DeviceReceiver(address);
			IntentFilter filterStart = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			IntentFilter filterEnd = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(deviceReceiver, filterStart);
			context.registerReceiver(deviceReceiver, filterFound);
			context.registerReceiver(deviceReceiver, filterEnd);
			mBluetoothAdapter.startDiscovery();
		} else {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			Log.i(TAG, "device address " + device.getAddress());
			new MonitorThread(device).start();
		}
	}
	
	private class DeviceReceiver extends BroadcastReceiver {
		private String address;

		private DeviceReceiver(String address) {
			this.address = address;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.i(TAG, "discovery started");
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 找到设备后获取其设备
				BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Ignores every found device that is not bonded or whose address differs from the
				// monitored one.
				if (btd.getBondState() != BluetoothDevice.BOND_BONDED || 
						!address.equals(btd.getAddress())) {
					return;
				}
				Log.i(TAG, "found " + btd.getAddress());
				if (!connected) {
					new MonitorThread(btd).start();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				reconnectCount++;
				Log.i(TAG, "discoveryCount " + reconnectCount);
				// Discovery restarts each time it finishes until connected is set, so searching
				// continues in rounds.
				if (!connected) {
					mBluetoothAdapter.startDiscovery(); // 重新搜索
				}
			}
		}
	}
	
	private BluetoothSocket connectBluetooth(BluetoothDevice device) {
		BluetoothSocket btSocket = null;
		try {
			// Discovery is cancelled before connecting because an ongoing inquiry competes with
			// the RFCOMM connection.
			mBluetoothAdapter.cancelDiscovery(); // 在创建socket之前取消查找
			// The insecure socket needs no authenticated or encrypted link. connect() blocks the
			// calling thread until it succeeds or throws.
			btSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID); // 创建rfcomm socket
			btSocket.connect(); // 连接bluetooth device
		} catch (IOException e) {
			e.printStackTrace();
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (IOException e1) {
				}
			}
			btSocket = null;
		} 
		// null means the connection failed; any partly created socket has already been closed.
		return btSocket;
	}
	
	protected void onAccept(BluetoothSocket btSocket) {
		Log.i(TAG, "onAccept");
		accept(btSocket);
	}

	private class MonitorThread extends Thread {
		private BluetoothDevice device;
		
		public MonitorThread(BluetoothDevice device) {
			this.device = device;
		}
		
		private void connect() {
			BluetoothSocket btSocket = connectBluetooth(device);
			if (btSocket != null) {
				try {
					onConnect();
					onAccept(btSocket);
				} finally {
					try {
						btSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					onDisconnect();
				}
			}
		}
		
		@Override
		public void run() {
			// In discovery mode, each thread makes a single attempt. It then restarts discovery so
			// DeviceReceiver can find the device again and start the next thread.
			if (inited && discovery) {
				connect();
				mBluetoothAdapter.startDiscovery();
			} else {
				while(inited) {
					reconnectCount++;
					Log.i(TAG, "reconnectCount " + reconnectCount);
					connect();
					try {
						// The 10 s pause follows each attempt, successful or not. An interrupt is
						// only logged, and the loop keeps running while inited holds.
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
    private void accept(BluetoothSocket btSocket) {
		String deviceName = btSocket.getRemoteDevice().getName();
		try {
				InputStream mmInStream = btSocket.getInputStream();
			if (mmInStream != null) {
				int len;
				byte[] buffer = new byte[1024];
				while (true) {
					// inited is checked only between reads, so a blocked read keeps the loop alive
					// until data arrives or the stream ends or fails.
					if(!inited) {
						break;
					}
					len = mmInStream.read(buffer); // 从mmInStream读取输入流，并保存数据，read的返回值表示读取的字节数
					if (len < 0) { // read等于-1 的时候循环结束，表明该数据读取完毕
						Log.i(TAG, "Bluetooth is disconnected");
						break;
					}
					// Copies exactly the bytes read, because buffer is reused by the next read.
					// Example: a read of 37 bytes yields a 37-byte array.
					byte[] data = new byte[len]; 
					System.arraycopy(buffer, 0, data, 0, len);
					onDataReceived(deviceName, data);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void discoverDevice(DiscoverListener listener) {
		// Lists bonded devices only; no scan is performed, and the listener is called
		// synchronously.
		final Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		listener.onDiscover(new ArrayList<BluetoothDevice>(devices));
	}
	
	@Override
	public void release() {
		super.release();
		// Unregisters only if monitor ran in discovery mode, then clears the field so a second
		// release does not unregister again.
		if (deviceReceiver != null) {
			context.unregisterReceiver(deviceReceiver);
			deviceReceiver = null;
		}
	}
	
}

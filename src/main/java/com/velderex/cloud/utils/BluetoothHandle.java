/*
 * Base for Bluetooth reader handling. The constructor turns on the default adapter and prepares an
 * empty listener list. Subclasses implement discovery and monitoring, and report events through
 * the protected onConnect, onDisconnect and onDataReceived hooks. Each hook fans out to every
 * registered BluetoothListener, and connected tracks state between these calls.
 */
package com.velderex.cloud.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BluetoothHandle {
	private static final String TAG = "BluetoothHandle";
	
	/**
	 * 蓝牙连接状态回调接口
	 *
	 */
	public interface BluetoothListener {
		public void onConnect();
		
		public void onDisconnect();
		
		public void onDataReceived(byte[] data);
		
		/**
		 * 接收到电池状态
		 * @param battery 蓝牙读卡器电量
		 */
		public void onBattery(int battery);
	}
	
	// 重新连接的间隔
	protected static final int RECONNECT_PERIOD = 10000;
	
	protected Context context;
	protected BluetoothAdapter mBluetoothAdapter;
	/**
	 * inited is set at the end of the constructor and cleared by release. connected is kept by the
	 * connect and disconnect hooks.
	 */
	protected boolean inited = false, connected = false;
	// 连接监听
	protected List<BluetoothListener> listeners;
	
	// 重连次数
	protected int reconnectCount = 0;
	
	public BluetoothHandle(Context act) {
		context = act;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only starts switching the adapter on, so it may still be off when the
		// constructor returns.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		
		listeners = new ArrayList<BluetoothListener>();
		inited = true;
	}
	
	/**
	 * Disabling and then enabling restarts the adapter, which subclasses can use before
	 * reconnecting.
	 */
	protected void resetBluetooth() {
		Log.i(TAG, "disable bluetooth");
		mBluetoothAdapter.disable();
		Log.i(TAG, "enable bluetooth");
		mBluetoothAdapter.enable();
	}
	
	protected void onConnect() {
		connected = true;
		for (BluetoothListener listener : listeners) {
			listener.onConnect();
		}
	}
	
	protected void onDisconnect() {
		// Listeners are told only on a real connected-to-disconnected change, so repeated
		// disconnects notify once. onConnect notifies on every call.
		if (connected) {
			for (BluetoothListener listener : listeners) {
				listener.onDisconnect();
			}
		}
		connected = false;
	}
	
	/**
	 * from is not used, and every listener gets the same array. The result is always true.
	 */
	protected boolean onDataReceived(String from, byte[] data) {
		for (BluetoothListener listener : listeners) {
			listener.onDataReceived(data);
		}
		
		return true;
	}
	
	/**
	 * 获取电量信息
	 * @param data
	 */
	protected void onBattery(byte[] data) {
		int length = data.length;
	}
	
	public void release() {
		inited = false;
	}
	
	/**
	 * 扫描蓝牙设备
	 * @param discoverListener
	 */
	public abstract void discoverDevice(final DiscoverListener discoverListener);
	
	/**
	 * 获取已配对的蓝牙设备列表
	 * @return
	 */
	public List<BluetoothDevice> getDevices() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// Copies the bonded set into a new list, so changing the result does not touch the
		// adapter's set.
		return new ArrayList<BluetoothDevice>(pairedDevices);
	}

	/**
	 * 添加蓝牙状态监听器
	 * @param listener
	 */
	public void addListener(BluetoothListener listener) {
		// Duplicates are not filtered, so adding a listener twice delivers each event twice.
		// remove drops one occurrence.
		listeners.add(listener);
	}
	
	/**
	 * 移除蓝牙状态监听器
	 * @param listener
	 */
	public void removeListener(BluetoothListener listener) {
		listeners.remove(listener);
	}
	
	public abstract void monitor(String deviceId);
	
	public interface DiscoverListener {
		public void onDiscover(List<BluetoothDevice> devices);
	}
}

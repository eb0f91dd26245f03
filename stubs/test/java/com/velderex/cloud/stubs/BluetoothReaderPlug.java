/*
 * Stand-in for the Bluetooth ID card reader (ID300) as the phone's Bluetooth stack sees it: the
 * adapter switched on, the reader bonded under a name starting ID300-0056, and the discovery
 * broadcast ACTION_FOUND the stack sends when the reader is in range. Once the app connects an
 * RFCOMM socket to it, ShadowReaderBluetoothSocket joins the socket's streams to the
 * CardReaderDevice.
 *
 *   BluetoothReaderPlug plug = BluetoothReaderPlug.bond(context, reader, "00:11:22:33:44:55");
 *   // app settings: idReceiverType 1, idReceiverAddress the same address; start the app, then
 *   plug.announce(); // ACTION_FOUND, once the app is discovering
 */
package com.velderex.cloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothReaderPlug {
	public static final String NAME_PREFIX = "ID300-0056";

	/** Bonded readers by address. */
	private static final Map<String, BluetoothReaderPlug> BONDED = new ConcurrentHashMap<>();

	private final Context context;
	private final CardReaderDevice reader;
	private final BluetoothDevice device;
	private volatile BluetoothSocket socket;
	private volatile boolean outOfRange;

	private BluetoothReaderPlug(Context context, CardReaderDevice reader, BluetoothDevice device) {
		this.context = context;
		this.reader = reader;
		this.device = device;
	}

	/** Switches the adapter on and bonds the reader at this address (name ID300-0056 + address tail). */
	public static BluetoothReaderPlug bond(Context context, CardReaderDevice reader, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(NAME_PREFIX + address.replace(":", "").substring(8));
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		BluetoothReaderPlug plug = new BluetoothReaderPlug(context, reader, device);
		BONDED.put(address, plug);
		return plug;
	}

	/** Sends ACTION_FOUND for the reader, as the stack does during discovery. */
	public void announce() {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
	}

	/** Forgets the bond: later connections to the address are plain Robolectric sockets. */
	public void unbond() {
		BONDED.remove(device.getAddress(), this);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** Takes the reader out of range (connects to it fail) or brings it back. */
	public void setOutOfRange(boolean outOfRange) {
		this.outOfRange = outOfRange;
	}

	boolean isOutOfRange() {
		return outOfRange;
	}

	/** The app's last RFCOMM socket to the reader, or null before the app connects. */
	public BluetoothSocket getSocket() {
		return socket;
	}

	CardReaderDevice reader() {
		return reader;
	}

	void joined(BluetoothSocket socket) {
		this.socket = socket;
	}

	static BluetoothReaderPlug at(String address) {
		return address == null ? null : BONDED.get(address);
	}
}

/*
 * Stand-in for plugging the USB ID card reader (ID100: vendor 1024, product 50010) into the kiosk:
 * the UsbDevice that Android's USB host would list, with one interface holding a bulk IN and a bulk
 * OUT endpoint (64-byte packets), added to Robolectric's UsbManager with permission granted, and
 * the ACTION_USB_DEVICE_ATTACHED / DETACHED broadcasts the host sends. Transfers on a connection
 * to it reach the CardReaderDevice through ShadowReaderUsbConnection.
 *
 *   UsbReaderPlug plug = UsbReaderPlug.attach(context, reader); // before or after the app starts
 *   plug.detach();
 */
package com.velderex.cloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class UsbReaderPlug {
	public static final int VENDOR_ID = 1024;
	public static final int PRODUCT_ID = 50010;
	public static final int PACKET_SIZE = 64;
	public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

	/** Plugged readers by USB device name. */
	private static final Map<String, CardReaderDevice> PLUGGED = new ConcurrentHashMap<>();

	private final Context context;
	private final UsbDevice device;

	private UsbReaderPlug(Context context, UsbDevice device) {
		this.context = context;
		this.device = device;
	}

	/** Plugs the reader in: listed by the UsbManager with permission, and announced as attached. */
	public static UsbReaderPlug attach(Context context, CardReaderDevice reader) {
		UsbDevice device = newUsbDevice();
		PLUGGED.put(DEVICE_NAME, reader);
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
		return new UsbReaderPlug(context, device);
	}

	/** Pulls the reader out: transfers fail from now on. */
	public void detach() {
		PLUGGED.remove(device.getDeviceName());
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	public UsbDevice getDevice() {
		return device;
	}

	/** The reader plugged in as this USB device, or null. */
	static CardReaderDevice readerOf(UsbDevice device) {
		return device == null ? null : PLUGGED.get(device.getDeviceName());
	}

	private static UsbDevice newUsbDevice() {
		UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
		UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "ID100", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "ID100", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {usbInterface});

		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", DEVICE_NAME);
		ReflectionHelpers.setField(device, "mVendorId", VENDOR_ID);
		ReflectionHelpers.setField(device, "mProductId", PRODUCT_ID);
		ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[] {configuration});
		ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[] {usbInterface});
		return device;
	}
}

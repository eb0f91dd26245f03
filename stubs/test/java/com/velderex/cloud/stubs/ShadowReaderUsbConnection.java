/*
 * Stand-in for the USB host's bulk transfers to the USB ID card reader (a custom Robolectric shadow
 * of android.hardware.usb.UsbDeviceConnection; Robolectric's own cannot feed an IN transfer). On a
 * connection to a device plugged by UsbReaderPlug, an OUT transfer hands its bytes to the
 * CardReaderDevice, and an IN transfer takes at most one packet (64 bytes) of its reply, waiting up
 * to the timeout, and gives -1 when nothing came. Connections to any other device behave as
 * Robolectric's ShadowUsbDeviceConnection.
 */
package com.velderex.cloud.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {
	/** bulkTransfer's timeout 0 means no limit. */
	private static final long FOREVER = 24L * 3600 * 1000;

	@RealObject
	private UsbDeviceConnection realConnection;

	private CardReaderDevice reader() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return UsbReaderPlug.readerOf(device);
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		CardReaderDevice reader = reader();
		if (reader == null) {
			return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			reader.receive(buffer, offset, length);
			return length;
		}
		int n = reader.take(buffer, offset, Math.min(length, endpoint.getMaxPacketSize()), timeout > 0 ? timeout : FOREVER);
		return n > 0 ? n : -1;
	}
}

/*
 * Stand-in for the RFCOMM link to the Bluetooth ID card reader (a custom Robolectric shadow of
 * android.bluetooth.BluetoothSocket, extending Robolectric's ShadowBluetoothSocket). It is the hook
 * that finds the socket the app creates (createInsecureRfcommSocketToServiceRecord + connect): on
 * connect to an address bonded by BluetoothReaderPlug, the socket's streams become the link to that
 * CardReaderDevice. What the app writes goes to the device; what the device answers is read in
 * radio-sized chunks (at most 128 bytes a read), and available() tells how much is waiting. While
 * the plug is out of range, connect fails as a real link's does.
 *
 * Robolectric's own feeder/sink pipes (getInputStreamFeeder/getOutputStreamSink) are not used for
 * the reader: java.io pipes remember the last reading thread and fail with "Read end dead" once that
 * thread has ended, and the app reads from short-lived AsyncTask threads. Sockets to any other
 * address behave as Robolectric's ShadowBluetoothSocket.
 */
package com.velderex.cloud.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(value = BluetoothSocket.class)
public class ShadowReaderBluetoothSocket extends ShadowBluetoothSocket {
	private static final int CHUNK = 128;

	@RealObject
	private BluetoothSocket realSocket;

	private volatile CardReaderDevice reader;
	private volatile boolean closed;

	@Override
	@Implementation
	protected void connect() throws IOException {
		BluetoothReaderPlug plug = BluetoothReaderPlug.at(realSocket.getRemoteDevice().getAddress());
		if (plug != null && plug.isOutOfRange()) {
			plug.joined(realSocket);
			throw new IOException("the reader is out of range");
		}
		super.connect();
		if (plug != null) {
			reader = plug.reader();
			plug.joined(realSocket);
		}
	}

	@Override
	@Implementation
	protected InputStream getInputStream() {
		if (reader == null) {
			return super.getInputStream();
		}
		return new InputStream() {
			@Override
			public int available() throws IOException {
				check();
				return reader.available();
			}

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) {
					return 0;
				}
				// blocks until the device answers or the socket is closed
				while (!closed) {
					int n = reader.take(b, off, Math.min(len, CHUNK), 100);
					if (n > 0) {
						return n;
					}
				}
				return -1;
			}
		};
	}

	@Override
	@Implementation
	protected OutputStream getOutputStream() {
		if (reader == null) {
			return super.getOutputStream();
		}
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				check();
				reader.receive(b, off, len);
			}
		};
	}

	@Override
	@Implementation
	protected void close() throws IOException {
		closed = true;
		super.close();
	}

	public boolean isClosed() {
		return closed;
	}

	private void check() throws IOException {
		if (closed) {
			throw new IOException("socket closed");
		}
	}
}

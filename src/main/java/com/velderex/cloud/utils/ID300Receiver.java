/*
 * Reads ID cards from a Bluetooth device at a fixed address, on top of the connection handling
 * inherited from NEBluetoothHandle. init forwards the base class's connect and disconnect events
 * to the ReceiveDataListener and then calls monitor(address). When a socket is accepted, onAccept
 * wraps its streams in a ReadCard I/O handle. It then blocks on a condition until a read or write
 * fails, so onAccept does not return while the reader is in use. readCard runs a ReadTask that
 * reports parsed card data or an error code.
 */
package com.velderex.cloud.utils;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ID300Receiver extends NEBluetoothHandle implements IDReceiver {
	private static final String TAG = "ID300Receiver";
	protected ReceiveDataListener listener;
	private ReadCard reader;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private String address;
	
	public ID300Receiver(Context context, String address) {
		super(context);
		discovery = true;
		this.address = address;
	}

	@Override
	public void init() {
		// Data and battery events are ignored; card bytes arrive only through ReadCard's own
		// reads.
		super.addListener(new BluetoothHandle.BluetoothListener() {
			@Override
			public void onDisconnect() {
				if (listener != null) {
					listener.disconnect();
				}
			}

			@Override
			public void onConnect() {
                if (listener != null) {
                    listener.connected();
                }
			}
			
			@Override
			public void onDataReceived(byte[] bytes) {
			}

			@Override
			public void onBattery(int power) {
			}
		});
		monitor(address);
	}
	
	@Override
	protected void onAccept(BluetoothSocket btSocket) {
		Log.i(TAG, "onAccept");
		// The lock serialises socket writes and reads and guards ioFailed, which the handle
		// signals on any IOException.
		final Lock lock = new ReentrantLock();
		final Condition ioFailed = lock.newCondition();
		try {
			mInputStream = btSocket.getInputStream();
			mOutputStream = btSocket.getOutputStream();
			
			reader = new ReadCard(new ReadCard.IOHandle() {
				@Override
				public int write(byte[] buffer) throws IOException {
					Log.i(TAG, "write length: " + buffer.length);
					lock.lock();
					try {
						mOutputStream.write(buffer);
						return buffer.length;
					} catch (IOException e) {
						e.printStackTrace();
						// signal() needs the lock held, so it is called inside the locked block;
						// it wakes onAccept's await so onAccept can return.
						ioFailed.signal();
						throw e;
					} finally {
						lock.unlock();
					}
				}
				
				@Override
				public int read(byte[] buffer, int timeout) throws IOException {
					Log.i(TAG, "read timeout: " + timeout);
					lock.lock();
					try {
						// Waits in 50 ms steps for the first byte: a 1000 ms timeout allows at
						// most 20 polls, and a timeout under 50 ms allows none.
						int count = timeout / 50;
						while (count > 0) {
							if (mInputStream.available() > 0) {
								break;
							}
							count--;
							Thread.sleep(50);
						}
						int readCount = 0;
						int total = buffer.length;
						
						// Reads while bytes are available, sleeping 50 ms after each chunk so the
						// rest of a reply can arrive, and stops once the buffer is full; returns 0
						// if nothing arrived in time.
						while (mInputStream.available() > 0) {
							if (readCount >= total) {
								break;
							}
							int len = mInputStream.read(buffer, readCount, total - readCount);
							readCount += len;
							Thread.sleep(50);
						}
						return readCount;
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						ioFailed.signal();
						throw e;
					} finally {
						lock.unlock();
					}
					// Reached only after an interrupt during a sleep, and reports -1 as the byte
					// count.
					return -1;
				}
			});
			
			Log.i(TAG, "lock");
			// await() releases this lock while it waits, so the handle can take it for reads and
			// writes; the thread stays here until an I/O error signals ioFailed or the thread is
			// interrupted.
			lock.lock();
			Log.i(TAG, "wait");
			try {
				ioFailed.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Log.i(TAG, "unlock");
			lock.unlock();
		}
	}
	
	@Override
	public void readCard() {
		// connected comes from the base class; reader exists only after onAccept has run.
		if (connected && reader != null) {
			Log.i(TAG, "start read card");
			new ReadTask().execute();
		} else {
			Log.w(TAG,  "device is not connected");
		}
	}
	
	@Override
	public void setReceiveDataListener(ReceiveDataListener listener) {
		this.listener = listener;
	}
	
	public void disconnect() {
        // Only drops the reader and does not call into the base class; readCard then refuses until
        // the next onAccept creates a new reader.
        reader = null;
    }
	
	private class ReadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			if (reader != null) {
				byte[] recData = new byte[1500];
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
}

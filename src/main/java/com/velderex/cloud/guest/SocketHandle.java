/*
 * Runs a UDP client for card records: init opens an unbound DatagramSocket and starts a receive
 * thread and a send thread. The receive thread wraps each datagram in ReceiveData and routes types
 * 1 and 5 from other devices to receiveRecord. receiveRecord extracts the card number and check
 * time and calls the listener unless the same card arrived within the repeat window. The send
 * thread takes byte arrays from sendQueue and sends each to the configured server. close sets the
 * shared stopped flag and then releases the blocked threads.
 */
package com.velderex.cloud.guest;

import android.util.Log;

import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.RecordUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketHandle implements Constants {
    private static final String TAG = "SocketHandle";
    public interface ReceiveDataListener {
        public void onDataReceived(int cardNo, Date checkTime);
    }
    /**
     * Window in milliseconds used by checkRepeat to suppress repeated reads of the same card.
     */
    public static final int REPEAT_RECEIVED_PERIOD = 30000; // 30 seconds

    private int localPort;
    private DatagramSocket socket = null;
    private ReceiveDataListener listener;
    private  MyApplication app = null;
    private String serverHost = null;
    private int serverPort = 0;
    /**
     * Volatile because close sets it on another thread while both worker loops read it.
     */
    private volatile boolean stopped;
    private Thread sendThread;
    private BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Card number to the time it was last seen, in milliseconds; checkRepeat adds one entry per
     * distinct card and none is ever removed.
     */
    private Map<Integer, Long> receiveCards = new HashMap<Integer, Long>();

    /**
     * Opens no socket; init must be called next, and localPort stays 0 until then.
     */
    public SocketHandle(MyApplication app) throws Exception {
        localPort = 0;
        this.app = app;
        serverHost = "server.example";
        serverPort = DEFAULT_SERVER_PORT;
    }

    public void setReceiveDataListener(ReceiveDataListener listener) {
        this.listener = listener;
    }

    /**
     * The socket must exist before the threads start, because the receive thread uses it at once.
     */
    public void init() throws Exception {
        initSocket();
        startService();
    }

    private void initSocket() throws Exception {
        // No port is given, so the system picks a free local port, which localPort then records.
        socket = new DatagramSocket();
        localPort = socket.getLocalPort();
    }

    private void startService() {
        UDPReceiveThread t = new UDPReceiveThread("ReaderThread");
        t.start();

        sendThread = new RecordSendThread("RecordSendThread");
        sendThread.start();
    }

    private class UDPReceiveThread extends Thread {

        public UDPReceiveThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {

            while (!stopped) {
                Log.i("UDPReceiveThread", "-------run---------------");
                try {
                    // A new buffer per packet keeps each ReceiveData's bytes separate from later
                    // packets; datagrams longer than 1024 bytes are cut to that size.
                    byte[] buffer = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    socket.receive(dp);
                    String ip = dp.getAddress().getHostAddress();
                    int port = dp.getPort();
                    receive(new ReceiveData(ip, port, dp.getData(), dp.getLength()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    private class RecordSendThread extends Thread {

        public RecordSendThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            byte[] data;
            while (!stopped) {
                Log.i("RecordSendThread", "-------run---------------");
                try {
                    // take blocks until data is queued; close interrupts this thread so the wait
                    // ends and the loop can see stopped.
                    data = sendQueue.take();
                    send(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    private void send(String host, int port, byte[] bytes) throws IOException {
        // The host name is resolved again on every send.
        InetAddress hostAddress = InetAddress.getByName(host);
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length, hostAddress, port);
        socket.send(dp);
    }

    /**
     * Returns true (treat as repeat) for card numbers of 0 or less; otherwise it stores the
     * current time and reports whether the previous sighting was within period. A first sighting
     * compares against 0 and is never a repeat. Example: card 42 at t and again at t+10000 gives
     * 10000 <= 30000, so true. The stored time is refreshed even on a repeat, so a card seen every
     * 20 s stays suppressed.
     */
    protected boolean checkRepeat(int cardNo, int period) {
        if (cardNo <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        long lastReceiveTimes = 0;
        if (receiveCards.containsKey(cardNo)) {
            lastReceiveTimes = receiveCards.get(cardNo);
        }
        receiveCards.put(cardNo, now);
        return (now - lastReceiveTimes) <= period;
    }

    private void receiveRecord(ReceiveData recvData) throws Exception {
        // The serial number is only logged here; receive has already filtered on it.
        int srcSN = recvData.getSerialNo();
        Log.i(TAG, "srcSN " + srcSN);

        byte[] data = recvData.getData();
        int cardNo = RecordUtils.getCardNo(data);
        Date checkTime = RecordUtils.getCheckTime(data);
        if (listener != null && !checkRepeat(cardNo, REPEAT_RECEIVED_PERIOD)) {
            listener.onDataReceived(cardNo, checkTime);
        }

    }

    private void send(byte[] bytes) throws IOException {
        send(serverHost, serverPort, bytes);
    }

    /**
     * Types 1 and 5 are handled the same way, and any other type is dropped. A record carrying
     * this device's own serial number is skipped.
     */
    private void receive(ReceiveData recvData) throws Exception {
        int dataType = recvData.getDataType();
        int srcSerialNo = recvData.getSerialNo();
        switch (dataType) {
            case 1:
                try {
                    if (srcSerialNo != app.getSerialNo()) {
                        receiveRecord(recvData);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 5:
                try {
                    if (srcSerialNo != app.getSerialNo()) {
                        receiveRecord(recvData);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * stopped is set before waking the threads so that each loop exits instead of waiting again.
     * If init was never called, socket is null and the resulting exception is caught and printed.
     */
    public final void close() {
        stopped = true;
        if (sendThread != null) {
            sendThread.interrupt();
        }
        try {
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Holds one received datagram's sender address, port, raw buffer and valid length, and parses the
 * record type and serial number from the buffer through RecordUtils the first time each is asked
 * for, caching the results.
 */
package com.velderex.cloud.guest;

import com.velderex.cloud.utils.RecordUtils;

public class ReceiveData {
    private String ip;
    private int port;
    private byte[] data;
    private int length;
    private int dataType = -1;
    private int serialNo;

    public ReceiveData(String ip, int port, byte[] data, int length) {
        this.ip = ip;
        this.port = port;
        this.data = data;
        this.length = length;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataType() {
        if (dataType == -1) {
            dataType = RecordUtils.getDataType(data);
        }

        return dataType;
    }

    public int getSerialNo() {
        // Zero marks "not yet parsed", so a record whose parsed serial number is 0 is parsed again
        // on every call; dataType uses -1 as its marker instead.
        if (serialNo == 0) {
            serialNo = RecordUtils.getSerialNo(data);
        }

        return serialNo;
    }

    public int getLength() {
        return length;
    }
}

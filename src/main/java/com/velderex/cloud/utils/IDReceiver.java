/*
 * Common contract for ID-card readers: init starts the reader, readCard starts an asynchronous
 * read, and results arrive through ReceiveDataListener.
 */
package com.velderex.cloud.utils;

public interface IDReceiver {
    interface ReceiveDataListener {
        void connected();
        void disconnect();
        void received(ReadCard.CardInfo cardInfo);
        void onError(int error);
    }
    void init();
    void setReceiveDataListener(ReceiveDataListener listener);
    void readCard();
    void release();
}

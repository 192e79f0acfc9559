/*
 * Implements ECRCommunication with every method throwing UnsupportedOperationException, so callers
 * get that exception at connect instead of a -1 result.
 */
package com.zenmero.ecrlibrary.io;

public class ECRCommunicationRS232 implements ECRCommunication {

    public ECRCommunicationRS232() {
    }

    @Override
    public int connect() {
        // The exception is unchecked, so it passes through callers that only test return codes.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int disconnect() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int sendData(byte[] sendData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int recvData(byte[] recvBuf, long timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

package com.zenmero.ecrlibrary.io;

/**
 * Failures come back as return values: 0 or a byte count on success, -1 on failure.
 */
public interface ECRCommunication {

    /**
     * Connect to ECR terminal
     * @return 0 if success
     */
    public int connect();
    /**
     * Disconnect to ECR terminal
     * @return 0 if success
     */
    public int disconnect();
    /**
     * Send data to ECR terminal
     * @param sendData
     * @return number of bytes sent, -1 on failure
     */
    public int sendData(byte[] sendData);
    /**
     * Receive data from ECR terminal
     * @param recvBuf
     * @param timeout
     * @return number of bytes received, -1 on failure
     */
    public int recvData(byte[] recvBuf, long timeout);
    
}

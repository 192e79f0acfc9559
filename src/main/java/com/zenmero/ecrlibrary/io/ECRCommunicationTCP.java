/*
 * Carries the terminal exchange over a plain TCP socket. setHostName and setPortNumber fix the
 * target, connect opens the socket, sendData and recvData use its streams, and disconnect closes
 * it. Every method returns 0 or a byte count on success and -1 on any exception, and the send and
 * receive paths log nothing.
 */
package com.zenmero.ecrlibrary.io;

import android.util.Log;

import java.io.InputStream;
import java.net.Socket;

public class ECRCommunicationTCP implements ECRCommunication {

    private final String LOG_PREFIX = "ECRLibrary - ECRCommunicationTCP";
    
    /* ########## Attributes ########## */
    private String hostName;
    private int portNumber;
    private Socket sock;

    public ECRCommunicationTCP() {}

    public void setHostName(String host) {
        Log.d(LOG_PREFIX, "setHostName() -> host name is "+host);
        this.hostName = host;
    }
    
    public void setPortNumber(int port) {
        Log.d(LOG_PREFIX, "setPortNumber() -> port number is "+port);
        this.portNumber = port;
    }

    @Override
    public int connect() {
        Log.d(LOG_PREFIX, "connect() -> start");
        
        try {
            // The constructor blocks until the connection is made or refused, with no timeout set
            // here, and a port outside 0 to 65535 makes it throw, giving -1.
            this.sock = new Socket(this.hostName, this.portNumber);
            Log.d(LOG_PREFIX, "connect() -> connect to "+this.hostName+":"+this.portNumber+" success");
            return 0;
        } catch (Exception e) {
            Log.d(LOG_PREFIX, "connect() -> connect to "+this.hostName+":"+this.portNumber+" fails ("+e.getMessage()+")");
            return -1;
        }
    }

    @Override
    public int disconnect() {
        Log.d(LOG_PREFIX, "disconnect() -> start");
        
        try {
            this.sock.close();
            Log.d(LOG_PREFIX, "disconnect() -> disconnect from "+this.hostName+":"+this.portNumber+" success");
            return 0;
        } catch (Exception e) {
            Log.d(LOG_PREFIX, "disconnect() -> disconnect from "+this.hostName+":"+this.portNumber+" fails ("+e.getMessage()+")");
            return -1;
        }
    }

    @Override
    public int sendData(byte[] sendData) {
        try {
            // sock is null before a successful connect, and that exception is returned as -1 like
            // any write failure.
            this.sock.getOutputStream().write(sendData, 0, sendData.length);
        } catch (Exception e) {
            return -1;
        }
        return sendData.length;
    }

    @Override
    public int recvData(byte[] recvBuf, long timeout) {
        try {
            InputStream is = this.sock.getInputStream();
            
            // Uses the same polling as the PCL variant: available() is checked every 10 ms and the
            // method returns after the first read that yields bytes. It gives 0 on timeout or end
            // of stream and -1 on exception.
            int len = 0;
            long cur_time = System.currentTimeMillis();
            while ((System.currentTimeMillis()-cur_time) < timeout) {
                if (is.available() > 0) {
                    int rlen = is.read(recvBuf);
                    if (rlen < 0)
                        return len;
                    if (rlen > 0)
                        len += rlen;
                    if (len > 0)
                        return len;
                }
                sleep(10);
            }
            
            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A swallowed interrupt lets the receive loop run on until its timeout.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

}

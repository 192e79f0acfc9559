/*
 * Talks to the terminal through a bound Android service. open binds to the PclService component,
 * and the callback stores the binder interface in pclService. Once that callback has fired,
 * connect asks the service for a dynamic bridge on portNumber and then opens a TCP socket to the
 * loopback address on that same port. sendData and recvData work on that socket, with recvData
 * polling until data arrives or the timeout passes. The required order is setPortNumber, open,
 * wait for the callback, connect, send or receive, disconnect, close.
 */
package com.zenmero.ecrlibrary.io;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alnolix.pclservice.IPclService;

import java.io.InputStream;
import java.net.Socket;

public class ECRCommunicationPCL implements ECRCommunication {

    private final String LOG_PREFIX = "ECRLibrary - ECRCommunicationPCL";

    private IPclService pclService = null;
    /**
     * Set from the bindService result, so open does not bind again while it is true and close
     * unbinds only when it is true.
     */
    private boolean boundService = false;

    /* ########## Attributes ########## */
    private final String hostName = "127.0.0.1";
    private int portNumber;
    private Socket sock;
    private PclServiceConnection pclServiceConnection;

    public ECRCommunicationPCL() {
    }

    /**
     * Android calls these methods after bindService. pclService stays null until
     * onServiceConnected runs and goes back to null on disconnect, and that null is what connect
     * and isOpen check.
     */
    class PclServiceConnection implements ServiceConnection {

        private String LOG_PREFIX = "ECRLibrary - PclServiceConnection";

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            Log.d(LOG_PREFIX, "onServiceConnected() -> start");
            pclService = IPclService.Stub.asInterface(binder);
        }
       
        @Override
        public void onServiceDisconnected(ComponentName component) {
            Log.d(LOG_PREFIX, "onServiceDisconnected() -> start");
            pclService = null;
        }

    }
    
    public void setPortNumber(int port) {
        Log.d(LOG_PREFIX, "setPortNumber() -> port number is "+port);
        this.portNumber = port;
    }

    public int open(Context ctx) {
        Log.d(LOG_PREFIX, "open() -> start");

        if(!this.boundService) {
            this.pclServiceConnection = new PclServiceConnection();

            Intent i = new Intent();
            i.setClassName("com.alnolix.pclservice","com.alnolix.pclservice.PclService");
            // bindService returns before the connection is made, so pclService can still be null
            // when open returns and connect then gives -1.
            this.boundService = ctx.bindService(i, this.pclServiceConnection, Context.BIND_AUTO_CREATE);
        }

        return 0;
    }
    
    public int close(Context ctx) {
        Log.d(LOG_PREFIX, "close() -> start");

        if(this.boundService) {
            ctx.unbindService(this.pclServiceConnection);
            // Clearing the flag lets a later open bind again.
            this.boundService = false;
        }
        
        return 0;
    }

    public boolean isOpen() {
        Log.d(LOG_PREFIX, "isOpen() -> start");
        boolean ret = false;

        if (this.pclService != null) {
            byte[] isConnected = new byte[1];
            try {
                // The result is true only when serverStatus returns true and the byte it writes
                // into isConnected equals 0x10. Any other byte, a null service or a
                // RemoteException gives false.
                if (this.pclService.serverStatus(isConnected) && isConnected[0] == 0x10)
                    ret = true;
            } catch (RemoteException e) {
                Log.d(LOG_PREFIX, "isOpen() -> get pcl status fail ("+e.getMessage()+")");
                ret = false;
            }
        }

        Log.d(LOG_PREFIX, "isOpen() -> return "+(ret ? "TRUE" : "FALSE"));
        return ret;
    }

    @Override
    public int connect() {
        Log.d(LOG_PREFIX, "connect() -> start");

        if (pclService == null) {
            Log.d(LOG_PREFIX, "connect() -> service not connected");
            return -1;
        }

        try {
            // A failed bridge registration is only logged, and the socket attempt below still runs
            // and decides the return value.
            pclService.addDynamicBridge(portNumber, 0);
        } catch (RemoteException e) {
            Log.d(LOG_PREFIX, "connect() -> register port fail ("+e.getMessage()+")");
        }

        try {
            // The socket targets the loopback address on the port just passed to addDynamicBridge,
            // so setPortNumber must come before connect.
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
            // If connect never succeeded, sock is null and the resulting exception is caught and
            // returned as -1.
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
        Log.d(LOG_PREFIX, "sendData() -> start");
        
        try {            
            this.sock.getOutputStream().write(sendData, 0, sendData.length);
            Log.d(LOG_PREFIX, "sendData() -> success");
        } catch (Exception e) {
            Log.d(LOG_PREFIX, "sendData() -> fail ("+e.getMessage()+")");
            return -1;
        }
        
        // write either sends every byte or throws, so success always reports the full array
        // length.
        return sendData.length;
    }

    @Override
    public int recvData(byte[] recvBuf, long timeout) {
        Log.d(LOG_PREFIX, "recvData() -> start");

        try {
            InputStream is = this.sock.getInputStream();
            
            // Polls available() every 10 ms and returns after the first read that yields bytes, so
            // one call returns what that read delivered rather than a whole message. Example: with
            // a timeout of 15000 and 40 bytes arriving after 200 ms, the loop sleeps about 20
            // times, reads into recvBuf from index 0 and returns 40. No data before the timeout
            // gives 0, and any exception gives -1.
            int len = 0;
            long cur_time = System.currentTimeMillis();
            while ((System.currentTimeMillis()-cur_time) < timeout) {
                if (is.available() > 0) {
                    int rlen = is.read(recvBuf);
                    if (rlen < 0) {
                        Log.d(LOG_PREFIX, "recvData() -> fail");
                        // len is still 0 here, so end of stream reaches the caller as 0, the same
                        // as a timeout.
                        return len;
                    }
                    if (rlen > 0)
                        len += rlen;
                    if (len > 0) {
                        Log.d(LOG_PREFIX, "recvData() -> success");
                        return len;
                    }
                }
                sleep(10);
            }
            return len;
        } catch (Exception e) {
            Log.d(LOG_PREFIX, "recvData() -> fail ("+e.getMessage()+")");
            return -1;
        }
    }

    /**
     * An interrupt is swallowed; the flag is cleared by the throw, so the receive loop keeps
     * polling until its timeout.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

}

/*
 * Connection and receive timeout values held as static int constants, with a constructor that does
 * nothing.
 */
package com.zenmero.ecrlibrary.io;

public class ECRCommunicationConst {
    
    public static final int CONN_TIMEOUT = 2000;
    public static final int RECV_TIMEOUT = 15000;

    public ECRCommunicationConst() {
        // No procedure
    }
    
}

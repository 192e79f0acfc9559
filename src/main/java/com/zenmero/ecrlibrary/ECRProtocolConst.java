/*
 * Shared static constants: a buffer size in bytes and the ASCII control characters STX, ETX, EOT,
 * ENQ, ACK, NAK and NUL under their standard codes.
 */
package com.zenmero.ecrlibrary;

public class ECRProtocolConst {

    public static final int BUFFER_SIZE = 1024;

    public static final byte ASCII_STX = 0x02;
    public static final byte ASCII_ETX = 0x03;
    public static final byte ASCII_EOT = 0x04;
    public static final byte ASCII_ENQ = 0x05;
    public static final byte ASCII_ACK = 0x06;
    public static final byte ASCII_NAK = 0x15;
    public static final byte ASCII_NUL = 0x00;
    
    /**
     * All members are static, so an instance carries no state.
     */
    public ECRProtocolConst() {
        // No Procedure
    }
    
}

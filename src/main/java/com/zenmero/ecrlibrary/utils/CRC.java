/*
 * Computes a 16-bit CRC with polynomial 0x8005, most significant bit first, over the first len
 * bytes. It starts from uw_Crc, so a result can be passed back in to chain blocks.
 */
package com.zenmero.ecrlibrary.utils;

public class CRC {

    private static final int CRC_MASK = 0x8000;
    private static final int CRC_POLYNOM = 0x8005;

    public static int CalculateCRC(int uw_Crc, byte[] buffer, int len) {
        for (int index = 0; index < len; index++) {
            uw_Crc = (uw_Crc ^ ((buffer[index] << 8) & 0xffff)) & 0xffff;
            for (int bits = 0; bits < 8; bits++) {
                if ((uw_Crc & CRC_MASK) == CRC_MASK) {
                    uw_Crc = ((uw_Crc << 1) ^ CRC_POLYNOM) & 0xffff;
                } else
                    uw_Crc = (uw_Crc << 1) & 0xffff;
            }
        }
        return uw_Crc;
    }

}

/*
 * Packs and scans tag-length-value records: a two-byte tag, high byte first, a one-byte length,
 * then the value. The setters write one record at pos and return its size so the caller can
 * advance. The getter searches from offset zero and returns the number of bytes copied, or 0 if
 * the tag is not found.
 */
package com.zenmero.ecrlibrary.tags;

public class ECRTags {

    public static int setTagFromBuffer(byte[] buffer, int pos, int tag, byte val) {
        buffer[pos++] = (byte)(tag / 256);
        buffer[pos++] = (byte)(tag % 256);
        buffer[pos++] = 1;
        buffer[pos++] = val;
        return 4;
    }

    public static int setTagFromBuffer(byte[] buffer, int pos, int tag, byte[] val, int len) {
        buffer[pos++] = (byte)(tag / 256);
        buffer[pos++] = (byte)(tag % 256);
        buffer[pos++] = (byte)len;
        System.arraycopy(val, 0, buffer, pos, len);
        return len + 3;
    }

    public static int getTagFromBuffer(byte[] buffer, int buflen, int tag, byte[] val, int maxlen) {
        int pos = 0;
        byte tag_msb = (byte) (tag / 256);
        byte tag_lsb = (byte) (tag % 256);

        int end = Math.min(buflen, buffer.length);

        while (pos + 1 < end) {
            // A 00 00 tag, or a header cut off by end, stops the search.
            if (buffer[pos] == 0 && buffer[pos+1] == 0) {
                break;
            } else if (pos + 2 >= end) {
                break;
            } else if (tag_msb == buffer[pos] && tag_lsb == buffer[pos+1]) {
                int len = buffer[pos+2] & 0xff;
                pos += 3;
                // Clamps the length, so length 10 with 6 bytes left and maxlen 4 copies 4.
                if (len > end - pos) len = end - pos;
                if (len > maxlen) len = maxlen;
                System.arraycopy(buffer, pos, val, 0, len);
                return len;
            } else {
                pos += 3;
                pos += buffer[pos-1] & 0xff;
            }
        }

        return 0;
    }

}

package com.zenmero.ecrlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenmero.ecrlibrary.tags.ECRTags;
import com.zenmero.ecrlibrary.utils.CRC;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ECRFramingTest {

    @Test
    public void crcIsSixteenBitPolynomial8005AndContinuesOverChunks() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xFEE8, CRC.CalculateCRC(0, check, check.length));
        int first = CRC.CalculateCRC(0, check, 4);
        byte[] rest = "56789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xFEE8, CRC.CalculateCRC(first, rest, rest.length));
    }

    @Test
    public void tagsAreFoundPastOthersWithLongValues() {
        byte[] buffer = new byte[400];
        byte[] longValue = new byte[200];
        int pos = ECRTags.setTagFromBuffer(buffer, 0, 0xa001, longValue, longValue.length);
        pos += ECRTags.setTagFromBuffer(buffer, pos, 0xa002, "946".getBytes(), 3);
        byte[] val = new byte[10];
        assertEquals(3, ECRTags.getTagFromBuffer(buffer, pos, 0xa002, val, val.length));
        assertArrayEquals("946".getBytes(), java.util.Arrays.copyOf(val, 3));
        assertEquals(0, ECRTags.getTagFromBuffer(buffer, pos, 0xa003, val, val.length));
    }
}

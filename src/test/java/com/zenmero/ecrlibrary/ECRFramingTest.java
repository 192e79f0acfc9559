/*
 * Checks the ECR library's wire framing under Robolectric: the CRC, a sale reply read back through
 * a scripted link, and tag lookup in a buffer. The sale test builds a reply frame by hand and
 * hands it to ECRProtocolRopeco through an ECRCommunication whose recvData replays queued chunks
 * in order, so the protocol must join a frame that arrives split.
 */
package com.zenmero.ecrlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenmero.ecrlibrary.io.ECRCommunication;
import com.zenmero.ecrlibrary.tags.ECRTags;
import com.zenmero.ecrlibrary.utils.CRC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

// Robolectric for the protocol's android.util.Log calls
@RunWith(RobolectricTestRunner.class)
public class ECRFramingTest {

    @Test
    public void crcIsSixteenBitPolynomial8005AndContinuesOverChunks() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // From a start of 0 the nine ASCII digits must give 0xFEE8.
        assertEquals(0xFEE8, CRC.CalculateCRC(0, check, check.length));
        int first = CRC.CalculateCRC(0, check, 4);
        byte[] rest = "56789".getBytes(StandardCharsets.US_ASCII);
        // Feeding the CRC of the first 4 bytes back in as the start value and going on over the
        // other 5 gives the same 0xFEE8, so the CRC can be computed chunk by chunk.
        assertEquals(0xFEE8, CRC.CalculateCRC(first, rest, rest.length));
    }

    @Test
    public void saleReplySplitAcrossTwoReadsIsTakenAsApproved() {
        // status 00 and terminal id "T12", framed as STX, length, payload, ETX, CRC low, CRC high
        byte[] payload = {(byte) 0xA1, 0x00, 1, 0, (byte) 0xA1, 0x03, 3, 'T', '1', '2'};
        int crc = CRC.CalculateCRC(0, payload, payload.length);
        // Six bytes of framing: STX, two length bytes, ETX and two CRC bytes, so a 10-byte payload
        // gives 16 bytes, with ETX at 13 and the CRC at 14 and 15.
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x02;
        // frame[1] stays 0 as the high length byte; the CRC covers the payload alone.
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[13] = 0x03;
        frame[14] = (byte) (crc & 0xFF);
        frame[15] = (byte) (crc >> 8);
        // the ACK of the request, then the reply in two reads
        Deque<byte[]> reads = new ArrayDeque<>(Arrays.asList(new byte[] {0x06},
                Arrays.copyOfRange(frame, 0, 5), Arrays.copyOfRange(frame, 5, frame.length)));
        ECRCommunication terminal = new ECRCommunication() {
            public int connect() { return 0; }
            public int disconnect() { return 0; }
            public int sendData(byte[] data) { return data.length; }
            public int recvData(byte[] buffer, long timeout) {
                byte[] read = reads.poll();
                // Once the queue is empty, each read returns 0, as a read that got nothing.
                if (read == null) return 0;
                System.arraycopy(read, 0, buffer, 0, read.length);
                return read.length;
            }
        };
        ECRCmdSaleReq sale = new ECRCmdSaleReq();
        sale.setAmount("500");
        sale.setCurrencyName("RON");
        sale.setCurrencyCode("946");
        ECRCmdSaleRes res = new ECRCmdSaleRes();
        // 0 is doSale's success result; the terminal id is parsed out of the payload's second tag.
        assertEquals(0, new ECRProtocolRopeco(terminal).doSale(sale, res, 2000));
        assertEquals("T12", res.getTerminalId());
    }

    @Test
    public void tagsAreFoundPastOthersWithLongValues() {
        byte[] buffer = new byte[400];
        byte[] longValue = new byte[200];
        // setTagFromBuffer returns the bytes it wrote, so pos ends as the used length of the
        // buffer, which limits the lookups below.
        int pos = ECRTags.setTagFromBuffer(buffer, 0, 0xa001, longValue, longValue.length);
        pos += ECRTags.setTagFromBuffer(buffer, pos, 0xa002, "946".getBytes(), 3);
        byte[] val = new byte[10];
        // The lookup has to step past the 200-byte first value; it returns the value's length, 3,
        // and copies the bytes into val.
        assertEquals(3, ECRTags.getTagFromBuffer(buffer, pos, 0xa002, val, val.length));
        assertArrayEquals("946".getBytes(), java.util.Arrays.copyOf(val, 3));
        // A tag that is not in the buffer gives 0.
        assertEquals(0, ECRTags.getTagFromBuffer(buffer, pos, 0xa003, val, val.length));
    }
}

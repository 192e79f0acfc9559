/*
 * Stand-in for the card terminal reached through the payment-terminal service's bridge: the
 * terminal's end of the Ropeco ECR protocol that com.zenmero.ecrlibrary.ECRProtocolRopeco speaks
 * over ECRCommunicationPCL to 127.0.0.1 at the bridge port. It listens on 127.0.0.1, answers ENQ
 * and EOT with ACK, and reads request frames: STX, payload length (2 bytes, high first), the tagged
 * payload, ETX, the payload's CRC (com.zenmero.ecrlibrary.utils.CRC, high byte first). A frame
 * with a bad ETX or CRC gets NAK, a good one ACK and then the reply frame, framed the same way but
 * with the CRC low byte first, sent again when the host answers NAK. A sale (A000 = 2) is approved
 * for the amount asked (A001), with the next trace number; other commands get status 1.
 */
package com.alnolix.pclservice.standin;

import com.zenmero.ecrlibrary.tags.ECRTags;
import com.zenmero.ecrlibrary.utils.CRC;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EcrTerminalStandIn {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int EOT = 0x04;
    private static final int ENQ = 0x05;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;

    private final ServerSocket serverSocket;
    // System trace audit number of the last approved sale
    private int stan;

    public EcrTerminalStandIn(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = serverSocket.accept();
                        try {
                            serve(socket);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            socket.close();
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "ECR terminal");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == ENQ || b == EOT) {
                out.write(ACK);
            } else if (b == STX) {
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                int etx = in.read();
                int crc = in.readUnsignedShort();
                if (etx != ETX || crc != CRC.CalculateCRC(0, payload, payload.length)) {
                    out.write(NAK);
                    continue;
                }
                out.write(ACK);
                byte[] reply = answer(payload);
                int crcReply = CRC.CalculateCRC(0, reply, reply.length);
                byte[] frame = new byte[reply.length + 6];
                frame[0] = STX;
                frame[1] = (byte) (reply.length / 256);
                frame[2] = (byte) (reply.length % 256);
                System.arraycopy(reply, 0, frame, 3, reply.length);
                frame[reply.length + 3] = ETX;
                frame[reply.length + 4] = (byte) (crcReply % 256);
                frame[reply.length + 5] = (byte) (crcReply / 256);
                for (int i = 0; i < 3; i++) {
                    out.write(frame);
                    if (in.read() != NAK) {
                        break;
                    }
                }
            }
        }
    }

    private synchronized byte[] answer(byte[] request) {
        byte[] value = new byte[256];
        byte[] buffer = new byte[1024];
        int length;
        if (ECRTags.getTagFromBuffer(request, request.length, 0xA000, value, value.length) != 1 || value[0] != 2) {
            length = ECRTags.setTagFromBuffer(buffer, 0, 0xA100, (byte) 1);
        } else {
            stan++;
            String amount = new String(value, 0, ECRTags.getTagFromBuffer(request, request.length, 0xA001, value, value.length));
            String uniqId = new String(value, 0, ECRTags.getTagFromBuffer(request, request.length, 0xA008, value, value.length));
            length = ECRTags.setTagFromBuffer(buffer, 0, 0xA100, (byte) 0);
            length += tag(buffer, length, 0xA103, "SI000001");
            length += tag(buffer, length, 0xA104, "000000000012345");
            length += tag(buffer, length, 0xA10F, "000001");
            length += ECRTags.setTagFromBuffer(buffer, length, 0xA112, (byte) 0);
            length += tag(buffer, length, 0xA105, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            length += tag(buffer, length, 0xA106, amount);
            length += tag(buffer, length, 0xA107, "00");
            length += tag(buffer, length, 0xA108, "TRANZACTIE APROBATA");
            length += tag(buffer, length, 0xA109, String.format("%06d", stan));
            length += tag(buffer, length, 0xA10A, String.format("%012d", 500000000000L + stan));
            length += tag(buffer, length, 0xA10B, String.format("A%05d", stan));
            length += tag(buffer, length, 0xA10C, "************0119");
            length += tag(buffer, length, 0xA10D, "CARD/TEST");
            length += tag(buffer, length, 0xA113, "VISA CREDIT");
            length += tag(buffer, length, 0xA114, "A0000000031010");
            length += tag(buffer, length, 0xA117, uniqId);
        }
        byte[] reply = new byte[length];
        System.arraycopy(buffer, 0, reply, 0, length);
        return reply;
    }

    private static int tag(byte[] buffer, int pos, int tag, String value) {
        return ECRTags.setTagFromBuffer(buffer, pos, tag, value.getBytes(), value.getBytes().length);
    }
}

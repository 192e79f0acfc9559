/*
 * Checks UartRs232Connection against a real serial line. socat links two pseudo-terminals, the
 * connection opens the first, and plain file streams use the second. A command is written from the
 * connection and read at the far end, then a weight line is written at the far end and read
 * through the connection. socat must be on the path, and the 20 s timeout ends the test if a read
 * blocks.
 */
package com.teltaria.sedonapos;

import com.teltaria.sedonapos.library.Rs232Info;
import com.teltaria.sedonapos.library.UartRs232Connection;
import com.teltaria.sedonapos.scale.ScaleType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A device on a local serial port: the UART connection talks both ways over a socat pseudo-terminal pair. */
public class UartSerialTest extends AppTest {

    @Test(timeout = 20000)
    public void uartConnectionWritesAndReadsThroughASerialLine() throws Exception {
        // With -d -d socat logs each PTY name on stderr. raw,echo=0 passes bytes unchanged and
        // sends nothing back.
        Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream(), StandardCharsets.UTF_8));
            List<String> ports = new ArrayList<>();
            Pattern pty = Pattern.compile("PTY is (\\S+)");
            // Reads socat's log until the transfer loop starts, collecting the PTY names in the
            // order they appear. The first name is used for the connection and the second for the
            // far end.
            for (String line = log.readLine(); !line.contains("starting data transfer loop"); line = log.readLine()) {
                Matcher found = pty.matcher(line);
                if (found.find()) ports.add(found.group(1));
            }

            // As the scale wizard stores a UART scale: the port as the device address and its line settings.
            ScaleType scale = new ScaleType(ScaleType.SWS, "SWS", "SWS", ports.get(0), 64);
            // The port is given both as the scale's address and in its line settings, the way the
            // scale wizard stores a UART scale.
            scale.setRs232Info(new Rs232Info(ports.get(0), 9600, 9600, 8, 0, 0, 0, false, false));
            UartRs232Connection connection = new UartRs232Connection(scale);
            // On failure the connection's last error becomes the message.
            assertTrue(connection.getLastError(), connection.open(RuntimeEnvironment.getApplication()));
            // The far end is opened twice, once for reading and once for writing, and both are
            // closed before the connection is closed.
            try (FileInputStream in = new FileInputStream(ports.get(1)); FileOutputStream out = new FileOutputStream(ports.get(1))) {
                connection.getOutputStream().write("W\r".getBytes(StandardCharsets.US_ASCII));
                assertEquals("W\r", read(in, 2));
                out.write("ST,GS,+0001.250kg\r\n".getBytes(StandardCharsets.US_ASCII));
                // 19 is the weight line's length: 17 characters plus CR and LF.
                assertEquals("ST,GS,+0001.250kg\r\n", read(connection.getInputStream(), 19));
            }
            assertTrue(connection.close());
            // After close the connection reports itself not open.
            assertFalse(connection.isOpen());
        } finally {
            // Destroying socat in finally removes both pseudo-terminals even when an assertion
            // fails.
            socat.destroy();
        }
    }

    /**
     * Reads exactly length bytes. A serial read can return fewer bytes than asked, for example 19
     * arriving as 10 and then 9, so the loop keeps reading at the offset reached. A count of 0 or
     * less fails the test.
     */
    private static String read(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        for (int done = 0; done < length; ) {
            int count = in.read(data, done, length - done);
            assertTrue("end of stream", count > 0);
            done += count;
        }
        return new String(data, StandardCharsets.US_ASCII);
    }
}

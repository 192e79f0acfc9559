/*
 * Stand-in for the native (JNI) serial-port library's android.serialport.SerialPort, with the
 * members UartRs232Connection calls. The device file is opened with plain file streams; the line
 * is set up with the system's stty (raw, no echo, the baud rate and the flow control), when stty is
 * on the PATH. A failed stty or open throws IOException, which UartRs232Connection reports as its
 * open error.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SerialPort {

    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    /**
     * flowControl is the value UartRs232Connection passes from Rs232Info: 1 is RTS/CTS, 3 is
     * XON/XOFF, anything else is none (stty has no DSR/DTR flow control).
     */
    public SerialPort(String path, int baudRate, int flowControl) throws IOException {
        String stty = findStty();
        if (stty != null) {
            List<String> command = new ArrayList<String>();
            command.add(stty);
            command.add("-F");
            command.add(path);
            command.add(String.valueOf(baudRate));
            command.add("raw");
            command.add("-echo");
            // Ignore the modem lines, so the open below does not wait for carrier detect.
            command.add("clocal");
            if (flowControl == 1) {
                command.add("crtscts");
            } else {
                command.add("-crtscts");
            }
            if (flowControl == 3) {
                command.add("ixon");
                command.add("ixoff");
            } else {
                command.add("-ixon");
                command.add("-ixoff");
            }
            runStty(command);
        }
        inputStream = new FileInputStream(path);
        try {
            outputStream = new FileOutputStream(path);
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() throws IOException {
        try {
            inputStream.close();
        } finally {
            outputStream.close();
        }
    }

    private static String findStty() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File stty = new File(dir, "stty");
            if (stty.isFile() && stty.canExecute()) {
                return stty.getPath();
            }
        }
        return null;
    }

    private static void runStty(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        InputStream processOutput = process.getInputStream();
        try {
            byte[] buffer = new byte[512];
            int read;
            while ((read = processOutput.read(buffer)) != -1) {
                output.append(new String(buffer, 0, read));
            }
        } finally {
            processOutput.close();
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        if (exitCode != 0) {
            throw new IOException(output.toString().trim());
        }
    }
}

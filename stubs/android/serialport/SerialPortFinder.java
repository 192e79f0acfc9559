/*
 * Stand-in for the native (JNI) serial-port library's android.serialport.SerialPortFinder, with
 * the members PrinterConfigPage3 and ScaleConfigPage3 call. It lists the device files of the tty
 * drivers /proc/tty/drivers marks as serial.
 */
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialPortFinder {

    /**
     * The paths of all serial device files, sorted; empty when /proc/tty/drivers cannot be read.
     */
    public String[] getAllDevicesPath() {
        List<String> devices = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // driver name, device path prefix, major, minor range, type
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
                        continue;
                    }
                    File prefix = new File(fields[1]);
                    File[] files = prefix.getParentFile() != null ? prefix.getParentFile().listFiles() : null;
                    if (files == null) {
                        continue;
                    }
                    for (File file : files) {
                        if (file.getAbsolutePath().startsWith(prefix.getPath())) {
                            devices.add(file.getAbsolutePath());
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Collections.sort(devices);
        return devices.toArray(new String[0]);
    }
}

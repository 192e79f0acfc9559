package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Implementation for Fmp10 fiscal printers.
 * All public methods that return data from the printer store the raw string inside {@link #lastData} attribute,
 * for later usage. This attribute is published via {@link #getLastData()}.
 */
public class Fmp10 implements FiscalPrinter {

    private final FiscalPrinterController printerController;
    private final OutputStream outputStream;
    private final InputStream inputStream;

    /**
     * The length of the receive buffer.
     */
    private static final int BUFFER_SIZE = 256;

    /** A thread that starts and handles reads. */
    private Thread readerThread;

    /** Must not be accessed directly but via {@link #getSequence()}; value between 32 and 127. */
    private int sequenceNumber = 0;

    /** The raw data for the response status. */
    private final byte[] statusBytes = new byte[6];

    /**
     * The bytes of the last received block, from STX (0x01) up to ETX (0x03).
     */
    private final ByteArrayList receiveList;
    /**
     * Written by the command thread and read by the reader thread.
     */
    private volatile boolean reading;

    /** Buffer for the raw bytes read from the input stream. */
    private final byte[] readBuffer = new byte[BUFFER_SIZE];

    /**
     * Set to true while receiving a block. The block is completed when an ETX is received.
     */
    private Boolean receiveBlock;

    /**
     * Set to true when a NAK is received.
     */
    private Boolean nackReceived;

    /** Indicates if the reading has been signaled before the wait timed out. */
    private Boolean signaled;
    /** Indicates if the wait should be resumed with a new receive timeout. */
    private Boolean resetTimeout;

    /** The receive timeout in milliseconds. */
    private int readTimeout;
    private final Object waitCondition = new Object();
    private final Object startCondition = new Object();

    /** The error code of the last command that communicates with the printer: -5 or -6 on errors. */
    private int lastCmdErrorCode;

    /** The user-friendly error message when the last command failed. */
    private String lastErrorMessage;

    /** The string representation of the last returned data. */
    private String lastData;

    /** Set to false by {@link #stop()} to end the reader loop. */
    private boolean mActive = true;

    /**
     * Creates a new Fmp10 controller.
     *
     * @param printerController The controller for the printer.
     * @param inputStream       The input stream, used to receive data from the printer.
     * @param outputStream      The output stream, used to send data to the printer.
     */
    public Fmp10(FiscalPrinterController printerController, InputStream inputStream, OutputStream outputStream) {
        this.printerController = printerController;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        receiveList = new ByteArrayList();
        // The controller gives seconds and wait() takes milliseconds, e.g. 10 becomes 10000.
        readTimeout = printerController.getReadTimeout() * 1000;
    }

    /**
     * Gets the next sequence number for the next command that is sent to the printer. A random value is
     * generated for the sequence start, and incremented by 1 each time this method is called, while respecting
     * the max (127) and min (32) values.
     *
     * @return The new sequence number.
     */
    private int getSequence() {
        // The first call picks a start of 32..126, so the first value returned is 33..127; after
        // 127 the counter wraps to 32. The range keeps the value a positive byte, so writeCommand
        // compares the echoed byte with sequenceNumber without masking.
        if (sequenceNumber == 0) {
            // Use a random sequence start.
            sequenceNumber = new Random().nextInt(127 - 32) + 32;
        }

        sequenceNumber++;
        if (sequenceNumber > 127) {
            sequenceNumber = 32;
        }
        return sequenceNumber;
    }

    /**
     * Starts the async reader and waits for up to 1 second.
     *
     * @return false if the wait was interrupted, true otherwise.
     */
    @Override
    public boolean start() {
        if (readerThread != null && readerThread.isAlive()) {
            // Already started.
            return true;
        }

        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Fmp10.this.readData();
            }
        }, "FMP10 reader");
        readerThread.start();

        // The reader may notify before this wait starts; the wait then runs the full second. A
        // timeout still returns true.
        synchronized (startCondition) {
            try {
                // Wait for a notify from the reader, or otherwise for 1 second.
                startCondition.wait(1000);
            } catch (InterruptedException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Waits for data to be received while {@link #mActive} is true.<br/>
     * Multiple receive modes (block, nak, wait) are supported at the same time. If a block (within STX, ETX) is
     * being received, all data related to this active block is received.
     * When the stream fails or ends, the controller is told that the printer is disconnected.
     */
    private void readData() {
        try {
            // Notify the start() method that this method is up and running.
            synchronized (startCondition) {
                startCondition.notify();
            }
            // mActive is only checked between reads. A read that is already blocked returns only
            // when data arrives or the stream fails or ends, and a failure or end reports a
            // disconnect.
            while (mActive) {
                // Read from the input stream to the buffer.
                int numBytes = inputStream.read(readBuffer, 0, BUFFER_SIZE);
                if (numBytes == -1) {
                    // The end of the input stream has been reached.
                    throw new IOException("The end of the stream is reached");
                }
                // Bytes received while no command waits are dropped, even part of a block. A reply
                // that arrives after waitForReading gave up is lost, not handed to the next
                // command.
                if (!reading) {
                    // There is no registered thread waiting that receives the data.
                    continue;
                }
                // Loop through the buffer and add the data to the list.
                for (int i = 0; i < numBytes; i++) {
                    byte b = readBuffer[i];
                    // Inside a block every byte is stored, including 0x01, 0x15 and 0x16, and only
                    // ETX ends it. This unboxes receiveBlock, which is null until clearReadData
                    // first runs.
                    if (receiveBlock) {
                        // We are receiving a block.
                        receiveList.add(b);
                        if (b == 3) {
                            // Signal the main thread that the block has been completed. Don't reset the timeout.
                            resetTimeout = false;
                            stopReading();
                            // Bytes left in this buffer after ETX are discarded.
                            break;
                        }
                    } else if (b == 1) {
                        // Outside a block a STX starts a fresh list; bytes other than STX, busy
                        // and NAK are ignored.
                        receiveList.clear();
                        receiveList.add(b);
                        receiveBlock = true;
                    } else if (b == 0x16) {
                        // Signal the main thread that the printer is busy and the timeout should be reset.
                        resetTimeout();
                    } else if (b == 0x15) {
                        // Signal the main thread that a nak is received.
                        nackReceived = true;
                        stopReading();
                    }
                }
            }
        } catch (IOException e) {
            // Report that the connection has been lost.
            printerController.setPrinterDisconnected();
        }
    }

    /**
     * Stalls the thread until {@link #stopReading()} is signaled by {@link #readData()} or the
     * receive timeout has passed. When a wait byte is received during the waiting period, the receive timeout is reset
     * and the waiting is resumed. This allows some operations to take more time than others.
     *
     * @return <code>true</code> when the reading was signaled.
     */
    private Boolean waitForReading() {
        // Each pass waits up to readTimeout. A busy byte sets resetTimeout and wakes this thread,
        // so the loop starts another full wait; ETX clears resetTimeout before waking it, and a
        // NAK wakes it with resetTimeout left false. With a 5 s timeout and a busy byte every 4 s,
        // a command can run as long as the printer keeps sending them. An interrupt ends a pass
        // the same way a timeout does. signaled is cleared by clearReadData before the command is
        // written, so a reply that comes before this wait is not lost.
        resetTimeout = true;
        while (resetTimeout) {
            resetTimeout = false;
            synchronized (waitCondition) {
                try {
                    if (!signaled)
                        waitCondition.wait(this.readTimeout);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Cleared here so the reader drops anything that arrives after this wait, whether it ended
        // by a signal or a timeout.
        reading = false;
        // signaled is set only by ETX or NAK, so a timeout that follows a busy byte returns false.
        return signaled;
    }

    /**
     * Resets the timeout while reading.<br/>
     * Call this method to tell the waiting thread that it should continue waiting.
     * This avoids timeouts because of long-processing FMP10 commands. See {@link #waitForReading()}.
     */
    private void resetTimeout() {
        synchronized (waitCondition) {
            resetTimeout = true;
            waitCondition.notify();
        }
    }

    /**
     * Callback for all reading methods: signals that reading has completed.
     */
    private void stopReading() {
        synchronized (waitCondition) {
            signaled = true;
            waitCondition.notify();
        }
    }

    /**
     * Stop the thread that constantly waits for input.
     */
    @Override
    public synchronized final void stop() {
        // Closing the streams is what can end a read already blocked in readData; mActive alone is
        // only checked between reads.
        mActive = false;
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
    }

    public void setBonDetails(Bon bon) {
        // Must run right after the command whose reply carries the receipt counter in its second
        // field, because the two calls below overwrite lastData. Field 8 comes from
        // getAdditionalDailyInfo's reply, the fiscal number from getLastPrintedDocumentNumber's.
        String[] data = lastData.split(",");
        bon.setFiscalNumberOnDailyReport(Integer.valueOf(data[1]));
        if (getAdditionalDailyInfo() != null) {
            bon.setDailyReportNumber(Integer.valueOf(lastData.split(",")[8]));
        }
        bon.setFiscalNumber(Integer.valueOf(getLastPrintedDocumentNumber()));
    }

    /**
     * Writes the specified command and data to the fiscal printer and reads the response. The following format is
     * used to write to the printer:<br/>
     * STX LEN SEQ CMD DATA ETB CS1 CS2 CS3 CS4 ETX<br/>
     * STX - (0x01)
     * ETB - (0x05)
     * ETX (0x03).<br/>
     * This method assumes that the reader has been started via {@link #start()}.<br/>
     * Text is handled in ASCII binary format.
     *
     * @param cmd  The command.
     * @param data The parameters or null when there are no parameters.
     * @return The data part of the response when successful, or null on error. In case of errors, this method
     * updates {@link #lastCmdErrorCode} and {@link #lastErrorMessage}.
     */
    public String writeCommand(int cmd, String data) {
        // Clear any previous data from our buffer.
        clearReadData();

        // Format the data.
        final int BUF_SIZE = 256;
        byte[] buffer = new byte[BUF_SIZE];
        // The length of the data (excluding STX, ETX, CRC, LEN).
        int len = data != null ? data.length() : 0;
        // The limit of 218 characters (256 - 38) keeps LEN at most 254 and the packet at most 228
        // bytes: 4 header bytes, the data, ETB, four checksum digits and ETX. US-ASCII writes one
        // byte per character, replacing unmappable ones, so the character count equals the bytes
        // copied.
        if (len > BUF_SIZE - 38) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_packet_exceeds_length_limit);
            return null;
        }

        // The packet is built in place. LEN is the data length plus 36, e.g. 10 characters of data
        // give a LEN byte of 46.
        int index = 0;
        // STX
        buffer[index++] = 0x01;
        // LEN
        buffer[index++] = (byte) (len + 36);
        // SEQ
        buffer[index++] = (byte) getSequence();
        // CMD
        buffer[index++] = (byte) cmd;

        // DATA
        if (data != null) {
            try {
                byte[] bytes = data.getBytes("US-ASCII");
                System.arraycopy(bytes, 0, buffer, index, bytes.length);
                index = index + len;
            } catch (UnsupportedEncodingException e) {
                lastCmdErrorCode = -6;
                lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_invalid_characters_received);
                return null;
            }
        }

        // ETB
        buffer[index++] = 0x05;

        // CS1CS2CS3CS4 - 16 bit sum of LEN, SEQ, CMD, DATA and ETB, sent as four nibbles offset by 0x30.
        int cs = 0;
        // Example: a sum of 0x01A3 is sent as '0', '1', ':', '3', so a nibble above 9 becomes a
        // character after '9'. At most 222 bytes are summed, and 222 * 255 = 56610 stays below
        // 0x10000, so four digits always hold the whole sum.
        for (int i = 1; i < index; i++) {
            cs += buffer[i] & 0xFF;
        }

        buffer[index++] = (byte) (((cs >> 12) & 0x0F) + 0x30);
        buffer[index++] = (byte) (((cs >> 8) & 0x0F) + 0x30);
        buffer[index++] = (byte) (((cs >> 4) & 0x0F) + 0x30);
        buffer[index++] = (byte) (((cs) & 0x0F) + 0x30);

        // ETX.
        buffer[index++] = 0x03;

        // reading is raised before the packet is written so that a reply arriving at once is kept;
        // while reading is false the reader drops every byte. clearReadData must already have run,
        // because receiveBlock and nackReceived start as null and the reader unboxes them as soon
        // as reading is true.
        reading = true;
        try {
            outputStream.write(buffer, 0, index);
            outputStream.flush();
        } catch (IOException e) {
            lastCmdErrorCode = -6;
            lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
            return null;
        }

        if (!waitForReading()) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_read_timeout);
            return null;
        }

        // Check for NAK.
        if (nackReceived) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_nak_received);
            return null;
        }


        // A reply carries 17 bytes besides its data: STX, LEN, SEQ and CMD before it, then one
        // byte, six status bytes, ETB, four checksum digits and ETX after it. A 17-byte reply has
        // empty data.
        int receiveCount = receiveList.size();

        // See if the minimum amount of bytes is received.
        if (receiveCount < 17) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_invalid_response_length);
            return null;
        }

        // Check the sequence number.
        if (receiveList.get(2) != sequenceNumber) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_invalid_response_sequence);
            return null;
        }

        if (!checkCrc()) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_invalid_response_crc);
            return null;
        }

        // Get the status, located 12 bytes before the end of the response.
        for (int i = 0; i < 6; i++) {
            // For a 17-byte reply the status is at indices 5 to 10, ETB at 11 and the checksum
            // digits at 12 to 15. statusBytes only changes when a reply passes the sequence and
            // checksum checks, so after a -6 error the status flags still describe an earlier
            // reply.
            statusBytes[i] = receiveList.get(receiveCount - 12 + i);
        }

        // Update the error code and the message when there is a command error.
        if (statusGeneralErrorType1() || statusGeneralErrorType2()) {
            // -5 means the reply was well formed but flagged a general error; the detailed bits
            // can then be read through getUserErrorMessage.
            lastCmdErrorCode = -5;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_command_error);
            return null;
        }

        // Return the data part of the response.
        return new String(receiveList.getContents(4, receiveCount - 17));
    }

    /**
     * Verifies the CRC of the current response.
     *
     * @return True if OK, false otherwise.
     */
    private boolean checkCrc() {
        // Check the checksum, from the highest nibble down to the lowest.
        int length = receiveList.size();
        int cs = 0;
        byte crc;
        // Same sum as in writeCommand, from LEN up to ETB at size - 6; the four digits follow at
        // size - 5 to size - 2, most significant first. For a 17-byte reply indices 1 to 11 are
        // summed and compared with 12 to 15.
        for (int i = 1; i <= length - 6; i++) {
            cs += receiveList.get(i) & 0xFF;
        }
        length -= 5;
        crc = (byte) (((cs >> 12) & 0x0F) + 0x30);
        if (receiveList.get(length++) != crc) {
            return false;
        }
        crc = (byte) (((cs >> 8) & 0x0F) + 0x30);
        if (receiveList.get(length++) != crc) {
            return false;
        }
        crc = (byte) (((cs >> 4) & 0x0F) + 0x30);
        if (receiveList.get(length++) != crc) {
            return false;
        }
        crc = (byte) ((cs & 0x0F) + 0x30);
        return receiveList.get(length) == crc;
    }

    /**
     * Clears all receive variables. It's important to clear the read data before sending a new command.
     */
    private void clearReadData() {
        // Replaces the initial null of both flags, which readData unboxes once reading is true;
        // writeCommand must call this before raising reading.
        this.receiveList.clear();
        receiveBlock = nackReceived = false;
        signaled = false;
    }

    /**
     * Gets a readable error message coming from the printer.
     *
     * @return The message text.
     */
    @Override
    public String getUserErrorMessage() {
        return getErrorFromStatus();
    }

    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public String getLastData() {
        return lastData;
    }

    @Override
    public int getLastCmdErrorCode() {
        return lastCmdErrorCode;
    }

    /**
     * Retrieves and parses printer errors.
     *
     * @return Error messages, or empty string on no error.
     */
    @Override
    public String getErrorFromStatus() {
        // Messages are appended with no separator. Every flag comes from the status bytes of the
        // last reply that passed its checks.
        StringBuilder errorText = new StringBuilder();

        if (statusGeneralErrorType1()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_generala));
        }
        if (statusGeneralErrorType2()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_generala_memorie_fiscala));
        }
        if (statusRamCleared()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_ram_reset));
        }
        if (statusCommandNotAllowed()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_comanda_nu_este_acceptata));
        }
        if (statusFieldOverflow()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_overflow));
        }
        if (statusFiscalMemoryFull()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_memorie_fiscala_plina));
        }
        if (statusFiscalMemoryReadError()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_citire_memorie_fiscala));
        }
        if (statusFiscalMemoryReadOnly()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_memorie_fiscala_read_only));
        }
        if (statusFiscalMemoryWriteError()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_scriere_memorie_fiscala));
        }
        if (statusInvalidCommand()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_comanda_invalida));
        }
        if (statusOutOfPaper()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_lipsa_hartie));
        }
        if (statusPrinterClockNotSet()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_ceas_nesetat));
        }
        if (statusPrintingHeadFailure()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_mecanism_printare));
        }
        if (statusRamError()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_ram));
        }
        if (statusSyntaxError()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_sintaxa));
        }
        if (statusTransparentDisplayMode()) {
            errorText.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_status_transparent_display_mode));
        }

        return errorText.toString();
    }

    /**
     * Gets warnings from the status, encoded as text. Warnings returned do not necessarily matter.
     * This method is similar to {@link #getErrorFromStatus()} but for other status types.
     *
     * @return Warnings as a concatenated text preceded by a title, where each warning is followed by a newline, or
     * empty string when there is no warning.
     */
    @Override
    public String getWarningFromStatus() {
        StringBuilder message = new StringBuilder();

        if (statusFiscalReceiptOpened()) {
            message.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_fiscal_ticket_opened));
            message.append('\n');
        }

        if (statusNonFiscalReceiptOpened()) {
            message.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_nonfiscal_ticket_opened));
            message.append('\n');
        }

        if (statusFiscalMemoryNearEnd()) {
            message.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_memory_almost_full));
            message.append('\n');
        }

        if (statusLowBattery()) {
            message.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_24_hours));
            message.append('\n');
        }

        if (statusEKLNearEnd()) {
            message.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_ekl_almost_full));
            message.append('\n');
        }

        if (message.length() != 0) {
            message.insert(0, TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_title) + "\n");
        }

        return message.toString();
    }

    /**
     * Each status flag tests one bit of the six bytes copied from the last accepted reply; before
     * any reply all flags read false.
     */
    @Override
    public boolean statusSyntaxError() {
        return (statusBytes[0] & 0x01) != 0;
    }

    @Override
    public boolean statusInvalidCommand() {
        return (statusBytes[0] & 0x02) != 0;
    }

    @Override
    public boolean statusPrinterClockNotSet() {
        return (statusBytes[0] & 0x04) != 0;
    }

    @Override
    public boolean statusPrintingHeadFailure() {
        return (statusBytes[0] & 0x10) != 0;
    }

    @Override
    public boolean statusGeneralErrorType1() {
        return (statusBytes[0] & 0x20) != 0;
    }

    @Override
    public boolean statusEKLPrinted() {
        return (statusBytes[1] & 0x40) != 0;
    }

    @Override
    public boolean statusRotatedReceiptOpened() {
        return (statusBytes[1] & 0x20) != 0;
    }

    @Override
    public boolean statusRamError() {
        return (statusBytes[1] & 0x10) != 0;
    }

    @Override
    public boolean statusLowBattery() {
        return (statusBytes[1] & 0x08) != 0;
    }

    @Override
    public boolean statusRamCleared() {
        return (statusBytes[1] & 0x04) != 0;
    }

    @Override
    public boolean statusCommandNotAllowed() {
        return (statusBytes[1] & 0x02) != 0;
    }

    @Override
    public boolean statusFieldOverflow() {
        return (statusBytes[1] & 0x01) != 0;
    }

    @Override
    public boolean statusEKLNotEmpty() {
        return (statusBytes[2] & 0x40) != 0;
    }

    @Override
    public boolean statusNonFiscalReceiptOpened() {
        return (statusBytes[2] & 0x20) != 0;
    }

    @Override
    public boolean statusEKLNearEnd() {
        return (statusBytes[2] & 0x10) != 0;
    }

    @Override
    public boolean statusFiscalReceiptOpened() {
        return (statusBytes[2] & 0x08) != 0;
    }

    @Override
    public boolean statusEndOfEKL() {
        return (statusBytes[2] & 0x04) != 0;
    }

    @Override
    public boolean statusOutOfPaper() {
        return (statusBytes[2] & 0x01) != 0;
    }

    @Override
    public boolean statusTransparentDisplayMode() {
        return (statusBytes[3] & 0x08) != 0;
    }

    @Override
    public boolean statusGeneralErrorType2() {
        return (statusBytes[4] & 0x20) != 0;
    }

    @Override
    public boolean statusFiscalMemoryFull() {
        return (statusBytes[4] & 0x10) != 0;
    }

    @Override
    public boolean statusFiscalMemoryNearEnd() {
        return (statusBytes[4] & 0x08) != 0;
    }

    @Override
    public boolean statusFMNumberSet() {
        return (statusBytes[4] & 0x04) != 0;
    }

    @Override
    public boolean statusSerialNumberSet() {
        return (statusBytes[4] & 0x02) != 0;
    }

    @Override
    public boolean statusFiscalMemoryWriteError() {
        return (statusBytes[4] & 0x01) != 0;
    }

    @Override
    public boolean statusFiscalMemoryReadError() {
        return (statusBytes[5] & 0x20) != 0;
    }

    @Override
    public boolean statusTaxRatesOk() {
        return (statusBytes[5] & 0x10) != 0;
    }

    @Override
    public boolean statusPrinterFiscalized() {
        return (statusBytes[5] & 0x08) != 0;
    }

    @Override
    public boolean statusFiscalMemoryFormated() {
        return (statusBytes[5] & 0x02) != 0;
    }

    @Override
    public boolean statusFiscalMemoryReadOnly() {
        return (statusBytes[5] & 0x01) != 0;
    }

    /**
     * Gets the active vats flags, taken from the fourth field of the multiplier/decimals/currency data.
     *
     * @return The flags as characters, or null on error.
     */
    @Override
    public char[] getActiveVats() {
        if (getMultiplierDecimalsCurrency(true) == null) {
            return null;
        }
        // Raw mode skips the field check in getMultiplierDecimalsCurrency, so it is repeated here.
        // Field 3 holds the flags, one character each.
        String[] data = lastData.split(",");
        if (data.length != 8 && data.length != 11) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + lastData;
            return null;
        }

        return data[3].toCharArray();
    }

    @Override
    public boolean openFiscal(String frontFrame, String backFrame, String fiscalNumber, String operator) {
        String data = String.format("%s,%s,%s", frontFrame, backFrame, fiscalNumber);
        String response = writeCommand(0x30, data);
        if (response == null) {
            return false;
        }
        lastData = response;

        return true;
    }

    @Override
    public boolean printFiscalItem(String productName, String productNameExtra, BigDecimal quantityDecimal
            , BigDecimal price, String codVAT, BigDecimal reduceriFixe, BigDecimal reduceriValoric, int codPLU, String tip, BonProdus prodSel) {
        // Replace newlines on the first line.
        productName = productName.replace("\n", "");
        if (productName.length() > 30) {
            productName = productName.substring(0, 30);
        }
        // Replace newlines on the second line.
        if (productNameExtra != null) {
            productNameExtra = productNameExtra.replace("\n", "");
            if (productNameExtra.length() > 30) {
                productNameExtra = productNameExtra.substring(0, 30);
            }
        }

        if (productNameExtra != null) {
            // The extra name becomes a second line, joined with a newline.
            productName = String.format("%s\n%s", productName, productNameExtra);
        }

        // Locale.US keeps a dot as the decimal point whatever the device locale.
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("0.00", sym);
        DecimalFormat dfQuantity = new DecimalFormat("0.000", sym);

        String lastReductions = "";
        if (reduceriFixe != null && reduceriFixe.compareTo(BigDecimal.ZERO) != 0) {
            lastReductions = "," + df.format(reduceriFixe);
        }
        // Only one discount is sent; when both are non-zero the semicolon form replaces the comma
        // form.
        if (reduceriValoric != null && reduceriValoric.compareTo(BigDecimal.ZERO) != 0) {
            lastReductions = ";" + df.format(reduceriValoric);
        }

        // Layout is name, tab, VAT code, price, '*', quantity, then an optional discount. The
        // quantity's sign moves onto the price: code "A", price 5 and quantity -2 give
        // "name\tA-5.00*2.000". A zero quantity sends a price of 0.00.
        String data = String.format("%s\t%s%s*%s%s",
                productName, codVAT, df.format(price.multiply(new BigDecimal(quantityDecimal.signum()))),
                dfQuantity.format(quantityDecimal.abs()), lastReductions);

        String response = writeCommand(0x31, data);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Sends a command to print a fiscal item.
     *
     * @param productName  The name of the product. Maximum characters is 60.
     * @param quantity     The quantity.
     * @param price        The price, without discounts.
     * @param vat          The VAT code.
     * @param disarcount   The discount sent after a comma. Can be 0.
     * @param procDiscount The discount sent after a semicolon. Can be 0.
     * @return True if OK.
     */
    public boolean printFiscalItem(String productName, BigDecimal quantity, BigDecimal price, String vat,
                                   BigDecimal disarcount, BigDecimal procDiscount) {
        // Replace newlines and make sure that the first name is max 30 characters.
        productName = productName.replace("\n", "");
        if (productName.length() > 30) {
            // See if we can split the text into 2 lines.
            if (productName.length() <= 60) {
                productName = String.format("%s\n%s", productName.substring(0, 30), productName.substring(30));
            } else {
                productName = String.format("%s\n%s", productName.substring(0, 30), productName.substring(30, 60));
            }
        }

        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("0.00", sym);
        DecimalFormat dfQuantity = new DecimalFormat("0.000", sym);

        // The price must have 2 decimals: XXX.yy; quantity must have: XXX.zzz.
        String additionalDiscounts = "";
        if (disarcount != null && disarcount.compareTo(BigDecimal.ZERO) != 0) {
            additionalDiscounts = "," + df.format(disarcount);
        }
        // Same rule as the other overload: when both are non-zero, only the semicolon form is
        // sent.
        if (procDiscount != null && procDiscount.compareTo(BigDecimal.ZERO) != 0) {
            additionalDiscounts = ";" + df.format(procDiscount);
        }

        String data = String.format("%s\t%s%s*%s%s", productName, vat,
                df.format(price.multiply(new BigDecimal(quantity.signum()))), dfQuantity.format(quantity.abs()),
                additionalDiscounts);

        String response = writeCommand(0x31, data);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    @Override
    public boolean printFiscalPayment(String paymentIndex, BigDecimal sum, BonPlata payment) {
        // BigDecimal.toString() keeps the value's own scale, so 12.5 is sent as "12.5", not
        // "12.50".
        String data = String.format("\t%s%s", paymentIndex, sum.toString());
        String response = writeCommand(0x35, data);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Sends a payment command without payment type and amount.
     *
     * @return True if OK.
     */
    public boolean printFiscalPayment() {
        // Only the tab is sent, with no type or amount; checkAndResolveAndReturnError uses this to
        // pay off an underpaid receipt before closing it.
        String response = writeCommand(0x35, "\t");
        if (response == null) {
            return false;
        }
        lastData = response;

        return true;
    }


    @Override
    public boolean closeFiscal(Bon bon) {
        String response = writeCommand(0x38, null);
        if (response == null) {
            return false;
        }
        lastData = response;
        // lastData is overwritten first by getAdditionalDailyInfo and then by
        // getLastPrintedDocumentNumber, so each field is read right after the call that produced
        // it; the last valueOf parses the last printed document number.
        if (bon != null) {
            // Fiscal number on daily report.
            bon.setFiscalNumberOnDailyReport(Integer.valueOf(lastData.split(",")[1]));
            // Daily report number.
            if (getAdditionalDailyInfo() != null) {
                String[] message = lastData.split(",");
                if (message.length > 8) {
                    bon.setDailyReportNumber(Integer.valueOf(message[8]));
                }
            }
            // Global fiscal number
            if (getLastPrintedDocumentNumber() != null)
                bon.setFiscalNumber(Integer.valueOf(lastData));
        }
        return true;
    }

    @Override
    public boolean printFiscalText(String text, boolean useAdditionalCommandHeader) {
        String response = writeCommand(0x36, text);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    @Override
    public boolean printFiscalText(String text, boolean red, boolean bold, boolean italic
            , boolean underlined, int fontSize) {
        // The formatting flags and font size are not sent.
        return printFiscalText(text, false);
    }

    /**
     * Gets the status of the current transaction.
     *
     * @param extended  Set to true to return additional data.
     * @param wantedRaw True to return the raw data, false otherwise.
     * @return The raw data separated by commas, or the formatted status, or null on an error.
     */
    @Override
    public String getStatusFiscalTransaction(boolean extended, boolean wantedRaw) {
        // "T" asks for the extended reply whose first field and two amounts
        // checkAndResolveAndReturnError reads.
        String response = writeCommand(0x4C, extended ? "T" : null);
        if (response == null) {
            return null;
        }
        lastData = response;

        if (wantedRaw) {
            return response;
        }

        String[] data = response.split(",");
        if (data.length != 4) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + response;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_status_bon_fiscal_curent_detalii)
                , data[0], data[1], UserFunctions.formatToDecimal(data[2]), UserFunctions.formatToDecimal(data[3]));
    }

    @Override
    public String getLastPrintedDocumentNumber() {
        String response = writeCommand(0x71, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        return response;
    }

    @Override
    public String getStatus() {
        String response = writeCommand(0x4A, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        return response;
    }

    @Override
    public String getDateTime() {
        String response = writeCommand(0x3E, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        return response;
    }

    @Override
    public boolean setDateTime(Date newDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);
        String data = sdf.format(newDate);
        String response = writeCommand(0x3D, data);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Gets a complete diagnostic, which contains the serial number among other values.
     *
     * @param wantedRaw True to return the raw data, false otherwise.
     * @return The diagnostic info as separated values by comma (raw), or the formatted info, or null on error.
     */
    @Override
    public String getDiagnostic(boolean wantedRaw) {
        // "1" is the only parameter. The reply has 5 or 6 fields, and getPrinterSerial reads field
        // 4.
        String response = writeCommand(0x5A, "1");
        if (response == null) {
            return null;
        }
        lastData = response;
        if (wantedRaw) {
            return response;
        }


        String[] data = response.split(",");
        if (data.length != 5 && data.length != 6) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + response;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_diagnostic_detalii)
                , data[0], data[1], data[2], data[3], data[4]);
    }

    /**
     * Gets the serial of the printer, or "000000" when it has less than 6 characters.
     *
     * @return The serial or null on error.
     */
    @Override
    public String getPrinterSerial() {
        if (getDiagnostic(true) == null) {
            return null;
        }

        String[] data = lastData.split(",");
        if (data.length != 5 && data.length != 6) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + lastData;
            return null;
        }

        if (!data[4].equals("") && data[4].length() >= 6) {
            return data[4];
        } else {
            return "000000";
        }
    }

    @Override
    public boolean printDiagnostic() {
        String response = writeCommand(0x47, null);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Gets the complete state of the multiplier/decimals/currency.
     *
     * @param wantedRaw True to return the raw data, false otherwise.
     * @return The values separated by comma (raw), or the formatted data, or null on error.
     */
    @Override
    public String getMultiplierDecimalsCurrency(boolean wantedRaw) {
        String response = writeCommand(0x53, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        if (wantedRaw) {
            return response;
        }

        String[] data = response.split(",");
        if (data.length != 8 && data.length != 11) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid)
                    + response;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_info_imprimanta_multiplicator_detalii)
                , data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]);
    }

    /**
     * Sets the complete state of the multiplier/decimals/currency.
     *
     * @return True if OK.
     */
    private boolean setMultiplierDecimalsCurrency(String data) {
        String response = writeCommand(0x53, data);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Gets the additional data for the current day.
     *
     * @return The readable data, or null on an error.
     */
    @Override
    public String getAdditionalDailyInfo() {
        String response = writeCommand(0x6E, null);
        if (response == null) {
            return null;
        }
        lastData = response;

        // Ten values separated by comma: eight sums followed by two document numbers.
        String[] data = response.split(",");
        if (data.length != 10) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + response;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sumele_zilei_curente_incasari_detalii)
                , UserFunctions.formatToDecimal(data[0]), UserFunctions.formatToDecimal(data[1])
                , UserFunctions.formatToDecimal(data[2]), UserFunctions.formatToDecimal(data[3])
                , UserFunctions.formatToDecimal(data[4]), UserFunctions.formatToDecimal(data[5])
                , UserFunctions.formatToDecimal(data[6]), UserFunctions.formatToDecimal(data[7])
                , data[8], data[9]);
    }

    /**
     * Gets the additional payment types I, J, K and L of this printer.
     *
     * @return A multi-line string with each payment type as {identifier} : {response}, or null on error.
     */
    @Override
    public String getAdditionalPaymentTypes() {
        StringBuilder sbMessage = new StringBuilder();
        String[] types = new String[]{"I", "J", "K", "L"};

        // One query per type. A single failure returns null and discards the lines already built,
        // and lastData ends as the reply for L.
        for (String type : types) {
            String response = writeCommand(0x55, type);
            if (response == null) {
                return null;
            }
            lastData = response;
            sbMessage.append(String.format("%s : %s\n", type, response));
        }

        return sbMessage.toString();
    }

    /**
     * Sets a specific parameter. Not supported by this printer.
     *
     * @param param    The parameter.
     * @param value    The value.
     * @param moreInfo Additional info.
     * @return Always false.
     */
    @Override
    public boolean setParameter(String param, String value, String moreInfo) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        // Not supported.
        return false;
    }

    /**
     * Sets the name of an additional payment type.
     *
     * @param param is formatted in the following way:
     *              the additional payment type, a comma as separator, then the name of the payment.<br/>
     *              Example:<br/>
     *              I,CARD BANCA TIP1<br/>
     *              J,CARD BANCA TIP2
     * @return True if OK.
     */
    @Override
    public boolean setAdditionalPaymentType(String param) {
        // Split without a limit, so a name containing a comma gives more than two parts and is
        // rejected, e.g. "I,CARD,X".
        String[] data = param.split(",");
        if (data.length != 2) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_parametri_incorecti);
            return false;
        }
        return setAdditionalPaymentType(data[0], data[1]);
    }

    /**
     * Sets the name of an additional payment type.
     *
     * @param paymentType The type.
     * @param name        The name of the payment.
     * @return True if OK.
     */
    private boolean setAdditionalPaymentType(String paymentType, String name) {
        String response = writeCommand(0x55, String.format("%s,%s", paymentType, name));
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Cancels the current fiscal receipt.
     *
     * @return True if OK.
     */
    public boolean cancelFiscalReceipt() {
        String response = writeCommand(0x3C, null);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Closes the current non-fiscal text document.
     *
     * @return True if OK.
     */
    @Override
    public boolean closeNonFiscal() {
        String response = writeCommand(0x27, null);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Checks the current status of the receipts and tries to close or cancel any receipt that is still open.
     *
     * @return True if OK.
     */
    @Override
    public boolean checkAndResolveAndReturnError() {
        boolean success;
        // Get the status.
        String response = getStatusFiscalTransaction(true, true);
        if (response == null) {
            return false;
        }

        // This flag comes from the status bytes of the status reply just read.
        if (statusNonFiscalReceiptOpened()) {
            // A text document is open which should not be opened.
            // This will close this document.
            return closeNonFiscal();
        }

        // getLastData still holds the raw extended status reply. Field 0 is the receipt state, and
        // fields 2 and 3 are compared as whole numbers after any '+' is dropped.
        String[] data = getLastData().split(",");
        String fiscalReceiptStatus = data[0];

        if (fiscalReceiptStatus.equals("0")) {
            // There is no open fiscal receipt.
            return true;
        } else if (!cancelFiscalReceipt()) {
            // -6 means no valid reply came back. Otherwise the printer refused the cancel and
            // statusBytes hold that refusal's status: if the command was not allowed, the receipt
            // is closed directly when field 3 is at least field 2, or first paid off with an empty
            // payment; any other refusal counts as success.
            if (lastCmdErrorCode == -6) {
                // Critical error, can't continue.
                return false;
            } else if (statusCommandNotAllowed()) {
                int currentValue = Integer.parseInt(data[2]
                        .replace("+", ""));
                int paidValue = Integer.parseInt(data[3]
                        .replace("+", ""));

                if (paidValue >= currentValue) {
                    success = closeFiscal(null);
                } else {
                    // Print the payment max value, then try to close the
                    // fiscal receipt.
                    if (printFiscalPayment()) {
                        success = closeFiscal(null);
                    } else {
                        success = false;
                    }
                }
            } else {
                success = true;
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Advances the paper with the specified amount of lines.
     *
     * @param lines The number of lines to advance.
     * @return True if OK.
     */
    @Override
    public boolean advancePaper(String lines) {
        String response = writeCommand(0x2C, lines);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Gets the tva values (as % separated by comma).
     *
     * @param wantedRaw True to return the raw data, false otherwise.
     * @return The values separated by comma (raw), or the formatted values, or null on error.
     */
    @Override
    public String getVatValues(boolean wantedRaw) {
        String response = writeCommand(0x61, null);
        if (response == null) {
            return null;
        }

        lastData = response;

        if (wantedRaw) {
            return response;
        }

        String[] data = response.split(",");
        if (data.length != 4 && data.length != 7) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid)
                    + response;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_info_imprimanta_tva_detalii)
                , data[0], data[1], data[2], data[3]);
    }

    /**
     * Sets the header or footer options.
     *
     * @param param is formatted as {type},{value}, e.g. L,1; the comma is not sent to the printer.
     * @return True if OK.
     */
    @Override
    public boolean setHeaderFooter(String param) {
        // Limit 2 keeps commas inside the value: "X,A,B" sends "XA,B".
        String[] data = param.split(",", 2);
        if (data.length != 2) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_parametri_incorecti_ex_text_subsol);
            return false;
        }
        return setHeaderFooter(data[0], data[1]);
    }

    private boolean setHeaderFooter(String type, String value) {
        String response = writeCommand(0x2B, String.format("%s%s", type, value));
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    @Override
    public boolean setTaxRegistrationNr(String taxNumber) {
        Log.i("setTaxRegistrationNr", String.format("%s", taxNumber));
        String response = writeCommand(0x62, String.format("%s", taxNumber));
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Prints a duplicate receipt.
     *
     * @param number The number of receipt,
     * @return True if OK.
     */
    @Override
    public boolean printDuplicateReceipt(String number) {
        String response = writeCommand(0x6D, number);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Sends the close command to the printer.
     *
     * @return True if OK.
     */
    @Override
    public boolean closePrinter() {
        String response = writeCommand(0x78, null);
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Adds or withdraws money from the printer's cash drawer.
     *
     * @param value The amount, or null to only query the drawer sums.
     * @return True if OK.
     */
    @Override
    public boolean addWithDrawMoney(BigDecimal value) {
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("0.00", sym);
        // Null sends no data, which only queries the sums. Values go out with two decimals and a
        // dot, e.g. 7.5 as "7.50".
        String response = writeCommand(0x46, value == null ? null : df.format(value));
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Prints one of the daily reports.
     *
     * @param type The type of the report.
     * @return True if OK.
     */
    @Override
    public boolean printDailyReport(String type) {
        String response = writeCommand(0x45, type);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Sends an electronic journal command.
     *
     * @param type       The journal command, e.g. PL or CL to print, E to erase, I for information.
     * @param parameters Additional parameters appended after a comma, or null when there are none.
     * @return True if OK.
     */
    public boolean journalSuport(String type, String parameters) {
        // A type and parameters are joined with a comma, e.g. "PL" and "1" send "PL,1".
        String response = writeCommand(0x7A, type + (parameters == null ? "" : "," + parameters));
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }


    @Override
    public boolean printElectronicJournal(boolean detailed, boolean reversed) {
        return journalSuport(detailed ? "PL" : "CL", null);
    }


    @Override
    public boolean eraseElectronicJournal() {
        return journalSuport("E", null);
    }


    /**
     * Queries the cash drawer without adding or withdrawing money, then returns the current cash drawer sums.
     *
     * @return The response, or null on error.
     */
    @Override
    public String getWithDrawMoney() {
        if (!addWithDrawMoney(null)) {
            return null;
        }
        if (lastData == null) {
            return null;
        }

        // Only fields 1 to 3 are shown. A malformed reply returns the invalid-response text
        // instead of null.
        String[] data = lastData.split(",");
        if (data.length != 4) {
            return TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + lastData;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sume_sertar)
                , UserFunctions.formatToDecimal(data[1]), UserFunctions.formatToDecimal(data[2])
                , UserFunctions.formatToDecimal(data[3]));
    }

    /**
     * Return the electronic journal info.
     *
     * @return Formatted data, or null on an error.
     */
    @Override
    public String getElectronicJournalInfo() {
        if (!journalSuport("I", null)) {
            return null;
        }

        String[] data = lastData.split(",");
        if (data.length != 6) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + lastData;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_informatii_jurnal_detalii)
                , data[0], data[1], data[2], data[3], data[4], data[5]);
    }

    /**
     * Gets the last fiscal closure details.
     *
     * @return The readable data, or null on an error.
     */
    @Override
    public String getLastFiscalClosureDetails() {
        String response = writeCommand(0x40, null);
        if (response == null) {
            return null;
        }
        lastData = response;

        String[] data = response.split(",");
        if (data.length == 1) {
            // If data has no delimiter then there are no entries in the fiscal memory.
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_nu_exista_inregistrari_in_memoria_fiscala);
            return null;
        }

        if (data.length != 8) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + response;
            return null;
        }

        // The first field starts with a one character prefix before the number.
        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sumele_ultimei_inchideri_detalii)
                , Integer.valueOf(data[0].substring(1)), UserFunctions.formatToDecimal(data[1])
                , UserFunctions.formatToDecimal(data[2]), UserFunctions.formatToDecimal(data[3])
                , UserFunctions.formatToDecimal(data[4]), UserFunctions.formatToDecimal(data[5])
                , UserFunctions.formatToDecimal(data[6]), data[7]);
    }

    /**
     * Gets the daily total details.
     *
     * @return The formatted data, an invalid response message, or null on an error.
     */
    @Override
    public String getDailyTotals() {
        String response = writeCommand(0x41, null);
        if (response == null) {
            return null;
        }
        lastData = response;

        String[] data = response.split(",");
        if (data.length != 6) {
            return TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + response;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sumele_zilei_curente_detalii)
                , UserFunctions.formatToDecimal(data[0]), UserFunctions.formatToDecimal(data[1])
                , UserFunctions.formatToDecimal(data[2]), UserFunctions.formatToDecimal(data[3])
                , UserFunctions.formatToDecimal(data[4]), UserFunctions.formatToDecimal(data[5]));

    }

    /**
     * Gets the free memory fields available in the fiscal memory.
     *
     * @return The information, or null on error.
     */
    @Override
    public String getFreeMemoryFields() {
        String response = writeCommand(0x44, null);
        if (response == null) {
            return null;
        }
        lastData = response;

        String[] data = response.split(",");
        if (data.length != 2) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + response;
            return null;
        }

        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_numar_zuri_ramase_detalii)
                , data[0], data[1]);
    }

    @Override
    public String getLastFiscalEntryDate() {
        String response = writeCommand(0x56, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        return response;
    }

    @Override
    public String getTaxRegistrationNr() {
        String response = writeCommand(0x63, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        return response;
    }


    @Override
    public String getShiftLenght() {
        String response = writeCommand(0x57, null);
        if (response == null) {
            return null;
        }
        lastData = response;
        return response;
    }

    /**
     * Prints the VAT rates between the specified dates. The dates are sent as ddMMyy e.g. <code>301215</code>
     *
     * @param from The starting date.
     * @param to   The end date.
     * @return True if OK.
     */
    @Override
    public boolean printVatRatesOnPeriod(Date from, Date to) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.US);
        String response = writeCommand(0x32, String.format("%s,%s", sdf.format(from), sdf.format(to)));
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    /**
     * Prints a detailed fiscal report. The dates are sent as ddMMyy e.g. <code>301215</code>
     *
     * @param from The starting date.
     * @param to   The end date.
     * @return True if OK.
     */
    @Override
    public boolean printDetailedFiscalReport(Date from, Date to) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.US);
        String response = writeCommand(0x5E, String.format("%s,%s", sdf.format(from), sdf.format(to)));
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Print short fiscal report. The dates are sent as ddMMyy e.g. <code>301215</code>
     *
     * @param from   The starting date.
     * @param to     The end date.
     * @return True if OK.
     */
    @Override
    public boolean printShortFiscalReport(Date from, Date to) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.US);
        String response = writeCommand(0x4F, String.format("%s,%s", sdf.format(from), sdf.format(to)));
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Prints a detailed fiscal report.
     *
     * @param from   The first z report.
     * @param to     The last z report.
     * @return True if OK.
     */
    @Override
    public boolean printDetailedFiscalReport(int from, int to) {
        String response = writeCommand(0x49, String.format("%d,%d", from, to));
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Print short fiscal report.
     *
     * @param from   The first z report.
     * @param to     The last z report.
     * @return True if OK.
     */
    @Override
    public boolean printShortFiscalReport(int from, int to) {
        String response = writeCommand(0x5F, String.format("%d,%d", from, to));
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Opens a non fiscal document.
     */
    @Override
    public boolean openNonFiscal() {
        String response = writeCommand(0x26, null);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    @Override
    public boolean openNonFiscal(boolean detailed) {
        return openNonFiscal();
    }

    @Override
    public boolean printNonFiscalText(String text) {
        // A command can carry a maximum of 218 characters.
        if (text.length() > 218) {
            // 218 is the largest data length writeCommand accepts (256 - 38), so longer text is
            // cut here instead of rejected there.
            text = text.substring(0, 218);
        }

        String response = writeCommand(0x2A, text);
        if (response == null) {
            return false;
        }
        lastData = response;
        return true;
    }

    @Override
    public boolean closeNonFiscal(boolean goodStatus) {
        return closeNonFiscal();
    }

    @Override
    public boolean setNewVatRates() {
        if (getDateTime() == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);
        Date date;
        try {
            // Parses getDateTime's reply with the same pattern setDateTime sends.
            date = sdf.parse(lastData);
        } catch (ParseException e) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_schimbare_tva_data_invalida);
            return false;
        }

        if (date.before(UserFunctions.getDate(2017, 1, 1, false))) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_schimbare_tva_perioada);
            return false;
        }

        if (getMultiplierDecimalsCurrency(false) == null) {
            return false;
        }

        // getMultiplierDecimalsCurrency(false) already required 8 or 11 fields, so indexes 3 to 7
        // exist; fields past 7 are sent back unchanged.
        String[] data = lastData.split(",");
        String zeros = data[3];
        // The first four flags become '1' and the rest are kept: "100000" becomes "111100", and
        // "10" becomes "1111".
        if (zeros.length() > 4) {
            zeros = "1111" + zeros.substring(4);
        } else {
            zeros = "1111";
        }
        data[3] = zeros;
        data[4] = "19.00";
        data[5] = "9.00";
        data[6] = "5.00";
        data[7] = "0.00";

        if (!setMultiplierDecimalsCurrency(TextUtils.join(",", data))) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_schimbare_tva_erro_info_add);
            return false;
        }

        // Update the VAT mapping of the printer type and save it.
        HashMap<BigDecimal, String> coteTvaMap = new HashMap<>();

        // Scale 2 matters because BigDecimal.equals compares scale: a key of 19 would not match
        // 19.00.
        coteTvaMap.put(new BigDecimal(19).setScale(2, RoundingMode.HALF_UP), "A");
        coteTvaMap.put(new BigDecimal(9).setScale(2, RoundingMode.HALF_UP), "B");
        coteTvaMap.put(new BigDecimal(5).setScale(2, RoundingMode.HALF_UP), "C");
        coteTvaMap.put(new BigDecimal(0).setScale(2, RoundingMode.HALF_UP), "D");
        // Replaces the whole mapping; savePrinters then persists it.
        printerController.getPrinterType().coteTvaMap = coteTvaMap;

        Manager.getManager().savePrinters();
        return true;
    }

    @Override
    public ArrayList<File> downloadANAF(Date from, Date to, String fileName) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public ArrayList<File> downloadANAF(int firstZReport, int lastZReport, String fileName) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    /**
     * Crops and loads a logo to an FMP10 printer.
     *
     * @param bitmap The logo.
     * @return True if OK.
     */
    @Override
    public boolean loadLogo(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // getPixels copies the whole bitmap with a row stride of bitmapWidth, so the crop below
        // just reads its top-left region.
        int[] pixels = new int[bitmapWidth * bitmapHeight];

        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        // Crop to max. 384 pixels in width and max. 96 pixels in height.
        int pictureWidth = bitmapWidth <= 384 ? bitmapWidth : 384;
        int height = bitmapHeight <= 96 ? bitmapHeight : 96;
        double trueWidth = pictureWidth;
        // Bytes per row, rounded up: 100 pixels need 13 bytes with the last 4 bits clear, 384
        // pixels need 48.
        int width = (int) Math.ceil(trueWidth / 8);

        for (int y = 0; y < height; y++) {
            // One bit per pixel; dark pixels are set.
            byte[] data = new byte[width];
            for (int x = 0; x < pictureWidth; x++) {
                int bit = x / 8;

                int index = y * bitmapWidth + x;
                // The weights 19, 38 and 7 add up to 64, so the shift by 6 divides by 64: white
                // gives 255, pure red gives 75. Alpha is ignored, so transparent black pixels
                // count as dark.
                int luma = ((((pixels[index] >> 16) & 0xFF) * 19) + (((pixels[index] >> 8) & 0xFF) * 38)
                        + ((pixels[index] & 0xFF) * 7)) >> 6 & 0xff;

                // Subtraction binds tighter than the shift, so this shifts by 7 - x % 8: the
                // leftmost pixel of each byte is its highest bit. A luma below 128 sets the bit.
                data[bit] |= ((luma < 128 ? 1 : 0) << 7 - x % 8);
            }

            // Each row goes out as its own command with its row number 0..95. A failure stops the
            // upload with the earlier rows already loaded, and the logo is not activated.
            if (!loadLogo(y, UserFunctions.convertToHex(data))) {
                return false;
            }
        }

        // Activate the logo.
        if (!setHeaderFooter("L", "1")) {
            Log.i("loadLogoInternal", String.format("Error set header:%s", getErrorFromStatus()));
            return false;
        }

        return true;
    }

    @Override
    public boolean printSpecialReport(String cmdParams) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    /**
     * Loads a logo line to the Fmp10 printer. The logo is already cropped and in the HEX format.
     *
     * @param lineNumber  The line number. Value must be between 0 and 95.
     * @param hexadecimal Hexadecimal coded data (per row).
     * @return True if OK.
     */
    private boolean loadLogo(int lineNumber, String hexadecimal) {
        // Sent as the row number, a comma, then the hex text.
        String response = writeCommand(0x73, String.format("%s,%s", lineNumber, hexadecimal));
        if (response == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    @Override
    public String getCmdSeparator() {
        return ",";
    }

    @Override
    public String getDateTimeFormat() {
        return "dd-MM-yy HH:mm:ss";
    }

    @Override
    public boolean printFiscalBarcode(char codBar, String textBon) {
        // Barcodes are not printed; always reports success.
        return true;
    }
}

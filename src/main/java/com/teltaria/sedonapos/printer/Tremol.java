/*
 * Drives a fiscal printer over the supplied input and output streams behind the FiscalPrinter
 * interface. Only receipt opening and closing, sale lines, payments, free text, the daily report
 * and error recovery send anything to the device; every other method returns a fixed value. Each
 * command goes through write, which frames it with a rolling sequence number and an XOR checksum
 * under the waitCondition lock and then pauses. A background reader thread started by readData
 * polls the device and collects ACK-to-LF replies into receivedData, sharing that lock and the
 * volatile flags with write. Failures are kept as text in lastError.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Tremol implements FiscalPrinter {
    /**
     * STX opens and LF ends every outgoing frame; ACK and NAK are the reply markers the reader
     * thread scans for.
     */
    private static final byte BYTE_SER = (byte)0x18;
    private static final byte BYTE_SO = (byte)0x0e;
    private static final byte BYTE_STX = (byte)0x02;
    private static final byte BYTE_LF = (byte)0x0a;
    private static final byte BYTE_ACK = (byte)0x06;
    private static final byte BYTE_NAK = (byte)0x15;
    /**
     * Command codes, placed by write right after the sequence byte of a frame.
     */
    private static final byte CMD_FISCAL_OPEN = (byte)0x30;
    private static final byte CMD_FISCAL_SALE = (byte)0x31;
    private static final byte CMD_SUB_TOTAL = (byte)0x33;
    private static final byte CMD_FISCAL_PAY = (byte)0x35;
    private static final byte CMD_FISCAL_FREE_TEXT = (byte)0x37;
    private static final byte CMD_FISCAL_CLOSE = (byte)0x38;
    private static final byte CMD_FISCAL_CANCEL = (byte)0x39;
    private static final byte CMD_INFO_STATUS = (byte)0x20;
    private static final byte CMD_GET_SERIAL = (byte)0x60;
    private static final byte CMD_INFO_FISCAL_TRANSACTION = (byte)0x72;
    private static final byte CMD_REPRINT_LAST_DOC = (byte)0x3a;
    private static final byte CMD_FISCAL_REPORT = (byte)0x7c;
    private static final byte CMD_NONFISCAL_OPEN = (byte)0x2e;
    private static final byte CMD_NONFISCAL_CLOSE = (byte)0x2f;
    private static final byte CMD_DETAILED_FM_REPORT_BY_DATE = (byte)0x7b;

    /**
     * Set by failed writes, by reader-thread errors and by the unsupported-feature methods; stays
     * null until one of those runs.
     */
    private volatile String lastError;
    private final FiscalPrinterController printerController;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Worked value: a controller timeout of 5 gives 1000 * 5 + 4000 = 9000.
     */
    private final int readTimeout;
    private DeviceConnection deviceConnection;
    // flags related to printer communication
    private Thread readerThread = null;
    /**
     * Keeps the reader thread's outer loop running; stop clears it so the thread can finish.
     */
    private volatile boolean mOpen = false;
    /**
     * Asks the reader thread for one reply-collecting cycle; the thread clears it again when that
     * cycle ends.
     */
    private volatile boolean mActive = false;
    private volatile boolean error = false;
    /**
     * Written only by the reader thread, either the bytes between ACK and LF or a lone NAK byte;
     * volatile so getLastData sees the latest array.
     */
    private volatile byte[] receivedData = null;
    private volatile byte[] lastCmdBytes = null;
    private volatile boolean timedOut;
    /**
     * One lock shared by write and the reader's reply cycle, so a frame is never sent while a
     * reply is being consumed; it is also the monitor notified at the end of a cycle.
     */
    private final Object waitCondition = new Object();
    /**
     * Starts at 31 so the first frame carries sequence 32.
     */
    private int counter = 31;

    public Tremol(FiscalPrinterController printerController, InputStream inputStream,
                  OutputStream outputStream, DeviceConnection deviceConnection) {
        this.printerController = printerController;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.readTimeout = 1000 * printerController.getReadTimeout() + 4000;
        this.deviceConnection = deviceConnection;
        try {
            // An IOException from this empty initial write is only printed; the instance is still
            // built.
            outputStream.write(new byte[]{});
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void stop() {
        // Once mOpen is false the reader thread leaves its loop after the current pass and resets
        // readerThread to null, so a later readData starts a new thread.
        mActive = false;
        mOpen = false;
    }

    /**
     * This status query and every other status query down to statusEKLNotEmpty answer false
     * without contacting the device, so callers never see a status flag set by this driver.
     */
    @Override
    public boolean statusEKLPrinted() {
        return false;
    }

    @Override
    public boolean statusEndOfEKL() {
        return false;
    }

    @Override
    public boolean statusEKLNearEnd() {
        return false;
    }

    @Override
    public boolean statusFieldOverflow() {
        return false;
    }

    @Override
    public boolean statusInvalidCommand() {
        return false;
    }

    @Override
    public boolean statusSyntaxError() {
        return false;
    }

    @Override
    public boolean statusRamError() {
        return false;
    }

    @Override
    public boolean statusRamCleared() {
        return false;
    }

    @Override
    public boolean statusLowBattery() {
        return false;
    }

    @Override
    public boolean statusPrintingHeadFailure() {
        return false;
    }

    @Override
    public boolean statusOutOfPaper() {
        return false;
    }

    @Override
    public boolean statusFiscalReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusPrinterFiscalized() {
        return false;
    }

    @Override
    public boolean statusNonFiscalReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusFMNumberSet() {
        return false;
    }

    @Override
    public boolean statusSerialNumberSet() {
        return false;
    }

    @Override
    public boolean statusCommandNotAllowed() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryNearEnd() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryFull() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryReadOnly() {
        return false;
    }

    @Override
    public boolean statusGeneralErrorType1() {
        return false;
    }

    @Override
    public boolean statusGeneralErrorType2() {
        return false;
    }

    @Override
    public boolean statusRotatedReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryFormated() {
        return false;
    }

    @Override
    public boolean statusTaxRatesOk() {
        return false;
    }

    @Override
    public boolean statusTransparentDisplayMode() {
        return false;
    }

    @Override
    public boolean statusPrinterClockNotSet() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryReadError() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryWriteError() {
        return false;
    }

    @Override
    public boolean statusEKLNotEmpty() {
        return false;
    }

    @Override
    public String getUserErrorMessage() {
        // Same value as getLastErrorMessage; null when no error has been recorded yet.
        return lastError;
    }

    @Override
    public String getLastErrorMessage() {
        return lastError;
    }

    @Override
    public String getLastData() {
        // The volatile field is copied once so that the null check and the conversion use the same
        // array; bytes are decoded with the platform default charset, and the result is "" before
        // any reply.
        byte[] data = receivedData;
        return data == null ? "" : new String(data);
    }

    @Override
    public char[] getActiveVats() {
        // No VAT letters are reported; the result is an empty array, not null.
        return new char[0];
    }

    @Override
    public boolean printFiscalText(String additionalText, boolean freeText) {
        // Both overloads go to the free-text command and ignore freeText and every formatting
        // flag.
        return printNonFiscalText(additionalText);
    }

    @Override
    public boolean printFiscalText(String additionalText, boolean freeText, boolean doubleWidth, boolean doubleHeight, boolean centered, int underline) {
        return printNonFiscalText(additionalText);
    }

    @Override
    public boolean openFiscal(String operatorNumber, String operatorPassword, String till, String tillPassword) {
        // Operator and till arguments are ignored; the same fixed payload is always sent.
        return write(CMD_FISCAL_OPEN, "1;0", false) != null;
    }

    @Override
    public boolean printFiscalItem(String prodCode, String vatCode, BigDecimal quantity, BigDecimal unitPricePrecision, String descr,
                                   BigDecimal percent, BigDecimal flags, int additionalInfo, String calculationMode, BonProdus bonProdus) {
        // Rounds to two places, HALF_UP: 1.005 becomes 1.01 and 2 becomes 2.00.
        quantity = quantity.setScale(2, RoundingMode.HALF_UP);
        // US symbols keep the decimal separator a dot whatever the device locale, so 2.5 formats
        // as "2.50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("0.00", symbols);
        return write(CMD_FISCAL_SALE, String.format("",
                descr,
                df.format(unitPricePrecision),
                df.format(quantity)),
                false) != null;
    }

    @Override
    public boolean printFiscalPayment(String paymentType, BigDecimal amount, BonPlata bonPlata) {
        // A true result only means the frame was written; the printer's reply is not read here.
        return write(CMD_FISCAL_PAY, String.format("", paymentType, amount.toString()), false) != null;
    }

    @Override
    public boolean closeFiscal(Bon bon) {
        // The Bon argument is ignored, so checkAndResolveAndReturnError may pass null.
        return write(CMD_FISCAL_CLOSE, "", false) != null;
    }

    @Override
    public boolean setParameter(String param, String value, String additionalValue) {
        // The message comes from the app resources through the application context; nothing is
        // sent to the printer.
        lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean checkAndResolveAndReturnError() {
        // Clears any open non-fiscal receipt first, then cancels the fiscal one, then pays and
        // closes. The individual results are ignored and the method always returns true; with a
        // 750 ms pause per write the sequence takes at least three seconds.
        closeNonFiscal();
        write(CMD_FISCAL_CANCEL, "", false);
        write(CMD_FISCAL_PAY, "0;0;\";0", false);
        closeFiscal(null);
        return true;
    }

    @Override
    public boolean printFiscalBarcode(char type, String barcode) {
        // Reports success without sending anything.
        return true;
    }

    @Override
    public boolean printDailyReport(String reportType) {
        // Types "0" and "2" send the same report command with an empty payload; any other type
        // returns false without writing.
        switch (reportType) {
            case "0":
                return write(CMD_FISCAL_REPORT, "", true) != null;
            case "2":
                return write(CMD_FISCAL_REPORT, "", true) != null;
            default:
                return false;
        }
    }

    @Override
    public boolean printShortFiscalReport(int startZ, int endZ) {
        // This method and the other report, journal, logo and settings methods below return false
        // without touching the device.
        return false;
    }

    @Override
    public boolean printDetailedFiscalReport(int startZ, int endZ) {
        return false;
    }

    @Override
    public boolean printDuplicateReceipt(String numeAntet) {
        return false;
    }

    @Override
    public boolean openNonFiscal(boolean open) {
        return openNonFiscal();
    }

    @Override
    public boolean openNonFiscal() {
        return write(CMD_NONFISCAL_OPEN, "1;0", true) != null;
    }

    @Override
    public boolean printNonFiscalText(String text) {
        return write(CMD_FISCAL_FREE_TEXT, text, false) != null;
    }

    @Override
    public boolean closeNonFiscal(boolean close) {
        return closeNonFiscal();
    }

    @Override
    public boolean closeNonFiscal() {
        return write(CMD_NONFISCAL_CLOSE, "", true) != null;
    }

    @Override
    public boolean advancePaper(String lines) {
        return false;
    }

    @Override
    public String getVatValues(boolean appendAdditionalVats) {
        // These getters return null rather than "", so callers must check for null before using
        // the result.
        return null;
    }

    @Override
    public boolean printDetailedFiscalReport(Date begin, Date end) {
        return false;
    }

    @Override
    public boolean printShortFiscalReport(Date begin, Date end) {
        return false;
    }

    @Override
    public boolean eraseElectronicJournal() {
        return false;
    }

    @Override
    public boolean printElectronicJournal(boolean printLink, boolean fiscData) {
        return false;
    }

    @Override
    public String getTaxRegistrationNr() {
        return null;
    }

    @Override
    public String getDateTimeFormat() {
        return "";
    }

    @Override
    public String getPrinterSerial() {
        // These getters return "" rather than null.
        return "";
    }

    @Override
    public String getElectronicJournalInfo() {
        return null;
    }

    @Override
    public String getLastPrintedDocumentNumber() {
        return null;
    }

    @Override
    public String getLastFiscalEntryDate() {
        return null;
    }

    @Override
    public boolean printVatRatesOnPeriod(Date begin, Date end) {
        return false;
    }

    @Override
    public boolean setHeaderFooter(String header) {
        return false;
    }

    @Override
    public String getAdditionalDailyInfo() {
        return null;
    }

    @Override
    public String getDailyTotals() {
        return null;
    }

    @Override
    public String getLastFiscalClosureDetails() {
        return null;
    }

    @Override
    public boolean setTaxRegistrationNr(String nrInreg) {
        return false;
    }

    @Override
    public boolean loadLogo(Bitmap rasterImage) {
        return false;
    }

    @Override
    public String getCmdSeparator() {
        return null;
    }

    @Override
    public String getMultiplierDecimalsCurrency(boolean currency) {
        return "";
    }

    @Override
    public String getDiagnostic(boolean address) {
        return null;
    }

    @Override
    public int getLastCmdErrorCode() {
        // Always 0, whatever the last command did.
        return 0;
    }

    @Override
    public String getErrorFromStatus() {
        return "";
    }

    @Override
    public String getWarningFromStatus() {
        return "";
    }

    @Override
    public String getFreeMemoryFields() {
        return null;
    }

    @Override
    public String getShiftLenght() {
        return null;
    }

    @Override
    public String getStatus() {
        return "";
    }

    @Override
    public String getStatusFiscalTransaction(boolean fiscalReceiptState, boolean detailed) {
        return null;
    }

    @Override
    public boolean printDiagnostic() {
        return false;
    }

    @Override
    public String getAdditionalPaymentTypes() {
        return null;
    }

    @Override
    public boolean setAdditionalPaymentType(String addPaymentType) {
        return false;
    }

    @Override
    public boolean addWithDrawMoney(BigDecimal amount) {
        return false;
    }

    @Override
    public String getWithDrawMoney() {
        return null;
    }

    @Override
    public boolean setDateTime(Date date) {
        return false;
    }

    @Override
    public String getDateTime() {
        return "";
    }

    @Override
    public boolean setNewVatRates() {
        return false;
    }

    @Override
    public ArrayList<File> downloadANAF(Date startDate, Date endDate, String password) {
        // Both ANAF download overloads return null instead of a list.
        return null;
    }

    @Override
    public ArrayList<File> downloadANAF(int startZ, int endZ, String password) {
        return null;
    }

    @Override
    public boolean printSpecialReport(String reportType) {
        // Sets the same resource message as setParameter, so getLastErrorMessage explains why the
        // call failed.
        lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean closePrinter() {
        // Returns false and leaves the streams and the reader thread untouched.
        return false;
    }

    /**
     * Builds one frame from STX, length, sequence, command, UTF-8 data, two checksum characters
     * and LF, then writes it in one call. It returns "" once the bytes are written and null on I/O
     * failure or interruption; callers treat non-null as success, and no reply is awaited.
     */
    public String write(byte cmd, String content, boolean mayHavePictures) {
        // The sequence cycles through 32..159: after 159 the next value is 32 again.
        counter++;
        if (counter > 159)
            counter = 32;
        try {
            // The lock is held through the pause below, so the reader's reply cycle cannot run
            // until the pause ends.
            synchronized (waitCondition) {
                ByteArrayList toSend = new ByteArrayList();
                toSend.add(BYTE_STX);
                int len;
                // The byte length of the UTF-8 content is added to 0x23 and the sum is kept in one
                // byte. "1;0" gives 0x26, and 221 content bytes give 256, which becomes 0.
                toSend.add((byte) (len = (byte) (0x23 + (content == null ? 0 : content.getBytes("UTF-8").length))));

                // sequence, cmd, data
                toSend.add((byte) counter);
                toSend.add(cmd);
                // Null or empty content adds no data bytes, and the length byte is then 0x23.
                if (content != null && content.length() > 0)
                    toSend.addAll(content.getBytes("UTF-8"));

                // XOR of the length with every byte from the sequence onward. For "1;0" with
                // sequence 0x20 and command 0x30: 0x26^0x20=0x06, ^0x30=0x36, ^0x31=0x07,
                // ^0x3B=0x3C, ^0x30=0x0C.
                int checksum = len;
                for (int i = 2; i < toSend.size(); i++) {
                    checksum ^= toSend.get(i);
                }
                byte[] csBytes = new byte[2];
                // Each checksum nibble is offset by 0x30, so 0x0C is sent as '0' followed by '<'.
                csBytes[0] = (byte) (0x30 + ((checksum & 0xf0) >> 4));
                csBytes[1] = (byte) (0x30 + (checksum & 0xf));
                toSend.addAll(csBytes);

                // line feed terminator
                toSend.add(BYTE_LF);

                outputStream.write(toSend.getContents());
                // A fixed 750 ms pause after every frame gives the device time before the next
                // command.
                Thread.sleep(750);
            }
            return "";
        } catch (IOException ignored) {
            ignored.printStackTrace();
            error = true;
            lastError = ignored.getMessage();
            return null;
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
            error = true;
            lastError = ignored.getMessage();
            return null;
        }
    }

    /**
     * Records whether a reply should be collected, and starts the reader thread only if none is
     * running; a second call just updates mActive.
     */
    private void readData(final boolean active) {
        mActive = active;
        if (readerThread == null) {
            // Set before the thread starts so its loop condition is already true.
            mOpen = true;

            // reading thread start
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] partial = new byte[64];
                    ByteArrayList fullData = new ByteArrayList();

                    // Each pass sends the status byte 9 and reads one byte, reading up to two more
                    // when 'p'/'P' and then '@' come back; it then collects a reply if mActive is
                    // set.
                    while (mOpen) {
                        try {
                            // send status check
                            outputStream.write(9);

                            // 112 - 'p', 80 - 'P', 64 - '@'
                            int read = inputStream.read();
                            // read returns -1 at end of stream; it is turned into an IOException,
                            // which is printed, and the loop keeps going.
                            if (read == -1)
                                throw new IOException("The end of the stream is reached");
                            if (read == 112 || read == 80) { // 'p'
                                outputStream.write(new byte[]{});
                                read = inputStream.read();
                                if (read == -1)
                                    throw new IOException("The end of the stream is reached");
                                if (read == 64) { // '@'
                                    outputStream.write(new byte[]{});
                                    read = inputStream.read();
                                    if (read == -1)
                                        throw new IOException("The end of the stream is reached");
                                }
                            }

                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                        }

                        if (mActive) {
                            // Stays true for the whole collecting cycle and is cleared at its end
                            // whatever the outcome.
                            timedOut = true; // set timeout as expired

                            int read = 0;
                            // Bytes from an earlier reply are dropped so that receivedData holds
                            // only the current payload.
                            fullData.clear();

                            synchronized (waitCondition) {
                                // the ACK state carries over between reads
                                boolean ackFound = false;
                                readCycle:
                                while (true) {
                                    try {
                                        // Waits one second before each chunk read while holding
                                        // waitCondition, so write blocks during this cycle.
                                        Thread.sleep(1000);

                                        // Reads at most 64 bytes, the size of partial, each time;
                                        // bytes left in a chunk after a terminating LF or NAK are
                                        // discarded.
                                        read = inputStream.read(partial, 0, 64);
                                        if (read == -1)
                                            throw new IOException("The end of the stream is reached");
                                        // Bytes before the ACK are skipped, except for NAK; after
                                        // the ACK every byte up to LF is payload.
                                        for (int i = 0; i < read; i++) {
                                            byte newByte = partial[i];

                                            if (ackFound) {
                                                if (newByte == BYTE_LF) { // command end - 0A
                                                    // return payload - do this before signaling using the condition below!!
                                                    receivedData = fullData.getContents(0, fullData.size());
                                                    error = false;
                                                    break readCycle;
                                                } else {
                                                    // add data
                                                    fullData.add(newByte);
                                                }
                                            } else {
                                                // A NAK only counts before an ACK; after the ACK a
                                                // 0x15 byte is kept as payload.
                                                if (newByte == BYTE_ACK) {
                                                    ackFound = true;
                                                } else if (newByte == BYTE_NAK) { // nack found
                                                    lastError
                                                            = "NACK received.";
                                                    // A single NAK byte stands in for the payload so
                                                    // getLastData still returns something after a
                                                    // rejection.
                                                    receivedData = new byte[]{BYTE_NAK};
                                                    error = true;
                                                    break readCycle;
                                                }
                                            }
                                        }
                                    } catch (IOException ignored) {
                                        // A read error or an interruption ends the cycle with
                                        // error set, and receivedData keeps its previous value.
                                        ignored.printStackTrace();
                                        lastError
                                                = ignored.getMessage();
                                        error = true;
                                        break readCycle;
                                    } catch (InterruptedException ignored) {
                                        ignored.printStackTrace();
                                        lastError
                                                = ignored.getMessage();
                                        error = true;
                                        break readCycle;
                                    }
                                }

                                // Clearing mActive means the next pass only polls, until readData
                                // is called again.
                                mActive = false;
                                timedOut = false;

                                // Wakes any thread waiting on waitCondition once receivedData,
                                // error and lastError are final for this cycle.
                                waitCondition.notifyAll(); // unlock waiting
                            }
                        }
                    }
                    // Reached only after stop clears mOpen; with the field reset, readData can
                    // start a new thread.
                    readerThread = null;
                }
            });
            readerThread.start();
        }
    }
}

/*
 * Drives a mobile printer over a pair of byte streams. Text and tagged text are turned into bytes
 * and written, with a one-byte status query (ESC h) before and after each write. Bitmaps become
 * either hex image commands or a run-length-encoded PCX file stored on the printer. A background
 * reader thread consumes the input stream only while the reading flag is set, taking either one
 * status byte or bytes up to a count of delimiter characters, and releases a semaphore the caller
 * waits on. readStatus, reading, statusByte, receiveList and the delimiter fields are shared
 * between caller and reader, so the mode must be set and old data cleared before reading is set.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Implements MobilePrinter on top of the streams handed to the constructor; the streams are closed
 * by stop(), and a closed or ended input stream makes the reader report the printer as
 * disconnected.
 */
public class Zebra implements MobilePrinter {

    private final MobilePrinterController printerController;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Loop flag for the reader thread; cleared only by stop(), after which the reader exits on its
     * next pass.
     */
    private boolean mActive = true;
    /**
     * Height in pixels of the logo stored on the printer, cached; 0 means unknown, and while it is
     * 0 the logo tag emits nothing.
     */
    private int logoHeight = 0;

    /**
     * Holds one chunk from the input stream; in status mode only index 0 is filled.
     */
    private final byte[] readBuffer = new byte[256];
    // stare de transfer date
    //  true=se asteapta  doar un byte de stare
    //  false=se asteapta un set de date
    private volatile boolean readStatus = true;
    /**
     * Tag syntax for parseTagedText: {name:param1,param2} is replaced by the output of execFunc.
     */
    static byte FUNC_BEGIN = '{';
    static byte FUNC_END = '}';
    static byte FUNC_DELIM = ':';
    static byte PARAM_DELIM = ',';
    /**
     * Parser states: plain text, inside a function name, inside its parameter list.
     */
    static int STATE_NOT_FUNC = 0;
    static int STATE_IN_FUNC = 1;
    static int STATE_IN_PARAM = 2;

    /**
     * Status request written by getStatus; the printer answers with the single byte stored in
     * statusByte.
     */
    private byte[] statusCmd = {0x1B, 'h'};
    /**
     * Caracterul terminator.
     * Setul de date se considera complet dupa ce se primesc
     * delimiterCount caractere readDelimiter.
     */
    private volatile byte readDelimiter;
    /**
     * Numarul de caractere terminator asteptate
     */
    private volatile int delimiterCount;

    /**
     * Delimiter characters seen so far in the current data set; reset by the caller before each
     * data read.
     */
    private volatile int currentCount;

    /**
     * Gate for the reader: while false the reader loop keeps passing without touching the stream,
     * so no bytes are consumed between requests.
     */
    private volatile boolean reading;
    private Thread readerThread;
    /**
     * Starts with no permits; the reader releases one per chunk handled, and waitForReading takes
     * it.
     */
    private final Semaphore waitSemaphore = new Semaphore(0);
    /**
     * Monitor used only so start() can wait until the reader thread has begun running.
     */
    private final Object startCondition = new Object();
    /**
     * Accumulates data-mode bytes across chunks until the expected delimiters have arrived; read
     * by getLogoHeight.
     */
    private final ByteArrayList receiveList;

    /**
     * Timeout read
     */
    private long readTimeout = 30000;
    /**
     * Set by the reader when a chunk arrived but more delimiters are still expected, which makes
     * waitForReading wait another full readTimeout.
     */
    private boolean resetTimeout;

    /**
     * Error code of the last failed operation; every failure path in this class sets -6.
     */
    private int lastCmdErrorCode;
    private String lastErrorMessage;
    private String lastData;

    /**
     * Last status byte from the printer, written by the reader thread and decoded by the status*
     * bit tests; 0 after clearReadData in status mode.
     */
    private volatile byte statusByte;


    /**
     * Does not start the reader; start() must be called before any operation that waits for a
     * reply.
     */
    public Zebra(MobilePrinterController c, InputStream stream, OutputStream output) {
        this.printerController = c;
        this.inputStream = stream;
        this.outputStream = output;
        this.receiveList = new ByteArrayList();
    }

    /**
     * initializeaza firul de lucru
     *
     * @return true daca firul de lucru ruleaza
     */
    @Override
    public boolean start() {
        // A live reader is reused, so repeated start() calls create no second thread.
        if (readerThread != null && readerThread.isAlive()) {
            return true;
        }

        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readData();
            }
        }, "Zebra reader");
        readerThread.start();
        // Waits at most one second for the reader to signal; the result is true whether or not
        // that signal arrived, false only if interrupted.
        try {
            // aseteptam pornirea firului de lucru
            synchronized (startCondition) {
                startCondition.wait(1000);
            }
        } catch (InterruptedException ignore) {
            return false;
        }
        return true;
    }


    /**
     * firul de lucru, asteapta sa primeasca un set de date sau
     * numai bytul de stare
     */
    private void readData() {
        // Runs on the reader thread until mActive is cleared or the stream fails; each pass
        // handles one chunk and then releases the waiting caller through stopReading.
        int read;
        try {
            // Wakes start(), which waits on the same monitor.
            synchronized (startCondition) {
                startCondition.notify();
            }
            while (mActive) {
                if (!reading) {
                    continue;
                }
                // Status mode asks for exactly one byte so no following bytes are swallowed; data
                // mode reads up to 256 bytes at once.
                read = inputStream.read(readBuffer, 0, readStatus ? 1 : readBuffer.length);
                // End of stream is turned into an IOException so it takes the same disconnect path
                // as a read error.
                if (read == -1) {
                    throw new IOException("The end of the stream is reached");
                }
                // Status mode: the one byte becomes statusByte and resetTimeout is cleared so the
                // waiter stops after this release.
                if (readStatus) {
                    statusByte = readBuffer[0];
                    resetTimeout = false;
                    stopReading();
                    continue;
                }
                // Copies bytes into receiveList and counts delimiters; once the count reaches
                // delimiterCount, later bytes of this chunk are not stored. For example with
                // delimiter '|' and count 2, a chunk "|120|\r\n" stores "|120|".
                for (int i = 0; i < read; i++) {
                    receiveList.add(readBuffer[i]);
                    if (readBuffer[i] == readDelimiter) {
                        currentCount++;
                    }
                    if (currentCount == delimiterCount) {
                        break;
                    }
                }
                // while more delimiters are still expected
                if (currentCount < delimiterCount) {
                    // A partial set keeps the waiter looping, which restarts its timeout for each
                    // chunk that arrives.
                    resetTimeout = true;
                } else {
                    resetTimeout = false;
                }
                // Released after every chunk, complete or not, so the waiter can decide whether to
                // keep waiting.
                stopReading();
            }
        } catch (IOException e) {
            // Any stream failure ends the thread; start() must be called again to read after this.
            printerController.setPrinterDisconnected();
        }

    }

    /**
     * asteapta sa  se primeasca bytii conform daca s-a transmis set de date sau bytul de stare*/
    private boolean waitForReading() {
        // Loops while the reader has flagged a partial set: each round waits up to readTimeout
        // (30000 ms) for a permit. The returned value is from the last round only, so a timeout in
        // a later round after earlier chunks still yields false. Clearing reading at the end stops
        // the reader from consuming more bytes.
        boolean acquired = false;
        resetTimeout = true;
        // resetTimeout is cleared before each wait so only a new partial-set signal from the
        // reader extends the wait.
        while (resetTimeout) {
            resetTimeout = false;
            try {
                acquired = waitSemaphore.tryAcquire(readTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {
            }
        }
        reading = false;
        return acquired;
    }

    /**
     * reseteaza variabilele de lucru si asteapta primirea bytilor conform daca s-a transmis
     * set de date sau bytul de stare
     *
     * @return true    reading ok, false = timeout error
     */
    private boolean startAndWaitReading() {
        // Clears the buffer for the current mode before enabling the reader, so stale bytes from
        // an earlier set are not mixed into this one.
        clearReadData();
        reading = true;
        if (!waitForReading()) {
            Log.i("read", "error timeout");
            lastCmdErrorCode = -6;
            // Message comes from the app's string resources through the application context.
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_read_timeout);
            return false;
        }
        return true;
    }

    /**
     * opresteac asteptarea primirii de date
     */
    private void stopReading() {
        // Each call adds one permit; a permit not taken stays and lets the next waitForReading
        // return at once.
        waitSemaphore.release();
    }

    /**
     * reseteaz bitul ce arata timeout citire
     */
    private void resetTimeout() {
        resetTimeout = true;
        stopReading();
    }

    /**
     * sterge datele primite sau bytul de stare
     */
    private void clearReadData() {
        // Clears only the store for the current mode: receiveList in data mode, statusByte in
        // status mode.
        if (!readStatus) {
            receiveList.clear();
        } else {
            statusByte = 0;
        }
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

    @Override
    public String getErrorFromStatus() {
        // Built from the last statusByte without querying the printer; messages are joined with no
        // separator and the result is empty when none of the four bits is set.
        StringBuilder msg = new StringBuilder();
        if (statusPrinterBusy()) msg.append("Printer busy");
        if (statusOutOfPaper()) msg.append("Out of paper");
        if (statusLatchOpen()) msg.append("Printer latch is open");
        if (statusLowBatery()) msg.append("Low battery");

        return msg.toString();
    }

    /**
     * stop reader firul
     */
    @Override
    public final synchronized void stop() {
        // Closing the streams is what ends a reader blocked in read, since mActive alone is only
        // checked between reads.
        this.mActive = false;

        try {
            inputStream.close();
        } catch (IOException ignore) {
        }

        try {
            outputStream.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * trimite 4 bytes 0 pentru a verifica scrierea catre imprimanta
     *
     * @return true daca scrierea a reusit
     */
    @Override
    public boolean isProtocolEnabled() {
        // Four zero bytes; success means only that the write did not throw, no reply is read.
        byte[] command = new byte[4];
        try {
            outputStream.write(command);
            return true;
        } catch (IOException e) {
            Log.i("isProtocolEnabled", "error write");
            lastCmdErrorCode = -6;
            lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
            return false;
        }
    }

    /**
     * Obtine byte status
     *
     * @return true daca bytul de stare a fost primit
     */
    private boolean getStatus() {
        // This must come before the write so that statusByte is cleared and the reader
        // takes a single byte. It also restores status mode whatever getLogoHeight left behind.
        readStatus = true;
        // Setting reading before the write lets the reader pick up the reply as soon as it
        // arrives.
        clearReadData();
        reading = true;
        // trimite comanda ESC h
        try {
            outputStream.write(statusCmd);
        } catch (IOException e) {
            // Reading is turned off again because no reply will come after a failed write.
            reading = false;
            Log.i("write", "error write");
            lastCmdErrorCode = -6;
            lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
            return false;
        }

        // asteapta primirea rezultatului
        if (!waitForReading()) {
            // timeout prin trecerea timpului
            Log.i("read", "error timeout");
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_read_timeout);
            return false;
        }

        return true;
    }

    /**
     * With waitForResponse the status is queried first; the bytes are written only when neither
     * the out-of-paper bit (2) nor the latch bit (4) is set, then the status is queried again.
     * Without waitForResponse the check uses whatever statusByte already holds. For example a
     * status byte of 0x02 skips the payload, still flushes, and returns false with the paper
     * message.
     */
    public boolean write(byte[] bytesToWrite, boolean waitForResponse) {
        try {
            if (waitForResponse) {
                if (!getStatus()) {
                    return false;
                }
            }
            // Flags read here come from the status byte just fetched when waitForResponse is true.
            if (!statusOutOfPaper() && !statusLatchOpen()) {
                outputStream.write(bytesToWrite);
                // daca transmisia s-a terminat ok si se asteapta un raspuns ok
                if (waitForResponse) {
                    if (!getStatus()) {

                        return false;
                    }
                }
            }
            // Flush runs even when the payload was skipped because of the status bits.
            outputStream.flush();

        } catch (IOException e) {
            Log.i("write", "error write");
            lastCmdErrorCode = -6;
            lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
            return false;
        }
        // Checked after the second status query, so a printer that ran out of paper during this
        // print also yields false.
        if (statusOutOfPaper() || statusLatchOpen()) {
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_lipsa_hartie);
            return false;
        }
        return true;
    }

    @Override
    public boolean printText(String text) {
        if (text == null) return false;
        // Uses the platform default charset; the overload below takes an explicit one.
        return write(text.getBytes(), true);
    }

    @Override
    public boolean printText(String text, String charsetName) {
        if (text == null) return false;
        byte[] bytesToWrite;
        try {
            bytesToWrite = text.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            lastCmdErrorCode = -6;
            lastErrorMessage = "Unsuported encoding";
            return false;
        }
        return write(bytesToWrite, true);
    }

    /**
     * Copies bytes through unchanged outside braces. Inside, characters before ':' build the
     * function name and characters after it build parameters split on ','. On '}' the last
     * parameter is added only when non-empty and execFunc appends its bytes in place of the tag.
     * For example "A{img:x.bmp,10,20}B" yields 'A', the image command for x.bmp at 10,20, then
     * 'B'. A '{' inside a tag throws ParseException at that index.
     */
    private byte[] parseTagedText(byte[] bytes) throws ParseException {
        ArrayList<String> parameters = new ArrayList<>(4);
        ByteArrayList result = new ByteArrayList();

        String parameter = "";
        String funcName = "";
        int state = STATE_NOT_FUNC;

        for (int i = 0; i < bytes.length; i++) {
            byte chr = bytes[i];
            if (state == STATE_NOT_FUNC) {
                if (chr == FUNC_BEGIN) {
                    state = STATE_IN_FUNC;
                } else {
                    result.add(chr);
                }
            } else {
                if (chr == FUNC_BEGIN) {
                    throw new ParseException("Unclosed parentheses", i);
                } else if (chr == FUNC_END) {
                    if (parameter.length() > 0) {
                        parameters.add(parameter);
                    }
                    // The position passed is the index of the closing brace, used in error
                    // messages.
                    execFunc(result, funcName, parameters, i);
                    parameters = new ArrayList<>();
                    state = STATE_NOT_FUNC;
                    funcName = "";
                    parameter = "";
                } else if (chr == FUNC_DELIM) {
                    state = STATE_IN_PARAM;
                } else if (chr == PARAM_DELIM) {
                    // An empty parameter between two commas is kept as an empty string, unlike the
                    // trailing one.
                    parameters.add(parameter);
                    parameter = "";
                } else {
                    if (state == STATE_IN_PARAM) {
                        parameter += (char) chr;
                    } else if (state == STATE_IN_FUNC) {
                        funcName += (char) chr;
                    }
                }
            }
        }
        return result.getContents();
    }

    /**
     * Appends the printer commands for one tag. "logo" needs two parameters used as coordinates
     * and refers to the stored SEDLOGO.PCX. "img" needs three: a file name under the app's files
     * directory in logo, then x and y. Unknown names throw ParseException, and non-numeric img
     * coordinates throw NumberFormatException, both caught by printTaggedText.
     */
    private void execFunc(ByteArrayList result, String funcName, ArrayList<String> parameters, int position) throws ParseException, NumberFormatException {
        String pcxName;

        switch (funcName) {
            case "logo":
                if (parameters.size() < 2)
                    throw new ParseException(String.format("Function %s requires 2 arguments %s", funcName, position), position);
                pcxName = "SEDLOGO";
                // Without a known logo height the tag is dropped silently; the height comes from
                // getLogoHeight or loadLogo.
                if (logoHeight > 0) {
                    try {
                        // For parameters 10 and 20 this appends "PCX 10 20 !<SEDLOGO.PCX" and a
                        // newline.
                        result.addAll(String.format("PCX %s %s !<%s.PCX\n", parameters.get(0), parameters.get(1), pcxName).getBytes("US-ASCII"));
                    } catch (UnsupportedEncodingException e) {
                        lastCmdErrorCode = -6;
                        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_invalid_characters_received);
                        throw new ParseException(String.format("function:%s,position:%s, has invalid characters:" + e.getMessage(), funcName, position), position);
                    }
                }

                break;
            case "img":
                if (parameters.size() < 3)
                    throw new ParseException(String.format("Function %s requires 3 arguments %s", funcName, position), position);
                // Reads from the app's files directory under logo; a file that cannot be decoded
                // gives null and the tag adds nothing.
                Bitmap bmp = BitmapFactory.decodeFile(TeltariaPosApp.getContext().getFilesDir() + "/logo/" + parameters.get(0));
                if (bmp != null) {
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();
                    int[] pixels = new int[width * height];
                    bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                    try {
                        // A line feed is placed before the image command so it starts on its own
                        // line.
                        result.add((byte) 0x0A);
                        result.addAll(getImageText(pixels, Integer.parseInt(parameters.get(1)), Integer.parseInt(parameters.get(2)), width, height, true).toString().getBytes("US-ASCII"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        throw new ParseException(String.format("Error for function name:%s,position:%s", funcName, position), position);
                    }
                }
                break;
            default:
                throw new ParseException(String.format("Invalid function name:%s,position:%s", funcName, position), position);
        }
    }

    @Override
    public boolean printTaggedText(String text) {
        if (text == null) return false;
        byte[] bytesToWrite;
        try {
            bytesToWrite = parseTagedText(text.getBytes());
        } catch (ParseException | NumberFormatException e) {
            e.printStackTrace();
            Log.i("DPP250_parse", String.format("Error message:%s", e.getMessage()));
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        }

        return write(bytesToWrite, true);
    }

    @Override
    public boolean printTaggedText(String text, String charsetName) {
        if (text == null) return false;
        byte[] bytesToWrite;
        try {
            bytesToWrite = parseTagedText(text.getBytes(charsetName));
        } catch (ParseException | NumberFormatException | UnsupportedEncodingException e) {
            Log.i("DPP250_parse", e.getMessage());
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        }

        return write(bytesToWrite, true);
    }

    /**
     * Pads each row to a multiple of 8 pixels and writes one bit per pixel, most significant bit
     * first, as two hex digits per byte. A pixel whose darkness (255 minus the average of red,
     * green and blue) is at least 128 gives a 1 bit, and padding gives 0. For width 10: mod is 2,
     * then 6, scanline 16, so each row is 2 bytes and the command begins "EG 2 <height> <x> <y> ".
     */
    public StringBuilder getImageText(int[] pixels, int x, int y, int width, int height, boolean printCommand) {
        // For widths already a multiple of 8, mod becomes 8 and the row is not padded.
        int mod = width % 8;
        mod = 8 - mod;
        int scanline = (mod == 8) ? width : width + mod;

        StringBuilder sb = new StringBuilder();

        if (printCommand) {
            // The first field is bytes per row, scanline / 8.
            sb.append(String.format("EG %s %s %s %s ", scanline / 8, height, x, y));
        }

        for (int i = 0; i < height; i++) {
            int imageByte = 0;
            int offset = 128;
            for (int j = 0; j < scanline; j++) {
                int pixelPosition = (i * width) + j;
                int pixelValue = 0;
                // Index uses the real width so padding columns never read the next row.
                if ((j < width) && (pixelPosition < pixels.length)) {
                    pixelValue = 255 - (Color.red(pixels[pixelPosition]) + Color.green(pixels[pixelPosition]) + Color.blue(pixels[pixelPosition])) / 3;
                }
                // Example: a gray of 100 on each channel gives 255 - 100 = 155, so the bit is set.
                if (pixelValue >= 128) imageByte = imageByte | offset;

                offset = offset >> 1;
                if (offset == 0) {
                    // Emitted after every 8 columns; since scanline is a multiple of 8 no partial
                    // byte is left at the end of a row.
                    sb.append(String.format("%02X", imageByte));
                    imageByte = 0;
                    offset = 128;
                }
            }
        }
        if (printCommand) {
            sb.append("\n");
        }
        return sb;
    }

    @Override
    public void flush() {

    }

    /**
     * Asks the printer to TYPE SEDLOGO.TXT, the file loadLogo writes as "|height|", and reads
     * until two '|' characters arrive. The request is sent without a status wait because the reply
     * is read in data mode. Any failure returns 0 and leaves logoHeight unset, so the next call
     * asks again.
     */
    @Override
    public int getLogoHeight() {
        if (logoHeight > 0) return logoHeight;
        String logoName = "SEDLOGO.TXT";
        try {
            if (write(("! U1\n" + "TYPE " + logoName + "\n").getBytes("US-ASCII"), false)) {
                // Data mode is switched on only after the write, since write itself does no status
                // read here.
                readStatus = false;
                readDelimiter = '|';
                delimiterCount = 2;
                currentCount = 0;
                if (!startAndWaitReading()) {
                    return 0;
                }
                // An answer containing "Found" is treated as a missing file and gives 0.
                String rez = new String(receiveList.getContents(), "US-ASCII");
                if (!rez.contains("Found")) {
                    // Splitting on '|' and whitespace: "|120|" gives ["", "120"], so index 1 is
                    // the height 120.
                    String[] logoParams = rez.split("[\\|\\s]+");
                    if (logoParams.length > 1) {
                        logoHeight = Integer.parseInt(logoParams[1]);
                        return logoHeight;
                    }
                }
                clearReadData();
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (!readStatus) clearReadData();
        }
        // Back to status mode for the failure paths; the success path returns with data mode still
        // set.
        readStatus = true;
        return 0;
    }

    /**
     * Builds one payload: delete the old SEDLOGO.PCX, store the new PCX data under a header that
     * carries its length as 8 hex digits (for 1000 bytes, "000003e8"), then write SEDLOGO.TXT
     * holding "|height|" for getLogoHeight to read back. It is sent without status queries, and
     * any failure resets logoHeight to 0.
     */
    @Override
    public boolean loadLogo(Bitmap bmp) {
        try {
            byte[] image = ConvertToMonoPCX(bmp);
            ByteArrayList byteArrayList = new ByteArrayList();
            String deleteCmd = "DEL SEDLOGO.PCX\n";
            byteArrayList.addAll(("! U1\n" + deleteCmd).getBytes("US-ASCII"));
            String logoHeader = "! CISDF\n" + "SEDLOGO.PCX" + "\n" + String.format("%08x", image.length) + "\n" + "0000\n";
            // logoHeight is set here, before the write, and cleared again if the upload fails.
            logoHeight = bmp.getHeight();
            byteArrayList.addAll(logoHeader.getBytes("US-ASCII"));
            byteArrayList.addAll(image);
            byteArrayList.add((byte) 10);
            byteArrayList.addAll("END\n".getBytes("US-ASCII"));
            String txtFileHeader = "! DF SEDLOGO.TXT\n" + "|" + String.valueOf(logoHeight) + "|" + "\n" + "END\n";
            byteArrayList.addAll(txtFileHeader.getBytes("US-ASCII"));
            // write still checks the cached status bits after sending, so a stale out-of-paper bit
            // also counts as failure here.
            if (!write(byteArrayList.getContents(), false)) {
                logoHeight = 0;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logoHeight = 0;
            return false;
        }
        return true;
    }

    /**
     * Bit tests on the last status byte: 8 is read as low battery, 4 as latch open, 2 as out of
     * paper and 1 as busy by the messages in getErrorFromStatus.
     */
    public boolean statusLowBatery() {
        return (statusByte & 8) != 0;
    }

    public boolean statusLatchOpen() {
        return (statusByte & 4) != 0;
    }

    public boolean statusOutOfPaper() {
        return (statusByte & 2) != 0;
    }

    public boolean statusPrinterBusy() {
        return (statusByte & 1) != 0;
    }

    /**
     * Produces a 128-byte header followed by one run-length-encoded row per bitmap row. Light
     * pixels and the padding up to a whole byte give 1 bits. Any byte of 0xC0 or more is written
     * as the pair 0xC1, byte. Repeats of a smaller byte are counted and written as 0xC0 plus count
     * then the byte, in chunks of at most 48, while a single occurrence is written as the byte
     * alone.
     */
    public static byte[] ConvertToMonoPCX(Bitmap bmp) {
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        int highLimit = width - 1;
        int lowLimit = height - 1;
        // Rounds up: width 10 gives 2 bytes per row.
        int bytesWidth = (width + 7) / 8;
        byte[] pcxHeader = new byte[128];
        pcxHeader[0] = 0x0A;
        pcxHeader[1] = 0x02;
        pcxHeader[2] = 0x01;
        pcxHeader[3] = 0x01;
        pcxHeader[4] = 0x00;
        pcxHeader[5] = 0x00;
        pcxHeader[6] = 0x00;
        pcxHeader[7] = 0x00;
        // Width - 1 and height - 1 are stored low byte first, for example width 300 gives 0x2B
        // then 0x01.
        pcxHeader[8] = (byte) (highLimit & 0xFF);
        pcxHeader[9] = (byte) ((highLimit >> 8) & 0xFF);
        pcxHeader[10] = (byte) (lowLimit & 0xFF);
        pcxHeader[11] = (byte) ((lowLimit >> 8) & 0xFF);
        pcxHeader[12] = 0x00;
        pcxHeader[13] = 0x00;
        pcxHeader[14] = 0x00;
        pcxHeader[15] = 0x00;
        pcxHeader[16] = 0x00;
        pcxHeader[17] = 0x00;
        pcxHeader[18] = 0x00;
        pcxHeader[19] = 0x00;
        pcxHeader[20] = 0x00;
        pcxHeader[21] = 0x00;
        pcxHeader[22] = 0x00;
        pcxHeader[23] = 0x00;
        pcxHeader[24] = 0x00;
        pcxHeader[25] = 0x00;
        pcxHeader[26] = 0x00;
        pcxHeader[27] = 0x00;
        pcxHeader[28] = 0x00;
        pcxHeader[29] = 0x00;
        pcxHeader[30] = 0x00;
        pcxHeader[31] = 0x00;
        pcxHeader[32] = 0x00;
        pcxHeader[33] = 0x00;
        pcxHeader[34] = 0x00;
        pcxHeader[35] = 0x00;
        pcxHeader[36] = 0x00;
        pcxHeader[37] = 0x00;
        pcxHeader[38] = 0x00;
        pcxHeader[39] = 0x00;
        pcxHeader[40] = 0x00;
        pcxHeader[41] = 0x00;
        pcxHeader[42] = 0x00;
        pcxHeader[43] = 0x00;
        pcxHeader[44] = 0x00;
        pcxHeader[45] = 0x00;
        pcxHeader[46] = 0x00;
        pcxHeader[47] = 0x00;
        pcxHeader[48] = 0x00;
        pcxHeader[49] = 0x00;
        pcxHeader[50] = 0x00;
        pcxHeader[51] = 0x00;
        pcxHeader[52] = 0x00;
        pcxHeader[53] = 0x00;
        pcxHeader[54] = 0x00;
        pcxHeader[55] = 0x00;
        pcxHeader[56] = 0x00;
        pcxHeader[57] = 0x00;
        pcxHeader[58] = 0x00;
        pcxHeader[59] = 0x00;
        pcxHeader[60] = 0x00;
        pcxHeader[61] = 0x00;
        pcxHeader[62] = 0x00;
        pcxHeader[63] = 0x00;
        pcxHeader[64] = 0x00;
        pcxHeader[65] = 0x01;
        // Bytes per row, low byte first, matching the padded scanline used below.
        pcxHeader[66] = (byte) (bytesWidth & 0xFF);
        pcxHeader[67] = (byte) ((bytesWidth >> 8) & 0xFF);
        pcxHeader[68] = 0x01;
        pcxHeader[69] = 0x00;
        pcxHeader[70] = 0x00;
        pcxHeader[71] = 0x00;
        pcxHeader[72] = 0x00;
        pcxHeader[73] = 0x00;
        pcxHeader[74] = 0x00;
        pcxHeader[75] = 0x00;
        pcxHeader[76] = 0x00;
        pcxHeader[77] = 0x00;
        pcxHeader[78] = 0x00;
        pcxHeader[79] = 0x00;
        pcxHeader[80] = 0x00;
        pcxHeader[81] = 0x00;
        pcxHeader[82] = 0x00;
        pcxHeader[83] = 0x00;
        pcxHeader[84] = 0x00;
        pcxHeader[85] = 0x00;
        pcxHeader[86] = 0x00;
        pcxHeader[87] = 0x00;
        pcxHeader[88] = 0x00;
        pcxHeader[89] = 0x00;
        pcxHeader[90] = 0x00;
        pcxHeader[91] = 0x00;
        pcxHeader[92] = 0x00;
        pcxHeader[93] = 0x00;
        pcxHeader[94] = 0x00;
        pcxHeader[95] = 0x00;
        pcxHeader[96] = 0x00;
        pcxHeader[97] = 0x00;
        pcxHeader[98] = 0x00;
        pcxHeader[99] = 0x00;
        pcxHeader[100] = 0x00;
        pcxHeader[101] = 0x00;
        pcxHeader[102] = 0x00;
        pcxHeader[103] = 0x00;
        pcxHeader[104] = 0x00;
        pcxHeader[105] = 0x00;
        pcxHeader[106] = 0x00;
        pcxHeader[107] = 0x00;
        pcxHeader[108] = 0x00;
        pcxHeader[109] = 0x00;
        pcxHeader[110] = 0x00;
        pcxHeader[111] = 0x00;
        pcxHeader[112] = 0x00;
        pcxHeader[113] = 0x00;
        pcxHeader[114] = 0x00;
        pcxHeader[115] = 0x00;
        pcxHeader[116] = 0x00;
        pcxHeader[117] = 0x00;
        pcxHeader[118] = 0x00;
        pcxHeader[119] = 0x00;
        pcxHeader[120] = 0x00;
        pcxHeader[121] = 0x00;
        pcxHeader[122] = 0x00;
        pcxHeader[123] = 0x00;
        pcxHeader[124] = 0x00;
        pcxHeader[125] = 0x00;
        pcxHeader[126] = 0x00;
        pcxHeader[127] = 0x00;

        ByteArrayList resultPcxByteArray = new ByteArrayList();
        resultPcxByteArray.addAll(pcxHeader);
        int[] pixels = new int[width * height];
        // The loop runs over padded columns so k returns to 0 at the end of every row.
        int scanline = bytesWidth * 8;
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int k = 0;
        byte imgByte = 0;
        // Holds the byte of the current run, and initScr counts how many times it has repeated;
        // both restart at each row.
        byte previousBaterry = 0;
        int initScr = 0;

        for (int i = 0; i < height; i++) {
            boolean firstByte = true;
            initScr = 0;
            for (int j = 0; j < scanline; j++) {
                int pixelPosition = (i * width) + j;
                int pixelValue = 0;
                if ((j < width) && (pixelPosition < pixels.length)) {
                    pixelValue = 255 - (Color.red(pixels[pixelPosition]) + Color.green(pixels[pixelPosition]) + Color.blue(pixels[pixelPosition])) / 3;
                    // bit 1 = pixel alb
                    if (pixelValue < 128) {
                        imgByte = (byte) (imgByte | 1 << (7 - k));
                    }
                } else {
                    // Padding columns past the bitmap width are set to 1, the same as light
                    // pixels.
                    imgByte = (byte) (imgByte | 1 << (7 - k));
                }
                k++;
                // A full byte is ready; the first byte of a row only starts a run (or is written
                // as a 0xC1 pair) since there is nothing before it to compare.
                if (k > 7) {
                    if (firstByte) {
                        if (((imgByte & 0xFF) >= 0xC0)) {
                            resultPcxByteArray.add((byte) 0xC1);
                            resultPcxByteArray.add(imgByte);
                        } else {
                            initScr = 1;
                        }
                        previousBaterry = imgByte;
                        imgByte = 0;
                        k = 0;
                        firstByte = false;
                    } else {
                        // A byte of 0xC0 or more first flushes the pending run, then is written
                        // with a count of 1 and ends the run.
                        if (((imgByte & 0xFF) >= 0xC0)) {
                            if (initScr == 1) {
                                resultPcxByteArray.add(previousBaterry);
                            } else {
                                if (initScr > 1) {
                                    // Long runs are split into 48-byte chunks plus a remainder: a
                                    // run of 100 gives two 0xF0 pairs and one 0xC4 pair.
                                    if (initScr > 48) {
                                        int maxx = 0;
                                        int end = 0;
                                        maxx = initScr / 48;
                                        end = initScr % 48;
                                        for (int mmax = 1; mmax <= maxx; mmax++) {
                                            resultPcxByteArray.add((byte) (48 + 0xC0));
                                            resultPcxByteArray.add(previousBaterry);

                                        }
                                        if (end > 0) {
                                            resultPcxByteArray.add((byte) (end + 0xC0));
                                            resultPcxByteArray.add(previousBaterry);
                                        }
                                    } else {
                                        resultPcxByteArray.add((byte) (initScr + 0xC0));
                                        resultPcxByteArray.add(previousBaterry);

                                    }
                                }
                            }
                            resultPcxByteArray.add((byte) 0xC1);
                            resultPcxByteArray.add(imgByte);

                            previousBaterry = imgByte;
                            imgByte = 0;
                            k = 0;
                            initScr = 0;
                        } else {
                            // A repeat extends the run; a different byte flushes the old run and
                            // starts a new one with count 1.
                            if (imgByte == previousBaterry) {
                                initScr++;
                            } else {
                                if (initScr == 1) {
                                    resultPcxByteArray.add(previousBaterry);
                                } else {
                                    if (initScr > 1) {
                                        if (initScr > 48) {
                                            int maxx = 0;
                                            int end = 0;
                                            maxx = initScr / 48;
                                            end = initScr % 48;
                                            for (int mmax = 1; mmax <= maxx; mmax++) {
                                                resultPcxByteArray.add((byte) (48 + 0xC0));
                                                resultPcxByteArray.add(previousBaterry);

                                            }
                                            if (end > 0) {
                                                resultPcxByteArray.add((byte) (end + 0xC0));
                                                resultPcxByteArray.add(previousBaterry);
                                            }
                                        } else {
                                            resultPcxByteArray.add((byte) (initScr + 0xC0));
                                            resultPcxByteArray.add(previousBaterry);

                                        }
                                    }
                                }
                                previousBaterry = imgByte;
                                initScr = 1;
                            }
                            // On the last byte of a row the open run is written out, so runs never
                            // cross rows.
                            if (j == scanline - 1) {
                                if (initScr == 1) {
                                    resultPcxByteArray.add(previousBaterry);
                                }
                                if (initScr > 1) {
                                    if (initScr > 48) {
                                        int maxx = 0;
                                        int end = 0;
                                        maxx = initScr / 48;
                                        end = initScr % 48;
                                        for (int mmax = 1; mmax <= maxx; mmax++) {
                                            resultPcxByteArray.add((byte) (48 + 0xC0));
                                            resultPcxByteArray.add(previousBaterry);

                                        }
                                        if (end > 0) {
                                            resultPcxByteArray.add((byte) (end + 0xC0));
                                            resultPcxByteArray.add(previousBaterry);
                                        }
                                    } else {
                                        resultPcxByteArray.add((byte) (initScr + 0xC0));
                                        resultPcxByteArray.add(previousBaterry);
                                    }
                                }
                            }
                            imgByte = 0;
                            k = 0;
                        }
                    }
                }
            }
        }

        // Only the header and encoded rows are returned; loadLogo appends its own trailer after
        // it.
        return resultPcxByteArray.getContents();
    }

}

/*
 * Drives a receipt printer over a pair of byte streams, sending each command as a frame and
 * waiting for the printer's reply before the next one. A reader thread launched by start() scans
 * incoming bytes for a response block that opens with 0x81, keeps its status byte, and releases a
 * semaphore when the block is complete. Each write blocks on that semaphore, then checks the
 * status bits, and records any failure in lastCmdErrorCode and lastErrorMessage. Tagged text such
 * as {b}Total{br} is turned into ESC/GS control bytes, and images are thresholded into 24-dot
 * bands, raster rows or logo data. start() must run before any write, because otherwise nothing
 * releases the semaphore and every command times out.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * Class for using DPP250 printer.
 */
public class Dpp250 implements MobilePrinter {
    /**
     * These values are the align codes that printImage and printCompressedImage accept and send
     * after ESC a.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    /**
     * Goes into the command byte of every frame built by write; all print, logo and feed methods
     * here send it.
     */
    private static byte COMMAND_SEND_DATA = 2;
    private static byte COMMAND_RECEIVE_DATA = 3;
    private final MobilePrinterController printerController;

    /**
     * Shared between the reader thread and the waiting caller: while it is true when a wait round
     * ends, waitForReading waits another round.
     */
    private Boolean resetTimeout;

    private boolean mActive = true;
    /**
     * Second byte of the latest response block, read by the status* methods; clearReadData sets it
     * to 0 before every command, so stale bits cannot fail a new one.
     */
    private byte statusByte;
    private String lastData;
    private String lastErrorMessage;
    private int lastCmdErrorCode;
    /**
     * Holds the current response block starting with its 0x81 marker; it is cleared each time a
     * new marker arrives or a command starts.
     */
    private final ByteArrayList receiveList;
    private boolean receiveBlock;
    /**
     * Both buffers hold 2048 bytes; the write buffer's size caps each frame's payload at 2044
     * bytes after the 4-byte header.
     */
    private final byte[] readBuffer = new byte[2048];
    private final byte[] writeBuffer = new byte[2048];
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Set by the caller just before sending and cleared by waitForReading, so bytes that arrive
     * while no command is waiting are read and dropped.
     */
    private volatile boolean reading;
    /**
     * Counts bytes of the current block, including the 0x81 marker, and is compared with the
     * expected block length to detect completion.
     */
    private volatile int bytesReceived = 0;
    /**
     * Starts with no permits; the reader releases one per completed block and waitForReading takes
     * it.
     */
    private final Semaphore waitSemaphore = new Semaphore(0);
    /**
     * Used only so start() can wait until the reader thread has begun running.
     */
    private final Object startCondition = new Object();
    /**
     * Length of one wait round in milliseconds; resetTimeout() can extend a wait by further
     * rounds.
     */
    private long readTimeout = 5000; //ms
    private Thread readerThread;


    public Dpp250(MobilePrinterController printerController, InputStream inputStream, OutputStream outputStream) {
        this.printerController = printerController;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        receiveList = new ByteArrayList();
    }

    @Override
    public boolean start() {
        // Calling start() again while the reader is alive reuses the same thread instead of
        // opening a second reader on the stream.
        if (readerThread != null && readerThread.isAlive()) {
            return true;
        }
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readData();
            }
        }, "DPP250 reader");
        readerThread.start();

        //Ждем запуск потока
        synchronized (startCondition) {
            try {
                // The wait is bounded to one second, so a notify that happens before this wait
                // begins only delays the return; true is returned either way unless interrupted.
                startCondition.wait(1000);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Response data 구조.<br>
     * 전송 제어 문자(1byte)<br>
     * 상태(1byte)<br>
     * 전송할 전체 데이터 크기(2byte)<br>
     * 전송할 데이터(n byte)<br>
     * 블록 검사 문자(BCC)(1byte)<br>
     */
    private void readData() {
        // Response blocks are parsed here on the reader thread; header fields are kept in locals
        // across read() calls, so a block split over several reads is still assembled.
        try {
            int dataLen = 0;
            int readLen = 4;
            int available;
            // Wakes start() so it can return without waiting out its full second.
            synchronized (startCondition) {
                startCondition.notify();
            }
            //noinspection LoopConditionNotUpdatedInsideLoop
            while (mActive) {
                // Blocks until bytes arrive; the loop flag is checked only after read returns.
                available = inputStream.read(readBuffer, 0, 2048);
                if (available == -1) {
                    throw new IOException("The end of the stream is reached");
                }
                // Bytes read while no command is waiting are discarded in bulk.
                if (!reading) {
                    continue;
                }
                for (int i = 0; i < available; ++i) {
                    byte data = readBuffer[i];
                    ++bytesReceived;
                    // Inside a block, positions 2, 3 and 4 carry the status and the two-byte
                    // length of the data that follows.
                    if (receiveBlock) {
                        receiveList.add(data);

                        // bytesReceived is already incremented, so 2 is the byte right after the
                        // marker.
                        if (bytesReceived == 2)
                            statusByte = data;
                        else if (bytesReceived == 3)
                            dataLen = data * 256;
                        else if (bytesReceived == 4) {
                            // readLen becomes the header size plus the data length; for a header
                            // 0x81, status, 0x00, 0x03 it is 7, so the block completes three bytes
                            // later, and with length 0 it completes on the fourth byte itself.
                            dataLen += data;
                            readLen = dataLen + 4;
                        }
                    } else {
                        // Outside a block every byte is skipped until the 0x81 marker, which
                        // restarts collection from scratch.
                        if (data == (byte) 0x81) {
                            receiveList.clear();
                            receiveList.add(data);

                            // The marker counts as byte 1, so the status byte is byte 2.
                            bytesReceived = 1;
                            receiveBlock = true;

                            dataLen = 0;
                            readLen = 4;
                        }
                    }
                    // 한블록을 다 받아 들였으면 대기 종료
                    if (bytesReceived == readLen) {
                        // Cleared before releasing so the waiting caller accepts the permit
                        // instead of starting another wait round.
                        resetTimeout = false;
                        stopReading();
                        break; // 남은 데이터 처리 할때는 여기서 break를 지우면 됨.
                    }
                }
            }
        } catch (IOException e) {
            // Reached when the stream ends or a read fails, including after stop() closes the
            // streams; the controller is told the printer is gone and the thread ends.
            printerController.setPrinterDisconnected();
        }
    }

    /**
     * Пока принимает данные
     *
     * @return true if a response block was received before the timeout.
     */
    private Boolean waitForReading() {
        // Each round waits up to readTimeout; a round repeats only if resetTimeout was set to true
        // during it. The result is whether the last round got a permit, and an interrupt leaves
        // that round's result false.
        resetTimeout = true;
        boolean gotSemaphore = false;
        while (resetTimeout) {
            resetTimeout = false;
            try {
                gotSemaphore = waitSemaphore.tryAcquire(readTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
        // Clearing the flag makes the reader ignore further bytes until the next command sets it
        // again.
        reading = false;
        return gotSemaphore;
    }

    /**
     * Hands one permit to the caller blocked in waitForReading.
     */
    private void stopReading() {
        waitSemaphore.release();
    }

    /**
     * Wakes the waiter with the flag set, so it loops and waits a further readTimeout instead of
     * returning.
     */
    private void resetTimeout() {
        resetTimeout = true;
        stopReading();
    }

    /**
     * Run before every command so the reader starts looking for a fresh 0x81 marker and counting
     * from zero.
     */
    private void clearReadData() {
        receiveList.clear();
        bytesReceived = 0;
        receiveBlock = false;
        statusByte = 0;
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
    public int getLogoHeight() {
        return 0;
    }

    @Override
    public int getLastCmdErrorCode() {
        return lastCmdErrorCode;
    }

    @Override
    public String getErrorFromStatus() {
        // Concatenates one message per set status bit with no separator; when no checked bit is
        // set the result is empty.
        StringBuilder err = new StringBuilder();
        if (statusError()) err.append("Print error");
        if (statusNAK()) err.append("NAK error");
        if (statusWrongCommand()) err.append("Wrong command");
        if (statusPrinterBusy()) err.append("Printer busy");
        if (statusOutOfPaper()) err.append("Out of paper");
        if (statusHotPrinterHead()) err.append("Printer head is too hot");
        if (statusLowBatery()) err.append("Low batery");
        return err.toString();
    }

    @Override
    public final synchronized void stop() {
        mActive = false;

        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        try {
            outputStream.close();
        } catch (IOException e) {
        }
    }

    @Override
    public boolean isProtocolEnabled() {
        // Sends four raw zero bytes without a frame header; success only means a response block
        // came back within readTimeout, and its status bits are not checked.
        clearReadData();
        byte[] buffer = new byte[4];
        reading = true;
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            Log.i("isProtocolEnabled", "error write");
            lastCmdErrorCode = -6;
            lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
            return false;
        }
        if (!waitForReading()) {
            Log.i("isProtocolEnabled", "error timeout");
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_read_timeout);
            return false;
        }
        return true;
    }

    /**
     * Request data 구조.<br>
     * 전송 제어 문자(1byte)<br>
     * 0x01 SOH 고정<br>
     * 명령(1byte)<br>
     * 명령어<br>
     * Request data길이(2byte)<br>
     * 데이터 길이<br>
     * 실제 프린팅시 데이터 전송을 위해 입력된 데이터<br>
     * Request data(n byte)<br>
     */
    public boolean write(byte cmd, byte[] dataBuffer) {
        return write(cmd, dataBuffer, 0, dataBuffer.length);
    }

    /**
     * Payload larger than 2044 bytes is split into several frames, each sent and acknowledged
     * before the next; for 5000 bytes the chunks are 2044, 2044 and 912. Any write error, timeout
     * or error status stops at once and returns false, so earlier chunks have already been sent. A
     * dataLength of zero or less sends no frame and returns true.
     */
    public boolean write(byte cmd, byte[] dataBuffer, int offset, int dataLength) {
        int writeLength = 0;
        int bufferLength = 0;
        int writeOffset = offset;
        while (dataLength > 0) {
            clearReadData();

            // The chunk size is the smaller of the remaining length and the buffer space after the
            // header.
            bufferLength = dataLength > (this.writeBuffer.length - 4) ? this.writeBuffer.length - 4 : dataLength;
            this.writeBuffer[0x00] = 0x01;  // SOH
            this.writeBuffer[0x01] = cmd;    // Command
            // Length is big-endian: 2044 is sent as 0x07, 0xFC; a null buffer sends a length of 0.
            this.writeBuffer[0x02] = (byte) (dataBuffer == null ? 0 : (bufferLength >> 8)); // Data length
            this.writeBuffer[0x03] = (byte) (dataBuffer == null ? 0 : (bufferLength & 0xFF)); // Data length
            writeLength = 4;

            // Request data
            if (dataBuffer != null) {
                if (bufferLength > 0) {
                    System.arraycopy(dataBuffer, writeOffset, this.writeBuffer, writeLength, bufferLength);
                    writeLength += bufferLength;
                }
            }

            // Set before sending so a fast reply is not discarded by the reader.
            reading = true;
            try {
                outputStream.write(writeBuffer, 0, writeLength);
                outputStream.flush();
            } catch (IOException e) {
                Log.i("write", "error write");
                lastCmdErrorCode = -6;
                lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_write_error), e.getMessage());
                return false;
            }

            if (!waitForReading()) {
                Log.i("read", "error timeout");
                lastCmdErrorCode = -6;
                lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_read_timeout);
                return false;
            }

            // Only the error, NAK and wrong-command bits fail a frame; busy, paper,
            // head-temperature and battery bits do not.
            if (statusError() || statusNAK() || statusWrongCommand()) {
                Log.i("read", "error command");
                lastCmdErrorCode = -5;
                lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_command_error);
                return false;
            }
            // Advances through the caller's buffer so the next frame carries the following chunk.
            writeOffset += bufferLength;
            dataLength -= bufferLength;
        }
        return true;
    }

    /**
     * Request data 구조.<br>
     * 전송 제어 문자(1byte)<br>
     * 0x01 SOH 고정<br>
     * 명령(1byte)<br>
     * 명령어<br>
     * Request data길이(2byte)<br>
     * 데이터 길이<br>
     * 실제 프린팅시 데이터 전송을 위해 입력된 데이터<br>
     * Request data(n byte)<br>
     */
    public boolean write(byte cmd, int value) {
        // Only the low 8 bits of value are sent, as a one-byte payload; printCompressedImage uses
        // this to send a line feed (10).
        byte[] tempBuffer = new byte[1];
        tempBuffer[0] = (byte) value;
        return write(cmd, tempBuffer, 0, 1);
    }

    /**
     * 프린터 초기화.
     */
    public boolean reset() {
        byte[] tempBuffer = new byte[0];
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * 수평 실선 긋기.
     */
    public boolean printHLine() {
        byte[] tempBuffer = new byte[0];
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * 수직 실선 긋기.
     *
     * @param colPos : 열위치
     * @param addDot  : 간격
     * @param lineDot : 선 길이
     */
    public boolean printVLine(int colPos, int addDot, int lineDot) {
        // Sends ESC * 0x18 followed by the three arguments, each cut to its low 8 bits.
        byte[] tempBuffer = new byte[6];
        tempBuffer[0] = 0x1B;
        tempBuffer[1] = 0x2A;
        tempBuffer[2] = 0x18;
        tempBuffer[3] = (byte) colPos;
        tempBuffer[4] = (byte) addDot;
        tempBuffer[5] = (byte) lineDot;
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * 오른쪽으로 인쇄 밀어내기.(실선 그릴때 사용)
     */
    public boolean shiftRight(int colPos) {
        byte[] tempBuffer = new byte[0];
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * 종이 피드.
     */
    public boolean feedPaper(int lineCount) {
        // ESC J n feeds n units; lineCount is cut to a byte, so 300 is sent as 44.
        byte[] tempBuffer = new byte[3];
        tempBuffer[0] = 0x1B;
        tempBuffer[1] = 0x4A;
        tempBuffer[2] = (byte) lineCount;
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * 텍스트 데이터 출력.
     */
    @Override
    public boolean printText(String text) {
        // Encodes with the platform default charset; a null text returns false without touching
        // the error fields.
        return !(text == null) && write(COMMAND_SEND_DATA, text.getBytes());
    }

    /**
     * 텍스트 데이터 출력.
     */
    @Override
    public boolean printText(String text, String code) {
        if (text == null) return false;
        byte[] data;
        try {
            // An unknown charset name is reported as error -6 and nothing is sent.
            data = text.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            lastCmdErrorCode = -6;
            lastErrorMessage = "Unsuported encoding";
            return false;
        }
        return write(COMMAND_SEND_DATA, data);
    }

    /**
     * Carries the ESC ! print-mode bits through one parse, so style tags add to one another until
     * {reset} clears them.
     */
    class ParseState {
        public byte mode;
    }

    /**
     * Parser states: copying plain text, reading a tag name after '{', and reading parameters
     * after ':'.
     */
    static int STATE_NOT_FUNC = 0;
    static int STATE_IN_FUNC = 1;
    static int STATE_IN_PARAM = 2;
    /**
     * Tags look like {name} or {name:p1,p2}; parameters are kept as strings and parsed by
     * execFunc.
     */
    static byte FUNC_BEGIN = '{';
    static byte FUNC_END = '}';
    static byte FUNC_DELIM = ':';
    static byte PARAM_DELIM = ',';

    /**
     * Copies bytes outside braces unchanged and replaces each closed tag with the control bytes
     * from execFunc; for example "{feed:30}A" becomes 0x1B, 'J', 30, 'A'. Each byte is taken as
     * one character, so tag names and parameters are expected to be single-byte text.
     */
    private byte[] parseTagedText(byte[] text) throws ParseException {
        int state = STATE_NOT_FUNC;
        ArrayList<String> params = new ArrayList<String>(4);
        String param = "";
        ParseState parseState = new ParseState();
        ByteArrayList result = new ByteArrayList();
        int position = 0;
        parseState.mode = 0;
        String funcName = "";
        for (position = 0; position < text.length; position++) {
            byte curPos = text[position];
            if (state == STATE_NOT_FUNC) {
                if (curPos == FUNC_BEGIN) {
                    state = STATE_IN_FUNC;
                } else {
                    result.add(curPos);
                }
            } else {
                // A '{' inside a tag is rejected with the position of the offending byte.
                if (curPos == FUNC_BEGIN) {
                    throw new ParseException("Unclosed parentheses", position);
                } else if (curPos == FUNC_END) {
                    // A trailing parameter is added only if non-empty, so {lh} has no parameters
                    // while {lh:} does too.
                    if (param.length() > 0) {
                        params.add(param);
                    }
                    execFunc(result, parseState, funcName, params, position);
                    params = new ArrayList<String>();
                    state = STATE_NOT_FUNC;
                    param = "";
                    funcName = "";
                } else if (curPos == FUNC_DELIM) {
                    state = STATE_IN_PARAM;
                } else if (curPos == PARAM_DELIM) {
                    // An empty parameter before a comma is kept, so "{setline:,5}" passes "" to
                    // parseInt and fails there.
                    params.add(param);
                    param = "";
                } else {
                    // Characters after ':' build the current parameter; characters before it build
                    // the tag name.
                    if (state == STATE_IN_PARAM) {
                        param += (char)curPos;
                    } else {
                        if (state == STATE_IN_FUNC) {
                            funcName += (char)curPos;
                        }
                    }
                }
            }
        }
        return result.getContents();
    }

    /**
     * Appends the control bytes for one tag to result. Unknown names and missing arguments throw
     * ParseException with the tag's closing position; non-numeric arguments throw
     * NumberFormatException from parseInt.
     */
    private void execFunc(ByteArrayList result, ParseState parseState, String funcName, ArrayList<String> params, int position) throws ParseException, NumberFormatException {
        switch (funcName) {
            // Style tags OR a bit into the shared mode and send the whole mode with ESC !, so
            // {b}{h} emits ESC ! 8 and then ESC ! 24.
            case "s":
                result.add((byte) 0x1B);
                result.add((byte) '!');
                parseState.mode |= 1;
                result.add(parseState.mode);
                return;
            case "b":
                result.add((byte) 0x1B);
                result.add((byte) '!');
                parseState.mode |= 8;
                result.add(parseState.mode);
                return;
            case "h":
                result.add((byte) 0x1B);
                result.add((byte) '!');
                parseState.mode |= 16;
                result.add(parseState.mode);
                return;
            case "w":
                result.add((byte) 0x1B);
                result.add((byte) '!');
                parseState.mode |= 32;
                result.add(parseState.mode);
                return;
            case "u":
                result.add((byte) 0x1B);
                result.add((byte) '!');
                parseState.mode |= 128;
                result.add(parseState.mode);
                return;
            // ESC G 1 and ESC I 1 switch their modes on; only {reset} turns them off.
            case "invert":
                result.add((byte) 0x1B);
                result.add((byte) 'G');
                result.add((byte) 1);
                return;
            case "i":
                result.add((byte) 0x1B);
                result.add((byte) 'I');
                result.add((byte) 1);
                return;
            case "br":
                result.add((byte) 10);
                return;
            // Clears the print mode, italic and invert together, and zeroes parseState.mode so
            // later style tags start from nothing.
            case "reset":
                result.add((byte) 0x1B);
                result.add((byte) '!');
                result.add(parseState.mode = (byte) 0);
                result.add((byte) 0x1B);
                result.add((byte) 'I');
                result.add((byte) 0);
                result.add((byte) 0x1B);
                result.add((byte) 'G');
                result.add((byte) 0);
                return;
            case "left":
                result.add((byte) 0x1B);
                result.add((byte) 'a');
                result.add((byte) 0);
                return;
            case "center":
                result.add((byte) 0x1B);
                result.add((byte) 'a');
                result.add((byte) 1);
                return;
            case "right":
                result.add((byte) 0x1B);
                result.add((byte) 'a');
                result.add((byte) 2);
                return;
            // With no argument ESC 2 restores the default line spacing; with one, ESC 3 n sets it,
            // per the method comment below.
            case "lh":
                if (params.size() == 0) {
                    result.add((byte) 0x1B);
                    result.add((byte) '2');
                } else {
                    result.add((byte) 0x1B);
                    result.add((byte) '3');
                    result.add((byte) Integer.parseInt(params.get(0)));
                }
                return;
            case "feed":
                if (params.size() == 0) {
                    throw new ParseException(String.format("Function %s requires one argument %s", funcName, position), position);
                }
                result.add((byte) 0x1B);
                result.add((byte) 'J');
                result.add((byte) Integer.parseInt(params.get(0)));
                return;
            // Sends 0x13 'F' with two byte arguments.
            case "setline":
                if (params.size() < 2) {
                    throw new ParseException(String.format("Function %s requires 2 arguments %s", funcName, position), position);
                }
                result.add((byte) 0x13);
                result.add((byte) 'F');
                result.add((byte) Integer.parseInt(params.get(0)));
                result.add((byte) Integer.parseInt(params.get(1)));
                return;
            // Emits 0x13 'p' with the two arguments, wrapped between 0x13 '+' and 0x13 '-'.
            case "line":
                if (params.size() < 2) {
                    throw new ParseException(String.format("Function %s requires 2 arguments %s", funcName, position), position);
                }
                result.add((byte) 0x13);
                result.add((byte) '+');
                result.add((byte) 0x13);
                result.add((byte) 'p');
                result.add((byte) Integer.parseInt(params.get(0)));
                result.add((byte) Integer.parseInt(params.get(1)));
                result.add((byte) 0x13);
                result.add((byte) '-');
                return;
            case "vline":
                if (params.size() < 3) {
                    throw new ParseException(String.format("Function %s requires 3 arguments %s", funcName, position), position);
                }
                result.add((byte) 0x1B);
                result.add((byte) '*');
                result.add((byte) 0x18);
                result.add((byte) Integer.parseInt(params.get(0)));
                result.add((byte) Integer.parseInt(params.get(1)));
                result.add((byte) Integer.parseInt(params.get(2)));
                return;
            // The offset goes out little-endian, so 300 is sent as 0x2C, 0x01.
            case "shift":
                if (params.size() < 1) {
                    throw new ParseException(String.format("Function %s requires 1 argument %s", funcName, position), position);
                }
                result.add((byte) 0x1B);
                result.add((byte) '$');
                int shift = Integer.parseInt(params.get(0));
                result.add((byte) (shift & 0xff));
                result.add((byte) ((shift >> 8) & 0xff));
                return;
            case "logo":
                result.add((byte) 0x1D);
                result.add((byte) '/');
                result.add((byte) 0);
                return;
            case "img":
                if (params.size() < 1) {
                    throw new ParseException(String.format("Function %s requires 1 argument %s", funcName, position), position);
                }
                // Loads the named file from the app's files directory under "logo"; if it cannot
                // be decoded, the tag adds nothing and no error is raised.
                Bitmap image = BitmapFactory.decodeFile(TeltariaPosApp.getContext().getFilesDir() + "/logo/" + params.get(0));
                if (image != null) {
                    int widht = image.getWidth();
                    int height = image.getHeight();
                    int pix[] = new int[widht * height];
                    image.getPixels(pix, 0, widht, 0, 0, widht, height);
                    addImage(result, pix, widht, height);
                }
                return;
            // Values of zero or less add nothing; values above 255 are clamped to 255.
            case "barheight":
                if (params.size() < 1) {
                    throw new ParseException(String.format("Function %s requires 1 argument %s", funcName, position), position);
                }
                int barheight = Integer.parseInt(params.get(0));
                if (barheight > 0) {
                    if (barheight > 255) {
                        barheight = 255;
                    }
                    result.add((byte) 0x1d);
                    result.add((byte) 'h');
                    result.add((byte) barheight);
                }
                return;
            // GS k is followed by the type byte, a length byte and the UTF-8 bytes of the data;
            // text over 256 characters is cut to 256.
            case "barcode":
                if (params.size() < 2) {
                    throw new ParseException(String.format("Function %s requires 2 arguments %s", funcName, position), position);
                }
                result.add((byte) 0x1d);
                result.add((byte) 'k');
                String barcodeStr = params.get(1);
                result.add((byte) Integer.parseInt(params.get(0)));
                if (barcodeStr.length() > 256) {
                    barcodeStr = barcodeStr.substring(0, 256);
                }
                result.add((byte) barcodeStr.length());
                try {
                    result.addAll(barcodeStr.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return;
            // Any non-zero argument is sent as 1, so only 0 and 1 reach the printer.
            case "codefont":
                if (params.size() < 1) {
                    throw new ParseException(String.format("Function %s requires 1 argument %s", funcName, position), position);
                }
                int code128font = Integer.parseInt(params.get(0));
                if (code128font != 0) {
                    code128font = 1;
                }
                result.add((byte) 0x1d);
                result.add((byte) 'f');
                result.add((byte) code128font);
                return;
            // Any name not listed above, including an empty tag {}, aborts the whole parse.
            default:
                throw new ParseException(String.format("Invalid function name:%s,position:%s", funcName, position), position);
        }
    }

    /**
     * {s} Width 2배
     * {b} Bold
     * {h} Height 2배
     * {w} Width,Height 2배
     * {u} Underline
     * {invert} 반전
     * {i} Italic
     * {br} New Line
     * {reset} reset
     * {left} left
     * {center} center
     * {right} right
     * {lh:x} 간격 x*0.125 (예) 8배일 경우 줄간격이 1inch
     * {lh} 간격 기본값1/6인치
     */
    @Override
    public boolean printTaggedText(String text) {
        // Tags are parsed from the text's default-charset bytes; any parse error is stored as
        // error -6 and nothing is sent.
        if (text == null) {
            return false;
        }
        byte[] data;
        try {
            data = parseTagedText(text.getBytes());
        } catch (ParseException e) {
            e.printStackTrace();
            Log.i("DPP250_parse", String.format("Error message:%s", e.getMessage()));
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.i("DPP250_parse", String.format("Error message:%s", e.getMessage()));
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        }
        return write(COMMAND_SEND_DATA, data);
    }

    /**
     * Has nothing to do, since each write is sent, flushed and acknowledged before it returns.
     */
    @Override
    public void flush() {

    }

    /**
     * Same as the single-argument form but encodes with the given charset; an unknown charset is
     * stored as error -6 like a parse error.
     */
    @Override
    public boolean printTaggedText(String text, String code) {
        if (text == null) {
            return false;
        }
        byte[] data;
        try {
            data = parseTagedText(text.getBytes(code));
        } catch (ParseException e) {
            Log.i("DPP250_parse", e.getMessage());
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (NumberFormatException e) {
            Log.i("DPP250_parse", e.getMessage());
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        } catch (UnsupportedEncodingException e) {
            Log.i("DPP250_parse", e.getMessage());
            lastCmdErrorCode = -6;
            lastErrorMessage = e.getMessage();
            return false;
        }
        return write(COMMAND_SEND_DATA, data);
    }

    /**
     * Appends ESC 3 24 and then one ESC * 33 band per 24 pixel rows, each band being 3 bytes per
     * column followed by a line feed. pix is read row-major with w pixels per row.
     */
    public void addImage(ByteArrayList data, int[] pix, int w, int h) {
        data.add((byte) 0x1B);
        data.add((byte) 0x33);
        data.add((byte) 24);
        // Five header bytes, three bytes per column and a final line feed; rows past h in the last
        // band stay zero.
        byte dots[] = new byte[w * 3 + 6];
        dots[0] = 0x1B;
        dots[1] = 0x2A;
        dots[2] = 0x21;
        dots[3] = (byte) (w % 256);
        dots[4] = (byte) (w / 256);
        dots[dots.length - 1] = 10;
        int pos = 0;
        int dotPos = 0;
        for (int i = 0; i < h; i++) {
            // Each time a new 24-row band starts, the finished band is appended and its column
            // bytes are zeroed.
            if (i > 0 && (i % 24) == 0) {
                data.addAll(dots);
                for (int j = 5; j < dots.length - 1; j++) {
                    dots[j] = 0;
                }
            }
            for (int j = 0; j < w; j++) {
                // Within a column, rows 0-7 of the band go to the first byte, 8-15 to the second
                // and 16-23 to the third, with the top row in the high bit.
                dotPos = ((j * 3) + 5) + ((i % 24) / 8);
                // Luminance uses weights 19, 38 and 7, which sum to 64, so shifting by 6 gives 0
                // to 255; below 128 prints a dot. Pure red gives 4845 >> 6 = 75 and prints, while
                // white gives 255 and stays blank.
                dots[dotPos] |= (byte) (((((((pix[pos] >> 16) & 0xFF) * 19) + (((pix[pos] >> 8) & 0xFF) * 38) + ((pix[pos] & 0xFF) * 7)) >> 6) < 128 ? 1 : 0) << (7 - (i % 8)));
                pos++;
            }
        }
        // Last (possibly partial) band
        data.addAll(dots);
    }

    /**
     * Print a bitmap.
     *
     * @param argb   the bitmap pixels.
     * @param width  the image width.
     * @param height the image height.
     * @param align  the alignment of image.<br>
     *               0 : left alignment.<br>
     *               1 : center alignment.<br>
     *               2 : right alignment.<br>
     * @return Result of print.
     */
    public boolean printImage(int[] argb, int width, int height, int align) {
        // Same band layout as addImage, but each band is sent as its own write with the alignment
        // command in front; the returned value comes from the last band's write.
        int dotPos = 0, argb_pos = 0;
        int darkness = 0;

        if (argb == null) throw new NullPointerException("The argb is null");
        if (align < 0 || align > 2) throw new IllegalArgumentException("The align is illegal");
        if (width < 1 || height < 1)
            throw new IllegalArgumentException("The size of image is illegal");

        // Eight header bytes (ESC a n, then ESC * 33 with the width low and high bytes), three
        // bytes per column, and a closing line feed.
        byte[] buf = new byte[width * 3 + 9];
        buf[0] = 0x1B;
        buf[1] = 0x33; // Set line height
        buf[2] = 24;
        // Sets the line spacing to 24 dots so bands print without gaps between them.
        write(COMMAND_SEND_DATA, buf, 0, 3);

        // This header stays in the buffer, so every band is sent with the same alignment and mode.
        buf[0] = 0x1B;
        buf[1] = 0x61;
        buf[2] = (byte) align;
        buf[3] = 0x1B;
        buf[4] = 0x2A;
        buf[5] = 0x21;
        buf[6] = (byte) (width % 256);
        buf[7] = (byte) (width / 256);
        buf[buf.length - 1] = 10;
        for (int i = 0; i < height; i++) {
            // Bytes from index 8 are cleared after sending, keeping the header and the final line
            // feed.
            if (i > 0 && (i % 24) == 0) {
                write(COMMAND_SEND_DATA, buf);
                for (int j = 8; j < buf.length - 1; j++) {
                    buf[j] = 0;
                }
            }
            for (int j = 0; j < width; j++) {
                // Same column packing as addImage, shifted by the eight header bytes.
                dotPos = ((j * 3) + 8) + ((i % 24) / 8);
                // Luminance from the same weights, thresholded at 128 to decide the dot.
                darkness = (((argb[argb_pos] >> 16) & 0xFF) * 19) + (((argb[argb_pos] >> 8) & 0xFF) * 38) + (((argb[argb_pos]) & 0xFF) * 7);
                darkness = (darkness >> 6) & 0xff;
                buf[dotPos] |= (byte) (((darkness < 128) ? 1 : 0) << (7 - (i % 8)));
                argb_pos++;
            }
        }
        return write(COMMAND_SEND_DATA, buf);
    }

    /**
     * Print a bitmap(compressed image).
     *
     * @param argb   the bitmap pixels.
     * @param width  the image width.
     * @param height the image height.
     * @param align  the alignment of image.<br>
     *               0 : left alignment.<br>
     *               1 : center alignment.<br>
     *               2 : right alignment.<br>
     * @return Result of print.
     */
    public boolean printCompressedImage(int[] argb, int width, int height, int align) {
        // Packs pixels into raster rows, one bit per pixel with the leftmost pixel in the low bit,
        // and sends each 24-row band run-length encoded. Each band takes three frames: the header,
        // the compressed data and a line feed.
        int dotPos = 0, argb_pos = 0;
        int darkness = 0;

        if (argb == null) throw new NullPointerException("The argb is null");
        if (align < 0 || align > 2) throw new IllegalArgumentException("The align is illegal");
        if (width < 1 || height < 1)
            throw new IllegalArgumentException("The size of image is illegal");

        // For a 384-pixel width this gives 48 bytes per row, 1152 per band and a 1159-byte buffer
        // after the 7 header bytes.
        int lineBits = (width + 7) / 8;//bytes per row
        int lineDots = lineBits * 24;//bytes per 24-row band
        byte[] orgBuf = new byte[lineDots + 7];

        // Twice the band size covers the worst case, where every byte is written as a two-byte
        // pair.
        byte[] pressBuf = new byte[lineDots * 2];//real max rle press buffer size

        orgBuf[0] = 0x1B;
        orgBuf[1] = 0x33;
        orgBuf[2] = 24; // Set line height
        write(COMMAND_SEND_DATA, orgBuf, 0, 3);

        orgBuf[0] = 0x1B;
        orgBuf[1] = 0x61;
        orgBuf[2] = (byte) align;
        orgBuf[3] = 0x1B;
        orgBuf[4] = 0x2A;
        // Mode byte 0x11 followed by the row byte count, unlike the 0x21 column mode used by
        // printImage.
        orgBuf[5] = 0x11;
        orgBuf[6] = (byte) lineBits;

        for (int i = 0; i < height; i++) {
            if (i > 0 && (i % 24) == 0) {

                // The same 7-byte header is sent before every band.
                int pressLen = compressRLE(orgBuf, 7, pressBuf, 0, orgBuf.length - 7);
                write(COMMAND_SEND_DATA, orgBuf, 0, 7);
                write(COMMAND_SEND_DATA, pressBuf, 0, pressLen);
                write(COMMAND_SEND_DATA, (byte) 10);
                for (int j = 7; j < orgBuf.length - 1; j++) {
                    orgBuf[j] = 0;
                }
            }
            for (int j = 0; j < width; j++) {
                // Row i of the band starts at i * lineBits; pixel j sits in byte j / 8 at bit j %
                // 8.
                dotPos = ((j / 8) + 7) + ((i % 24) * lineBits);
                darkness = (((argb[argb_pos] >> 16) & 0xFF) * 19) + (((argb[argb_pos] >> 8) & 0xFF) * 38) + (((argb[argb_pos]) & 0xFF) * 7);
                darkness = (darkness >> 6) & 0xff;
                orgBuf[dotPos] |= (byte) (((darkness < 128) ? 1 : 0) << (j % 8));
                argb_pos++;
            }
        }

        // The last band, full or partial, is sent here; false is returned if any of its three
        // frames fails.
        int pressLen = compressRLE(orgBuf, 7, pressBuf, 0, orgBuf.length - 7);
        return
                !(!write(COMMAND_SEND_DATA, orgBuf, 0, 7) || !write(COMMAND_SEND_DATA, pressBuf, 0, pressLen)
                        || !write(COMMAND_SEND_DATA, (byte) 10));
    }


    /**
     * Print a logo.<br>
     * <br>
     * Return data structure.<br>
     * 전송 제어 문자(1byte)<br>
     * 상태(1byte)<br>
     * 전송할 전체 데이터 크기(2byte)<br>
     * 전송할 데이터(n byte)<br>
     * 블록 검사 문자(BCC)(1byte)<br>
     *
     * @param scale1 the scale is to double width of logo image.
     * @param scale2 the scale is to double height of logo image.
     * @return Result of print.
     */
    public boolean printLogo(boolean scale1, boolean scale2) {
        // Bit 0 doubles width and bit 1 doubles height, so both give option 3 after GS /.
        byte option = 0;
        if (scale1) {
            option += 0x01;
        }
        if (scale2) {
            option += 0x02;
        }
        byte[] dataBuffer = new byte[3];
        dataBuffer[0] = 0x1D;
        dataBuffer[1] = 0x2F;
        dataBuffer[2] = option;
        return write(COMMAND_SEND_DATA, dataBuffer);
    }

    /**
     * Print a logo.<br>
     * <br>
     * Return data structure.<br>
     * 전송 제어 문자(1byte)<br>
     * 상태(1byte)<br>
     * 전송할 전체 데이터 크기(2byte)<br>
     * 전송할 데이터(n byte)<br>
     * 블록 검사 문자(BCC)(1byte)<br>
     *
     * @return Result of print.
     */
    public boolean printLogo() {
        byte[] tempBuffer = new byte[0];
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * Load a bitmap as logo.
     *
     * @param argb   the bitmap pixels.
     * @param width  the image width.
     * @param height the image height.
     * @return Result of load.
     */
    public boolean loadLogo(int[] argb, int width, int height) {
        // Sends GS * with the row byte count and the height, then every pixel row, MSB first, as
        // one payload that write splits into 2044-byte frames when needed.
        int pos = 0, dots = 0;
        int darkness = 0;
        // Rounds up to whole bytes: a width of 100 needs 13 bytes per row.
        int lineBytes = (int) Math.ceil(width / 8.0);
        byte[] buf = new byte[lineBytes * height + 4];
        buf[0] = 0x1D;
        buf[1] = 0x2A;
        buf[2] = (byte) lineBytes;
        buf[3] = (byte) height;

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Each row starts at i * lineBytes after the 4 header bytes.
                dots = i * lineBytes + 4 + j / 8;
                pos = i * width + j;
                darkness = (((argb[pos] >> 16) & 0xFF) * 19) + (((argb[pos] >> 8) & 0xFF) * 38) + (((argb[pos]) & 0xFF) * 7);
                darkness = (darkness >> 6) & 0xff;
                buf[dots] |= (byte) (((darkness < 128) ? 1 : 0) << (7 - j % 8));
            }
        }
        return write(COMMAND_SEND_DATA, buf);
    }

    /**
     * Load a bitmap as logo.
     *
     * @param bmp the bitmap object to load as logo.
     * @return Result of load.
     */
    @Override
    public boolean loadLogo(Bitmap bmp) {
        // Copies the bitmap's pixels row-major into an array and delegates to loadLogo with the
        // same dimensions.
        int widht = bmp.getWidth();
        int height = bmp.getHeight();
        int pix[] = new int[widht * height];
        bmp.getPixels(pix, 0, widht, 0, 0, widht, height);
        return loadLogo(pix, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Set the height of line feed.
     *
     * @param height height of line feed.
     * @return Result of setting.
     */
    public boolean setFeedHeight(int height) {
        // ESC 3 n sets the line spacing; height is cut to its low 8 bits.
        byte[] dataBuffer = new byte[3];
        dataBuffer[0] = 0x1B;
        dataBuffer[1] = 0x33;
        dataBuffer[2] = (byte) height;

        return write(COMMAND_SEND_DATA, dataBuffer);
    }

    /**
     * Set the default height of line feed.
     *
     * @return Result of setting.
     */
    public boolean resetFeedHeight() {
        // Sends ESC 2 with a trailing zero byte, as the buffer has three bytes.
        byte[] tempBuffer = new byte[3];
        tempBuffer[0] = 0x1B;
        tempBuffer[1] = 0x32;
        return write(COMMAND_SEND_DATA, tempBuffer);
    }

    /**
     * Each status method tests one bit of the most recent response's status byte: error 0x01, NAK
     * 0x02, wrong command 0x04, battery 0x08, head heat 0x10, paper 0x20, busy 0x80.
     */
    public boolean statusError() {
        return (statusByte & 0x01) != 0;
    }

    public boolean statusNAK() {
        return (statusByte & 0x02) != 0;
    }

    public boolean statusWrongCommand() {
        return (statusByte & 0x04) != 0;
    }

    public boolean statusLowBatery() {
        return (statusByte & 0x08) != 0;
    }

    public boolean statusHotPrinterHead() {
        return (statusByte & 0x10) != 0;
    }

    public boolean statusOutOfPaper() {
        return (statusByte & 0x20) != 0;
    }

    public boolean statusPrinterBusy() {
        return (statusByte & 0x80) != 0;
    }

    /**
     * Encodes len bytes from src into dst and returns the encoded length. A run of equal bytes
     * becomes a count byte with both top bits set followed by the value; a lone byte stays as it
     * is unless its top two bits are set. For example five 0x00 become 0xC5 0x00, a lone 0xC3
     * becomes 0xC1 0xC3, and a lone 0x12 stays 0x12.
     */
    private static int compressRLE(byte[] src, int src_ofs, byte[] dst,
                                   int dst_ofs, int len) {
        int src_pos = 0;
        int dst_pos = 0;
        while (src_pos < len) {
            int orig = src[src_ofs + src_pos] & 0xff;
            int n = 1;
            src_pos++;
            // Runs are capped at 64 bytes; longer runs continue as new pairs.
            while (src_pos < len && n < 64) {
                int b = src[src_ofs + src_pos] & 0xff;
                if (orig != b) break;
                src_pos++;
                n++;
            }
            // Single bytes with both top bits set are escaped as runs of one so they cannot be
            // read as count bytes.
            if ((n > 1) || ((orig & 0xc0) == 0xc0)) {
                // Compressed
                n |= 0xc0;
                dst[dst_ofs + dst_pos++] = (byte) n;
                dst[dst_ofs + dst_pos++] = (byte) orig;
            } else {
                //No compressed
                dst[dst_ofs + dst_pos++] = (byte) orig;
            }
        }
        return dst_pos;
    }

    /**
     * Replaces each ARGB pixel in place with its 0-255 luminance, using the same 19/38/7 weights
     * as the image methods.
     */
    private static void convertARGBToGrayscale(int[] bmpArray, int width, int height) {
        int size = width * height;
        for (int i = 0; i < size; i++) {
            bmpArray[i] = (((((bmpArray[i] >> 16) & 0xff) * 19) + (((bmpArray[i] >> 8) & 0xff) * 38) + ((bmpArray[i] & 0xff) * 7)) >> 6) & 0xff;
        }
    }

    /**
     * Expects the 0-255 values from convertARGBToGrayscale, sets each pixel to 0 or 255, and
     * spreads the rounding error to unvisited neighbours: 7/16 to the right, and 3/16, 5/16 and
     * 1/16 to the lower-left, lower and lower-right pixels.
     */
    private static void ditherImageByFloydSteinberg(int[] image, int width, int height) {
        int firstPixel = 0;
        int lastPixel = width - 1;
        int lastRow = height - 1;
        int offset = 0;
        int[] filter = {3, 5, 1};

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = image[offset];

                // A pixel of 100 becomes 0 with an error of +100, while one of 200 becomes 255
                // with an error of -55.
                if (color < 128) {
                    image[offset] = 0;
                } else {
                    image[offset] = 255;
                    color -= 255;
                }

                if (x != lastPixel) {
                    // With an error of 100 the right neighbour gains 700 / 16 = 43; neighbours are
                    // clamped to 0-255.
                    image[offset + 1] += (color * 7) / 16;
                    if (image[offset + 1] > 255) {
                        image[offset + 1] = 255;
                    } else if (image[offset + 1] < 0) {
                        image[offset + 1] = 0;
                    }
                }

                // The bottom row passes no error down, and the column check skips neighbours
                // beyond the left or right edge.
                if (y != lastRow) {
                    int filterOffset = offset + width;
                    for (int fX = -1, fP = 0; fX <= 1; fX++, fP++) {
                        int cX = x + fX;
                        if (cX < firstPixel || cX >= width) continue;

                        image[filterOffset + fX] += filter[fP] * color / 16;

                        if (image[filterOffset + fX] > 255) {
                            image[filterOffset + fX] = 255;
                        } else if (image[filterOffset + fX] < 0) {
                            image[filterOffset + fX] = 0;
                        }
                    }
                }
                offset++;
            }
        }
    }
}

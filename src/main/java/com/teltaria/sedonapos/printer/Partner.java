/*
 * Drives a fiscal printer over one of three transports chosen in the constructor: JSON bodies
 * POSTed to per-command HTTP endpoints, a USB HID link that sends 64-byte reports, or a raw byte
 * stream that wraps each JSON command in a frame with a sequence byte and two check bytes. Each
 * device command in this class goes through write. write sends the request, then calls readData so
 * a reader thread collects the reply while the caller waits on waitCondition for at most
 * readTimeout. The caller and the reader share receivedData, error, timedOut and mActive, so
 * readData must be called after sending and before waiting. Replies that begin with an error
 * object are turned into localized messages in lastError, and many FiscalPrinter methods return
 * fixed values or a not-supported message without contacting the device.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.SparseIntArray;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.library.HttpConnection;
import com.teltaria.sedonapos.library.UsbDirectConnection;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Partner implements FiscalPrinter {
    /**
     * BYTE_END closes every outgoing frame and ends the capture of a reply frame on the stream
     * transport; BYTE_END_PACK marks the final HID report of a request.
     */
    private static final byte BYTE_SER = 0x18;
    private static final byte BYTE_NAK = 0x15;
    private static final byte BYTE_END = (byte) 0xC0;
    private static final byte BYTE_END_PACK = (byte) 0xFF;
    private static final byte BYTE_ESC = (byte) 219; //0xDB
    private static final byte BYTE_ESC_END = (byte) 220; //0xDC
    private static final byte BYTE_ESC_ESC = (byte) 221; //0xDD

    /**
     * Command codes are the second byte of a stream or HID frame, and getCmdURL also uses them as
     * keys to pick the HTTP endpoint.
     */
    private static final byte CMD_STATUS = 0x54;
    private static final byte CMD_INPUT_CUSTOMER = 0x43;
    private static final byte CMD_ALL_VOID = 0x56;

    private static final byte CMD_SALE = 0x53;
    private static final byte CMD_PAYMENT = 0x50;
    private static final byte CMD_RA_PO = 0x41;

    private static final byte CMD_PRINT_REPORT = 0x52;
    private static final byte CMD_SUBTOTAL = 0x42;
    private static final byte CMD_PRINT_FREE_LINE = 0x46;
    private static final byte CMD_DISCOUNT = 0x44;

    /**
     * Values for the "type" field of a discount request; printFiscalItem picks one from whether
     * the adjustment is a percentage and whether its value is positive.
     */
    private static final byte BYTE_PERCENT_DISCOUNT = 0;
    private static final byte BYTE_PERCENT_INCREASE = 1;
    private static final byte BYTE_AMOUNT_DISCOUNT = 2;
    private static final byte BYTE_AMOUNT_INCREASE = 3;

    /**
     * Created by readData when null and cleared by stop. The stream reader also clears it when its
     * loop ends, so the next readData starts a fresh thread.
     */
    private Thread readerThread=null;
    /**
     * mOpen keeps the reader loop alive. mActive is set by readData while a reply is awaited and
     * cleared by the reader once it has one, so between commands the reader only polls this flag.
     */
    private volatile boolean mOpen=false, mActive=false;
    /**
     * Fixed from the connection type: httpConn for HttpConnection, hidConn for
     * UsbDirectConnection, and neither for any other stream connection.
     */
    private final boolean httpConn, hidConn;
    /**
     * Both streams are null on the HTTP transport, where each request opens its own
     * HttpURLConnection instead.
     */
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Wait limit in milliseconds, three seconds per unit of the controller's read timeout; a
     * setting of 5 gives 15000 ms. Object.wait(0) waits until notified, so a setting of 0 removes
     * the limit.
     */
    private final int readTimeout;
    /**
     * Written by the reader thread and read by the caller after its wait. timedOut is true while a
     * read is in progress, so a caller that wakes with it still set treats the command as timed
     * out.
     */
    private volatile boolean error=false, timedOut;
    private volatile String lastError;
    /**
     * Payload of the last reply. readData resets it to an empty array before each command, and
     * getLastData returns it as text.
     */
    private volatile byte[] receivedData=null;
    /**
     * Monitor shared by the waiting caller and the reader thread, which calls notifyAll once a
     * reply, a read error or the end of input has been handled.
     */
    private final Object waitCondition=new Object();
    /**
     * Sequence byte for stream and HID frames, cycling through 0..17. It starts at -1, so the
     * first command uses 0. The stream reader matches replies against its current value, so it
     * must not change while a reply is awaited.
     */
    private final AtomicInteger counter=new AtomicInteger(-1);
    private final AtomicInteger usbCounter=new AtomicInteger(-1);
    /**
     * Local bookkeeping only. printFiscalItem and openNonFiscal set these; closeFiscal,
     * closeNonFiscal and checkAndResolveAndReturnError clear them. The status methods report them
     * without asking the device.
     */
    private volatile boolean fiscalReceiptOpen=false, nonFiscalReceiptOpen=false;
    private String fiscalSerial=null;
    /**
     * Receipt number from the last payment reply that carried one; openFiscal resets it to 0 and
     * closeFiscal copies it onto the Bon.
     */
    private int receiptNumber;

    /**
     * Connection of the HTTP request in flight. sendRequest hands it to the HTTP reader thread,
     * which reads the reply from it and then disconnects it.
     */
    private HttpURLConnection lastURLConnection;

    /**
     * Lookup from device error codes to string resources, filled by getErrorsMap.
     */
    private SparseIntArray errorsMap;
    /**
     * One endpoint per command, built on first use by getCmdURL and reused afterwards.
     */
    private URL subtotalUrl;
    private URL printReportUrl;
    private URL statusUrl;
    private URL allVoidUrl;
    private URL customerUrl;
    private URL sellUrl;
    private URL freeLinetUrl;
    private URL discountUrl;
    private URL paymentUrl;
    private URL raPoUrl;

    /**
     * Last parsed status reply. getPrinterSerial and getTaxRegistrationNr reuse it and query the
     * device only while it is null.
     */
    private JSONObject statusJson=null;
    private final FiscalPrinterController printerController;

    /**
     * Each call advances usbCounter and wraps after 254: the first call returns 0 and the 255th
     * returns 254. The 256th returns 0 again and resets the counter, so the next call returns 1.
     */
    private int getUsbCounter() {
        int crt=usbCounter.addAndGet(1);
        if (crt>254) {
            crt=0;
            usbCounter.set(0);
        }
        return crt;
    }

    /**
     * Maps each known device code (1..78, 224..239 and 999) to its message resource, refilling the
     * map on every call. append falls back to put when a key is not above the largest stored key,
     * so repeated calls overwrite the same pairs and each code keeps one entry. A code missing
     * from the map reads back as 0.
     */
    private SparseIntArray getErrorsMap() {
        if (errorsMap==null) {
            errorsMap=new SparseIntArray();
        }
        errorsMap.append(1, R.string.printer_partner_err1);
        errorsMap.append(2, R.string.printer_partner_err2);
        errorsMap.append(3, R.string.printer_partner_err3);
        errorsMap.append(4, R.string.printer_partner_err4);
        errorsMap.append(5, R.string.printer_partner_err5);
        errorsMap.append(6, R.string.printer_partner_err6);
        errorsMap.append(7, R.string.printer_partner_err7);
        errorsMap.append(8, R.string.printer_partner_err8);
        errorsMap.append(9, R.string.printer_partner_err9);
        errorsMap.append(10, R.string.printer_partner_err10);
        errorsMap.append(11, R.string.printer_partner_err11);
        errorsMap.append(12, R.string.printer_partner_err12);
        errorsMap.append(13, R.string.printer_partner_err13);
        errorsMap.append(14, R.string.printer_partner_err14);
        errorsMap.append(15, R.string.printer_partner_err15);
        errorsMap.append(16, R.string.printer_partner_err16);
        errorsMap.append(17, R.string.printer_partner_err17);
        errorsMap.append(18, R.string.printer_partner_err18);
        errorsMap.append(19, R.string.printer_partner_err19);
        errorsMap.append(20, R.string.printer_partner_err20);
        errorsMap.append(21, R.string.printer_partner_err21);
        errorsMap.append(22, R.string.printer_partner_err22);
        errorsMap.append(23, R.string.printer_partner_err23);
        errorsMap.append(24, R.string.printer_partner_err24);
        errorsMap.append(25, R.string.printer_partner_err25);
        errorsMap.append(26, R.string.printer_partner_err26);
        errorsMap.append(27, R.string.printer_partner_err27);
        errorsMap.append(28, R.string.printer_partner_err28);
        errorsMap.append(29, R.string.printer_partner_err29);
        errorsMap.append(30, R.string.printer_partner_err30);
        errorsMap.append(31, R.string.printer_partner_err31);
        errorsMap.append(32, R.string.printer_partner_err32);
        errorsMap.append(33, R.string.printer_partner_err33);
        errorsMap.append(34, R.string.printer_partner_err34);
        errorsMap.append(35, R.string.printer_partner_err35);
        errorsMap.append(36, R.string.printer_partner_err36);
        errorsMap.append(37, R.string.printer_partner_err37);
        errorsMap.append(38, R.string.printer_partner_err38);
        errorsMap.append(39, R.string.printer_partner_err39);
        errorsMap.append(40, R.string.printer_partner_err40);
        errorsMap.append(41, R.string.printer_partner_err41);
        errorsMap.append(42, R.string.printer_partner_err42);
        errorsMap.append(43, R.string.printer_partner_err43);
        errorsMap.append(44, R.string.printer_partner_err44);
        errorsMap.append(45, R.string.printer_partner_err45);
        errorsMap.append(46, R.string.printer_partner_err46);
        errorsMap.append(47, R.string.printer_partner_err47);
        errorsMap.append(48, R.string.printer_partner_err48);
        errorsMap.append(49, R.string.printer_partner_err49);
        errorsMap.append(50, R.string.printer_partner_err50);
        errorsMap.append(51, R.string.printer_partner_err51);
        errorsMap.append(52, R.string.printer_partner_err52);
        errorsMap.append(53, R.string.printer_partner_err53);
        errorsMap.append(54, R.string.printer_partner_err54);
        errorsMap.append(55, R.string.printer_partner_err55);
        errorsMap.append(56, R.string.printer_partner_err56);
        errorsMap.append(57, R.string.printer_partner_err57);
        errorsMap.append(58, R.string.printer_partner_err58);
        errorsMap.append(59, R.string.printer_partner_err59);
        errorsMap.append(60, R.string.printer_partner_err60);
        errorsMap.append(61, R.string.printer_partner_err61);
        errorsMap.append(62, R.string.printer_partner_err62);
        errorsMap.append(63, R.string.printer_partner_err63);
        errorsMap.append(64, R.string.printer_partner_err64);
        errorsMap.append(65, R.string.printer_partner_err65);
        errorsMap.append(66, R.string.printer_partner_err66);
        errorsMap.append(67, R.string.printer_partner_err67);
        errorsMap.append(68, R.string.printer_partner_err68);
        errorsMap.append(69, R.string.printer_partner_err69);
        errorsMap.append(70, R.string.printer_partner_err70);
        errorsMap.append(71, R.string.printer_partner_err71);
        errorsMap.append(72, R.string.printer_partner_err72);
        errorsMap.append(73, R.string.printer_partner_err73);
        errorsMap.append(74, R.string.printer_partner_err74);
        errorsMap.append(75, R.string.printer_partner_err75);
        errorsMap.append(76, R.string.printer_partner_err76);
        errorsMap.append(77, R.string.printer_partner_err77);
        errorsMap.append(78, R.string.printer_partner_err78);
        errorsMap.append(224, R.string.printer_partner_err224);
        errorsMap.append(225, R.string.printer_partner_err225);
        errorsMap.append(226, R.string.printer_partner_err226);
        errorsMap.append(227, R.string.printer_partner_err227);
        errorsMap.append(228, R.string.printer_partner_err228);
        errorsMap.append(229, R.string.printer_partner_err229);
        errorsMap.append(230, R.string.printer_partner_err230);
        errorsMap.append(231, R.string.printer_partner_err231);
        errorsMap.append(232, R.string.printer_partner_err232);
        errorsMap.append(233, R.string.printer_partner_err233);
        errorsMap.append(234, R.string.printer_partner_err234);
        errorsMap.append(235, R.string.printer_partner_err235);
        errorsMap.append(236, R.string.printer_partner_err236);
        errorsMap.append(237, R.string.printer_partner_err237);
        errorsMap.append(238, R.string.printer_partner_err238);
        errorsMap.append(239, R.string.printer_partner_err239);
        errorsMap.append(999, R.string.printer_partner_err999);
        return errorsMap;
    }

    /**
     * Builds the endpoint for a command from the controller's device address and caches it, so a
     * command already used keeps its first address. Status uses a different path prefix from the
     * other commands. A command with no case returns null without touching lastError. A malformed
     * URL also returns null, but sets lastError.
     */
    private URL getCmdURL(byte cmd) {
        URL url=null;
        try {
            switch (cmd) {
                case CMD_PRINT_REPORT:
                    if (printReportUrl==null) {
                        printReportUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/printreport");
                    }
                    url=printReportUrl;
                    break;
                case CMD_SUBTOTAL:
                    if (subtotalUrl==null) {
                        subtotalUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/subtotal");
                    }
                    url=subtotalUrl;
                    break;
                case CMD_PRINT_FREE_LINE:
                    if (freeLinetUrl==null) {
                        freeLinetUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/freeline");
                    }
                    url=freeLinetUrl;
                    break;
                case CMD_SALE:
                    if (sellUrl==null) {
                        sellUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/sell");
                    }
                    url=sellUrl;
                    break;
                case CMD_PAYMENT:
                    if (paymentUrl==null) {
                        paymentUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/payment");
                    }
                    url=paymentUrl;
                    break;
                case CMD_DISCOUNT:
                    if (discountUrl==null) {
                        discountUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/discount");
                    }
                    url=discountUrl;
                    break;
                case CMD_RA_PO:
                    if (raPoUrl==null) {
                        raPoUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/rapo");
                    }
                    url=raPoUrl;
                    break;
                case CMD_ALL_VOID:
                    if (allVoidUrl==null) {
                        allVoidUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/allvoid");
                    }
                    url=allVoidUrl;
                    break;
                case CMD_INPUT_CUSTOMER:
                    if (customerUrl==null) {
                        customerUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/proc/customer");
                    }
                    url=customerUrl;
                    break;
                case CMD_STATUS:
                    if (statusUrl==null) {
                        statusUrl=new URL("http://"+printerController.getPrinterType().getDeviceAddress()+"/cgi/status");
                    }
                    url=statusUrl;
                    break;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        }
        return url;
    }

    /**
     * Posts data to url and returns the reply body, or null with error and lastError set. The work
     * is wrapped in a Callable. On the main thread it runs on a new thread while the caller blocks
     * on a FutureTask, because Android rejects network calls on the main thread; on any other
     * thread it runs inline.
     */
    public String sendRequest(final URL url, final String data) {
        Callable<String> threadJob = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String recv;
                try {
                    HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                    // These 30-second limits apply to the socket; the reply as a whole is awaited
                    // separately below for readTimeout.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // The body's character count is used as the chunk size. A value of 0 makes
                    // HttpURLConnection fall back to its default chunk length.
                    conn.setChunkedStreamingMode(data.length());
                    conn.setRequestMethod("POST");
                    conn.connect();
                    OutputStream os=conn.getOutputStream();
                    os.write(data.getBytes("UTF-8"));
                    // Published before readData so the HTTP reader thread reads the reply of this
                    // connection and not an earlier one.
                    lastURLConnection=conn;
                    os.flush();
                    os.close();
                    // readData arms the reader. The wait ends on the reader's notifyAll or after
                    // readTimeout, and timedOut then tells which. If the reader finishes before
                    // the wait begins, the wait runs to readTimeout, and timedOut, already false,
                    // still reports success.
                    readData(true);
                    synchronized (waitCondition) {
                        waitCondition.wait(readTimeout);
                    }
                    // A timeout sets error and the timeout message but, unlike an I/O failure,
                    // does not mark the printer disconnected.
                    if (timedOut) {
                        error=true;
                        lastError= TeltariaPosApp.getContext().getString(R.string.fmp10_read_timeout);
                        return null;
                    } else {
                        if (error) {
                            return null;
                        }
                        recv=new String(receivedData, "UTF-8");
                        // Only a body that begins with exactly this brace, newline, tab and "err"
                        // key is checked for an error; any other body is returned as success. For
                        // an error body the numeric code selects the message through getErrorsMap,
                        // and null is returned.
                        if (recv.startsWith("{\n\t\"err\"")) {
                            JSONObject obj=new JSONObject(recv);
                            if (obj.has("err")) {
                                error=true;
                                lastError= TeltariaPosApp.getContext().getResources().getString(getErrorsMap().get(obj.getInt("err")));
                            }
                            return null;
                        }
                        return recv;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    lastError=e.getMessage();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    lastError=e.getMessage();
                }
                // Reached only after an IOException or InterruptedException. These, unlike device
                // errors and timeouts, mark the printer disconnected.
                printerController.setPrinterDisconnected();
                error=true;
                return null;
            }
        };
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isMainThread) {
            // task.get blocks the main thread until the job ends; an exception thrown inside call
            // arrives as ExecutionException and leaves error set with its message.
            FutureTask<String> task = new FutureTask<>(threadJob);
            new Thread(task).start();
            try {
                return task.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                lastError=e.getMessage();
            } catch (ExecutionException e) {
                e.printStackTrace();
                lastError=e.getMessage();
            }
            error=true;
        } else {
            try {
                return threadJob.call();
            } catch (Exception e) {
                e.printStackTrace();
                error=true;
                lastError=e.getMessage();
            }
        }
        return null;
    }

    // Two check bytes derived from running sums modulo 255 over the frame
    private byte[] calcCrc(byte[] data) {
        int index;
        int sum = 0;
        int sumOfSums = 0;
        int dataLen = data.length;
        int value;
        // Each byte is added as a signed Java value. For data {1, 2}, after the loop sum is 3 and
        // sumOfSums is 4.
        for(index = 0; index < dataLen; ++index) {
            value = data[index];
            sum = (sum + value) % 255;
            sumOfSums = (sumOfSums + sum) % 255;
        }
        // index is reused as an intermediate value from which both result bytes are derived.
        // Continuing the example: index = 255 - 7 = 248, sum = 255 - (3+248)%255 = 4, and
        // sumOfSums = 255 - (248+4)%255 = 3, so the check bytes are {4, 3}. Empty data gives
        // {0xFF, 0xFF}.
        index = 255 - (sumOfSums + sum) % 255;
        sum = 255 - (sum + index) % 255;
        sumOfSums = 255 - (index + sum) % 255;
        byte[] result=new byte[2];
        result[0]=(byte) (sum&0xFF);
        result[1]=(byte) (sumOfSums&0xFF);
        return result;
    }

    /**
     * Sends one command and returns its reply text, or null. Over HTTP the command picks the
     * endpoint and cmdJson is the body. Otherwise the frame is the sequence byte, the command,
     * cmdJson as ASCII, two check bytes and BYTE_END; it is sent whole on a plain stream or in
     * 64-byte reports over HID. An I/O or parse exception marks the printer disconnected, while a
     * device error or timeout only returns null.
     */
    public String write(byte cmd, String cmdJson) {
        if (httpConn) {
            URL url=getCmdURL(cmd);
            return url!=null?sendRequest(url, cmdJson):null;
        }
        ByteArrayList byteArrayList;
        boolean isInitialized;
        isInitialized = hidConn;
        // The sequence cycles 0..17: the 18th command sends 17, and the 19th draws 18, which
        // resets it to 0. The counter itself is reset, not just the local copy, because the stream
        // reader compares reply bytes with counter.get() and needs the value actually sent.
        int inputByte=counter.addAndGet(1);
        if (inputByte>17) {
            inputByte=0;
            counter.set(0);
        }
        try {
            byteArrayList=new ByteArrayList();
            byteArrayList.add((byte) (inputByte&0xFF));
            byteArrayList.add(cmd);
            byteArrayList.addAll(cmdJson.getBytes("US-ASCII"));
            // Check bytes cover the sequence byte, command and payload. They are computed before
            // BYTE_END is appended, so the terminator lies outside them, which matches how the
            // stream reader verifies replies.
            byteArrayList.addAll(calcCrc(byteArrayList.getContents()));
            byteArrayList.add(BYTE_END);
            if (isInitialized) {
                int npacks=0;
                int packLen, p=0;
                byte[] data;
                String responseJson=null;
                // HID reports are 64 bytes: pack index, 2 length bytes, up to 61 data bytes
                while (p < byteArrayList.size()) {
                    byte[] pack=new byte[64];
                    // A 130-byte frame gives reports indexed 0 and 1 with 61 bytes each, then a
                    // final BYTE_END_PACK report with 8 bytes. Because the test is a strict
                    // less-than, a frame of exactly 61 bytes fits in one final report. Unused
                    // bytes of a report stay zero.
                    if (p+61<byteArrayList.size()) {
                        packLen=61;
                        pack[0]=(byte) (npacks&0xFF);
                        ++npacks;
                    } else {
                        packLen=byteArrayList.size()-p;
                        pack[0]=BYTE_END_PACK;
                    }
                    // The length is stored high byte first; since it never exceeds 61, the high
                    // byte is always zero.
                    pack[1]=(byte) ((packLen>>8)&0xFF);
                    pack[2]=(byte) (packLen&0xFF);
                    data=byteArrayList.getContents(p, packLen);
                    System.arraycopy(data, 0, pack, 3, packLen);
                    // p advances by 61 even after the final report, which ends the loop because p
                    // then reaches or passes the frame size.
                    p+=61;

                    // Each report waits for its own reply. A null reply stops the request early,
                    // and only the reply to the final report is returned.
                    responseJson=writeAndRead(pack);
                    if (responseJson==null) {
                        return null;
                    }
                }
                return responseJson;
            } else {
                // On a plain stream the whole frame goes out in one write followed by one wait.
                return writeAndRead(byteArrayList.getContents());
            }
        } catch (IOException e) {
            e.printStackTrace();
            error=true;
            lastError=e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();
            error=true;
            lastError=e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            error=true;
            lastError=e.getMessage();
        }
        // Reached only from the exception handlers above; a device error or timeout inside
        // writeAndRead returns null earlier without this call.
        printerController.setPrinterDisconnected();
        return null;
    }

    /**
     * Writes one packet, arms the reader, waits and interprets the result. On timeout it sets
     * error and the timeout message and returns null. An error body returns null with lastError
     * set. Any other reply is returned as UTF-8 text.
     */
    private String writeAndRead(byte[] pack) throws IOException, JSONException, InterruptedException {
        String recv;
        outputStream.write(pack);
        readData(true);
        synchronized (waitCondition) {
            // The mActive check runs inside the monitor, so if the reader has already finished and
            // cleared it, the wait is skipped instead of running the full readTimeout.
            if (mActive) {
                waitCondition.wait(readTimeout);
            }
        }
        if (timedOut) {
            error=true;
            lastError= TeltariaPosApp.getContext().getString(R.string.fmp10_read_timeout);
        } else {
            if (error) {
                return null;
            }
            recv=new String(receivedData, "UTF-8");
            if (recv.startsWith("{\n\t\"err\"")) {
                JSONObject obj=new JSONObject(recv);
                if (obj.has("err")) {
                    error=true;
                    // A code with no map entry reads as 0, so lastError falls back to the raw
                    // "err" value as text.
                    int errRes=getErrorsMap().get(obj.getInt("err"));
                    lastError=errRes!=0?TeltariaPosApp.getContext().getResources().getString(errRes):obj.getString("err");
                }
                return null;
            }
            return recv;
        }
        return null;
    }

    /**
     * Resets receivedData, sets mActive to read, and starts the transport's reader thread if none
     * exists. That thread outlives this call and serves every later command, polling mActive
     * between them. All callers here pass true.
     */
    private void readData(boolean read) {
        receivedData=new byte[0];
        mActive=read;
        if (readerThread==null) {
            mOpen=true;
            if (httpConn) {
                readerThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // For each awaited reply, the HTTP reader clears its buffer and marks
                        // timedOut. It then reads the input stream of lastURLConnection in 64-byte
                        // chunks until the end, closes and disconnects it, publishes the bytes,
                        // clears the flags and notifies.
                        ByteArrayList byteArrayList=new ByteArrayList();
                        int nread;
                        InputStream bis;
                        byte[] data=new byte[64];
                        boolean readLoop;
                        while (mOpen) {
                            if (!mActive) {
                                continue;
                            }
                            byteArrayList.clear();
                            readLoop=true;
                            timedOut=true;
                            try {
                                // getInputStream also throws IOException for HTTP error status
                                // codes, so such replies end here with error set and receivedData
                                // left empty by readData.
                                bis=lastURLConnection.getInputStream();
                            } catch (IOException e) {
                                e.printStackTrace();
                                lastError=e.getMessage();
                                error=true;
                                lastURLConnection.disconnect();
                                mActive=false;
                                timedOut=false;
                                synchronized (waitCondition) {
                                    waitCondition.notifyAll();
                                }
                                continue;
                            }
                            // Clears an error left by an earlier command; only a failed read below
                            // sets it again for this reply.
                            error=false;
                            while (readLoop) {
                                try {
                                    nread=bis.read(data, 0, 64);
                                    // End of stream is the normal end of an HTTP reply. It ends
                                    // the loop without setting error, so the caller sees success.
                                    if (nread==-1) {
                                        readLoop=false;
                                        break;
                                    }
                                    for (int i=0; i < nread; i++) {
                                        byteArrayList.add(data[i]);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    lastError=e.getMessage();
                                    error=true;
                                    readLoop=false;
                                }
                            }
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            lastURLConnection.disconnect();
                            // After a read failure the bytes gathered so far are still published,
                            // but error stays set, so the caller returns null instead of using
                            // them.
                            receivedData=byteArrayList.getContents();
                            mActive=false;
                            timedOut=false;
                            synchronized (waitCondition) {
                                waitCondition.notifyAll();
                            }
                        }
                    }
                });
            } else if (hidConn) {
                readerThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte data[]=new byte[64];

                        // For each awaited reply, the HID reader sets receivedData to "{}", marks
                        // timedOut, clears error and waits on one read of up to 64 bytes. The
                        // bytes read are not copied into receivedData, so a successful HID
                        // exchange hands "{}" to the caller.
                        while (mOpen) {
                            if (!mOpen || !mActive) {
                                continue;
                            }
                            try {
                                receivedData = "{}".getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            timedOut = true;
                            error = false;
                            // The blocking read runs outside waitCondition, so the writer's timed
                            // wait can end. On IOException mActive stays true, so the loop reads
                            // again without notifying the writer.
                            try {
                                if (inputStream.read(data, 0, data.length) == -1) {
                                    throw new IOException("The end of the stream is reached");
                                }
                                timedOut = false;
                                mActive=false;
                                synchronized (waitCondition) {
                                    waitCondition.notifyAll();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                readerThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte data[]=new byte[64];
                        byte b;
                        int nread;
                        boolean readLoop, captureData;
                        ByteArrayList byteArrayList=new ByteArrayList();

                        // For each awaited reply, the stream reader skips bytes until one equals
                        // the current sequence number. Capture starts with that byte and runs up
                        // to BYTE_END, which is not stored. Any bytes after BYTE_END in the same
                        // chunk are dropped by the break below.
                        while (mOpen) {
                            if (!mActive) {
                                continue;
                            }
                            timedOut=true;
                            captureData=false;
                            byteArrayList.clear();
                            readLoop=true;
                            while (readLoop) {
                                try {
                                    nread = inputStream.read(data, 0, data.length);
                                    if (nread == -1) {
                                        throw new IOException("The end of the stream is reached");
                                    } else if (nread > 0) {
                                        for (int i = 0; i < nread; i++) {
                                            b=data[i];
                                            if (captureData) {
                                                if (b == BYTE_END) {
                                                    readLoop = false;
                                                    // A frame must hold at least its two check bytes;
                                                    // fewer than two captured bytes is reported as an
                                                    // invalid length.
                                                    if (byteArrayList.size() < 2) {
                                                        lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_invalid_response_length);
                                                        error = true;
                                                    } else {
                                                        // The check bytes are recomputed over everything
                                                        // before the last two captured bytes (sequence byte,
                                                        // command and payload) and compared with those last
                                                        // two.
                                                        int replyCrcPos = byteArrayList.size() - 2;
                                                        byte replyCrc0 = byteArrayList.get(replyCrcPos);
                                                        byte replyCrc1 = byteArrayList.get(replyCrcPos + 1);
                                                        byte dataCrc[] = calcCrc(byteArrayList.getContents(0, byteArrayList.size() - 2));
                                                        if (dataCrc[0] != replyCrc0 || dataCrc[1] != replyCrc1) {
                                                            lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_invalid_response_crc);
                                                            error = true;
                                                        } else {
                                                            // Drops the sequence and command bytes at the front
                                                            // and the two check bytes at the end. With 10
                                                            // captured bytes this takes 6 bytes starting at
                                                            // offset 2, the same offset-and-length form write
                                                            // uses.
                                                            receivedData = byteArrayList.getContents(2, byteArrayList.size() - 4);
                                                            error = false;
                                                        }
                                                    }
                                                    break;
                                                } else {
                                                    byteArrayList.add(b);
                                                }
                                            } else {
                                                // the reply frame starts with the sequence byte of the request
                                                if (b == counter.get()) {
                                                    captureData = true;
                                                    byteArrayList.add(b);
                                                }
                                            }
                                        }
                                    } else {
                                        // A read that returns zero bytes ends this reply without
                                        // data, leaving receivedData empty as readData reset it
                                        // and error unchanged.
                                        readLoop = false;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    lastError=e.getMessage();
                                    error=true;
                                    readLoop=false;
                                }
                            }
                            // mActive is cleared before notifying, so the loop goes idle until the
                            // next readData. timedOut is cleared first, so a writer that sees
                            // mActive false does not report a timeout.
                            timedOut=false;
                            mActive=false;
                            synchronized (waitCondition) {
                                waitCondition.notifyAll();
                            }
                        }
                        // Runs only after stop clears mOpen, so the next readData creates a new
                        // thread.
                        readerThread=null;
                    }
                });
            }
            readerThread.start();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////

    public Partner(FiscalPrinterController printerController, DeviceConnection connection) {
        // The transport flags and streams are fixed here. Streams are taken from the connection
        // only when it is not HTTP.
        this.printerController=printerController;
        httpConn=connection instanceof HttpConnection;
        if (httpConn) {
            hidConn=false;
            inputStream=null;
            outputStream=null;
        } else {
            hidConn=connection instanceof UsbDirectConnection;
            inputStream=connection.getInputStream();
            outputStream=connection.getOutputStream();
        }
        readTimeout=printerController.getReadTimeout()*3000;
    }

    @Override
    public char[] getActiveVats() {
        // Reports all six VAT slots as active, without asking the device.
        return new char[]{'1', '1', '1', '1', '1', '1'};
    }

    @Override
    public String getUserErrorMessage() {
        // Both message getters return the same lastError, which failing operations overwrite and
        // which is never cleared on success.
        return lastError;
    }

    @Override
    public String getLastErrorMessage() {
        return lastError;
    }

    @Override
    public String getLastData() {
        // Text of the last reply payload: empty right after readData resets it, and "{}" after an
        // HID exchange.
        try {
            return new String(receivedData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            lastError=e.getMessage();
            return null;
        }
    }

    @Override
    public String getErrorFromStatus() {
        // Built from the local receipt flags, one line per open receipt kind. The result is an
        // empty string when neither is open, and the device is not queried.
        StringBuilder stringBuilder= new StringBuilder();
        if (statusFiscalReceiptOpened()) {
            stringBuilder.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_fiscal_ticket_opened)).append('\n');
        }
        if (statusNonFiscalReceiptOpened()) {
            stringBuilder.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_nonfiscal_ticket_opened)).append('\n');
        }
        return stringBuilder.toString();
    }

    @Override
    public String getWarningFromStatus() {
        // Warnings and errors share the same text.
        return getErrorFromStatus();
    }

    @Override
    public boolean statusOutOfPaper() {
        // This and the other constant status answers below never query the device.
        return false;
    }

    @Override
    public boolean statusNonFiscalReceiptOpened() {
        return nonFiscalReceiptOpen;
    }

    @Override
    public boolean statusPrintingHeadFailure() {
        return false;
    }

    @Override
    public boolean statusFiscalReceiptOpened() {
        return fiscalReceiptOpen;
    }

    @Override
    public boolean statusFiscalMemoryFull() {
        return false;
    }

    @Override
    public boolean statusEndOfEKL() {
        return false;
    }

    @Override
    public boolean statusSerialNumberSet() {
        return true;
    }

    @Override
    public boolean statusPrinterFiscalized() {
        return true;
    }

    @Override
    public boolean statusTaxRatesOk() {
        return true;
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
    public boolean statusInvalidCommand() {
        return false;
    }

    @Override
    public boolean statusPrinterClockNotSet() {
        return false;
    }

    @Override
    public boolean statusEKLNearEnd() {
        return false;
    }

    @Override
    public boolean statusEKLNotEmpty() {
        return false;
    }

    @Override
    public boolean statusFMNumberSet() {
        return true;
    }

    @Override
    public boolean statusLowBattery() {
        return false;
    }

    @Override
    public boolean statusRamError() {
        return false;
    }

    @Override
    public boolean statusCommandNotAllowed() {
        return false;
    }

    @Override
    public boolean statusEKLPrinted() {
        return false;
    }

    @Override
    public boolean statusRamCleared() {
        return false;
    }

    @Override
    public boolean statusFieldOverflow() {
        return false;
    }

    @Override
    public boolean statusSyntaxError() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryWriteError() {
        return false;
    }

    @Override
    public boolean statusRotatedReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryNearEnd() {
        return false;
    }

    @Override
    public boolean statusTransparentDisplayMode() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryFormated() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryReadOnly() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryReadError() {
        return false;
    }

    @Override
    public boolean openFiscal(String operator, String clearWhenReboot, String otpNumber, String customerData) {
        // Resets the receipt number for the new receipt. Only customer data produces a device
        // command, a "CLIENT CIF" field; without it nothing is sent and the call succeeds.
        receiptNumber=0;
        if (customerData!=null && customerData.length()>0) {
            JSONObject json=new JSONObject();
            try {
                json.put("CLIENT CIF", customerData);
            } catch (JSONException e) {
                e.printStackTrace();
                lastError=e.getMessage();
                return false;
            }
            return write(CMD_INPUT_CUSTOMER, json.toString())!=null;
        }
        return true;
    }

    @Override
    public boolean printFiscalItem(String description1, String description2, BigDecimal quantity, BigDecimal price, String convFactor, BigDecimal dscValue1, BigDecimal dscValue2, int vatRate, String barCode, final BonProdus produs) {
        // Marked open before the sale is sent, so the flag stays set even if the write fails.
        fiscalReceiptOpen=true;
        JSONObject json=new JSONObject();
        // A negative quantity is sent as a return with its absolute value: a quantity of -2
        // becomes transaction type rtn with qty 2.
        boolean neg=quantity.compareTo(BigDecimal.ZERO)<0;
        try {
            json.put("transaction type",neg?"rtn":"sell");
            json.put("item type","DEP");
            // convFactor must parse as an int for the index field. A non-numeric value throws
            // NumberFormatException, caught below, before anything is sent.
            json.put("index",Integer.parseInt(convFactor));
            // The two descriptions are joined without a separator, and the second is added only
            // when it is non-empty.
            json.put("name", description1+((description2!=null && description2.length()>=1)?description2:""));
            json.put("qty", neg?quantity.negate().toString():quantity.toString());
            json.put("price", price.toString());
            if (write(CMD_SALE, json.toString())==null) {
                return false;
            }
            // A non-null dscValue2 selects an amount adjustment and replaces dscValue1, even when
            // dscValue2 is zero; only a null dscValue2 sends dscValue1 as a percentage. Positive
            // values are increases, and negative ones are discounts sent as their absolute value.
            // For example, dscValue1 = -10 with dscValue2 null gives BYTE_PERCENT_DISCOUNT with
            // value 10.
            if (
                    (dscValue1!=null && dscValue1.compareTo(BigDecimal.ZERO)!=0) ||
                            (dscValue2!=null && dscValue2.compareTo(BigDecimal.ZERO)!=0)) {
                boolean percent=dscValue2==null;
                if (!percent) {
                    dscValue1=dscValue2;
                }
                boolean increase=dscValue1.compareTo(BigDecimal.ZERO)>0;
                JSONObject discountJson=new JSONObject();
                discountJson.put("type",percent?(increase?BYTE_PERCENT_INCREASE:BYTE_PERCENT_DISCOUNT):(increase?BYTE_AMOUNT_INCREASE:BYTE_AMOUNT_DISCOUNT));
                discountJson.put("value",increase?dscValue1.toString():dscValue1.negate().toString());
                if (write(CMD_DISCOUNT, discountJson.toString())==null) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        }
        return false;
    }

    @Override
    public boolean printFiscalPayment(String type, BigDecimal value, BonPlata bonPlata) {
        JSONObject json=new JSONObject();
        try {
            // type must parse as an int payment mode. The amount is written with
            // BigDecimal.toString, so its scale is kept as given.
            json.put("mode",Integer.parseInt(type));
            json.put("amount",value.toString());
            String result=write(CMD_PAYMENT,json.toString());
            if (result==null) {
                return false;
            }
            // A reply containing any F is parsed as JSON, and its "Fiscal Receipt No" string
            // becomes the receipt number. If that key is missing or not numeric, the caught
            // exception makes the method return false.
            if (result.contains("F")) {
                receiptNumber=Integer.parseInt(new JSONObject(result).getString("Fiscal Receipt No"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        }
        return false;
    }

    @Override
    public boolean closeFiscal(Bon bon) {
        // Sends no command: the number saved from the last payment reply goes onto the Bon, and
        // the local flag is cleared.
        bon.setFiscalNumberOnDailyReport(receiptNumber);
        fiscalReceiptOpen=false;
        return true;
    }

    @Override
    public boolean printFiscalText(String fiscalText, boolean moveToDual) {
        JSONObject json=new JSONObject();
        try {
            // A free line holds at most 32 characters, and the recursive call below prints the
            // rest. A 70-character text is sent as writes of 32, 32 and 6 characters.
            json.put("msg", fiscalText.length()>32?fiscalText.substring(0, 32):fiscalText);
        } catch (JSONException e) {
            e.printStackTrace();
            lastError=e.getMessage();
            return false;
        }
        // The && chain stops at the first failure. The recursion passes moveToDual as false, so
        // the five blank lines are printed once, after the last piece. An empty text still sends
        // one empty line.
        return write(CMD_PRINT_FREE_LINE, json.toString())!=null &&
                (fiscalText.length()<33 || printFiscalText(fiscalText.substring(32), false)) &&
                (!moveToDual || advancePaper("5"));
    }

    @Override
    public boolean printFiscalText(String fiscalText, boolean isDual, boolean isBold, boolean isDoubleHeight, boolean isDoubleWidth, int fontSize) {
        // The formatting flags are ignored; the text goes out as plain free lines.
        return printFiscalText(fiscalText, false);
    }

    @Override
    public String getStatusFiscalTransaction(boolean verbose, boolean htmlFormat) {
        // HTML requests get an empty string, and plain requests fail with the not-supported
        // message; the other queries below with an htmlFormat flag follow the same rule.
        if (htmlFormat) {
            return "";
        } else {
            lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
            return null;
        }
    }

    @Override
    public String getLastPrintedDocumentNumber() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getStatus() {
        // Status is requested with an empty JSON object. A reply that parses replaces the cached
        // statusJson; one that does not clears it.
        String crtStatus = write(CMD_STATUS, "{}");
        if (crtStatus==null) {
            return null;
        }
        try {
            statusJson = new JSONObject(crtStatus);
            return crtStatus;
        } catch (JSONException e) {
            e.printStackTrace();
            statusJson=null;
            lastError=e.getMessage();
        }
        return null;
    }

    @Override
    public String getDateTime() {
        // Always fetches a fresh status. It then reformats the device clock from slashes in the
        // date and dashes in the time to dashes in the date and colons in the time.
        SimpleDateFormat fmt=new SimpleDateFormat("dd/MM/yy HH-mm-ss", Locale.US);
        SimpleDateFormat varFmt=new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);
        if (getStatus()==null) {
            return null;
        }
        try {
            return varFmt.format(fmt.parse(statusJson.getString("datetime")));
        } catch (ParseException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        }
        return null;
    }

    @Override
    public boolean setDateTime(Date dateTime) {
        // Setting the clock is not offered; the caller gets false and the not-supported message.
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public String getPrinterSerial() {
        // fiscalSerial is returned when set. Otherwise the serial comes from the cached status,
        // which is fetched first only if none is cached.
        if (fiscalSerial==null) {
            if (statusJson==null) {
                if (getStatus()==null) {
                    return null;
                }
            }
            try {
                String fisnum=statusJson.getString("fisNum");
                // Keeps the last six characters of fisNum, so a ten-character value gives its
                // final six. A value of six characters or fewer yields 000000.
                fisnum = fisnum.length() > 6 ? fisnum.substring(fisnum.length() - 6, fisnum.length()) : "000000";
                return fisnum;
            } catch (JSONException e) {
                e.printStackTrace();
                lastError=e.getMessage();
            }
            return null;
        }
        return fiscalSerial;
    }

    @Override
    public String getDiagnostic(boolean htmlFormat) {
        if (htmlFormat) {
            return "";
        } else {
            lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
            return null;
        }
    }

    @Override
    public boolean printDiagnostic() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public String getMultiplierDecimalsCurrency(boolean htmlFormat) {
        if (htmlFormat) {
            return "";
        } else {
            lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
            return null;
        }
    }

    @Override
    public String getAdditionalDailyInfo() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getAdditionalPaymentTypes() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public boolean setParameter(String code, String param, String value) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean setAdditionalPaymentType(String value) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean checkAndResolveAndReturnError() {
        // Sends the all-void command and then a payment in mode 3, ignoring both replies. It then
        // clears the local receipt flags and always reports success.
        write(CMD_ALL_VOID, "{}");
        write(CMD_PAYMENT, "{\"mode\":3}");
        nonFiscalReceiptOpen=false;
        fiscalReceiptOpen=false;
        return true;
    }

    @Override
    public boolean advancePaper(String linesNumber) {
        try {
            // Each line is a separate free-line command holding CR LF, so n lines cost n round
            // trips. Zero or a negative count sends nothing and succeeds; a non-numeric count
            // fails with the parse message.
            int lines=Integer.parseInt(linesNumber);
            for (int i=0;i<lines;i++) {
                if (!printNonFiscalText("\r\n")) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            lastError=e.getMessage();
            return false;
        }
        return true;
    }

    @Override
    public String getVatValues(boolean htmlFormat) {
        if (htmlFormat) {
            return "";
        } else {
            lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
            return null;
        }
    }
    @Override
    public boolean setHeaderFooter(String noLines) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean setTaxRegistrationNr(String vat) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean printDuplicateReceipt(String documentNumber) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean closePrinter() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean addWithDrawMoney(BigDecimal value) {
        // Negative amounts are paid out; all others, including zero, are received. The amount is
        // rounded half up to two decimals before its sign is dropped, so -12.345 becomes a PO of
        // 12.35.
        byte br=CMD_RA_PO;
        // {"RA":"100.00"} or {"PO":"100.00"}
        return write(br,
                ((value.compareTo(BigDecimal.ZERO)<0)?"{\"PO\":\"":"{\"RA\":\"")+
                value.setScale(2, BigDecimal.ROUND_HALF_UP).abs().toString()+"\"}")!=null;
    }

    @Override
    public boolean printDailyReport(String reportType) {
        boolean rval=false;
        // Only "2" (x mode key) and "0" (z mode key) print a daily report. Any other type returns
        // false without setting lastError.
        switch (reportType) {
            case "2":
                rval = write(CMD_PRINT_REPORT, "{\"x mode\":\"Daily\"}")!=null;
                break;
            case "0":
                rval = write(CMD_PRINT_REPORT, "{\"z mode\":\"Daily\"}")!=null;
                break;
        }
        return rval;
    }

    @Override
    public boolean printElectronicJournal(boolean daily, boolean asc) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean eraseElectronicJournal() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public String getWithDrawMoney() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getElectronicJournalInfo() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getLastFiscalEntryDate() {
        // Returns null without setting lastError, unlike the other unsupported queries.
        return null;
    }

    @Override
    public String getLastFiscalClosureDetails() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getDailyTotals() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getFreeMemoryFields() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public String getTaxRegistrationNr() {
        // Reuses the cached status, fetching one only if none is cached, and joins its taxPlayer
        // and fisCIF values without a separator.
        if (statusJson==null) {
            if (getStatus()==null) {
                return null;
            }
        }
        try {
            return statusJson.getString("taxPlayer")+statusJson.getString("fisCIF");
        } catch (JSONException e) {
            e.printStackTrace();
            lastError=e.getMessage();
        }
        return null;
    }

    @Override
    public boolean printVatRatesOnPeriod(Date dateFrom, Date dateTo) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean printDetailedFiscalReport(Date dateFrom, Date dateTo) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean printShortFiscalReport(Date dateFrom, Date dateTo) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean printDetailedFiscalReport(int dateFrom, int dateTo) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean printShortFiscalReport(int dateFrom, int dateTo) {
        // Fails without setting lastError, unlike the Date overload.
        return false;
    }

    @Override
    public boolean openNonFiscal() {
        // Sets only a local flag; the device gets no command until text is printed.
        nonFiscalReceiptOpen=true;
        return true;
    }

    @Override
    public boolean openNonFiscal(boolean duplicatePrintType) {
        return openNonFiscal();
    }

    @Override
    public boolean printNonFiscalText(String nonFiscalText) {
        // Non-fiscal text uses the same free-line command as fiscal text, without the paper
        // advance.
        return printFiscalText(nonFiscalText, false);
    }

    @Override
    public boolean closeNonFiscal() {
        nonFiscalReceiptOpen=false;
        return true;
    }

    @Override
    public boolean closeNonFiscal(boolean timeLimit) {
        return closeNonFiscal();
    }

    @Override
    public boolean setNewVatRates() {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public ArrayList<File> downloadANAF(Date dateFrom, Date dateTo, String type) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public ArrayList<File> downloadANAF(int dateFrom, int dateTo, String type) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public boolean loadLogo(Bitmap bmp) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    public boolean printPluReport(boolean z_report, int pluStart, int pluEnd) {
        // Builds the PLU report request with both bounds as strings, under the z or x mode key
        // chosen by z_report.
        return write(CMD_PRINT_REPORT, "{\""+(z_report?"z":"x")+" mode\":\"Plu\",\"from\":\""+String.valueOf(pluStart)+"\",\"to\":\""+String.valueOf(pluEnd)+"\"}")!=null;
    }

    public boolean printSpecialReport(boolean z_report, int report_type) {
        String command;
        // Report types 0..4 map to the device report names. Any other value returns false without
        // setting lastError.
        switch (report_type) {
            case 0:
                command="Daily";
                break;
            case 1:
                command="CurrClerk";
                break;
            case 2:
                command="Time";
                break;
            case 3:
                command="Depart";
                break;
            case 4:
                command="Group";
                break;
            default:
                return false;
        }
        return write(CMD_PRINT_REPORT, "{\""+(z_report?"z":"x")+" mode\":\""+command+"\"}")!=null;
    }

    @Override
    public boolean printSpecialReport(String settings) {
        boolean z_report, plu_report=false;
        int report_type=-1;
        int pluStart=-1, pluEnd=-1;
        // settings is comma-separated. Three or more fields mean a PLU report: start, end and a Z
        // flag, where 1 means Z. Otherwise the first field is a 1-based report number and an
        // optional second field is the Z flag. So "3,1" gives type 2, the Time report, as Z, and
        // "10,20,1" gives a Z PLU report for 10..20. Non-numeric fields, including an empty
        // settings string, set the bad-parameters message.
        String[] slist=settings.split(",");
        try {
            if (slist.length>2) {
                pluStart=Integer.parseInt(slist[0]);
                pluEnd=Integer.parseInt(slist[1]);
                z_report=slist.length>1 && Integer.parseInt(slist[2])==1;
                report_type=5;
                plu_report=true;
            } else {
                report_type=Integer.parseInt(slist[0])-1;
                z_report=slist.length>1 && Integer.parseInt(slist[1])==1;
            }
        } catch (NumberFormatException e) {
            lastError=TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_parametri_incorecti);
            return false;
        }
        // Because && binds tighter than ||, the first test reads report_type < 0 || (report_type >
        // 4 && pluEnd < 0). It rejects "0,1", and also "6" or any higher number, since the short
        // form leaves pluEnd at -1. The second test rejects a PLU range with a negative bound,
        // such as "-5,20,0".
        if (!(report_type< 0 || report_type>4 && pluEnd<0) &&
                (!(report_type==5 && (pluStart<0 || pluEnd<0)))) {
            return plu_report?printPluReport(z_report, pluStart, pluEnd):printSpecialReport(z_report, report_type);
        }
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_parametri_incorecti);
        return false;
    }

    @Override
    public boolean printFiscalBarcode(char barcodeType, String barcodeText) {
        lastError=TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public String getCmdSeparator() {
        return "";
    }

    @Override
    public String getDateTimeFormat() {
        // This is the same pattern that getDateTime parses from the status reply.
        return "dd/MM/yy HH-mm-ss";
    }

    @Override
    public int getLastCmdErrorCode() {
        // Always 0; device error codes reach the caller only through lastError.
        return 0;
    }

    @Override
    public String getShiftLenght() {
        return null;
    }

    @Override
    public boolean start() {
        // Opens nothing; the reader thread starts on the first readData.
        return true;
    }

    @Override
    public void stop() {
        // Clearing mOpen ends the reader loop the next time it checks the flag, but a read already
        // blocked must return first. Nulling readerThread lets the next readData start a new
        // thread, which sets mOpen true again.
        mOpen=false;
        readerThread=null;
    }
}

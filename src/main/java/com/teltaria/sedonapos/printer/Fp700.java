/*
 * Drives a fiscal printer over a pair of byte streams by wrapping each command in a framed packet,
 * sending it and blocking until a background reader thread collects the reply. start() launches
 * the reader; every public operation then joins its fields with tabs and goes through
 * writeCommand, which builds the frame, waits on a shared monitor, and checks the reply's length,
 * sequence byte and checksum before extracting the payload and six status bytes. The reader and
 * the calling thread share the receive buffer and a set of flags that writeCommand resets before
 * each send, so commands must not overlap. Failures leave a numeric code and a localized message
 * in fields that callers read afterwards, and the status bytes from the last accepted reply back
 * the status* queries. Higher-level routines chain commands for receipts, reports, logo upload,
 * and a chunked base64 export of XML files to disk.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.MonochromeBmp;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance is bound to one controller and one stream pair held in final fields. After stop()
 * closes those streams, a later start() reads from the same closed streams.
 */
public class Fp700 implements FiscalPrinter {

    /**
     * Discount type codes sent as the fifth field of a sale line by printFiscalItem. A positive
     * amount from the caller selects a surcharge code and a negative one a discount code; 0 goes
     * out when no discount is given.
     */
    public final static int DISCOUNT_TYPE_NO_DISCOUNT = 0;
    public final static int DISCOUNT_TYPE_SURCHARGE_PERCENT = 1;
    public final static int DISCOUNT_TYPE_DISCOUNT_PERCENT = 2;
    public final static int DISCOUNT_TYPE_SURCHARGE_VALUE = 3;
    public final static int DISCOUNT_TYPE_DISCOUNT_VALUE = 4;

    /**
     * Barcode type characters. They are the first field of the barcode command and the explicit
     * type in a text tag. printBarcode checks length and digits for each of these five; any other
     * character is sent unchecked.
     */
    public static final char BARCODE_EAN8 = '1';
    public static final char BARCODE_EAN13 = '2';
    public static final char BARCODE_CODE128 = '3';
    public static final char BARCODE_QRCODE = '4';
    public static final char BARCODE_CODE2OF5 = '5';

    public final static int NONFISCAL_TEXT_ALINGMENT_LEFT = 0;
    public final static int NONFISCAL_TEXT_ALINGMENT_CENTER = 1;
    public final static int NONFISCAL_TEXT_ALINGMENT_RIGHT = 2;

    /**
     * Field separator for every command. Callers join their fields with it, writeCommand appends
     * one more after the data, and replies are split on it. Two fields A and B therefore travel as
     * A, tab, B, tab.
     */
    private final String separator = "\t";

    /**
     * Opens every outgoing frame. On input, the reader starts a new frame when it sees this byte
     * while no frame is open.
     */
    private final byte BYTE_BEG = 1;
    /**
     * Marks the start of the status area in a reply. writeCommand takes its last occurrence,
     * copies the six bytes after it into statusBytes, and ends the payload one character before
     * it.
     */
    private final byte BYTE_SEP;

    {
        BYTE_SEP = 4;
    }

    /**
     * Written after the data and before the four checksum characters; it is part of the
     * checksummed range on both send and receive.
     */
    private final byte BYTE_END = 5;
    /**
     * Last byte of every frame. On input it ends collection, clears reading and wakes the waiting
     * caller.
     */
    private final byte BYTE_TER = 3;

    /**
     * Received outside a frame, it ends the wait, and writeCommand then fails with code -7.
     */
    private final byte BYTE_NAK = 21;
    /**
     * Received outside a frame, it restarts the wait so the caller waits another full readTimeout.
     */
    private final byte BYTE_SYN = 22;
    private final byte BYTE_BLK = 23;
    private final byte BYTE_SER = 24;
    private final int CMD_DISPLAY_CLEAR = 0x21; // Display: Clear
    private final int CMD_GET_SET_PARAMETERS = 0xFF; // Set/get Parameters
    private final int CMD_DISPLAY_SHOW_UPPER_LINE = 0x2F; // Display: Show upper line
    private final int CMD_DISPLAY_SHOW_LOWER_LINE = 0x23; // Display: Show lower line
    private final int CMD_NONFISCAL_OPEN = 0x26; // Non-Fiscal Operations: Open
    private final int CMD_NONFISCAL_CLOSE = 0x27; // Non-Fiscal Operations: Close
    private final int CMD_NONFISCAL_TEXT = 0x2A; // Non-Fiscal Operations: Print Text
    private final int CMD_SET_GET_HEADER = 0x2B; // Set/get header (fiscal, nonfisc)
    private final int CMD_ADVANCE_PAPER = 0x2C; // Advance Paper
    private final int CMD_MOD_CONNECTION_PC = 0x2D; // Modify connection to PC
    private final int CMD_CUT_PAPER = 0x2E; // Cut Paper
    private final int CMD_FISCAL_OPEN = 0x30; // Fiscal Operations: Open
    private final int CMD_FISCAL_SALE = 0x31; // Fiscal Operations: Print Sale
    private final int CMD_GET_ACTIVE_VAT_RATES = 0x32; // Get active VAT rates values
    private final int CMD_FISCAL_SUBTOTAL = 0x33; // Fiscal Operations: Print Subtotal
    private final int CMD_FISCAL_PAY = 0x35; // Fiscal Operations: Print Payment
    private final int CMD_FISCAL_FREE_TEXT = 0x36; // Fiscal Operations: Print free text in fiscal receipt
    private final int CMD_FISCAL_CLOSE = 0x38; // Fiscal Operations: Close receipt
    private final int CMD_FISCAL_ITEM_SALE = 0x3A; // Fiscal Operations: Print item
    private final int CMD_FISCAL_CANCEL = 0x3C; // Cancel Fiscal Receipt
    private final int CMD_SET_DATE_HOUR = 0x3D; // Set date and hour
    private final int CMD_INFO_DATE_HOUR = 0x3E; // Information regarding date and hour
    private final int CMD_INFO_LAST_FISCAL_ENTRY = 0x40; // Information regarding last fiscal entry
    private final int CMD_INFO_DAILY_TAXES = 0x41; // Information regarding daily taxes
    private final int CMD_FISCAL_MEMORY_FIELDS_NO = 0x44; // Report for the number of available fields in the fiscal memory
    private final int CMD_FISCAL_REPORTS = 0x45; // Fiscal Reports X and Z
    private final int CMD_FISCAL_CASH = 0x46; // Overview of cash
    private final int CMD_PRINT_DIAG = 0x47; // Print Diagnostic Information
    private final int CMD_FISCALISATION = 0x48;
    private final int CMD_STAMP_OPERATIONS = 0x7F;
    /**
     * Used by both downloadANAF overloads with sub-commands in the data. 0 plus a range or a file
     * name selects what to export. 1 starts the export or fetches the next chunk until the printer
     * answers with error code 100003.
     */
    private final int CMD_EXPORT_XML = 0x80;
    private final int CMD_INFO_STATUS = 0x4A; // Information regarding current status
    private final int CMD_INFO_FISCAL_TRANSACTION = 0x4C; // Information regarding fiscal transaction status
    private final int CMD_PLAY_SOUND = 0x50; // Play Sound
    private final int CMD_SET_VAT_RATES = 0x53; // Set VAT rates values
    private final int CMD_PRINT_BARCODE = 0x54; // Print barcode
    private final int CMD_FISCAL_LAST_DATE = 0x56; // Read the date of the last fiscal entry in the fiscal memory
    private final int CMD_ITEM_GROUP_INFO = 0x57; // Information regarding item group
    private final int CMD_DEPARTMENT_INFO = 0x58; // Information regarding department
    private final int CMD_FISCAL_MEMORY_TEST = 0x59; // Make a fiscal memory test
    private final int CMD_INFO_DIAG = 0x5A; // Diagnostic information
    private final int CMD_SET_SERIAL_COUNTRY_FISCAL_MEMORY_NUMBER = 0x5B; // Set serial number, country code and fiscal memory number
    private final int CMD_PRINT_SEPARATOR_LINE = 0x5C; // Print separator line
    private final int CMD_FISCAL_MEMORY_REPORT_BY_DATE = 0x5E; // Fiscal memory report by date
    private final int CMD_FISCAL_MEMORY_REPORT_BY_Z = 0x5F; // Fiscal memory report by Z report
    private final int CMD_INFO_TAX_REGISTRATION_NUMBER = 0x63; // Information regarding tax registration number
    private final int CMD_READ_ERROR = 0x64; // Read error
    private final int CMD_SET_OPERATOR_PASS = 0x65; // Set operator password
    private final int CMD_INFO_CURRENT_RECEIPT = 0x67; // Information regarding current receipt
    private final int CMD_PRINT_OPERATOR_REPORT = 0x69; // Print operator report
    private final int CMD_DRAWER_OPEN = 0x6A; // Cash Drawer Open
    private final int CMD_SET_PLU_ITEMS = 0x6B; // Set PLU items
    private final int CMD_INFO_DAILY_ADITIONAL = 0x6E; // Information regarding other daily amounts
    private final int CMD_PLU_REPORT = 0x6F; // PLU Report
    private final int CMD_INFO_OPERATOR_DATA = 0x70; // Information regarding operator's data
    private final int CMD_READ_FM = 0x74; // Read FM - Fiscal Memory
    private final int CMD_DEVICE_INFO = 0x7B; // Information about the device (printer)
    private final int CMD_SEARCH_DOCUMENT = 0x7C; // Search document
    private final int CMD_INFO_EJ = 0x7D;
    private final int CMD_SWITCH_PRINTER_MODE = 0x95; // Switch printer mode
    /**
     * The logo upload sends this command with START, then base64 pieces of the image, then STOPP
     * and finally UPDATE.
     */
    private final int CMD_LOAD_LOGO = 0xCA; // Loading the logo image on the printer
    private final int CMD_LOAD_STAMP = 0xCB;
    private final int CMD_SERVICE_OPERATIONS = 0xFD;

    /**
     * Holds one incoming frame from BYTE_BEG through BYTE_TER inclusive. The reader thread fills
     * it, and writeCommand reads it after the wait ends: index 5 is the sequence byte, data starts
     * at 10, and the last five positions are the checksum characters and the terminator.
     */
    private final ByteArrayList receiveList;
    private final FiscalPrinterController printerController;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Scratch buffer used only by the reader thread; each read takes up to 256 bytes.
     */
    private final byte[] readBuffer = new byte[256];
    /**
     * The six bytes that follow BYTE_SEP in the last reply that passed the sequence and checksum
     * checks. Replies rejected before that point leave the previous values in place, so every
     * status* method describes the most recent accepted reply.
     */
    private final byte[] statusBytes = new byte[6];
    // Sequence byte, kept within the range [32 (0x20), 127 (0x7F)]
    private int sequenceNumber = 0;
    /**
     * Localized text for the last failure. Every failure overwrites it and success does not clear
     * it, so it means something only right after a call reported failure.
     */
    private String lastErrorMessage;
    /**
     * Payload kept by the last command whose method chose to store it. Several methods set it to
     * null on success instead, and failures leave it unchanged. getPrinterSerial, setNewVatRates
     * and checkAndResolveAndReturnError read it right after the call that set it.
     */
    private String lastData;
    /**
     * Code of the last failed writeCommand. -5 means a general-error status bit; -6 an oversized
     * packet or a write failure; -7 an encoding problem, a NAK, a sequence or checksum mismatch,
     * or an unparsable error field; -8 a timeout or a short reply. Any other value is the
     * printer's error number negated. Success does not reset it, so the export helpers set it to 0
     * themselves before looping on it.
     */
    private int lastCmdErrorCode;
    /**
     * Keeps the reader loop running; stop() clears it. The loop checks it only between reads.
     */
    private boolean mActive;
    /**
     * Boxed flags shared with the reader thread. They start as null and get their first values
     * from clearReadData, which writeCommand calls before it raises reading. The reader inspects
     * them only while reading is true, so unboxing always finds a value.
     */
    private Boolean receiveBlock;
    private Boolean nackReceived;
    private Boolean resetTimeout;
    private Boolean signaled;
    private int readTimeout;
    /**
     * Raised by writeCommand just before sending, lowered by the reader when a frame or a NAK
     * ends, and lowered when waitForReading returns. The reader ignores all input while it is
     * false.
     */
    private volatile boolean reading;
    /**
     * Monitor the caller waits on in waitForReading and the reader notifies through stopReading.
     */
    private final Object waitCondition = new Object();
    /**
     * start() checks it so that a live reader is reused instead of a second one being started.
     */
    private Thread readerThread;
    /**
     * Monitor used once per start: start() waits on it and the reader notifies it when it begins
     * its loop.
     */
    private final Object startCondition = new Object();
    /**
     * Built on first use by getErrorsMap and kept for the life of the instance.
     */
    private SparseIntArray errorsMap;
    /**
     * Upper bound for the name and description lines of a sale. Text longer than this is cut to
     * one character less, that is 71 characters.
     */
    private int maxFiscalTextLength = 72;

    /**
     * Builds on first use a table from the positive printer error code to a string resource id.
     * SparseIntArray.get returns 0 for a missing key, and writeCommand then formats the bare
     * number into a generic unknown-error message. The keys are appended in ascending order, which
     * is the order SparseIntArray.append handles without searching.
     */
    private SparseIntArray getErrorsMap() {
        if (errorsMap == null) {
            errorsMap = new SparseIntArray();
            errorsMap.append(100001, R.string.printer_fp700_err_100001);
            errorsMap.append(100002, R.string.printer_fp700_err_100002);
            errorsMap.append(100003, R.string.printer_fp700_err_100003);
            errorsMap.append(100004, R.string.printer_fp700_err_100004);
            errorsMap.append(100005, R.string.printer_fp700_err_100005);
            errorsMap.append(100006, R.string.printer_fp700_err_100006);
            errorsMap.append(100007, R.string.printer_fp700_err_100007);
            errorsMap.append(100100, R.string.printer_fp700_err_100100);
            errorsMap.append(100101, R.string.printer_fp700_err_100101);
            errorsMap.append(100102, R.string.printer_fp700_err_100102);
            errorsMap.append(100103, R.string.printer_fp700_err_100103);
            errorsMap.append(100104, R.string.printer_fp700_err_100104);
            errorsMap.append(100105, R.string.printer_fp700_err_100105);
            errorsMap.append(100106, R.string.printer_fp700_err_100106);
            errorsMap.append(100107, R.string.printer_fp700_err_100107);
            errorsMap.append(100108, R.string.printer_fp700_err_100108);
            errorsMap.append(100109, R.string.printer_fp700_err_100109);
            errorsMap.append(100110, R.string.printer_fp700_err_100110);
            errorsMap.append(100111, R.string.printer_fp700_err_100111);
            errorsMap.append(100112, R.string.printer_fp700_err_100112);
            errorsMap.append(100113, R.string.printer_fp700_err_100113);
            errorsMap.append(100114, R.string.printer_fp700_err_100114);
            errorsMap.append(100115, R.string.printer_fp700_err_100115);
            errorsMap.append(100116, R.string.printer_fp700_err_100116);
            errorsMap.append(100400, R.string.printer_fp700_err_100400);
            errorsMap.append(100401, R.string.printer_fp700_err_100401);
            errorsMap.append(100402, R.string.printer_fp700_err_100402);
            errorsMap.append(100403, R.string.printer_fp700_err_100403);
            errorsMap.append(100404, R.string.printer_fp700_err_100404);
            errorsMap.append(100405, R.string.printer_fp700_err_100405);
            errorsMap.append(100406, R.string.printer_fp700_err_100406);
            errorsMap.append(100407, R.string.printer_fp700_err_100407);
            errorsMap.append(100414, R.string.printer_fp700_err_100414);
            errorsMap.append(100500, R.string.printer_fp700_err_100500);
            errorsMap.append(100501, R.string.printer_fp700_err_100501);
            errorsMap.append(100502, R.string.printer_fp700_err_100502);
            errorsMap.append(100503, R.string.printer_fp700_err_100503);
            errorsMap.append(100504, R.string.printer_fp700_err_100504);
            errorsMap.append(100505, R.string.printer_fp700_err_100505);
            errorsMap.append(100506, R.string.printer_fp700_err_100506);
            errorsMap.append(100507, R.string.printer_fp700_err_100507);
            errorsMap.append(100508, R.string.printer_fp700_err_100508);
            errorsMap.append(100509, R.string.printer_fp700_err_100509);
            errorsMap.append(101000, R.string.printer_fp700_err_101000);
            errorsMap.append(101001, R.string.printer_fp700_err_101001);
            errorsMap.append(101003, R.string.printer_fp700_err_101003);
            errorsMap.append(101004, R.string.printer_fp700_err_101004);
            errorsMap.append(101005, R.string.printer_fp700_err_101005);
            errorsMap.append(101006, R.string.printer_fp700_err_101006);
            errorsMap.append(101007, R.string.printer_fp700_err_101007);
            errorsMap.append(101008, R.string.printer_fp700_err_101008);
            errorsMap.append(101009, R.string.printer_fp700_err_101009);
            errorsMap.append(101010, R.string.printer_fp700_err_101010);
            errorsMap.append(101011, R.string.printer_fp700_err_101011);
            errorsMap.append(101012, R.string.printer_fp700_err_101012);
            errorsMap.append(101013, R.string.printer_fp700_err_101013);
            errorsMap.append(101014, R.string.printer_fp700_err_101014);
            errorsMap.append(101500, R.string.printer_fp700_err_101500);
            errorsMap.append(102000, R.string.printer_fp700_err_102000);
            errorsMap.append(102001, R.string.printer_fp700_err_102001);
            errorsMap.append(102002, R.string.printer_fp700_err_102002);
            errorsMap.append(102003, R.string.printer_fp700_err_102003);
            errorsMap.append(102004, R.string.printer_fp700_err_102004);
            errorsMap.append(102005, R.string.printer_fp700_err_102005);
            errorsMap.append(102006, R.string.printer_fp700_err_102006);
            errorsMap.append(102007, R.string.printer_fp700_err_102007);
            errorsMap.append(102008, R.string.printer_fp700_err_102008);
            errorsMap.append(102009, R.string.printer_fp700_err_102009);
            errorsMap.append(102010, R.string.printer_fp700_err_102010);
            errorsMap.append(103000, R.string.printer_fp700_err_103000);
            errorsMap.append(103001, R.string.printer_fp700_err_103001);
            errorsMap.append(103002, R.string.printer_fp700_err_103002);
            errorsMap.append(103003, R.string.printer_fp700_err_103003);
            errorsMap.append(103004, R.string.printer_fp700_err_103004);
            errorsMap.append(103005, R.string.printer_fp700_err_103005);
            errorsMap.append(103006, R.string.printer_fp700_err_103006);
            errorsMap.append(103007, R.string.printer_fp700_err_103007);
            errorsMap.append(103008, R.string.printer_fp700_err_103008);
            errorsMap.append(104000, R.string.printer_fp700_err_104000);
            errorsMap.append(104001, R.string.printer_fp700_err_104001);
            errorsMap.append(104002, R.string.printer_fp700_err_104002);
            errorsMap.append(104003, R.string.printer_fp700_err_104003);
            errorsMap.append(104004, R.string.printer_fp700_err_104004);
            errorsMap.append(104005, R.string.printer_fp700_err_104005);
            errorsMap.append(104006, R.string.printer_fp700_err_104006);
            errorsMap.append(104007, R.string.printer_fp700_err_104007);
            errorsMap.append(104008, R.string.printer_fp700_err_104008);
            errorsMap.append(104009, R.string.printer_fp700_err_104009);
            errorsMap.append(104010, R.string.printer_fp700_err_104010);
            errorsMap.append(105000, R.string.printer_fp700_err_105000);
            errorsMap.append(105001, R.string.printer_fp700_err_105001);
            errorsMap.append(105002, R.string.printer_fp700_err_105002);
            errorsMap.append(105003, R.string.printer_fp700_err_105003);
            errorsMap.append(105004, R.string.printer_fp700_err_105004);
            errorsMap.append(105005, R.string.printer_fp700_err_105005);
            errorsMap.append(105006, R.string.printer_fp700_err_105006);
            errorsMap.append(105007, R.string.printer_fp700_err_105007);
            errorsMap.append(105008, R.string.printer_fp700_err_105008);
            errorsMap.append(105009, R.string.printer_fp700_err_105009);
            errorsMap.append(105010, R.string.printer_fp700_err_105010);
            errorsMap.append(105011, R.string.printer_fp700_err_105011);
            errorsMap.append(105012, R.string.printer_fp700_err_105012);
            errorsMap.append(106000, R.string.printer_fp700_err_106000);
            errorsMap.append(106001, R.string.printer_fp700_err_106001);
            errorsMap.append(106002, R.string.printer_fp700_err_106002);
            errorsMap.append(106003, R.string.printer_fp700_err_106003);
            errorsMap.append(106004, R.string.printer_fp700_err_106004);
            errorsMap.append(107001, R.string.printer_fp700_err_107001);
            errorsMap.append(107002, R.string.printer_fp700_err_107002);
            errorsMap.append(107003, R.string.printer_fp700_err_107003);
            errorsMap.append(107004, R.string.printer_fp700_err_107004);
            errorsMap.append(107005, R.string.printer_fp700_err_107005);
            errorsMap.append(107006, R.string.printer_fp700_err_107006);
            errorsMap.append(107007, R.string.printer_fp700_err_107007);
            errorsMap.append(109981, R.string.printer_fp700_err_109981);
            errorsMap.append(109982, R.string.printer_fp700_err_109982);
            errorsMap.append(109983, R.string.printer_fp700_err_109983);
            errorsMap.append(109984, R.string.printer_fp700_err_109984);
            errorsMap.append(109985, R.string.printer_fp700_err_109985);
            errorsMap.append(110000, R.string.printer_fp700_err_110000);
            errorsMap.append(110001, R.string.printer_fp700_err_110001);
            errorsMap.append(110002, R.string.printer_fp700_err_110002);
            errorsMap.append(110003, R.string.printer_fp700_err_110003);
            errorsMap.append(110004, R.string.printer_fp700_err_110004);
            errorsMap.append(110005, R.string.printer_fp700_err_110005);
            errorsMap.append(110006, R.string.printer_fp700_err_110006);
            errorsMap.append(110010, R.string.printer_fp700_err_110010);
            errorsMap.append(110011, R.string.printer_fp700_err_110011);
            errorsMap.append(110012, R.string.printer_fp700_err_110012);
            errorsMap.append(110013, R.string.printer_fp700_err_110013);
            errorsMap.append(110014, R.string.printer_fp700_err_110014);
            errorsMap.append(110021, R.string.printer_fp700_err_110021);
            errorsMap.append(110022, R.string.printer_fp700_err_110022);
            errorsMap.append(110023, R.string.printer_fp700_err_110023);
            errorsMap.append(110024, R.string.printer_fp700_err_110024);
            errorsMap.append(110025, R.string.printer_fp700_err_110025);
            errorsMap.append(110100, R.string.printer_fp700_err_110100);
            errorsMap.append(110101, R.string.printer_fp700_err_110101);
            errorsMap.append(110102, R.string.printer_fp700_err_110102);
            errorsMap.append(110103, R.string.printer_fp700_err_110103);
            errorsMap.append(110104, R.string.printer_fp700_err_110104);
            errorsMap.append(110105, R.string.printer_fp700_err_110105);
            errorsMap.append(110106, R.string.printer_fp700_err_110106);
            errorsMap.append(110107, R.string.printer_fp700_err_110107);
            errorsMap.append(110108, R.string.printer_fp700_err_110108);
            errorsMap.append(110109, R.string.printer_fp700_err_110109);
            errorsMap.append(110110, R.string.printer_fp700_err_110110);
            errorsMap.append(110111, R.string.printer_fp700_err_110111);
            errorsMap.append(110200, R.string.printer_fp700_err_110200);
            errorsMap.append(110201, R.string.printer_fp700_err_110201);
            errorsMap.append(110202, R.string.printer_fp700_err_110202);
            errorsMap.append(110203, R.string.printer_fp700_err_110203);
            errorsMap.append(110204, R.string.printer_fp700_err_110204);
            errorsMap.append(110205, R.string.printer_fp700_err_110205);
            errorsMap.append(110206, R.string.printer_fp700_err_110206);
            errorsMap.append(110207, R.string.printer_fp700_err_110207);
            errorsMap.append(110208, R.string.printer_fp700_err_110208);
            errorsMap.append(110209, R.string.printer_fp700_err_110209);
            errorsMap.append(110210, R.string.printer_fp700_err_110210);
            errorsMap.append(110211, R.string.printer_fp700_err_110211);
            errorsMap.append(110212, R.string.printer_fp700_err_110212);
            errorsMap.append(110213, R.string.printer_fp700_err_110213);
            errorsMap.append(110214, R.string.printer_fp700_err_110214);
            errorsMap.append(110215, R.string.printer_fp700_err_110215);
            errorsMap.append(110216, R.string.printer_fp700_err_110216);
            errorsMap.append(110217, R.string.printer_fp700_err_110217);
            errorsMap.append(110218, R.string.printer_fp700_err_110218);
            errorsMap.append(110219, R.string.printer_fp700_err_110219);
            errorsMap.append(110220, R.string.printer_fp700_err_110220);
            errorsMap.append(110221, R.string.printer_fp700_err_110221);
            errorsMap.append(110222, R.string.printer_fp700_err_110222);
            errorsMap.append(110223, R.string.printer_fp700_err_110223);
            errorsMap.append(110224, R.string.printer_fp700_err_110224);
            errorsMap.append(110300, R.string.printer_fp700_err_110300);
            errorsMap.append(110301, R.string.printer_fp700_err_110301);
            errorsMap.append(110400, R.string.printer_fp700_err_110400);
            errorsMap.append(110401, R.string.printer_fp700_err_110401);
            errorsMap.append(110402, R.string.printer_fp700_err_110402);
            errorsMap.append(110500, R.string.printer_fp700_err_110500);
            errorsMap.append(110501, R.string.printer_fp700_err_110501);
            errorsMap.append(110502, R.string.printer_fp700_err_110502);
            errorsMap.append(110503, R.string.printer_fp700_err_110503);
            errorsMap.append(110504, R.string.printer_fp700_err_110504);
            errorsMap.append(110505, R.string.printer_fp700_err_110505);
            errorsMap.append(110506, R.string.printer_fp700_err_110506);
            errorsMap.append(110507, R.string.printer_fp700_err_110507);
            errorsMap.append(110508, R.string.printer_fp700_err_110508);
            errorsMap.append(110509, R.string.printer_fp700_err_110509);
            errorsMap.append(110510, R.string.printer_fp700_err_110510);
            errorsMap.append(110511, R.string.printer_fp700_err_110511);
            errorsMap.append(110601, R.string.printer_fp700_err_110601);
            errorsMap.append(110700, R.string.printer_fp700_err_110700);
            errorsMap.append(110701, R.string.printer_fp700_err_110701);
            errorsMap.append(110702, R.string.printer_fp700_err_110702);
            errorsMap.append(110703, R.string.printer_fp700_err_110703);
            errorsMap.append(110704, R.string.printer_fp700_err_110704);
            errorsMap.append(110705, R.string.printer_fp700_err_110705);
            errorsMap.append(110706, R.string.printer_fp700_err_110706);
            errorsMap.append(110800, R.string.printer_fp700_err_110800);
            errorsMap.append(110801, R.string.printer_fp700_err_110801);
            errorsMap.append(110802, R.string.printer_fp700_err_110802);
            errorsMap.append(110803, R.string.printer_fp700_err_110803);
            errorsMap.append(110804, R.string.printer_fp700_err_110804);
            errorsMap.append(110805, R.string.printer_fp700_err_110805);
            errorsMap.append(110806, R.string.printer_fp700_err_110806);
            errorsMap.append(110807, R.string.printer_fp700_err_110807);
            errorsMap.append(110808, R.string.printer_fp700_err_110808);
            errorsMap.append(110809, R.string.printer_fp700_err_110809);
            errorsMap.append(110810, R.string.printer_fp700_err_110810);
            errorsMap.append(110811, R.string.printer_fp700_err_110811);
            errorsMap.append(110812, R.string.printer_fp700_err_110812);
            errorsMap.append(110813, R.string.printer_fp700_err_110813);
            errorsMap.append(110814, R.string.printer_fp700_err_110814);
            errorsMap.append(110815, R.string.printer_fp700_err_110815);
            errorsMap.append(110854, R.string.printer_fp700_err_110854);
            errorsMap.append(110855, R.string.printer_fp700_err_110855);
            errorsMap.append(111000, R.string.printer_fp700_err_111000);
            errorsMap.append(111001, R.string.printer_fp700_err_111001);
            errorsMap.append(111002, R.string.printer_fp700_err_111002);
            errorsMap.append(111003, R.string.printer_fp700_err_111003);
            errorsMap.append(111004, R.string.printer_fp700_err_111004);
            errorsMap.append(111005, R.string.printer_fp700_err_111005);
            errorsMap.append(111006, R.string.printer_fp700_err_111006);
            errorsMap.append(111007, R.string.printer_fp700_err_111007);
            errorsMap.append(111008, R.string.printer_fp700_err_111008);
            errorsMap.append(111009, R.string.printer_fp700_err_111009);
            errorsMap.append(111010, R.string.printer_fp700_err_111010);
            errorsMap.append(111011, R.string.printer_fp700_err_111011);
            errorsMap.append(111012, R.string.printer_fp700_err_111012);
            errorsMap.append(111013, R.string.printer_fp700_err_111013);
            errorsMap.append(111014, R.string.printer_fp700_err_111014);
            errorsMap.append(111015, R.string.printer_fp700_err_111015);
            errorsMap.append(111016, R.string.printer_fp700_err_111016);
            errorsMap.append(111017, R.string.printer_fp700_err_111017);
            errorsMap.append(111018, R.string.printer_fp700_err_111018);
            errorsMap.append(111019, R.string.printer_fp700_err_111019);
            errorsMap.append(111020, R.string.printer_fp700_err_111020);
            errorsMap.append(111021, R.string.printer_fp700_err_111021);
            errorsMap.append(111022, R.string.printer_fp700_err_111022);
            errorsMap.append(111023, R.string.printer_fp700_err_111023);
            errorsMap.append(111024, R.string.printer_fp700_err_111024);
            errorsMap.append(111025, R.string.printer_fp700_err_111025);
            errorsMap.append(111026, R.string.printer_fp700_err_111026);
            errorsMap.append(111027, R.string.printer_fp700_err_111027);
            errorsMap.append(111028, R.string.printer_fp700_err_111028);
            errorsMap.append(111029, R.string.printer_fp700_err_111029);
            errorsMap.append(111030, R.string.printer_fp700_err_111030);
            errorsMap.append(111031, R.string.printer_fp700_err_111031);
            errorsMap.append(111032, R.string.printer_fp700_err_111032);
            errorsMap.append(111033, R.string.printer_fp700_err_111033);
            errorsMap.append(111034, R.string.printer_fp700_err_111034);
            errorsMap.append(111035, R.string.printer_fp700_err_111035);
            errorsMap.append(111036, R.string.printer_fp700_err_111036);
            errorsMap.append(111040, R.string.printer_fp700_err_111040);
            errorsMap.append(111041, R.string.printer_fp700_err_111041);
            errorsMap.append(111042, R.string.printer_fp700_err_111042);
            errorsMap.append(111043, R.string.printer_fp700_err_111043);
            errorsMap.append(111044, R.string.printer_fp700_err_111044);
            errorsMap.append(111045, R.string.printer_fp700_err_111045);
            errorsMap.append(111046, R.string.printer_fp700_err_111046);
            errorsMap.append(111047, R.string.printer_fp700_err_111047);
            errorsMap.append(111048, R.string.printer_fp700_err_111048);
            errorsMap.append(111049, R.string.printer_fp700_err_111049);
            errorsMap.append(111050, R.string.printer_fp700_err_111050);
            errorsMap.append(111051, R.string.printer_fp700_err_111051);
            errorsMap.append(111052, R.string.printer_fp700_err_111052);
            errorsMap.append(111053, R.string.printer_fp700_err_111053);
            errorsMap.append(111054, R.string.printer_fp700_err_111054);
            errorsMap.append(111055, R.string.printer_fp700_err_111055);
            errorsMap.append(111056, R.string.printer_fp700_err_111056);
            errorsMap.append(111057, R.string.printer_fp700_err_111057);
            errorsMap.append(111058, R.string.printer_fp700_err_111058);
            errorsMap.append(111059, R.string.printer_fp700_err_111059);
            errorsMap.append(111060, R.string.printer_fp700_err_111060);
            errorsMap.append(111061, R.string.printer_fp700_err_111061);
            errorsMap.append(111062, R.string.printer_fp700_err_111062);
            errorsMap.append(111063, R.string.printer_fp700_err_111063);
            errorsMap.append(111064, R.string.printer_fp700_err_111064);
            errorsMap.append(111065, R.string.printer_fp700_err_111065);
            errorsMap.append(111066, R.string.printer_fp700_err_111066);
            errorsMap.append(111067, R.string.printer_fp700_err_111067);
            errorsMap.append(111068, R.string.printer_fp700_err_111068);
            errorsMap.append(111069, R.string.printer_fp700_err_111069);
            errorsMap.append(111070, R.string.printer_fp700_err_111070);
            errorsMap.append(111071, R.string.printer_fp700_err_111071);
            errorsMap.append(111072, R.string.printer_fp700_err_111072);
            errorsMap.append(111073, R.string.printer_fp700_err_111073);
            errorsMap.append(111074, R.string.printer_fp700_err_111074);
            errorsMap.append(111075, R.string.printer_fp700_err_111075);
            errorsMap.append(111076, R.string.printer_fp700_err_111076);
            errorsMap.append(111080, R.string.printer_fp700_err_111080);
            errorsMap.append(111081, R.string.printer_fp700_err_111081);
            errorsMap.append(111082, R.string.printer_fp700_err_111082);
            errorsMap.append(111083, R.string.printer_fp700_err_111083);
            errorsMap.append(111084, R.string.printer_fp700_err_111084);
            errorsMap.append(111085, R.string.printer_fp700_err_111085);
            errorsMap.append(111086, R.string.printer_fp700_err_111086);
            errorsMap.append(111089, R.string.printer_fp700_err_111089);
            errorsMap.append(111090, R.string.printer_fp700_err_111090);
            errorsMap.append(111500, R.string.printer_fp700_err_111500);
            errorsMap.append(111501, R.string.printer_fp700_err_111501);
            errorsMap.append(111502, R.string.printer_fp700_err_111502);
            errorsMap.append(111503, R.string.printer_fp700_err_111503);
            errorsMap.append(111504, R.string.printer_fp700_err_111504);
            errorsMap.append(111505, R.string.printer_fp700_err_111505);
            errorsMap.append(111506, R.string.printer_fp700_err_111506);
            errorsMap.append(111507, R.string.printer_fp700_err_111507);
            errorsMap.append(111508, R.string.printer_fp700_err_111508);
            errorsMap.append(111509, R.string.printer_fp700_err_111509);
            errorsMap.append(111510, R.string.printer_fp700_err_111510);
            errorsMap.append(111511, R.string.printer_fp700_err_111511);
            errorsMap.append(111512, R.string.printer_fp700_err_111512);
            errorsMap.append(111514, R.string.printer_fp700_err_111514);
            errorsMap.append(111515, R.string.printer_fp700_err_111515);
            errorsMap.append(111516, R.string.printer_fp700_err_111516);
            errorsMap.append(111518, R.string.printer_fp700_err_111518);
            errorsMap.append(111519, R.string.printer_fp700_err_111519);
            errorsMap.append(111520, R.string.printer_fp700_err_111520);
            errorsMap.append(111521, R.string.printer_fp700_err_111521);
            errorsMap.append(111522, R.string.printer_fp700_err_111522);
            errorsMap.append(111523, R.string.printer_fp700_err_111523);
            errorsMap.append(111524, R.string.printer_fp700_err_111524);
            errorsMap.append(111525, R.string.printer_fp700_err_111525);
            errorsMap.append(111526, R.string.printer_fp700_err_111526);
            errorsMap.append(111527, R.string.printer_fp700_err_111527);
            errorsMap.append(111531, R.string.printer_fp700_err_111531);
            errorsMap.append(111532, R.string.printer_fp700_err_111532);
            errorsMap.append(111533, R.string.printer_fp700_err_111533);
            errorsMap.append(111534, R.string.printer_fp700_err_111534);
            errorsMap.append(111535, R.string.printer_fp700_err_111535);
            errorsMap.append(111536, R.string.printer_fp700_err_111536);
            errorsMap.append(111537, R.string.printer_fp700_err_111537);
            errorsMap.append(111538, R.string.printer_fp700_err_111538);
            errorsMap.append(111539, R.string.printer_fp700_err_111539);
            errorsMap.append(111540, R.string.printer_fp700_err_111540);
            errorsMap.append(111541, R.string.printer_fp700_err_111541);
            errorsMap.append(111542, R.string.printer_fp700_err_111542);
            errorsMap.append(111543, R.string.printer_fp700_err_111543);
            errorsMap.append(111544, R.string.printer_fp700_err_111544);
            errorsMap.append(111545, R.string.printer_fp700_err_111545);
            errorsMap.append(111546, R.string.printer_fp700_err_111546);
            errorsMap.append(111547, R.string.printer_fp700_err_111547);
            errorsMap.append(111548, R.string.printer_fp700_err_111548);
            errorsMap.append(111549, R.string.printer_fp700_err_111549);
            errorsMap.append(111550, R.string.printer_fp700_err_111550);
            errorsMap.append(111551, R.string.printer_fp700_err_111551);
            errorsMap.append(111552, R.string.printer_fp700_err_111552);
            errorsMap.append(111554, R.string.printer_fp700_err_111554);
            errorsMap.append(111555, R.string.printer_fp700_err_111555);
            errorsMap.append(111556, R.string.printer_fp700_err_111556);
            errorsMap.append(111557, R.string.printer_fp700_err_111557);
            errorsMap.append(111558, R.string.printer_fp700_err_111558);
            errorsMap.append(111559, R.string.printer_fp700_err_111559);
            errorsMap.append(111560, R.string.printer_fp700_err_111560);
            errorsMap.append(111561, R.string.printer_fp700_err_111561);
            errorsMap.append(111700, R.string.printer_fp700_err_111700);
            errorsMap.append(111701, R.string.printer_fp700_err_111701);
            errorsMap.append(111702, R.string.printer_fp700_err_111702);
            errorsMap.append(111800, R.string.printer_fp700_err_111800);
            errorsMap.append(111801, R.string.printer_fp700_err_111801);
            errorsMap.append(111802, R.string.printer_fp700_err_111802);
            errorsMap.append(111803, R.string.printer_fp700_err_111803);
            errorsMap.append(111804, R.string.printer_fp700_err_111804);
            errorsMap.append(111805, R.string.printer_fp700_err_111805);
            errorsMap.append(111806, R.string.printer_fp700_err_111806);
            errorsMap.append(111807, R.string.printer_fp700_err_111807);
            errorsMap.append(111808, R.string.printer_fp700_err_111808);
            errorsMap.append(111809, R.string.printer_fp700_err_111809);
            errorsMap.append(111810, R.string.printer_fp700_err_111810);
            errorsMap.append(112000, R.string.printer_fp700_err_112000);
            errorsMap.append(112001, R.string.printer_fp700_err_112001);
            errorsMap.append(112002, R.string.printer_fp700_err_112002);
            errorsMap.append(112003, R.string.printer_fp700_err_112003);
            errorsMap.append(112004, R.string.printer_fp700_err_112004);
            errorsMap.append(112005, R.string.printer_fp700_err_112005);
            errorsMap.append(112006, R.string.printer_fp700_err_112006);
            errorsMap.append(112007, R.string.printer_fp700_err_112007);
            errorsMap.append(112008, R.string.printer_fp700_err_112008);
            errorsMap.append(112100, R.string.printer_fp700_err_112100);
            errorsMap.append(112101, R.string.printer_fp700_err_112101);
            errorsMap.append(112102, R.string.printer_fp700_err_112102);
            errorsMap.append(112103, R.string.printer_fp700_err_112103);
            errorsMap.append(112104, R.string.printer_fp700_err_112104);
            errorsMap.append(112105, R.string.printer_fp700_err_112105);
            errorsMap.append(112106, R.string.printer_fp700_err_112106);
            errorsMap.append(112107, R.string.printer_fp700_err_112107);
            errorsMap.append(112108, R.string.printer_fp700_err_112108);
            errorsMap.append(112109, R.string.printer_fp700_err_112109);
            errorsMap.append(112110, R.string.printer_fp700_err_112110);
            errorsMap.append(112111, R.string.printer_fp700_err_112111);
            errorsMap.append(112112, R.string.printer_fp700_err_112112);
            errorsMap.append(112113, R.string.printer_fp700_err_112113);
            errorsMap.append(112114, R.string.printer_fp700_err_112114);
            errorsMap.append(112115, R.string.printer_fp700_err_112115);
            errorsMap.append(112116, R.string.printer_fp700_err_112116);
            errorsMap.append(112199, R.string.printer_fp700_err_112199);
            errorsMap.append(112200, R.string.printer_fp700_err_112200);
            errorsMap.append(112201, R.string.printer_fp700_err_112201);
            errorsMap.append(112202, R.string.printer_fp700_err_112202);
            errorsMap.append(112203, R.string.printer_fp700_err_112203);
            errorsMap.append(112204, R.string.printer_fp700_err_112204);
            errorsMap.append(112205, R.string.printer_fp700_err_112205);
            errorsMap.append(112206, R.string.printer_fp700_err_112206);
            errorsMap.append(112207, R.string.printer_fp700_err_112207);
            errorsMap.append(112208, R.string.printer_fp700_err_112208);
            errorsMap.append(112209, R.string.printer_fp700_err_112209);
            errorsMap.append(112210, R.string.printer_fp700_err_112210);
            errorsMap.append(112211, R.string.printer_fp700_err_112211);
            errorsMap.append(112212, R.string.printer_fp700_err_112212);
            errorsMap.append(112213, R.string.printer_fp700_err_112213);
            errorsMap.append(112214, R.string.printer_fp700_err_112214);
            errorsMap.append(112215, R.string.printer_fp700_err_112215);
            errorsMap.append(112216, R.string.printer_fp700_err_112216);
            errorsMap.append(112299, R.string.printer_fp700_err_112299);
            errorsMap.append(112900, R.string.printer_fp700_err_112900);
            errorsMap.append(112999, R.string.printer_fp700_err_112999);
            errorsMap.append(113000, R.string.printer_fp700_err_113000);
            errorsMap.append(113001, R.string.printer_fp700_err_113001);
            errorsMap.append(114000, R.string.printer_fp700_err_114000);
            errorsMap.append(114998, R.string.printer_fp700_err_114998);
            errorsMap.append(114999, R.string.printer_fp700_err_114999);
            errorsMap.append(115000, R.string.printer_fp700_err_115000);
            errorsMap.append(115001, R.string.printer_fp700_err_115001);
            errorsMap.append(115002, R.string.printer_fp700_err_115002);
            errorsMap.append(116000, R.string.printer_fp700_err_116000);
            errorsMap.append(117999, R.string.printer_fp700_err_117999);
            errorsMap.append(118000, R.string.printer_fp700_err_118000);
            errorsMap.append(118001, R.string.printer_fp700_err_118001);
            errorsMap.append(118002, R.string.printer_fp700_err_118002);
            errorsMap.append(118003, R.string.printer_fp700_err_118003);
            errorsMap.append(118004, R.string.printer_fp700_err_118004);
            errorsMap.append(118005, R.string.printer_fp700_err_118005);
            errorsMap.append(118006, R.string.printer_fp700_err_118006);
            errorsMap.append(118007, R.string.printer_fp700_err_118007);
            errorsMap.append(170000, R.string.printer_fp700_err_170000);
            errorsMap.append(170001, R.string.printer_fp700_err_170001);
            errorsMap.append(170002, R.string.printer_fp700_err_170002);
            errorsMap.append(170003, R.string.printer_fp700_err_170003);
            errorsMap.append(170004, R.string.printer_fp700_err_170004);
            errorsMap.append(170005, R.string.printer_fp700_err_170005);
        }
        return errorsMap;
    }

    // Starts from a random value, then wraps from 127 back to 32 (' ')
    private byte getSequence() {
        // On the first call a random start in 32..126 is chosen and then incremented, so the first
        // frame carries 33..127. Each later call adds one, and 127 is followed by 32. writeCommand
        // compares the stored field with byte 5 of the reply, so this must be called exactly once
        // per sent frame.
        if (sequenceNumber == 0) {
            sequenceNumber = new Random().nextInt(95) + ((int) ' ');
        }
        sequenceNumber++;
        if (sequenceNumber > 127) {
            sequenceNumber = (int) ' ';
        }
        return (byte) sequenceNumber;
    }

    /**
     * From here on the streams belong to this object, and stop() closes both. Nothing is read
     * until start() launches the reader thread.
     */
    public Fp700(FiscalPrinterController printerController, InputStream inputStream, OutputStream outputStream) {
        this.printerController = printerController;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        receiveList = new ByteArrayList();
        // The controller's value is multiplied by 3000 and passed to Object.wait as milliseconds.
        // A setting of 2 gives 6000 ms per waiting round.
        readTimeout = printerController.getReadTimeout() * 3000;
    }

    /**
     * Starts the reader and blocks for up to one second. The reader sleeps one second before
     * notifying, so start() normally returns after about a second either way. An interrupt during
     * the wait returns false with the reader already running. While an earlier reader is still
     * alive, it returns true without starting another.
     */
    @Override
    public boolean start() {
        // If there is a thread already running then there is no need to start
        // another one
        if (readerThread != null && readerThread.isAlive()) {
            return true;
        }
        // Must be set before the thread starts, because the reader loop exits as soon as it sees
        // false.
        mActive = true;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readData();
            }
        }, "FMP10 reader");
        readerThread.start();
        // Don't start sending messages until the reading is established
        synchronized (startCondition) {
            try {
                startCondition.wait(1000);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Body of the reader thread. While mActive holds, it reads raw bytes and, only when a command
     * is waiting, runs them through a small state machine. Outside a frame it reacts to BYTE_BEG,
     * BYTE_SYN and BYTE_NAK and ignores every other byte; inside a frame it appends every byte
     * until BYTE_TER. End of stream or an interrupt reports the printer as disconnected to the
     * controller and ends the thread.
     */
    private void readData() {
        int r;
        try {
            // Wait for the reading to be established
            Thread.sleep(1000);
            synchronized (startCondition) {
                // Wakes start(). If start() has already stopped waiting after its own one-second
                // limit, this notify has no waiter and does nothing.
                startCondition.notify();
            }
            while (mActive) {
                // Read data from stream
                r = inputStream.read(readBuffer, 0, 256);
                // If -1 then there is nothing more to read and the end of the
                // stream is reached
                if (r == -1) {
                    throw new IOException("The end of the stream is reached");
                }
                // Ignore data while no command is waiting for a response
                if (!reading) {
                    // Bytes that arrive while no command waits, such as a reply that comes after a
                    // timeout, are dropped here and never mix into the next command's frame.
                    continue;
                }
                for (int i = 0; i < r; i++) {
                    byte b = readBuffer[i];
                    // Inside a frame every byte is stored, including bytes that would mean NAK or
                    // SYN outside one, until the terminator arrives.
                    if (receiveBlock) {
                        receiveList.add(b);
                        // If we receive block termination
                        if (b == BYTE_TER) {
                            /* Say that we finished receiving */
                            resetTimeout = false;
                            signaled = true;
                            reading = false;
                            stopReading();
                            // Stops scanning this read, so any bytes after the terminator in the
                            // same buffer are discarded. reading is now false, so later reads are
                            // ignored until the next command.
                            break;
                        }
                    } else if (b == BYTE_BEG) {
                        // Indicate that we started receiving block
                        receiveList.clear();
                        // The stored BYTE_BEG keeps the indices in writeCommand counting from it:
                        // sequence byte at 5, data from 10.
                        receiveList.add(b);
                        receiveBlock = true;
                    } else if (b == BYTE_SYN) {
                        // Extends the caller's wait instead of ending it; see resetTimeout and
                        // waitForReading.
                        resetTimeout();
                    } else if (b == BYTE_NAK) {
                        // Indicate that we received NACK
                        nackReceived = true;
                        // Marks the command as finished without a frame; writeCommand turns this
                        // into a -7 failure.
                        signaled = true;
                        reading = false;
                        stopReading();
                    }
                }
            }
        } catch (IOException e) {
            printerController.setPrinterDisconnected();
        } catch (InterruptedException e) {
            e.printStackTrace();
            printerController.setPrinterDisconnected();
        }
    }

    /**
     * Blocks the caller until the reader signals or readTimeout passes. Each SYN sets resetTimeout
     * and notifies, so the loop waits another full readTimeout, and a printer that keeps sending
     * SYN keeps the caller waiting. If the reply already arrived before this point, reading is
     * false and no wait happens at all.
     */
    private boolean waitForReading() {
        // Set only so the loop is entered once; each round clears it before waiting.
        resetTimeout = true;
        // If resetTimeout() was called then we will wait again for readTimeout
        while (resetTimeout) {
            resetTimeout = false;
            synchronized (waitCondition) {
                try {
                    // reading is checked while holding the monitor. If the reader finishes after
                    // this check, its notify needs the same monitor and so comes after the wait
                    // has begun, and the wakeup is not lost.
                    if (reading) {
                        waitCondition.wait(readTimeout);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        // After the timeout expires, ignore all remaining messages
        reading = false;
        // The reader sets signaled at a frame end, at a NAK and also at every SYN through
        // stopReading. It stays false only when none of these bytes came before the timeout.
        return signaled;
    }

    /**
     * Runs on the reader thread. It sets signaled and notifies under the monitor the caller waits
     * on, so the caller either sees reading already false or is woken by this notify.
     */
    private void stopReading() {
        synchronized (waitCondition) {
            // Signal that reading is finished
            signaled = true;
            waitCondition.notify();
        }
    }

    /**
     * The flag is raised before the notify so the woken caller loops and waits again instead of
     * returning.
     */
    private void resetTimeout() {
        resetTimeout = true;
        stopReading();
    }

    /**
     * Clears mActive and closes both streams, ignoring close failures. A read already blocked in
     * the reader can only end through the stream; if that read then fails, the reader reports a
     * disconnect to the controller.
     */
    @Override
    public final synchronized void stop() {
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

    @Override
    /** Returneaza caracterul separator pentru comenzi
     */
    public String getCmdSeparator() {
        return separator;
    }

    /**
     * Reads the VAT table and turns fields 1 to 6 into six flags: '1' for a rate not above the
     * 100.01 threshold and '0' for one above it. A field of 19.00 gives '1'. Fields 0, 7 and 8 are
     * not used, but the reply must have exactly nine fields, or null is returned with the raw
     * reply appended to the invalid-response message.
     */
    @Override
    public char[] getActiveVats() {
        String vatValues = getVatValues(true);
        if (vatValues == null) {
            return null;
        }
        String[] vatRates = vatValues.split(separator);
        if (vatRates.length != 9) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + vatValues;
            return null;
        }
        char[] result = new char[6];
        BigDecimal nonActive = new BigDecimal(100.01);
        // Threshold and fields are compared with compareTo, so scale does not matter: 5 and 5.00
        // give the same flag.
        for (int i = 1; i < 7; i++) {
            result[i - 1] = new BigDecimal(vatRates[i]).compareTo(nonActive) > 0 ? '0' : '1';
        }
        return result;
    }

    /**
     * Codifica octetul in patru caractere ASCII, fiecare jumatate de octet pornind de la '0' (0x30)
     */
    private byte[] calculateLength(byte i) {
        // The two leading characters are always '0'. A frame with 5 data bytes gives 32+10+5 = 47
        // = 0x2F, encoded as '0','0','2','?' because 15 + 0x30 is '?'. The mask on the next line
        // keeps values above 127 positive, so the 254 reached at the 212-byte limit encodes as
        // '0','0','?','>'.
        byte[] result = {'0', '0', 0, 0};
        // Most significant bits
        int aux = i & 0xff;
        result[2] = (byte) ((aux >> 4) + 0x30);
        // Least significant bits
        result[3] = (byte) ((aux & 15) + 0x30);
        return result;
    }

    /**
     * Uses the same nibble encoding for the command code: CMD_FISCAL_SALE, 0x31, becomes
     * '0','0','3','1', and CMD_GET_SET_PARAMETERS, 0xFF, becomes '0','0','?','?'. Only two nibbles
     * are encoded, which covers every command code in this class, since the largest is 0xFF.
     */
    private byte[] generateCommand(int command) {
        byte[] result = {'0', '0', 0, 0};
        // Most significant bits
        result[2] = (byte) ((command >> 4) + 0x30);
        // Least significant bits
        result[3] = (byte) ((command & 15) + 0x30);
        return result;
    }

    /**
     * Trimite comanda catre imprimanta si returneaza datele din raspuns
     *
     * @param command codul comenzii
     * @param data    parametrii comenzii sau null
     * @return datele din raspuns sau null in caz de eroare
     */
    public String writeCommand(int command, String data) {
        // Clear the previous response
        clearReadData();
        // 256 bytes hold the largest frame: 10 header bytes, up to 212 data bytes, BYTE_END, four
        // checksum characters and BYTE_TER make at most 228.
        byte[] sendBuffer = new byte[256];
        // Send data length
        int dataLen = 0;
        if (data != null) {
            // The appended separator counts toward dataLen, so callers have 211 characters for
            // their own fields. Null data sends a frame with no data bytes and no separator.
            data += separator;
            // Characters and bytes are counted as equal because US-ASCII encodes each char as one
            // byte; chars outside that set become a replacement byte rather than changing the
            // length.
            dataLen = data.length();
        }
        // Maximum data length accepted in a packet
        if (dataLen > 212) {
            // This check runs before the sequence number is taken, so a rejected packet does not
            // consume a sequence value.
            lastCmdErrorCode = -6;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_packet_exceeds_length_limit);
            return null;
        }
        sendBuffer[0] = BYTE_BEG;
        // Sequential number starting from 32(0x20) to 127(0x7F)
        sendBuffer[5] = getSequence();
        // Bytes 6 to 9 carry the command code. Bytes 1 to 4 are filled later, once the data length
        // is known.
        byte[] command_bytes = generateCommand(command);
        sendBuffer[6] = command_bytes[0];
        sendBuffer[7] = command_bytes[1];
        sendBuffer[8] = command_bytes[2];
        sendBuffer[9] = command_bytes[3];
        if(data != null) {
            try {
                byte[] data_temp = data.getBytes("US-ASCII");
                // Data starts at offset 10, right after the sequence byte and the command code.
                System.arraycopy(data_temp, 0, sendBuffer, 10, data_temp.length);
            } catch (UnsupportedEncodingException e) {
                lastCmdErrorCode = -7;
                lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_invalid_characters_received);
                return null;
            }
        }
        // 10 header bytes + data, offset by 0x20
        byte c = (byte) (32 + 10 + dataLen);
        // The cast to byte is within range because dataLen is at most 212 here, giving at most
        // 254, which calculateLength reads back as unsigned.
        byte[] lengthBytes = calculateLength(c);
        sendBuffer[1] = lengthBytes[0];
        sendBuffer[2] = lengthBytes[1];
        sendBuffer[3] = lengthBytes[2];
        sendBuffer[4] = lengthBytes[3];
        // Index of the first byte after the data
        int indexRead = 10 + dataLen;
        // Send stop byte
        sendBuffer[indexRead++] = BYTE_END;
        // Sums bytes 1 through BYTE_END as unsigned values, skipping BYTE_BEG, and writes the sum
        // as four characters, one per nibble from bit 15 down, each offset by 0x30. A sum of
        // 0x04C2 gives '0','4','<','2', since 12 + 0x30 is '<'. Bits above 15 are dropped.
        // checkCrc applies the same rule to replies.
        int checkSum = 0;
        for (int i = 1; i < indexRead; i++) {
            checkSum += sendBuffer[i] & 255;
        }
        sendBuffer[indexRead++] = (byte) ((checkSum >> 12 & 15) + 0x30);
        sendBuffer[indexRead++] = (byte) ((checkSum >> 8 & 15) + 0x30);
        sendBuffer[indexRead++] = (byte) ((checkSum >> 4 & 15) + 0x30);
        sendBuffer[indexRead++] = (byte) ((checkSum & 15) + 0x30);
        sendBuffer[indexRead++] = BYTE_TER;
        // Raised just before the write so a fast reply is not dropped by the reader. clearReadData
        // has already reset every flag the reader will touch.
        reading = true;
        try {
            outputStream.write(sendBuffer, 0, indexRead);
            outputStream.flush();
        } catch (IOException e) {
            lastCmdErrorCode = -6;
            lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources()
                    .getString(R.string.fmp10_write_error), e.getMessage());
            return null;
        }
        // A timeout leaves whatever partial frame the reader collected; the next command clears
        // it.
        if (!waitForReading()) {
            lastCmdErrorCode = -8;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_read_timeout);
            return null;
        }
        // A NAK ends the command before any length or checksum test, and statusBytes keep their
        // previous values.
        if (nackReceived) {
            lastCmdErrorCode = -7;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_nak_received);
            return null;
        }
        // Minimum length for the response
        if (receiveList.size() < 17) {
            // Shorter replies are rejected here, before the later steps index fixed positions such
            // as the sequence byte and the checksum area.
            lastCmdErrorCode = -8;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_invalid_response_length);
            return null;
        }
        // Check for sequence number
        if (receiveList.get(5) != sequenceNumber) {
            // A reply whose byte 5 differs from the sequence just sent fails with -7. That
            // happens, for example, when the reply belongs to an earlier command.
            lastCmdErrorCode = -7;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_invalid_response_sequence);
            return null;
        }
        // Check CRC
        if (!checkCrc()) {
            // A checksum mismatch also leaves statusBytes unchanged, because they are copied only
            // after this test.
            lastCmdErrorCode = -7;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_invalid_response_crc);
            return null;
        }
        // Decoded with the platform default charset. The index arithmetic below treats positions
        // in this string and in receiveList as the same.
        String message = new String(receiveList.getContents());
        // The first tab ends the leading error field of the payload, which begins at position 10.
        int tabIndex = message.indexOf(separator);
        // Searched from the end, so a BYTE_SEP value occurring inside the payload does not move
        // the status area.
        int lastIndex = message.lastIndexOf(BYTE_SEP);
        // Copy status bytes
        indexRead = lastIndex;
        // Status bytes are copied before the error tests, so status* methods reflect this reply
        // even when it reports an error.
        for (int i = 0; i < 6; i++) {
            statusBytes[i] = receiveList.get(indexRead++ + 1);
        }
        // Check general error
        if (message.charAt(10) == '-') {
            // Get the real value of errorCode
            int errorCode;
            try {
                // For a payload starting with -111024 and a tab, position 10 holds '-', the
                // characters from 11 up to the tab parse to 111024, and lastCmdErrorCode becomes
                // -111024. The export loops stop on the same rule when the value is -100003.
                errorCode = Integer.parseInt(message.substring(11, tabIndex));
                int stringRes = getErrorsMap().get(errorCode);
                if (stringRes == 0) {
                    lastErrorMessage = String.format(TeltariaPosApp.getContext().getResources()
                            .getString(R.string.printer_fp700_err_unknown), errorCode);
                } else {
                    lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(stringRes);
                }
                // The message was chosen from the table above. A code missing from the table gets
                // the generic text with the number formatted in.
                lastCmdErrorCode = -errorCode;
            } catch (NumberFormatException e) {
                lastCmdErrorCode = -7;
                lastErrorMessage = e.getMessage();
            }
            // Any negative error field fails the command here, before the general-error bits are
            // considered.
            return null;
        }
        // In case of general errors
        if (statusGeneralErrorType1() || statusGeneralErrorType2()) {
            // A non-negative error field can still fail with -5 when either general-error bit is
            // set in the status bytes.
            lastCmdErrorCode = -5;
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_command_error);
            return null;
        }
        // The data ends with a separator placed before BYTE_SEP
        if (lastIndex - 1 > tabIndex + 1) {
            // For a payload of 0, tab, 12, tab, 34, tab followed by BYTE_SEP, the result is 12,
            // tab, 34. With only 0 and a tab before BYTE_SEP, lastIndex - 1 equals tabIndex, so
            // the empty string is returned.
            return message.substring(tabIndex + 1, lastIndex - 1);
        } else {
            return "";
        }
    }

    /**
     * Se verifica cu cele 4 octeti la final
     */
    private boolean checkCrc() {
        // The reply is expected to end with BYTE_END, four checksum characters and BYTE_TER. The
        // sum therefore covers positions 1 through size-6, and the characters sit at size-5 to
        // size-2. A 20-byte reply sums positions 1 to 14 and compares positions 15 to 18.
        int read = receiveList.size();
        int checkSum = 0;
        // Calculate the checkSum
        for (int i = 1; i <= read - 6; i++) {
            checkSum += receiveList.get(i) & 255;
        }
        int i = read - 5;
        // Compare it with the received checkSum
        if (receiveList.get(i++) != (byte) ((checkSum >> 12 & 15) + 0x30)) {
            return false;
        }
        if (receiveList.get(i++) != (byte) ((checkSum >> 8 & 15) + 0x30)) {
            return false;
        }
        if (receiveList.get(i++) != (byte) ((checkSum >> 4 & 15) + 0x30)) {
            return false;
        }
        return receiveList.get(i) == (byte) ((checkSum & 15) + 0x30);
    }

    /**
     * Se reinitializeaza variabilele controlerului
     */
    private void clearReadData() {
        // Must run before reading is raised, because it also gives the boxed flags their first
        // values. With receiveBlock false, the reader waits for BYTE_BEG before collecting
        // anything.
        receiveList.clear();
        receiveBlock = false;
        nackReceived = false;
        signaled = false;
    }

    /**
     * Returns the same field as getLastErrorMessage.
     */
    @Override
    public String getUserErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Valid only right after the method that stored it; see the field for which methods clear it.
     */
    @Override
    public String getLastData() {
        return lastData;
    }

    /**
     * Stale after a successful command, since writeCommand sets it only on failure.
     */
    @Override
    public int getLastCmdErrorCode() {
        return lastCmdErrorCode;
    }

    /**
     * Reads only statusBytes and sends nothing, so it describes the last accepted reply. Messages
     * are concatenated in a fixed order, with a newline only after the low-battery one.
     * statusRamCleared, statusFiscalMemoryReadError and statusFiscalMemoryReadOnly always return
     * false in this class, so their messages never appear.
     */
    @Override
    public String getErrorFromStatus() {
        StringBuilder strBuilder = new StringBuilder();
        if (statusGeneralErrorType1()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_eroare_generala));
        }
        if (statusGeneralErrorType2()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_eroare_generala_memorie_fiscala));
        }
        if (statusLowBattery()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_warning_24_hours));
            strBuilder.append('\n');
        }
        if (statusRamCleared()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_ram_reset));
        }
        if (statusCommandNotAllowed()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_comanda_nu_este_acceptata));
        }
        if (statusFieldOverflow()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_overflow));
        }
        if (statusFiscalMemoryFull()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_memorie_fiscala_plina));
        }
        if (statusFiscalMemoryReadError()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_eroare_citire_memorie_fiscala));
        }
        if (statusFiscalMemoryReadOnly()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_memorie_fiscala_read_only));
        }
        if (statusFiscalMemoryWriteError()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_eroare_scriere_memorie_fiscala));
        }
        if (statusInvalidCommand()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_comanda_invalida));
        }
        if (statusOutOfPaper()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_lipsa_hartie));
        }
        if (statusPrinterClockNotSet()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.controller_warning_ceas_nesetat));
        }
        if (statusPrintingHeadFailure()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_eroare_mecanism_printare));
        }
        if (statusSyntaxError()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_eroare_sintaxa));
        }
        return strBuilder.toString();
    }

    /**
     * Each warning ends with a newline, and the title line goes in front only when at least one
     * applies, so an all-clear status yields an empty string.
     */
    @Override
    public String getWarningFromStatus() {
        StringBuilder strBuilder = new StringBuilder();
        if (statusFiscalReceiptOpened()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_warning_fiscal_ticket_opened));
            strBuilder.append('\n');
        }
        if (statusNonFiscalReceiptOpened()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_warning_nonfiscal_ticket_opened));
            strBuilder.append('\n');
        }
        if (statusFiscalMemoryNearEnd()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_warning_memory_almost_full));
            strBuilder.append('\n');
        }
        if (statusEKLNearEnd()) {
            strBuilder.append(TeltariaPosApp.getContext().getResources().getString(
                    R.string.fmp10_warning_ekl_almost_full));
            strBuilder.append('\n');
        }
        if (strBuilder.length() != 0) {
            strBuilder.insert(0,
                    TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_title) + "\n"
            );
        }
        return strBuilder.toString();
    }

    /**
     * Each status method tests one bit. Byte 0 provides bits 1 to 64 to this and the next six
     * methods, byte 1 bits 1 to 4, byte 2 bits 1 to 32, byte 4 bits 1 to 32, and byte 5 bits 2, 8
     * and 16. No method reads byte 3.
     */
    @Override
    public boolean statusSyntaxError() {
        return (statusBytes[0] & 1) != 0;
    }

    @Override
    public boolean statusInvalidCommand() {
        return (statusBytes[0] & 2) != 0;
    }

    @Override
    public boolean statusPrinterClockNotSet() {
        return (statusBytes[0] & 4) != 0;
    }

    public boolean statusNoClientDisplay() {
        return (statusBytes[0] & 8) != 0;
    }

    @Override
    public boolean statusPrintingHeadFailure() {
        return (statusBytes[0] & 16) != 0;
    }

    @Override
    public boolean statusGeneralErrorType1() {
        // This bit, together with the one in statusGeneralErrorType2, makes writeCommand fail with
        // -5 even when the payload's error field is not negative.
        return (statusBytes[0] & 32) != 0;
    }

    @Override
    public boolean statusRotatedReceiptOpened() {
        return (statusBytes[0] & 64) != 0;
    }

    @Override
    public boolean statusLowBattery() {
        return (statusBytes[1] & 4) != 0;
    }

    @Override
    public boolean statusCommandNotAllowed() {
        return (statusBytes[1] & 2) != 0;
    }

    @Override
    public boolean statusFieldOverflow() {
        return (statusBytes[1] & 1) != 0;
    }

    @Override
    public boolean statusNonFiscalReceiptOpened() {
        return (statusBytes[2] & 32) != 0;
    }

    @Override
    public boolean statusEKLNearEnd() {

        return (statusBytes[2] & 16) != 0;
    }

    @Override
    public boolean statusFiscalReceiptOpened() {
        return (statusBytes[2] & 8) != 0;
    }

    @Override
    public boolean statusEndOfEKL() {
        return (statusBytes[2] & 4) != 0;
    }

    public boolean statusNearPaperEnd() {
        return (statusBytes[2] & 2) != 0;
    }

    @Override
    public boolean statusOutOfPaper() {
        return (statusBytes[2] & 1) != 0;
    }

    @Override
    public boolean statusGeneralErrorType2() {
        // Checked by writeCommand together with statusGeneralErrorType1; either bit turns the
        // reply into a -5 failure.
        return (statusBytes[4] & 32) != 0;
    }

    @Override
    public boolean statusFiscalMemoryFull() {
        return (statusBytes[4] & 16) != 0;
    }

    @Override
    public boolean statusFiscalMemoryNearEnd() {
        return (statusBytes[4] & 8) != 0;
    }

    @Override
    public boolean statusFMNumberSet() {
        return (statusBytes[4] & 4) != 0;
    }

    @Override
    public boolean statusSerialNumberSet() {
        return (statusBytes[4] & 2) != 0;
    }

    @Override
    public boolean statusFiscalMemoryWriteError() {
        return (statusBytes[4] & 1) != 0;
    }

    @Override
    public boolean statusTaxRatesOk() {
        return (statusBytes[5] & 16) != 0;
    }

    @Override
    public boolean statusPrinterFiscalized() {
        return (statusBytes[5] & 8) != 0;
    }

    @Override
    public boolean statusFiscalMemoryFormated() {
        return (statusBytes[5] & 2) != 0;
    }

    @Override
    public boolean openFiscal(String cashierCode, String cashierPassword,
                              String cashierName, String taxNumber) {
        boolean isExtendedAccess = (taxNumber != null && taxNumber.length() > 0);
        return openFiscal(cashierCode, cashierPassword, cashierName, isExtendedAccess ? "I" : "", isExtendedAccess ? taxNumber : "");
    }

    /**
     * Five fields, with %6$s reusing the separator argument between them; writeCommand adds the
     * trailing one. On success the reply payload is kept in lastData.
     */
    public boolean openFiscal(String cashierCode, String cashierPassword,
                              String cashierName, String accessType, String accessData) {
        String data = String.format(
                Locale.US,
                "%s%6$s%s%6$s%s%6$s%s%6$s%s", cashierCode,
                cashierPassword, cashierName, accessType, accessData,
                getCmdSeparator());
        String resultingData = writeCommand(CMD_FISCAL_OPEN, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Builds one sale line of eight fields: text, VAT code, signed unit price, absolute quantity,
     * discount type, discount rate, vatNo and item code. Newlines are removed from name and
     * description before they are joined. Only the reply status matters; lastData is cleared on
     * success.
     */
    @Override
    public boolean printFiscalItem(String nume, String descriere, BigDecimal cantitate,
                                   BigDecimal pretUnitar, String cotaTva, BigDecimal discountProcent, BigDecimal discountValoare,
                                   int vatNo, String itemCode, BonProdus bonProdus) {
        // Remove new lines and cut the name to max length if necessary
        String name = nume.replace("\n", "");
        // An 80-character name is cut to its first 71 characters, while a name of exactly 72 is
        // kept whole.
        if (name.length() > maxFiscalTextLength) {
            name = name.substring(0, maxFiscalTextLength - 1);
        }

        // Text descriere produs
        String text2 = null;
        if (descriere != null) {
            text2 = descriere.replace("\n", "");
            if (text2.length() > maxFiscalTextLength) {
                text2 = text2.substring(0, maxFiscalTextLength - 1);
            }
        }
        // Concatenam titlul cu descrierea
        if (text2 != null) {
            // The description becomes a second line inside the same field. With both parts at 72
            // characters the field reaches 145, and together with the other seven fields it must
            // still fit the 211-character limit in writeCommand.
            name = String.format("%s\n%s", name, text2);
        }
        // Locale.US symbols keep a dot as decimal separator whatever the device locale, so 3.5 is
        // sent as 3.50 and a quantity of 2 as 2.000.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2 = new DecimalFormat("0.00", dfs);
        DecimalFormat df3 = new DecimalFormat("0.000", dfs);
        int discountRateType = DISCOUNT_TYPE_NO_DISCOUNT;
        String rate = "";
        // A non-zero value discount wins over a percentage, and both are ignored when zero or
        // null. Positive inputs are negated: 2.5 goes out as type 3 with rate -2.50, and -2.5 as
        // type 4 with the same rate. The rate field is thus negative whenever present, and the
        // type carries the direction. Percentages follow the same rule with types 1 and 2.
        if (discountValoare != null && discountValoare.compareTo(BigDecimal.ZERO) != 0) {
            if (discountValoare.compareTo(BigDecimal.ZERO) > 0) {
                discountValoare = discountValoare.negate();
                discountRateType = DISCOUNT_TYPE_SURCHARGE_VALUE;
            } else {
                discountRateType = DISCOUNT_TYPE_DISCOUNT_VALUE;
            }
            rate = df2.format(discountValoare);
        } else if (discountProcent != null
                && discountProcent.compareTo(BigDecimal.ZERO) != 0) {
            if (discountProcent.compareTo(BigDecimal.ZERO) > 0) {
                discountRateType = DISCOUNT_TYPE_SURCHARGE_PERCENT;
                discountProcent = discountProcent.negate();
            } else {
                discountRateType = DISCOUNT_TYPE_DISCOUNT_PERCENT;
            }
            rate = df2.format(discountProcent);
        }
        // Item codes longer than six characters keep their first six. A null itemCode throws
        // NullPointerException here.
        itemCode = (itemCode.length() > 6) ? itemCode.substring(0, 6) : itemCode;
        // The price takes the quantity's sign, and the quantity is sent as an absolute value. A
        // quantity of -2 at 3.5 goes out as price -3.50 and quantity 2.000. A zero quantity sends
        // price 0.00 and quantity 0.000.
        String data = String.format(Locale.US,
                "%s%9$s%s%9$s%s%9$s%s%9$s%d%9$s%s%9$s%d%9$s%s",
                name, cotaTva, df2.format(pretUnitar.multiply(new BigDecimal(cantitate.signum()))),
                df3.format(cantitate.abs()), discountRateType, rate,
                vatNo, itemCode, getCmdSeparator());
        String resultingData = writeCommand(CMD_FISCAL_SALE, data);
        if (resultingData == null) {
            return false;
        }
        // Cleared because the sale reply carries nothing that callers use.
        lastData = null;
        return true;
    }

    /**
     * The amount goes out through BigDecimal.toString without formatting, so its scale is whatever
     * the caller built: 12.5 is sent as 12.5 and a scale-2 value as 12.50.
     */
    @Override
    public boolean printFiscalPayment(String moneyTypeIndex, BigDecimal amount, BonPlata bonPlata) {
        String data = String.format("%s%s%s", moneyTypeIndex, getCmdSeparator(),
                amount.toString());
        String resultingData = writeCommand(CMD_FISCAL_PAY, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Sends payment type 0 with an empty amount field; after writeCommand appends its separator,
     * the data is 0 followed by two tabs. checkAndResolveAndReturnError uses it before closing a
     * receipt.
     */
    public boolean printFiscalPayment() {
        String data = String.format("%c%s", '0', getCmdSeparator());
        String resultingData = writeCommand(CMD_FISCAL_PAY, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * The reply's first three fields are parsed as integers into the receipt: fiscal number, daily
     * report number, and number on the daily report. A non-numeric field throws
     * NumberFormatException, and fewer than three fields throw ArrayIndexOutOfBoundsException. A
     * null bon skips the parsing, as in the recovery path.
     */
    @Override
    public boolean closeFiscal(Bon bon) {
        String resultingData = writeCommand(CMD_FISCAL_CLOSE, null);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        if (bon != null) {
            String[] split = resultingData.split(separator);
            bon.setFiscalNumber(Integer.valueOf(split[0]));
            bon.setDailyReportNumber(Integer.valueOf(split[1]));
            bon.setFiscalNumberOnDailyReport(Integer.valueOf(split[2]));
        }
        return true;
    }

    /**
     * Delegates with all four flags false and alignment 0.
     */
    @Override
    public boolean printFiscalText(String textForPrint, boolean highLow) {
        return printFiscalText(textForPrint, false, false, false, false, 0);
    }

    /**
     * A leading barcode tag is printed and stripped first. If that fails, null comes back and no
     * text is sent. The rest goes out as six fields: text, four flags as 0 or 1, and the alignment
     * number.
     */
    @Override
    public boolean printFiscalText(String textForPrint, boolean highLow, boolean highHigh, boolean lowLow, boolean lowHigh, int alingmentAsInt) {
        textForPrint = printParsedBarcode(textForPrint);
        if (textForPrint == null) {
            return false; //last error is set from printParsedBarcode
        }
        String data = String.format(Locale.US, "%s%7$s%d%7$s%d%7$s%d%7$s%d%7$s%d", textForPrint, highLow ? 1 : 0, highHigh ? 1 : 0,
                lowLow ? 1 : 0, lowHigh ? 1 : 0, alingmentAsInt, getCmdSeparator());
        String resultingData = writeCommand(CMD_FISCAL_FREE_TEXT, data);
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * forInternalUse returns the raw reply before any field check, which
     * checkAndResolveAndReturnError relies on. Otherwise the reply must have exactly seven fields
     * to fill the display text.
     */
    @Override
    public String getStatusFiscalTransaction(boolean forUi, boolean forInternalUse) {
        String resultingData = writeCommand(CMD_INFO_FISCAL_TRANSACTION, null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        if (forInternalUse) {
            return resultingData;
        }
        String[] split = resultingData.split(separator);
        if (split.length != 7) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + resultingData;
            return null;
        } else {
            return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_status_bon_fiscal_curent_detalii_fp700),
                    split[0], split[1], split[2], split[3], split[4],
                    split[5], split[6]);
        }
    }

    /**
     * Uses the same command and seven-field check as getStatusFiscalTransaction and returns field
     * 1 unchanged.
     */
    @Override
    public String getLastPrintedDocumentNumber() {
        String resultingData = writeCommand(CMD_INFO_FISCAL_TRANSACTION, null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        String[] split = resultingData.split(separator);
        if (split.length != 7) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + resultingData;
            return null;
        }
        return split[1];
    }

    /**
     * Returns the raw payload; the status bits of this reply are also left in statusBytes for the
     * status* methods.
     */
    @Override
    public String getStatus() {
        String resultingData = writeCommand(CMD_INFO_STATUS, null);
        if (resultingData == null) {
            return null;
        } else {
            lastData = resultingData;
            return resultingData;
        }
    }

    /**
     * Stores and returns the raw clock text. setNewVatRates parses it from lastData with the
     * pattern from getDateTimeFormat.
     */
    @Override
    public String getDateTime() {
        String resultingData = writeCommand(CMD_INFO_DATE_HOUR, null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        return resultingData;
    }

    /**
     * Uses the same dd-MM-yy HH:mm:ss pattern that getDateTimeFormat reports and setNewVatRates
     * parses.
     */
    @Override
    public boolean setDateTime(Date date) {
        String data = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US).format(date);
        String resultingData = writeCommand(CMD_SET_DATE_HOUR, data);
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Always sends the diagnostic request with option 1.
     */
    @Override
    public String getDiagnostic(boolean b) {
        return getDiagnostic(b, true);
    }

    /**
     * withOption false sends the request with no data. For internal use the raw reply is returned.
     * Otherwise exactly seven fields are expected, and fields 1 to 3 are joined with spaces into
     * one value, so five values reach the format string.
     */
    public String getDiagnostic(boolean forInternalUse, boolean withOption) {
        String resultingData = writeCommand(CMD_INFO_DIAG, withOption ? "1" : null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        if (forInternalUse) {
            return resultingData;
        }
        String[] split = resultingData.split(separator);
        if (split.length != 7) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + resultingData;
            return null;
        }
        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_diagnostic_detalii),
                split[0], split[1] + " " + split[2] + " " + split[3],
                split[4], split[5], split[6]);
    }

    /**
     * Reads lastData rather than the returned string. Both hold the same raw reply, because
     * getDiagnostic(true) returns it unchanged.
     */
    @Override
    public String getPrinterSerial() {
        String diag = getDiagnostic(true);
        if (diag == null) {
            return null;
        }
        String[] split = lastData.split(separator);
        if (split.length != 7) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + lastData;
            return null;
        }
        // A serial field shorter than six characters, an empty one included, is reported as
        // 000000.
        if (split[6].equals("") || split[6].length() < 6) {
            return "000000";
        }
        return split[6];
    }

    @Override
    public boolean printDiagnostic() {
        String resultingData = writeCommand(CMD_PRINT_DIAG, null);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * For internal use it returns the raw VAT table reply. Otherwise it refuses with the
     * not-supported message and sends nothing.
     */
    @Override
    public String getMultiplierDecimalsCurrency(boolean forInternalUse) {
        if (forInternalUse) {
            return getVatValues(true);
        } else {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
            return null;
        }
    }

    /**
     * Five rate fields in the order given. setNewVatRates is the only caller and passes them as
     * two-digit text with two decimals.
     */
    private boolean setVatRates(String norma, String redus, String
            redusDoi, String redusTrei, String ghost) {
        String data = String.format("%s%6$s%s%6$s%s%6$s%s%6$s%s", norma, redus, redusDoi, redusTrei, ghost, getCmdSeparator());
        String resultingData = writeCommand(CMD_SET_VAT_RATES, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Sends option 0 and needs exactly ten fields, all of which go into the display text in order.
     */
    @Override
    public String getAdditionalDailyInfo() {
        String result = writeCommand(CMD_INFO_DAILY_ADITIONAL, "0");
        if (result == null) {
            return null;
        }
        lastData = result;
        String[] split = result.split(separator);
        if (split.length != 10) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + result;
            return null;
        }
        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sumele_zilei_curente_incasari_detalii_fp700),
                split[0], split[1], split[2], split[3], split[4], split[5],
                split[6], split[7], split[8], split[9]);
    }

    /**
     * Calls setParameter with parameter PayNamePgmbl, index 0 and an empty value, then formats the
     * payload that setParameter left in lastData.
     */
    @Override
    public String getAdditionalPaymentTypes() {
        if (!setParameter("PayNamePgmbl", "0", "")) {
            return null;
        }
        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_nume_metoda), lastData);
    }

    /**
     * Names longer than 16 characters keep their first 16. The name then goes out as parameter
     * PayNamePgmbl with index 0.
     */
    @Override
    public boolean setAdditionalPaymentType(String paymentTypeName) {
        String data = paymentTypeName.length() > 16 ? paymentTypeName.substring(0, 16) : paymentTypeName;
        data = String.format("PayNamePgmbl%2$s0%2$s%s", data, getCmdSeparator());
        String resultingData = writeCommand(CMD_GET_SET_PARAMETERS, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Clearing lastData here does not affect checkAndResolveAndReturnError, which has already
     * split the transaction reply before it cancels.
     */
    public boolean cancelFiscalReceipt() {
        String resultingData = writeCommand(CMD_FISCAL_CANCEL, null);
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Recovery routine. It first refreshes statusBytes and lastData with the transaction-status
     * command and returns false if that fails. An open non-fiscal receipt is closed, and the
     * result of the close is returned. When field 0 of the transaction reply is not 0, it tries to
     * cancel the fiscal receipt, and a successful cancel returns true.
     */
    @Override
    public boolean checkAndResolveAndReturnError() {
        if (getStatusFiscalTransaction(true, true) == null) {
            return false;
        }
        if (statusNonFiscalReceiptOpened()) {
            return closeNonFiscal();
        }
        // Split from the transaction-status reply stored just above, since closeNonFiscal was not
        // called on this path.
        String[] split = getLastData().split(separator);
        // status 0 - nu are nimic deschis
        if (split[0].equals("0")) {
            return true;
        } else {
            if (!cancelFiscalReceipt()) {
                // -6 means the cancel could not be sent at all, so no further command is
                // attempted.
                if (lastCmdErrorCode == -6)
                    return false;
                else {
                    // The status bits come from the last accepted reply, normally the refused
                    // cancel. When they report the command as not allowed, the receipt is finished
                    // instead of cancelled. Any other cancel failure falls through to return true.
                    if (statusCommandNotAllowed()) {
                        // Fields 2 and 3 must be integer text once the plus sign is removed: +1500
                        // becomes 1500. When field 3 is at least field 2 the receipt is closed
                        // directly; otherwise the default payment is sent first.
                        int payed = Integer.parseInt(split[2].replace("+", ""));
                        int cached = Integer.parseInt(split[3].replace("+", ""));
                        if (cached >= payed) {
                            return closeFiscal(null);
                        } else {
                            return printFiscalPayment() && closeFiscal(null);
                        }
                    }
                }
            }
            // Reached after a successful cancel and after a refused cancel whose status does not
            // report the command as not allowed.
            return true;
        }
    }

    /**
     * packingString is sent unchanged as the data field; null sends no data.
     */
    @Override
    public boolean advancePaper(String packingString) {
        String resultingData = writeCommand(CMD_ADVANCE_PAPER, packingString);
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * forInternalUse returns the raw reply. Otherwise nine fields are required and fields 1 to 5
     * are formatted, while getActiveVats reads fields 1 to 6 of the same reply.
     */
    @Override
    public String getVatValues(boolean forInternalUse) {
        String message = writeCommand(CMD_GET_ACTIVE_VAT_RATES, null);
        if (message == null) {
            return null;
        }
        lastData = message;
        if (forInternalUse) {
            return message;
        }
        // Get only rates
        String[] split = message.split(separator);
        if (split.length != 9) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + message;
            return null;
        } else {
            return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_info_imprimanta_tva_detalii_fp700),
                    split[1], split[2], split[3], split[4], split[5]);
        }
    }

    @Override
    public boolean setHeaderFooter(String configLine) {
        // h, linie, text
        // f, linie, text
        String[] headerFooter = configLine.split(",", 3);
        if (headerFooter.length != 3) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_parametri_incorecti);
            return false;
        } else if (headerFooter[0].equalsIgnoreCase("h")
                || headerFooter[0].equalsIgnoreCase("header")) {
            return setHeader(headerFooter[1], headerFooter[2]);
        } else if (headerFooter[0].equalsIgnoreCase("f")
                || headerFooter[0].equalsIgnoreCase("footer")) {
            return setParameter("Footer", headerFooter[1], headerFooter[2]);
        } else {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_parametri_incorecti);
            return false;
        }
    }

    /**
     * Sends W, the line and the text as three fields; the line is passed through as text without
     * checks.
     */
    private boolean setHeader(String line, String text) {
        String data = String.format("W%3$s%s%3$s%s", line, text, getCmdSeparator());
        String resultingData = writeCommand(CMD_SET_GET_HEADER, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Same layout as setHeader with R in the first field; the payload is both stored and returned.
     */
    private String getHeader(String line, String text) {
        String data = String.format("R%3$s%s%3$s%s", line, text, getCmdSeparator());
        String resultingData = writeCommand(CMD_SET_GET_HEADER, data);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        return resultingData;
    }

    /**
     * Three fields: name, index, value. Footer, 1 and Thanks travel as Footer, tab, 1, tab,
     * Thanks, tab.
     */
    @Override
    public boolean setParameter(String parameterName, String parameterIndex, String parameterValue) {
        String data = String.format("%s%4$s%s%4$s%s",
                parameterName,
                parameterIndex,
                parameterValue, getCmdSeparator());
        String resultingData = writeCommand(CMD_GET_SET_PARAMETERS, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Sends TAXnumber with index 0 and the given value through the parameter command; the value is
     * not checked or trimmed here.
     */
    @Override
    public boolean setTaxRegistrationNr(String cif) {
        String data = String.format("TAXnumber%2$s0%2$s%s", cif, getCmdSeparator());
        String resultingData = writeCommand(CMD_GET_SET_PARAMETERS, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Refuses without contacting the printer and leaves the not-supported message; closePrinter
     * below does the same.
     */
    @Override
    public boolean printDuplicateReceipt(String hint) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean closePrinter() {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    /**
     * null sends the cash command with no data. Otherwise the sign goes in its own field: -25
     * becomes 1, tab, 25.00, and 25 becomes 0, tab, 25.00. Zero counts as non-negative.
     */
    @Override
    public boolean addWithDrawMoney(BigDecimal amount) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2 = new DecimalFormat("0.00", dfs);
        String resultingData;
        if (amount == null) {
            resultingData = writeCommand(CMD_FISCAL_CASH, null);
        } else {
            char sign = '0';
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                sign = '1';
                amount = amount.negate();
            }
            String data = String.format("%c%s%s", sign, getCmdSeparator(), df2.format(amount));
            resultingData = writeCommand(CMD_FISCAL_CASH, data);
        }
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * "0" selects Z; every other string, 1 or empty included, selects X.
     */
    private String getFiscalReportType(String reportTypeInString) {
        String result;
        switch (reportTypeInString) {
            case "0":
                result = "Z";
                break;
            default:
                result = "X";
        }
        return result;
    }

    /**
     * The single letter from getFiscalReportType is the whole data field.
     */
    @Override
    public boolean printDailyReport(String reportTypeInString) {
        String data = getFiscalReportType(reportTypeInString);
        String resultingData = writeCommand(CMD_FISCAL_REPORTS, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Nothing is sent in either case. A minified request reports success at once, and a full one
     * fails with the not-supported message. eraseElectronicJournal below likewise reports success
     * without sending.
     */
    @Override
    public boolean printElectronicJournal(boolean electronicJournalOrSummary, boolean minified) {
        if (!minified) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
            return false;
        }
        return true;
    }

    @Override
    public boolean eraseElectronicJournal() {
        return true;
    }

    /**
     * Requests the daily amounts with option 5 and expects eight fields, of which fields 1 and 3
     * are shown. Field 3 loses a leading minus, so -150.00 displays as 150.00. A reply of another
     * size returns the invalid-response text as the result instead of null and leaves
     * lastErrorMessage untouched.
     */
    @Override
    public String getWithDrawMoney() {
        String resultingData = writeCommand(CMD_INFO_DAILY_ADITIONAL, "5");
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        String[] split = resultingData.split(separator);
        if (split.length != 8) {
            return TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + resultingData;
        }
        // Show the amount without its sign
        if (split[3].startsWith("-")) {
            split[3] = split[3].substring(1);
        }
        return String.format(
                TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sume_sertar_fp700), split[1], split[3]
        );
    }

    @Override
    public String getElectronicJournalInfo() {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    /**
     * Sends option 1 and needs ten fields. Fields 0 to 5 and field 9 go into the display text;
     * fields 6 to 8 are not shown.
     */
    @Override
    public String getLastFiscalClosureDetails() {
        String resultingData = writeCommand(CMD_INFO_LAST_FISCAL_ENTRY, "1");
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        String[] split = resultingData.split(separator);
        if (split.length != 10) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + resultingData;
            return null;
        }
        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sumele_ultimei_inchideri_detalii_fp700),
                split[0], split[1], split[2], split[3], split[4],
                split[5], split[9]);
    }

    /**
     * Sends option 0 and expects eight fields, showing fields 1 to 6. Like getWithDrawMoney, it
     * returns the invalid-response text as the result when the size differs.
     */
    @Override
    public String getDailyTotals() {
        String resultingData = writeCommand(CMD_INFO_DAILY_TAXES, "0");
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        String[] split = resultingData.split(separator);
        if (split.length != 8) {
            return TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid) + resultingData;
        }
        return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_sumele_zilei_curente_detalii),
                split[1], split[2], split[3], split[4], split[5], split[6]);
    }

    /**
     * Prefixes the raw payload with a localized label and a space; the payload is not split or
     * checked.
     */
    @Override
    public String getFreeMemoryFields() {
        String resultingData = writeCommand(CMD_FISCAL_MEMORY_FIELDS_NO, null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        return TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_numar) + " " + resultingData;
    }

    @Override
    public String getLastFiscalEntryDate() {
        String resultingData = writeCommand(CMD_FISCAL_LAST_DATE, null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        return resultingData;
    }

    @Override
    public String getTaxRegistrationNr() {
        String resultingData = writeCommand(CMD_INFO_TAX_REGISTRATION_NUMBER, null);
        if (resultingData == null) {
            return null;
        }
        lastData = resultingData;
        return resultingData;
    }

    @Override
    public String getShiftLenght() {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return null;
    }

    @Override
    public boolean printVatRatesOnPeriod(Date from, Date to) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    @Override
    public boolean printDetailedFiscalReport(Date from, Date to) {
        return printFiscalReport("1", from, to);
    }

    /**
     * Sends 1 for detailed or 0 for short, followed by both dates as dd-MM-yy; only the day part
     * of each Date is sent.
     */
    private boolean printFiscalReport(String detailedOrSummary, Date from, Date to) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.US);
        String data = String.format("%s%4$s%s%4$s%s", detailedOrSummary,
                sdf.format(from), sdf.format(to), getCmdSeparator());
        String cmdRes = writeCommand(CMD_FISCAL_MEMORY_REPORT_BY_DATE, data);
        if (cmdRes == null) {
            return false;
        }

        lastData = null;
        return true;
    }

    @Override
    public boolean printShortFiscalReport(Date from, Date to) {
        return printFiscalReport("0", from, to);
    }

    @Override
    public boolean printDetailedFiscalReport(int from, int to) {
        return printFiscalReport("1", from, to);
    }

    @Override
    public boolean printShortFiscalReport(int from, int to) {
        return printFiscalReport("0", from, to);
    }

    /**
     * Same first field as the date form, followed by the first and last Z-report numbers as plain
     * integers.
     */
    private boolean printFiscalReport(String detailedOrSummary, int from, int to) {
        String data = String.format(Locale.US, "%s%4$s%d%4$s%d", detailedOrSummary, from, to, getCmdSeparator());
        String resultingData = writeCommand(CMD_FISCAL_MEMORY_REPORT_BY_Z, data);
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Handles a barcode tag only when the text starts with it; anywhere else the text is returned
     * unchanged, as is a tag without a closing brace. Otherwise the tag is removed whether or not
     * a barcode prints. null comes back only when printBarcode fails, with its message already
     * set.
     */
    private String printParsedBarcode(String textForPrint) {
        // Valori posibile
        // {barcode:5996471192673}
        // {barcode:2,5996471192673}
        // {barcode:4,7,text}
        String START_TAG = "{barcode:";
        int startIndex = textForPrint.indexOf(START_TAG, 0);
        int endIndex;
        String barcode = null;
        char barcodeType = '\0';
        int barcodeWidth = 7;
        // The tag is nine characters long, so the content starts at position 9.
        if (startIndex == 0) {
            endIndex = textForPrint.indexOf("}", startIndex);
            if (endIndex > -1) {
                // A comma at position 10 means the character at 9 is an explicit type. It is kept
                // only if the printer type's barcode map contains it; otherwise the type is
                // cleared and nothing prints. In 2,5996471192673, position 9 holds 2 and position
                // 10 the comma.
                if (textForPrint.charAt(startIndex + START_TAG.length() + 1) == ',') {
                    // tipul de barcode este specificat dupa tag
                    barcodeType = textForPrint.substring(startIndex + START_TAG.length(), startIndex + START_TAG.length() + 1)
                            .charAt(0);
                    HashMap<String, Character> barcodesMap = PrinterType.getBarcodesMap(printerController.getPrinterType().type);
                    if (barcodesMap != null && barcodesMap.values().contains(barcodeType)) {
                        // A second comma at position 12 means a one-digit width at 11; a non-digit
                        // there leaves the width at 7. In 4,7,text the width is 7 and the barcode
                        // starts at 13. In 2,5996471192673 position 12 is a digit, so the barcode
                        // starts at 11.
                        if (textForPrint.charAt(startIndex + START_TAG.length() + 3) == ',') {
                            try {
                                barcodeWidth = Integer.parseInt(textForPrint.substring(startIndex + START_TAG.length() + 2, startIndex + START_TAG.length() + 3));
                            } catch (Exception ignored) {
                            }
                            barcode = textForPrint.substring(startIndex + START_TAG.length() + 4, endIndex);
                        } else {
                            barcode = textForPrint.substring(startIndex + START_TAG.length() + 2, endIndex);
                        }
                    } else {
                        barcodeType = '\0';
                    }
                } else {
                    // Without an explicit type the controller's configured type is used. If that
                    // is '\0', barcode stays null, and the check below never reads it because the
                    // first condition already fails.
                    barcodeType = printerController.getBarcodeType();
                    if (barcodeType != '\0') {
                        barcode = textForPrint.substring(startIndex + START_TAG.length(), endIndex);
                    }
                }
                if (barcodeType != '\0' && barcode.length() > 0) {
                    if (!printBarcode(barcodeType, barcode, barcodeWidth)) {
                        return null;
                    }
                }
                // Keeps only the text after the closing brace: a tag followed by Thanks leaves
                // Thanks.
                textForPrint = textForPrint.substring(endIndex + 1, textForPrint.length());
            }
        }
        return textForPrint;
    }

    @Override
    public boolean openNonFiscal() {
        return openNonFiscal(true);
    }

    /**
     * true maps to 0 and false to 1, the same mapping closeNonFiscal uses. The overload without
     * arguments passes true.
     */
    @Override
    public boolean openNonFiscal(boolean openWithooutDuplicate) {
        String data = openWithooutDuplicate ? "0" : "1";
        data = writeCommand(CMD_NONFISCAL_OPEN, data);
        if (data == null) {
            return false;
        }
        lastData = data;
        return true;
    }

    @Override
    public boolean printNonFiscalText(String text) {
        // Cut the text to the maximum data length of a packet, leaving room for the separator
        // that writeCommand appends
        if (text.length() > 211) {
            text = text.substring(0, 211);
        }
        // The 211-character cut happens before the tag is removed, so a leading tag uses up part
        // of that allowance.
        text = printParsedBarcode(text);
        if (text == null) {
            return false; //last error is set from printParsedBarcode
        }
        // Text that consisted only of a tag sends nothing and still counts as success.
        if (text.length() > 0) {
            String data = writeCommand(CMD_NONFISCAL_TEXT, text);
            if (data == null) {
                return false;
            }
            lastData = data;
        }
        return true;
    }

    @Override
    public boolean closeNonFiscal() {
        return closeNonFiscal(true);
    }

    /**
     * Sends 0 or 1 as in openNonFiscal; checkAndResolveAndReturnError calls the default form when
     * a non-fiscal receipt is left open.
     */
    @Override
    public boolean closeNonFiscal(boolean closeWithooutDuplicate) {
        String data = closeWithooutDuplicate ? "0" : "1";
        data = writeCommand(CMD_NONFISCAL_CLOSE, data);
        if (data == null) {
            return false;
        }
        lastData = data;
        return true;
    }

    /**
     * Seteaza cotele TVA 19/9/5/0 daca data imprimantei nu este anterioara datei de referinta
     */
    @Override
    public boolean setNewVatRates() {
        // Reads the printer clock first. The change is refused when that date is unreadable or
        // earlier than the reference date from UserFunctions.getDate, and no rates are sent in
        // either case.
        if (getDateTime() == null) {
            return false;
        }
        Date date;
        SimpleDateFormat inputFormat;
        inputFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US);

        try {
            // Parses lastData with the same dd-MM-yy HH:mm:ss pattern that setDateTime writes.
            date = inputFormat.parse(lastData);
        } catch (ParseException e) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_schimbare_tva_data_invalida);
            return false;
        }
        if (date.before(UserFunctions.getDate(2017, 1, 1, false))) {
            lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_schimbare_tva_perioada);
            return false;
        }
        // The local mapping is replaced only after the printer accepts the five rates, so a
        // refused change leaves the stored mapping as it was.
        if (!setVatRates("19.00", "09.00", "05.00", "00.00", "00.00")) {
            return false;
        }

        // Keys are scaled to two decimals because BigDecimal equals and hashCode depend on scale:
        // 9.00 finds 2, but 9.0 or 9 would not. Indices 1 to 4 follow the order in which the rates
        // were sent.
        HashMap<BigDecimal, String> autoVatRatesMap = new HashMap<>();
        autoVatRatesMap.put(new BigDecimal(19).setScale(2, BigDecimal.ROUND_HALF_UP), "1");
        autoVatRatesMap.put(new BigDecimal(9).setScale(2, BigDecimal.ROUND_HALF_UP), "2");
        autoVatRatesMap.put(new BigDecimal(5).setScale(2, BigDecimal.ROUND_HALF_UP), "3");
        autoVatRatesMap.put(new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP), "4");
        // Replaces the printer type's whole mapping, then saves the printer list through Manager.
        printerController.getPrinterType().coteTvaMap = autoVatRatesMap;
        Manager.getManager().savePrinters();
        return true;
    }

    /**
     * Export in three steps. The range command (0, start date at 00:00:00, end date at 23:59:59)
     * is tried up to getRetryCount()+1 times. Then 1 starts the export, and after each failed 1
     * the range command is resent with the same budget before the next try. A step whose attempts
     * run out returns null. With getRetryCount() of 2, each step makes at most three attempts.
     */
    @Override
    public ArrayList<File> downloadANAF(Date startDate, Date endDate, String
            outputFolder) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.US);
        // tip, data_start, data_stop
        String startAndEndDate = String.format(Locale.US, "0%3$s%s 00:00:00%3$s%s 23:59:59", sdf.format(startDate), sdf.format(endDate), getCmdSeparator());
        // Starts non-null so the variable holds a value if the loops are left through break.
        String result = "";
        // A retry count of 0 still makes one attempt, because the bound is inclusive.
        for (int i = 0; i <= printerController.getRetryCount(); i++) {
            result = writeCommand(CMD_EXPORT_XML, startAndEndDate);
            if (result != null) {
                break;
            } else if (i == printerController.getRetryCount()) {
                return null;
            }
        }

        // start export
        for (int i = 0; i <= printerController.getRetryCount(); i++) {
            // A failure on the last allowed attempt returns before the range is resent again.
            result = writeCommand(CMD_EXPORT_XML, "1");
            if (result != null) {
                break;
            } else if (i==printerController.getRetryCount()) {
                return null;
            }
            // pornim exportul din nou
            for (int n = 0; n <= printerController.getRetryCount(); n++) {
                // The inner loop has its own attempt budget; exhausting it ends the whole export
                // with null.
                result = writeCommand(CMD_EXPORT_XML, startAndEndDate);
                if (result != null) {
                    break;
                } else if (n == printerController.getRetryCount()) {
                    return null;
                }
            }
        }
        // Holds the reply to the starting 1. downloadANAFxmlList does not add it to the collected
        // index data; it begins with a fresh 1.
        lastData = result;
        return downloadANAFxmlList(outputFolder);
    }

    /**
     * Same three steps as the date form, with the range given as first and last record numbers.
     * The range string is rebuilt for every attempt, with the same content each time.
     */
    @Override
    public ArrayList<File> downloadANAF(int from, int to, String eklFolderPath) {
        String startAndEndPage; // tip, bon_start, bon_stop
        for (int i = 0; i <= printerController.getRetryCount(); i++) {
            startAndEndPage = String.format(Locale.US, "0%3$s%d%3$s%d", from, to, getCmdSeparator());
            if (writeCommand(CMD_EXPORT_XML, startAndEndPage) != null) {
                break;
            } else if(i == printerController.getRetryCount()){
                return null;
            }
        }
        String result = "";
        // start export
        for (int i = 0; i <= printerController.getRetryCount(); i++) {
            result = writeCommand(CMD_EXPORT_XML, "1");
            if (result != null) {
                break;
            } else if(i==printerController.getRetryCount()){
                return null;
            }
            // pornim exportul din nou
            for (int n = 0; n <= printerController.getRetryCount(); n++) {
                startAndEndPage = String.format(Locale.US,
                        "0%3$s%d%3$s%d", from, to, getCmdSeparator());
                if (writeCommand(CMD_EXPORT_XML, startAndEndPage) != null) {
                    break;
                }
                // Each failed resend of the range is logged with the controller's last printer
                // error before the attempt count is checked.
                Log.e("FP700", "9 r == null, " + printerController.getLastPrinterError());
                if (n == printerController.getRetryCount()) {
                    return null;
                }
            }
        }
        lastData = result;
        return downloadANAFxmlList(eklFolderPath);
    }

    /**
     * Support methods in XML export
     *
     * @param eklFolderPath folder path as string where the XML files will be saved
     * @return a list containing as separate entries (File) all xmlfiles contained in the order they are returned by printer
     */
    private ArrayList<File> downloadANAFxmlList(String eklFolderPath) {
        // Reads the index of exported files in chunks, one chunk per 1 command, until a reply
        // carries error 100003. The joined chunks are base64 text that decodes to a UTF-8 XML
        // document. Each element named file gives a printer-side name in its first attribute and a
        // local name in its second. Every file is fetched, decoded and written under the folder.
        // The first failure returns null, and files already written stay on disk.
        if (!eklFolderPath.endsWith("/")) {
            eklFolderPath += "/";
        }
        // writeCommand sets this code only on failure, so a -100003 left over from an earlier
        // transfer would otherwise end the loop after its first round.
        lastCmdErrorCode = 0;
        String result;
        int i = 0;
        StringBuilder xmlBuilder = new StringBuilder();
        result = "";
        // Read data until the printer reports that the file is complete
        do {
            // Successful chunks are appended, starting with the harmless empty string. Each null
            // reply increments i, and once i reaches getRetryCount() the next null ends the export
            // with null. Non-null replies do not reset i, so one budget covers the whole index.
            // The reply that sets -100003 also returns null, but it ends the loop and adds
            // nothing.
            if (result == null) {
                if (i >= printerController.getRetryCount()) {
                    return null;
                }
                result = writeCommand(CMD_EXPORT_XML, "1");
                i++;
            } else {
                xmlBuilder.append(result);
                result = writeCommand(CMD_EXPORT_XML, "1");
            }
        } while (lastCmdErrorCode != -100003);
        ArrayList<File> resultList = new ArrayList<>();
        XmlPullParserFactory pullParserFactory;
        try {
            // Base64.DEFAULT decoding accepts the line breaks, if any, that remain in the joined
            // chunks.
            byte[] byteRes = Base64.decode(xmlBuilder.toString(), Base64.DEFAULT);
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(new String(byteRes, "UTF-8")));
            int parserEvent = parser.getEventType();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        // Only start tags named file trigger a download; all other events just
                        // advance the parser.
                        if (parser.getName().equals("file")) {
                            String fileName = parser.getAttributeValue(0);
                            String bytesData = null;
                            // A file is retried only while the last failure was -8, a read timeout
                            // or a too-short reply. Any other failure, or getRetryCount()+1
                            // timeouts, leaves bytesData null and aborts the list.
                            for (i = 0; i <= printerController.getRetryCount(); i++) {
                                bytesData = downloadANAFfile(fileName);
                                if (bytesData != null
                                        || lastCmdErrorCode != -8) {
                                    break;
                                }
                            }
                            if (bytesData == null) {
                                return null;
                            }
                            byte[] rawData = Base64.decode(bytesData, Base64.DEFAULT);
                            File file = new File(eklFolderPath
                                    + parser.getAttributeValue(1));
                            // The local name from the XML is joined to the folder path, and the
                            // file is refused when its resolved path lies outside that folder.
                            if (!isInsideFolder(new File(eklFolderPath), file)) {
                                return null;
                            }
                            if (!saveANAFfile(rawData, file)) {
                                return null;
                            }
                            resultList.add(file);
                        }
                        break;
                    default:
                        break;
                }
                parserEvent = parser.next();
            }
            return resultList;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments. The separator is appended to the
     * base so that a sibling such as /data/ekl2 does not pass as inside /data/ekl. Resolution
     * failures surface as IOException, which downloadANAFxmlList turns into null.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Selects one file with 0 and its name, then sends 1; each of these two steps gets
     * getRetryCount()+1 attempts, and the reply to this first 1 is not kept. Content is then
     * gathered with repeated 1 commands the same way as the file index. The concatenated base64
     * text is returned, or null once the budget for null replies is spent.
     */
    private String downloadANAFfile(String fileName) {
        for (int i = 0; i <= printerController.getRetryCount(); i++) {
            String preparedString = String.format("0%s%s", getCmdSeparator(), fileName);
            if (writeCommand(CMD_EXPORT_XML, preparedString) != null) {
                break;
            } else if(i==printerController.getRetryCount()){
                return null;
            }
        }
        for (int n = 0; n <= printerController.getRetryCount(); n++) {
            if (writeCommand(CMD_EXPORT_XML, "1") != null) {
                break;
            } else if(n==printerController.getRetryCount()){
                return null;
            }
        }
        // Reset for the same reason as in downloadANAFxmlList: the loop ends only on a fresh
        // -100003.
        lastCmdErrorCode = 0;
        StringBuilder xmlFile = new StringBuilder();
        String dataOfAnaf = "";
        int i = 0;
        // Read data until the printer reports that the file is complete
        do {
            if (dataOfAnaf == null) {
                if (i >= printerController.getRetryCount()) {
                    return null;
                }
                dataOfAnaf = writeCommand(CMD_EXPORT_XML, "1");
                i++;
            } else {
                xmlFile.append(dataOfAnaf);
                dataOfAnaf = writeCommand(CMD_EXPORT_XML, "1");
            }
        } while (lastCmdErrorCode != -100003);
        return xmlFile.toString();
    }

    /**
     * Saves the byte array into a file
     *
     * @param rawData
     * @param file
     * @return true if no errors occurred and false otherwise
     */
    private boolean saveANAFfile(byte[] rawData, File file) {

        // Missing parent folders are created first, and a failed mkdirs returns false without
        // writing. The stream is closed in finally, so a failed write does not leave it open.
        // Every IOException becomes false.
        try {
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                return false;
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(rawData);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Uploads a bitmap as the printed logo: START, the monochrome image bytes as base64 without
     * line breaks in 72-character pieces, STOPP, the LogoPrint parameter set to 1, then UPDATE.
     * The first failing step returns false and later steps are skipped. A null bitmap returns
     * false with nothing sent.
     */
    @Override
    public boolean loadLogo(Bitmap logo) {
        if (logo == null) {
            return false;
        }
        if (!startLoadLogo()) {
            return false;
        }
        // Base64.NO_WRAP keeps line breaks out of the text, so each piece carries exactly its
        // share of the encoded image.
        byte[] bytesLogo = new MonochromeBmp(logo).getBytes();
        String logoBase64 = Base64.encodeToString(bytesLogo, Base64.NO_WRAP);
        int start = 0, end = 0;
        while (end < logoBase64.length()) {
            // 200 base64 characters go out as pieces 0-72, 72-144 and 144-200, that is 72, 72 and
            // 56 characters. An empty string sends no piece at all.
            end += 72;
            if (end > logoBase64.length()) {
                end = logoBase64.length();
            }
            if (!loadLogo(logoBase64.substring(start, end))) {
                return false;
            }
            start = end;
        }
        if (!stopLoadLogo()) {
            return false;
        }
        if (!enableLogo(true)) {
            return false;
        }
        if (!restartAfterLoadLogo()) {
            return false;
        }
        // Reached only after UPDATE succeeds; the controller is marked disconnected even though
        // every step worked.
        printerController.setPrinterDisconnected();
        return true;
    }

    @Override
    public boolean printSpecialReport(String reportTypeString) {
        lastErrorMessage = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
        return false;
    }

    /**
     * A '\0' type or an empty barcode reports success without sending. Otherwise width 7 is
     * passed, which only the QR branch of printBarcode uses.
     */
    @Override
    public boolean printFiscalBarcode(char barcodeType, String barcode) {
        if (barcodeType == '\0' || barcode.length() == 0) {
            return true;
        }
        return printBarcode(barcodeType, barcode, 7);
    }

    /**
     * Methods from this point on are support methods for load logo
     *
     * @return true if no error occurs and false otherwise
     */
    private boolean startLoadLogo() {
        // First step of the upload; the reply carries nothing that is kept.
        String resultingData = writeCommand(CMD_LOAD_LOGO, "START");
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Send a part of the logo, already encoded with base64.
     *
     * @param logoPart part of the logo prepared with base64
     * @return true if no error occurs and false otherwise
     */
    private boolean loadLogo(String logoPart) {
        // Sends one base64 piece as the whole data field. writeCommand appends the separator, so a
        // 72-character piece takes 73 of the 212 allowed bytes.
        String resultingData = writeCommand(CMD_LOAD_LOGO, String.format("%s", logoPart));
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Sets whatever the Logo should be printed in the header or not
     *
     * @param printLogo is the logo should be printed
     * @return true if no error occurs and false otherwise
     */
    private boolean enableLogo(boolean printLogo) {
        // Three fields: LogoPrint, index 0, and 1 or 0. Enabling the logo travels as LogoPrint,
        // tab, 0, tab, 1, tab.
        String data = String.format("%s%4$s%c%4$s%c", "LogoPrint", '0', printLogo ? '1' : '0', getCmdSeparator());
        String resultingData = writeCommand(CMD_GET_SET_PARAMETERS, data);
        if (resultingData == null) {
            return false;
        }
        lastData = resultingData;
        return true;
    }

    /**
     * Finishes the `load logo` procedure
     *
     * @return true if no error occurs and false otherwise
     */
    private boolean stopLoadLogo() {
        // Closes the piece sequence before the logo is enabled and UPDATE is sent.
        String resultingData = writeCommand(CMD_LOAD_LOGO, "STOPP");
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Sends the `UPDATE` command after the `load logo` procedure
     *
     * @return true if no error occurs and false otherwise
     */
    private boolean restartAfterLoadLogo() {
        // Last printer command of the upload. After it succeeds, loadLogo marks the controller
        // disconnected.
        String resultingData = writeCommand(CMD_LOAD_LOGO, "UPDATE");
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * Checks the text against the rules of its type before sending. A failed check sets a
     * type-specific message containing the text and returns false without contacting the printer.
     */
    private boolean printBarcode(char barcodeType, String barcode, int barcodeWidth) {
        if (barcodeType == BARCODE_QRCODE) {
            // QR text must be 3 to 279 characters and the width 3 to 10. A 2-character text or a
            // width of 11 fails. Accepted values are sent as type, text and width.
            if (barcode.length() < 3 || barcode.length() > 279 || barcodeWidth < 3 || barcodeWidth > 10) {
                lastErrorMessage = String.format(
                        TeltariaPosApp.getContext().getResources().getString(
                                R.string.printer_fp700_barcode_qrcode_err
                        ), barcode);
                return false;
            }
            String data = String.format(Locale.US, "%c%4$s%s%4$s%d", barcodeType, barcode, barcodeWidth, getCmdSeparator());
            String resultingData = writeCommand(CMD_PRINT_BARCODE, data);
            if (resultingData == null) {
                return false;
            }
            lastData = null;
            return true;
        } else if (barcodeType == BARCODE_EAN8 && (barcode.length() != 8 || !barcode.matches("^[0-9]*$"))) {
            // Exactly 8 characters, all digits. The digit pattern alone would accept an empty
            // string, but the length test rejects it; EAN13 below follows the same rule with 13.
            lastErrorMessage = String.format(
                    TeltariaPosApp.getContext().getResources().getString(
                            R.string.printer_fp700_barcode_ean8_err
                    ), barcode);
            return false;
        } else if (barcodeType == BARCODE_EAN13 && (barcode.length() != 13 || !barcode.matches("^[0-9]*$"))) {
            lastErrorMessage = String.format(
                    TeltariaPosApp.getContext().getResources().getString(
                            R.string.printer_fp700_barcode_ean13_err
                    ), barcode);
            return false;
        } else if (barcodeType == BARCODE_CODE128 && (barcode.length() < 3 || barcode.length() > 31)) {
            lastErrorMessage = String.format(
                    TeltariaPosApp.getContext().getResources().getString(
                            R.string.printer_fp700_barcode_code128_err
                    ), barcode);
            return false;
        } else if (barcodeType == BARCODE_CODE2OF5 && (barcode.length() < 3 || barcode.length() > 22 || !barcode.matches("^[0-9]*$"))) {
            lastErrorMessage = String.format(
                    TeltariaPosApp.getContext().getResources().getString(
                            R.string.printer_fp700_barcode_code2of5_err
                    ), barcode);
            return false;
        }
        // Types with no rule here skip every check, and like the four checked non-QR types they
        // are sent as type and text without a width field.
        String data = String.format(Locale.US, "%c%s%s", barcodeType, getCmdSeparator(), barcode);
        String resultingData = writeCommand(CMD_PRINT_BARCODE, data);
        if (resultingData == null) {
            return false;
        }
        lastData = null;
        return true;
    }

    /**
     * The same pattern is used by setDateTime and by the date parsing in setNewVatRates.
     */
    @Override
    public String getDateTimeFormat() {
        return "dd-MM-yy HH:mm:ss";
    }

    @Override
    public boolean statusEKLNotEmpty() {
        // FP700 doesn't implement this
        return false;
    }

    @Override
    public boolean statusEKLPrinted() {
        // FP700 doesn't implement this
        return true;
    }

    @Override
    public boolean statusFiscalMemoryReadError() {
        // FP700 doesn't implement this
        return false;
    }

    @Override
    public boolean statusFiscalMemoryReadOnly() {
        // FP700 doesn't implement this
        return false;
    }

    @Override
    public boolean statusRamCleared() {
        // FP700 doesn't implement this
        return false;
    }

    @Override
    public boolean statusRamError() {
        // FP700 doesn't implement this
        return false;
    }

    @Override
    public boolean statusTransparentDisplayMode() {
        // FP700 doesn't implement this
        return false;
    }
}

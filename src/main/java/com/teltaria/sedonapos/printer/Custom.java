/*
 * Implements FiscalPrinter so that each command method calls notAvailable, which sets
 * lastCmdErrorCode to -7 and lastErrorMessage to one fixed text, and then returns false, or null
 * where the method returns data. The error getters only read that pair: getLastCmdErrorCode,
 * getLastErrorMessage and getUserErrorMessage return it as stored, and getErrorFromStatus turns a
 * null message into an empty string. Before any command runs, the pair is 0 and null; after the
 * first command it holds -7 and the fixed text for the rest of the object's life, since nothing
 * else writes it. The status flags, getLastData, getWarningFromStatus and stop read and write no
 * state.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;

import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Driver slot for the Custom fiscal printers, types 25 (K3-F), 26 (Q3X-F) and 27 (BIG PLUS).
 *
 * The communication protocol of these models is in no file of this project and in no library it
 * uses, so this class sends nothing and invents no protocol. It exists so FiscalPrinterController
 * can build a driver for these types: every command fails the way the other drivers report an
 * error, with lastCmdErrorCode -7 (below -6, so the controller shows getLastErrorMessage) and a
 * message saying the protocol is not available. No reply is ever received, so every status flag
 * reads false and getLastData is null.
 */
public class Custom implements FiscalPrinter {

    /**
     * Quantity range FiscalPrinterController accepts on a receipt line for types 25 to 27. No other
     * driver defines such limits; these allow 3 decimals and negative (storno) lines.
     */
    public static BigDecimal maxQty = new BigDecimal("99999.999");
    /**
     * Both bounds come from decimal strings, so each has scale 3 and five integer digits; being
     * public, static and not final, one assignment changes the bound seen by every instance.
     */
    public static BigDecimal minQty = new BigDecimal("-99999.999");

    /**
     * The one message every failing command stores; once any command has run, getLastErrorMessage,
     * getUserErrorMessage and getErrorFromStatus all return this exact text.
     */
    private static final String PROTOCOL_NOT_AVAILABLE =
            "The communication protocol of the Custom fiscal printers (K3-F, Q3X-F, BIG PLUS) is not available in this application.";

    /**
     * 0 until the first command method runs; notAvailable is its only writer and only ever sets
     * -7.
     */
    private int lastCmdErrorCode = 0;
    /**
     * Null until the first command; getErrorFromStatus maps that null to an empty string, while
     * getLastErrorMessage and getUserErrorMessage return null as is.
     */
    private String lastErrorMessage;

    /**
     * The streams are not used: nothing can be sent without the protocol.
     */
    public Custom(FiscalPrinterController printerController, InputStream inputStream, OutputStream outputStream) {
    }

    /**
     * Records the failure of a command, as the other drivers do when a command cannot be sent.
     */
    private void notAvailable() {
        // Writes the same two values every time, so repeated failures leave the state unchanged
        // and the order of calls never matters.
        lastCmdErrorCode = -7;
        lastErrorMessage = PROTOCOL_NOT_AVAILABLE;
    }

    @Override
    public boolean start() {
        // Recording the error here too means a caller that checks getLastCmdErrorCode after a
        // failed start sees -7, not the initial 0.
        notAvailable();
        return false;
    }

    @Override
    public void stop() {
        // Nothing was started, so there is nothing to stop.
    }

    @Override
    public boolean closePrinter() {
        // Even closing counts as a failed command and sets the error pair.
        notAvailable();
        return false;
    }

    @Override
    public char[] getActiveVats() {
        // Returns null rather than an empty array, so indexing the result without a null test
        // throws NullPointerException.
        notAvailable();
        return null;
    }

    @Override
    public String getAdditionalDailyInfo() {
        notAvailable();
        return null;
    }

    @Override
    public String getCmdSeparator() {
        notAvailable();
        return null;
    }

    @Override
    public String getDateTimeFormat() {
        notAvailable();
        return null;
    }

    @Override
    public String getDiagnostic(boolean include_audit) {
        notAvailable();
        return null;
    }

    @Override
    public int getLastCmdErrorCode() {
        // Reads 0 if only non-command methods, such as status flags or getLastData, have been
        // called, and -7 once any command has run.
        return lastCmdErrorCode;
    }

    @Override
    public String getLastData() {
        // Does not call notAvailable, so reading it leaves the error pair as it was.
        return null;
    }

    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public String getFreeMemoryFields() {
        notAvailable();
        return null;
    }

    @Override
    public String getErrorFromStatus() {
        // For example, right after construction this gives "", and after start() it gives the
        // fixed message.
        return lastErrorMessage == null ? "" : lastErrorMessage;
    }

    @Override
    public String getWarningFromStatus() {
        // Constant empty string; no state is read, so it is the same before and after any command.
        return "";
    }

    @Override
    public String getMultiplierDecimalsCurrency(boolean multi_digit) {
        notAvailable();
        return null;
    }

    @Override
    public String getLastFiscalEntryDate() {
        notAvailable();
        return null;
    }

    @Override
    public String getDailyTotals() {
        notAvailable();
        return null;
    }

    @Override
    public String getTaxRegistrationNr() {
        notAvailable();
        return null;
    }

    @Override
    public String getDateTime() {
        notAvailable();
        return null;
    }

    @Override
    public String getAdditionalPaymentTypes() {
        notAvailable();
        return null;
    }

    @Override
    public String getPrinterSerial() {
        notAvailable();
        return null;
    }

    @Override
    public String getLastFiscalClosureDetails() {
        notAvailable();
        return null;
    }

    @Override
    public String getVatValues(boolean short_format) {
        notAvailable();
        return null;
    }

    @Override
    public String getStatus() {
        // The status query itself fails and sets the error pair, unlike the status* flag methods
        // below, which only return false.
        notAvailable();
        return null;
    }

    @Override
    public String getUserErrorMessage() {
        // Same field as getLastErrorMessage, so it is null until a command has run.
        return lastErrorMessage;
    }

    @Override
    public String getWithDrawMoney() {
        notAvailable();
        return null;
    }

    @Override
    public String getElectronicJournalInfo() {
        notAvailable();
        return null;
    }

    @Override
    public String getLastPrintedDocumentNumber() {
        notAvailable();
        return null;
    }

    @Override
    public String getShiftLenght() {
        notAvailable();
        return null;
    }

    @Override
    public String getStatusFiscalTransaction(boolean include_total, boolean include_details) {
        notAvailable();
        return null;
    }

    @Override
    public boolean checkAndResolveAndReturnError() {
        notAvailable();
        return false;
    }

    @Override
    public boolean statusSerialNumberSet() {
        // Each status* method returns false with no side effect, so the printer reads, for
        // example, as neither fiscalized nor out of paper, and reading flags never changes
        // lastCmdErrorCode.
        return false;
    }

    @Override
    public boolean statusTaxRatesOk() {
        return false;
    }

    @Override
    public boolean statusFMNumberSet() {
        return false;
    }

    @Override
    public boolean statusFieldOverflow() {
        return false;
    }

    @Override
    public boolean statusPrintingHeadFailure() {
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
    public boolean statusGeneralErrorType1() {
        return false;
    }

    @Override
    public boolean statusInvalidCommand() {
        return false;
    }

    @Override
    public boolean statusGeneralErrorType2() {
        return false;
    }

    @Override
    public boolean statusSyntaxError() {
        return false;
    }

    @Override
    public boolean statusLowBattery() {
        return false;
    }

    @Override
    public boolean statusOutOfPaper() {
        return false;
    }

    @Override
    public boolean statusPrinterClockNotSet() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryFormated() {
        return false;
    }

    @Override
    public boolean statusPrinterFiscalized() {
        return false;
    }

    @Override
    public boolean statusFiscalReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusNonFiscalReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusCommandNotAllowed() {
        return false;
    }

    @Override
    public boolean statusTransparentDisplayMode() {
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
    public boolean statusEndOfEKL() {
        return false;
    }

    @Override
    public boolean statusFiscalMemoryReadOnly() {
        return false;
    }

    @Override
    public boolean statusRotatedReceiptOpened() {
        return false;
    }

    @Override
    public boolean statusRamCleared() {
        return false;
    }

    @Override
    public boolean statusEKLPrinted() {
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
    public boolean statusRamError() {
        return false;
    }

    /**
     * The setters fail like the queries: the given value is ignored and nothing is stored apart
     * from the error pair.
     */
    @Override
    public boolean setTaxRegistrationNr(String details) {
        notAvailable();
        return false;
    }

    @Override
    public boolean setParameter(String name, String value1, String value2) {
        notAvailable();
        return false;
    }

    @Override
    public boolean setDateTime(Date date) {
        notAvailable();
        return false;
    }

    @Override
    public boolean loadLogo(Bitmap logo) {
        notAvailable();
        return false;
    }

    @Override
    public boolean setNewVatRates() {
        notAvailable();
        return false;
    }

    @Override
    public boolean advancePaper(String lines) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printDiagnostic() {
        notAvailable();
        return false;
    }

    /**
     * Both downloadANAF overloads return null rather than an empty list, so a loop over the result
     * needs a null test first.
     */
    @Override
    public ArrayList<File> downloadANAF(Date start_date, Date end_date, String filename) {
        notAvailable();
        return null;
    }

    @Override
    public ArrayList<File> downloadANAF(int start_reportnumber, int end_reportnumber, String filename) {
        notAvailable();
        return null;
    }

    @Override
    public boolean setHeaderFooter(String header_footer) {
        notAvailable();
        return false;
    }

    @Override
    public boolean openNonFiscal(boolean print_header) {
        // Both openNonFiscal overloads fail, so no non-fiscal receipt is ever open, which agrees
        // with statusNonFiscalReceiptOpened staying false.
        notAvailable();
        return false;
    }

    @Override
    public boolean openNonFiscal() {
        notAvailable();
        return false;
    }

    @Override
    public boolean printNonFiscalText(String text) {
        notAvailable();
        return false;
    }

    @Override
    public boolean closeNonFiscal() {
        notAvailable();
        return false;
    }

    @Override
    public boolean closeNonFiscal(boolean validAllLines) {
        notAvailable();
        return false;
    }

    /**
     * Fails whatever operator, password, till or table is given; the later item, payment and close
     * calls each fail on their own through notAvailable, not because this one did.
     */
    @Override
    public boolean openFiscal(String operator_id, String password, String till_number, String table) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printFiscalBarcode(char protocol, String data) {
        notAvailable();
        return false;
    }

    /**
     * None of the arguments is read, so the BonProdus passed as line is left exactly as it came
     * in.
     */
    @Override
    public boolean printFiscalItem(String description, String quantity, BigDecimal price, BigDecimal amount, String deliveryNumber, BigDecimal discount_value, BigDecimal discount_percentage, int vat_index, String barcode, BonProdus line) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printFiscalText(String text, boolean promotional) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printFiscalText(String label, boolean bold, boolean italic, boolean doubleWidth, boolean doubleHeight, int lineSpacing) {
        notAvailable();
        return false;
    }

    /**
     * The BonPlata line is not read or changed, and value is ignored.
     */
    @Override
    public boolean printFiscalPayment(String paymentType, BigDecimal value, BonPlata line) {
        notAvailable();
        return false;
    }

    /**
     * The receipt object is left untouched; only the error pair changes.
     */
    @Override
    public boolean closeFiscal(Bon receipt) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printShortFiscalReport(Date start, Date end) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printShortFiscalReport(int start, int end) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printDetailedFiscalReport(Date start, Date end) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printDetailedFiscalReport(int start, int end) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printSpecialReport(String reportNumber) {
        notAvailable();
        return false;
    }

    /**
     * reportNumber is not parsed, so any text, empty or null, gives the same result.
     */
    @Override
    public boolean printDailyReport(String reportNumber) {
        notAvailable();
        return false;
    }

    @Override
    public boolean setAdditionalPaymentType(String type) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printDuplicateReceipt(String receiptNumber) {
        notAvailable();
        return false;
    }

    @Override
    public boolean eraseElectronicJournal() {
        notAvailable();
        return false;
    }

    @Override
    public boolean printElectronicJournal(boolean lastReport, boolean detailed) {
        notAvailable();
        return false;
    }

    @Override
    public boolean printVatRatesOnPeriod(Date start, Date end) {
        notAvailable();
        return false;
    }

    /**
     * The value is ignored, so no withdrawal is recorded anywhere in this object; only the error
     * pair is set.
     */
    @Override
    public boolean addWithDrawMoney(BigDecimal value) {
        notAvailable();
        return false;
    }
}

/*
 * Declares the operations a fiscal printer driver exposes: connection lifecycle, queries that
 * return printer data as strings, boolean status flags, and commands for receipts, reports, the
 * electronic journal and configuration. Receipt commands are grouped as open, print and close
 * calls for fiscal and non-fiscal receipts, and item and payment lines pass the matching receipt
 * pojo alongside the formatted values. Several report and download commands come in pairs that
 * select a range either by dates or by report numbers.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;

import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public interface FiscalPrinter
{
    /**
     * start and closePrinter report a boolean outcome, while stop returns nothing, so a caller
     * cannot learn whether stopping worked.
     */
    boolean start();
    void stop();
    boolean closePrinter();

    char[] getActiveVats();
    String getAdditionalDailyInfo();
    String getCmdSeparator();
    String getDateTimeFormat();
    String getDiagnostic(boolean include_audit);
    /**
     * The Z-report task compares a getLastCmdErrorCode result with -6 to tell a communication
     * failure apart, then shows getLastErrorMessage instead of getUserErrorMessage.
     */
    int getLastCmdErrorCode();
    String getLastData();
    String getLastErrorMessage();
    String getFreeMemoryFields();
    String getErrorFromStatus();
    String getWarningFromStatus();
    String getMultiplierDecimalsCurrency(boolean multi_digit);
    String getLastFiscalEntryDate();
    String getDailyTotals();
    String getTaxRegistrationNr();
    String getDateTime();
    String getAdditionalPaymentTypes();
    String getPrinterSerial();
    String getLastFiscalClosureDetails();
    String getVatValues(boolean short_format);
    String getStatus();
    String getUserErrorMessage();
    String getWithDrawMoney();
    String getElectronicJournalInfo();
    String getLastPrintedDocumentNumber();
    String getShiftLenght();
    String getStatusFiscalTransaction(boolean include_total, boolean include_details);
    boolean checkAndResolveAndReturnError();

    /*Statuses*/
    boolean statusSerialNumberSet();
    /**
     * The Z-report task reads statusEKLPrinted, statusFiscalMemoryFull and
     * statusFiscalMemoryReadOnly to decide whether to skip a journal reprint or which message to
     * append.
     */
    boolean statusTaxRatesOk();
    boolean statusFMNumberSet();
    boolean statusFieldOverflow();
    boolean statusPrintingHeadFailure();
    boolean statusFiscalMemoryNearEnd();
    boolean statusFiscalMemoryFull();
    boolean statusGeneralErrorType1();
    boolean statusInvalidCommand();
    boolean statusGeneralErrorType2();
    boolean statusSyntaxError();
    boolean statusLowBattery();
    boolean statusOutOfPaper();
    boolean statusPrinterClockNotSet();
    boolean statusFiscalMemoryFormated();
    boolean statusPrinterFiscalized();
    boolean statusFiscalReceiptOpened();
    boolean statusNonFiscalReceiptOpened();
    boolean statusCommandNotAllowed();
    boolean statusTransparentDisplayMode();
    boolean statusFiscalMemoryReadError();
    boolean statusFiscalMemoryWriteError();
    boolean statusEndOfEKL();
    boolean statusFiscalMemoryReadOnly();
    boolean statusRotatedReceiptOpened();
    boolean statusRamCleared();
    boolean statusEKLPrinted();
    boolean statusEKLNearEnd();
    boolean statusEKLNotEmpty();
    boolean statusRamError();

    /*Operations*/
    boolean setTaxRegistrationNr(String details);
    boolean setParameter(String name, String value1, String value2);
    boolean setDateTime(Date date);
    boolean loadLogo(Bitmap logo);
    boolean setNewVatRates();
    boolean advancePaper(String lines);
    boolean printDiagnostic();
    ArrayList<File> downloadANAF(Date start_date, Date end_date, String filename);
    /**
     * The two downloadANAF overloads choose the range either by dates or by report numbers and
     * return a list of files.
     */
    ArrayList<File> downloadANAF(int start_reportnumber, int end_reportnumber,String filename);
    boolean setHeaderFooter (String header_footer);
    boolean openNonFiscal(boolean print_header);
    boolean openNonFiscal();
    boolean printNonFiscalText(String text);
    boolean closeNonFiscal();
    boolean closeNonFiscal(boolean validAllLines);
    boolean openFiscal(String operator_id, String password,  String till_number, String table);
    boolean printFiscalBarcode(char protocol, String data);
    /**
     * Takes the formatted values together with the BonProdus line they came from; quantity is a
     * string while prices, amounts and discounts are BigDecimal, and VAT is chosen by index rather
     * than by rate.
     */
    boolean printFiscalItem(String description, String quantity, BigDecimal price, BigDecimal amount, String deliveryNumber, BigDecimal discount_value, BigDecimal discount_percentage, int vat_index, String barcode, BonProdus line);
    boolean printFiscalText(String text, boolean promotional);
    boolean printFiscalText(String label, boolean bold, boolean italic, boolean doubleWidth, boolean doubleHeight, int lineSpacing);
    boolean printFiscalPayment(String paymentType, BigDecimal value, BonPlata line);
    boolean closeFiscal(Bon receipt);
    boolean printShortFiscalReport(Date start, Date end);
    boolean printShortFiscalReport(int start, int end);
    boolean printDetailedFiscalReport(Date start, Date end);
    boolean printDetailedFiscalReport(int start, int end);
    boolean printSpecialReport(String reportNumber);
    /**
     * The report tasks pass "0" for the Z report and "2" for the X report, so reportNumber selects
     * the report kind.
     */
    boolean printDailyReport(String reportNumber);
    boolean setAdditionalPaymentType(String type);
    boolean printDuplicateReceipt(String receiptNumber);
    boolean eraseElectronicJournal();
    /**
     * The Z-report task passes (true, true) on a fresh run and (false, true) when resuming an
     * interrupted journal print; every call it makes asks for the detailed form.
     */
    boolean printElectronicJournal(boolean lastReport, boolean detailed);
    boolean printVatRatesOnPeriod(Date start, Date end);
    boolean addWithDrawMoney(BigDecimal value);
}

/*
 * Contract a printer driver fulfils on top of DeviceController: lifecycle, connection and
 * readiness queries, job control, and a validate and print pair for each sales document type.
 * Handlers can be added and removed, and the last progress comment, error and warnings are exposed
 * as strings.
 */
package com.teltaria.sedonapos.printer;

import android.os.Handler;

import com.teltaria.sedonapos.library.DeviceController;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.TextDocument;

public interface PrinterController extends DeviceController {

    /**
     * Four distinct printing-state codes, 0 to 3. As interface fields they are implicitly public
     * static final.
     */
    int PRINT_IDLE = 0;
    int PRINT_PRINTING = 1;
    int PRINT_TASK_ERROR = 2;
    int PRINT_COMMAND_ERROR = 3;

    void addHandler(Handler handler);

    void removeHandler(Handler handler);

    void start();

    void startAsync();

    void stop();

    String getPrinterName();

    String getPrinterDescription();

    PrinterType getPrinterType();

    boolean getPrinterConnected();

    boolean getPrinterConnected(boolean check);

    boolean getPrinterReady();

    boolean getPrinterReady(boolean check);

    void cancelPrint(boolean log);

    void retryPrint();

    void continuePrint(boolean force);

    int getJobCount();

    int getPrintingState();

    boolean printText(TextDocument textDoc, boolean nonBlocking);

    int getLogoHeight();

    /**
     * Each document type gets a matching pair: a validate returning a String and a print taking a
     * callback type specific to that document.
     */
    String validate(Comanda comanda);
    void print(Comanda comanda, SaveComandaCallBack callBack);

    String validate(Aviz aviz);
    void print(Aviz aviz, SaveAvizCallBack callBack);

    String validate(Chitanta chitanta);
    void print(Chitanta chitanta, SaveChitantaCallBack callBack);

    String validate(Bon bon);
    void print(Bon bon, SaveBonCallBack callBack);

    String validate(Factura factura);
    void print(Factura factura, SaveFacturaCallBack callBack);

    boolean isDocSupported(int docType);

    String getLastProgressComment();
    String getLastPrinterError();
    String getLastPrinterWarnings();
}

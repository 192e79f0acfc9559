/*
 * Drives a fiscal printer through a separate Android app: each request is an explicit service
 * Intent that carries the printer's driver name and address, and the result comes back as a
 * DRIVER_RESULT broadcast that FiscalPrintReceiver matches on those two extras. Document prints
 * are wrapped as Callable jobs in printQueue and run one at a time on a background thread, while
 * reports, logo loads, cash movements, unlocks and file downloads run directly on the caller's
 * thread. Every request follows the same order: prepareFpIntent clears responseReceived and starts
 * the service, then waitForResult blocks on printWaitCondition until the receiver sets the flag
 * and notifies, or a timeout records an error. A failed job parks the queue thread on
 * queueWaitCondition until retryPrint, cancelPrint or continuePrint decides whether to rerun it,
 * drop it or abort the queue. Progress, errors and state changes go to registered Handlers and the
 * current basket unless lockPrinter has muted them.
 */
package com.teltaria.sedonapos.printer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.TextDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiscalPrintAppController implements PrinterController {
    /**
     * Registered for the DRIVER_RESULT action in the constructor; it is the only code that sets
     * responseReceived and wakes waitForResult.
     */
    private final FiscalPrintReceiver fiscalPrintReceiver = new FiscalPrintReceiver();
    /**
     * Explicit target for every request Intent and for stopService; its package name is also what
     * checkIfFpAppInstalled looks up.
     */
    private final ComponentName fpCompName = new ComponentName("com.teltaria.fiscalprint2",
            "com.teltaria.fiscalprint.PrintIntentService");
    /**
     * Receives progress (what 0), error (what 1) and warning (what 3) messages; every access locks
     * the list itself.
     */
    private final ArrayList<Handler> handlers = new ArrayList<>();
    private PrinterType printerType;
    /**
     * Set and cleared by fpConn; used only as a flag that decides whether prepareFpIntent binds
     * and whether stop unbinds.
     */
    private IBinder fpBinder;
    private String lastProgressComment;
    private String lastPrinterError;
    private String lastPrinterWarnings;
    private String printerTypeName;
    private String printerDeviceAddress;
    /**
     * Receipt waiting for its fiscal numbers; the fiscal job sets it just before sending, and the
     * receiver fills and clears it when a success reply carries nrbon.
     */
    private volatile Bon bonFiscal = null;
    /**
     * Result of the most recent request: set by error replies, timeouts and a missing app, and
     * cleared only by a success reply.
     */
    private volatile boolean hasError = false;
    /**
     * Cleared by prepareFpIntent before each request and set by the receiver; waitForResult reads
     * it to tell a reply from a timeout.
     */
    private volatile boolean responseReceived = false;
    /**
     * Taken from the "retry" extra of the last error reply; success replies leave it unchanged,
     * and retryPrint and cancelPrint branch on it.
     */
    private volatile boolean canRetry = false;
    /**
     * Set by start from the app install check and cleared by stop; no status is read from the
     * printer itself.
     */
    private boolean printerConnected;
    private boolean printerReady;
    /**
     * Filled from the "path" and "files" extras of a success reply; downloadANAF nulls both before
     * sending so values from an earlier reply are not returned.
     */
    private volatile String filesPath = null;
    private volatile ArrayList<File> files = null;
    // 0 = idle, 1 = printing
    private volatile int printingState;
    /**
     * onServiceConnected runs asynchronously after bindService, so fpBinder can still be null
     * right after the first request is sent.
     */
    public ServiceConnection fpConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            fpBinder = service;
        }

        public void onServiceDisconnected(ComponentName className) {
            fpBinder = null;
        }
    };

    /**
     * The receiver is registered on the application context here, before any request can be sent,
     * so no reply is missed.
     */
    public FiscalPrintAppController(PrinterType printerType) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltaria.fiscalprint.DRIVER_RESULT");
        TeltariaPosApp.getContext().registerReceiver(fiscalPrintReceiver, filter);
        this.printerType = printerType;

        // Map the internal printer type code to the driver name expected by the fiscal print app
        switch (printerType.type) {
            case PrinterType.DP05GPRS:
                printerTypeName = "DP-05";
                break;
            case PrinterType.DP25GPRS:
                printerTypeName = "DP-25";
                break;
            case PrinterType.DP45GPRS:
                printerTypeName = "DP-45";
                break;
            case PrinterType.DP150:
                printerTypeName = "DP-150";
                break;
            case PrinterType.WP50:
                printerTypeName = "WP-50";
                break;
            case PrinterType.WP500:
                printerTypeName = "WP-500";
                break;
            case PrinterType.CK3F:
                printerTypeName = "K3-F";
                break;
            case PrinterType.CQ3XF:
                printerTypeName = "Q3x-F";
                break;
            case PrinterType.FP650:
                printerTypeName = "FP-650";
                break;
            case PrinterType.FP700:
                printerTypeName = "FP-700";
                break;
            case PrinterType.FMP10:
                printerTypeName = "FMP-10";
                break;
            case PrinterType.FP800:
                printerTypeName = "FP-800";
                break;
            case PrinterType.FMP350:
                printerTypeName = "FMP-350";
                break;
            case PrinterType.CBIGPLUS:
                printerTypeName = "BIGPLUS";
                break;
            case PrinterType.TRM20:
                printerTypeName = "TR-M20";
                break;
            // PR200 and PR600 share one driver name; a type not listed in this switch leaves
            // printerTypeName null.
            case PrinterType.PR200:
            case PrinterType.PR600:
                printerTypeName = "PARTNER";
                break;
        }
        // Together with printerTypeName, this address goes out on every request and is compared
        // with each reply, so replies meant for other printers are ignored.
        printerDeviceAddress = printerType.deviceAddress;
    }

    /**
     * When false, progress, warning and error calls only update the stored fields and send
     * nothing; setPrinterError then also leaves printingState unchanged.
     */
    private boolean hadlersEnabled = true;
    /**
     * One permit shared by lockPrinter and the queue thread, which acquires it around each job, so
     * holding the lock holds back the next queued job.
     */
    private final Semaphore printerSemaphore = new Semaphore(1);

    /**
     * Non-blocking: returns false at once if the queue thread or another caller holds the permit;
     * on success it also mutes the handlers until unlockPrinter.
     */
    public boolean lockPrinter() {
        if (!printerSemaphore.tryAcquire())
            return false;
        hadlersEnabled = false;
        return true;
    }

    /**
     * Pair only with a successful lockPrinter call, since release always adds a permit whether or
     * not one was held.
     */
    public void unlockPrinter() {
        hadlersEnabled = true;
        printerSemaphore.release();
    }

    /**
     * True when the type's documentTypes list contains docType; a missing type or list means no
     * document type is supported.
     */
    public boolean isDocSupported(int docType) {
        if (printerType == null || printerType.documentTypes == null)
            return false;

        // Each Integer is unboxed for the == comparison, so values compare by number, not by
        // object identity.
        for (Integer supDocType : printerType.documentTypes)
            if (supDocType == docType)
                return true;

        return false;
    }

    public int getPrintingState() {
        return printingState;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public String getPrinterName() {
        return printerType.printerName;
    }

    public String getPrinterDescription() {
        return printerType.printerDescription;
    }

    public int getLogoHeight() {
        return 0;
    }

    /**
     * Counts the job that is running too, because the queue thread removes a task only after it
     * finishes.
     */
    public int getJobCount() {
        return printQueue.size();
    }

    /**
     * Does nothing when the app is missing. If the last error allowed it, asks the app to redo its
     * pending operation, and the queued job then counts as done; otherwise unlocks the printer and
     * marks the job to run again. The queue thread is woken only on success.
     */
    public void retryPrint() {
        if (checkIfFpAppInstalled())
            new AsyncTask<Object, Object, Boolean>() {
                // Carries the rerun decision from the background step to onPostExecute, which
                // copies it into the controller's retryTask.
                private volatile boolean retryTask;

                @Override
                protected Boolean doInBackground(Object... params) {
                    if (canRetry) {
                        Intent intent = new Intent();
                        intent.putExtra("retry", true);
                        intent.setAction("com.teltaria.fiscalprint.SRETRY");
                        prepareFpIntent(intent);
                        try {
                            waitForResult(false);
                            // The app repeated the operation itself, so the queue thread should
                            // drop the job rather than run it again.
                            retryTask = false;
                            return !hasError();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        // There is no pending operation to resume in the app, so the job stays at
                        // the head of the queue and runs again once SUNLOCK succeeds.
                        retryTask = true;
                        return unblockPrinter();
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // A failed retry sends no notify, leaving the queue thread waiting for another
                    // retry or a cancel.
                    if (result) {
                        // retryTask is written before the notify so the woken queue thread sees it
                        // when it decides whether to remove the head task.
                        FiscalPrintAppController.this.retryTask = retryTask;
                        synchronized (queueWaitCondition) {
                            // notify wakes only a thread already waiting on queueWaitCondition,
                            // here the queue thread parked after a failed job.
                            queueWaitCondition.notify();
                        }
                    }
                }
            }.execute();
    }

    /**
     * With no retryable operation pending, or no app, the decision takes effect at once; otherwise
     * the app is first told to discard the operation through an SRETRY with retry false.
     * abortQueue true empties the rest of the queue; false drops only the failed job, because
     * retryTask stays false.
     */
    public synchronized void cancelPrint(final boolean abortQueue) {
        // The || short-circuits, so the install check, which records an error when the app is
        // missing, runs only when canRetry is true.
        if (!canRetry || !checkIfFpAppInstalled()) {
            this.abortQueue = abortQueue;
            synchronized (queueWaitCondition) {
                queueWaitCondition.notify();
            }
            return;
        }

        new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                if (canRetry) {
                    Intent intent = new Intent();
                    intent.putExtra("retry", false);
                    intent.setAction("com.teltaria.fiscalprint.SRETRY");
                    prepareFpIntent(intent);
                    try {
                        waitForResult(false);
                        return !hasError();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // If the app refuses, the abort flag is not set and the queue thread stays parked.
                if (result) {
                    FiscalPrintAppController.this.abortQueue = abortQueue;
                    synchronized (queueWaitCondition) {
                        queueWaitCondition.notify();
                    }
                }
                // Runs whatever the outcome, setting printingState to 3 and reposting
                // lastPrinterError when handlers are enabled.
                setPrinterError(3);
            }
        }.execute();
    }

    public void addHandler(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * The text is stored even while handlers are muted, so getLastProgressComment stays current; a
     * null comment is logged as "null" and sent as a null obj.
     */
    private void setProgressComment(String progressComment) {
        lastProgressComment = progressComment;

        if (!hadlersEnabled) {
            return;
        }

        synchronized (handlers) {
            for (Handler h : handlers) {
                Message msg = new Message();
                msg.obj = progressComment;
                msg.what = 0;
                h.sendMessage(msg);
            }
        }
        Log.i("FpAppComment", progressComment == null ? "null" : progressComment);
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    /**
     * Same delivery as progress comments but with what 3.
     */
    private void setPrinterWarnings(String printerWarning) {
        lastPrinterWarnings = printerWarning;
        if (!hadlersEnabled) {
            return;
        }

        synchronized (handlers) {
            for (Handler h : handlers) {
                Message msg = Message.obtain();
                msg.obj = printerWarning;
                msg.what = 3;
                h.sendMessage(msg);
            }
        }
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    /**
     * This class passes 2 for errors and 3 after a cancel; the message carries lastPrinterError,
     * so callers set that field first.
     */
    private void setPrinterError(int state) {
        // While muted the call changes nothing, not even printingState.
        if (!hadlersEnabled) {
            return;
        }
        printingState = state;
        synchronized (handlers) {
            for (Handler h : handlers) {
                Message msg = Message.obtain();
                msg.obj = lastPrinterError;
                msg.what = 1;
                h.sendMessage(msg);
            }
        }
        Log.i("FpApp.setPrinterError", lastPrinterError);
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    public boolean getPrinterConnected() {
        return printerConnected;
    }

    /**
     * The argument is not consulted; when not connected this reruns start, which only checks that
     * the app is installed.
     */
    public boolean getPrinterConnected(boolean verifyPrinter) {
        if (!printerConnected)
            start();
        return printerConnected;
    }

    public boolean getPrinterReady() {
        return printerReady;
    }

    /**
     * verifyPrinter does not talk to the device: it clears the last error and reports ready
     * whenever the controller counts as connected.
     */
    public boolean getPrinterReady(boolean verifyPrinter) {
        if (verifyPrinter)
            verifyPrinter();
        return printerReady;
    }

    private void verifyPrinter() {
        printerReady = false;
        lastPrinterError = "";
        if (!printerConnected)
            return;

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_status));
        printerReady = true;
    }

    /**
     * Stores and shows the disconnect message, then stops the service, which also clears the
     * connected and ready flags.
     */
    public void setPrinterDisconnected() {
        lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_deconectata);
        setProgressComment(lastPrinterError);
        stop();
    }

    /**
     * Builds the same component and extras as prepareFpIntent so stopService addresses the same
     * service; it unbinds first only while fpBinder is set.
     */
    public void stop() {
        printerReady = false;
        printerConnected = false;
        Intent intent = new Intent();
        intent.setComponent(fpCompName);
        intent.putExtra("printerType", printerTypeName);
        intent.putExtra("printerAddress", printerDeviceAddress);
        if (fpBinder != null) {
            TeltariaPosApp.getContext().unbindService(fpConn);
            fpBinder = null;
        }
        TeltariaPosApp.getContext().stopService(intent);
    }

    public void resetConnection() {

    }

    /**
     * Connected and ready reflect only whether the app package is installed; no request is sent.
     */
    public void start() {
        if (checkIfFpAppInstalled()) {
            printerConnected = true;
            printerReady = true;
        } else {
            printerConnected = false;
            printerReady = false;
        }
    }

    /**
     * When the app is missing it sets hasError and an error message and pushes state 2, so callers
     * simply return after a false.
     */
    private boolean checkIfFpAppInstalled() {
        if (TeltariaPosApp.checkIfAppInstalled(TeltariaPosApp.getContext(), fpCompName.getPackageName()))
            return true;

        hasError = true;
        lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.fiscal_printer_config_no_fiscal_print_app_error);
        setPrinterError(2);
        return false;
    }

    /**
     * Runs start off the calling thread; no result is returned.
     */
    public void startAsync() {
        new Thread(new Runnable() {
            public void run() {
                start();
            }
        }).start();
    }

    @Override
    public DeviceType getDeviceType() {
        return printerType;
    }

    // Blocks until the fiscal print app broadcasts a result, or 30 seconds pass unless waiting forever
    private void waitForResult(boolean waitForever) throws InterruptedException {
        // The check and the wait share the receiver's lock, so a reply that arrived after
        // prepareFpIntent but before this point is seen and not waited for.
        synchronized (printWaitCondition) {
            if (!responseReceived) {
                if (waitForever) {
                    printWaitCondition.wait();
                } else {
                    // A single timed wait of 30000 ms; any notifyAll ends it early, and the flag
                    // check below decides between a reply and a timeout.
                    printWaitCondition.wait(30000);
                }
            }
            // Timeout path: records the read-timeout message as the error and pushes state 2; the
            // caller sees it through hasError.
            if (!responseReceived) {
                hasError = true;
                lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_read_timeout);
                setPrinterError(2);
            }
        }
    }

    /**
     * Sends SUNLOCK on the calling thread and waits up to 30 seconds; true only when the app
     * replied without an error.
     */
    public boolean unblockPrinter() {
        Intent intent = new Intent();
        intent.setAction("com.teltaria.fiscalprint.SUNLOCK");
        prepareFpIntent(intent);
        try {
            waitForResult(false);
            return !hasError;
        } catch (InterruptedException e) {
            e.printStackTrace();
            lastPrinterError = e.getMessage();
            return false;
        }
    }

    /**
     * Directory from the last success reply that carried a path; null until then and after each
     * downloadANAF starts.
     */
    public String getAnafFilesPath() {
        return filesPath;
    }

    /**
     * Blocks the calling thread: with no time limit for the CBIGPLUS, CK3F and CQ3XF types and 30
     * seconds for the rest. Null is returned on an error, an interrupt, or a reply missing either
     * the file list or the path.
     */
    public ArrayList<File> downloadANAF(String tip, String dela, String panala) {
        files = null;
        filesPath = null;
        Intent intent = new Intent();
        intent.setAction("com.teltaria.fiscalprint.SANAF");
        intent.putExtra("tip", tip);
        intent.putExtra("dela", dela);
        intent.putExtra("panala", panala);
        prepareFpIntent(intent);
        try {
            waitForResult(printerType.type == PrinterType.CBIGPLUS || printerType.type == PrinterType.CK3F || printerType.type == PrinterType.CQ3XF);
            if (hasError || files == null || filesPath == null) {
                return null;
            } else {
                return files;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            lastPrinterError = e.getMessage();
            return null;
        }
    }

    /**
     * Sends the bitmap as an extra and waits up to 30 seconds; like the other direct requests it
     * bypasses the queue, and holding lockPrinter keeps the queue thread from starting a job
     * meanwhile.
     */
    public boolean loadLogo(Bitmap bmp) {
        Intent intent = new Intent();
        intent.setAction("com.teltaria.fiscalprint.SLOGO");
        intent.putExtra("bmp", bmp);
        prepareFpIntent(intent);
        try {
            waitForResult(false);
            return !hasError;
        } catch (InterruptedException e) {
            e.printStackTrace();
            lastPrinterError = e.getMessage();
            return false;
        }
    }

    /**
     * The amount goes out unchanged as the string extra suma; only the app's reply decides the
     * result.
     */
    public boolean addWithdrawMoney(String sum) {
        Intent intent = new Intent();
        intent.setAction("com.teltaria.fiscalprint.SDEPRET");
        intent.putExtra("suma", sum);
        prepareFpIntent(intent);
        try {
            waitForResult(false);
            return !hasError;
        } catch (InterruptedException e) {
            e.printStackTrace();
            lastPrinterError = e.getMessage();
            return false;
        }
    }

    /**
     * 'X' maps to SX and 'Z' to SZ; any other char leaves the action unset, yet the intent is
     * still sent and awaited.
     */
    public boolean printDailyReport(char type) {
        Intent intent = new Intent();
        switch (type) {
            case 'X':
                intent.setAction("com.teltaria.fiscalprint.SX");
                break;
            case 'Z':
                intent.setAction("com.teltaria.fiscalprint.SZ");
                break;
        }
        prepareFpIntent(intent);
        try {
            waitForResult(false);
            return !hasError;
        } catch (InterruptedException e) {
            e.printStackTrace();
            lastPrinterError = e.getMessage();
            return false;
        }
    }

    /**
     * The boolean goes out as the detailed extra, with dela and panala passed through as the
     * period bounds.
     */
    public boolean printDetailedFiscalReport(boolean type, String dela, String panala) {
        Intent intent = new Intent();
        intent.setAction("com.teltaria.fiscalprint.SPERIOD");
        intent.putExtra("dela", dela);
        intent.putExtra("panala", panala);
        intent.putExtra("detailed", type);
        prepareFpIntent(intent);
        try {
            waitForResult(false);
            return !hasError;
        } catch (InterruptedException e) {
            e.printStackTrace();
            lastPrinterError = e.getMessage();
            return false;
        }
    }

    /**
     * Queues up to two jobs. The fiscal job is queued only if the receipt's print status is not
     * already 2, the value the receiver sets once the app confirms a fiscal receipt; the text copy
     * job is queued when the manager asks for a non-fiscal receipt.
     */
    public void print(final Bon bon, final SaveBonCallBack saveBonCallBack) {
        if (!bon.getPrintStatus().equals(2)) {
            addPrintJob("", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    if (!getPrinterConnected(true))
                        return false;

                    // Set before the request so the receiver can write the serial, receipt,
                    // document and Z numbers into this receipt when the app confirms it.
                    bonFiscal = bon;
                    setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_bon));

                    // One JSON object per product: price, quantity and discount go as their
                    // toString forms, VAT as the printer type's symbol; a null barcode removes
                    // that key under org.json put rules.
                    JSONArray prods = new JSONArray();
                    for (int i = 0; i < bon.getProduse().size(); i++) {
                        BonProdus bonProdus = bon.getProduse().get(i);
                        prods.put(new JSONObject()
                                .put("denumire", bonProdus.getDisplayName())
                                .put("pret", bonProdus.getPret().toString())
                                .put("cantitate", bonProdus.getCantitate().toString())
                                .put("tva", printerType.getTvaSymbol(bonProdus.getCota_tva()))
                                .put("um", bonProdus.getNumeUnitateMasura())
                                .put("codbare", bonProdus.getProdus() == null ? null : bonProdus.getProdus().getCod_bare())
                                .put("tipdiscount", bonProdus.getTip_discount().toString())
                                .put("valoarediscount", bonProdus.getValoare_discount().toString())
                                .put("textaditional", bonProdus.getAfter_product_text() != null ? bonProdus.getAfter_product_text() : ""));
                    }
                    // Payment sums for methods 1 to 6 go under cash, debit, credit, I, J and K; a
                    // null fiscal code, header or footer text becomes an empty string.
                    String jsonBon = new JSONObject()
                            .put("total", bon.getTotal())
                            .put("cash", bon.getPayMethodSum(1))
                            .put("debit", bon.getPayMethodSum(2))
                            .put("credit", bon.getPayMethodSum(3))
                            .put("I", bon.getPayMethodSum(4))
                            .put("J", bon.getPayMethodSum(5))
                            .put("K", bon.getPayMethodSum(6))
                            .put("cui", bon.getCui_beneficar() == null ? "" : bon.getCui_beneficar())
                            .put("antet", bon.getAfterHeaderText() == null ? "" : bon.getAfterHeaderText())
                            .put("subsol", bon.getBeforeFooterText() == null ? "" : bon.getBeforeFooterText())
                            .put("produse", prods).toString();
                    Intent intent = new Intent();
                    intent.putExtra("bon", jsonBon);
                    intent.setAction("com.teltaria.fiscalprint.SBON");
                    prepareFpIntent(intent);
                    waitForResult(false);
                    // The callback runs whether or not the app reported an error, always with both
                    // flags false.
                    if (saveBonCallBack != null)
                        saveBonCallBack.onSave(bon, false, false);
                    return !hasError;
                }
            });
        }

        if (Manager.getManager().getBonPrintNonFiscalReceipt()) {
            addPrintJob("", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Checked when the job runs, after the fiscal job ahead of it: a confirmed
                    // fiscal print sets status 2 and the copy prints; if that print failed and was
                    // cancelled, the status is still not 2 and the copy is skipped as a success.
                    if (!bon.getPrintStatus().equals(2))
                        return true;

                    if (!getPrinterConnected(true))
                        return false;

                    setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_bon));
                    // Formatting runs on the queue thread; a null or empty result records a
                    // template error and fails the job, so the queue waits for a retry or cancel.
                    String toFormat = Manager.getManager().getBonPrintFormat(bon, FiscalPrintAppController.this);

                    if (toFormat == null || toFormat.length() == 0) {
                        lastPrinterError = "Eroare template";
                        setPrinterError(2);
                        return false;
                    }

                    setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_bon));

                    // Each copy is a separate STEXT request with its own wait; the result reflects
                    // hasError after the last copy's reply, and zero copies sends nothing.
                    for (int i = 0; i < bon.getCopies(); i++) {
                        Intent intent = new Intent();
                        intent.putExtra("text", toFormat);
                        intent.setAction("com.teltaria.fiscalprint.STEXT");
                        prepareFpIntent(intent);
                        waitForResult(false);
                    }
                    return !hasError;
                }
            });
        }
    }

    /**
     * Same flow as the receipt copy job: the invoice text is formatted through the manager, then
     * sent once per copy.
     */
    public void print(final Factura factura, final SaveFacturaCallBack saveFacturaCallBack) {
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!getPrinterConnected(true))
                    return false;

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_factura));
                String toFormat = Manager.getManager().getFacturaPrintFormat(factura, FiscalPrintAppController.this);

                if (toFormat == null || toFormat.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_factura));

                for (int i = 0; i < factura.getCopies(); i++) {
                    Intent intent = new Intent();
                    intent.putExtra("text", toFormat);
                    intent.setAction("com.teltaria.fiscalprint.STEXT");
                    prepareFpIntent(intent);
                    waitForResult(false);
                }

                return !hasError;
            }
        });
    }

    /**
     * Same flow as the invoice job, using the order's format and copy count.
     */
    public void print(final Comanda comanda, final SaveComandaCallBack saveComandaCallBack) {
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!getPrinterConnected(true))
                    return false;

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_comanda));
                String toFormat = Manager.getManager().getComandaPrintFormat(comanda, FiscalPrintAppController.this);

                if (toFormat == null || toFormat.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_comanda));

                for (int i = 0; i < comanda.getCopies(); i++) {
                    Intent intent = new Intent();
                    intent.putExtra("text", toFormat);
                    intent.setAction("com.teltaria.fiscalprint.STEXT");
                    prepareFpIntent(intent);
                    waitForResult(false);
                }

                return !hasError;
            }
        });
    }

    /**
     * Same flow as the invoice job, using the aviz format and copy count.
     */
    public void print(final Aviz aviz, final SaveAvizCallBack saveAvizCallBack) {
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!getPrinterConnected(true))
                    return false;

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_aviz));
                String toFormat = Manager.getManager().getAvizPrintFormat(aviz, FiscalPrintAppController.this);

                if (toFormat == null || toFormat.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_aviz));

                for (int i = 0; i < aviz.getCopies(); i++) {
                    Intent intent = new Intent();
                    intent.putExtra("text", toFormat);
                    intent.setAction("com.teltaria.fiscalprint.STEXT");
                    prepareFpIntent(intent);
                    waitForResult(false);
                }

                return !hasError;
            }
        });
    }

    /**
     * Same flow as the invoice job, but the task carries a fixed progress message and the template
     * error text differs.
     */
    public void print(final Chitanta chitanta, final SaveChitantaCallBack saveChitantaCallBack) {
        addPrintJob("Imprimare chitanta", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!getPrinterConnected(true))
                    return false;

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_chitanta));
                String toFormat = Manager.getManager().getChitantaPrintFormat(chitanta, FiscalPrintAppController.this);

                if (toFormat == null || toFormat.length() == 0) {
                    lastPrinterError = "Error template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_chitanta));

                for (int i = 0; i < chitanta.getCopies(); i++) {
                    Intent intent = new Intent();
                    intent.putExtra("text", toFormat);
                    intent.setAction("com.teltaria.fiscalprint.STEXT");
                    prepareFpIntent(intent);
                    waitForResult(false);
                }

                return !hasError;
            }
        });
    }

    /**
     * Returns true as soon as the job is queued; the print outcome shows only through the handlers
     * and state fields. Null or empty text finishes the job as a success without contacting the
     * app.
     */
    public boolean printText(final TextDocument document, boolean openPreviewOnSuccess) {
        addPrintJob(document.getComment(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!getPrinterConnected(true))
                    return false;

                if (document.getTextToPrint() == null || document.getTextToPrint().length() == 0) {
                    return true;
                } else {
                    setProgressComment(document.getComment());

                    Intent intent = new Intent();
                    intent.putExtra("text", document.getTextToPrint());
                    intent.setAction("com.teltaria.fiscalprint.STEXT");
                    prepareFpIntent(intent);
                    waitForResult(false);
                    return !hasError;
                }
            }
        });
        return true;
    }

    /**
     * Guarded by this controller's monitor in addPrintJob, nextQueue and the queue thread; the
     * head task stays in place while its job runs.
     */
    final Queue<MobilePrintTask> printQueue = new LinkedList<>();

    /**
     * Wakes a parked queue thread directly after the install check passes: retry true reruns the
     * failed job, false drops it; printingState returns to 1 first.
     */
    public void continuePrint(boolean retry) {
        if (checkIfFpAppInstalled()) {
            retryTask = retry;
            printingState = 1;
            synchronized (queueWaitCondition) {
                queueWaitCondition.notify();
            }
        }
    }

    /**
     * Receipts use the shared validator of FiscalPrinterController with this printer type; the
     * other documents use the static checks below.
     */
    public String validate(Bon bon) {
        return FiscalPrinterController.validate(bon, printerType.type, printerType);
    }

    public String validate(Factura factura) {
        return validate(factura, printerType.type, printerType);
    }

    public String validate(Chitanta chitanta) {
        return validate(chitanta, printerType.type, printerType);
    }

    public String validate(Comanda comanda) {
        return validate(comanda, printerType.type, printerType);
    }

    public String validate(Aviz aviz) {
        return validate(aviz, printerType.type, printerType);
    }

    /**
     * This check and the three after it return null for every input.
     */
    public static String validate(Factura factura, int driverType, PrinterType printerType) {
        return null;
    }

    public static String validate(Chitanta chitanta, int driverType, PrinterType printerType) {
        return null;
    }

    public static String validate(Comanda comanda, int driverType, PrinterType printerType) {
        return null;
    }

    public static String validate(Aviz aviz, int driverType, PrinterType printerType) {
        return null;
    }

    public String getLastPrinterError() {
        return lastPrinterError;
    }

    public String getLastProgressComment() {
        return lastProgressComment;
    }

    public String getLastPrinterWarnings() {
        return lastPrinterWarnings;
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * Set by cancelPrint and consumed by nextQueue, which clears the remaining queue and resets
     * the flag.
     */
    private volatile boolean abortQueue = false;
    /**
     * Reset before each job; when true after a failure, the queue thread leaves the job at the
     * head so it runs again.
     */
    private volatile boolean retryTask = false;
    /**
     * The queue thread waits here after a failed job; retryPrint, cancelPrint and continuePrint
     * notify it.
     */
    private final Object queueWaitCondition = new Object();
    /**
     * Lock shared by waitForResult and the receiver, so checking responseReceived and waiting
     * cannot miss a reply.
     */
    private final Object printWaitCondition = new Object();

    /**
     * Shares the monitor with addPrintJob, so the emptiness check and the switch to idle cannot
     * interleave with an enqueue. When stopping, an abort empties the queue and clears its flag;
     * either way the state becomes idle and the ready message is posted.
     */
    private synchronized boolean nextQueue() {
        if (printQueue.isEmpty() || abortQueue) {
            if (abortQueue) {
                printQueue.clear();
                abortQueue = false;
            }
            printingState = 0;
            setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_imprimanta_pregatita));
            return false;
        }

        return true;
    }

    /**
     * Starts one named worker that runs queued jobs in order until nextQueue says stop. Example:
     * jobs A, B, C with B failing; cancelPrint(true) while canRetry is false sets abortQueue and
     * notifies, the thread removes B, then nextQueue clears C and goes idle.
     */
    private void startPrinting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (nextQueue()) {
                    boolean success = false;

                    try {
                        // Blocks while another caller holds lockPrinter, so a direct request and a
                        // queued job do not overlap.
                        printerSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Only a retry decided during this job may keep it at the head.
                    retryTask = false;
                    MobilePrintTask task;
                    synchronized (FiscalPrintAppController.this) {
                        // peek rather than poll: the task stays queued while running, so a retry
                        // can rerun it and getJobCount includes it.
                        task = printQueue.peek();
                    }
                    try {
                        success = task.action.call();
                    } catch (Exception e) {
                        Log.i("MPrinterController_call", String.format("Exception:%s,%s", e.getClass().toString(), e.getMessage()));
                        e.printStackTrace();
                    }
                    // Released before parking, so a caller can lock the printer while the queue
                    // waits for a decision.
                    printerSemaphore.release();
                    // On failure, wait until the user retries or cancels
                    if (!success) {
                        synchronized (queueWaitCondition) {
                            try {
                                // No timeout: the thread stays here until retryPrint, cancelPrint
                                // or continuePrint notifies; an interrupt also ends the wait.
                                queueWaitCondition.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    // Restores the printing state after any error or cancel state set while the
                    // job failed.
                    printingState = 1;
                    // Example: retryPrint with canRetry false unlocks the printer and sets
                    // retryTask, so the same head task is peeked and run again; with canRetry true
                    // the app redid the work, retryTask is false and the task is removed.
                    if (!retryTask)
                        synchronized (FiscalPrintAppController.this) {
                            printQueue.remove();
                        }
                }
                // Repeats the idle state and ready message that nextQueue already set when the
                // loop ends.
                printingState = 0;
                setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_imprimanta_pregatita));
            }
        }, "FpAppQueue").start();
    }


    /**
     * Enqueues the job and clears the progress comment; a worker starts only when printingState is
     * 0, otherwise the running thread reaches the job in turn.
     */
    private synchronized void addPrintJob(String progressMessage, Callable<Boolean> action) {
        MobilePrintTask task = new MobilePrintTask();
        task.action = action;
        task.progressMessage = progressMessage;
        printQueue.add(task);
        setProgressComment(null);
        if (printingState != 0)
            return;
        printingState = 1;
        startPrinting();
    }

    /**
     * Clears responseReceived before sending so the next waitForResult waits for this request's
     * reply. Flag 1 is BIND_AUTO_CREATE; binding happens only while fpBinder is null, and
     * startService delivers the intent every time.
     */
    private void prepareFpIntent(Intent intent) {
        responseReceived = false;
        intent.setComponent(fpCompName);
        intent.putExtra("printerType", printerTypeName);
        intent.putExtra("printerAddress", printerDeviceAddress);
        if (fpBinder == null) {
            TeltariaPosApp.getContext().bindService(intent, fpConn, 1);
        }
        TeltariaPosApp.getContext().startService(intent);
    }

    /**
     * Queue entry pairing the job to run with its progress text.
     */
    class MobilePrintTask {
        public Callable<Boolean> action;
        public String progressMessage;
    }

    /**
     * Sees every DRIVER_RESULT broadcast but acts only when its printerType and printerAddress
     * extras equal this controller's, so several controllers can share the action.
     */
    private class FiscalPrintReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Holding the wait lock means the flag and result fields are all set before the waiter
            // can resume.
            synchronized (printWaitCondition) {
                if (intent.hasExtra("printerType") && intent.hasExtra("printerAddress") && intent.getStringExtra("printerType").equals(printerTypeName) && intent.getStringExtra("printerAddress").equals(printerDeviceAddress)) {
                    responseReceived = true;
                    if (intent.getBooleanExtra("error", false)) {
                        hasError = true;
                        System.out.println("Result not OK");
                        if (intent.hasExtra("msg")) {
                            String errorMsg = intent.getStringExtra("msg");
                            if (errorMsg != null) {
                                lastPrinterError = errorMsg;
                            } else {
                                lastPrinterError = "Extra is null";
                            }
                        } else {
                            lastPrinterError = "Intent data is null";
                        }
                        // Only a true "retry" extra lets retryPrint and cancelPrint address the
                        // app's pending operation.
                        canRetry = intent.hasExtra("retry") && intent.getBooleanExtra("retry", false);
                        setPrinterError(2);
                    } else {
                        hasError = false;
                        lastPrinterError = "";
                        // The fiscal numbers arrive as strings and are parsed into the receipt;
                        // status 2 keeps print from queuing it again and lets its copy job print,
                        // and clearing bonFiscal keeps later replies from touching it.
                        if (bonFiscal != null && intent.hasExtra("nrbon")) {
                            bonFiscal.setPrinterSerialNumber(intent.getStringExtra("serial"));
                            bonFiscal.setFiscalNumberOnDailyReport(Integer.parseInt(intent.getStringExtra("nrbon")));
                            bonFiscal.setFiscalNumber(Integer.parseInt(intent.getStringExtra("nrdoc")));
                            bonFiscal.setDailyReportNumber(Integer.parseInt(intent.getStringExtra("nrz")));
                            bonFiscal.setPrintStatus(2);
                            bonFiscal = null;
                        }

                        // Paths become File objects in a new list that replaces any earlier one.
                        if (intent.hasExtra("files")) {
                            ArrayList<String> temp = intent.getStringArrayListExtra("files");
                            files = new ArrayList<>();
                            for (String filename : temp)
                                files.add(new File(filename));
                        }
                        if (intent.hasExtra("path"))
                            filesPath = intent.getStringExtra("path");
                    }
                    // Wakes every waiter; a reply that arrives with no one waiting is still seen
                    // later through responseReceived.
                    printWaitCondition.notifyAll();
                }
            }
        }
    }
}

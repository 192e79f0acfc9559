/*
 * Drives a mobile printer over a DeviceConnection and runs print jobs one at a time from a FIFO
 * queue on a background thread. connect opens the connection and builds a driver chosen by printer
 * type (Dpp250, Zebra or Birch), and verifyPrinter checks that it is ready. Each print method
 * wraps formatting and printing in a Callable that addPrintJob queues. The worker started by
 * startPrinting takes jobs through nextQueue and runs each one while holding printerSemaphore;
 * after a failed job it blocks on queueWaitCondition until retryPrint or cancelPrint wakes it.
 * Progress, warnings and errors go to registered Handlers as messages with what 0, 3 and 1, except
 * while lockPrinter holds the semaphore.
 */
package com.teltaria.sedonapos.printer;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.library.TcpIpConnection;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.TextDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public class MobilePrinterController implements PrinterController {
    /**
     * The getters return these strings. setPrinterError sends lastPrinterError, so callers assign
     * it just before calling setPrinterError.
     */
    private String lastPrinterError, lastProgressComment, lastPrinterWarnings;

    /**
     * 0 means idle, 1 means the queue is printing, and 2 is the value setPrinterError uses here,
     * even when no worker runs. queueWorkerRunning, not this state, tells whether a worker runs.
     * It is volatile because the UI thread reads it while the worker thread writes it.
     */
    private volatile int printingState = 0;
    private PrinterType printerType;

    /**
     * The head task stays in the queue while it runs and is removed only after it finishes without
     * a retry request. addPrintJob, nextQueue and the worker's peek and remove all touch it under
     * this controller's monitor.
     */
    final Queue<MobilePrintTask> printQueue = new LinkedList<>();

    /**
     * Set by cancelPrint(true). nextQueue then drops every pending job and clears the flag.
     */
    private boolean abortQueue = false;
    /**
     * Set by retryPrint and reset by the worker before each task. If it is still true after the
     * wait, the head task is kept and runs again.
     */
    private boolean retryTask = false;
    /**
     * Becomes true when addPrintJob starts a worker and false when nextQueue finds nothing left to
     * run. Both changes happen under the controller monitor.
     */
    private boolean queueWorkerRunning;
    /**
     * The worker waits on this monitor after a failed task, and retryPrint and cancelPrint notify
     * it.
     */
    private final Object queueWaitCondition = new Object();
    /**
     * printerConnecting keeps concurrent start calls from connecting at the same time. These are
     * volatile because the worker, UI and connection threads read them.
     */
    private volatile boolean printerConnected, printerConnecting, printerReady;
    /**
     * Stays null until connect builds a driver. A later connect replaces it.
     */
    private MobilePrinter dpp250;
    private final ArrayList<android.os.Handler> handlers = new ArrayList<>();
    /**
     * False while lockPrinter holds the printer. Progress, warning and error broadcasts are then
     * skipped, but progress and warning texts are still recorded.
     */
    private boolean hadlersEnabled = true;

    /**
     * The single permit is shared by the queue worker, which holds it for each task, and by
     * lockPrinter.
     */
    private final Semaphore printerSemaphore = new Semaphore(1);

    private DeviceConnection printerConnection;

    /**
     * No connection is opened here. start or startAsync opens it.
     */
    public MobilePrinterController(PrinterType printerType, DeviceConnection printerConnection) {
        this.printerType = printerType;
        this.printerConnection = printerConnection;
        printerConnection.setDeviceController(this);
    }

    public MobilePrinter getDpp250() {
        return dpp250;
    }

    /**
     * Does not block. It returns false while the worker is running a task or another caller holds
     * the lock. Call unlockPrinter only after a true result.
     */
    public boolean lockPrinter() {
        boolean locked = printerSemaphore.tryAcquire();
        if (locked) {
            hadlersEnabled = false;
        }
        return locked;
    }

    /**
     * Turns broadcasts back on and returns the permit. A worker blocked in acquire can then run
     * its next task.
     */
    public void unlockPrinter() {
        hadlersEnabled = true;
        printerSemaphore.release();
    }

    @Override
    public boolean isDocSupported(int docType) {
        // Returns false when the type or its list is null. Otherwise it scans the list and unboxes
        // each entry for the comparison.
        if (printerType != null && printerType.documentTypes != null) {
            for (Integer curdoc : printerType.documentTypes) {
                if (curdoc == docType)
                    return true;
            }
        }
        return false;
    }

    @Override
    public int getPrintingState() {
        return printingState;
    }

    @Override
    public PrinterType getPrinterType() {
        return printerType;
    }

    @Override
    public String getPrinterName() { return printerType.printerName; }
    @Override
    public String getPrinterDescription() {
        return printerType.printerDescription;
    }

    @Override
    public int getJobCount() {
        // The count includes the task now running, because the head is removed only after it
        // finishes.
        return printQueue.size();
    }

    @Override
    public void retryPrint () {
        // The flag is set before notify so the woken worker sees it and keeps the failed task at
        // the head. If no worker is waiting, the notify has no effect.
        retryTask = true;
        synchronized (queueWaitCondition) {
            queueWaitCondition.notify();
        }
    }

    @Override
    public synchronized void cancelPrint(boolean clearQueue) {
        // With true, the woken worker drops the failed task and nextQueue then clears the rest.
        // With false, only the failed task is dropped and the next job runs. Example: three jobs,
        // the first fails, cancelPrint(false) leaves two jobs to run, while cancelPrint(true)
        // leaves none and printingState goes to 0.
        abortQueue = clearQueue;
        synchronized (queueWaitCondition) {
            queueWaitCondition.notify();
        }
    }

    @Override
    public void addHandler(android.os.Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    @Override
    public void removeHandler(android.os.Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * Sending from a copy means the handlers lock is not held during sendMessage. add and remove
     * during a broadcast then cannot break the iteration.
     */
    private ArrayList<android.os.Handler> snapshotHandlers() {
        synchronized (handlers) {
            return new ArrayList<>(handlers);
        }
    }

    /**
     * Sends message what 0 with the text, where null means the comment was cleared by addPrintJob.
     * It also logs the text and tells the current basket that print status changed.
     */
    private void setProgressComment(String progressComment) {
        lastProgressComment = progressComment;
        if(!hadlersEnabled) return;
        for(android.os.Handler handler:snapshotHandlers()) {
            Message msg = new Message();
            msg.obj = progressComment;
            msg.what = 0;
            handler.sendMessage(msg);
        }
        Log.i("MobilePrinterComment", progressComment==null?"null":progressComment);

        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    /**
     * Sends message what 3 with the warning text and notifies the current basket.
     */
    private void setPrinterWarnings(String warnings){
        lastPrinterWarnings = warnings;
        if(!hadlersEnabled) return;
        for (android.os.Handler handler:snapshotHandlers()) {
            Message msg = Message.obtain();
            msg.obj = warnings;
            msg.what = 3;
            handler.sendMessage(msg);
        }
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    /**
     * The argument becomes the new printingState, and every caller passes 2. Handlers get what 1
     * with lastPrinterError. While handlers are disabled the method returns before the state is
     * changed.
     */
    private void setPrinterError(int printingState){
        if(!hadlersEnabled) return;
        this.printingState = printingState;
        for(android.os.Handler handler:snapshotHandlers()) {
            Message msg = Message.obtain();
            msg.obj = lastPrinterError;
            msg.what = 1;
            handler.sendMessage(msg);
        }
        Log.i("Mobile.setPrinterError", lastPrinterError);
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    @Override
    public boolean getPrinterConnected() { return this.printerConnected; }

    /**
     * The argument is not read. If the printer is not connected, start runs synchronously on the
     * caller's thread. A TCP/IP connection on the main thread is the one case that just returns
     * false.
     */
    @Override
    public boolean getPrinterConnected(boolean checkConnection) {
        // TCP/IP connections are never opened from the main thread
        if(!printerConnected && (!(printerConnection instanceof TcpIpConnection) || Looper.myLooper() != Looper.getMainLooper())) {
            start();
        }
        return printerConnected;
    }

    @Override
    public boolean getPrinterReady() { return this.printerReady; }

    @Override
    public boolean getPrinterReady(boolean checkConnection) {
        if(checkConnection)
            verifyPrinter();
        return printerReady;
    }

    /**
     * The printer is ready only when it is connected and the driver reports the protocol enabled.
     * Clearing lastPrinterError first drops any earlier error text.
     */
    private void verifyPrinter() {
        printerReady = false;
        lastPrinterError = "";
        if(!printerConnected) return;
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_status));
        if(!dpp250.isProtocolEnabled()) {
            lastPrinterError = "Protocol not enabled";
            setPrinterError(2);
            return;
        }
        printerReady = true;
    }

    /**
     * Stores the disconnect text as both the error and the progress comment, then closes through
     * stop. Queued jobs are left in place.
     */
    public void setPrinterDisconnected() {
        printerConnected = false;
        printerReady = false;
        lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_deconectata);
        setProgressComment(lastPrinterError);
        stop();
    }

    /**
     * Opens the connection, then gets both streams. Each failure records the connection's last
     * error, reports state 2, and returns false. A failure after the open also closes the
     * connection.
     */
    private boolean connect() {
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_cautare_imprimanta));
        if (!printerConnection.open(TeltariaPosApp.getContext())) {
            lastPrinterError = printerConnection.getLastError();
            setPrinterError(2);
            return false;
        }
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_conectare_imprimanta));
        InputStream is = printerConnection.getInputStream();
        if (is == null) {
            lastPrinterError = printerConnection.getLastError();
            setPrinterError(2);
            printerConnection.close();
            return false;
        }
        OutputStream os = printerConnection.getOutputStream();
        if (os == null) {
            lastPrinterError = printerConnection.getLastError();
            setPrinterError(2);
            printerConnection.close();
            return false;
        }
        // DPP250, DPP350 and DPP450 map to Dpp250, the two Zebra types to Zebra, and four others
        // to Birch. Any other type leaves dpp250 as it was.
        switch (printerType.type) {
            case PrinterType.DPP250:
            case PrinterType.DPP350:
            case PrinterType.DPP450:
                dpp250 = new Dpp250(this, is, os);
                break;
            case PrinterType.ZEBRARW420:
            case PrinterType.ZEBRAIMZ320:
                dpp250 = new Zebra(this, is, os);
                break;
            case PrinterType.BIRCHPOS:
            case PrinterType.TELTARIA58BT:
            case PrinterType.RONGTARPP200:
            case PrinterType.ODP333:
                dpp250 = new Birch(this, is, os);
                break;
            default:
                break;
        }
        //start printer
        if (!dpp250.start()) {
            Log.i("dpp250", "Not started");
        }
        printerConnected = true;
        return true;
    }

    /**
     * Does nothing when no driver has been built. If close fails, printerConnected keeps its value
     * and state 2 is reported.
     */
    @Override
    public void stop() {
        if(dpp250 == null) return;
        dpp250.stop();
        if (!printerConnection.close()) {
            lastPrinterError = printerConnection.getLastError();
            setPrinterError(2);
        } else {
            printerConnected = false;
        }
    }

    @Override
    public void start() {
        // Only this check-and-set is synchronized. A second caller returns at once without
        // waiting, so it may still see printerConnected false.
        synchronized (this) {
            if(printerConnecting)
                return;
            printerConnecting = true;
        }
        // Any existing connection is closed before reconnecting.
        if(printerConnected) {
            stop();
        }
        printerConnected = false;
        printerReady = false;
        boolean success = connect();
        if (!success) {
            // printerConnecting is cleared on both the failure path and the success path, so a
            // later start can try again.
            printerConnecting = false;
            return;
        }
        verifyPrinter();
        printerConnecting = false;
    }

    @Override
    public void startAsync() {
        // Runs start on its own thread so the caller is not blocked while the connection opens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }).start();
    }

    @Override
    public int getLogoHeight() {
        // Returns 0 only when there is no driver and the connection attempt fails. With a driver
        // already built, it asks the driver and does not reconnect.
        if(dpp250==null && !getPrinterConnected(true)) {
            return 0;
        }
        return dpp250.getLogoHeight();
    }

    @Override
    public DeviceType getDeviceType() {
        return printerType;
    }

    @Override
    public void resetConnection() {
        setPrinterDisconnected();
        start();
    }

    @Override
    public void print(final Bon document, final SaveBonCallBack callback) {
        // The job runs on the worker thread. It connects if needed, formats through Manager, then
        // sends the same text getCopies times. The first failing copy stops the job, so later
        // copies are not sent. With 0 copies, it formats, prints nothing, and returns true.
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!getPrinterConnected(true)) {
                    return false;
                }
                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_bon));
                String str = Manager.getManager().getBonPrintFormat(document, MobilePrinterController.this);
                if (str == null || str.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }
                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_bon));
                for (int countC = 0; countC < document.getCopies(); countC++) {
                    if (!dpp250.printTaggedText(str)) {
                        // When the last command error code is -6, the driver's message is used;
                        // otherwise the text comes from the printer status.
                        lastPrinterError = (dpp250.getLastCmdErrorCode() == -6) ? dpp250.getLastErrorMessage() : dpp250.getErrorFromStatus();
                        setPrinterError(2);
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void print(final Factura document, final SaveFacturaCallBack callback) {
        // Same flow as the Bon job, using the Factura format and progress strings.
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!getPrinterConnected(true)) {
                    return false;
                }
                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_factura));
                String str = Manager.getManager().getFacturaPrintFormat(document, MobilePrinterController.this);
                if (str == null || str.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_factura));
                for (int countC = 0; countC < document.getCopies(); countC++) {
                    if (!dpp250.printTaggedText(str)) {
                        lastPrinterError = (dpp250.getLastCmdErrorCode() == -6) ? dpp250.getLastErrorMessage() : dpp250.getErrorFromStatus();
                        setPrinterError(2);
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void print(final Comanda document, final SaveComandaCallBack callback) {
        // Same flow as the Bon job, using the Comanda format and progress strings.
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!getPrinterConnected(true)) {
                    return false;
                }
                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_comanda));
                String str = Manager.getManager().getComandaPrintFormat(document, MobilePrinterController.this);
                if (str == null || str.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_comanda));
                for (int countC = 0; countC < document.getCopies(); countC++) {
                    if (!dpp250.printTaggedText(str)) {
                        lastPrinterError = (dpp250.getLastCmdErrorCode() == -6) ? dpp250.getLastErrorMessage() : dpp250.getErrorFromStatus();
                        setPrinterError(2);
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void print(final Aviz document, final SaveAvizCallBack callback) {
        // Same flow as the Bon job, using the Aviz format and progress strings.
        addPrintJob("", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!getPrinterConnected(true)) {
                    return false;
                }
                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_aviz));
                String str = Manager.getManager().getAvizPrintFormat(document, MobilePrinterController.this);
                if (str == null || str.length() == 0) {
                    lastPrinterError = "Eroare template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_aviz));
                for (int countC = 0; countC < document.getCopies(); countC++) {
                    if (!dpp250.printTaggedText(str)) {
                        lastPrinterError = (dpp250.getLastCmdErrorCode() == -6) ? dpp250.getLastErrorMessage() : dpp250.getErrorFromStatus();
                        setPrinterError(2);
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void print(final Chitanta document, final SaveChitantaCallBack callback) {
        // Same flow as the Bon job, using the Chitanta format and progress strings.
        addPrintJob("Imprimare chitanta", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!getPrinterConnected(true)) {
                    return false;
                }
                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_chitanta));
                String str = Manager.getManager().getChitantaPrintFormat(document, MobilePrinterController.this);
                if (str == null || str.length() == 0) {
                    lastPrinterError = "Error template";
                    setPrinterError(2);
                    return false;
                }

                setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_print_chitanta));
                for (int countC = 0; countC < document.getCopies(); countC++) {
                    if (!dpp250.printTaggedText(str)) {
                        lastPrinterError = (dpp250.getLastCmdErrorCode() == -6) ? dpp250.getLastErrorMessage() : dpp250.getErrorFromStatus();
                        setPrinterError(2);
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean printText(final TextDocument document, boolean canCancel) {
        // Returns true as soon as the job is queued, not when it prints. Null or empty text ends
        // the job as a success with nothing sent.
        addPrintJob(document.getComment(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!getPrinterConnected(true)) {
                    return false;
                }
                if(document.getTextToPrint() != null && document.getTextToPrint().length() != 0) {
                    setProgressComment(document.getComment());
                    if (!dpp250.printTaggedText(document.getTextToPrint())) {
                        lastPrinterError = (dpp250.getLastCmdErrorCode() == -6) ? dpp250.getLastErrorMessage() : dpp250.getErrorFromStatus();
                        setPrinterError(2);
                        return false;
                    }
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void continuePrint(boolean successfullyPrinted) {
        // Sets the state back to 1 whatever the argument.
        printingState = 1;
    }

    @Override
    public String validate(Bon document) {
        // Passes to the static overloads below, each of which returns null for every document.
        return validate(document, printerType.type, printerType);
    }

    @Override
    public String validate(Factura document) {
        return validate(document, printerType.type, printerType);
    }

    @Override
    public String validate(Chitanta document) {
        return validate(document, printerType.type, printerType);
    }

    @Override
    public String validate(Comanda document) {
        return validate(document, printerType.type, printerType);
    }

    @Override
    public String validate(Aviz document) {
        return validate(document, printerType.type, printerType);
    }

    @Override
    public String getLastPrinterError() {
        return lastPrinterError;
    }

    @Override
    public String getLastProgressComment() {
        return lastProgressComment;
    }

    @Override
    public String getLastPrinterWarnings() {
        return lastPrinterWarnings;
    }

    public DeviceConnection getPrinterConnection() { return printerConnection; }

    /**
     * action returns true when the job is done and false to make the worker wait for a retry or a
     * cancel.
     */
    class MobilePrintTask {
        public Callable<Boolean> action;
        public String progressMessage;
    }

    public static String validate(Bon document, int type, PrinterType deviceType) {
        return null;
    }

    public static String validate(Factura document, int type, PrinterType deviceType) {
        return null;
    }

    public static String validate(Chitanta document, int type, PrinterType deviceType) {
        return null;
    }

    public static String validate(Comanda document, int type, PrinterType deviceType) {
        return null;
    }

    public static String validate(Aviz document, int type, PrinterType deviceType) {
        return null;
    }

    /**
     * Synchronized with addPrintJob. Either the worker sees a job added during this check, or
     * addPrintJob sees no worker is running and starts a new worker.
     */
    private synchronized boolean nextQueue() {
        // Clearing the queue and resetting the flags here, under the monitor, ends the worker's
        // loop. printingState goes to 0 and the ready comment is shown.
        if (printQueue.isEmpty() || abortQueue) {
            printQueue.clear();
            abortQueue = false;
            queueWorkerRunning = false;
            printingState = 0;
            setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_imprimanta_pregatita));
            return false;
        }
        return true;
    }

    /**
     * Loop for one task: take the permit, run the head task, and release the permit. On failure it
     * waits for a retry or a cancel, then removes the head unless a retry was asked for.
     */
    private void startPrinting() {
        Thread  pThread = new Thread (new Runnable() {
            @Override
            public void run() {
                boolean queueSuccess;
                while (nextQueue()) {
                    try {
                        // Blocks while a caller of lockPrinter, such as a MobilePrinterTask, holds
                        // the printer.
                        printerSemaphore.acquire();
                    } catch (InterruptedException e) {
                       e.printStackTrace();
                    }
                    // Reset before each task so an old retry request cannot keep this task.
                    retryTask = false;
                    MobilePrintTask currentTask;
                    synchronized (MobilePrinterController.this) {
                        // peek leaves the task at the head, so a retry runs it again and
                        // getJobCount still counts it.
                        currentTask = printQueue.peek();
                    }
                    try {
                        queueSuccess = currentTask.action.call();
                    } catch (Exception e) {
                        Log.i("MPrinterController_call", String.format("Exception:%s,%s",e.getClass().toString(), e.getMessage()));
                        e.printStackTrace();
                        lastPrinterError = "exception error" + e.getMessage();
                        setPrinterError(2);
                        queueSuccess = false;
                    }
                    // The permit is released before the wait, so lockPrinter callers can use the
                    // printer while the queue waits.
                    printerSemaphore.release();
                    if (!queueSuccess) {// wait retry or cancel
                        synchronized (queueWaitCondition) {
                            try {
                                // There is no timeout. Only a notify from retryPrint or
                                // cancelPrint ends this wait.
                                queueWaitCondition.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    // Brings the state back to 1 after a failure set it to 2.
                    printingState = 1;
                    // Example: a task fails, then retryPrint sets retryTask, so the head stays and
                    // the next pass runs it again. After cancelPrint, retryTask is false, so the
                    // head is removed.
                    if (!retryTask) {
                        synchronized (MobilePrinterController.this) {
                            printQueue.remove();
                        }
                    }
                }
            }
        }, "MobilePrinterQueue");
        pThread.start();
    }

    /**
     * Clears the shown progress comment. A worker thread is started only when no worker is
     * running.
     */
    private synchronized void addPrintJob(String progressMessage, Callable<Boolean> callable) {
        MobilePrintTask task = new MobilePrintTask();
        task.action = callable;
        task.progressMessage = progressMessage;
        printQueue.add(task);
        setProgressComment(null);
        // Runs under the same monitor as nextQueue, so a running worker either picks up this job
        // or has already stopped.
        if (queueWorkerRunning) {// currently printing, only add job to queue
            return;
        }
        // The flag is set before the thread starts, so an add made right after this one does not
        // start a second worker.
        queueWorkerRunning = true;
        printingState = 1;
        startPrinting();
    }
}

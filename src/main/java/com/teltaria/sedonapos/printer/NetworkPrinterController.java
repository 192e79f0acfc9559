/*
 * Drives a printer reached over HTTP, sending each document as JSON to a print service and
 * reporting progress to registered Android Handlers. The print methods wrap their work in a
 * Callable and queue it through addPrintJob, which starts a background worker when printingState
 * is 0. The worker runs jobs in order and, after a failed job, blocks on queueWaitCondition until
 * retryPrint or cancelPrint wakes it. Each per-document method serializes with Gson, adds the
 * device address, posts to the host named by the printer description, and turns any failure into
 * lastPrinterError plus an error message to the handlers. Connection and readiness checks always
 * return true.
 */
package com.teltaria.sedonapos.printer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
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
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.TextDocument;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;

public class NetworkPrinterController implements PrinterController
{
    /**
     * Text of the most recent failure; it is set before each setPrinterError call so the handlers
     * and getLastPrinterError report the same message.
     */
    private String lastPrinterError;
    private String lastPrinterWarnings;
    private String lastProgressComment;
    /**
     * 0 means idle with no worker thread, 1 means a worker is running jobs, and 2 means the
     * current job failed and the worker is waiting. It is volatile because UI code reads it
     * through getPrintingState while the worker thread writes it.
     */
    private volatile int printingState;
    /**
     * Guarded by its own monitor. Senders iterate a copy from handlerSnapshot, so an add or remove
     * during a broadcast cannot disturb the loop.
     */
    private final ArrayList<Handler> handlers = new ArrayList<>();

    /**
     * Supplies the fiscal flag, the base type, the supported document types, the device address
     * sent in each request body and the description used as the HTTP host.
     */
    private PrinterType printerType;

    public NetworkPrinterController(PrinterType printer)
    {
        this.printerType = printer;
    }

    /**
     * The lifecycle calls have no work to do because each print opens its own HTTP request, so
     * there is no persistent link to open, close or reset.
     */
    @Override
    public void start()
    {
    }

    @Override
    public void startAsync()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void resetConnection()
    {
    }

    @Override
    public void addHandler(Handler h)
    {
        synchronized (handlers) { handlers.add(h); }
    }

    @Override
    public void removeHandler(Handler h)
    {
        synchronized (handlers) { handlers.remove(h); }
    }

    /**
     * The copy is taken under the lock so callers send messages without holding it, and a
     * concurrent add or remove cannot raise ConcurrentModificationException in the middle of their
     * loop.
     */
    private ArrayList<Handler> handlerSnapshot()
    {
        synchronized (handlers)
        {
            return new ArrayList<>(handlers);
        }
    }


    /**
     * Reports connected without probing the network, so a missing service only shows up when a
     * job's POST fails.
     */
    @Override
    public boolean getPrinterConnected(boolean showDialogs)
    {
        return true;
    }

    @Override
    public boolean getPrinterConnected()
    {
        return true;
    }

    /**
     * Also unconditional, so the getPrinterReady(true) guard in each queued job always lets the
     * job's send step run.
     */
    @Override
    public boolean getPrinterReady(boolean showDialogs)
    {
        return true;
    }

    @Override
    public boolean getPrinterReady()
    {
        return true;
    }

    /**
     * Only queues the job and returns. The Callable runs later on the worker thread, and a false
     * result from either operand of the && makes the worker wait for retryPrint or cancelPrint.
     */
    @Override
    public void print(final Bon bon, final SaveBonCallBack saveCallBack)
    {
        addPrintJob("", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return getPrinterReady(true) && printBonInternal(bon, saveCallBack);
            }
        });

    }

    @Override
    public void print(final Factura factura, final SaveFacturaCallBack saveCallBack)
    {
        addPrintJob("", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return getPrinterReady(true) && printFacturaInternal(factura, saveCallBack);
            }
        });

    }

    @Override
    public void print(final Aviz aviz, final SaveAvizCallBack saveCallBack)
    {
        addPrintJob("", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return getPrinterReady(true) && printAvizInternal(aviz, saveCallBack);
            }
        });

    }

    @Override
    public void print(final Comanda comanda, final SaveComandaCallBack saveCallBack)
    {
        addPrintJob("", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return getPrinterReady(true) && printComandaInternal(comanda, saveCallBack);
            }
        });
    }

    @Override
    public void print(final Chitanta chitanta, final SaveChitantaCallBack saveCallBack)
    {
        addPrintJob("", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return getPrinterReady(true) && printChitantaInternal(chitanta, saveCallBack);
            }
        });
    }

    /**
     * Returns true as soon as the job is queued, not when printing succeeds. The document's
     * comment is stored as the task's progress message.
     */
    @Override
    public boolean printText(final TextDocument textDocument, final boolean showCancel)
    {
        addPrintJob(textDocument.getComment(), new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return getPrinterReady(true) && printTextInternal(textDocument);
            }
        });
        return true;
    }

    /**
     * Sets the state straight to running whatever the argument is. It does not wake a worker
     * blocked after a failure; only retryPrint and cancelPrint do that.
     */
    @Override
    public void continuePrint(boolean resume)
    {
        printingState = 1;
    }

    /**
     * The worker reads this after it wakes. True keeps the failed task at the head of the queue so
     * the next loop runs it again, and the worker clears the flag at the start of each iteration.
     */
    private boolean retryTask = false;

    @Override
    public void retryPrint()
    {
        // The flag is set before notify so the woken worker already sees it when it decides
        // whether to remove the task.
        retryTask = true;
        synchronized (queueWaitCondition) {
            queueWaitCondition.notify();
        }
    }

    /**
     * When this is true at the worker's next queue check, all pending jobs are discarded, and
     * nextQueue then resets it to false.
     */
    private boolean abortQueue = false;
    private final Object queueWaitCondition = new Object();

    @Override
    public synchronized void cancelPrint(boolean cancelAll)
    {
        // With cancelAll false the worker still wakes, then drops only the failed job and goes on
        // with the rest; with true, nextQueue clears the whole queue. Example: three jobs are
        // queued and the first fails. cancelPrint(true) wakes the worker, which removes the first
        // job; nextQueue then clears the other two and returns to idle.
        abortQueue = cancelAll;
        synchronized (queueWaitCondition) {
            queueWaitCondition.notify();
        }
    }

    @Override
    public String validate(Bon bon)
    {
        // Validation is delegated by printer kind: fiscal types use the fiscal controller's rules
        // and all others use the mobile controller's. Both are keyed by the base type and get a
        // null third argument.
        if (printerType.fiscal)
            return FiscalPrinterController.validate(bon, printerType.baseType,null);
        else
            return MobilePrinterController.validate(bon, printerType.baseType,null);
    }

    @Override
    public String validate(Factura factura)
    {
        if (printerType.fiscal)
            return FiscalPrinterController.validate(factura, printerType.baseType,null);
        else
            return MobilePrinterController.validate(factura, printerType.baseType,null);
    }

    @Override
    public String validate(Chitanta chitanta)
    {
        if (printerType.fiscal)
            return FiscalPrinterController.validate(chitanta, printerType.baseType,null);
        else
            return MobilePrinterController.validate(chitanta, printerType.baseType,null);
    }

    @Override
    public String validate(Comanda comanda)
    {
        if (printerType.fiscal)
            return FiscalPrinterController.validate(comanda, printerType.baseType,null);
        else
            return MobilePrinterController.validate(comanda, printerType.baseType,null);
    }

    @Override
    public String validate(Aviz aviz)
    {
        if (printerType.fiscal)
            return FiscalPrinterController.validate(aviz, printerType.baseType,null);
        else
            return MobilePrinterController.validate(aviz, printerType.baseType,null);
    }

    @Override
    public String getLastPrinterError()
    {
        return lastPrinterError;
    }

    @Override
    public String getLastProgressComment()
    {
        return lastProgressComment;
    }

    @Override
    public String getLastPrinterWarnings()
    {
        return lastPrinterWarnings;
    }

    @Override
    public int getLogoHeight()
    {
        return 0;
    }

    @Override
    public boolean isDocSupported(int docType)
    {
        // A missing printer type or a missing type list means no document kind is supported.
        if ((printerType == null)||(printerType.documentTypes==null)) return false;
        for (Integer doc : printerType.documentTypes)
        {
            // doc is unboxed here, so this compares numeric values, not Integer identity.
            if (doc==docType)
                return true;
        }
        return false;
    }

    @Override
    public int getPrintingState()
    {
        return printingState;
    }


    @Override
    public PrinterType getPrinterType()
    {
        return printerType;
    }

    @Override
    public String getPrinterName()
    {
        return printerType.printerName;
    }

    @Override
    public String getPrinterDescription()
    {
        return printerType.printerDescription;
    }

    @Override
    public DeviceType getDeviceType()
    {
        return printerType;
    }

    /**
     * The count includes the task being printed, because the worker removes a task only after it
     * finishes or is abandoned.
     */
    @Override
    public int getJobCount()
    {
        return printQueue.size();
    }
    /**
     * Broadcasts what 0 with the comment as obj. A null comment reaches the handlers as null but
     * is logged as the text "null".
     */
    private void setProgressComment(String comment)
    {
        lastProgressComment = comment;
        for (Handler h : handlerSnapshot())
        {
            Message msg = new Message();
            msg.obj = comment;
            msg.what = 0;
            h.sendMessage(msg);
        }
        if (comment == null)
            comment = "null";
        Log.i("FiscalPrinterComment", comment);
        // After the handlers, the current basket is told that the print state changed; the error
        // and warning updates do the same.
        Manager.getManager().getCurrentBasket().notifyPrintChange();

    }

    /**
     * Stores the status into printingState, then sends what 1 with lastPrinterError as obj and the
     * status in arg1. Every caller in this class sets lastPrinterError first and passes 2.
     */
    private void setPrinterError(int status)
    {
        printingState=status;
        for (Handler h : handlerSnapshot())
        {
            Message msg = new Message();
            msg.obj = lastPrinterError;
            msg.arg1 = printingState;
            msg.what = 1;
            h.sendMessage(msg);
        }
        Log.i("Fiscal.setPrinterError", lastPrinterError);
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    /**
     * Warnings go out as what 3 with arg1 fixed at 0, and unlike errors they leave printingState
     * unchanged.
     */
    private void setPrinterWarnings(String warnings)
    {
        lastPrinterWarnings = warnings;
        for (Handler h : handlerSnapshot())
        {
            Message msg = new Message();
            msg.obj = lastPrinterWarnings ;
            msg.arg1 = 0;
            msg.what = 3;
            h.sendMessage(msg);
        }
        Manager.getManager().getCurrentBasket().notifyPrintChange();
    }

    /**
     * Returns true only when the service's reply parses to a NetworkPrintResponse whose hasError
     * is false. A null parse, a hasError reply, malformed JSON or any other exception sets
     * lastPrinterError and error state 2 and returns false, which leaves the job failed at the
     * head of the queue.
     */
    private boolean printBonInternal(Bon bon, SaveBonCallBack callBack)
    {
        NetworkPrintResponse printResponse;

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_prepare_bon));
        // The Z pattern writes dates with a numeric zone offset, for example a time part like
        // T14:05:09+0200, so the service receives local time together with its offset.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // products without a unit of measure get the default one
        for (BonProdus  produses : bon.getProduse())
        {
            if (produses.getNumeUnitateMasura()==null){
                produses.setNumeUnitateMasura(Produs.getSample().getNumeUnitateMasura());
            }
        }
        // The JSON tree is built first so a printerAddress property can be added beside the Bon's
        // own fields.
        JsonObject asJsonObject = gson.toJsonTree(bon, Bon.class).getAsJsonObject();
        asJsonObject.addProperty("printerAddress", getPrinterType().deviceAddress);
        String serviceData = asJsonObject.toString();
        // The host comes from the printer description, not the printer name, and the port from
        // PrinterService; the device address travels in the body instead.
        String url = String.format("http://%s:%s/printbon", getPrinterDescription(), PrinterService.SERVER_PORT);

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_send_bon));
        try
        {
            // body() returns the reply text whatever the HTTP status. Network failures surface as
            // exceptions that land in the general catch below.
            String jsonData = HttpRequest.post(url).header("Content-Type", "text/plain").send(serviceData).body();
            // An empty body parses to null and takes the null-response branch; text that is not
            // JSON throws JsonSyntaxException.
            printResponse = gson.fromJson(jsonData, NetworkPrintResponse.class);
            if (printResponse == null)
            {
                lastPrinterError = "Null print response";
                setPrinterError(2);
                return false;
            }
            else if (printResponse.hasError)
            {
                // The service's own message becomes the error text shown to the handlers.
                lastPrinterError = printResponse.message;
                setPrinterError(2);
                return false;
            }
        }
        catch (JsonSyntaxException jse)
        {
            lastPrinterError = "Json error " + jse.getMessage();
            setPrinterError(2);
            return false;
        }
        catch (Exception e)
        {
            lastPrinterError = "exception error" + e.getMessage();
            setPrinterError(2);
            return false;
        }
        return true;
    }

    private boolean printFacturaInternal(Factura factura, SaveFacturaCallBack callBack)
    {
        NetworkPrintResponse printResponse;
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_prepare_factura));
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        // Serializes a Factura built from the given one by its constructor, instead of the passed
        // object itself; the Chitanta job does the same.
        JsonObject asJsonObject = gson.toJsonTree(new Factura(factura), Factura.class).getAsJsonObject();
        asJsonObject.addProperty("printerAddress", getPrinterType().deviceAddress);
        String serviceData = asJsonObject.toString();
        String url = String.format("http://%s:%s/printfactura", getPrinterDescription(), PrinterService.SERVER_PORT);
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_send_factura));
        try
        {
            String jsonData = HttpRequest.post(url).header("Content-Type", "text/plain").send(serviceData).body();
            printResponse = gson.fromJson(jsonData, NetworkPrintResponse.class);
            if (printResponse == null)
            {
                lastPrinterError = "Null print response";
                setPrinterError(2);
                return false;
            }
            else if (printResponse.hasError)
            {
                lastPrinterError = printResponse.message;
                setPrinterError(2);
                return false;
            }
        }
        catch (JsonSyntaxException jse)
        {
            lastPrinterError = "Json error " + jse.getMessage();
            setPrinterError(2);
            return false;
        }
        catch (Exception e)
        {
            lastPrinterError = "IO exception error" + e.getMessage();
            setPrinterError(2);
            return false;
        }
        return true;
    }

    private boolean printComandaInternal(Comanda comanda, SaveComandaCallBack callBack)
    {
        NetworkPrintResponse printResponse;
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_prepare_comanda));

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        // Comanda and Aviz are serialized directly, with no unit fill-in or constructor copy, and
        // then follow the same send and error handling as the bon job.
        JsonObject asJsonObject = gson.toJsonTree(comanda, Comanda.class).getAsJsonObject();
        asJsonObject.addProperty("printerAddress",getPrinterType().deviceAddress);
        String serviceData = asJsonObject.toString();
        String url = String.format("http://%s:%s/printcomanda", getPrinterDescription(), PrinterService.SERVER_PORT);

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_send_comanda));
        try
        {
            String jsonData = HttpRequest.post(url).header("Content-Type", "text/plain").send(serviceData).body();
            printResponse = gson.fromJson(jsonData, NetworkPrintResponse.class);
            if (printResponse == null)
            {
                lastPrinterError = "Null print response";
                setPrinterError(2);
                return false;
            }
            else if (printResponse.hasError)
            {
                lastPrinterError = printResponse.message;
                setPrinterError(2);
                return false;
            }
        }
        catch (JsonSyntaxException jse)
        {
            lastPrinterError = "Json error " + jse.getMessage();
            setPrinterError(2);
            return false;
        }
        catch (Exception e)
        {
            lastPrinterError = "exception error" + e.getMessage();
            setPrinterError(2);
            return false;
        }
        return true;
    }

    private boolean printAvizInternal(Aviz aviz, SaveAvizCallBack callBack)
    {
        NetworkPrintResponse printResponse;
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_prepare_aviz));

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        JsonObject asJsonObject = gson.toJsonTree(aviz, Aviz.class).getAsJsonObject();
        asJsonObject.addProperty("printerAddress", getPrinterType().deviceAddress);
        String serviceData = asJsonObject.toString();
        String url = String.format("http://%s:%s/printaviz", getPrinterDescription(), PrinterService.SERVER_PORT);

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_send_aviz));
        try
        {
            String jsonData = HttpRequest.post(url).header("Content-Type", "text/plain").send(serviceData).body();
            printResponse = gson.fromJson(jsonData, NetworkPrintResponse.class);
            if (printResponse == null)
            {
                lastPrinterError = "Null print response";
                setPrinterError(2);
                return false;
            }
            else if (printResponse.hasError)
            {
                lastPrinterError = printResponse.message;
                setPrinterError(2);
                return false;
            }
        }
        catch (JsonSyntaxException jse)
        {
            lastPrinterError = "Json error " + jse.getMessage();
            setPrinterError(2);
            return false;
        }
        catch (Exception e)
        {
            lastPrinterError = "exception error" + e.getMessage();
            setPrinterError(2);
            return false;
        }

        return true;
    }

    private boolean printChitantaInternal(final Chitanta chitanta, SaveChitantaCallBack callBack)
    {
        NetworkPrintResponse printResponse;
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_prepare_chitanta));

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        JsonObject asJsonObject = gson.toJsonTree(new Chitanta(chitanta), Chitanta.class).getAsJsonObject();
        asJsonObject.addProperty("printerAddress", getPrinterType().deviceAddress);
        String serviceData = asJsonObject.toString();
        String url = String.format("http://%s:%s/printchitanta", getPrinterDescription(), PrinterService.SERVER_PORT);

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_send_chitanta));
        try
        {
            String jsonData = HttpRequest.post(url).header("Content-Type", "text/plain").send(serviceData).body();
            printResponse = gson.fromJson(jsonData, NetworkPrintResponse.class);
            if (printResponse == null)
            {
                lastPrinterError = "Null print response";
                setPrinterError(2);
                return false;
            }
            else if (printResponse.hasError)
            {
                lastPrinterError = printResponse.message;
                setPrinterError(2);
                return false;
            }
        }
        catch (JsonSyntaxException jse)
        {
            lastPrinterError = "Json error " + jse.getMessage();
            setPrinterError(2);
            return false;
        }
        catch (Exception e)
        {
            lastPrinterError = "exception error" + e.getMessage();
            setPrinterError(2);
            return false;
        }

        return true;
    }

    private boolean printTextInternal(final TextDocument document)
    {
        NetworkPrintResponse printResponse;
        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_prepare_document));

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        // Unlike the other kinds, the address is set on the TextDocument itself through its setter
        // before serialization, rather than added to a JSON tree.
        document.setPrinterAddress(getPrinterType().deviceAddress);
        String serviceData = gson.toJson(document);
        String url = String.format("http://%s:%s/printtext", getPrinterDescription(), PrinterService.SERVER_PORT);

        setProgressComment(TeltariaPosApp.getContext().getResources().getString(R.string.controller_send_docuemnt));
        try
        {
            String jsonData = HttpRequest.post(url).header("Content-Type", "text/plain").send(serviceData).body();
            printResponse = gson.fromJson(jsonData, NetworkPrintResponse.class);
            if (printResponse == null)
            {
                lastPrinterError = "Null print response";
                setPrinterError(2);
                return false;
            }
            else if (printResponse.hasError)
            {
                lastPrinterError = printResponse.message;
                setPrinterError(2);
                return false;
            }
        }
        catch (JsonSyntaxException jse)
        {
            lastPrinterError = "Json error " + jse.getMessage();
            setPrinterError(2);
            return false;
        }
        catch (Exception e)
        {
            lastPrinterError = "exception error" + e.getMessage();
            setPrinterError(2);
            return false;
        }

        return true;
    }

    /**
     * Runs under the same lock as addPrintJob, so the empty check and the reset of printingState
     * to 0 cannot interleave with an enqueue. A job added at that moment is either seen here or
     * finds state 0 and starts a new worker.
     */
    private synchronized boolean nextQueue()
    {
        if (printQueue.isEmpty() || abortQueue)
        {
            // an aborted queue drops its pending jobs so later jobs can still print
            if (abortQueue)
            {
                printQueue.clear();
                abortQueue = false;
            }
            // Returning to 0 marks that no worker is running, which lets the next addPrintJob
            // start a thread; the ready message follows.
            printingState = 0;
            setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_imprimanta_pregatita));
            return false;
        }
        return true;
    }

    private void startPrinting()
    {
        // One thread serves each busy period: it exits when nextQueue returns false, and a later
        // job starts a fresh one.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                NetworkPrintTask task;
                while (nextQueue())
                {
                    // Cleared before each attempt so that only a retryPrint arriving for this
                    // attempt keeps the task.
                    retryTask = false;
                    // peek rather than poll: the task stays at the head while it runs and while
                    // the worker waits, so getJobCount includes it and a retry can run it again.
                    synchronized (NetworkPrinterController.this) { task = printQueue.peek(); }
                    Boolean success = false;
                    try
                    {
                        // An exception from the job counts as a failure, the same as a false
                        // result, after the error is recorded.
                        success = task.action.call();
                    }
                    catch (Exception e)
                    {
                        Log.i("NPrinterController_call", String.format("Exception:%s,%s", e.getClass().toString(), e.getMessage()));
                        e.printStackTrace();
                        lastPrinterError = "exception error" + e.getMessage();
                        setPrinterError(2);
                    }
                    if (!success)
                    {
                        // Blocks with no timeout until retryPrint or cancelPrint notifies. An
                        // interrupt also ends the wait, and the task is then removed just as after
                        // a cancel without abort.
                        synchronized (queueWaitCondition)
                        {
                            try
                            {
                                queueWaitCondition.wait();
                            }
                            catch (InterruptedException e) {}
                        }
                    }
                    // Set back to running after a success or after waking from an error, which
                    // clears error state 2 before the next job.
                    printingState = 1;
                    // Example: a job fails and retryPrint sets retryTask, so the task stays and
                    // the next loop runs it again. After cancelPrint the flag stays false and the
                    // task is dropped.
                    if (!retryTask)
                        synchronized (NetworkPrinterController.this) { printQueue.remove(); }
                }
            }
        }, "NetworkPrinterQueue").start();

    }

    /**
     * Synchronized so that enqueueing and the idle check are atomic against nextQueue. Every
     * enqueue also sends a null progress comment to the handlers and the basket.
     */
    private synchronized void addPrintJob(String progressMessage, Callable<Boolean> action)
    {
        NetworkPrintTask printTask = new NetworkPrintTask();
        printTask.action = action;
        printTask.progressMessage = progressMessage;
        printQueue.add(printTask);
        setProgressComment(null);

        // already a thread printing - no need to start a new one
        if (printingState != 0)
            return;
        // Set before the thread starts, so a second job queued right after sees a running worker
        // and is only enqueued.
        printingState = 1;
        startPrinting();
    }

    /**
     * Shared by addPrintJob, nextQueue and the worker, and each of them holds this controller's
     * monitor while touching it; getJobCount reads its size.
     */
    final Queue<NetworkPrintTask> printQueue = new LinkedList<>();
    /**
     * action returns true on success. progressMessage holds the caller's text, which is empty for
     * the document print methods and the document comment for text jobs.
     */
    class NetworkPrintTask
    {
        public Callable<Boolean> action;
        public String progressMessage;
    }
}

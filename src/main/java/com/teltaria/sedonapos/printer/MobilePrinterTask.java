/*
 * Base class for AsyncTask printer jobs that need the printer to themselves. It shows a spinner,
 * takes the controller lock and makes sure the printer is connected. It then runs the subclass's
 * runInBackground off the UI thread. Afterwards it closes the dialog and releases the lock, then
 * shows an alert or calls onFinish. While the lock is held, the queue worker waits before its next
 * task and the controller's broadcasts are muted.
 */
package com.teltaria.sedonapos.printer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;

public abstract class MobilePrinterTask extends AsyncTask<Object, String, Boolean> {
    protected MobilePrinterController printerController;
    /**
     * Set by subclasses and appended to the status-based error text in the failure alert.
     */
    protected String errorAdd;
    /**
     * When this is not null on failure, it is shown in the alert instead of the driver's error.
     */
    protected String info;
    private Context context;
    private ProgressDialog progressDialog;
    private boolean printerLocked;

    public MobilePrinterTask(Context context, MobilePrinterController printerController) {
        this.context = context;
        this.printerController = printerController;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // tryAcquire makes a busy printer fail at once with a message, so the task does not wait
        // for the lock.
        printerLocked = printerController.lockPrinter();
        if(!printerLocked) {
            info = "Printer busy. Try later";
            return false;
        }
        publishProgress(context.getResources().getString(R.string.controller_conectare_imprimanta));
        // Connects synchronously if needed. This runs on a background thread, so a TCP/IP
        // connection is allowed to open.
        if(!printerController.getPrinterConnected(true)) {
            info = context.getResources().getString(R.string.controller_imprimanta_deconectata);
            return false;
        }
        return runInBackground(params);
    }

    /**
     * Runs while the lock is held and the printer is connected. Return false with info left null
     * to get the driver's error alert.
     */
    protected abstract Boolean runInBackground(Object... params);

    @Override
    protected void onProgressUpdate(String... values) {
        // The dialog shows the first published string.
        progressDialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        progressDialog.dismiss();
        // only release a lock this task actually acquired
        if (printerLocked) {
            printerController.unlockPrinter();
        }
        if(!success) {
            if (info != null) {
                TeltariaPosApp.showAlert(context, info);
            } else {
                handlePrinterError(errorAdd);
            }
        }
        else
            onFinish();
    }

    /**
     * Error code -6 gives the communication-error text with the driver's message; otherwise it
     * shows the status error followed by errorAdd. It expects getDpp250 to be non-null.
     */
    private void handlePrinterError(String errorAdd) {
        if(printerController.getDpp250().getLastCmdErrorCode() == -6) {
            TeltariaPosApp.showAlert(context, context.getResources().getString(R.string.controller_eroare_comunicatie) + "("+printerController.getDpp250().getLastErrorMessage()+")");
        } else {
            TeltariaPosApp.showAlert(context, String.format("%s%s", printerController.getDpp250().getErrorFromStatus(), errorAdd));
        }
    }

    /**
     * Runs on the UI thread after a successful run; by default it does nothing.
     */
    protected void onFinish() {

    }
}

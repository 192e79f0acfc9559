/*
 * Runs a fiscal printer job off the UI thread while a spinner that cannot be cancelled is shown.
 * doInBackground locks the printer, connects, registers a handler with the controller and then
 * calls the subclass's runInBackground; onPostExecute closes the spinner, removes the handler,
 * releases the lock if it was taken, and then calls onFinish or reports the failure. Controller
 * messages reach the handler, which can show the last error or offer a retry on a paused print.
 * The two factory methods build tasks that print the daily Z or X report.
 */
package com.teltaria.sedonapos.printer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;

import java.lang.ref.WeakReference;

/**
 * Task-ul pentru printare.
 */
public abstract class FiscalPrintAppTask extends AsyncTask<Object, String, Boolean> {
	private ProgressDialog progressDialog;
	private Context context;
	protected FiscalPrintAppController printerController;
    /**
     * True only once lockPrinter has succeeded, so onPostExecute releases only a lock this task
     * holds.
     */
    private boolean printerLocked;
    /**
     * Errors are reported by default; declining a retry in getPrinterState turns this off so no
     * second alert follows.
     */
    private boolean showErrorOnExit;
    private Handler handler;
    protected boolean zerror = false;
    protected String info;
    protected String errorAdd = "";

    /**
     * Holds the task only through a WeakReference, so a queued message does not keep a finished
     * task alive; if the task is gone the message is dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference ref;

        public WeakRefHandler(FiscalPrintAppTask task) {
            super();
            this.ref = new WeakReference(task);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FiscalPrintAppTask task = (FiscalPrintAppTask) ref.get();
            if (task == null) {
                return;
            }
            // Codes 0 and 1 both re-read the printing state; code 2 shows the controller's last
            // error unless arg1 is 1.
            switch (msg.what) {
                case 0:
                    task.getPrinterState();
                    break;
                case 1:
                    task.getPrinterState();
                    break;
                case 2:
                    if (msg.arg1 != 1) {
                        TeltariaPosApp.showAlert(task.context, task.printerController.getLastPrinterError());
                    }
                    break;
            }
        }
    }

    /**
     * Only state 3 acts: a retry alert is shown, where retry calls continuePrint(true) and cancel
     * calls continuePrint(false) and silences the final error report.
     */
    private void getPrinterState() {
    	int state= printerController.getPrintingState();
		switch (state) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				TeltariaPosApp.showRetryAlert(context,printerController.getLastPrinterError(), new Runnable(){

					@Override
					public void run() {
						printerController.continuePrint(true);
					}
					
				},new Runnable(){

					@Override
					public void run() {
						printerController.continuePrint(false);
						showErrorOnExit = false;
					}
					
				});
				break;
		}
		
	}

	private void showButtons(boolean reporzStatusButton, boolean reporzRetryButton, boolean reporzPowerOnButton,
			boolean reporzConnectButton) {
		hideButtons();
	}

	public FiscalPrintAppTask(Context context, FiscalPrintAppController printerController) {
		this.context = context;
		this.printerController = printerController;
        this.handler = new WeakRefHandler(this);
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

	/**
	 * Task-ul care rezolva cererile.
	 */
	@Override
	protected Boolean doInBackground(Object... params) {
		showErrorOnExit = true;
        // If another job holds the lock, info gets the busy message and the task ends without
        // connecting; printerLocked stays false, so nothing is unlocked later.
        this.printerLocked = printerController.lockPrinter();
		if (!this.printerLocked) {
			info = context.getResources().getString(R.string.controller_imprimanta_busy);
			return false;
		}
		publishProgress(context.getResources().getString(R.string.controller_conectare_imprimanta));
		// A failed connection still leaves the lock held; onPostExecute releases it because
		// printerLocked is true.
		if (!printerController.getPrinterConnected(true)) {
			info = context.getResources().getString(R.string.controller_imprimanta_deconectata);
			return false;
		}
        printerController.addHandler(handler);
		return runInBackground(params);
	}

	/**
	 * Runs on the background thread with the printer locked and connected; returning false leads
	 * onPostExecute into error reporting, which subclasses can steer by setting zerror, info or
	 * errorAdd first.
	 */
	protected abstract Boolean runInBackground(Object... params);

	@Override
	protected void onProgressUpdate(String... strings) {
		progressDialog.setMessage(strings[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
        printerController.removeHandler(handler);
		if (this.printerLocked) {
            printerController.unlockPrinter();
        }

		// zerror comes first and shows the incomplete Z report message; otherwise info is shown as
		// it is; otherwise the controller's last error is shown with errorAdd appended.
		if (!result) {
			if (zerror) {
				handleReporzError();
			} else {
				if (info != null)
					TeltariaPosApp.showAlert(context, info);
				else
					handlePrinterError(errorAdd);
			}
		} else {
			onFinish();
		}
	}

	/**
	 * Called on the UI thread only after a successful run; it does nothing unless overridden.
	 */
	protected void onFinish() {

	}

	private void handleReporzError() {
		TeltariaPosApp.showAlert(context,
				context.getResources().getString(R.string.controller_raport_z_incomplet));
	}

	/**
	 * Returns silently when a retry was declined or the controller reports no error.
	 */
	private void handlePrinterError(String addText) {
        if (!showErrorOnExit) {
            return;
        }
		if (printerController.hasError()) {
			String temp = printerController.getLastPrinterError();
			TeltariaPosApp.showAlert(context,String.format("%s%s",temp,addText));
		}
	}

	/**
	 * The result of printDailyReport('Z') becomes the task's result, so a false return sends
	 * onPostExecute into error reporting; the X report task below works the same way with 'X'.
	 */
	public static FiscalPrintAppTask getReportZTask(final Context context,FiscalPrintAppController printerController) {
		return new FiscalPrintAppTask(context,printerController) {
			@Override
			protected Boolean runInBackground(Object... params) {
				publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_z));
				return printerController.printDailyReport('Z');
			}

		};

	}

	public static FiscalPrintAppTask getReportXTask(final Context context, FiscalPrintAppController printerController) {
		return new FiscalPrintAppTask(context,printerController) {
			@Override
			protected Boolean runInBackground(Object... params) {
				publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_x));
				return printerController.printDailyReport('X');
			}

		};

	}

    private void hideButtons() {
    }
}

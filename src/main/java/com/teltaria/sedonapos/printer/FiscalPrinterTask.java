/*
 * Runs a fiscal printer job on a background thread while a non-cancelable spinner dialog shows
 * progress messages. doInBackground locks the printer through the controller, connects, registers
 * a handler for printer events and only then calls the subclass's runInBackground; onPostExecute
 * removes the handler, releases the lock and shows one alert chosen from the fields info, zerror
 * and errorAdd that the background code set. Printer events arrive on the handler, and state 3
 * offers the user a retry that resumes or abandons the current command. The Z-report factory uses
 * the controller's Z-report status to resume a partly finished sequence, and the X-report factory
 * refuses to run while that sequence is unfinished.
 */
package com.teltaria.sedonapos.printer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.ReportLocalDayOperator;
import com.teltaria.sedonapos.pojos.ReportLocalPeriodOperator;

import java.lang.ref.WeakReference;
import java.util.Date;

public abstract class FiscalPrinterTask extends AsyncTask<Object, String, Boolean> {

  /**
   * Holds the task only weakly, so a pending printer message does not keep a finished task alive;
   * messages arriving after the task is collected are dropped.
   */
  private static class WeakRefHandler extends Handler {
    private WeakReference<FiscalPrinterTask> ref;

    public WeakRefHandler(FiscalPrinterTask task) {
      ref = new WeakReference<>(task);
    }

    @Override
    public void handleMessage(Message message) {
      super.handleMessage(message);
      FiscalPrinterTask task = ref.get();
      if (task == null) return;
      switch (message.what) {
        // Codes 0 and 1 both re-check the printing state; code 2 shows the last printer error
        // unless arg1 is 1.
        case 0:
          task.getPrinterState();
          break;
        case 1:
          task.getPrinterState();
          break;
        case 2:
          if (message.arg1 != 1)
            TeltariaPosApp.showAlert(task.context, task.printerController.getLastPrinterError());
          break;
      }
    }
  }

  /**
   * Ruleaza task-ul dupa ce este acordata permisiunea utilizatorului
   */
  public static void runTaskAfterDevicePermission(final FiscalPrinterTask task) {
    // execute runs only while the task is still PENDING, because an AsyncTask can be executed once
    // and a second execute throws IllegalStateException.
    TeltariaPosApp.checkDevicePermissionAndRun(task.printerController, new Runnable() {
      @Override
      public void run() {
        if (task.getStatus() == Status.PENDING)
          task.execute();
      }
    });
  }

  /**
   * Set to true at the start of each run and cleared when the user declines a retry, which
   * silences the final printer-error alert.
   */
  private boolean showErrorOnExit;
  private Context context;
  private ProgressDialog progressDialog;
  protected FiscalPrinterController printerController;
  private Handler handler;
  /**
   * Records whether this task acquired the lock, so onPostExecute releases only a lock it holds.
   */
  private boolean printerLocked;

  /**
   * info, when set, replaces the printer's own error message in the final alert; errorAdd is a
   * suffix appended to the printer message and starts empty so it can be concatenated safely.
   */
  protected String info, errorAdd = "";

  protected boolean zerror = false;

  /**
   * The handler is created with the no-argument Handler constructor, which binds to the calling
   * thread's Looper, so the task must be built on a thread that has one, normally the UI thread.
   */
  public FiscalPrinterTask(Context context, FiscalPrinterController controller) {
    this.context = context;
    this.printerController = controller;
    this.handler = new WeakRefHandler(this);
  }

  /**
   * Verifica daca a aparut o eroare la imprimanta sau trebuie ca utilizatorul sa interactioneze cu aplicatia
   */
  private void getPrinterState() {
    // Verifica situatia cand se mai poate reincerca executia comenzii
    int state = printerController.getPrintingState();
    // States 0 to 2 and any unknown value need nothing; state 3 asks the user, and Retry calls
    // continuePrint(true) while Cancel calls continuePrint(false) and suppresses the exit alert.
    switch (state) {
      default:
      case 0:
      case 1:
      case 2:
        break;
      case 3:
        TeltariaPosApp.showRetryAlert(context, printerController.getLastPrinterError(), new Runnable() {
          @Override
          public void run() {
            printerController.continuePrint(true);
          }
        }, new Runnable() {
          @Override
          public void run() {
            printerController.continuePrint(false);
            showErrorOnExit = false;
          }
        });
        break;
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMax(100);
    // Not cancelable, so the user cannot dismiss the dialog while the printer is still working.
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.show();
  }

  @Override
  protected Boolean doInBackground(Object... params) {
    showErrorOnExit = true;
    boolean retval = false;

    // Blocare printer
    printerLocked = printerController.lockPrinter();
    // If the lock is taken by someone else, the busy message goes into info and printerLocked
    // stays false, so onPostExecute shows that message and does not unlock.
    if (!printerLocked) {
      info = context.getResources().getString(R.string.controller_imprimanta_busy);
      return retval;
    }

    // publishProgress is delivered to onProgressUpdate on the UI thread, which puts the text into
    // the dialog.
    publishProgress(context.getResources().getString(R.string.controller_conectare_imprimanta));

    // Deschidere port imprimanta
    if (!printerController.getPrinterConnected(true)) {
      info = context.getResources().getString(R.string.controller_imprimanta_deconectata);
      return retval;
    }

    // Se asigura ca se asculta la evenimentele de la imprimanta
    printerController.addHandler(handler);

    // The handler is registered before the job runs so a state-3 retry prompt can appear during
    // printing.
    return runInBackground(params);
  }

  /**
   * Se executa in Thread ul UI, pentru a permite accesul la resurse vizuale
   */
  protected void onFinish() {
    // Hook pentru onifish specific
  }

  /**
   * Implementations return true on success; on failure they can set info for a custom alert,
   * zerror for the incomplete-Z alert, or errorAdd as a suffix to the printer's message.
   */
  protected abstract Boolean runInBackground(Object... params);

  @Override
  protected void onProgressUpdate(String... values) {
    progressDialog.setMessage(values[0]);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    progressDialog.dismiss();

    // Handler removal and unlocking happen before any alert and on both success and failure, so
    // the next task can take the printer.
    printerController.removeHandler(handler);
    if (printerLocked) {
      printerController.unlockPrinter();
    }

    // Priority is zerror, then info, then the printer's error. Example: an X report while the Z
    // status is not OK sets zerror, so the incomplete-Z alert is shown even if info is also set.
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

  private void handleReporzError() {
    TeltariaPosApp.showAlert(context, context.getResources().getString(R.string.controller_raport_z_incomplet));
  }

  private void handlePrinterError(String addmsg) {
    if (!showErrorOnExit) {
      return;
    }

    // Code -6 shows the communication-error text with the last error message in parentheses, and
    // errorAdd is not used; any other code shows the user error message followed by errorAdd, such
    // as the fiscal-memory-full text.
    if (printerController.getFmp10().getLastCmdErrorCode() == -6) {
      TeltariaPosApp.showAlert(context, context.getResources().getString(
              R.string.controller_eroare_comunicatie) + "(" + this.printerController.getFmp10().getLastErrorMessage() + ")");
    } else {
      TeltariaPosApp.showAlert(context, String.format("%s%s", printerController.getFmp10().getUserErrorMessage(), addmsg));
    }
  }

  public static FiscalPrinterTask getReportZTask(final Context context,
                                                 FiscalPrinterController printerController) {

    return new FiscalPrinterTask(context, printerController) {

      @Override
      protected Boolean runInBackground(Object... params) {

        // Stops before anything is printed when no status can be read; info stays unset, so the
        // printer's own error is shown.
        if (printerController.getFmp10().getStatus() == null)
          return false;
        Boolean result;

        // Print raport local d_operator pe ziua curenta
        publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_op_day));
        // The local reports before Z print only when ZReportStatus is ZSTATUS_OK, so a resumed Z
        // report does not print them again.
        if (Manager.getManager().getReportLocalOpDay_printBeforeZ() &&
                printerController.getZReportStatus() == FiscalPrinterController.ZSTATUS_OK) {
          ReportLocalDayOperator report = new ReportLocalDayOperator(context, true, new Date());
          report.updateView();
          // On failure the report's own message goes into info and the Z sequence stops before the
          // journal step, leaving the Z status unchanged.
          if (!report.printReport(printerController, false)) {
            info = report.getLastErrorMessage();
            return false;
          }
        }

        // Print raport local perioada pe data curenta
        publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_period));
        if (Manager.getManager().getReportLocalPeriod_printBeforeZ() &&
                printerController.getZReportStatus() == FiscalPrinterController.ZSTATUS_OK) {
          // Start and end are both the current date, so the period report covers today only.
          ReportLocalPeriodOperator report = new ReportLocalPeriodOperator(context, true, new Date(), new Date());
          report.updateView();
          if (!report.printReport(printerController, false)) {
            info = report.getLastErrorMessage();
            return false;
          }
        }

        // Print raport Z
        publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_z));


        // Jurnal electronic: se printeaza si se sterge inainte de raportul Z
        if (printerController.getPrinterType().type == PrinterType.FMP10) {
          publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_z_jurnal));
          // Journal resume logic: OK marks JUR_BEGIN_PRINT before printing with (true, true), so
          // an interrupted print resumes from BEGIN with (false, true); END_PRINT is skipped if
          // the printer reports the journal printed and otherwise reprinted without changing
          // status; any other status, such as JUR_DELETED, skips the print. Trace for a first run:
          // OK, BEGIN, END_PRINT, then JUR_DELETED after the erase, then OK after the Z report.
          if (printerController.getZReportStatus() == FiscalPrinterController.ZSTATUS_OK) {
            printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_JUR_BEGIN_PRINT);
            if (printerController.getFmp10().printElectronicJournal(true, true)) {
              printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_JUR_END_PRINT);
              result = true;
            } else {
              result = false;
            }
          } else if (printerController.getZReportStatus() == FiscalPrinterController.ZSTATUS_JUR_BEGIN_PRINT) {
            if (printerController.getFmp10().printElectronicJournal(false, true)) {
              printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_JUR_END_PRINT);
              result = true;
            } else {
              result = false;
            }
          } else if (printerController.getZReportStatus() == FiscalPrinterController.ZSTATUS_JUR_END_PRINT &&
                  printerController.getFmp10().statusEKLPrinted()) {
            result = true;
          } else if (printerController.getZReportStatus() == FiscalPrinterController.ZSTATUS_JUR_END_PRINT) {
            if (!printerController.getFmp10().printElectronicJournal(false, true)) {
              result = false;
            } else {
              result = true;
            }
          } else {
            result = true;
          }

          // A failed journal print ends the task with the status left at BEGIN or END_PRINT, so
          // the next run resumes there instead of starting again.
          if (!result) {
            return false;
          }

          publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_z_stergere_jurnal));
          // Erase only once; a resumed run at ZSTATUS_JUR_DELETED skips it.
          if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_JUR_DELETED) {
            if (printerController.getFmp10().eraseElectronicJournal()) {
              printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_JUR_DELETED);
            } else {
              return false;
            }
            // Astepta printul sa se termine
            try {
              // The pause follows only a fresh erase; an interruption is ignored and the sequence
              // continues.
              Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
          }

        } else {
          // Other printer types skip the journal entirely and go straight to the Z report from OK.
          printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_OK);
        }

        publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_z));
        result = printerController.getFmp10().printDailyReport("0"); // printeaza raport Z

        if (!result) {
          // On a communication error (-6) the status is kept so the next run resumes; full or
          // read-only fiscal memory resets the status to OK and adds a specific suffix, and any
          // other failure keeps the status as it is.
          if (printerController.getFmp10().getLastCmdErrorCode() != -6) {
            if (printerController.getFmp10().statusFiscalMemoryFull()) {
              errorAdd = context.getResources().getString(R.string.rapoarte_memorie_fiscala_plina);
              printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_OK);
              return false;
            } else if (printerController.getFmp10().statusFiscalMemoryReadOnly()) {
              errorAdd = context.getResources().getString(R.string.rapoarte_memorie_fiscala_readonly);
              printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_OK);
              return false;
            }
          }
          return false;
        } else {
          // Resetting to OK means the next Z task starts a full sequence, including the pre-Z
          // local reports and the journal print.
          printerController.setZReportStatus(FiscalPrinterController.ZSTATUS_OK);
        }

        publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_z_alte));
        // Sync starts here only when it runs on an action and that action is the Z report.
        if (Manager.getManager().getSyncType().intValue() == SyncManager.SYNC_ON_ACTION && Manager.getManager().getSyncActionType().intValue() == SyncManager.SYNC_ACTION_Z) {
          SyncManager.getInstance().StartSync();
        }

        if (Manager.getManager().getReportLocalOpDay_printZ()) {
          ReportLocalDayOperator report = new ReportLocalDayOperator(context, true, new Date());
          report.updateView();
          // A failure here happens after the Z report is done and the status is already OK, so
          // running the task again would start a new Z sequence, not only these reports.
          if (!report.printReport(printerController, false)) {
            info = report.getLastErrorMessage();
            return false;
          }
        }

        if (Manager.getManager().getReportLocalPeriod_printZ()) {
          ReportLocalPeriodOperator report = new ReportLocalPeriodOperator(context, true, new Date(), new Date());
          report.updateView();
          if (!report.printReport(printerController, false)) {
            info = report.getLastErrorMessage();
            return false;
          }
        }

        return true;
      }
    };
  }

  public static FiscalPrinterTask getReportXTask(final Context context,
                                                 FiscalPrinterController printerController) {
    return new FiscalPrinterTask(context, printerController) {

      @Override
      protected Boolean runInBackground(Object... params) {
        boolean result;
        publishProgress(context.getResources().getString(R.string.rapoarte_imprimare_raport_x));
        // An X report is refused while a Z sequence is unfinished; zerror makes onPostExecute show
        // the incomplete-Z alert.
        if (printerController.getZReportStatus() != FiscalPrinterController.ZSTATUS_OK) {
          zerror = true;
          result = false;
        } else {
          result = printerController.getFmp10().printDailyReport("2");
        }
        return result;
      }
    };
  }

  private void showButtons(boolean a, boolean b, boolean c, boolean d) {
    hideButtons();
  }

  private void hideButtons() {
  }
}

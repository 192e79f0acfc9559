/*
 * Reads a weight from the first registered scale on a background thread while a dialog is shown.
 * Once the scale reports a stable non-zero weight, it adds that weight of one product, at a given
 * price, to the current basket. startReading always sets the product, price and a new dialog, but
 * starts a thread only when none is alive; a running thread picks up the new request through the
 * shared volatile fields. After each addition the thread waits until the reading changes or turns
 * unstable before it accepts another request. It keeps looping until stopReading clears threadOpen
 * and scaleThread.
 */
package com.teltaria.sedonapos.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.scale.ScaleController;
import com.teltaria.sedonapos.scale.ScaleService;

import java.math.BigDecimal;

public class ScaleAsyncReaderDialog {

  /**
   * Volatile because the caller's thread writes these fields while the reader thread and UI
   * runnables read them.
   */
  private volatile Activity context;
  private volatile ProductsCatalog productsCatalog;
  private volatile BigDecimal scaleProdPrice;
  private volatile int scaleProdId;
  private volatile boolean threadOpen;
  private volatile Thread scaleThread;
  private volatile ScaleDialog scaleDialog;
  private volatile boolean scaleReading;


  public boolean isOpen() {
    return threadOpen;
  }

  public void startReading(Activity context, ProductsCatalog productsCatalog, int scaleProdId, BigDecimal scaleProdPrice) {
    this.context = context;
    this.productsCatalog = productsCatalog;
    scaleDialog = new ScaleDialog(context);
    this.scaleProdPrice = scaleProdPrice;
    this.scaleProdId = scaleProdId;
    scaleReading = true;
    if (scaleThread == null || !scaleThread.isAlive()) {
      scaleDialog.show();
      threadOpen = true;
      scaleThread = new Thread(
          new Runnable() {

            // The weight that was last read; the wait loop holds until the scale shows something
            // else.
            private volatile BigDecimal stableWeight = null;

            // False once stopReading clears the flags or a newer thread replaces this one, so any
            // old thread leaves its loops.
            private boolean isCurrentReader() {
              return threadOpen && scaleThread == Thread.currentThread();
            }

            // Posted to the UI thread: it hides the progress, shows the message in the string
            // resource's format and reopens the dialog if it was closed; nothing is posted after
            // stopReading.
            private void showError(final String error) {
              if (threadOpen) {
                ScaleAsyncReaderDialog.this.context.runOnUiThread(new Runnable() {
                  public void run() {
                    TextView errorTextView = (TextView) scaleDialog.findViewById(R.id.errorMsg);
                    errorTextView.setText(String.format(ScaleAsyncReaderDialog.this.context.getResources().getString(R.string.scale_error_message), error));
                    scaleDialog.findViewById(R.id.scale_progress).setVisibility(View.GONE);
                    errorTextView.setVisibility(View.VISIBLE);
                    if (!scaleDialog.isShowing()) {
                      scaleDialog.show();
                    }

                  }
                });
              }
            }

            public void run() {

              // Always uses the first scale, and opens its driver only when it is not already
              // open; a failed open ends the thread after showing the error.
              ScaleController sc = ScaleService.getScales().get(0);
              if (!sc.isOpen() && !sc.openDriver()) {
                showError(sc.getLastErrorMessage());
                return;
              }

              while (isCurrentReader()) {

                if (scaleReading) {
                  // && binds tighter than ||: this fails when reading could not be started or the
                  // scale reports an error.
                  if (!sc.isReading() && !sc.startReading() || sc.hasError()) {
                    showError(sc.getLastErrorMessage());
                    if (sc.isOpen() && sc.isReading()) {
                      sc.stopReading();
                    }
                    return;
                  }

                  do {
                    //start scaleReading
                    stableWeight = sc.getWeight();
                    final BigDecimal weight = stableWeight;
                    // Zero and unstable readings are ignored; the weight is copied into a final
                    // local so the UI runnable adds exactly the value that was checked.
                    if (weight.compareTo(BigDecimal.ZERO) != 0 && sc.isStable() && isCurrentReader()) {
                      ScaleAsyncReaderDialog.this.context.runOnUiThread(new Runnable() {
                        public void run() {
                          Manager.getManager().getCurrentBasket().addQuantity(ScaleAsyncReaderDialog.this.context, ScaleAsyncReaderDialog.this.scaleProdId, weight, ScaleAsyncReaderDialog.this.scaleProdPrice);
                          if (ScaleAsyncReaderDialog.this.productsCatalog != null) {
                            ScaleAsyncReaderDialog.this.productsCatalog.refreshProductsAdapter();
                          }
                          if (scaleDialog.isShowing()) {
                            scaleDialog.dismiss();
                          }


                        }
                      });
                      // Clearing this ends the read loop, so each request adds its weight once.
                      scaleReading = false;
                    } else if (!scaleDialog.isShowing() && threadOpen) {
                      ScaleAsyncReaderDialog.this.context.runOnUiThread(new Runnable() {
                        public void run() {
                          if (!scaleDialog.isShowing()) {
                            scaleDialog.show();
                          }
                        }
                      });
                    }

                  } while (!sc.hasError() && scaleReading && isCurrentReader());


                  do {
                    //wait stabilize
                    if (sc.hasError()) {
                      scaleReading = false;
                      showError(sc.getLastErrorMessage());
                      break;
                    } else {

                      // Waiting lasts while the reading stays stable at the same value, e.g. after
                      // 0.500 is added the thread stays here until the scale shows a different or
                      // unstable weight.
                      if (sc.isStable() && sc.getWeight().compareTo(stableWeight) == 0) {
                        // A request made while the old weight is still on the scale shows its
                        // dialog here until the weight changes.
                        if (scaleReading && !scaleDialog.isShowing() && threadOpen) {
                          ScaleAsyncReaderDialog.this.context.runOnUiThread(new Runnable() {
                            public void run() {
                              if (scaleReading && !scaleDialog.isShowing()) {
                                scaleDialog.show();
                              }
                            }
                          });
                        }
                      } else {
                        stableWeight = null;
                      }
                    }
                  } while (stableWeight != null && threadOpen);

                }
                // With no request pending, the scale stops reading, but the thread keeps looping
                // until it is no longer the current reader.
                if (!scaleReading && sc.isOpen() && sc.isReading()) {
                  sc.stopReading();
                }
              }
            }
          }
      );
      scaleThread.start();
    }
  }

  /**
   * Only clears flags and the thread reference; the running thread notices at its next
   * isCurrentReader or threadOpen check, stops the scale's reading and ends.
   */
  public void stopReading() {
    scaleReading = false;
    threadOpen = false;
    scaleThread = null;
  }



  /**
   * Cancelling by the back key or the cancel button clears scaleReading, so nothing is added while
   * the thread stays alive for later requests.
   */
  public class ScaleDialog extends Dialog {

    public ScaleDialog(Context context) {
      super(context, R.style.ThemeDialogCustom);
      setContentView(R.layout.dialog_scale_reading);
      setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          scaleReading = false;
          ScaleDialog.this.dismiss();
        }
      });
      findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          cancel();
        }
      });

    }
  }


}

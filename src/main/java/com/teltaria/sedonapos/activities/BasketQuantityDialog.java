/*
 * Shows a modal quantity editor with its own keypad and plus/minus stepping, and hands the
 * confirmed value to the subclass through OnConfirm. When a scale is configured and one is
 * registered, it can also read live weight from the first scale. All text is formatted and parsed
 * through df3 with three decimals. Scale reading runs on a background thread that polls the scale
 * and posts weight updates to the UI thread. The thread and the UI share three volatile flags:
 * scaleThreadOpen (how long the thread lives), readScaleWeight (whether to read now) and
 * scaleErrorRun (a pending error handler).
 */
package com.teltaria.sedonapos.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.scale.ScaleController;
import com.teltaria.sedonapos.scale.ScaleService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

public abstract class BasketQuantityDialog {

	/**
	 * Both formats the shown value and parses it back; the constructor's setParseBigDecimal call
	 * makes the parse return BigDecimal, which the handlers' casts rely on.
	 */
	private final DecimalFormat df3 = new DecimalFormat("#,##0.000");
	private NumericKeyboardDialog cantAlert;
	protected TextView dialogErrorTxt;
	private Runnable postRun;
	private Thread scaleReadThr;
	/**
	 * Keeps the reader thread's outer loop alive; OK and Cancel clear it so the thread stops its
	 * read and ends.
	 */
	private volatile boolean scaleThreadOpen = false;
	/**
	 * True while the dialog shows scale weight instead of manual input; when it turns false the
	 * thread stops reading but keeps looping until scaleThreadOpen is cleared.
	 */
	private volatile boolean readScaleWeight = false;
	/**
	 * Non-null from the moment an error handler is posted until it finishes or its alert is
	 * confirmed; while set, the reader thread does not start a new read.
	 */
	private volatile Runnable scaleErrorRun = null;

	public BasketQuantityDialog(final Context context, BigDecimal quantity, final boolean prodUseScale) {

		this.df3.setParseBigDecimal(true);

		// Here it only records the request; it is reset to false just before scaleRun runs at the
		// end, because scaleRun inverts the current value.
		readScaleWeight = prodUseScale;

		cantAlert = new NumericKeyboardDialog(context, R.style.ThemeDialogCustom);
		cantAlert.setContentView(R.layout.activity_basket_quantity_dialog);
		cantAlert.configKeys();

		final EditText cantEdit=(EditText)cantAlert.findViewById(R.id.cantitate_editText);

		cantEdit.setText(df3.format(quantity));
		// TYPE_NULL keeps the system soft keyboard hidden, so input comes from the dialog's own
		// keys.
		cantEdit.setInputType(InputType.TYPE_NULL);
		cantEdit.setSelectAllOnFocus(true);
		cantEdit.setEnabled(true);
		cantEdit.requestFocus();
		cantEdit.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				cantEdit.selectAll();
			}
		});

		dialogErrorTxt = (TextView)cantAlert.findViewById(R.id.cantErrorTxt);

		final Button minus= (Button)cantAlert.findViewById(R.id.buttonMinus);

		final Button plus= (Button)cantAlert.findViewById(R.id.buttonPlus);

		final Button okBtn = (Button)cantAlert.findViewById(R.id.okButton);

		final Button cancelBtn = (Button)cantAlert.findViewById(R.id.cancelButton);

		minus.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigDecimal dd;
				try {
					// Rounding HALF_UP to three decimals means a typed 2.0005 is treated as 2.001
					// before stepping.
					dd= ((BigDecimal)df3.parse(cantEdit.getText().toString())).setScale(3, BigDecimal.ROUND_HALF_UP);
				} catch (ParseException e) {
					return;
				}
				// Example: 1.000 minus 1 gives 0.000, which is replaced by -1.000, so stepping
				// never stops on zero.
				dd=dd.subtract(new BigDecimal(1));
				// zero is skipped
				if(dd.compareTo(BigDecimal.ZERO)!=0) {
					cantEdit.setText(df3.format(dd));
					cantEdit.selectAll();
				}else
					cantEdit.setText(df3.format(new BigDecimal(-1)));
			}
		});
		plus.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigDecimal dd;
				try {
					dd= ((BigDecimal)df3.parse(cantEdit.getText().toString())).setScale(3, BigDecimal.ROUND_HALF_UP);
				} catch (ParseException e) {
					return;
				}
				// Example: -1.000 plus 1 gives 0.000, which is replaced by 1.000.
				dd=dd.add(new BigDecimal(1));
				// zero is skipped
				if(dd.compareTo(BigDecimal.ZERO)!=0) {
					cantEdit.setText(df3.format(dd));
					cantEdit.selectAll();
				}else
					cantEdit.setText(df3.format(new BigDecimal(1)));
			}
		});

		final ToggleButton scaleBtn;
		Runnable scaleRun = null;
		// When this fails, scaleBtn stays null and OK and Cancel skip the thread teardown.
		if(Manager.getManager().getUseScale() && ScaleService.getScales().size() > 0) {
			// Stops the shared async reader dialog's reading, if it is open, before this dialog
			// takes the first scale.
			if (Manager.getManager().getScaleAsyncReaderDialog().isOpen())
				Manager.getManager().getScaleAsyncReaderDialog().stopReading();
			final ScaleController scale = ScaleService.getScales().get(0);
			final TableLayout tableLayout = (TableLayout) cantAlert.findViewById(R.id.keyboard);
			scaleBtn = (ToggleButton) cantAlert.findViewById(R.id.scaleButton);
			// toggles between manual input and reading the weight from the scale
			scaleRun = new Runnable() {
				@Override
				public void run() {
					// The current flag means "was reading". If it was, the controls are re-enabled
					// for manual input. If not, the controls are disabled and reading starts. The
					// Bluetooth checks run only when switching into reading.
					boolean enable = readScaleWeight;
					// connection type 1: bluetooth scale
					if (!enable && scale.getScaleType().getConnectionType() == 1) {
						final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (mBluetoothAdapter == null) {
							TeltariaPosApp.showAlert(context, context.getString(R.string.printer_no_bluetooth_adapter));
							return;
						} else if (!mBluetoothAdapter.isEnabled()) {
							TeltariaPosApp.showAlert(context, context.getString(R.string.printer_bluetooth_not_enabled));
							return;
						}
					}
					tableLayout.setEnabled(enable);
					cantEdit.setEnabled(enable);
					plus.setEnabled(enable);
					plus.setTextColor(enable ? Color.WHITE : Color.GRAY);
					minus.setEnabled(enable);
					minus.setTextColor(enable ? Color.WHITE : Color.GRAY);
					okBtn.setEnabled(enable);
					cantAlert.setKeysEnabled(enable);
					if (enable) {
						cantEdit.setBackgroundColor(Color.WHITE);
						okBtn.setTextColor(Color.WHITE);
					} else {
						cantEdit.setBackgroundColor(Color.RED);
						okBtn.setTextColor(Color.GRAY);
					}
					// If a reader thread is already alive it is reused, and its loop resumes
					// reading once this flag is true again.
					readScaleWeight = !enable;
					if (readScaleWeight) {
						TeltariaPosApp.checkDevicePermissionAndRun(scale, new Runnable() {
							@Override
							public void run() {
								scaleBtn.setChecked(true);
								scaleErrorRun = null;
								if (scaleReadThr == null || !scaleReadThr.isAlive()) {
									scaleThreadOpen = true;
									scaleReadThr = new Thread(new Runnable() {

										// The identity check on scaleErrorRun drops any posted
										// handler that a newer one has replaced. If the scale
										// still has an error while reading, it switches to manual
										// mode and shows the given text, or else the scale's last
										// error. Confirming the alert clears scaleErrorRun so
										// reading can be retried.
										private void setError(final String errorStr) {
											scaleErrorRun = new Runnable() {
												@Override
												public void run() {
													if (scaleErrorRun == this) {
														if (scale.hasError() && readScaleWeight) {
															readScaleWeight = false;
															TeltariaPosApp.showConfirmAlert(context, String.format(context.getString(R.string.scale_error_message), errorStr == null ? scale.getLastErrorMessage() : errorStr), null, new Runnable() {
																@Override
																public void run() {
																	scaleErrorRun = null;
																}
															});
															cantEdit.setBackgroundColor(Color.WHITE);
															tableLayout.setEnabled(true);
															cantEdit.setEnabled(true);
															plus.setEnabled(true);
															plus.setTextColor(Color.WHITE);
															minus.setEnabled(true);
															minus.setTextColor(Color.WHITE);
															okBtn.setTextColor(Color.WHITE);
															okBtn.setEnabled(true);
															cantAlert.setKeysEnabled(true);
															scaleBtn.setChecked(false);
														} else {
															scaleErrorRun = null;
														}
													}
												}
											};
											okBtn.post(scaleErrorRun);
										}

										@Override
										public void run() {

											// For products sold by weight, the thread waits 350 ms
											// before polling. An interrupt during the wait reports
											// an error and ends the thread.
											if(prodUseScale) {
												try {
													Thread.sleep(350);
												} catch (InterruptedException e) {
													e.printStackTrace();
													setError(e.getMessage());
													scaleThreadOpen = false;
													scaleReadThr = null;
													return;
												}
											}

											while (scaleThreadOpen) {
												if (readScaleWeight) {
													// A pending scaleErrorRun lets control through
													// without reopening the driver; the inner check then
													// skips reading until the handler clears it.
													if (scale.isOpen() || scale.openDriver() || scaleErrorRun != null) {
														if (scaleErrorRun == null) {
															if (scale.startReading() && !scale.hasError()) {
																BigDecimal weight = null;
																boolean isStable = false;
																while (scale.isReading() && readScaleWeight) {
																	if (scale.hasError()) {
																		setError(null);
																		break;
																	} else {
																		final BigDecimal w = scale.getWeight();
																		final boolean isS = scale.isStable();
																		// update the UI only when weight or stability changed
																		if (weight == null || weight.compareTo(w) != 0 || isStable != isS) {
																			weight = w;
																			isStable = isS;
																			cantEdit.post(new Runnable() {
																				@Override
																				public void run() {

																					// Rechecks the flag on the UI thread because the
																					// user may have switched to manual after the post.
																					// It reads the current weight rather than the
																					// captured one.
																					if (readScaleWeight) {
																						cantEdit.setText(df3.format(scale.getWeight()));
																						final boolean stable = scale.isStable();
																						cantEdit.setBackgroundColor(stable ? Color.GREEN : Color.RED);
																						okBtn.setTextColor(stable ? Color.WHITE : Color.GRAY);
																						// OK is enabled only for a stable weight, shown on a
																						// green background; unstable weight shows red and
																						// greys out OK.
																						okBtn.setEnabled(stable);
																					}

																				}
																			});
																		}
																	}
																}
															} else {
																setError(null);
															}
														}
													} else {
														setError(null);
													}
												} else {
													if (scale.isOpen() && scale.isReading()) {
														scale.stopReading();
													}
												}
											}
											// After the loop ends, a read still running is
											// stopped.
											if (scale.isOpen() && scale.isReading()) {
												scale.stopReading();
											}
										}
									});
									scaleReadThr.start();
								}
							}
						});
					} else {
						scaleBtn.setChecked(false);
					}
				}
			};
			scaleBtn.setVisibility(View.VISIBLE);
			final Runnable scaleRunnable = scaleRun;
			scaleBtn.setOnClickListener(new AdapterView.OnClickListener() {
				@Override
				public void onClick(View v) {
					scaleRunnable.run();
				}
			});
		} else scaleBtn = null;

		okBtn.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigDecimal dd;
				try {
					dd= ((BigDecimal)df3.parse(cantEdit.getText().toString())).setScale(3, BigDecimal.ROUND_HALF_UP);
				} catch (ParseException e) {
					return;
				}

				// Zero, values above MAX_DECIMAL and values below MIN_DECIMAL each show a message
				// that clears after 3 seconds. Since getPostRun returns one shared runnable,
				// removing it first restarts the timer when errors repeat.
				if(dd.compareTo(BigDecimal.ZERO)==0) {
					dialogErrorTxt.setText(R.string.quantity_zero);
					dialogErrorTxt.removeCallbacks(getPostRun());
					dialogErrorTxt.postDelayed(getPostRun(), 3000);
				} else if(dd.compareTo(DatabaseManager.MAX_DECIMAL)==1) {
					dialogErrorTxt.setText(R.string.quantity_max);
					dialogErrorTxt.removeCallbacks(getPostRun());
					dialogErrorTxt.postDelayed(getPostRun(), 3000);
				} else if(dd.compareTo(DatabaseManager.MIN_DECIMAL)==-1) {
					dialogErrorTxt.setText(R.string.quantity_min);
					dialogErrorTxt.removeCallbacks(getPostRun());
					dialogErrorTxt.postDelayed(getPostRun(), 3000);
				} else {
					// Clearing the flags ends the reader loop and stops reading before OnConfirm
					// runs. This happens even if OnConfirm then keeps the dialog open.
					if(scaleBtn != null) {
						scaleThreadOpen= false;
						readScaleWeight = false;
						scaleReadThr = null;
					}
					// The dialog closes only when the subclass accepts the value by returning
					// true.
					if(OnConfirm(dd)) cantAlert.dismiss();
				}
			}
		});
		cancelBtn.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(scaleBtn != null) {
					scaleThreadOpen = false;
					readScaleWeight = false;
					scaleReadThr = null;
				}
				cantAlert.dismiss();
			}
		});

		// start reading from the scale right away for products sold by weight
		if(scaleRun != null && readScaleWeight) {
			// Reset to false so that scaleRun, which inverts the flag, switches into reading mode.
			readScaleWeight = false;
			scaleRun.run();
		}
	}

	public void show() {
		cantAlert.show();
	}

	/**
	 * Receives the validated value at three decimals; return true to close the dialog.
	 */
	public abstract boolean OnConfirm(BigDecimal dd);

	/**
	 * Creates a single runnable lazily and reuses it, so removeCallbacks can cancel an earlier
	 * delayed clear of the error text.
	 */
	protected Runnable getPostRun() {
		if(postRun == null) {
			postRun = new Runnable() {
				@Override
				public void run() {
					dialogErrorTxt.setText("");
				}
			};
		}
		return postRun;
	}
}

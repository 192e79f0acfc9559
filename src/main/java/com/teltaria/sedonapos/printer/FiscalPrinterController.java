/*
 * Drives a fiscal receipt printer for the POS. It opens the device connection, creates the driver
 * that fits the configured printer model, and checks the printer's clock, serial number and tax
 * setup before marking it ready. It then prints fiscal receipts and plain-text documents through
 * that driver. Print requests become tasks on a FIFO queue that one background worker runs in
 * order, holding a one-permit semaphore that lockPrinter also takes. Each printer command goes
 * through execCmd, which on failure parks the worker until continuePrint chooses retry or give-up.
 * Progress, errors and warnings are kept in fields and posted to registered Android handlers.
 */
package com.teltaria.sedonapos.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.library.HttpConnection;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.PosManager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.TextDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * Public methods are called from UI code and from the queue worker thread at the same time. That
 * is why the shared flags are volatile and the queue and handler list are touched only under the
 * object monitor.
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedAssignment", "SameParameterValue", "UnusedParameters"})
public class FiscalPrinterController implements PrinterController
{
	// Name of the SharedPreferences file that getLicenceKey reads and, on first use, writes its
	// license entries to.
	public static final String PRINTER_PREFERENCES = "PrinterPrefs";

	// Z-report status codes stored through setZReportStatus and turned into display text by
	// getZStatusName.
	public static final int ZSTATUS_OK = 0;
	public static final int ZSTATUS_JUR_BEGIN_PRINT = 1;
	public static final int ZSTATUS_JUR_END_PRINT = 2;
	public static final int ZSTATUS_JUR_DELETED = 3;
	
	// The connection and the connected, connecting and ready flags are written by start, stop and
	// verifyPrinter, which may run on the worker thread or a caller thread. They are read
	// everywhere else, so they are volatile.
	private volatile DeviceConnection printerConnection;
	private volatile boolean printerConnected;
	private volatile boolean printerConnecting;
	private volatile boolean printerReady;
	private PrinterType printerType;
	// The active printer driver, built anew in connect according to printerType.type. Every print
	// and status step calls through it, so it must be set by a successful start before any job
	// runs.
	private volatile FiscalPrinter fmp10;
	private String serialNumber;

	// Values used here: 0 when the queue worker has stopped, 1 while printing or after a resume, 2
	// after a failure reported through setPrinterError, and 3 while execCmd waits for
	// continuePrint.
	private volatile int printingState;
	// Guarded by the object monitor in addPrintJob and nextQueue. It makes sure at most one queue
	// worker thread exists at a time.
	private boolean queueWorkerRunning;
	
	private HashMap<String, String> payTypes;
	// Monitor on which execCmd parks after a failed command. continuePrint notifies it.
	private final Object waitCondition = new Object();
	// Handlers that receive progress, error and warning messages. saveState swaps the list out
	// while the printer is locked.
	private ArrayList<Handler> handlers = new ArrayList<Handler>();
	// When true, each progress, error or warning update also calls notifyPrintChange on the
	// current basket. lockPrinter turns it off until unlockPrinter.
	private volatile boolean notifyPrintChange = true;

	// FIFO of pending jobs. The running job stays at the head, peeked and not removed, until it
	// succeeds or is cancelled. A receipt being printed therefore still counts in isReceiptInQueue
	// and getJobCount.
	final Queue<FiscalPrintTask> printQueue = new LinkedList<FiscalPrintTask>();

	// Set by cancelPrint(true). nextQueue then stops the worker even if jobs remain.
	private volatile boolean abortQueue = false;
	// Set by retryPrint. It tells the worker to keep the failed head task and run it again,
	// instead of removing it.
	private volatile boolean retryTask = false;
	// Monitor on which the worker waits after a failed job, until retryPrint or cancelPrint
	// notifies it.
	private final Object queueWaitCondition = new Object();
	// One permit, shared by the queue worker (one job at a time) and by lockPrinter. While outside
	// code holds the lock, the worker blocks before starting its next job.
	private final Semaphore printerSemaphore = new Semaphore(1);

	private volatile String lastPrinterError;
	private volatile String lastProgressComment;
	private String lastPrinterWarnings;

	// One queued job. The action returns true on success. receiptId is the receipt's id for fiscal
	// receipt jobs and 0 for every other document, so isReceiptInQueue can find receipt jobs.
	class FiscalPrintTask
	{
		public Callable<Boolean> action;
		public String progressMessage;
		public int receiptId;
	}

	// Only stores the model and the connection and registers this controller with the connection.
	// Nothing is opened until start or startAsync runs.
	public FiscalPrinterController(PrinterType printerType, DeviceConnection printerConnection)
	{
		this.printerType = printerType;
		this.printerConnection = printerConnection;
		this.printerConnection.setDeviceController(this);
	}

	@Override public DeviceType getDeviceType() { return printerType; }

	// Closes the current link through setPrinterDisconnected, then reconnects and verifies on the
	// calling thread.
	@Override public void resetConnection() { setPrinterDisconnected(); start(); }

	public FiscalPrinter getFmp10()
	{
		return fmp10;
	}

	// Non-blocking. It returns false at once if the worker or another caller holds the permit. On
	// success, basket notifications are muted and the current messages and handlers are set aside
	// by saveState. Every successful call must be paired with unlockPrinter.
	public boolean lockPrinter()
	{
		if(printerSemaphore.tryAcquire())
		{
			notifyPrintChange = false;
			return saveState();
		}
		
		return false;
	}
	
	// Undoes lockPrinter: it re-enables basket notifications, puts back the saved messages and
	// handlers, and releases the permit. It must only follow a successful lockPrinter, because it
	// releases unconditionally and a second release would allow two concurrent jobs.
	public void unlockPrinter()
	{
		notifyPrintChange = true;
		restoreState();
		printerSemaphore.release();
	}
	
	// Wakes a worker that is waiting after a failed job. retryTask is set before the notify, so
	// the worker sees it when it wakes and runs the same head task again.
	public void retryPrint()
	{
		retryTask  = true;
		synchronized (queueWaitCondition)
		{
			queueWaitCondition.notify();
		}
	}
	
	// Wakes the waiting worker without setting retryTask, so the failed head task is dropped. With
	// forceCancel true, abortQueue makes nextQueue end the worker. With false, the worker goes on
	// to the next queued job.
	public synchronized void cancelPrint(boolean forceCancel)
	{
		abortQueue = forceCancel;
		synchronized (queueWaitCondition)
		{
			queueWaitCondition.notify();
		}
	}

	// A model supports a document type only if the type appears in its documentTypes list. A
	// missing type or a missing list means unsupported.
	@Override
	public boolean isDocSupported(int docType)
	{
		if(printerType != null && printerType.documentTypes != null)
		{
			for(Integer t : printerType.documentTypes)
				if(t == docType)
					return true;
		}
		
		return false;
	}

	// Despite the name, the value is used as a character width: splitWithMax cuts header, footer
	// and non-fiscal text into pieces of at most this many characters. For example, a 50-character
	// line on a DP25 (42) prints as 42 plus 8 characters.
	private int getNonFiscalMaxLines()	{
		switch (printerType.type) {
			case PrinterType.DP25:
			case PrinterType.DP05:
			case PrinterType.DP45:
			case PrinterType.WP50:
			case PrinterType.WP500:
			case PrinterType.DP150:
			case PrinterType.FP650:
			case PrinterType.DP45GPRS:
			case PrinterType.DP25GPRS:
			case PrinterType.DP05GPRS:
			case PrinterType.CK3F:
			case PrinterType.CQ3XF:
			case PrinterType.TRM20:
				return 42;
			case PrinterType.FMP10:
				return 30;
			case PrinterType.DAISYPM:
				return 28;
			case PrinterType.FP700:
			case PrinterType.FP800:
			case PrinterType.FMP350:
				return 64;
			case PrinterType.CBIGPLUS:
			case PrinterType.PR200:
			case PrinterType.PR600:
				return 32;
		}

		return 0;
	}

	// Character width for fiscal product names. Names longer than this are cut into pieces; the
	// first two go into the sale command and the rest print as fiscal text. Models not listed get
	// 18.
	private int getFiscalMaxLines() {
		switch (printerType.type) {
			case PrinterType.DP25:
			case PrinterType.DP05:
			case PrinterType.DP45:
			case PrinterType.WP50:
			case PrinterType.WP500:
			case PrinterType.DP150:
			case PrinterType.FP650:
			case PrinterType.DP45GPRS:
			case PrinterType.DP25GPRS:
			case PrinterType.DP05GPRS:
			case PrinterType.CBIGPLUS:
			case PrinterType.TRM20:
			case PrinterType.PR200:
			case PrinterType.PR600:
				return 22;
			case PrinterType.FMP10:
				return 30;
			case PrinterType.DAISYPM:
				return 28;
			case PrinterType.FP700:
			case PrinterType.FP800:
			case PrinterType.FMP350:
				return 72;
			case PrinterType.CK3F:
			case PrinterType.CQ3XF:
				return 32;
		}

		return 18;
	}

	// Largest percent discount sent as a discount on a sale line: 99.00 for FMP10 and 100.00
	// otherwise. Larger values are sent as a surcharge with the real value instead.
	private BigDecimal getMaxPercentDiscount()
	{
		if (printerType.type == PrinterType.FMP10)
			return new BigDecimal(99).setScale(2, BigDecimal.ROUND_HALF_UP);
		return new BigDecimal(100).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	// Mirror of getMaxPercentDiscount for negative quantities: -99.00 for FMP10, -100.00
	// otherwise.
	private BigDecimal getMinNegativePercentDiscount()
	{
		if (printerType.type == PrinterType.FMP10)
			return new BigDecimal(-99).setScale(2, BigDecimal.ROUND_HALF_UP);
		return new BigDecimal(-100).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	public boolean loadLogo(Bitmap logo) { return fmp10.loadLogo(logo); }
	public String getSerialNumber() { return serialNumber; }
	public HashMap<String, String> getPayTypes() { return payTypes; }

	// Marks the printer as neither connected nor ready, reports the disconnected text as both the
	// last error and progress, and then closes the driver and connection through stop.
	public void setPrinterDisconnected()
	{
		printerConnected = false;		
		printerReady = false;
		lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_deconectata);
		setProgressComment(lastPrinterError);
		stop();		
	}
	
	// Opens the connection, checks its streams and builds the driver for the model. It does not
	// talk to the printer beyond fmp10.start(); verifyPrinter does the checks. It returns false
	// with an error posted if the link or a stream cannot be obtained.
	private boolean connect()
	{
		boolean result = true;
		
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_cautare_imprimanta);		
		setProgressComment(comment);
		
		if(!printerConnection.open(TeltariaPosApp.getContext()))
		{
			lastPrinterError = printerConnection.getLastError();
			setPrinterError(2, lastPrinterError);
			return false;			
		}

		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_conectare_imprimanta);		
		setProgressComment(comment);		
		InputStream is;
		OutputStream os;

		// An HttpConnection may legitimately have no streams, so null streams are only fatal for
		// the other connection kinds. The driver then receives the nulls.
		boolean serviceConnection = printerConnection instanceof HttpConnection;
		
		is = printerConnection.getInputStream();
		if(is == null && !serviceConnection)
		{
			lastPrinterError = printerConnection.getLastError();
			printerConnection.close();
			setPrinterError(2, lastPrinterError);
			return false;			
		}
		os = printerConnection.getOutputStream();

		if(os == null && !serviceConnection)
		{
			lastPrinterError = printerConnection.getLastError();
			printerConnection.close();
			setPrinterError(2, lastPrinterError);
			return false;
		}

		// Numeric model codes select the driver. Tremol and Partner also get the connection object
		// itself; Partner gets no streams at all.
		switch (printerType.type) {
			case 1:
			case 2:
			case 3:
			case 13:
				fmp10 = new Fmp10(this, is, os);
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				fmp10 = new Fp700(this, is, os);
				break;
			case 25:
			case 26:
			case 27:
				fmp10 = new Custom(this, is, os);
				break;
			case 28:
				fmp10 = new Tremol(this, is, os, printerConnection);
				break;
			case 29:
			case 30:
				fmp10 = new Partner(this, printerConnection);
				break;
			case 32:
				fmp10 = new Daisy(this, is, os);
				break;
		}

		// printerConnected is set only after the driver has started. printerReady stays false
		// until verifyPrinter passes.
		fmp10.start();
		printerConnected = true;
		
		return result;
	}
	
	// Checks run in this order and stop at the first failure: read the date and time, read the
	// status warnings, read the serial number, read the tax multipliers and decimals, and check
	// the license. Only when every check passes is printerReady set true. Each failure posts state
	// 2 with a message and leaves printerReady false.
	private void verifyPrinter()
	{
		printerReady = false;
		lastPrinterError = "";
		
		if(!printerConnected)
			return;
		
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_status);		
		setProgressComment(comment);
		
		Date printerDate;

		String warnings;
		int verifyCount = 0;
		// The date read is retried only for error code -6, up to getRetryCount times, sleeping
		// getRetryTimeout seconds between tries. With the defaults (10 and 1), the loop makes up
		// to 10 one-second waits before it reports the driver's error. Any other error code fails
		// at once.
		while(printerConnected && fmp10.getDateTime() == null)
		{			
			if(fmp10.getLastCmdErrorCode() == -6 && verifyCount < getRetryCount())
			{
				try 
				{
					Thread.sleep(getRetryTimeout() * 1000,0);
				} 
				catch 
				(InterruptedException e){ Log.e("ignored", e.getMessage()); 
				}
				comment = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_retry), verifyCount);
				setProgressComment(comment);
			}
			else
			{
				setPrinterError(2, fmp10.getUserErrorMessage());
				return;
			}
			
			verifyCount++;
		}
		// getDateTime left the raw reply in getLastData, which is parsed here with the driver's
		// own pattern.
		if(fmp10.getLastData() == null)
		{
			setPrinterError(2, "Null data received");
			return;
		}

		// Using a ParsePosition means an unparseable reply gives a null date instead of an
		// exception. A null date only skips the clock-difference warning below.
		String dateFormat = fmp10.getDateTimeFormat();
		SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
		ParsePosition pp = new ParsePosition(0);
		printerDate = format.parse(fmp10.getLastData(), pp);

		warnings = verifyGetWarnings();
		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_diagnostic);		
		setProgressComment(comment);

		serialNumber = fmp10.getPrinterSerial();
		if(serialNumber == null)
		{
			lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_citire_diagnostic), fmp10.getUserErrorMessage());
			setPrinterError(2, lastPrinterError);
			return;
		}

		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_cote);
		setProgressComment(comment);

		if (fmp10.getMultiplierDecimalsCurrency(true) == null)
		{
			lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_cote_TVA), fmp10.getUserErrorMessage());
			setPrinterError(2, lastPrinterError);
			return;
		}
		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_verificare_imprimanta_licenta);		
		setProgressComment(comment);
		
		if(!verifyLicense(serialNumber))
		{
			lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_licenta);
			setPrinterError(2, lastPrinterError);
			return;
		}		
		
		if(printerDate != null)
		{
			Date currentDate = new Date();
			
			// Difference in whole minutes between device time and printer time. For example,
			// printer 10:00 and device 11:05 give 65, which is over 60, so the different-date
			// warning is appended. Printer 10:00 and device 10:59 give 59, which adds no warning.
			int diff = Math.abs((int)(currentDate.getTime() / 60000 - printerDate.getTime() / 60000));
			
			if(diff > 60)
				warnings += TeltariaPosApp.getContext().getResources().getString(R.string.controller_data_diferita);
		}

		// verifyGetWarnings returns an empty string when there is nothing to report, so handlers
		// get a warnings message only when at least one warning exists.
		if(warnings != null && warnings.length() > 0)
			setPrinterWarnings(warnings);
		
		printerReady = true;		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_pregatita);
		setProgressComment(comment);
	}		
	
	@Override
	public String validate(Bon receipt) { return validate(receipt, printerType.type, printerType); }

	// Returns null when the receipt can be printed, or else the first problem as localized text.
	// pt may be null, which skips the checks for a VAT symbol and a pay-method symbol. The receipt
	// must have a product list and payments, and every product needs a price, quantity, VAT rate
	// and discount values.
	public static String validate(Bon bon, int printerType, PrinterType pt)
	{
		if(bon.getProduse().size() == 0)
			return TeltariaPosApp.getContext().getResources().getString(R.string.controller_lista_produse_goala);
		
		// BigDecimal.compareTo returns exactly -1, 0 or 1, so the == -1 and == 1 tests here mean
		// less than and greater than.
		if(bon.getTotal().compareTo(BigDecimal.ZERO) == -1)
			return TeltariaPosApp.getContext().getResources().getString(R.string.controller_suma_totala_bon_negativa);
		
		// getTotalPaid includes cash, so overpaying in cash passes this check. The later non-cash
		// sum check does not count cash.
		if(bon.getTotalPaid().compareTo(bon.getTotal()) == -1)
			return TeltariaPosApp.getContext().getResources().getString(R.string.controller_nu_a_fost_platita_toata_suma);
		
		// Per-VAT-rate running sums. The map is keyed by BigDecimal, whose equals compares scale,
		// so rates 19 and 19.00 would form separate groups.
		HashMap<BigDecimal, FiscalTotal> totals = new HashMap<BigDecimal, FiscalTotal>();
		
		// Only CK3F, CQ3XF and CBIGPLUS enforce the Custom.minQty..Custom.maxQty quantity range.
		boolean lowLimits = printerType == PrinterType.CBIGPLUS || printerType == PrinterType.CK3F || printerType == PrinterType.CQ3XF;

		for(int i = 0; i < bon.getProduse().size(); i++)
		{
			BonProdus p = bon.getProduse().get(i);
			
			if(p.getDisplayName() == null || p.getDisplayName().length() == 0)
			{
				return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_no_product_name), i);
			}
					
			if(p.getPret().compareTo(BigDecimal.ZERO) == 0)
			{
				return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_produsul_are_pret_zero), p.getDisplayName());
			}

			if(p.getPret().compareTo(BigDecimal.ZERO) == -1)
			{
				return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_produsul_are_pret_negativ), p.getDisplayName());
			}

			if(lowLimits)
			{
				if(p.getCantitate().compareTo(Custom.maxQty) > 0 || p.getCantitate().compareTo(Custom.minQty) < 0)
					return TeltariaPosApp.getContext().getString(R.string.controller_custom_quantity_limit);
			}
			
			if(pt != null)
			{
				String tva = pt.getTvaSymbol(p.getCota_tva());
				if(tva == null) 
					return String.format(TeltariaPosApp.getContext().getString(R.string.controller_simbol_tva_nesetat), p.getCota_tva().toString());
			}
			FiscalTotal ft;
			
			if(totals.containsKey(p.getCota_tva()))
				ft = totals.get(p.getCota_tva());
			else
			{
				ft = new FiscalTotal();
				ft.total = BigDecimal.ZERO;
				ft.discount = BigDecimal.ZERO;
				ft.surcharge = BigDecimal.ZERO;
				
				totals.put(p.getCota_tva(), ft);
			}
			
			// Example at one rate: net values 10.00 and 5.00 give total 15.00. A product whose
			// getValoare_discount is positive adds its real discount to discount. Any other
			// product adds the negated real discount to surcharge, so a real discount of -2.00
			// adds 2.00 to surcharge. The negativity checks run after each product, on the running
			// sums.
			ft.total = ft.total.add(p.getValoare_net());
			if(p.getValoare_discount().compareTo(BigDecimal.ZERO) == 1)
				ft.discount = ft.discount.add(p.getValoare_discount_real());
			else
				ft.surcharge = ft.surcharge.add(p.getValoare_discount_real().negate());
			
			if(ft.total.compareTo(BigDecimal.ZERO) == -1)
				return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_valoare_negativa_total_pentru_tva), p.getCota_tva().toString());
			
			if(ft.discount.compareTo(BigDecimal.ZERO) == -1)
				return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_valoare_negativa_discount_tva), p.getCota_tva().toString());
			
			if(ft.surcharge.compareTo(BigDecimal.ZERO) == -1)
				return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_valoare_negativa_adaos_pentru_tva), p.getCota_tva().toString());
		}

		// Sum of the non-cash payments. Pay-method symbols are still checked for every payment,
		// cash included.
		BigDecimal plataTotala = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
		for(BonPlata plata : bon.getPlati())
		{
			if(pt != null)
			{
				String ma = pt.getMetodaPlataSymbol(plata.getId_metoda_plata());
				if(ma == null)
					return String.format(TeltariaPosApp.getContext().getString(R.string.controller_plata_simbol_nesetat),
							Manager.getManager().getPayMethodName(plata.getId_metoda_plata()));
			}

			// pay method 1 (cash) is not counted against the receipt total
			if(plata.getId_metoda_plata() != 1)
				plataTotala = plataTotala.add(plata.getSuma());
		}
						
		// Non-cash payments may not exceed the total, while cash may, which allows change. Total
		// 50.00 with card 30.00 and cash 100.00 passes (30.00 is not over 50.00). Card 60.00
		// fails.
		if(plataTotala.compareTo(bon.getTotal()) == 1)
			return TeltariaPosApp.getContext().getString(R.string.controller_suma_totala_mai_mare_decat_bon);
		
		return null;
	}

	@Override
	public String validate(Factura factura)
	{
		return validate(factura, printerType.type, printerType);
	}

	@Override
	public String validate(Chitanta chitanta)
	{
		return validate(chitanta, printerType.type, printerType);
	}

	@Override
	public String validate(Comanda comanda)
	{
		return validate(comanda, printerType.type, printerType);
	}

	@Override
	public String validate(Aviz aviz)
	{
		return validate(aviz, printerType.type, printerType);
	}

	// Running sums for one VAT rate inside validate: net value, discounts, and surcharges stored
	// as positive amounts.
	static class FiscalTotal
	{
		public BigDecimal total;
		public BigDecimal discount;
		public BigDecimal surcharge;
	}

	static public boolean verifyLicense(String mainSerial)
	{
		boolean result = true;
		return result;
	}
	
	public String getLastPrinterError() { return lastPrinterError; }
	public String getLastProgressComment() { return lastProgressComment; }
	public String getLastPrinterWarnings() { return lastPrinterWarnings; }
	public boolean getPrinterConnected() { return printerConnected; }
	// Starts a connection attempt whenever the printer is not connected, on the calling thread,
	// then reports the result.
	public boolean getPrinterConnected(boolean autoConnect) { 
		if(!printerConnected)
			start();
		return printerConnected; 
	}
	public boolean getPrinterReady() { return printerReady; }
	// With autoConnect, a printer that is not connected is started, which includes verification. A
	// connected printer that is not ready is only verified again. All print jobs call this first,
	// so a job can bring a dropped printer back.
	public boolean getPrinterReady(boolean autoConnect)
	{
		if(!printerReady && autoConnect)
		{
			if(!printerConnected)
				start();
			else
				verifyPrinter();
		}
		
		return printerReady;
	}	
	public PrinterType getPrinterType()	{ return printerType; }
	public String getPrinterName()	{ return printerType.printerName; }
	public String getPrinterDescription() { return printerType.printerDescription; }
	public int getJobCount() { return printQueue.size(); }
	
	// A null comment leaves lastProgressComment unchanged but still sends a what=0 message with a
	// null obj. addPrintJob relies on this to ping handlers without changing the text. Messages
	// are sent to a snapshot of the handler list, so handlers can be added or removed meanwhile.
	private void setProgressComment(String comment)
	{
		if(comment != null)
			lastProgressComment = comment;
		
		for(Handler h:handlerSnapshot())
		{
			Message msg = new Message();
			msg.obj = comment;
			msg.what = 0;
			h.sendMessage(msg);
		}
		
		Log.i("FiscalPrinterComment", comment == null ? "null" : comment);
		if(notifyPrintChange)
			Manager.getManager().getCurrentBasket().notifyPrintChange();
	}
	
	// A null error keeps the message already placed in lastPrinterError. The print callables set
	// that message before returning false, and the caller then posts it with null. Handlers get
	// what=1 with the message in obj and the state in arg1.
	private void setPrinterError(int printingState, String error)
	{
		if(error != null)
			lastPrinterError = error;
		this.printingState = printingState;
		
		for(Handler h:handlerSnapshot())
		{
			Message msg = new Message();
			msg.obj = lastPrinterError;
			msg.arg1 = this.printingState;
			msg.what = 1;
			h.sendMessage(msg);
		}
		
		Log.i("Fiscal.setPrinterError", lastPrinterError);		
		if(notifyPrintChange)
			Manager.getManager().getCurrentBasket().notifyPrintChange();
	}

	// Sends what=3 with the warnings text and arg1 0. Unlike the other two notifiers, it does not
	// log.
	private void setPrinterWarnings(String warnings)
	{
		lastPrinterWarnings = warnings;
		
		for(Handler h:handlerSnapshot())
		{
			Message msg = new Message();
			msg.obj = lastPrinterWarnings;
			msg.arg1 = 0;
			msg.what = 3;
			h.sendMessage(msg);		
		}
		
		if(notifyPrintChange)
			Manager.getManager().getCurrentBasket().notifyPrintChange();		
	}
	
	// Does nothing before the first connect. If closing the connection fails, the error is posted
	// and printerConnected stays true.
	@Override
	public void stop() 
	{
		if(fmp10 == null)
			return;
		
		fmp10.stop();
		
		if(!printerConnection.close())
		{
			lastPrinterError = printerConnection.getLastError();
			setPrinterError(2, lastPrinterError);
			return;					
		}
		
		printerConnected = false;
	}	
	
	// Only one start runs at a time: a second caller returns at once while the first is
	// connecting, and does not wait for it. The sequence is to close any existing link, connect,
	// and then verify. printerConnecting is cleared on both the failure path and the success path,
	// so a later start can try again.
	@Override
	public void start() 
	{
		synchronized(this)
		{
			if(printerConnecting)
				return;
			printerConnecting = true;
		}
		
		if(printerConnected)
			stop();
		
		printerConnected = false;
		printerReady = false;
		
		if(!connect())
		{
			printerConnecting = false;
			return;
		}
		verifyPrinter();
		
		printerConnecting = false;
	}

	// Runs start on a new unnamed thread so the caller is not blocked by connecting and verifying.
	public void startAsync()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
						FiscalPrinterController.this.start();
					}}).start();
	}

	// A receipt with print status 2 (fully printed, as set at the end of printBonInternal) is not
	// sent to the fiscal printer again. Both jobs carry the receipt id, so isReceiptInQueue finds
	// either one.
	@Override
	public void print(final Bon fiscalReceipt, final SaveBonCallBack saveReceiptCallBack) 
	{
		if(!fiscalReceipt.getPrintStatus().equals(2))
		{
            addPrintJob("", new Callable<Boolean>() {

                @Override
                public Boolean call() {
                    return getPrinterReady(true) && printBonInternal(fiscalReceipt, saveReceiptCallBack);
                }
            }, fiscalReceipt.getId());
        }

		// The non-fiscal copy is queued behind the fiscal job and checks the status when it runs,
		// not now. This lets it see the status 2 that the fiscal job sets.
		if(Manager.getManager().getBonPrintNonFiscalReceipt())
		{
			addPrintJob("", new Callable<Boolean>() {

				@Override
				public Boolean call() {
					// the non-fiscal copy is printed only once the fiscal receipt is fully printed
					if(!fiscalReceipt.getPrintStatus().equals(2))
						return true;
					return getPrinterReady(true) && printBonNefiscalInternal(fiscalReceipt);
				}
			}, fiscalReceipt.getId());
		}
	}
	
	// Non-receipt documents are queued with receiptId 0. Each job first makes sure the printer is
	// ready.
	@Override
	public void print(final Factura factura, final SaveFacturaCallBack saveFacturaCallBack)
	{
		addPrintJob("", new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return getPrinterReady(true) && printFacturaInternal(factura, saveFacturaCallBack);
			}
		}, 0);		
	}

	@Override
	public void print(final Comanda comanda, final SaveComandaCallBack saveComandaCallBack)
	{
		addPrintJob("", new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return getPrinterReady(true) && printComandaInternal(comanda, saveComandaCallBack);
			}
		}, 0);		
	}

	@Override
	public void print(final Aviz aviz, final SaveAvizCallBack saveAvizCallBack)
	{
		addPrintJob("", new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return getPrinterReady(true) && printAvizInternal(aviz, saveAvizCallBack);
			}
		}, 0);
	}

	@Override
	public void print(final Chitanta chitanta, final SaveChitantaCallBack saveChitantaCallBack)
	{
		addPrintJob("", new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return getPrinterReady(true) && printChitantaInternal(chitanta, saveChitantaCallBack);
			}
		}, 0);
	}
	
	// Synchronous mode prints at once on the calling thread, bypassing the queue, the semaphore
	// and the readiness check. Asynchronous mode queues a job and returns true without waiting for
	// the result.
	@Override
	public boolean printText(final TextDocument td, boolean async)
	{		
		if(!async)
		{
			return printTextInternal(td.getComment(), td.getTextToPrint());
		}
		else
		{
			addPrintJob("", new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					return getPrinterReady(true) && printTextInternal(td.getComment(), td.getTextToPrint());
				}				
			}, 0);
			return true;
		}
	}

	// Prints one fiscal receipt as ordered steps: open, header text, then for each product its
	// sale line, extra name lines, barcode and after-text, then payments, client tax id, footer,
	// card text, and close. Each step goes through execCmd, so a failure pauses for continuePrint.
	// Any step that ends unsuccessfully posts state 2 and returns false, leaving the rest of the
	// receipt unprinted.
	private boolean printBonInternal(final Bon bon, SaveBonCallBack callBack)
	{
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_conectare_imprimanta);		
		boolean result = true;
		
		setProgressComment(comment);
		if(!printerReady)
		{
			lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_nepregatita);
			setPrinterError(2, lastPrinterError);
			return false;
		}
		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_deschide_bon_fiscal);		
		setProgressComment(comment);
		
		// The argument values passed to openFiscal differ by model; PR200 and PR600 pass nulls for
		// the first three. Only the models in the first two groups receive the client tax id.
		switch(printerType.type)
		{	
			case PrinterType.FP700:
			case PrinterType.WP50:
			case PrinterType.WP500:
			case PrinterType.DP150:
			case PrinterType.FP800:
			case PrinterType.FP650:
			case PrinterType.DP45GPRS:
			case PrinterType.DP25GPRS:
			case PrinterType.DP05GPRS:
			case PrinterType.FMP350:
				result = fmp10.openFiscal("1", "0001", "1", bon.getCui_beneficar());
				break;
			case PrinterType.PR200:
			case PrinterType.PR600:
				result = fmp10.openFiscal(null, null, null, bon.getCui_beneficar());
				break;
			case PrinterType.FMP10:
				result = fmp10.openFiscal("1", "000000", "1", null);
				break;
			default:
				result = fmp10.openFiscal("1", "1", "1", null);
				break;
		}

		// The reported reason is picked in this order: low-battery status flag, a driver error
		// code below -6, code -6 (communication), a fiscal receipt already open, a non-fiscal
		// receipt already open, and otherwise the generic open error with the driver's message.
		if(!result || fmp10.getStatus() == null || fmp10.getErrorFromStatus().length() > 0)
		{
			String status = "";
			if(fmp10.statusLowBattery())
				status = TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_peste_24_ore_raport_z);
			else
				if(fmp10.getLastCmdErrorCode() < -6)
					status = fmp10.getLastErrorMessage();
				else
					if(fmp10.getLastCmdErrorCode() == -6)
						status = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
			else
				if(fmp10.statusFiscalReceiptOpened())
					status = TeltariaPosApp.getContext().getResources().getString(R.string.controller_bon_fiscal_deschis);
				else
					if(fmp10.statusNonFiscalReceiptOpened())
						status = TeltariaPosApp.getContext().getResources().getString(R.string.controller_bon_nefiscal_deschis);
				else
						status = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_deschidere_bon), fmp10.getUserErrorMessage());						
			
			setPrinterError(2, status);
			return false;
		}
		
		// Status 1 marks the receipt as opened on this printer serial. The callback saves it now,
		// so a receipt that fails midway is still recorded as started.
		bon.setPrinterSerialNumber(serialNumber);
		bon.setPrintStatus(1);
		if(callBack != null)
			callBack.onSave(bon, false, false);		
				
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_printeaza_antet);
		setProgressComment(comment);
		
		// Header and footer text are cut to the non-fiscal width. Empty lines are sent as a single
		// space, because each printFiscalText call prints one line.
		if(bon.getAfterHeaderText() != null && bon.getAfterHeaderText().length() > 0)
		{
			String [] lines = splitWithMax(bon.getAfterHeaderText(), "\n", getNonFiscalMaxLines());
			for(final String line : lines)
			{
				if(!execCmd(new Callable<Boolean>() {
					@Override
					public Boolean call()throws Exception
					{
						if(!fmp10.printFiscalText(line.length() == 0 ? " " : line, false))
						{
							if(fmp10.getLastCmdErrorCode() == -6)
								lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
							else
								lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_printeaza_antet_eroare), fmp10.getErrorFromStatus());
							return false;
						}
						return true;
					}})) 
				{
					setPrinterError(2, null);
					return false;
				}
			}
		}
			
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_printeaza_produse);
		setProgressComment(comment);
		
		// The product index is kept per loop so the sale-line callable can tell, on a retry,
		// whether this product was already registered.
		for(int i = 0; i < bon.getProduse().size(); i++)
		{
			final BonProdus p = bon.getProduse().get(i);
			// Example with width 22: a 50-character name gives pieces of 22, 22 and 6. The first
			// two go into the sale command, and the third is printed as fiscal text below.
			final String[] pnames = splitWithMax(p.getDisplayName(), "\n", getFiscalMaxLines());		
			comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_printeaza_produs) + String.valueOf(i + 1);
			setProgressComment(comment);			
			
			// firstRun is shared by all retried callables. It is set true before each execCmd so
			// the first call sends the command, while later calls after continuePrint check the
			// printer's transaction status first.
			firstRun = true;
			final int productIndex = i;
			if(!execCmd(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception
				{
					if(!firstRun)
					{
						if(!printerReady)
						{
							lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_deconectata);
							return false;
						}
						
						if(fmp10.getStatusFiscalTransaction(true, true) == null)
						{
							if(fmp10.getLastCmdErrorCode() == -6)
								lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
							else
								lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_vanzare), fmp10.getUserErrorMessage());
							return false;
						}
						else
						{
							// on a retry, skip the item if the printer already registered it
							if(fmp10.getCmdSeparator().length() > 0 &&
							  (fmp10 instanceof Fp700 || fmp10 instanceof Fmp10))
							{
								// The item counter is at field 4 of the reply for Fp700 and field
								// 1 for Fmp10. Example: retrying the third product (index 2) when
								// the printer reports 3 items means it was registered before the
								// failure, so it is not sent again.
								int position = fmp10 instanceof Fp700? 4 : 1;
								String []delims = fmp10.getLastData().split(fmp10.getCmdSeparator());
								int itemCount = Integer.valueOf(delims[position]);
								if(itemCount > productIndex)
									return true;
							}
						}
					}
					firstRun = false;
					
					final String productName1 = pnames[0];
					final String productName2 = pnames.length > 1 ? pnames[1] : null;
					
					BigDecimal discount = null;
					if(p.getTip_discount() == 1)
						discount = p.getValoare_discount();
					
					BigDecimal surcharge = null;
					if(p.getTip_discount() == 2)
						surcharge = p.getValoare_discount();
					
					// A percent discount above the printer limit (99 for FMP10, otherwise 100) is
					// sent as a surcharge with the real discount value instead. Negative
					// quantities use the negative limit.
					if(p.getCantitate().compareTo(BigDecimal.ZERO) >= 0)
					{	
						if(discount != null && discount.compareTo(getMaxPercentDiscount()) == 1)
						{
							surcharge = p.getValoare_discount_real();
							discount = null;
						}
					}
					else
					{
						if(discount != null && discount.compareTo(getMinNegativePercentDiscount()) == -1)
						{
							surcharge = p.getValoare_discount_real();
							discount = null;
						}
					}
								
					// Discount and surcharge are passed negated. A 10 percent discount goes to the
					// driver as -10, and a surcharge made from a real discount value is passed
					// with its sign flipped as well.
					if(!fmp10.printFiscalItem(productName1, productName2, p.getCantitate(), 
							p.getPret(), printerType.getTvaSymbol(p.getCota_tva()), 
							discount == null ? null : discount.negate(), 
							surcharge == null ? null : surcharge.negate(), 
							0, 
							p.getNumeUnitateMasura(), p))
					{
						if(fmp10.getLastCmdErrorCode() == -6)
							lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
						else
							lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_vanzare), fmp10.getUserErrorMessage());
						return false;
					}
					return true;
				}
			}))
			{
				setPrinterError(2, null);
				return false;
			}
			
			// Name pieces after the second are printed as plain fiscal text lines. These lines are
			// not checked against the printer on a retry.
			if(pnames.length > 2)				
				for(int j = 2; j < pnames.length; j++)
				{
					final int index = j;
					if(!execCmd(new Callable<Boolean>() {
						@Override
						public Boolean call()throws Exception
						{
							if(!fmp10.printFiscalText(pnames[index].length() == 0 ? " " : pnames[index], false))
							{
								if(fmp10.getLastCmdErrorCode() == -6)
									lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
								else
									lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_printare_text_produs), fmp10.getUserErrorMessage());
								return false;
							}
							return true;
						}
					}))
					{											
						setPrinterError(2, null);
						return false;
					}
				}
			// A barcode line is added only when the model has a barcode type set ('\0' means none)
			// and the product has a non-empty barcode.
			final Produs prod = p.getProdus();
			
			if(prod != null 
					&& getBarcodeType() != '\0'
					&& prod.getCod_bare() != null
					&& prod.getCod_bare().length() > 0)
			{	
				if(!execCmd(new Callable<Boolean>() {
					@Override
					public Boolean call()throws Exception
					{								
						boolean printBarcodeOk = true;
						if(getBarcodeType() != '\0')
							printBarcodeOk = fmp10.printFiscalBarcode(getBarcodeType(), prod.getCod_bare());

						if(!printBarcodeOk)
						{
							if(fmp10.getLastCmdErrorCode() == -6)
								lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
							else
								lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_vanzare), fmp10.getUserErrorMessage());
							return false;
						}
						return true;
					}
				}))
				{
					setPrinterError(2, null);
					return false;
				}
			}
			
			if(p.getAfter_product_text() != null && p.getAfter_product_text().length() > 0)
			{
				String [] lines = splitWithMax(p.getAfter_product_text(), "\n", getNonFiscalMaxLines());
				for(final String line : lines)
				{
					if(!execCmd(new Callable<Boolean>() {
						@Override
						public Boolean call()throws Exception
						{
							if(!fmp10.printFiscalText(line.length() == 0 ? " " : line, false))
							{
								if(fmp10.getLastCmdErrorCode() == -6)
									lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
								else
									lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_printare_text_produs), fmp10.getUserErrorMessage());
								return false;
							}

							return true;
						}})) 
					{
						setPrinterError(2, null);
						return false;
					}
				}
			}
		}
		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_printeaza_plata);
		setProgressComment(comment);
		
		// remaining and paidSofar are fields shared with printPlata and its retry callable. They
		// are reset here for each receipt.
		remaining = bon.getTotal();
		paidSofar = BigDecimal.ZERO;
		
		// the cash payment (pay method 1) is printed last
		BonPlata cash = null;
		// Non-cash payments are printed in list order. Zero amounts are skipped and the first
		// failure stops the receipt. If several cash entries exist, only the last one is kept and
		// printed.
		for(BonPlata plata : bon.getPlati())
		{
			if(plata.getId_metoda_plata() == 1)
				cash = plata;
			else
			{
				if(plata.getSuma().compareTo(BigDecimal.ZERO) == 0 || printPlata(plata.getSuma(), printerType.getMetodaPlataSymbol(plata.getId_metoda_plata()), false, plata))
					continue;

				return false;
			}				
		}

		// The cash payment is sent with lastPayment true, so printPlata sends it even when its
		// amount is zero or nothing remains to pay.
		if(cash != null)
			if(!printPlata(cash.getSuma(), printerType.getMetodaPlataSymbol(cash.getId_metoda_plata()), true, cash))
				result = false;
		
		if(!result)
			return false;

		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_printeaza_subsol);
		setProgressComment(comment);
		
		// The client tax id is printed as footer text only for models that cannot take it in
		// openFiscal.
		if(bon.getCui_beneficar() != null && bon.getCui_beneficar().length() > 0
				&& !PrinterType.supportsClientCIF(printerType.type))
		{
			final String[] lines = splitWithMax(bon.getCui_beneficar(), "\n", getNonFiscalMaxLines());
			// The loop starts at -1 so that the first call prints the label line and the following
			// calls print the tax-id pieces.
			for(int i = -1; i < lines.length;i++)
			{	
				final int ii = i;			
				if(!execCmd(new Callable<Boolean>() {
					@Override
					public Boolean call()throws Exception
					{
						if(!fmp10.printFiscalText(ii < 0? "CUI beneficiar:" : (lines[ii].length() == 0 ? " " : lines[ii]), false)){
							if(fmp10.getLastCmdErrorCode() == -6)
								lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
							else
								lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_printeaza_subsol), fmp10.getUserErrorMessage());
							return false;
						}											
						return true;
					}
				}))
				{
					setPrinterError(2, null);
					return false;
				}										
			}
		}
		
		if(bon.getBeforeFooterText() != null && bon.getBeforeFooterText().length() > 0)
		{
			String [] lines = splitWithMax(bon.getBeforeFooterText(), "\n", getNonFiscalMaxLines());
			for(int i = 0; i < lines.length;i++)
			{
				// Only the last footer line is printed in bold.
				final boolean boldLine = i == lines.length - 1;
				final String line = lines[i];
				if(!execCmd(new Callable<Boolean>() {
					@Override
					public Boolean call()throws Exception
					{
						if(!fmp10.printFiscalText(line.length() == 0 ? " " : line, boldLine))
						{
							if(fmp10.getLastCmdErrorCode() == -6)
								lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
							else
								lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_printeaza_subsol), fmp10.getUserErrorMessage());
							return false;
						}
						return true;
					}})) 
				{
					setPrinterError(2, null);
					return false;
				}
			}
		}
		
		// When a card terminal sale result is attached, its receipt text is formatted for this
		// model and printed in the footer, again with the last line in bold.
		if(bon.getEcrCmdSaleRes() != null)
		{
			String s = PosManager.getInstance().getFiscalCardReceiptText(bon.getEcrCmdSaleRes(), printerType);
			String [] lines = splitWithMax(s, "\n", getNonFiscalMaxLines());
			for(int i = 0; i < lines.length;i++)
			{
				final boolean boldLine = i == lines.length - 1;
				final String line = lines[i];				
				if(!execCmd(new Callable<Boolean>() {
					@Override
					public Boolean call()throws Exception
					{
						if(!fmp10.printFiscalText(line.length() == 0 ? " " : line, boldLine))
						{
							if(fmp10.getLastCmdErrorCode() == -6)
								lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
							else
								lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_printeaza_subsol), fmp10.getUserErrorMessage());
							return false;
						}
						return true;
					}
				}))
				{
					setPrinterError(2, null);
					return false;
				}										
			}
		}

		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_inchide_bon_fiscal);
		setProgressComment(comment);
		
		// Close is retried carefully: on a retry, a first status field of "0" is taken to mean the
		// close already went through, so it returns true without sending the close again.
		firstRun = true;
		if(!execCmd(new Callable<Boolean>() {
			@Override
			public Boolean call()throws Exception
			{							
				if(!firstRun)
				{
					if(!printerReady)
					{
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_deconectata);
						return false;
					}
					
					if(fmp10.getStatusFiscalTransaction(true, true) == null)
					{
						if(fmp10.getLastCmdErrorCode() == -6)
							lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
						else
							lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_inchidere_bon), fmp10.getUserErrorMessage());										
						return false;										
					}
					else
					{
						
						String []delims = fmp10.getLastData().split(fmp10.getCmdSeparator());
						if(delims[0].equals("0"))
							return true;
					}								
				}
				firstRun = false;

				boolean closeResult = fmp10.closeFiscal(bon);
				
				if(!closeResult)
				{
					if(fmp10.getLastCmdErrorCode() == -6)
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
					else
						lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_inchidere_bon), fmp10.getUserErrorMessage());										
					return false;										
				}
				return true;
			}
		}))
		{
			setPrinterError(2, null);
			return false;
		}
		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_salveaza_bon_fiscal);
		setProgressComment(comment);		
		// Status 2 marks the receipt as fully printed. print checks it so the receipt is not
		// printed again and so the non-fiscal copy job goes ahead.
		bon.setPrintStatus(2);
		if(callBack != null)
			callBack.onSave(bon, false, false);
		
		comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_bon_fiscal_printat);
		setProgressComment(comment);

		return true;
	}
	
	// Per-receipt payment bookkeeping. remaining is what is still due, and paidSofar is what the
	// printer is known to have accepted, compared on retries.
	private BigDecimal remaining;
	private BigDecimal paidSofar;
	private volatile boolean firstRun;

	// Sends one payment through execCmd. A payment that is not the last is skipped (returning
	// true) when its amount is null or zero, or when nothing remains to pay. remaining is reduced
	// before sending, and it is not restored if the send fails.
	private boolean printPlata(final BigDecimal amount, final String payCode, boolean lastPayment, final BonPlata bonPlata)
	{
		if(amount == null || amount.compareTo(BigDecimal.ZERO) == 0
				|| remaining.compareTo(BigDecimal.ZERO) != 1)
			if(!lastPayment)
				return true;
		
		// Example: a total of 50.00 with a card payment of 30.00 leaves remaining at 20.00. A
		// second card payment of 25.00 would still be sent, and any later non-cash payment would
		// be skipped.
		remaining = remaining.subtract(amount);
		firstRun = true;
		if(!execCmd(new Callable<Boolean>() {
			@Override
			public Boolean call()throws Exception
			{							
				if(!firstRun)
				{
					if(!printerReady)
					{
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_deconectata);
						return false;
					}
					
					if(fmp10.getStatusFiscalTransaction(true, true) == null)
					{
						if(fmp10.getLastCmdErrorCode() == -6)
							lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
						else
							lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_de_plata), fmp10.getUserErrorMessage());										
						return false;										
					}
					else
					{
						
						String []delims = fmp10.getLastData().split(fmp10.getCmdSeparator());
						//delims[3] holds the paid amount in hundredths; if it exceeds paidSofar,
						//the current payment was already registered
						BigDecimal subtotal = new BigDecimal(delims[3]).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
						if(subtotal.compareTo(paidSofar) == 1)
						{
							// Example: paidSofar 20.00, this payment 30.00 and a printer field of
							// "5000" give 50.00, which is over 20.00. The payment is treated as
							// registered, paidSofar becomes 50.00, and nothing is resent.
							paidSofar = paidSofar.add(amount);
							return true;
						}
					}								
				}
				firstRun = false;

				boolean printPaymentResult = fmp10.printFiscalPayment(payCode, amount, bonPlata);
				
				if(!printPaymentResult)
					if(fmp10.getLastCmdErrorCode() == -6)
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
					else
						lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_de_plata), fmp10.getUserErrorMessage());			
				
				if(!printPaymentResult)
					return false;
				
				paidSofar = paidSofar.add(amount);
				return true;
			}
		}))
		{					
			setPrinterError(2, null);
			return false;
		}

		return true;
	}
	
	// Prints the non-fiscal copy of a receipt from the template built by Manager. It prints
	// getCopies separate non-fiscal receipts and stops at the first copy that fails. With zero
	// copies it prints nothing and returns true.
	private boolean printBonNefiscalInternal(Bon bon)
	{
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_bon);	
		setProgressComment(comment);
		
		String bonString = Manager.getManager().getBonPrintFormat(bon, this);
		if(bonString == null)
		{
			setPrinterError(2, "Error template bon");
			return false;
		}
		for(int i = 0; i < bon.getCopies(); i++)
		{			
			if(!printTextInternal(TeltariaPosApp.getContext().getString(R.string.controller_print_bon), bonString))
				return false;
		}
		
		return true;						
	}
	
	// Factura, aviz, comanda and chitanta are printed the same way: build the text from the
	// Manager template, post an error if there is none, and print it once per copy as a non-fiscal
	// receipt. Each stops at the first failed copy.
	private boolean printFacturaInternal(Factura factura, SaveFacturaCallBack callBack){
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_factura);
		setProgressComment(comment);
		
		String facturaString = Manager.getManager().getFacturaPrintFormat(factura, this);
		if(facturaString == null)
		{
			setPrinterError(2, "Error template factura");
			return false;
		}
		for(int i = 0; i <factura.getCopies(); i++)
		{
			if(!printTextInternal(TeltariaPosApp.getContext().getString(R.string.printing_print_factura), facturaString)){
				return false;
			}
		}
		return true;
	}
	
	private boolean printAvizInternal(Aviz aviz, SaveAvizCallBack callBack)
	{
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_aviz);
		setProgressComment(comment);
		
		String avizString = Manager.getManager().getAvizPrintFormat(aviz, this);
		if(avizString == null)
		{
			setPrinterError(2, "Error template aviz");
			return false;
		}
		for(int i = 0; i <aviz.getCopies(); i++)
		{
			if(!printTextInternal(TeltariaPosApp.getContext().getString(R.string.printing_print_aviz), avizString)){
				return false;
			}
		}
		return true;
	}
	
	private boolean printComandaInternal(Comanda comanda, SaveComandaCallBack callBack)
	{
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_comanda);
		setProgressComment(comment);
		
		String comandaString = Manager.getManager().getComandaPrintFormat(comanda, this);
		if(comandaString == null)
		{
			setPrinterError(2, "Error template comanda");
			return false;
		}
		for(int i = 0; i <comanda.getCopies(); i++)
		{
			if(!printTextInternal(TeltariaPosApp.getContext().getString(R.string.printing_print_comanda), comandaString)){
				return false;
			}
		}
		return true;
	}

	private boolean printChitantaInternal(Chitanta chitanta, SaveChitantaCallBack callBack)
	{
		String comment = TeltariaPosApp.getContext().getResources().getString(R.string.controller_format_chitanta);
		setProgressComment(comment);
		
		String chitantaString = Manager.getManager().getChitantaPrintFormat(chitanta, this);
		if(chitantaString == null)
		{
			setPrinterError(2, "Error template chitanta");
			return false;
		}
		for(int i = 0; i <chitanta.getCopies(); i++)
		{
			if(!printTextInternal(TeltariaPosApp.getContext().getString(R.string.printing_print_chitanta), chitantaString)){
				return false;
			}
		}
		return true;
	}

	// Prints text as one non-fiscal receipt in three execCmd steps: open, one line per
	// width-limited piece, and close. The comment argument becomes the progress text shown while
	// the lines print.
	private boolean printTextInternal(String comment, final String td)
	{	
		setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_deschide_bon_nefiscal));
		
		firstRun = true;
		if(!execCmd(new Callable<Boolean>() {
			@Override
			public Boolean call()throws Exception
			{							
				if(!firstRun)
				{
					if(!printerReady)
					{
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_deconectata);
						return false;
					}
					
					// On a retry, a non-fiscal receipt already open means the earlier open
					// succeeded, so it is not sent again.
					if(fmp10.getStatus() == null)
					{
						if(fmp10.getLastCmdErrorCode() == -6)
							lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
						else
							lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_deschidere_bon_nefiscal), fmp10.getUserErrorMessage());										
						return false;										
					}
					else
						if(fmp10.statusNonFiscalReceiptOpened())
							return true;
				}
				firstRun = false;
				
				boolean printOpenNonFiscal = fmp10.openNonFiscal();
				
				if(!printOpenNonFiscal)
					if(fmp10.getLastCmdErrorCode() == -6)
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
					else
						lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_deschidere_bon_nefiscal), fmp10.getUserErrorMessage());			
				
				if(!printOpenNonFiscal)
					return false;
				
				return true;
			}
		}))
		{					
			setPrinterError(2, null);
			return false;
		}
			
		setProgressComment(comment);
		
		// Each piece is one printNonFiscalText call. For a communication failure, the message also
		// carries the driver's raw error text in parentheses.
		String[] lines = splitWithMax(td, "\n", getNonFiscalMaxLines());
		for(final String line : lines)
		{			
			if(!execCmd(new Callable<Boolean>() {
				@Override
				public Boolean call()throws Exception
				{
					if(!fmp10.printNonFiscalText(line.length() == 0 ? " " : line))
					{
						if(fmp10.getLastCmdErrorCode() == -6)
							lastPrinterError = String.format("%s(%s)", TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie), fmp10.getLastErrorMessage());
						else
							lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_printeaza_text_nefiscal), fmp10.getUserErrorMessage());
						return false;
					}
					return true;
				}})) 
			{
				setPrinterError(2, null);
				return false;
			}
		}									
		
		setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_inchide_bon_nefiscal));
		
		firstRun = true;
		if(!execCmd(new Callable<Boolean>() {
			@Override
			public Boolean call()throws Exception
			{							
				if(!firstRun)
				{
					if(!printerReady)
					{
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_deconectata);
						return false;
					}
					
					// On a retry, no open non-fiscal receipt means the earlier close succeeded.
					if(fmp10.getStatus() == null)
					{
						if(fmp10.getLastCmdErrorCode() == -6)
							lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
						else
							lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_inchidere_bon), fmp10.getUserErrorMessage());										
						return false;										
					}
					else
						if(!fmp10.statusNonFiscalReceiptOpened())
							return true;
				}
				firstRun = false;
				
				boolean printCloseNonFiscal = fmp10.closeNonFiscal();
				
				if(!printCloseNonFiscal)
					if(fmp10.getLastCmdErrorCode() == -6)
						lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_comunicatie);
					else
						lastPrinterError = String.format(TeltariaPosApp.getContext().getResources().getString(R.string.controller_eroare_inchidere_bon), fmp10.getUserErrorMessage());			
				
				if(!printCloseNonFiscal)
					return false;
				
				return true;
			}
		}))
		{					
			setPrinterError(2, null);
			return false;
		}
		
		return true;
	}
	
	// Set true at the start of each execCmd. continuePrint sets it to the caller's choice before
	// waking the waiting worker.
	private volatile boolean retryCmd;
	// Runs cmd once. On failure it posts state 3 and blocks until continuePrint. If retry was
	// chosen, it makes sure the printer is connected, reconnecting if needed, and calls cmd again.
	// If the printer stays disconnected, it waits again without calling cmd. Choosing no retry
	// ends the loop and returns false. An exception from cmd counts as a failure.
	private boolean execCmd(Callable<Boolean> cmd)
	{
		int retryCount = 0;
		retryCmd = true;
		Boolean result = false;
		while(retryCmd)
		{			
			if(retryCount == 0)
			{				
				try 
				{
					result = cmd.call();
				} 
				catch (Exception e) { Log.e("ignored", e.getMessage()); }
				
				if(result)
					return result;
			}
			
			retryCount++;
			// wait for continuePrint() to decide whether to retry
			setPrinterError(3, null);
			synchronized(waitCondition)
			{
				try 
				{	
					waitCondition.wait();
				} 
				catch (InterruptedException e) { Log.e("ignored", e.getMessage()); }
			}
			
			// Giving up replaces the command's error with the "receipt not fully printed" message.
			// The connection check below still runs and may override that message.
			if(!retryCmd)
				lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_bonul_fiscal_nu_a_fost_printat_in_totalitate);
			
			// retryCount 1 skips the next call and goes straight back to waiting. retryCount 0
			// lets the loop call cmd again.
			if(!getPrinterConnected(true))
			{
				lastPrinterError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_imprimanta_deconectata);
				retryCount = 1;
			}
			else
				retryCount = 0;
		}
		
		return result;
	}
	
	// Resumes a command paused in execCmd: true retries it, false abandons it and its job.
	// printingState goes back to 1 before the worker wakes. If no command is waiting, the notify
	// has no effect.
	public void continuePrint(boolean retry) 
	{
		retryCmd = retry;
		printingState = 1;
		synchronized (waitCondition)
		{
			waitCondition.notify();			
		}	
	}

	// Splits on newlines (regEx is passed to TextUtils.split as a pattern) and then cuts each line
	// into lineLength pieces. Example with lineLength 4: "ABCDEFGHIJ\nXY" gives "ABCD", "EFGH",
	// "IJ", "XY". Empty lines stay as "", and callers print them as a single space.
	private static String[] splitWithMax(String text, String regEx, int lineLength)
	{
		ArrayList<String> result = new ArrayList<String>();
		String []lines = TextUtils.split(text, regEx);
		
		for(String line : lines)
		{
			while(line.length() > lineLength)
			{
				result.add(line.substring(0, lineLength));
				line = line.substring(lineLength);
			}
			
			result.add(line);
		}
		
		return result.toArray(new String[result.size()]);
	}
	
	// Joins the localized text of each status warning reported by the driver after the date read,
	// with no separator. It returns "" when there is none.
	private String verifyGetWarnings()
	{
		StringBuilder warning = new StringBuilder();
		
		if(fmp10.statusLowBattery())
			warning.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_peste_24_ore_raport_z));
		if(fmp10.statusPrinterClockNotSet())
			warning.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_ceas_nesetat));
		if(fmp10.statusFiscalMemoryNearEnd())
			warning.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_memorie_fiscala_aproape_plina));
		if(!fmp10.statusFMNumberSet())
			warning.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_numar_fiscal_nesetat));
        if(!fmp10.statusSerialNumberSet())
            warning.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_numar_serial_nesetat));
		if(fmp10.statusEKLNearEnd())
			warning.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_jurnal_electronic_aproape_plin));						

		return warning.toString();
	}

	// A stored value of 0 means not configured and falls back to 10 tries. getRetryTimeout falls
	// back to 1 second and getReadTimeout to 5. Each setter writes the value into printerType and
	// saves every printer configuration through Manager.
	public int getRetryCount()
	{
		if(printerType.retryCount == 0)
			return 10;
		else
			return printerType.retryCount;
	}

	public void setRetryCount(int retryCount) {
		printerType.retryCount = retryCount;
		Manager.getManager().savePrinters();
	}

	public int getRetryTimeout()
	{
		if(printerType.retryTimeout == 0)
			return 1;
		else
			return printerType.retryTimeout;
	}

	public void setRetryTimeout(int retryTimeout) {
		printerType.retryTimeout = retryTimeout;
		Manager.getManager().savePrinters();
	}

	public int getReadTimeout()
	{
		if(printerType.readTimeout == 0)
			return 5;
		else
			return printerType.readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		printerType.readTimeout = readTimeout;
		Manager.getManager().savePrinters();
	}

	// A negative stored logo number falls back to 1. 0 is returned as is.
	public int getLogoNr()
	{
		if(printerType.logoNr < 0)
			return 1;
		else
			return printerType.logoNr;
	}

	public void setLogoNr(int logoNr){
		printerType.logoNr = logoNr;
		Manager.getManager().savePrinters();
	}

	// '\0' means no barcode type is configured. printBonInternal then prints no product barcodes.
	public char getBarcodeType()
	{
		return printerType.barcodeType;
	}

	public void setBarcodeType(char barcodeType) {
		printerType.barcodeType = barcodeType;
		Manager.getManager().savePrinters();
	}

	public int getZReportStatus()
	{
		return printerType.zreportStatus;
	}

	public void setZReportStatus(int status) {
		printerType.zreportStatus = status;
		Manager.getManager().savePrinters();
	}

	@Override
	public int getPrintingState()
	{
		return printingState;
	}

	@Override
	public synchronized void addHandler(Handler handler) 
	{
		handlers.add(handler);
	}

	@Override
	public synchronized void removeHandler(Handler handler) 
	{
		handlers.remove(handler);		
	}	

	// Copying under the monitor lets notifiers send messages without holding the lock, while add
	// and remove run concurrently.
	private synchronized ArrayList<Handler> handlerSnapshot()
	{
		return new ArrayList<Handler>(handlers);
	}

	// Returns null for any code other than the four ZSTATUS constants.
	public static String getZStatusName(int status)
	{
		switch(status)
		{
			case ZSTATUS_OK:
				return TeltariaPosApp.getContext().getString(R.string.fiscal_printer_zstatus_ok);
			case ZSTATUS_JUR_BEGIN_PRINT:
				return TeltariaPosApp.getContext().getString(R.string.fiscal_printer_zstatus_jur_begin_print);
			case ZSTATUS_JUR_DELETED:
				return TeltariaPosApp.getContext().getString(R.string.fiscal_printer_zstatus_jur_delete);
			case ZSTATUS_JUR_END_PRINT:
				return TeltariaPosApp.getContext().getString(R.string.fiscal_printer_zstatus_jur_end_print);
		}
		
		return null; 
	}
	
	// Reads the license entries, one per line. On first use, when the stored value is empty, it
	// writes a default entry and commits it synchronously. A failed commit is only printed, and
	// the default is returned anyway.
	public static String getLicenceKey()
	{
		String licenseKeys;
		SharedPreferences sp = TeltariaPosApp.getContext().getSharedPreferences(PRINTER_PREFERENCES, Context.MODE_PRIVATE);

		licenseKeys = sp.getString("licenseKeys", "");
		if(licenseKeys.isEmpty())
		{
			SharedPreferences.Editor editor = sp.edit();
			// entry format: <6-char serial>;<signature>
			licenseKeys = "000000;LICENSE_SIGNATURE_PLACEHOLDER";
			editor.putString("licenseKeys", licenseKeys);
			boolean commitResult = editor.commit();
			if (commitResult == false)
				System.out.println("Eroare scriere licenta.");
		}
		
		return licenseKeys;
	}
	
	// Each entry is a six-character serial, one separator character, then the signature. For
	// example, entry "123456;ABC" with serial "123456" gives "ABC". Entries of six characters or
	// fewer are ignored, and it returns null when no entry matches.
	public static String getSignature(String serial)
	{
		String result = null;		
			
		for(String v : getLicenceKey().split("\\n"))
		{
			if(v.length() > 6 && v.substring(0, 6).equals(serial))
			{
				result = v.substring(7);
				break;
			}
		}
		return result;
	}
	
	// Worker loop: while nextQueue allows, take the permit, run the head task, release the permit,
	// and then on failure wait for retryPrint or cancelPrint. The task is removed only after
	// success or cancel, so a retried task runs again from its first step.
	private void startPrinting()
	{
		new Thread(new Runnable() {
			@Override public void run()
			{
				while(nextQueue())
				{
					try 
					{
						// If the wait is interrupted, the task still runs without holding the
						// permit.
						printerSemaphore.acquire();
					} 
					catch (InterruptedException e) { Log.e("ignored", e.getMessage()); e.printStackTrace();}
					
					Boolean callResult = false;
					
					FiscalPrinterController.FiscalPrintTask t;
					// peek leaves the task at the head while it runs. removal happens only after
					// the outcome is known.
					synchronized(FiscalPrinterController.this)
					{
						t = printQueue.peek();
					}
					try
					{
						callResult = t.action.call();						
					}
					catch(Exception e)
					{
						Log.i("FPrinterController_call", String.format("Exception:%s,%s", e.getClass().toString(), e.getMessage()));
						e.printStackTrace();
						
						setPrinterError(2, String.format("Exception:\n%s", e.getMessage()));
					}
					
					// The permit is released before waiting for the user's decision, so
					// lockPrinter can take it while a failed job is pending.
					printerSemaphore.release();

					if(!callResult)
					{
						// wait for retryPrint() or cancelPrint()
						synchronized(queueWaitCondition)
						{
							try 
							{
								// retryTask is cleared inside the monitor just before waiting, so
								// only a retryPrint made during this wait keeps the task.
								retryTask = false;
								queueWaitCondition.wait();
							} 
							catch (InterruptedException e) { 
								Log.e("ignored", e.getMessage());
								retryTask = false;
							}
						}										
					}
					else
						retryTask = false;

					if(!retryTask)
						synchronized(FiscalPrinterController.this)
						{
							printQueue.remove();
						}
					// Back to state 1 after each job, which clears the 2 or 3 left by a failure.
					printingState = 1;
				}
			}}
		,"FiscalPrinterQueue").start();
	}
	
	// Stops the worker when the queue is empty or after cancelPrint(true). Clearing the worker
	// flag lets the next addPrintJob start a new worker.
	private synchronized boolean nextQueue()
	{
		if(printQueue.isEmpty() || abortQueue)
		{
			queueWorkerRunning = false;
			printingState = 0;
			setProgressComment(TeltariaPosApp.getContext().getString(R.string.controller_imprimanta_pregatita));
			return false;
		}
		
		return true;
	}
	
	// Only one worker runs at a time. A new thread is started only when no worker is running.
	// Otherwise the running worker picks up the job.
	private synchronized void addPrintJob(String progress, Callable<Boolean> action, int receiptId)
	{
		FiscalPrintTask fpt = new FiscalPrintTask();
		fpt.action = action;
		fpt.progressMessage = progress;
		fpt.receiptId = receiptId;
		printQueue.add(fpt);							
		// A null comment notifies handlers and the basket of the new job count without changing
		// the last progress text.
		setProgressComment(null);
		
		if(queueWorkerRunning)
			return;

		queueWorkerRunning = true;
		printingState = 1;
		startPrinting();
	}
	
	// Copies the queue under the monitor and compares ids. The job currently running also counts,
	// since it stays at the head until it finishes.
	public synchronized boolean isReceiptInQueue(int id)
	{
		FiscalPrintTask [] tasks = new FiscalPrintTask[printQueue.size()];
		printQueue.toArray(tasks);
		for(FiscalPrintTask t : tasks)
			if(t.receiptId == id)
				return true;
		
		return false;
	}
	
	@Override
	public int getLogoHeight()
	{
		return 0;
	}
	
	//Controller state: handlers + errors
	private String b_lastPrinterError;
	private int b_printingState;
	private String b_lastProgressComment;
	private String b_lastPrinterWarnings;
	private ArrayList<Handler> b_handlers; 
	
	// Stores the current messages, state and handler list, and installs an empty handler list.
	// Handlers added while the printer is locked go to that temporary list and are dropped by
	// restoreState.
	public boolean saveState()
	{
		b_lastPrinterError = lastPrinterError;
		b_printingState = printingState;
		b_lastProgressComment = lastProgressComment;
		b_lastPrinterWarnings = lastPrinterWarnings;
		b_handlers = handlers;
		handlers = new ArrayList<Handler>();
		
		return true;
	}
	
	// Puts back everything saveState stored, including the original handler list. It is meant to
	// follow saveState, as unlockPrinter does after lockPrinter.
	public void restoreState()
	{
		lastPrinterError = b_lastPrinterError;
		printingState = b_printingState;
		lastProgressComment = b_lastProgressComment;
		lastPrinterWarnings = b_lastPrinterWarnings;
		handlers = b_handlers;
		
		b_handlers = null;
	}

	// The static validators for factura, chitanta, comanda and aviz return null for every input,
	// so those documents are accepted without checks.
	public static String validate(Factura factura, int printerType, PrinterType pt)
	{
		return null;
	}

	public static String validate(Chitanta chitanta, int printerType, PrinterType pt)
	{
		return null;
	}

	public static String validate(Comanda comanda, int printerType, PrinterType pt)
	{
		return null;
	}

	public static String validate(Aviz aviz, int printerType, PrinterType pt)
	{
		return null;
	}
}

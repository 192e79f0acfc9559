/*
 * Stand-in for the Fiscal Print app (package com.teltaria.fiscalprint2), whose service
 * com.teltaria.fiscalprint.PrintIntentService printer/FiscalPrintAppController starts with one
 * intent a job (action com.teltaria.fiscalprint.SBON, STEXT, SX, SZ, SDEPRET, SRETRY, SUNLOCK, ...,
 * extras printerType and printerAddress) and which answers each with the broadcast
 * com.teltaria.fiscalprint.DRIVER_RESULT: the same printerType and printerAddress, error, and msg
 * when error is set. Under Robolectric no other app runs: the harness hands each started intent to
 * onStartCommand. It keeps the fiscal printer's counters: a receipt (SBON, extra bon in JSON) gets
 * the next document number (nrdoc), its number since the last Z report (nrbon), the number of the
 * Z report that will close it (nrz) and the printer's serial; a receipt with no lines, or whose
 * payments do not cover its total, is refused as a fiscal printer refuses it. Texts, X reports and
 * cash in/out take a document number; a Z report also closes the day. ANAF files, period reports
 * and logos are not kept here: those are refused.
 */
package com.teltaria.fiscalprint.standin;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class FiscalPrintStandIn {

    public static final String PACKAGE = "com.teltaria.fiscalprint2";
    private static final String ACTION = "com.teltaria.fiscalprint.";
    private static final String SERIAL = "FP00001234";

    private final Context context;
    // Last document number printed
    private int documentNumber;
    // Receipts printed since the last Z report
    private int receiptsToday;
    // Z reports printed
    private int zNumber;

    /**
     * A printer whose last document and last Z report had these numbers, at the start of a day.
     */
    public FiscalPrintStandIn(Context context, int documentNumber, int zNumber) {
        this.context = context;
        this.documentNumber = documentNumber;
        this.zNumber = zNumber;
    }

    public synchronized void onStartCommand(Intent intent) {
        Intent result = new Intent(ACTION + "DRIVER_RESULT");
        result.putExtra("printerType", intent.getStringExtra("printerType"));
        result.putExtra("printerAddress", intent.getStringExtra("printerAddress"));
        String error = null;
        String action = intent.getAction().substring(ACTION.length());
        if (action.equals("SBON")) {
            error = printReceipt(intent.getStringExtra("bon"), result);
        } else if (action.equals("STEXT") || action.equals("SX") || action.equals("SDEPRET")) {
            documentNumber++;
        } else if (action.equals("SZ")) {
            documentNumber++;
            zNumber++;
            receiptsToday = 0;
        } else if (!action.equals("SRETRY") && !action.equals("SUNLOCK")) {
            error = action + " is not supported";
        }
        result.putExtra("error", error != null);
        if (error != null) {
            result.putExtra("msg", error);
        }
        context.sendBroadcast(result);
    }

    private String printReceipt(String json, Intent result) {
        try {
            JSONObject bon = new JSONObject(json);
            if (bon.getJSONArray("produse").length() == 0) {
                return "Receipt without products";
            }
            BigDecimal paid = BigDecimal.ZERO;
            for (String method : new String[] {"cash", "debit", "credit", "I", "J", "K"}) {
                paid = paid.add(new BigDecimal(bon.getString(method)));
            }
            if (paid.compareTo(new BigDecimal(bon.getString("total"))) < 0) {
                return "Payment less than total";
            }
        } catch (JSONException e) {
            return e.getMessage();
        }
        documentNumber++;
        receiptsToday++;
        result.putExtra("nrbon", String.valueOf(receiptsToday));
        result.putExtra("nrdoc", String.valueOf(documentNumber));
        result.putExtra("nrz", String.valueOf(zNumber + 1));
        result.putExtra("serial", SERIAL);
        return null;
    }
}

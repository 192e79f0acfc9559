/*
 * Keeps a single lazily created connection to a payment terminal library and tracks whether the
 * terminal reports itself connected. getInstance creates the object, opens communication and
 * registers a broadcast receiver whose state extra updates the connected flag. Each update sends
 * message 0 to every registered Handler. reset closes communication, unregisters that receiver and
 * drops the instance, so the next getInstance starts over. It also formats a card payment result
 * as fixed-width receipt text.
 */
package com.teltaria.sedonapos.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.printer.PrinterType;
import com.zenmero.ecrlibrary.ECRCmdSaleRes;
import com.zenmero.ecrlibrary.io.ECRCommunicationPCL;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PosManager {
  /**
   * Created once per instance and returned as-is by getComm.
   */
  ECRCommunicationPCL              communication;
  private final ArrayList<Handler> handlers = new ArrayList<>();

  private static PosManager sharedInstance;

  /**
   * Stays false until the first state broadcast arrives.
   */
  private           boolean    connected = false;
  BroadcastReceiver receiver;

  private PosManager() {
    communication = new ECRCommunicationPCL();
  }

  public static PosManager getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new PosManager();
      sharedInstance.openComm();
      sharedInstance.receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String state = intent.getStringExtra("state");
          // Only the exact state CONNECTED counts as connected; any other value sets the flag to
          // false and still notifies handlers.
          sharedInstance.setConnected(state.equals("CONNECTED"));
          Log.i("openBankPos", "BroadcastReceiver -> recive -> " + state);
        }
      };
      IntentFilter intentFilter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
      TeltariaPosApp.getContext().registerReceiver(sharedInstance.receiver, intentFilter);
    }

    return sharedInstance;
  }

  /**
   * Does nothing when no instance exists, so a second call is harmless.
   */
  public static void reset() {
    if (sharedInstance != null) {
      sharedInstance.closeComm();
      sharedInstance = null;
    }
  }

  public void openComm() {
    communication.open(TeltariaPosApp.getContext());
    Log.i("openBankPos", "Communication set open");
  }

  public boolean getConnected() {
    return connected;
  }

  private void setConnected(boolean connected) {
    this.connected = connected;
    // A fresh Message is built for each handler because a Message can be queued only once. Its
    // what value of 0 carries no state, so handlers read getConnected.
    for (Handler handler : handlers) {
      Message message = new Message();
      message.what = 0;
      handler.sendMessage(message);
    }
  }

  public void addHandler(Handler handler) {
    handlers.add(handler);
  }

  public void removeHandler(Handler handler) {
    handlers.remove(handler);
  }

  public void closeComm() {
    TeltariaPosApp.getContext().unregisterReceiver(receiver);
    try {
      // the library keeps its service connection private, so it is read via reflection to unbind it
      Field fld = ECRCommunicationPCL.class.getDeclaredField("pclServiceConnection");
      fld.setAccessible(true);
      ServiceConnection con = (ServiceConnection) fld.get(communication);

      TeltariaPosApp.getContext().unbindService(con);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.i("openBankPos", "Communication set close");
  }

  public String getFiscalCardReceiptText(ECRCmdSaleRes res, PrinterType printerType) {
    // Always prints two decimals, with thousands grouping.
    DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    Date date = new Date();
    try {
      // Expects yyyyMMddHHmmss text; if it does not parse, the receipt shows the current time
      // already held in date.
      date = inputFormat.parse(res.getPaymentDate());
    } catch (ParseException e) {
      e.printStackTrace();
    }

    String receiptText = "";
    receiptText += "------------------------------\n";
    receiptText += "CONFIRMARE PLATA CARD\n"
            + "------------------------------\n";
    // Each field from res is printed after its label. SUMA divides the approved amount by 100, so
    // 123456 gives 1,234.56 in a locale that groups with commas, and BigDecimal throws if the
    // amount is not numeric.
    receiptText += String.format("Data:%s\n",                    outputFormat.format(date))            // timestamp
            + String.format("TID:%s\n",                     res.getTerminalId())                   // TID
            + String.format("MID:%s\n",                     res.getMerchantId())                   // MID
            + String.format("BID:%s\n",                     res.getBatchId())                   // BID
            + String.format("RRN:%s\n",                     res.getRrn())                         // RRN
            + String.format("AUTH:%s\n",                    res.getAuthorizationCode())           // AUTH
            + String.format("STAN:%s\n",                    res.getStan())                        // STAN
            + String.format("APP:%s\n",                     res.getEmvApplicationLabel())
            + String.format("APPID:%s\n",                   res.getEmvApplicationId())
            + "\n"
            + String.format("NUME:%s\n",                    res.getCardholderName())              // NUME
            + String.format("CARD:%s\n",                    res.getPan())                         // PAN
            + "\n"
            + String.format("SUMA:%s\n", decimalFormat.format(new BigDecimal(res.getApprovedAmount()).divide(new BigDecimal(100))))
            + "\n"
            + String.format("%s\n",                         res.getHostRespText());

    receiptText += "------------------------------\n";
    return receiptText;
  }

  public ECRCommunicationPCL getComm() {
    return communication;
  }
}

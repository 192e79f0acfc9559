/*
 * Stand-in for the payment-terminal service app's service, com.alnolix.pclservice.PclService,
 * which com.zenmero.ecrlibrary.io.ECRCommunicationPCL binds and asks for a bridge to the card
 * terminal. Under Robolectric it is registered as the binder of that service's bind intent (the
 * harness's part: ShadowApplication.setComponentNameAndServiceForBindServiceForIntent with
 * INTENT and COMPONENT). Created, it reports its terminal connected with the service's state
 * broadcast (STATE_CHANGED, state "CONNECTED"), sent sticky so that a receiver registered later,
 * as PosManager registers after binding, gets the current state. addDynamicBridge opens the
 * terminal (EcrTerminalStandIn) on 127.0.0.1 at the port asked for, once. serverStatus reports the
 * terminal connected (0x10). The other calls serve the terminal's printer, barcode reader and PCL
 * transactions, which the app does not use: they do nothing and report failure.
 */
package com.alnolix.pclservice.standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.alnolix.pclservice.IPclService;
import com.alnolix.pclservice.IPclServiceCallback;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.io.IOException;

public class PclServiceStandIn extends IPclService.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.alnolix.pclservice", "com.alnolix.pclservice.PclService");
    public static final Intent INTENT = new Intent().setComponent(COMPONENT);

    private EcrTerminalStandIn terminal;

    public PclServiceStandIn(Context context) {
        Intent state = new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED");
        state.putExtra("state", "CONNECTED");
        context.sendStickyBroadcast(state);
    }

    /**
     * Closes the terminal's listener, if a bridge opened it.
     */
    public synchronized void close() throws IOException {
        if (terminal != null) {
            terminal.close();
            terminal = null;
        }
    }

    @Override
    public synchronized void addDynamicBridge(int port, int second) throws RemoteException {
        if (terminal == null) {
            try {
                terminal = new EcrTerminalStandIn(port);
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    }

    @Override
    public boolean serverStatus(byte[] buffer) {
        buffer[0] = 0x10;
        return true;
    }

    @Override
    public void addDynamicBridgeLocal(int first, int second) { }

    @Override
    public boolean closeBarcode(byte[] buffer) { return false; }

    @Override
    public boolean closePrinter(byte[] buffer) { return false; }

    @Override
    public boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut) { return false; }

    @Override
    public boolean doTransactionEx(TransactionIn transactionIn, TransactionOut transactionOut, int type, byte[] input, long inputLength, byte[] output, long[] outputLength) { return false; }

    @Override
    public boolean doUpdate(byte[] buffer) { return false; }

    @Override
    public boolean flushMessages() { return false; }

    @Override
    public boolean getFullSerialNumber(byte[] buffer) { return false; }

    @Override
    public boolean getPrinterStatus(byte[] buffer) { return false; }

    @Override
    public boolean getTerminalComponents(String path) { return false; }

    @Override
    public boolean getTerminalInfo(byte[] firstBuffer, byte[] secondBuffer) { return false; }

    @Override
    public boolean getTerminalTime(byte[] buffer) { return false; }

    @Override
    public boolean inputSimul(byte[] keys) { return false; }

    @Override
    public boolean isPrinterBatteryLow(byte[] buffer) { return false; }

    @Override
    public boolean isPrinterConnected(byte[] buffer) { return false; }

    @Override
    public boolean launchM2OSShortcut(byte[] shortcut) { return false; }

    @Override
    public boolean openBarcode(byte[] buffer) { return false; }

    @Override
    public boolean openPrinter(byte[] buffer) { return false; }

    @Override
    public boolean printBitmap(byte[] bitmap, int size, byte[] buffer) { return false; }

    @Override
    public boolean printBitmapObject(Bitmap bitmap, byte[] buffer) { return false; }

    @Override
    public boolean printLogo(String name, byte[] buffer) { return false; }

    @Override
    public boolean printText(String text, byte[] buffer) { return false; }

    @Override
    public boolean receiveMessage(byte[] message, int[] length) { return false; }

    @Override
    public void registerCallback(IPclServiceCallback callback, boolean enabled) { }

    @Override
    public boolean resetTerminal(int mode) { return false; }

    @Override
    public boolean sendMessage(byte[] message, int[] length) { return false; }

    @Override
    public void setSignatureCaptureResult(int captureResult) { }

    @Override
    public boolean setTerminalTime(byte[] buffer) { return false; }

    @Override
    public boolean storeLogo(String name, int format, byte[] logo, int length, byte[] buffer) { return false; }

    @Override
    public void submitSignatureWithImage(Bitmap bitmap) { }

    @Override
    public void unregisterCallback(IPclServiceCallback callback) { }
}

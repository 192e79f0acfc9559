/*
 * Exposes a terminal service's operations (printing, barcode, messaging, terminal info and time,
 * transactions, signature capture, callbacks) as a Binder interface that works across processes. A
 * client gets an IPclService from asInterface. In the same process it gets the service object
 * itself; in another process it gets a Proxy. Each Proxy method writes the descriptor token and
 * its arguments into a Parcel and sends them under a fixed code. Stub.onTransact reads the
 * arguments back in the same order, calls the service's own method and writes back the result and
 * any buffers it returns. The Proxy then copies those buffers into the caller's arrays.
 */
package com.alnolix.pclservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException when the call crosses processes. A boolean return is the
 * success flag that the service side reported. Most byte[] parameters are output buffers: only
 * their length travels to the service, and the filled content comes back and is copied into the
 * caller's array. A few byte[] and array parameters also carry their content to the service. The
 * per-method comments below say which is which.
 */
public interface IPclService extends IInterface {
    /**
     * Both ints go over as plain values and nothing comes back but the exception status, so the
     * caller learns of failure only through a thrown exception.
     */
    void addDynamicBridge(final int first, final int second) throws RemoteException;
    
    /**
     * Same wire shape as addDynamicBridge, just under a different transaction code, so the service
     * can tell the two calls apart by that code alone.
     */
    void addDynamicBridgeLocal(final int first, final int second) throws RemoteException;
    
    /**
     * Output-only buffer: the caller's array length is sent, the service fills a fresh array of
     * that length, and the content is copied back into buffer after the call.
     */
    boolean closeBarcode(final byte[] buffer) throws RemoteException;
    
    boolean closePrinter(final byte[] buffer) throws RemoteException;
    
    /**
     * transactionOut is sent with its current content and, if the service returns one, is
     * overwritten in place from the reply through its readFromParcel; the caller must keep its own
     * reference to see the result.
     */
    boolean doTransaction(final TransactionIn transactionIn, final TransactionOut transactionOut) throws RemoteException;
    
    /**
     * input is sent in full and not returned; output and outputLength are sent in full and then
     * overwritten in place from the reply, so the caller must size them to the lengths the service
     * will write back.
     */
    boolean doTransactionEx(final TransactionIn transactionIn, final TransactionOut transactionOut, final int type, final byte[] input, final long inputLength, final byte[] output, final long[] outputLength) throws RemoteException;
    
    /**
     * Unlike the size-only buffers, this buffer's content is sent to the service and the possibly
     * changed content is then copied back into it.
     */
    boolean doUpdate(final byte[] buffer) throws RemoteException;
    
    boolean flushMessages() throws RemoteException;
    
    boolean getFullSerialNumber(final byte[] buffer) throws RemoteException;
    
    boolean getPrinterStatus(final byte[] buffer) throws RemoteException;
    
    /**
     * path is sent as a string only; the result is just the success flag.
     */
    boolean getTerminalComponents(final String path) throws RemoteException;
    
    /**
     * Two independent output buffers; each one's length is sent on its own, so either may be null
     * and the other still works.
     */
    boolean getTerminalInfo(final byte[] firstBuffer, final byte[] secondBuffer) throws RemoteException;
    
    boolean getTerminalTime(final byte[] buffer) throws RemoteException;
    
    /**
     * keys is sent in full and not returned.
     */
    boolean inputSimul(final byte[] keys) throws RemoteException;
    
    boolean isPrinterBatteryLow(final byte[] buffer) throws RemoteException;
    
    boolean isPrinterConnected(final byte[] buffer) throws RemoteException;
    
    /**
     * shortcut is sent in full and not returned.
     */
    boolean launchM2OSShortcut(final byte[] shortcut) throws RemoteException;
    
    boolean openBarcode(final byte[] buffer) throws RemoteException;
    
    boolean openPrinter(final byte[] buffer) throws RemoteException;
    
    /**
     * bitmap bytes and size are sent as given; buffer is output-only and sized by the caller.
     */
    boolean printBitmap(final byte[] bitmap, final int size, final byte[] buffer) throws RemoteException;
    
    /**
     * The Bitmap object itself is parceled, with a presence flag so null is allowed; buffer is
     * output-only.
     */
    boolean printBitmapObject(final Bitmap bitmap, final byte[] buffer) throws RemoteException;
    
    boolean printLogo(final String name, final byte[] buffer) throws RemoteException;
    
    boolean printText(final String text, final byte[] buffer) throws RemoteException;
    
    /**
     * Both message and length are sent with their content and overwritten from the reply, so the
     * caller's arrays must be sized for what the service returns.
     */
    boolean receiveMessage(final byte[] message, final int[] length) throws RemoteException;
    
    /**
     * The callback travels as a Binder so the service can call back into the client's process;
     * enabled travels as an int, 1 or 0.
     */
    void registerCallback(final IPclServiceCallback callback, final boolean enabled) throws RemoteException;
    
    boolean resetTerminal(final int mode) throws RemoteException;
    
    /**
     * message is sent but not returned; only length is copied back from the reply.
     */
    boolean sendMessage(final byte[] message, final int[] length) throws RemoteException;
    
    boolean serverStatus(final byte[] buffer) throws RemoteException;
    
    void setSignatureCaptureResult(final int captureResult) throws RemoteException;
    
    boolean setTerminalTime(final byte[] buffer) throws RemoteException;
    
    /**
     * logo bytes and length are sent as given together with name and format; only buffer comes
     * back, as an output-only buffer.
     */
    boolean storeLogo(final String name, final int format, final byte[] logo, final int length, final byte[] buffer) throws RemoteException;
    
    /**
     * The Bitmap goes with a presence flag, so null is allowed; nothing but the exception status
     * comes back.
     */
    void submitSignatureWithImage(final Bitmap bitmap) throws RemoteException;
    
    /**
     * The Binder of the callback is sent so that the service can match it against the one it was
     * given at registration.
     */
    void unregisterCallback(final IPclServiceCallback callback) throws RemoteException;
    
    /**
     * Service-side base: a service extends Stub, implements the interface methods, and returns
     * this object as its Binder. Incoming calls arrive in onTransact, which unpacks the arguments
     * and calls the service's methods. Stub also hands out the Proxy for clients in other
     * processes.
     */
    public static abstract class Stub extends Binder implements IPclService
    {
        /**
         * Identifies this interface on the wire: the proxy writes it as the token of every
         * request, and onTransact rejects any request whose token differs.
         */
        private static final String DESCRIPTOR = "com.alnolix.pclservice.IPclService";
        /**
         * One code per interface method, 1 through 33, each used once. These numbers equal the
         * case labels in onTransact and the literals each Proxy method passes to transact, so
         * changing one means changing all three places.
         */
        static final int TRANSACTION_addDynamicBridge = 25;
        static final int TRANSACTION_addDynamicBridgeLocal = 33;
        static final int TRANSACTION_closeBarcode = 24;
        static final int TRANSACTION_closePrinter = 3;
        static final int TRANSACTION_doTransaction = 13;
        static final int TRANSACTION_doTransactionEx = 14;
        static final int TRANSACTION_doUpdate = 15;
        static final int TRANSACTION_flushMessages = 20;
        static final int TRANSACTION_getFullSerialNumber = 31;
        static final int TRANSACTION_getPrinterStatus = 8;
        static final int TRANSACTION_getTerminalComponents = 12;
        static final int TRANSACTION_getTerminalInfo = 11;
        static final int TRANSACTION_getTerminalTime = 9;
        static final int TRANSACTION_inputSimul = 17;
        static final int TRANSACTION_isPrinterBatteryLow = 26;
        static final int TRANSACTION_isPrinterConnected = 27;
        static final int TRANSACTION_launchM2OSShortcut = 21;
        static final int TRANSACTION_openBarcode = 23;
        static final int TRANSACTION_openPrinter = 2;
        static final int TRANSACTION_printBitmap = 5;
        static final int TRANSACTION_printBitmapObject = 32;
        static final int TRANSACTION_printLogo = 7;
        static final int TRANSACTION_printText = 4;
        static final int TRANSACTION_receiveMessage = 19;
        static final int TRANSACTION_registerCallback = 28;
        static final int TRANSACTION_resetTerminal = 16;
        static final int TRANSACTION_sendMessage = 18;
        static final int TRANSACTION_serverStatus = 1;
        static final int TRANSACTION_setSignatureCaptureResult = 22;
        static final int TRANSACTION_setTerminalTime = 10;
        static final int TRANSACTION_storeLogo = 6;
        static final int TRANSACTION_submitSignatureWithImage = 30;
        static final int TRANSACTION_unregisterCallback = 29;
        
        /**
         * Registering this object under the descriptor lets queryLocalInterface on it return the
         * object itself, which asInterface relies on for same-process calls.
         */
        public Stub() {
            this.attachInterface((IInterface)this, "com.alnolix.pclservice.IPclService");
        }
        
        /**
         * Gives callers one way to get the interface no matter where the service lives; a null
         * binder yields null rather than a proxy over nothing.
         */
        public static IPclService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result means the Binder belongs to a Stub in this process, so the object
            // is returned directly and calls skip parceling entirely; the instanceof check guards
            // against another interface registered under the same descriptor.
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.alnolix.pclservice.IPclService");
            if (queryLocalInterface != null && queryLocalInterface instanceof IPclService) {
                return (IPclService)queryLocalInterface;
            }
            // The Binder lives in another process (or is not a Stub here), so calls must be packed
            // into Parcels by a Proxy.
            return new Proxy(binder);
        }
        
        /**
         * The Stub is its own Binder, so the object handed to clients and the service are the
         * same.
         */
        public IBinder asBinder() {
            return (IBinder)this;
        }
        
        /**
         * Each case must read the request in exactly the order and types its Proxy method wrote
         * it, and write the reply in the order the Proxy reads it; any mismatch shifts every later
         * value. Returning true tells Binder that the code was handled.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Starts at 1 and is dropped to 0 only when the service method returns false, so the
            // int written to the reply is 1 for true and 0 for false; each call gets a fresh
            // value.
            int result = 1;
            switch (code) {
                // Codes this interface does not define go to Binder's own handling, which answers
                // system-level codes.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // interface descriptor query
                case 1598968902: {
                    // This reply has no exception header, unlike every other case, because the
                    // caller of this code reads only the string.
                    reply.writeString("com.alnolix.pclservice.IPclService");
                    return true;
                }
                case 33: {
                    // Throws if the token the Proxy wrote does not match the descriptor, before
                    // any argument is read, so a call meant for another interface never reaches
                    // the service.
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Java evaluates the arguments left to right, so the first readInt becomes the
                    // first parameter, matching the order the Proxy wrote them.
                    this.addDynamicBridgeLocal(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 32: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    Bitmap bitmap;
                    // The Proxy writes 1 before a parceled Bitmap and 0 for null; only on 1 is a
                    // Bitmap read, otherwise the service receives null.
                    if (data.readInt() != 0) {
                        bitmap = Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        bitmap = null;
                    }
                    // Only the buffer's length arrives, not its content; -1 stands for a null
                    // buffer. For example, a 64 is read here, the service gets a new zero-filled
                    // byte[64] to fill, and those 64 bytes are written back below.
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // The service must write into the array it is given; replacing it with another
                    // array has no effect on what is sent back.
                    final boolean printBitmapObject = this.printBitmapObject(bitmap, buffer);
                    reply.writeNoException();
                    if (!printBitmapObject) {
                        result = 0;
                    }
                    // The success flag must come before the buffer, because the Proxy reads the
                    // flag first and then copies the buffer.
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 31: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Same size-only output buffer as above: a negative length gives the service
                    // null, any other a fresh array of that size.
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean fullSerialNumber = this.getFullSerialNumber(buffer);
                    reply.writeNoException();
                    if (!fullSerialNumber) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    // A null buffer is written as a null array, so the Proxy reads back a null
                    // marker in that case.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 30: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    Bitmap bitmap;
                    if (data.readInt() != 0) {
                        bitmap = Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        bitmap = null;
                    }
                    // The service receives null when the caller sent no Bitmap; the method returns
                    // nothing, so only the exception status is written.
                    this.submitSignatureWithImage(bitmap);
                    reply.writeNoException();
                    return true;
                }
                case 29: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The callback arrives as a Binder and is wrapped back into the callback
                    // interface so the service can match or call it.
                    this.unregisterCallback(IPclServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 28: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final IPclServiceCallback callback = IPclServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // result is reused here as the enabled flag: it stays 1 unless the int read is
                    // 0, so any nonzero value from the caller means enabled.
                    if (data.readInt() == 0) {
                        result = 0;
                    }
                    // Only the exception status goes back; registerCallback returns nothing.
                    this.registerCallback(callback, result != 0);
                    reply.writeNoException();
                    return true;
                }
                case 27: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // The buffer is filled by the service as a side output while the boolean
                    // answers the question itself.
                    final boolean printerConnected = this.isPrinterConnected(buffer);
                    reply.writeNoException();
                    if (!printerConnected) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 26: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // Same reply shape as the other size-only cases: exception status, success
                    // flag, then the buffer.
                    final boolean printerBatteryLow = this.isPrinterBatteryLow(buffer);
                    reply.writeNoException();
                    if (!printerBatteryLow) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 25: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Mirrors case 33 exactly; only the method called differs.
                    this.addDynamicBridge(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 24: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // Same sized-buffer handshake as openBarcode; the reply order is fixed by the
                    // Proxy's reads.
                    final boolean closeBarcode = this.closeBarcode(buffer);
                    reply.writeNoException();
                    if (!closeBarcode) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 23: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // The reply carries the success flag and the filled buffer, in that order.
                    final boolean openBarcode = this.openBarcode(buffer);
                    reply.writeNoException();
                    if (!openBarcode) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 22: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The int is passed through as sent; no result flows back beyond the exception
                    // status.
                    this.setSignatureCaptureResult(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 21: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // createByteArray builds a new array holding the caller's whole content, or
                    // null if a null array was written; nothing of it is sent back.
                    final boolean launchM2OSShortcut = this.launchM2OSShortcut(data.createByteArray());
                    reply.writeNoException();
                    if (!launchM2OSShortcut) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    return true;
                }
                case 20: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // No arguments follow the token, so the reply holds only the exception status
                    // and the flag.
                    final boolean flushMessages = this.flushMessages();
                    reply.writeNoException();
                    if (!flushMessages) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    return true;
                }
                case 19: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Both arrays arrive with their content and both are written back after the
                    // call, so changes the service makes to either reach the caller's arrays.
                    final byte[] message = data.createByteArray();
                    final int[] length = data.createIntArray();
                    final boolean receiveMessage = this.receiveMessage(message, length);
                    reply.writeNoException();
                    if (!receiveMessage) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    // Written back in the order the Proxy reads them: message first, then length.
                    reply.writeByteArray(message);
                    reply.writeIntArray(length);
                    return true;
                }
                case 18: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final byte[] message = data.createByteArray();
                    final int[] length = data.createIntArray();
                    // message arrives with content but is not written back below; only the length
                    // array returns.
                    final boolean sendMessage = this.sendMessage(message, length);
                    reply.writeNoException();
                    if (!sendMessage) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    // The byte array is not written back, so any change the service makes to
                    // message never reaches the caller.
                    reply.writeIntArray(length);
                    return true;
                }
                case 17: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // keys arrive in full and are not returned.
                    final boolean inputSimul = this.inputSimul(data.createByteArray());
                    reply.writeNoException();
                    if (!inputSimul) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    return true;
                }
                case 16: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The int mode passes through unchanged; the reply is just the flag.
                    final boolean resetTerminal = this.resetTerminal(data.readInt());
                    reply.writeNoException();
                    if (!resetTerminal) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    return true;
                }
                case 15: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // This buffer arrives with its full content, unlike the size-only buffers, and
                    // is written back after the service has had the chance to change it.
                    final byte[] buffer = data.createByteArray();
                    final boolean doUpdate = this.doUpdate(buffer);
                    reply.writeNoException();
                    if (!doUpdate) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 14: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    TransactionIn transactionIn;
                    // Presence flag for transactionIn: 0 means the caller passed null, so the
                    // service gets null and no object is read.
                    if (data.readInt() != 0) {
                        transactionIn = (TransactionIn)TransactionIn.CREATOR.createFromParcel(data);
                    }
                    else {
                        transactionIn = null;
                    }
                    TransactionOut transactionOut;
                    // transactionOut arrives with the content the caller gave it, so the service
                    // sees its initial fields and may update them.
                    if (data.readInt() != 0) {
                        transactionOut = (TransactionOut)TransactionOut.CREATOR.createFromParcel(data);
                    }
                    else {
                        transactionOut = null;
                    }
                    // These reads follow the exact order the Proxy writes: type, input,
                    // inputLength, output, outputLength.
                    final int type = data.readInt();
                    final byte[] input = data.createByteArray();
                    final long inputLength = data.readLong();
                    final byte[] output = data.createByteArray();
                    final long[] outputLength = data.createLongArray();
                    // inputLength is a separate long and is not checked against input's real
                    // length here; the service gets both as sent.
                    final boolean doTransactionEx = this.doTransactionEx(transactionIn, transactionOut, type, input, inputLength, output, outputLength);
                    reply.writeNoException();
                    // The flag is written inline with a conditional, with the same meaning as
                    // result in the other cases.
                    reply.writeInt(doTransactionEx ? 1 : 0);
                    // transactionOut is written back after the service call so its updated fields
                    // return; a 0 flag tells the Proxy there is nothing to read, which happens
                    // when the caller passed null.
                    if (transactionOut != null) {
                        reply.writeInt(1);
                        // Written with flag 1, where the Proxy used 0 when writing the request.
                        transactionOut.writeToParcel(reply, 1);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    // The output arrays are written after transactionOut because the Proxy reads
                    // transactionOut first.
                    reply.writeByteArray(output);
                    reply.writeLongArray(outputLength);
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    TransactionIn transactionIn;
                    if (data.readInt() != 0) {
                        transactionIn = (TransactionIn)TransactionIn.CREATOR.createFromParcel(data);
                    }
                    else {
                        transactionIn = null;
                    }
                    TransactionOut transactionOut;
                    if (data.readInt() != 0) {
                        transactionOut = (TransactionOut)TransactionOut.CREATOR.createFromParcel(data);
                    }
                    else {
                        transactionOut = null;
                    }
                    // Same object handling as case 14, but with no raw byte or length arrays after
                    // it.
                    final boolean doTransaction = this.doTransaction(transactionIn, transactionOut);
                    reply.writeNoException();
                    reply.writeInt(doTransaction ? 1 : 0);
                    // When the caller sent a transactionOut, its updated state follows the flag;
                    // the Proxy reads it back into the caller's object.
                    if (transactionOut != null) {
                        reply.writeInt(1);
                        transactionOut.writeToParcel(reply, 1);
                        return true;
                    }
                    // Marks that no transactionOut follows, so the Proxy skips reading one.
                    reply.writeInt(0);
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The string is read as sent and may be null; the reply is only the flag.
                    final boolean terminalComponents = this.getTerminalComponents(data.readString());
                    reply.writeNoException();
                    if (!terminalComponents) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Each buffer's length is read on its own, in the order the Proxy wrote them,
                    // so one can be null (sent as -1) while the other is allocated.
                    final int firstLength = data.readInt();
                    byte[] firstBuffer;
                    if (firstLength >= 0) {
                        firstBuffer = new byte[firstLength];
                    }
                    else {
                        firstBuffer = null;
                    }
                    final int secondLength = data.readInt();
                    byte[] secondBuffer;
                    if (secondLength >= 0) {
                        secondBuffer = new byte[secondLength];
                    }
                    else {
                        secondBuffer = null;
                    }
                    final boolean terminalInfo = this.getTerminalInfo(firstBuffer, secondBuffer);
                    reply.writeNoException();
                    if (!terminalInfo) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    // firstBuffer must be written before secondBuffer because the Proxy reads them
                    // in that order.
                    reply.writeByteArray(firstBuffer);
                    reply.writeByteArray(secondBuffer);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // Although the name suggests input, the buffer arrives as a length only and is
                    // filled by the service, like the getter cases.
                    final boolean terminalTime = this.setTerminalTime(buffer);
                    reply.writeNoException();
                    if (!terminalTime) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // The service fills the fresh array; the Proxy then copies it into the
                    // caller's buffer.
                    final boolean terminalTime = this.getTerminalTime(buffer);
                    reply.writeNoException();
                    if (!terminalTime) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    // Sized-buffer case; the flag precedes the buffer in the reply.
                    final boolean printerStatus = this.getPrinterStatus(buffer);
                    reply.writeNoException();
                    if (!printerStatus) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The logo name comes first, then the buffer's length, matching the Proxy's
                    // write order.
                    final String name = data.readString();
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean printLogo = this.printLogo(name, buffer);
                    reply.writeNoException();
                    if (!printLogo) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Five values in the order the Proxy writes them: name, format, logo content,
                    // logo length, then the output buffer's size.
                    final String name = data.readString();
                    final int format = data.readInt();
                    final byte[] logo = data.createByteArray();
                    // This length is the one the caller passed, sent as its own int; it is not
                    // taken from the logo array.
                    final int logoLength = data.readInt();
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean storeLogo = this.storeLogo(name, format, logo, logoLength, buffer);
                    reply.writeNoException();
                    if (!storeLogo) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The bitmap bytes arrive in full, then size, then the output buffer's length.
                    final byte[] bitmap = data.createByteArray();
                    final int size = data.readInt();
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean printBitmap = this.printBitmap(bitmap, size, buffer);
                    reply.writeNoException();
                    if (!printBitmap) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // text is read as a string and may be null; the buffer is output-only.
                    final String text = data.readString();
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean printText = this.printText(text, buffer);
                    reply.writeNoException();
                    if (!printText) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Sized output buffer, as in case 2.
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean closePrinter = this.closePrinter(buffer);
                    reply.writeNoException();
                    if (!closePrinter) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // The service fills a fresh array of the caller's buffer size.
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean openPrinter = this.openPrinter(buffer);
                    reply.writeNoException();
                    if (!openPrinter) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.alnolix.pclservice.IPclService");
                    // Same sized-buffer handshake as every other getter: length in, filled content
                    // out.
                    final int length = data.readInt();
                    byte[] buffer;
                    if (length >= 0) {
                        buffer = new byte[length];
                    }
                    else {
                        buffer = null;
                    }
                    final boolean serverStatus = this.serverStatus(buffer);
                    reply.writeNoException();
                    if (!serverStatus) {
                        result = 0;
                    }
                    reply.writeInt(result);
                    reply.writeByteArray(buffer);
                    return true;
                }
            }
        }
        
        private static class Proxy implements IPclService
        {
            /**
             * The remote Binder all requests are sent through; it is set once at construction.
             */
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            /**
             * Returns the remote Binder, so a Proxy can be passed on to another process and still
             * reach the same service.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            @Override
            public void addDynamicBridge(final int first, final int second) throws RemoteException {
                // Both Parcels come from the shared pool and are returned to it in the finally
                // block, even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first: onTransact checks it through
                    // enforceInterface before reading any argument.
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    data.writeInt(first);
                    data.writeInt(second);
                    // Flag 0 makes this a two-way call: the thread waits until the service has run
                    // and the reply is filled.
                    this.mRemote.transact(25, data, reply, 0);
                    // Rethrows here any exception the service reported through the reply, before
                    // any result is read.
                    reply.readException();
                }
                finally {
                    // The reply is recycled before data; both are released whether the call
                    // succeeded or threw.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void addDynamicBridgeLocal(final int first, final int second) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    data.writeInt(first);
                    data.writeInt(second);
                    this.mRemote.transact(33, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean closeBarcode(final byte[] buffer) throws RemoteException {
                // Stays false unless the reply's flag is nonzero, so a 0 from the service means
                // false.
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // Only the size is sent, never the content: -1 for null, otherwise the length,
                    // which the service uses to allocate its own array. A 32-byte buffer sends 32
                    // and gets back 32 filled bytes.
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                    // The flag must be read before the buffer because onTransact writes it first.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // Copies the returned bytes into the caller's array in place;
                    // Parcel.readByteArray fails when the reply's length differs from the array's,
                    // so the buffer must not change size during the call.
                    reply.readByteArray(buffer);
                    // The return value is taken here, then the finally block recycles both
                    // Parcels.
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean closePrinter(final byte[] buffer) throws RemoteException {
                // Same sized-buffer pattern as closeBarcode, under code 3.
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // The caller's buffer holds the service's output after this copy.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean doTransaction(final TransactionIn transactionIn, final TransactionOut transactionOut) throws RemoteException {
                // Starts true and is cleared on a 0 flag; the end result is the same as the
                // false-first pattern in other methods.
                boolean result = true;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // A 1 followed by the object, or a 0 alone for null, lets onTransact tell
                    // whether to read a TransactionIn.
                    if (transactionIn != null) {
                        data.writeInt(1);
                        transactionIn.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // transactionOut's current content is sent too, so the service starts from
                    // what the caller put in it.
                    if (transactionOut != null) {
                        data.writeInt(1);
                        transactionOut.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    // The success flag comes first in the reply.
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    // A nonzero flag means updated TransactionOut data follows; it is read into
                    // the caller's object, which is only non-null here because the service writes
                    // a 0 when it received null.
                    if (reply.readInt() != 0) {
                        transactionOut.readFromParcel(reply);
                    }
                    // The result reflects the service's flag; transactionOut has already been
                    // updated in place by then.
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean doTransactionEx(final TransactionIn transactionIn, final TransactionOut transactionOut, final int type, final byte[] input, final long inputLength, final byte[] output, final long[] outputLength) throws RemoteException {
                boolean result = true;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (transactionIn != null) {
                        data.writeInt(1);
                        transactionIn.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    if (transactionOut != null) {
                        data.writeInt(1);
                        transactionOut.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // These five writes follow the two objects in exactly the order onTransact
                    // reads them: type, input, inputLength, output, outputLength.
                    data.writeInt(type);
                    data.writeByteArray(input);
                    // inputLength is sent as given; it is not derived from input's actual size.
                    data.writeLong(inputLength);
                    data.writeByteArray(output);
                    data.writeLongArray(outputLength);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    // Reply order: flag, transactionOut presence and data, output bytes, then
                    // outputLength.
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    if (reply.readInt() != 0) {
                        // The caller's TransactionOut is overwritten with the service's version.
                        transactionOut.readFromParcel(reply);
                    }
                    // output and outputLength are copied in place, so they must match the lengths
                    // the service writes back.
                    reply.readByteArray(output);
                    reply.readLongArray(outputLength);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean doUpdate(final byte[] buffer) throws RemoteException {
                // Set to true only when the reply's flag is nonzero.
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The whole buffer is sent, unlike the size-only buffers, so the service reads
                    // its content.
                    data.writeByteArray(buffer);
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // The service's possibly changed copy is then read back into the same array.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean flushMessages() throws RemoteException {
                // No arguments follow the token; the reply is just the exception status and the
                // flag.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    this.mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as success.
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean getFullSerialNumber(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(31, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean getPrinterStatus(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean getTerminalComponents(final String path) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The path travels as a string and nothing but the flag comes back.
                    data.writeString(path);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean getTerminalInfo(final byte[] firstBuffer, final byte[] secondBuffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // Each buffer's size is sent on its own, -1 for null, so the two are
                    // independent.
                    if (firstBuffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(firstBuffer.length);
                    }
                    if (secondBuffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(secondBuffer.length);
                    }
                    // Code 11 must match case 11 in onTransact.
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // Read in the order the service wrote them; each is copied into its own caller
                    // array.
                    reply.readByteArray(firstBuffer);
                    reply.readByteArray(secondBuffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean getTerminalTime(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Same sized-buffer exchange under code 9.
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // The caller's buffer receives the service's output.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            /**
             * Returns the same descriptor the Stub registers and the token every request carries.
             */
            public String getInterfaceDescriptor() {
                return "com.alnolix.pclservice.IPclService";
            }
            
            @Override
            public boolean inputSimul(final byte[] keys) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // keys are sent with their content; nothing of them returns.
                    data.writeByteArray(keys);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean isPrinterBatteryLow(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Code 26 matches case 26; the boolean is the answer and the buffer a side
                    // output.
                    this.mRemote.transact(26, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean isPrinterConnected(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Code 27; the buffer comes back filled alongside the answer.
                    this.mRemote.transact(27, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean launchM2OSShortcut(final byte[] shortcut) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The shortcut bytes are sent whole and not returned.
                    data.writeByteArray(shortcut);
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean openBarcode(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Code 23; the buffer is output-only.
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean openPrinter(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Code 2; the same sized-buffer exchange as the other printer calls.
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean printBitmap(final byte[] bitmap, final int size, final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The bitmap content is sent first, then size, then only the length of buffer,
                    // matching case 5.
                    data.writeByteArray(bitmap);
                    data.writeInt(size);
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // Only buffer is read back; the bitmap bytes are not returned.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean printBitmapObject(final Bitmap bitmap, final byte[] buffer) throws RemoteException {
                // Starts true and is cleared on a 0 flag; same meaning as the false-first form.
                boolean result = true;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // A presence int comes before the parceled Bitmap so onTransact can hand the
                    // service null when none is given.
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // The output buffer's size follows the Bitmap, in the order case 32 reads it.
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(32, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    // The filled buffer is copied into the caller's array.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean printLogo(final String name, final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // name is written before the buffer size, the order case 7 reads them.
                    data.writeString(name);
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean printText(final String text, final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The text string goes first, then the buffer's length.
                    data.writeString(text);
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // The service's output lands in the caller's buffer.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean receiveMessage(final byte[] message, final int[] length) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // Both arrays are sent with content so the service can read any values already
                    // in them.
                    data.writeByteArray(message);
                    data.writeIntArray(length);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // message is read back before length, the order onTransact writes them; both
                    // are filled in place.
                    reply.readByteArray(message);
                    reply.readIntArray(length);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void registerCallback(final IPclServiceCallback callback, final boolean enabled) throws RemoteException {
                // flag mirrors enabled and is sent as 1 or 0, which case 28 turns back into a
                // boolean.
                boolean flag = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    IBinder binder;
                    // A null callback is sent as a null Binder instead of failing on asBinder.
                    if (callback != null) {
                        binder = callback.asBinder();
                    }
                    else {
                        binder = null;
                    }
                    data.writeStrongBinder(binder);
                    if (enabled) {
                        flag = true;
                    }
                    data.writeInt(flag ? 1 : 0);
                    // Two-way call; returns only after the service has registered the callback or
                    // thrown.
                    this.mRemote.transact(28, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean resetTerminal(final int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The mode int is passed as is.
                    data.writeInt(mode);
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean sendMessage(final byte[] message, final int[] length) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // message and length are both sent with content, but only length is read back
                    // below.
                    data.writeByteArray(message);
                    data.writeIntArray(length);
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // Only length is updated; message keeps whatever the caller put in it.
                    reply.readIntArray(length);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean serverStatus(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Code 1 is the lowest transaction code; the exchange is the usual sized
                    // buffer.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // The service's status bytes are copied into the caller's array.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void setSignatureCaptureResult(final int captureResult) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // The capture result is sent as an int; the call returns nothing but may throw
                    // a remote exception.
                    data.writeInt(captureResult);
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean setTerminalTime(final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    // Code 10; despite the name the buffer is only sized here and filled by the
                    // service.
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean storeLogo(final String name, final int format, final byte[] logo, final int length, final byte[] buffer) throws RemoteException {
                boolean result = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // name, format, logo content and the caller's length go first, in the order
                    // case 6 reads them; the output buffer's size follows.
                    data.writeString(name);
                    data.writeInt(format);
                    data.writeByteArray(logo);
                    data.writeInt(length);
                    if (buffer == null) {
                        data.writeInt(-1);
                    }
                    else {
                        data.writeInt(buffer.length);
                    }
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // Only buffer is read back; the logo bytes are not returned.
                    reply.readByteArray(buffer);
                    return result;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void submitSignatureWithImage(final Bitmap bitmap) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    // 1 plus the parceled Bitmap, or 0 alone for null, as case 30 expects.
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(30, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void unregisterCallback(final IPclServiceCallback callback) throws RemoteException {
                // Stays null when no callback is given, so a null Binder is sent.
                IBinder binder = null;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.pclservice.IPclService");
                    if (callback != null) {
                        binder = callback.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    // Code 29; the reply carries only the exception status.
                    this.mRemote.transact(29, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

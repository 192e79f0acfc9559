/*
 * Stand-in for the payment-terminal service's callback interface
 * com.alnolix.pclservice.IPclServiceCallback, as AIDL generates it, with the members
 * IPclService.java uses (asBinder, Stub.asInterface). The service's callback methods are not part
 * of it: nothing in this code calls or implements them.
 */
package com.alnolix.pclservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPclServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IPclServiceCallback
    {
        private static final String DESCRIPTOR = "com.alnolix.pclservice.IPclServiceCallback";

        public Stub() {
            this.attachInterface((IInterface)this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a Stub of this process is returned itself; any other binder
         * is wrapped in a Proxy.
         */
        public static IPclServiceCallback asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IPclServiceCallback) {
                return (IPclServiceCallback)queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return (IBinder)this;
        }

        private static class Proxy implements IPclServiceCallback
        {
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}

/*
 * Stand-in for the payment-terminal service's Parcelable com.alnolix.pclservice.TransactionOut,
 * which goes to the service and comes back from it in IPclService.doTransaction and
 * doTransactionEx. It has the members IPclService.java uses (CREATOR, writeToParcel,
 * readFromParcel). Nothing in this code sets or reads its fields and the service's parcel layout
 * is not known here, so it carries no fields and writes and reads nothing.
 */
package com.alnolix.pclservice;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionOut implements Parcelable {

    public static final Parcelable.Creator<TransactionOut> CREATOR = new Parcelable.Creator<TransactionOut>() {
        @Override
        public TransactionOut createFromParcel(final Parcel in) {
            final TransactionOut transactionOut = new TransactionOut();
            transactionOut.readFromParcel(in);
            return transactionOut;
        }

        @Override
        public TransactionOut[] newArray(final int size) {
            return new TransactionOut[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
    }

    /**
     * IPclService's Proxy reads the service's reply into the caller's object with this.
     */
    public void readFromParcel(final Parcel in) {
    }
}

/*
 * Stand-in for the payment-terminal service's Parcelable com.alnolix.pclservice.TransactionIn,
 * which goes to the service in IPclService.doTransaction and doTransactionEx. It has the members
 * IPclService.java uses (CREATOR, writeToParcel). Nothing in this code sets or reads its fields
 * and the service's parcel layout is not known here, so it carries no fields and writes nothing.
 */
package com.alnolix.pclservice;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionIn implements Parcelable {

    public static final Parcelable.Creator<TransactionIn> CREATOR = new Parcelable.Creator<TransactionIn>() {
        @Override
        public TransactionIn createFromParcel(final Parcel in) {
            return new TransactionIn();
        }

        @Override
        public TransactionIn[] newArray(final int size) {
            return new TransactionIn[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
    }
}

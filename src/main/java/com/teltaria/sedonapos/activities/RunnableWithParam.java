/*
 * A Runnable that holds one value of type T set through setParam; run does nothing here, and
 * subclasses can read the value through the protected field t.
 */
package com.teltaria.sedonapos.activities;

public class RunnableWithParam<T> implements Runnable {
    protected T t = null;

    public void setParam(T param) {
        this.t = param;
    }

    @Override
    public void run() {
    }

}

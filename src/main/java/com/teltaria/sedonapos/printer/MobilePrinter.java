/*
 * Declares a mobile printer driver: lifecycle, last-error queries, logo loading, and plain or
 * tagged text printing.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;

public interface MobilePrinter {
    boolean start();
    void stop();

    int getLastCmdErrorCode();
    String getLastData();
    String getLastErrorMessage();
    String getErrorFromStatus();

    boolean loadLogo(Bitmap logo);
    int getLogoHeight();
    void flush();

    boolean printText(String text);
    /**
     * Overloads that take an encoding let callers name the text's character encoding.
     */
    boolean printText(String text, String encoding);
    boolean printTaggedText(String text);
    boolean printTaggedText(String text, String encoding);

    boolean isProtocolEnabled ();

}

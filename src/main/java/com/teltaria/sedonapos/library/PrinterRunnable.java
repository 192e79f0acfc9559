package com.teltaria.sedonapos.library;

import com.teltaria.sedonapos.printer.PrinterController;

/**
 * Work done with one printer controller, for example printing a document on it.
 */
public interface PrinterRunnable {
    public void run(PrinterController controller);
}

package com.teltaria.sedonapos.printer;

import com.teltaria.sedonapos.pojos.Aviz;

/**
 * Callback to save the document
 */
public interface SaveAvizCallBack
{
    /**
     * Same shape as the Comanda and Factura callbacks: the document plus printFiscal.
     */
    public boolean onSave(Aviz doc, boolean printFiscal);
}

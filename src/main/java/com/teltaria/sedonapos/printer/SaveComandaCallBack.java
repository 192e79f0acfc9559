package com.teltaria.sedonapos.printer;

import com.teltaria.sedonapos.pojos.Comanda;

/**
 * Callback to save the document
 */
public interface SaveComandaCallBack
{
    /**
     * Same shape as the Aviz and Factura callbacks: the document plus printFiscal.
     */
    public boolean onSave(Comanda doc, boolean printFiscal);
}

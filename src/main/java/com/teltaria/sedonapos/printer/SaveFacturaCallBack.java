package com.teltaria.sedonapos.printer;

import com.teltaria.sedonapos.pojos.Factura;

/**
 * Callback to save the document
 */
public interface SaveFacturaCallBack
{
    /**
     * Same shape as the Aviz and Comanda callbacks: the document plus printFiscal.
     */
    public boolean onSave(Factura doc, boolean printFiscal);
}

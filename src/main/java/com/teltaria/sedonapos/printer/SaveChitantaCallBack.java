package com.teltaria.sedonapos.printer;

import com.teltaria.sedonapos.pojos.Chitanta;

/**
 * Callback to save the document
 */
public interface SaveChitantaCallBack
{
    /**
     * Unlike the other save callbacks, this one receives no printFiscal flag.
     */
    public boolean onSave(Chitanta doc);
}

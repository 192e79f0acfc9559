package com.teltaria.sedonapos.printer;

import com.teltaria.sedonapos.pojos.Bon;

/**
 * Callback to save the document
 */
public interface SaveBonCallBack
{
    /**
     * Unlike the other save callbacks, this one also receives a useEF flag.
     */
    public boolean onSave(Bon doc, boolean useEF, boolean printFiscal);
}

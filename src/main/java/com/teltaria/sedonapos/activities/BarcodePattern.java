/*
 * Holds a barcode template and the decimal counts for its quantity and price parts, compiling the
 * template into a regex only when first asked. setPattern clears the cache, so the next
 * getRegexPattern call recompiles from the new text.
 */
package com.teltaria.sedonapos.activities;

import com.google.code.regexp.Pattern;
import com.teltaria.sedonapos.library.UserFunctions;

public class BarcodePattern {
    private String pattern;

    private int quantityDecimals = 3;
    private int priceDecimals = 2;

    /**
     * Transient, so the compiled cache is not serialized; it is rebuilt on demand.
     */
    public transient Pattern regexPattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        regexPattern = null;
        this.pattern = pattern;
    }

    public int getQuantityDecimals() {
        return quantityDecimals;
    }

    public void setQuantityDecimals(int quantityDecimals) {
        this.quantityDecimals = quantityDecimals;
    }

    public int getPriceDecimals() {
        return priceDecimals;
    }

    public void setPriceDecimals(int priceDecimals) {
        this.priceDecimals = priceDecimals;
    }

    public Pattern getRegexPattern() {
        if (regexPattern == null)
            regexPattern = Pattern.compile(UserFunctions.convertCodeToRegex(pattern));

        return regexPattern;
    }
}

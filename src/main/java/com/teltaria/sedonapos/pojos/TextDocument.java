/*
 * Groups a printer address, a comment and the text to print; all three start null and are read and
 * written only through plain accessors.
 */
package com.teltaria.sedonapos.pojos;

public class TextDocument {

    private String printerAddress;
    private String comment;
    private String textToPrint;

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTextToPrint() {
        return textToPrint;
    }

    public void setTextToPrint(String textToPrint) {
        this.textToPrint = textToPrint;
    }
}

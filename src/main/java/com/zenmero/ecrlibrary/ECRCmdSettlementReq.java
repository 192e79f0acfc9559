package com.zenmero.ecrlibrary;

/* ########## Request field definition for Settlement command ########## */
public class ECRCmdSettlementReq {

    /**
     * Both fields must be set before the command; they are sent as given.
     */
    private String currencyName;
    private String currencyCode;

    public ECRCmdSettlementReq() {}

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

}

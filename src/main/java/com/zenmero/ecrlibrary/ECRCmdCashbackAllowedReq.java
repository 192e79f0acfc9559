/*
 * Plain holder for the Cashback Allowed request values, read and written through paired accessors
 * with no checking or formatting.
 */
package com.zenmero.ecrlibrary;

/* ########## Request field definition for Cashback Allowed command ########## */
public class ECRCmdCashbackAllowedReq {

    /**
     * additionalReceiptInfo and transactionUniqId are optional: they start empty, and an empty
     * value is not sent.
     */
    private String cashbackAmount;
    /**
     * currencyName and currencyCode, like cashbackAmount, have no initial value and stay null
     * until set, unlike the two optional fields below.
     */
    private String currencyName;
    private String currencyCode;
    private String additionalReceiptInfo = "";
    private String transactionUniqId = "";

    public ECRCmdCashbackAllowedReq() {}

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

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

    public String getAdditionalReceiptInfo() {
        return additionalReceiptInfo;
    }

    /**
     * Accepts null, which replaces the empty default, so getAdditionalReceiptInfo can then return
     * null.
     */
    public void setAdditionalReceiptInfo(String additionalReceiptInfo) {
        this.additionalReceiptInfo = additionalReceiptInfo;
    }

    public String getTransactionUniqId() {
        return transactionUniqId;
    }

    /**
     * As with the setter above, null here overwrites the empty default of transactionUniqId.
     */
    public void setTransactionUniqId(String transactionUniqId) {
        this.transactionUniqId = transactionUniqId;
    }

}

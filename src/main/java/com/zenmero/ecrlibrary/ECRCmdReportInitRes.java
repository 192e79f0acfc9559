/*
 * Out argument of ECRProtocol.doReportInit, holding three String fields that stay null until their
 * setters run.
 */
package com.zenmero.ecrlibrary;

/* ########## Response field definition for Report Init command ########## */
public class ECRCmdReportInitRes {

    private String batchId;
    /**
     * Count and total amount are kept as Strings, so no numeric parsing or range check happens
     * here and callers must convert them before any arithmetic.
     */
    private String transactionCount;
    private String transactionTotalAmount;

    public ECRCmdReportInitRes() {}

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(String transactionCount) {
        this.transactionCount = transactionCount;
    }

    public String getTransactionTotalAmount() {
        return transactionTotalAmount;
    }

    public void setTransactionTotalAmount(String transactionTotalAmount) {
        this.transactionTotalAmount = transactionTotalAmount;
    }
    
}

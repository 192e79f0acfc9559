/*
 * Out argument of ECRProtocol.doSendOffline, holding the same eight String fields as
 * ECRCmdSettlementRes. Every field is null until its setter runs, and no setter checks or converts
 * its value.
 */
package com.zenmero.ecrlibrary;

/* ########## Response field definition for Send Offline command ########## */
public class ECRCmdSendOfflineRes {

    private String terminalId;
    private String merchantId;
    /**
     * The payment date is plain text, and no date format is parsed or validated here.
     */
    private String paymentDate;
    /**
     * The host response code and text are stored as given, with no check that they agree with each
     * other or that the code follows any format.
     */
    private String hostRespCode;
    private String hostRespText;
    private String batchId;
    /**
     * Transaction count and total amount are Strings, so leading zeros or decimal formatting pass
     * through unchanged and any arithmetic needs parsing by the caller.
     */
    private String transactionCount;
    private String transactionTotalAmount;

    public ECRCmdSendOfflineRes() {}

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getHostRespCode() {
        return hostRespCode;
    }

    public void setHostRespCode(String hostRespCode) {
        this.hostRespCode = hostRespCode;
    }

    public String getHostRespText() {
        return hostRespText;
    }

    public void setHostRespText(String hostRespText) {
        this.hostRespText = hostRespText;
    }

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

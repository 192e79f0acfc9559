/*
 * Out argument of ECRProtocol.doSettlement, with the same eight String fields as
 * ECRCmdSendOfflineRes. Each field is null until its setter runs, and values are stored exactly as
 * passed.
 */
package com.zenmero.ecrlibrary;

/* ########## Response field definition for Settlement command ########## */
public class ECRCmdSettlementRes {

    private String terminalId;
    private String merchantId;
    /**
     * The date is kept as text, and nothing here parses it or checks its layout.
     */
    private String paymentDate;
    /**
     * The response code and text are independent fields, and setting one does not touch or
     * validate the other.
     */
    private String hostRespCode;
    private String hostRespText;
    private String batchId;
    /**
     * The count and total stay Strings, so an empty or non-numeric value is accepted, and parsing
     * is left to whoever reads them.
     */
    private String transactionCount;
    private String transactionTotalAmount;

    public ECRCmdSettlementRes() {}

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

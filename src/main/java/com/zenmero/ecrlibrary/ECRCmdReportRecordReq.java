package com.zenmero.ecrlibrary;

/* ########## Request field definition for Report Record command ########## */
public class ECRCmdReportRecordReq {

    /**
     * Must be set before the command; it is sent as given.
     */
    private String transactionId;

    public ECRCmdReportRecordReq() {}

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

}

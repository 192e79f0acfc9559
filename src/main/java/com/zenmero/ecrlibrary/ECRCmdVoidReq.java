package com.zenmero.ecrlibrary;

/* ########## Request field definition for Void command ########## */
public class ECRCmdVoidReq {

    /**
     * Both fields are sent as given and must be set before the command.
     */
    private String amount;
    private String receiptId;

    public ECRCmdVoidReq() {}

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

}

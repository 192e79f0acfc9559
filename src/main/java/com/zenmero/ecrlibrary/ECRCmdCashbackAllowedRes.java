/*
 * Plain holder for the values of a Cashback Allowed response; each field has one setter and one
 * getter, with no parsing, checks or links between fields, so they may be filled in any order.
 */
package com.zenmero.ecrlibrary;

/* ########## Response field definition for Cashback Allowed command ########## */
public class ECRCmdCashbackAllowedRes {

    /**
     * Every value is kept as the text the terminal sent and is null until set; transactionFlags is
     * the raw flag byte and 0 until set.
     */
    private String terminalId;
    private String merchantId;
    private String batchId;
    /**
     * Java bytes are signed, so a flag byte of 0xC1 is stored and read back as -63; mask with 0xFF
     * to get 193 for bit tests.
     */
    private byte transactionFlags;
    private String paymentDate;
    /**
     * Amounts are text, so comparing approvedAmount with cashbackLimitAmount needs both parsed
     * first; string order puts "9.00" after "10.00".
     */
    private String approvedAmount;
    private String hostRespCode;
    private String hostRespText;
    private String stan;
    private String rrn;
    private String authorizationCode;
    private String pan;
    private String cardholderName;
    private String emvApplicationLabel;
    private String emvApplicationId;
    /**
     * Same name as the request field, but this class keeps its own copy with no default, so it is
     * null, not empty, until set.
     */
    private String transactionUniqId;
    /**
     * Kept beside approvedAmount as separate text; nothing here checks one against the other.
     */
    private String cashbackLimitAmount;

    public ECRCmdCashbackAllowedRes() {}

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

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    /**
     * Returns the signed value; testing a single bit with (getTransactionFlags() & 0x80) != 0
     * works whatever the sign.
     */
    public byte getTransactionFlags() {
        return transactionFlags;
    }

    /**
     * An int flag value must be cast, for example (byte) 0xC1, which gives -63.
     */
    public void setTransactionFlags(byte transactionFlags) {
        this.transactionFlags = transactionFlags;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(String approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public String getHostRespCode() {
        return hostRespCode;
    }

    /**
     * Kept as text, so a code such as "00" keeps its leading zero, which parsing to an int would
     * drop.
     */
    public void setHostRespCode(String hostRespCode) {
        this.hostRespCode = hostRespCode;
    }

    public String getHostRespText() {
        return hostRespText;
    }

    public void setHostRespText(String hostRespText) {
        this.hostRespText = hostRespText;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getEmvApplicationLabel() {
        return emvApplicationLabel;
    }

    public void setEmvApplicationLabel(String emvApplicationLabel) {
        this.emvApplicationLabel = emvApplicationLabel;
    }

    public String getEmvApplicationId() {
        return emvApplicationId;
    }

    public void setEmvApplicationId(String emvApplicationId) {
        this.emvApplicationId = emvApplicationId;
    }

    public String getTransactionUniqId() {
        return transactionUniqId;
    }

    public void setTransactionUniqId(String transactionUniqId) {
        this.transactionUniqId = transactionUniqId;
    }

    public String getCashbackLimitAmount() {
        return cashbackLimitAmount;
    }

    public void setCashbackLimitAmount(String cashbackLimitAmount) {
        // Like the other setters, it accepts null, which getCashbackLimitAmount then returns.
        this.cashbackLimitAmount = cashbackLimitAmount;
    }

}

package com.zenmero.ecrlibrary;

/**
 * Each command writes its result into the caller-supplied out object. The int return only carries
 * status, with 0 meaning success. doRemoveCard takes no request or response object, only a
 * timeout.
 */
public interface ECRProtocol {
    /**
     * Open ECR protocol
     * @return 0 if success
     */
    public int open();
    /**
     * Close ECR protocol
     * @return 0 if success
     */
    public int close();
    /**
     * Connect to ECR terminal
     * @param timeout
     * @return 0 if success
     */
    public int login(long timeout);
    /**
     * Disconnect to ECR terminal
     * @param timeout
     * @return 0 if success
     */
    public int logout(long timeout);
    /**
     * Get Info command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doGetInfo(ECRCmdGetInfoReq in, ECRCmdGetInfoRes out, long timeout);
    /**
     * Get Cashback Allowed command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doGetCashbackAllowed(ECRCmdCashbackAllowedReq in, ECRCmdCashbackAllowedRes out, long timeout);
    /**
     * Sale command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doSale(ECRCmdSaleReq in, ECRCmdSaleRes out, long timeout);
    /**
     * Void command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doVoid(ECRCmdVoidReq in, ECRCmdVoidRes out, long timeout);
    /**
     * Report Init command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doReportInit(ECRCmdReportInitReq in, ECRCmdReportInitRes out, long timeout);
    /**
     * Report Record command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doReportRecord(ECRCmdReportRecordReq in, ECRCmdReportRecordRes out, long timeout);
    /**
     * Settlement command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doSettlement(ECRCmdSettlementReq in, ECRCmdSettlementRes out, long timeout);
    /**
     * Send Offline command
     * @param in
     * @param out
     * @param timeout
     * @return 0 if success
     */
    public int doSendOffline(ECRCmdSendOfflineReq in, ECRCmdSendOfflineRes out, long timeout);
    /**
     * Remove Card command
     * @param timeout
     * @return 0 if success
     */
    public int doRemoveCard(long timeout);
}

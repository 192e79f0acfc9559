/*
 * Holds the numbers shared by both sides of the tag exchange: two-byte tag identifiers and
 * single-byte command and flag codes. Every tag value is below 0x10000, so tag / 256 and tag % 256
 * in ECRTags give its two bytes; for example, 0xa001 becomes 0xa0 then 0x01. Tags in 0xa0xx come
 * before the response heading and those in 0xa1xx after it.
 */
package com.zenmero.ecrlibrary.tags;

public class ECRTagsConst {

    public static final int cusECRTAG_COMMAND = 		0xa000;
    public static final int cusECRTAG_AMOUNT = 			0xa001;
    public static final int cusECRTAG_CURRNAME = 		0xa002;
    public static final int cusECRTAG_CURRCODE = 		0xa003;
    public static final int cusECRTAG_TXINDEX = 		0xa004;
    public static final int cusECRTAG_ADD_RCP_INF = 	0xa005;
    public static final int cusECRTAG_RCP_BATCH = 		0xa006;
    /**
     * The numbering does not follow declaration order: 0xa007 is the cashback amount and 0xa008
     * the unique transaction id.
     */
    public static final int cusECRTAG_UNIQUE_TRANS_ID = 0xa008;
    public static final int cusECRTAG_CASHBACK_AMOUNT = 0xa007;
    public static final int cusECRTAG_CMD_FLAGS = 		0xa009;

    //------------- Response tags ---------------------//
    public static final int cusECRTAG_RESPONSE = 0xa100;
    public static final int cusECRTAG_SWVERSION = 0xa101;
    public static final int cusECRTAG_HWVERSION = 0xa102;
    public static final int cusECRTAG_TID = 0xa103;
    public static final int cusECRTAG_MID = 0xa104;
    public static final int cusECRTAG_PAYMENTDATE = 0xa105;
    public static final int cusECRTAG_APROVEDAMOUNT = 0xa106;
    public static final int cusECRTAG_HOSTRC = 0xa107;
    public static final int cusECRTAG_HOSTTEXT = 0xa108;
    public static final int cusECRTAG_STAN = 0xa109;
    public static final int cusECRTAG_RRN = 0xa10a;
    public static final int cusECRTAG_AUTHCODE = 0xa10b;
    public static final int cusECRTAG_PAN = 0xa10c;
    public static final int cusECRTAG_CARDHOLDER = 0xa10d;
    /**
     * Here too the order is swapped: 0xa10e is the count and 0xa10f the batch number, and 0xa10f
     * is declared first.
     */
    public static final int cusECRTAG_BATCHNUMBER = 0xa10f;
    public static final int cusECRTAG_TXCOUNT = 0xa10e;
    public static final int cusECRTAG_TXTOTALAMT = 0xa110;
    public static final int cusECRTAG_PRNSTATUS = 0xa111;
    public static final int cusECRTAG_TRANSTYPE = 0xa112;
    public static final int cusECRTAG_APP_LABEL = 0xa113;
    public static final int cusECRTAG_AID = 0xa114;
    public static final int cusECRTAG_CASHBACK_LIMIT = 0xa115;
    public static final int cusECRTAG_TRANS_FLAGS = 0xa116;
    public static final int cusECRTAG_UNIQUE_TRANS_ID_RSP = 0xa117;

    /**
     * Declared as byte, so it can be written with the single-value setTagFromBuffer overload as a
     * one-byte record.
     */
    public static final byte cucECR_PRINTER_STATUS_NEEDED = 0x01;

    /**
     * The command codes run from 1 to 9 without gaps, and each is byte-typed so it fits in a
     * one-byte tag value.
     */
    public static final byte cucECRTAGCMD_GETINFO        = 1;
    public static final byte cucECRTAGCMD_SALECARD       = 2;
    public static final byte cucECRTAGCMD_SETTLEMENT     = 3;
    public static final byte cucECRTAGCMD_REPORTINIT     = 4;
    public static final byte cucECRTAGCMD_REPORTRECORD   = 5;
    public static final byte cucECRTAGCMD_VOID_FROM_BATCH = 6;
    public static final byte cucECRTAGCMD_GET_CASHBACK_ALLOWED = 7;
    public static final byte cucECRTAGCMD_SEND_OFFLINE = 8;
    public static final byte cucECRTAGCMD_REMOVE_CARD = 9;

}

/*
 * Drives a card terminal over an ECRCommunication link with framed, acknowledged request and
 * response exchanges. Each command method packs tags into a payload with ECRTags. sendCommand
 * wraps that payload as STX, two length bytes, payload, ETX and a two-byte CRC, then waits for
 * ACK. recvResponse gathers bytes until a frame passes its ETX and CRC checks, answering ACK or
 * NAK. The command then reads the response tag as its status and copies any other tags found into
 * its result object, while login and logout trade a single ENQ or EOT byte for an ACK.
 */
package com.zenmero.ecrlibrary;

import android.util.Log;

import com.zenmero.ecrlibrary.io.ECRCommunication;
import com.zenmero.ecrlibrary.tags.ECRTags;
import com.zenmero.ecrlibrary.tags.ECRTagsConst;
import com.zenmero.ecrlibrary.utils.CRC;

/**
 * Every command allocates its own send, receive and tag buffers per call, so the only state kept
 * between calls is the communication link.
 */
public class ECRProtocolRopeco implements ECRProtocol {

	/**
	 * Tag passed to Log.d; only recvResponse writes log lines with it.
	 */
	private final String LOG_PREFIX = "ECRLibrary - ECRProtocolRopeco";

	/**
	 * Set once by the constructor and used for every byte sent or received; open and close only
	 * connect and disconnect it.
	 */
	ECRCommunication communication = null;

	//  STX, ETX, EOT, ENQ, ACK, NAK
	private static final int STX = 0x02;
	/**
	 * In each frame ETX follows the payload and sits third from the end, with the two CRC bytes
	 * after it.
	 */
	private static final int ETX = 0x03;
	private static final int EOT = 0x04;
	private static final int ENQ = 0x05;
	/**
	 * ACK and NAK are single-byte replies that accept or reject a frame: sendCommand expects ACK
	 * from the terminal, and recvResponse sends one or the other back.
	 */
	private static final int ACK = 0x06;
	private static final int NAK = 0x15;

	public ECRProtocolRopeco(ECRCommunication com) {
		// A null link is rejected here, so no other method checks communication before using it.
		if (com == null) {
			throw new IllegalArgumentException("invalid type");
		}

		communication = com;
	}

	/**
	 * Returns whatever connect returns, unchanged; nothing in this class records whether the link
	 * is open.
	 */
	public int open() {
		return communication.connect();
	}

	/**
	 * Returns the disconnect result unchanged; login and logout also call disconnect themselves
	 * when a send fails.
	 */
	public int close() {
		return communication.disconnect();
	}

	/**
	 * Sends ENQ again and again until a single ACK byte comes back or timeout milliseconds pass,
	 * each try waiting up to 5000 ms for its reply. Any other byte, or no byte, leads to another
	 * ENQ. A timeout of 0 or less returns -1 without sending anything.
	 */
	public int login(long timeout) {
		byte[] sendBuffer = new byte[1];
		byte[] recvBuffer = new byte[1];
		sendBuffer[0] = ENQ;
		long start = System.currentTimeMillis();
		while (true) {
			// Elapsed time is checked only before each send, so a try that is still waiting for
			// its reply can carry the call past timeout by up to that wait.
			if (System.currentTimeMillis() - start >= timeout)
				return -1;
			if (communication.sendData(sendBuffer) != 1) {
				// A link that cannot send the byte is closed here, so open has to be called again
				// before any retry.
				communication.disconnect();
				return -1;
			}
			if (communication.recvData(recvBuffer, 5000) == 1 && recvBuffer[0] == ACK)
				return 0;
		}
	}

	/**
	 * Same handshake as login with EOT in place of ENQ: it resends until ACK and returns -1 on
	 * timeout or on a failed send, which also disconnects.
	 */
	public int logout(long timeout) {
		byte[] sendBuffer = new byte[1];
		byte[] recvBuffer = new byte[1];
		sendBuffer[0] = EOT;
		long start = System.currentTimeMillis();
		while (true) {
			if (System.currentTimeMillis() - start >= timeout)
				return -1;
			if (communication.sendData(sendBuffer) != 1) {
				communication.disconnect();
				return -1;
			}
			if (communication.recvData(recvBuffer, 5000) == 1 && recvBuffer[0] == ACK)
				return 0;
		}
	}

	/**
	 * Sends the get-info command and returns the terminal's status byte, or -1 when sending,
	 * receiving or the status tag fails. Hardware version, software version and printer status are
	 * set on res only for tags that are present.
	 */
	public int doGetInfo(ECRCmdGetInfoReq req, ECRCmdGetInfoRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		// The first tag goes at offset 0, so storing the returned value gives the same result as
		// adding it, as the later tag calls do.
		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_GETINFO);
		if (req.isGetPrintStatus()) {
			// The flags tag is written where the command tag ended, and only when printer status
			// was requested.
			offset += ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CMD_FLAGS, ECRTagsConst.cucECR_PRINTER_STATUS_NEEDED);
		}

		// -1 here covers a short send, no reply within 2000 ms, or a reply other than ACK; no
		// retry is made.
		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		// recvResponse returns the payload length. A bare ENQ or EOT from the terminal yields 0 or
		// 1, so the check below catches it.
		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		// Fewer than 4 payload bytes counts as no usable response, so -1 is returned and res is
		// left untouched.
		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			// The status is the first byte of the response tag, sign-extended, so bytes above 0x7F
			// come back as negative values; a missing later tag never changes it.
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// hwVersion
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HWVERSION, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			// Only the first tagLen bytes are decoded, with the default charset.
			res.setHwVersion(new String(outBuffer, 0, tagLen));
		}

		// swVersion
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_SWVERSION, outBuffer, outBuffer.length);

		// outBuffer is reused for every tag, so any bytes past tagLen are left over from an
		// earlier tag and must not be decoded.
		if (tagLen > 0) {
			res.setSwVersion(new String(outBuffer, 0, tagLen));
		}

		// prnStatus
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PRNSTATUS, outBuffer, outBuffer.length);
		// Only a tag of exactly 4 bytes is used. The bytes are combined most significant first and
		// printed as eight lowercase hex digits, e.g. 00 01 02 FF gives 0x000102FF and "000102ff".
		if (tagLen == 4) {
			long prnStatusValue = 0;

			for (int i = 0; i < 4; i++) {
				// Masking with 0xFF keeps a byte such as 0xFF at 255; without it the sign-extended
				// -1 would pull the sum down.
				prnStatusValue = prnStatusValue * 256 + (outBuffer[i] & 0xFF);
			}

			res.setPrnStatus(String.format("%08x", prnStatusValue));
		}

		return resultStatus;
	}

	/**
	 * Asks the terminal about cashback. The amount, currency name and currency code tags are
	 * always sent, and receipt info and the unique transaction ID only when non-empty. The reply
	 * is read with the same tags and in the same order as doSale.
	 */
	public int doGetCashbackAllowed(ECRCmdCashbackAllowedReq req, ECRCmdCashbackAllowedRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_GET_CASHBACK_ALLOWED);
		// Here the cashback amount travels in the AMOUNT tag, whereas doSale gives cashback its
		// own CASHBACK_AMOUNT tag. Strings are encoded with the platform default charset.
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_AMOUNT, req.getCashbackAmount().getBytes(),
				req.getCashbackAmount().getBytes().length);
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRNAME, req.getCurrencyName().getBytes(),
				req.getCurrencyName().getBytes().length);
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRCODE, req.getCurrencyCode().getBytes(),
				req.getCurrencyCode().getBytes().length);

		// An empty optional field is left out entirely rather than sent as a zero-length tag.
		if (req.getAdditionalReceiptInfo().length() > 0) {
			offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_ADD_RCP_INF, req.getAdditionalReceiptInfo().getBytes(),
					req.getAdditionalReceiptInfo().getBytes().length);
		}
		if (req.getTransactionUniqId().length() > 0) {
			offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_UNIQUE_TRANS_ID, req.getTransactionUniqId().getBytes(),
					req.getTransactionUniqId().getBytes().length);
		}

		// The request is only built after every tag has been written, so offset is the full
		// payload length handed to sendCommand.
		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// Терминал ID
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			// A tag whose returned length is 0 or less leaves that res field as it was, so fields
			// the terminal did not send keep their earlier values.
			res.setTerminalId(new String(outBuffer, 0, tagLen));
		}

		// ID Търговец
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_MID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setMerchantId(new String(outBuffer, 0, tagLen));
		}

		// ID Партида
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_BATCHNUMBER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setBatchId(new String(outBuffer, 0, tagLen));
		}

		// Флагове на транзакцията
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TRANSTYPE, outBuffer, outBuffer.length);

		// TRANSTYPE is used only when it is exactly one byte long, and it is turned into an ASCII
		// digit by adding 0x30, e.g. 2 becomes '2' (0x32).
		if (tagLen == 1) {
			res.setTransactionFlags((byte) (outBuffer[0] + 0x30));
		}

		// Дата на плащане
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAYMENTDATE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPaymentDate(new String(outBuffer, 0, tagLen));
		}

		// Одобрена Сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APROVEDAMOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setApprovedAmount(new String(outBuffer, 0, tagLen));
		}

		// Код за отговор от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTRC, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespCode(new String(outBuffer, 0, tagLen));
		}

		// Текст на отговора от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTTEXT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespText(new String(outBuffer, 0, tagLen));
		}

		// STAN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_STAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setStan(new String(outBuffer, 0, tagLen));
		}

		// RRN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RRN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setRrn(new String(outBuffer, 0, tagLen));
		}

		//Код за оторизация
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AUTHCODE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setAuthorizationCode(new String(outBuffer, 0, tagLen));
		}

		// PAN на картата
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPan(new String(outBuffer, 0, tagLen));
		}

		// Име на картодържателя
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CARDHOLDER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCardholderName(new String(outBuffer, 0, tagLen));
		}

		// Име на приложение на EMV
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APP_LABEL, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setEmvApplicationLabel(new String(outBuffer, 0, tagLen));
		}

		// ID на приложение на EMV
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setEmvApplicationId(new String(outBuffer, 0, tagLen));
		}

		// Транзакция
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_UNIQUE_TRANS_ID_RSP, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionUniqId(new String(outBuffer, 0, tagLen));
		}

		//Лимит на сумата за cashback
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CASHBACK_LIMIT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCashbackLimitAmount(new String(outBuffer, 0, tagLen));
		}

		// Флагове на транзакцията
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TRANS_FLAGS, outBuffer, outBuffer.length);

		// A one-byte TRANS_FLAGS tag is stored raw. Because it is read after TRANSTYPE, it
		// overwrites the value set from that tag when both are present.
		if (tagLen == 1) {
			res.setTransactionFlags(outBuffer[0]);
		}

		// Only the status byte is returned; the host response code and text set on res carry the
		// terminal's detail.
		return resultStatus;
	}

	/**
	 * Starts a card sale. The amount, currency name and currency code are always sent; cashback
	 * amount, receipt info and unique transaction ID are sent only when non-empty. The reply fills
	 * res in the same way as the cashback query.
	 */
	public int doSale(ECRCmdSaleReq req, ECRCmdSaleRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_SALECARD);

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_AMOUNT, req.getAmount().getBytes(),
				req.getAmount().getBytes().length);

		// A sale with an empty cashback amount sends no cashback tag at all.
		if (req.getCashbackAmount().length() > 0) {
			offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CASHBACK_AMOUNT, req.getCashbackAmount().getBytes(),
					req.getCashbackAmount().getBytes().length);
		}

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRNAME, req.getCurrencyName().getBytes(),
				req.getCurrencyName().getBytes().length);
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRCODE, req.getCurrencyCode().getBytes(),
				req.getCurrencyCode().getBytes().length);

		if (req.getAdditionalReceiptInfo().length() > 0) {
			offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_ADD_RCP_INF, req.getAdditionalReceiptInfo().getBytes(),
					req.getAdditionalReceiptInfo().getBytes().length);
		}

		if (req.getTransactionUniqId().length() > 0) {
			offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_UNIQUE_TRANS_ID, req.getTransactionUniqId().getBytes(),
					req.getTransactionUniqId().getBytes().length);
		}

		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		// The caller's timeout governs only this wait for the terminal's reply; the ACK for the
		// request has its own 2000 ms limit inside sendCommand.
		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// Терминал ID
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTerminalId(new String(outBuffer, 0, tagLen));
		}

		// ID Търговец
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_MID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setMerchantId(new String(outBuffer, 0, tagLen));
		}

		// ID Партида
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_BATCHNUMBER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setBatchId(new String(outBuffer, 0, tagLen));
		}

		// Флагове на транзакцията
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TRANSTYPE, outBuffer, outBuffer.length);

		// Both this tag and TRANS_FLAGS below call setTransactionFlags, so the order of these two
		// blocks decides which value survives.
		if (tagLen == 1) {
			res.setTransactionFlags((byte) (outBuffer[0] + 0x30));
		}

		// Дата на плащане
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAYMENTDATE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPaymentDate(new String(outBuffer, 0, tagLen));
		}

		// Одобрена Сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APROVEDAMOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setApprovedAmount(new String(outBuffer, 0, tagLen));
		}

		// Код за отговор от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTRC, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespCode(new String(outBuffer, 0, tagLen));
		}

		// Текст на отговора от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTTEXT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespText(new String(outBuffer, 0, tagLen));
		}

		// STAN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_STAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setStan(new String(outBuffer, 0, tagLen));
		}

		// RRN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RRN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setRrn(new String(outBuffer, 0, tagLen));
		}

		//Код за оторизация
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AUTHCODE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setAuthorizationCode(new String(outBuffer, 0, tagLen));
		}

		// PAN на картата
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPan(new String(outBuffer, 0, tagLen));
		}

		// Име на картодържателя
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CARDHOLDER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCardholderName(new String(outBuffer, 0, tagLen));
		}

		// Име на приложение на EMV
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APP_LABEL, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setEmvApplicationLabel(new String(outBuffer, 0, tagLen));
		}

		// ID на приложение на EMV
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setEmvApplicationId(new String(outBuffer, 0, tagLen));
		}

		// Транзакция
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_UNIQUE_TRANS_ID_RSP, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionUniqId(new String(outBuffer, 0, tagLen));
		}

		//Лимит на сумата за cashback
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CASHBACK_LIMIT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCashbackLimitAmount(new String(outBuffer, 0, tagLen));
		}

		// Флагове на транзакцията
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TRANS_FLAGS, outBuffer, outBuffer.length);

		// Raw byte, not converted to a digit as TRANSTYPE is above.
		if (tagLen == 1) {
			res.setTransactionFlags(outBuffer[0]);
		}

		return resultStatus;
	}

	/**
	 * Voids a transaction identified by its amount and receipt ID, both always sent even when
	 * empty. The reply fills fewer fields than a sale: no batch, transaction flags, EMV data,
	 * unique ID or cashback limit.
	 */
	public int doVoid(ECRCmdVoidReq req, ECRCmdVoidRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_VOID_FROM_BATCH);

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_AMOUNT, req.getAmount().getBytes(),
				req.getAmount().getBytes().length);
		// The receipt ID goes in the RCP_BATCH tag.
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_RCP_BATCH, req.getReceiptId().getBytes(),
				req.getReceiptId().getBytes().length);

		// Any failure before the status tag is read returns -1 and leaves res unchanged.
		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// Терминал ID
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTerminalId(new String(outBuffer, 0, tagLen));
		}

		// ID Търговец
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_MID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setMerchantId(new String(outBuffer, 0, tagLen));
		}

		// Дата на плащане
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAYMENTDATE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPaymentDate(new String(outBuffer, 0, tagLen));
		}

		// Одобрена Сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APROVEDAMOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setApprovedAmount(new String(outBuffer, 0, tagLen));
		}

		// Код за отговор от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTRC, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespCode(new String(outBuffer, 0, tagLen));
		}

		// Текст на отговора от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTTEXT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespText(new String(outBuffer, 0, tagLen));
		}

		// STAN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_STAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setStan(new String(outBuffer, 0, tagLen));
		}

		// RRN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RRN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setRrn(new String(outBuffer, 0, tagLen));
		}

		//Код за оторизация
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AUTHCODE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setAuthorizationCode(new String(outBuffer, 0, tagLen));
		}

		// PAN на картата
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPan(new String(outBuffer, 0, tagLen));
		}

		// Име на картодържателя
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CARDHOLDER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCardholderName(new String(outBuffer, 0, tagLen));
		}

		return resultStatus;
	}

	/**
	 * Sends a command tag with no arguments and returns only the status byte; any other tags in
	 * the reply are ignored.
	 */
	public int doRemoveCard(long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_REMOVE_CARD);

		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		// With no response tag the -1 set at the start is returned, the same value as a transport
		// failure.
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		return resultStatus;
	}

	/**
	 * Sends the currency name and code with the send-offline command. It reads back terminal,
	 * merchant, date, host reply, batch and totals tags.
	 */
	public int doSendOffline(ECRCmdSendOfflineReq req, ECRCmdSendOfflineRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_SEND_OFFLINE);

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRNAME, req.getCurrencyName().getBytes(),
				req.getCurrencyName().getBytes().length);
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRCODE, req.getCurrencyCode().getBytes(),
				req.getCurrencyCode().getBytes().length);

		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// Терминал ID
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTerminalId(new String(outBuffer, 0, tagLen));
		}

		// ID Търговец
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_MID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setMerchantId(new String(outBuffer, 0, tagLen));
		}

		// Дата на плащане
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAYMENTDATE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPaymentDate(new String(outBuffer, 0, tagLen));
		}

		// Код за отговор от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTRC, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespCode(new String(outBuffer, 0, tagLen));
		}

		// Текст на отговора от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTTEXT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespText(new String(outBuffer, 0, tagLen));
		}

		// ID Партида
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_BATCHNUMBER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setBatchId(new String(outBuffer, 0, tagLen));
		}

		//Брой транзакции
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TXCOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			// The transaction count and total amount are stored as the strings received, without
			// parsing.
			res.setTransactionCount(new String(outBuffer, 0, tagLen));
		}

		//Общо транзакции сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TXTOTALAMT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionTotalAmount(new String(outBuffer, 0, tagLen));
		}

		return resultStatus;
	}

	/**
	 * Same exchange and fields as doSendOffline apart from the command tag, filling its own result
	 * type.
	 */
	public int doSettlement(ECRCmdSettlementReq req, ECRCmdSettlementRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_SETTLEMENT);

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRNAME, req.getCurrencyName().getBytes(),
				req.getCurrencyName().getBytes().length);
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRCODE, req.getCurrencyCode().getBytes(),
				req.getCurrencyCode().getBytes().length);

		// Like every command here, a rejected or unacknowledged request is not resent.
		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// Терминал ID
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTerminalId(new String(outBuffer, 0, tagLen));
		}

		// ID Търговец
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_MID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setMerchantId(new String(outBuffer, 0, tagLen));
		}

		// Дата на плащане
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAYMENTDATE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPaymentDate(new String(outBuffer, 0, tagLen));
		}

		// Код за отговор от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTRC, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespCode(new String(outBuffer, 0, tagLen));
		}

		// Текст на отговора от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTTEXT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespText(new String(outBuffer, 0, tagLen));
		}

		// ID Партида
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_BATCHNUMBER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setBatchId(new String(outBuffer, 0, tagLen));
		}

		//Брой транзакции
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TXCOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionCount(new String(outBuffer, 0, tagLen));
		}

		//Общо транзакции сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TXTOTALAMT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionTotalAmount(new String(outBuffer, 0, tagLen));
		}

		return resultStatus;
	}

	/**
	 * Sends the currency name and code with the report-init command and reads back only the batch
	 * ID, transaction count and total amount.
	 */
	public int doReportInit(ECRCmdReportInitReq req, ECRCmdReportInitRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_REPORTINIT);

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRNAME, req.getCurrencyName().getBytes(),
				req.getCurrencyName().getBytes().length);
		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_CURRCODE, req.getCurrencyCode().getBytes(),
				req.getCurrencyCode().getBytes().length);

		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		// The status byte is taken before any other tag, so the later fields are filled only when
		// a response tag was found.
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// ID Партида
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_BATCHNUMBER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setBatchId(new String(outBuffer, 0, tagLen));
		}

		//Брой транзакции
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TXCOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionCount(new String(outBuffer, 0, tagLen));
		}

		//Общо транзакции сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TXTOTALAMT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionTotalAmount(new String(outBuffer, 0, tagLen));
		}

		return resultStatus;
	}

	/**
	 * Fetches one record by the index sent in the TXINDEX tag and fills the same fields as a sale.
	 * Unlike doSale, TRANSTYPE and TRANS_FLAGS are accepted at any positive length, and only their
	 * first byte is used.
	 */
	public int doReportRecord(ECRCmdReportRecordReq req, ECRCmdReportRecordRes res, long timeout) {
		byte[] sendBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] outBuffer = new byte[256];

		int offset = 0;
		int resultStatus = -1;

		offset = ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_COMMAND, ECRTagsConst.cucECRTAGCMD_REPORTRECORD);

		offset = offset + ECRTags.setTagFromBuffer(sendBuffer, offset, ECRTagsConst.cusECRTAG_TXINDEX, req.getTransactionId().getBytes(),
				req.getTransactionId().getBytes().length);

		if (sendCommand(sendBuffer, offset) == -1) {
			return resultStatus;
		}

		int readCount = recvResponse(recvBuffer, (short) recvBuffer.length, timeout);

		if (readCount < 4) {
			return resultStatus;
		}

		// status
		int tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RESPONSE, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			resultStatus = outBuffer[0];
		} else {
			return resultStatus;
		}

		// Терминал ID
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TID, outBuffer, outBuffer.length);
		if (tagLen > 0) {
			res.setTerminalId(new String(outBuffer, 0, tagLen));
		}

		// ID Търговец
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_MID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setMerchantId(new String(outBuffer, 0, tagLen));
		}

		// ID Партида
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_BATCHNUMBER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setBatchId(new String(outBuffer, 0, tagLen));
		}

		// Флагове на транзакцията
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TRANSTYPE, outBuffer, outBuffer.length);

		// With a longer tag only the first byte counts, e.g. a tag holding 03 07 gives '3'.
		if (tagLen > 0) {
			res.setTransactionFlags((byte) (outBuffer[0] + 0x30));
		}

		// Дата на плащане
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAYMENTDATE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPaymentDate(new String(outBuffer, 0, tagLen));
		}

		// Одобрена Сума
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APROVEDAMOUNT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setApprovedAmount(new String(outBuffer, 0, tagLen));
		}

		// Код за отговор от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTRC, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespCode(new String(outBuffer, 0, tagLen));
		}

		// Текст на отговора от хоста
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_HOSTTEXT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setHostRespText(new String(outBuffer, 0, tagLen));
		}

		// STAN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_STAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setStan(new String(outBuffer, 0, tagLen));
		}

		// RRN
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_RRN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setRrn(new String(outBuffer, 0, tagLen));
		}

		//Код за оторизация
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AUTHCODE, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setAuthorizationCode(new String(outBuffer, 0, tagLen));
		}

		// PAN на картата
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_PAN, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setPan(new String(outBuffer, 0, tagLen));
		}

		// Име на картодържателя
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CARDHOLDER, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCardholderName(new String(outBuffer, 0, tagLen));
		}

		// Име на приложение на EMV
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_APP_LABEL, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setEmvApplicationLabel(new String(outBuffer, 0, tagLen));
		}

		// ID на приложение на EMV
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_AID, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setEmvApplicationId(new String(outBuffer, 0, tagLen));
		}

		// Транзакция
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_UNIQUE_TRANS_ID_RSP, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setTransactionUniqId(new String(outBuffer, 0, tagLen));
		}

		//Лимит на сумата за cashback
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_CASHBACK_LIMIT, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			res.setCashbackLimitAmount(new String(outBuffer, 0, tagLen));
		}

		// Флагове на транзакцията
		tagLen = ECRTags.getTagFromBuffer(recvBuffer, readCount, ECRTagsConst.cusECRTAG_TRANS_FLAGS, outBuffer, outBuffer.length);

		if (tagLen > 0) {
			// Read after TRANSTYPE, so when both tags are present this raw byte is the value res
			// keeps.
			res.setTransactionFlags(outBuffer[0]);
		}

		return resultStatus;
	}

	/**
	 * Frames dataLen payload bytes and waits up to 2000 ms for a one-byte reply. Returns 0 on ACK
	 * and -1 on a short send, on no reply, or on any other byte including NAK.
	 */
	private int sendCommand(byte[] data, int dataLen) {
		int sendLen = 0;
		// The frame adds six bytes around the payload: STX, two length bytes, ETX and two CRC
		// bytes.
		byte[] sendBuffer = new byte[dataLen + 6];
		byte[] recvBuffer = new byte[1];

		// The CRC covers the payload only, starting from 0, which is the same span and seed
		// calculateCRC uses on received frames.
		int crcResult = CRC.CalculateCRC(0, data, dataLen);

		sendBuffer[0] = STX;
		// The length is written high byte first, e.g. dataLen 300 gives 0x01 then 0x2C; only the
		// low 16 bits of dataLen can be carried.
		sendBuffer[1] = (byte) (dataLen / 256);
		sendBuffer[2] = (byte) (dataLen % 256);
		System.arraycopy(data, 0, sendBuffer, 3, dataLen);
		sendBuffer[dataLen + 3] = ETX;
		// The CRC is also sent high byte first, e.g. 0x1234 as 0x12 then 0x34.
		sendBuffer[dataLen + 4] = (byte) (crcResult / 256);
		sendBuffer[dataLen + 5] = (byte) (crcResult % 256);

		sendLen = communication.sendData(sendBuffer);
		// A partial send is treated as failure; the rest of the frame is not sent.
		if (sendLen != sendBuffer.length) {
			return -1;
		}

		// This ACK wait is fixed and does not depend on the caller's timeout.
		int resultLen = communication.recvData(recvBuffer, 2000);

		if (resultLen != 1) {
			return -1;
		}

		if (recvBuffer[0] != ACK) {
			return -1;
		}

		return 0;
	}

	/**
	 * Reads until a complete, checked frame arrives or timeout ms pass, and returns the payload
	 * length copied to recvData. Returns -1 on a link error, a failed ACK or NAK send, or a
	 * payload too long for recvData. A bare ENQ or EOT is acknowledged and ends the call with 0 or
	 * 1.
	 */
	private int recvResponse(byte[] recvData, short recvDataMaxLen, long timeout) {
		int receivedLen = 0;

		// recvBuffer gathers the raw frame across reads; tempRecvBuffer holds a single read.
		byte[] recvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];
		byte[] tempRecvBuffer = new byte[ECRProtocolConst.BUFFER_SIZE];

		// dataLen counts raw frame bytes gathered so far. 0 means no frame has started, so the
		// next read is searched for STX.
		int dataLen = 0;

		long start = System.currentTimeMillis();
		while (true) {
			// Time is checked only between reads, and each read passes a 1000 ms wait to the link.
			if (System.currentTimeMillis() - start >= timeout)
				break;

			receivedLen = communication.recvData(tempRecvBuffer, 1000);

			// An empty read sleeps 10 ms before polling again, so the loop does not spin.
			if (receivedLen == 0) {
				sleep(10);
				continue;
			} else if (receivedLen < 0) {
				// A negative count from the link ends the call at once, without sending NAK.
				return -1;
			} else if (receivedLen > 0) {
				// Only the bytes read this time are searched. A read that continues a started
				// frame is taken from its first byte.
				int offset = dataLen > 0 ? 0 : findByte(tempRecvBuffer, receivedLen, (byte) STX);
				// The read holds no STX outside a frame. ENQ and EOT are answered with ACK and end
				// the call; anything else is answered with NAK and dropped.
				if (offset == -1) {
					// не е пакет с данни
					offset = findByte(tempRecvBuffer, receivedLen, (byte) ENQ);
					if (offset != -1) {
						// ENQ at index 0 leaves dataLen at 0, while ENQ found later in the read
						// sets it to 1. Either way callers see fewer than 4 bytes.
						if (offset != 0) {
							// не е първия байт
							recvData[0] = ENQ;
							dataLen = 1;
						}
						// STX не е открит
						// --- Изпращане на ACK --- //
						if (!sendACK()) {
							return -1;
						}
						// --- Край на Изпращане на ACK --- //
						break;
					}
					// EOT is checked only when the same read held no ENQ, and it is handled the
					// same way.
					offset = findByte(tempRecvBuffer, receivedLen, (byte) EOT);
					if (offset != -1) {
						if (offset != 0) {
							// не е първия байт
							recvData[0] = EOT;
							dataLen = 1;
						}
						// --- Изпращане на ACK --- //
						if (!sendACK()) {
							return -1;
						}
						// --- Край на Изпращане на ACK --- //
						break;
					}

					// --- Изпращане на NAK --- //
					if (!sendNAK()) {
						return -1;
					}
					// --- Край Изпращане на NAK --- //

					// натрупаните данни се изчистват
					dataLen = 0;

				} else {
					// The bytes from offset on must fit in the space left in recvBuffer. If they
					// do not, everything gathered so far is dropped with a NAK and collection
					// restarts.
					if (receivedLen - offset > recvBuffer.length - dataLen) {
						// данните надхвърлят размера на буфера
						Log.d(LOG_PREFIX, "recvResponse() -> Frame too long, send NAK");

						// --- Изпращане на NAK --- //
						if (!sendNAK()) {
							Log.d(LOG_PREFIX, "recvResponse() -> Send NAK fail");
							return -1;
						}
						// --- Край Изпращане на NAK --- //

						// натрупаните данни се изчистват
						dataLen = 0;
						continue;
					}
					// Bytes are appended from the STX position on. A read with none of STX, ENQ or
					// EOT while no frame is in progress is NAKed. Once a frame has started, later
					// reads are appended whole.
					System.arraycopy(tempRecvBuffer, offset, recvBuffer, dataLen, receivedLen - offset);
					// Once more than three bytes are held, the declared length is known. The frame
					// is complete when dataLen minus the six framing bytes reaches it, e.g. a
					// declared length of 10 needs 16 bytes. ETX must then sit third from the end,
					// so any bytes received past the CRC make that check fail and the frame is
					// NAKed.
					dataLen = dataLen + receivedLen - offset;
					// STX е открит
					// проверка за достигане на минималната дължина
					if (dataLen > 3) {
						// Минималният пакет е получен

						// проверка за достигане на очакваната дължина
						if ((dataLen - 6) >= ((recvBuffer[1] & 0xFF) * 256 + (recvBuffer[2] & 0xFF))) {
							// Очакваната дължина е получена

							if (recvBuffer[dataLen - 3] != ETX) {
								// ETX не е на очакваната позиция
								Log.d(LOG_PREFIX, "recvResponse() -> Missing EOT, send NAK");

								// --- Изпращане на NAK --- //
								if (!sendNAK()) {
									Log.d(LOG_PREFIX, "recvResponse() -> Send NAK fail");
									return -1;
								}
								// --- Край Изпращане на NAK --- //

								dataLen = 0;
								// Collection restarts from an empty buffer, so the next read must
								// carry a new STX.
								continue;
							}

							// Computed over the payload between the length bytes and ETX, the same
							// span sendCommand covers.
							int crcResult = calculateCRC(recvBuffer, dataLen);
							// The received CRC takes the last byte as the high byte and the one
							// before it as the low byte, e.g. trailing bytes 0x12 0x34 give
							// 0x3412.
							int pHash = (recvBuffer[dataLen - 1] & 0xFF) * 256 + (recvBuffer[dataLen - 2] & 0xFF);

							// On a match the frame is accepted: the ACK goes out before the
							// payload is copied.
							if (crcResult == pHash) {
								// CRC проверката Ok
								Log.d(LOG_PREFIX, "recvResponse() -> CRC good, send ACK");

								// --- Изпращане на ACK --- //
								if (!sendACK()) {
									Log.d(LOG_PREFIX, "recvResponse() -> Send ACK fail");
									return -1;
								}
								// --- Край Изпращане на ACK --- //

								// записване на данните за връщане на тези извън метода
								dataLen = dataLen - 6;
								// The payload is the frame less six framing bytes and must fit
								// both the stated maximum and the array; the terminal has already
								// been ACKed when this check fails.
								if (dataLen > recvDataMaxLen || dataLen > recvData.length) {
									Log.d(LOG_PREFIX, "recvResponse() -> Response too long");
									return -1;
								}
								// The payload starts at index 3, just after STX and the two length
								// bytes.
								System.arraycopy(recvBuffer, 3, recvData, 0, dataLen);

							} else {
								// CRC проверката не е Ok
								Log.d(LOG_PREFIX, "recvResponse() -> CRC fail, send NAK");

								// --- Изпращане на NAK --- //
								if (!sendNAK()) {
									Log.d(LOG_PREFIX, "recvResponse() -> Send NAK fail");
									return -1;
								}
								// --- Край Изпращане на NAK --- //

								dataLen = 0;
								// A bad CRC drops the frame after a NAK, and the loop keeps
								// reading for a new frame within the same timeout.
								continue;
							}

							// Only a frame that passed both the ETX and the CRC checks reaches
							// this break.
							break;
						}
					}

				}
			}

		}

		// Reached after a good frame, after an ENQ or EOT, or when the time runs out.
		return dataLen;
	}

	/**
	 * Returns the index of the first match among the first len bytes, or -1 when there is none.
	 */
	private int findByte(byte[] array, int len, byte lookFor) {
		// Only the first len bytes are scanned, because the buffer is reused between reads and
		// holds stale bytes past len.
		for (int i = 0; i < len; i++) {
			if (array[i] == lookFor) {
				return i;
			}
		}

		return -1;
	}

	private int calculateCRC(byte[] recvBuffer, int recvBufferLen) {
		int result = 0;

		byte[] pCommand = new byte[ECRProtocolConst.BUFFER_SIZE];
		// The caller passes the whole raw frame. Taking away six leaves the payload between the
		// three header bytes and the ETX plus two CRC bytes, so the length passed must be at least
		// 6.
		int commandLen = recvBufferLen - 6;

		// Copying to a fresh array lets CRC.CalculateCRC start at index 0, as it does in
		// sendCommand.
		System.arraycopy(recvBuffer, 3, pCommand, 0, commandLen);

		result = CRC.CalculateCRC(0, pCommand, commandLen);

		return result;
	}

	/**
	 * Returns true only when the link reports exactly one byte sent.
	 */
	private boolean sendACK() {
		byte[] sendBuffer = new byte[1];

		sendBuffer[0] = ACK;
		int sendACKLen = communication.sendData(sendBuffer);
		if (sendACKLen != sendBuffer.length) {
			return false;
		}

		return true;
	}

	/**
	 * Same as sendACK, but sends the NAK byte.
	 */
	private boolean sendNAK() {
		byte[] sendBuffer = new byte[1];

		sendBuffer[0] = NAK;
		int sendACKLen = communication.sendData(sendBuffer);
		if (sendACKLen != sendBuffer.length) {
			return false;
		}

		return true;
	}

	/**
	 * Any exception from Thread.sleep, an interrupt included, is ignored, so the receive loop
	 * simply carries on.
	 */
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}

	}
}

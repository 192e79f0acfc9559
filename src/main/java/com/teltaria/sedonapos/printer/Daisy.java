/*
 * Drives a fiscal printer over a caller-supplied input and output stream pair, using framed
 * request and reply messages. Each command goes through write, which builds a frame with a
 * sequence number and an ASCII-digit checksum, sends it, and wakes a background reader thread. It
 * then blocks on a shared monitor until that reader has parsed the reply or the read timeout has
 * passed. The reader stores the reply data and six status bytes in volatile fields, so the status
 * methods and the error and warning texts always describe the most recent reply. The receipt,
 * report and configuration methods turn their arguments into payload strings and report success as
 * a non-null reply; several of them only set lastError and return false or null.
 */
package com.teltaria.sedonapos.printer;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.MonochromeBmp;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one reader thread in readerThread, created by the first readData call, and shares reply
 * state with it through the volatile fields below.
 */
public class Daisy implements FiscalPrinter
{
	/**
	 * Supplies the read timeout, printer type and default barcode type, and is told to treat the
	 * printer as disconnected after I/O failures and after a logo upload.
	 */
	private final FiscalPrinterController printerController;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	/**
	 * Milliseconds: the controller's value is multiplied by 1000, so 5 gives 5000. A value of 0
	 * makes Object.wait block until notified.
	 */
	private final int readTimeout;
	/**
	 * Filled lazily by getErrorsMap on its first call.
	 */
	private SparseIntArray errorsMap;

	private Thread readerThread = null;
	/**
	 * mOpen keeps the reader loop alive. mActive tells the reader that a reply is expected and
	 * should be consumed.
	 */
	private volatile boolean mOpen = false;
	private volatile boolean mActive = false;

	/**
	 * These fields are written by the reader thread and read by the caller of write after wait
	 * returns, which is why they are volatile.
	 */
	private volatile boolean error = false;
	private volatile String lastError;
	private volatile byte[] receivedData = new byte[0];
	/**
	 * Starts as six zero bytes, so every bit-based status check reads false before the first
	 * reply. Each checksum-valid reply with the matching sequence number replaces the array.
	 */
	private volatile byte[] statusBytes = new byte[6];
	private volatile boolean timedOut;

	private final Object waitCondition = new Object();
	/**
	 * Sequence number for frames. It starts at 31, so the first write sends 32, and write keeps it
	 * in the range 32 to 255.
	 */
	private final AtomicInteger counter = new AtomicInteger(31);

	/**
	 * Command byte values placed after the sequence byte in each frame. The values cast from hex
	 * are negative as Java bytes, but the checksum adds them as unsigned values.
	 */
	private final static byte CMD_OPEN_FISCAL = 48;
	private final static byte CMD_PRINT_FISCAL_ITEM = (byte)0x8a;
	private final static byte CMD_FISCAL_PAY = 53;
	private final static byte CMD_FISCAL_CLOSE = 56;
	private final static byte CMD_PRINT_FISCAL_TEXT = 54;
	private final static byte CMD_CANCEL_RECEIPT = (byte)0x82;
	private final static byte CMD_STATUS = 74;
	private final static byte CMD_OPEN_NON_FISCAL = 38;
	private final static byte CMD_PRINT_NON_FISCAL_TEXT = 42;
	private final static byte CMD_END_NON_FISCAL = 39;
	private final static byte CMD_PRINT_CIF = 57;
	private final static byte CMD_SET_DATETIME = 61;
	private final static byte CMD_GET_DATETIME = 62;
	private final static byte CMD_SET_TAX_RATES = 96;
	private final static byte CMD_GET_TAX_RATES = 97;
	private final static byte CMD_SET_FISCAL_CODE = 98;
	private final static byte CMD_GET_FISCAL_CODE = 99;
	private final static byte CMD_SET_SERIAL = 91;
	private final static byte CMD_DEVICE_INFO = 90;
	private final static byte CMD_FM_REPORT_DATE = 94;
	private final static byte CMD_PRINT_DIAGNOSTIC = 71;
	private final static byte CMD_ADD_EXTRACT_MONETARY = 70;
	private final static byte CMD_DAY_INFO = 110;
	private final static byte CMD_FINAL_DOC_NR = 113;
	private final static byte CMD_OPERATOR_INFO = 112;
	private final static byte CMD_Z_REPORT = 69;
	private final static byte CMD_ADVANCE_PAPER = 44;
	private final static byte CMD_CUT_PAPER = 45;
	private final static byte CMD_SET_TEXT_FIELD = (byte)0x95;
	private final static byte CMD_PRINT_BARCODE = 84;
	private final static byte CMD_SET_LOGO = 115;


	/**
	 * Control bytes that delimit frames and that the reader reacts to.
	 */
	private final static byte RECEIVE_ENQ = 0x5;
	private final static byte RECEIVE_SOH = 0x1;
	private final static byte RECEIVE_ETX = 0x3;
	private final static byte RECEIVE_TAB = 0x9;
	private final static byte RECEIVE_SER = 0x18;
	private final static byte RECEIVE_EOT = 0x4;
	private final static byte RECEIVE_NAK = 0x15;
	private final static byte RECEIVE_SYN = 0x16;


	/**
	 * Only stores the streams and converts the timeout. No thread starts until start or the first
	 * write calls readData.
	 */
	public Daisy(final FiscalPrinterController printerController, InputStream inputStream, OutputStream outputStream)
	{
		this.printerController = printerController;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.readTimeout = printerController.getReadTimeout()*1000;
	}

	/**
	 * Builds the map from printer error codes to string resources on first use. Keys are appended
	 * in ascending order, which SparseIntArray.append handles without re-sorting.
	 */
	private SparseIntArray getErrorsMap()
	{
		if (errorsMap == null)
		{
			errorsMap = new SparseIntArray();
			errorsMap.append(3, R.string.printer_daisy_err3);
			errorsMap.append(4, R.string.printer_daisy_err4);
			errorsMap.append(5, R.string.printer_daisy_err5);
			errorsMap.append(6, R.string.printer_daisy_err6);
			errorsMap.append(7, R.string.printer_daisy_err7);
			errorsMap.append(11, R.string.printer_daisy_err11);
			errorsMap.append(14, R.string.printer_daisy_err14);
			errorsMap.append(15, R.string.printer_daisy_err15);
			errorsMap.append(16, R.string.printer_daisy_err16);
			errorsMap.append(19, R.string.printer_daisy_err19);
			errorsMap.append(20, R.string.printer_daisy_err20);
			errorsMap.append(21, R.string.printer_daisy_err21);
			errorsMap.append(22, R.string.printer_daisy_err22);
			errorsMap.append(23, R.string.printer_daisy_err23);
			errorsMap.append(24, R.string.printer_daisy_err24);
			errorsMap.append(25, R.string.printer_daisy_err25);
			errorsMap.append(26, R.string.printer_daisy_err26);
			errorsMap.append(27, R.string.printer_daisy_err27);
			errorsMap.append(29, R.string.printer_daisy_err29);
			errorsMap.append(30, R.string.printer_daisy_err30);
			errorsMap.append(38, R.string.printer_daisy_err38);
			errorsMap.append(39, R.string.printer_daisy_err39);
			errorsMap.append(41, R.string.printer_daisy_err41);
			errorsMap.append(42, R.string.printer_daisy_err42);
			errorsMap.append(43, R.string.printer_daisy_err43);
			errorsMap.append(44, R.string.printer_daisy_err44);
			errorsMap.append(45, R.string.printer_daisy_err45);
			errorsMap.append(70, R.string.printer_daisy_err70);
			errorsMap.append(72, R.string.printer_daisy_err72);
			errorsMap.append(81, R.string.printer_daisy_err81);
			errorsMap.append(82, R.string.printer_daisy_err82);
			errorsMap.append(83, R.string.printer_daisy_err83);
			errorsMap.append(84, R.string.printer_daisy_err84);
			errorsMap.append(91, R.string.printer_daisy_err91);
			errorsMap.append(92, R.string.printer_daisy_err92);
			errorsMap.append(93, R.string.printer_daisy_err93);
			errorsMap.append(97, R.string.printer_daisy_err97);
			errorsMap.append(98, R.string.printer_daisy_err98);
			errorsMap.append(108, R.string.printer_daisy_err108);
			errorsMap.append(123, R.string.printer_daisy_err123);
			errorsMap.append(124, R.string.printer_daisy_err124);
			errorsMap.append(125, R.string.printer_daisy_err125);
			errorsMap.append(126, R.string.printer_daisy_err126);
		}
		return errorsMap;
	}

	/**
	 * Sends one command and returns the reply data decoded as UTF-8. It returns null when the
	 * reader reported an error, the wait timed out, or writing failed; lastError then holds the
	 * reason.
	 */
	public String write(byte command, String payload)
	{
		// Payloads are cut to 200 characters; the encoded size is limited again below.
		if (payload.length() > 200)
			payload = payload.substring(0, 200);

		// The counter is incremented before use. When it passes 255 it restarts at 32, so 255 is
		// followed by 256, which is reset to 32.
		int tmp_counter = counter.addAndGet(1);

		if (tmp_counter > 255)
		{
			counter.set(32);
			tmp_counter = 32;
		}

		try
		{
			// The lock is held from sending the frame until wait() releases it, and the reader
			// thread calls notifyAll inside the same lock. So the reader cannot finish and call
			// notifyAll before this thread is waiting. Moving the write or readData out of this
			// block would allow a lost notification.
			synchronized (waitCondition)
			{
				// frame: SOH, length, sequence, command, data, ENQ, checksum, ETX
				final ByteArrayList arrayList = new ByteArrayList();
				// SOH itself is not counted in the checksum; only the bytes after it are.
				arrayList.add(RECEIVE_SOH);

				// The length byte is the encoded payload size plus 36. The payload is shortened until
				// it encodes to at most 200 bytes, so it stays at or below 236 and the cast to byte
				// does not wrap.
				byte[] data = payload.getBytes("UTF-8");
				while (data.length > 200)
				{
					payload = payload.substring(0, payload.length()-1);
					data = payload.getBytes("UTF-8");
				}
				// For example, a 3-byte payload such as "1,2" gives a length byte of 39.
				int length = data.length+36;
				arrayList.add((byte)length);
				arrayList.add((byte)tmp_counter);
				arrayList.add(command);

				arrayList.addAll(data);
				arrayList.add(RECEIVE_ENQ);

				// Sums the unsigned length, sequence and command bytes, plus 5 for the ENQ byte
				// that follows the data, and then every data byte. With an empty payload, command
				// 74 and sequence 32, this gives 36+32+5+74 = 147 (0x93), which is encoded as the
				// bytes '0','0','9','3'.
				int briefChecksum = length+tmp_counter+5+TeltariaPosApp.byteToUnsignedInt(command);

				for (byte b : data)
					briefChecksum += TeltariaPosApp.byteToUnsignedInt(b);

				final byte[] crc = getCrcFromCheckSum(briefChecksum);

				arrayList.addAll(crc);
				arrayList.add(RECEIVE_ETX);

				// The whole frame goes out in a single write call.
				outputStream.write(arrayList.getContents());

				// Sets mActive so the reader starts consuming a reply, and creates the reader if
				// none exists yet.
				readData(true);

				// Returns either when the reader calls notifyAll or when readTimeout expires. The
				// reader sets timedOut to true before reading and to false only after finishing,
				// so a wait that ends by timeout leaves it true.
				waitCondition.wait(readTimeout);

				if (timedOut)
				{
					error = true;
					lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_read_timeout);
				}

				// The error flag and receivedData were set by the reader for this reply, or by the
				// timeout branch just above.
				return !error ? new String(receivedData, "UTF-8") : null;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			error = true;
			lastError = e.getMessage();
			printerController.setPrinterDisconnected();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			error = true;
			lastError = e.getMessage();
			printerController.setPrinterDisconnected();
		}

		return null;
	}

	/**
	 * Sets mActive on every call, but creates the reader thread only when readerThread is null.
	 * The field is cleared again when the loop ends after stop.
	 */
	private void readData(final boolean responseExpected)
	{
		mActive = responseExpected;

		if (readerThread == null)
		{
			mOpen = true;

			readerThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Reads up to 64 bytes per call. A reply may span several reads, and the
					// parser state below carries over between them.
					final byte[] rawBuffer = new byte[64];
					final ByteArrayList buffer = new ByteArrayList();
					int numBytes;

					boolean readBytes = false;
					// Index within buffer of the EOT byte, which separates the reply data from the
					// six status bytes.
					int eotIndex = -1;

					// Loops while the connection is open. Work happens only while mActive is true.
					while (mOpen)
					{
						if (mActive)
						{
							// Each expected reply starts with an empty buffer.
							buffer.clear();
							// Set before reading and cleared once the reply or failure has
							// been handled.
							timedOut = true;

							{
								readBytes = true;
								// receivedCheckSum becomes non-null once ENQ has been seen.
								// checkSumByteCount is -1 until SOH has been seen and counts
								// checksum bytes after that.
								byte[] receivedCheckSum = null;
								int checkSumByteCount = -1;

								while (readBytes)
								{
									try
									{
										// Blocks until bytes arrive. The writer gives up after
										// readTimeout even if this call never returns.
										numBytes = inputStream.read(rawBuffer, 0, 64);

										// End of stream goes through the IOException handler
										// below, so the reply ends with an error.
										if (numBytes == -1) throw new IOException("The end of the stream is reached");

										for (int i=0; i<numBytes; i++)
										{
											byte number = rawBuffer[i];

											// After SOH every byte is handled here. SOH itself is
											// not buffered, so index 0 is the length byte and
											// index 1 is the sequence byte.
											if (checkSumByteCount > -1)
											{
												if (receivedCheckSum != null)
												{
													// the four bytes after ENQ are the checksum and are not part of the summed data
													if (checkSumByteCount < 4)
													{
														receivedCheckSum[checkSumByteCount++] = number;
														continue;
													}

													// A frame is complete only at ETX after exactly four
													// checksum bytes.
													if (number == RECEIVE_ETX)
													{
														// Packs the four received ASCII digit bytes into one
														// int. The local sum is packed the same way, so the
														// comparison is byte by byte on the digit
														// characters, for example '0','0','9','3' on both
														// sides.
														final int receivedControlSum = (receivedCheckSum[0] << 24) + (receivedCheckSum[1] << 16) + (receivedCheckSum[2] << 8) + receivedCheckSum[3];
														final byte[] array = buffer.getContents();

														int controlSum = 0;

														// The buffer runs from the length byte through ENQ,
														// because ENQ was buffered when it arrived. This
														// mirrors the +5 added on the sending side.
														for (byte b : array)
															controlSum += TeltariaPosApp.byteToUnsignedInt(b);

														byte[] crc = getCrcFromCheckSum(controlSum);
														controlSum = (crc[0] << 24) + (crc[1] << 16) + (crc[2] << 8) + crc[3];

														if (controlSum == receivedControlSum)
														{
															// A checksum-valid frame without EOT has no status
															// block and is rejected.
															if (eotIndex < 0)
															{
																lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_invalid_response_length);
																error = true;
															}
															else if (array[1] == counter.byteValue())
															{
																// Data is the slice from index 3 up to just before
																// EOT. Status is the six bytes after EOT; these are
																// the bytes the status methods test.
																receivedData = buffer.getContents(3, eotIndex - 3);
																statusBytes = buffer.getContents(eotIndex+1, 6);
																error = false;
															}
															else
															{
																lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_nak_received);
																error = true;
															}
														}
														else
														{
															lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_invalid_response_crc);
															error = true;
														}

														// Ends this reply. The break leaves the byte loop,
														// so any bytes after ETX in the same read are
														// dropped.
														receivedCheckSum = null;
														readBytes = false;
														break;
													}
												}

												// ENQ switches to collecting the four checksum bytes
												// that follow it.
												if (number == RECEIVE_ENQ)
													receivedCheckSum = new byte[4];

												buffer.add(number);

												if (number == RECEIVE_EOT)
													eotIndex = buffer.size()-1;
											}
											else if (number == RECEIVE_SOH)
												checkSumByteCount = 0;
											else if (number == RECEIVE_SYN)
												continue;
											else if (number == RECEIVE_NAK)
											{
												lastError = TeltariaPosApp.getContext().getString(R.string.fmp10_nak_received);
												// receivedData holds the NAK byte, but write still
												// returns null because error is set.
												receivedData = new byte[]{ RECEIVE_NAK };
												error = true;
												readBytes = false;
												break;
											}

										}

									}
									catch (IOException e)
									{
										e.printStackTrace();
										lastError = e.getMessage();
										error = true;
										readBytes = false;
									}
								}

								// mActive and timedOut are cleared before the notification, so the
								// woken writer sees the reply as finished and not as timed out.
								mActive = false;
								timedOut = false;
								synchronized (waitCondition)
								{
									waitCondition.notifyAll();
								}
							}
						}
					}

					// Allows a later readData call to start a fresh reader after stop.
					readerThread = null;
				}
			});
			readerThread.start();
		}

	}

	/**
	 * Creates the reader in its idle state. It always returns true.
	 */
	public boolean start()
	{
		readData(false);
		return true;
	}

	/**
	 * The reader leaves its loop at its next check of mOpen. If it is blocked in read, it stays
	 * there until that read returns.
	 */
	public void stop()
	{
		mOpen = false;
		mActive = false;
	}

	/**
	 * When any error has been recorded, returns the status-bit text with the receipt warnings
	 * included, not lastError itself.
	 */
	public String getUserErrorMessage()
	{
		return lastError == null ? null : getErrorFromStatus(true);
	}

	public String getLastErrorMessage()
	{
		return lastError;
	}

	/**
	 * Decodes with the platform default charset, while write decodes with UTF-8.
	 */
	public String getLastData()
	{
		return new String(receivedData);
	}

	public String getErrorFromStatus()
	{
		return getErrorFromStatus(false);
	}


	/**
	 * Appends one newline-terminated line for each flag set in the last status bytes. It returns
	 * an empty string when none is set. Receipt-open warnings are included only on request.
	 */
	public String getErrorFromStatus(boolean includeWarnings4Receipt)
	{
		final StringBuilder sb = new StringBuilder();

		if (statusLowBattery())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_24_hours));
			sb.append('\n');
		}

		if (includeWarnings4Receipt)
		{
			if (statusFiscalReceiptOpened())
			{
				sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_fiscal_ticket_opened));
				sb.append('\n');
			}

			if (statusNonFiscalReceiptOpened())
			{
				sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_nonfiscal_ticket_opened));
				sb.append('\n');
			}
		}

		if (statusGeneralErrorType1())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_generala));
			sb.append('\n');
		}

		if (statusGeneralErrorType2())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_generala_memorie_fiscala));
			sb.append('\n');
		}

		if (statusRamCleared())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_ram_reset));
			sb.append('\n');
		}

		if (statusCommandNotAllowed())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_comanda_nu_este_acceptata));
			sb.append('\n');
		}

		if (statusFieldOverflow())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_overflow));
			sb.append('\n');
		}

		if (statusFiscalMemoryFull())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_memorie_fiscala_plina));
			sb.append('\n');
		}

		if (statusFiscalMemoryReadError())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_citire_memorie_fiscala));
			sb.append('\n');
		}

		if (statusFiscalMemoryReadOnly())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_memorie_fiscala_read_only));
			sb.append('\n');
		}

		if (statusFiscalMemoryWriteError())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_scriere_memorie_fiscala));
			sb.append('\n');
		}

		if (statusInvalidCommand())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_comanda_invalida));
			sb.append('\n');
		}

		if (statusOutOfPaper())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_lipsa_hartie));
			sb.append('\n');
		}

		if (statusPrinterClockNotSet())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.controller_warning_ceas_nesetat));
			sb.append('\n');
		}

		if (statusPrintingHeadFailure())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_mecanism_printare));
			sb.append('\n');
		}

		if (statusRamError())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_ram));
			sb.append('\n');
		}

		if (statusSyntaxError())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_sintaxa));
			sb.append('\n');
		}

		if (statusTransparentDisplayMode())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_status_transparent_display_mode));
			sb.append('\n');
		}

		return sb.toString();
	}

	/**
	 * The title line is prepended only when at least one warning line was added; otherwise the
	 * result is an empty string.
	 */
	public String getWarningFromStatus()
	{
		final StringBuilder sb = new StringBuilder();

		if (statusFiscalMemoryNearEnd())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_memory_almost_full));
			sb.append('\n');
		}

		if (statusEKLNearEnd())
		{
			sb.append(TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_ekl_almost_full));
			sb.append('\n');
		}

		if (sb.length() != 0) sb.insert(0, TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_warning_title) + "\n");

		return sb.toString();
	}

	/**
	 * Each check tests one bit of the status bytes from the last reply. Bytes 0, 1, 2, 4 and 5 are
	 * consulted here.
	 */
	public boolean statusSyntaxError()
	{
		return (statusBytes[0] & 0x01) != 0;
	}

	public boolean statusInvalidCommand()
	{
		return (statusBytes[0] & 0x02) != 0;
	}

	public boolean statusPrinterClockNotSet()
	{
		return (statusBytes[0] & 0x04) != 0;
	}

	public boolean statusRamCleared()
	{
		return (statusBytes[1] & 0x04) != 0;
	}

	public boolean statusCommandNotAllowed()
	{
		return (statusBytes[1] & 0x02) != 0;
	}

	public boolean statusFieldOverflow()
	{
		// Overflow is reported from either of two bits: bit 0 of byte 5 or bit 0 of byte 1.
		return ((statusBytes[5] & 0x01) != 0) || ((statusBytes[1] & 0x01) != 0);
	}

	public boolean statusNonFiscalReceiptOpened()
	{
		return (statusBytes[2] & 0x20) != 0;
	}

	public boolean statusFiscalReceiptOpened()
	{
		return (statusBytes[2] & 0x08) != 0;
	}

	public boolean statusOutOfPaper()
	{
		return (statusBytes[2] & 0x01) != 0;
	}

	public boolean statusFiscalMemoryFull()
	{
		return (statusBytes[4] & 0x10) != 0;
	}

	public boolean statusFiscalMemoryNearEnd()
	{
		return (statusBytes[4] & 0x08) != 0;
	}

	public boolean statusFiscalMemoryWriteError()
	{
		return (statusBytes[4] & 0x01) != 0;
	}

	public boolean statusFiscalMemoryReadError()
	{
		return (statusBytes[4] & 0x04) != 0;
	}

	public boolean statusFiscalMemoryReadOnly()
	{
		return false;
	}

	public boolean statusPrinterFiscalized()
	{
		return true;
	}

	public boolean statusSerialNumberSet()
	{
		return true;
	}

	public boolean statusFMNumberSet()
	{
		return true;
	}

	public boolean statusTaxRatesOk()
	{
		return true;
	}

	public boolean statusLowBattery()
	{
		return false;
	}
	public boolean statusRotatedReceiptOpened()
	{
		return false;
	}
	public boolean statusEndOfEKL()
	{
		return false;
	}
	public boolean statusEKLNotEmpty()
	{
		return false;
	}
	public boolean statusEKLNearEnd()
	{
		return false;
	}
	public boolean statusFiscalMemoryFormated()
	{
		return true;
	}
	public boolean statusTransparentDisplayMode()
	{
		return false;
	}
	public boolean statusGeneralErrorType1()
	{
		return false;
	}
	public boolean statusGeneralErrorType2()
	{
		return false;
	}
	public boolean statusEKLPrinted()
	{
		return true;
	}
	public boolean statusRamError()
	{
		return false;
	}
	public boolean statusPrintingHeadFailure()
	{
		return false;
	}

	/**
	 * Refuses based on the status of the previous reply, without asking the printer again. The
	 * payload is the two values joined by a comma, so "123" and "1" give "123,1". operatorName and
	 * pccNr are not sent.
	 */
	public boolean openFiscal(String cuiNr, String operator, String operatorName, String pccNr)
	{
		if (statusFiscalReceiptOpened() || statusNonFiscalReceiptOpened())
			return false;

		return write(CMD_OPEN_FISCAL, String.format("%s,%s", cuiNr, operator)) != null;
	}

	/**
	 * Prints the item name first as fiscal text, with newlines removed and cut to 22 characters;
	 * the result of that print is ignored. It then sends the item line.
	 */
	public boolean printFiscalItem(String itemName, String itemCode, BigDecimal quantity, BigDecimal itemPrice, String tax, BigDecimal discountOrSurchargePercentage, BigDecimal discountOrSurchargeAmount, int godNumber, String pluNumber, final BonProdus bonProdus)
	{
		String itemNameAux = itemName.replace("\n", "");
		if (itemNameAux.length() > 22) itemNameAux = itemNameAux.substring(0, 22);
		printFiscalText(itemNameAux, false);

		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("0.00", otherSymbols);
		final DecimalFormat quantityFormatter = new DecimalFormat("0.000", otherSymbols);

		// Amount mode applies only when no percentage is given and the amount is nonzero. A
		// percentage therefore takes precedence.
		boolean discountOrSurchargeAmountFlag = discountOrSurchargePercentage == null && discountOrSurchargeAmount != null && discountOrSurchargeAmount.compareTo(BigDecimal.ZERO) != 0;

		return write(CMD_PRINT_FISCAL_ITEM, String.format("+%s*%s%s@%s%s", tax, quantityFormatter.format(quantity), !discountOrSurchargeAmountFlag && (discountOrSurchargePercentage != null && discountOrSurchargePercentage.compareTo(BigDecimal.ZERO) != 0) ? String.format(",%s", formatter.format(discountOrSurchargePercentage)) : "",  formatter.format(itemPrice).replace(",", ""), discountOrSurchargeAmountFlag ? String.format("$%s", formatter.format(discountOrSurchargeAmount)).replace(",", "") : "")) != null;
	}

	/**
	 * A zero amount sends an empty payload. Otherwise payment "P" with 25 gives "\tP,25.00".
	 */
	public boolean printFiscalPayment(String payment, BigDecimal paidAmount, final BonPlata bonPlata)
	{
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("0.00", otherSymbols);
		return null != write(CMD_FISCAL_PAY, paidAmount.compareTo(BigDecimal.ZERO) != 0 ? String.format("\t%s,%s", payment, formatter.format(paidAmount).replace(",", "")) : "");
	}

	@Override
	public boolean eraseElectronicJournal()
	{
		return false;
	}

	/**
	 * When the receipt has a non-empty beneficiary code, it is printed first. A failure there
	 * returns false before the close command is sent.
	 */
	@Override
	public boolean closeFiscal(final Bon bon)
	{
		if (bon != null)
		{
			final String cif = bon.getCui_beneficar();
			if (cif != null && cif.length()>0 && write(CMD_PRINT_CIF, cif) == null)
				return false;
		}
		return null != write(CMD_FISCAL_CLOSE, "");
	}

	public boolean openCover()
	{
		return true;
	}

	/**
	 * A null text returns false without sending anything.
	 */
	public boolean printFiscalText(String text, boolean duplicate)
	{
		return text != null && write(CMD_PRINT_FISCAL_TEXT, text) != null;
	}

	@Override
	public boolean printFiscalBarcode(char barcodeType, String barcodeValue)
	{
		return true;
	}

	public boolean printFiscalText(String text, boolean duplicate, boolean bold, boolean italic, boolean underline, int fontType)
	{
		return printFiscalText(text, false);
	}

	/**
	 * Operations reported as unsupported set lastError to that message and return null or false
	 * without contacting the printer.
	 */
	public String getLastPrintedDocumentNumber()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	/**
	 * The status command refreshes statusBytes through the reply. The returned text is empty when
	 * no flag is set.
	 */
	public String getStatus()
	{
		if (write(CMD_STATUS, "") == null)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.fmp10_eroare_generala);
			return null;
		}

		return getErrorFromStatus();
	}

	public String getDateTime()
	{
		String rez = write(CMD_GET_DATETIME, "");
		if (rez == null) return null;
		return rez;
	}

	public boolean setDateTime(Date dt)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	private String getDeviceInfo()
	{
		return write(CMD_DEVICE_INFO, "");
	}

	/**
	 * The space appended before splitting keeps a trailing empty field, because String.split drops
	 * trailing empty strings. "a,b,c,d," becomes "a,b,c,d, ", giving five parts whose last part is
	 * " ", which returns "0000000000". Otherwise the appended space is removed from the last
	 * field.
	 */
	public String getPrinterSerial()
	{
		String rez = getDeviceInfo();
		if (rez == null) return null;
		rez += " ";
		String[] parts = rez.split(",");
		if (parts.length != 5)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid)+rez;
			return null;
		}
		String pr = parts[4];
		if (pr.length() == 1) return "0000000000";
		else return pr.substring(0, pr.length()-1);
	}

	/**
	 * The detailed form returns the raw device-info reply. The short form splits it like
	 * getPrinterSerial and fills the five fields into a formatted string.
	 */
	public String getDiagnostic(boolean detailed)
	{
		String rez = getDeviceInfo();
		if (rez == null) return null;
		if (detailed) return rez;
		rez += " ";
		String[] parts = rez.split(",");
		if (parts.length != 5)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid)+rez;
			return null;
		}
		String pr = parts[4];
		return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_diagnostic_detalii_daisy), parts[0], parts[1], parts[2], parts[3], pr.substring(0, pr.length()-1));
	}

	public boolean printDiagnostic()
	{
		return write(CMD_PRINT_DIAGNOSTIC, "") != null;
	}

	/**
	 * The detailed form returns the raw tax-rate reply.
	 */
	public String getMultiplierDecimalsCurrency(boolean detailed)
	{
		if (detailed)
		{
			return getVatValues(true);
		}

		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	@Override
	public String getCmdSeparator()
	{
		return "";
	}

	public String getDailyTotals()
	{
		return "";
	}

	@Override
	public String getDateTimeFormat()
	{
		return "dd-MM-yy HH:mm";
	}

	public String getAdditionalDailyInfo()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	public String getAdditionalPaymentTypes()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	public boolean setParameter(String id, String text, String currency)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	public boolean setAdditionalPaymentType(String paymentType)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	/**
	 * Sends cancel, an empty payment, close and non-fiscal close in that order, ignoring each
	 * result, and always returns true. The status bytes end up describing the last reply.
	 */
	public boolean checkAndResolveAndReturnError()
	{
		write(CMD_CANCEL_RECEIPT, "");
		write(CMD_FISCAL_PAY, "");
		closeFiscal(null);
		closeNonFiscal();

		return true;
	}

	public char[] getActiveVats()
	{
		return new char[0];
	}

	/**
	 * The count string is sent unchanged as the payload.
	 */
	public boolean advancePaper(String count)
	{
		return write(CMD_ADVANCE_PAPER, count) != null;
	}

	/**
	 * The short form needs exactly four comma-separated fields. Unlike getPrinterSerial, no space
	 * is appended, so a trailing empty field would be dropped by split.
	 */
	public String getVatValues(boolean detailed)
	{
		String rez = write(CMD_GET_TAX_RATES, "");
		if (rez == null) return null;
		if (detailed) return rez;
		String[] parts = rez.split(",");
		if (parts.length != 4)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.controller_raspuns_invalid)+rez;
			return null;
		}

		return String.format(TeltariaPosApp.getContext().getResources().getString(R.string.configurari_info_imprimanta_tva_detalii_daisy), parts[0], parts[1], parts[2], parts[3]);
	}

	public boolean setHeaderFooter(String text)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	public boolean setTaxRegistrationNr(String nr)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	public boolean printDuplicateReceipt(String nr)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	public boolean closePrinter()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	/**
	 * The amount is formatted with two decimals and a dot: 12.5 gives "12.50" and -3 gives
	 * "-3.00".
	 */
	public boolean addWithDrawMoney(BigDecimal amount)
	{
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("0.00", otherSymbols);

		return write(CMD_ADD_EXTRACT_MONETARY, formatter.format(amount).replace(",", "")) != null;
	}

	/**
	 * "2" sends payload "2", "0" sends an empty payload, and any other value returns false without
	 * sending. A null argument throws NullPointerException from the string switch.
	 */
	public boolean printDailyReport(String printoutType)
	{
		switch (printoutType)
		{
			case "2": return write(CMD_Z_REPORT, "2") != null;
			case "0": return write(CMD_Z_REPORT, "") != null;
			default: return false;
		}
	}

	public String getFreeMemoryFields()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	public String getTaxRegistrationNr()
	{
		return write(CMD_GET_FISCAL_CODE, "");
	}

	public String getLastFiscalClosureDetails()
	{
		return "";
	}

	@Override
	public String getLastFiscalEntryDate()
	{
		return "";
	}

	public String getShiftLenght()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	@Override
	public String getElectronicJournalInfo()
	{
		return "";
	}

	public boolean printVatRatesOnPeriod(Date from, Date to)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	public boolean printDetailedFiscalReport(final Date from, final Date to)
	{
		final SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy", Locale.US);
		return true;
	}

	public boolean printShortFiscalReport(Date from, Date to)
	{
		final SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy", Locale.US);
		return true;
	}

	public boolean printDetailedFiscalReport(int fromZ, int toZ)
	{
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("0000", otherSymbols);
		return true;
	}

	public boolean printShortFiscalReport(int fromZ, int toZ)
	{
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("0000", otherSymbols);
		return true;
	}

	private String getLastDailyReportNr()
	{
		return "";
	}

	private String getLastReceiptNrFromDailyReport()
	{
		return "";
	}

	/**
	 * Strips a leading "{barcode:...}" tag and returns the text after the closing brace; null
	 * means printing the barcode failed. For example, "{barcode:12345}X" has the brace at index
	 * 14, no comma at index 10, and so takes the default branch. That branch uses the barcode
	 * substring(9, 13), "1234", and returns "X".
	 */
	private String printParsedBarcode(String text)
	{
		if (text.startsWith("{barcode:"))
		{
			final int index = text.indexOf("}", 0);

			if (index != -1)
			{
				final boolean printHuman;
				char barcodeType;
				char barcodeSystem;
				final String barcode;

				// A comma at index 10 means index 9 holds a single print-human flag, where '0'
				// turns it off. Without that comma the whole tag body is the barcode.
				if (text.charAt(10) == ',')
				{
					printHuman = (text.substring(9, 10).charAt(0) != '0');

					if (text.charAt(12) == ',')
					{
						barcodeType = text.substring(11, 12).charAt(0);
						final HashMap<String, Character> map = PrinterType.getBarcodesMap(printerController.getPrinterType().type);

						// This branch runs only when the type character is absent from the printer
						// type's barcode map. Otherwise the type is set to 0, which skips printing
						// below but still removes the tag.
						if (map != null && !map.values().contains(barcodeType))
						{
							if (text.charAt(14) == ',')
							{
								barcodeSystem = text.substring(13, 14).charAt(0);
								barcode = text.substring(15, index-1);
							}
							else
							{
								barcodeSystem = '5';
								barcode = text.substring(13, index-1);
							}
						}
						else
						{
							barcodeType = 0;
							barcodeSystem = 0;
							barcode = null;
						}

					}
					else
					{
						barcodeType = printerController.getBarcodeType();
						barcodeSystem = '5';
						barcode = text.substring(11, index-1);
					}
				}
				else
				{
					printHuman = true;
					barcodeType = printerController.getBarcodeType();
					barcodeSystem = '5';
					barcode = text.substring(9, index-1);
				}

				if (barcodeType != 0 && !printBarcode(barcodeType, barcodeSystem, printHuman, barcode))
					return null;

				text = text.substring(index+1, text.length());
			}
		}

		return text;
	}

	public boolean printBarcode(char barcodeType, char barcodeSystem, boolean printHuman, String barcode)
	{
		if (barcode.length() > 248)
			barcode.substring(0, 248);

		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("000", otherSymbols);
		return true;
	}

	private String printParsedLogo(String text)
	{
		return text;
	}

	/**
	 * Uses the same guard as openFiscal: either kind of receipt still open in the last status
	 * blocks opening.
	 */
	public boolean openNonFiscal()
	{
		if (statusFiscalReceiptOpened() || statusNonFiscalReceiptOpened())
			return false;

		return write(CMD_OPEN_NON_FISCAL, "") != null;
	}

	@Override
	public boolean openNonFiscal(boolean force)
	{
		return openNonFiscal();
	}

	public boolean printNonFiscalText(String text)
	{
		return write(CMD_PRINT_NON_FISCAL_TEXT, text) != null;
	}

	public boolean closeNonFiscal()
	{
		return write(CMD_END_NON_FISCAL, "") != null;
	}

	@Override
	public boolean closeNonFiscal(boolean force)
	{
		return closeNonFiscal();
	}

	public boolean printSpecialReport(boolean isDetail, int reportNr)
	{
		return true;
	}

	public boolean setNewVatRates()
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return false;
	}

	public ArrayList<File> downloadANAF(Date from, Date to, String cuiNumber)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	public ArrayList<File> downloadANAF(int from, int to, String cuiNumber)
	{
		lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_anaf_not_supported);
		return null;
	}

	/**
	 * The first field is the report number; an optional second field that is nonzero sets the
	 * series flag. "3,1" gives report 3 with the flag set. An empty string splits to one empty
	 * field and fails parsing.
	 */
	public boolean printSpecialReport(String options)
	{
		String[] parts = options.split(",");

		if (parts.length < 1)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_parametri_incorecti);
			return false;
		}

		int reportNr;
		boolean seriesPresent = false;

		try
		{
			reportNr = Integer.parseInt(parts[0]);

			if (parts.length > 1)
				seriesPresent = (Integer.parseInt(parts[1]) != 0);
		}
		catch (NumberFormatException e)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.rapoarte_parametri_incorecti);
			return false;
		}

		return printSpecialReport(seriesPresent, reportNr);
	}

	/**
	 * Converts the bitmap to monochrome bytes, then to hex text, and sends it in pieces. The logo
	 * slot comes from the printer type and must be at least 1. It is padded to two digits, so 3
	 * gives "03", and the byte count is padded to six digits, so 1024 gives "001024".
	 */
	@Override
	public boolean loadLogo(Bitmap logoBmp)
	{
		if (logoBmp == null)
			return false;

		final byte[] logoImg = (new MonochromeBmp(logoBmp)).getBytes();
		final String logo = UserFunctions.bytesToHexString(logoImg);

		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		final DecimalFormat formatter = new DecimalFormat("000000", otherSymbols);
		final int logoIndex = printerController.getPrinterType().logoNr;

		if (logoIndex < 1)
		{
			lastError = TeltariaPosApp.getContext().getResources().getString(R.string.configurari_logo_disabled);
			return false;
		}

		if (!startLoadLogo(logoIndex < 10 ? "0"+logoIndex : String.valueOf(logoIndex), formatter.format(logoImg.length)))
			return false;

		int from = 0;
		int to = 0;

		// Sends 100 hex characters (50 bytes) per chunk. For 230 characters the chunks are 0 to
		// 100, 100 to 200 and 200 to 230; an empty logo sends no chunks.
		while (to < logo.length())
		{
			to += 100;

			if (to > logo.length())
				to = logo.length();

			if (!loadLogo(logo.substring(from, to)))
				return false;

			from = to;
		}

		if (!stopLoadLogo())
			return false;

		// After a successful upload the controller is told the printer is disconnected.
		printerController.setPrinterDisconnected();
		return true;
	}

	private boolean startLoadLogo(final String logoIndex, final String logoSize)
	{
		return true;
	}

	private boolean loadLogo(final String logoPart)
	{
		final int partSize = logoPart.length()/2;
		return true;
	}

	private boolean stopLoadLogo()
	{
		return true;
	}

	@Override
	public boolean printElectronicJournal(boolean fromDate, boolean toDate)
	{
		return true;
	}

	@Override
	public int getLastCmdErrorCode()
	{
		return 0;
	}

	// encodes the low 16 bits of the sum as four ASCII digits, one nibble each (0x30 + nibble)
	private byte[] getCrcFromCheckSum(int cs)
	{
		final byte[] crc = new byte[4];
		// For 0x1A2B the low byte gives crc[3]=0x3B and crc[2]=0x32, and the high byte gives
		// crc[1]=0x3A and crc[0]=0x31. Masking with 0xF0 after sign extension keeps only bits 4 to
		// 7, so negative bytes need no special handling.
		byte b = (byte)cs;
		crc[3] = (byte)((b & 0xF)+0x30);
		crc[2] = (byte)(((b & 0xF0) >> 4)+0x30);
		b = (byte)(cs >> 8);
		crc[1] = (byte)((b & 0xF)+0x30);
		crc[0] = (byte)(((b & 0xF0) >> 4)+0x30);
		return crc;
	}

	@Override
	public String getWithDrawMoney()
	{
		return "";
	}

	@Override
	public String getStatusFiscalTransaction(boolean duplicate, boolean cif)
	{
		return "";
	}
}

/*
 * Reads weights from a scale over a DeviceConnection. openDriver takes the connection's streams,
 * startReading starts a background reader that parses responses, and getWeight and isStable report
 * its latest result through volatile fields. A response starts after a carriage return, runs
 * through a 'k' and ends at a 'g'. In a 34-byte response, the characters at indexes 14 to 20 are
 * the weight text. A weight counts as stable only after repeated identical readings, and a helper
 * thread clears it when a read blocks past the read timeout. closeDriver stops reading and
 * releases the streams, the connection and the reader thread.
 */
package com.teltaria.sedonapos.scale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.library.DeviceConnection;
import com.teltaria.sedonapos.library.DeviceType;
import com.teltaria.sedonapos.printer.ByteArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class SWS implements ScaleController
{
	/**
	 * Adds the option form to parent, prefilled with the current read timeout and stable-retry
	 * count. The controller must be an SWS, because the cast fails otherwise.
	 */
	static void configureOptionsLayout(ViewGroup parent, ScaleController scaleController)
	{
		LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View optionsView = inflater.inflate(R.layout.scale_sws_config_layout, parent, false);
		SWS scaleSws = (SWS)scaleController;
		EditText readTimeoutEditText = (EditText)optionsView.findViewById(R.id.readTimeoutEditText);
		readTimeoutEditText.setText(String.valueOf(scaleSws.timeoutDelay));
		EditText stableRetriesEditText = (EditText)optionsView.findViewById(R.id.stableRetriesEditText);
		stableRetriesEditText.setText(String.valueOf(scaleSws.stableMaxCounter));
		parent.addView(optionsView);
	}

	/**
	 * Reads both fields back from a form built by configureOptionsLayout. An empty field leaves
	 * its setting unchanged. A filled one is stored as text in the scale type's options, where the
	 * constructor finds it next time, and is also applied to this running driver at once.
	 */
	static void saveOptionsFromLayout(View optionsView, ScaleController scaleController)
	{
		EditText readTimeoutEditText = (EditText)optionsView.findViewById(R.id.readTimeoutEditText);
		String readTimeout = readTimeoutEditText.getText().toString();
		EditText stableRetriesEditText = (EditText)optionsView.findViewById(R.id.stableRetriesEditText);
		String stableRetries = stableRetriesEditText.getText().toString();
		SWS scaleSws = (SWS)scaleController;
		if (readTimeout.length() > 0) {
			scaleController.getScaleType().getOptions().put("readTimeout", readTimeout);
			scaleSws.timeoutDelay = Integer.parseInt(readTimeout);
		}
		if (stableRetries.length() > 0) {
			scaleController.getScaleType().getOptions().put("stableRetries", stableRetries);
			scaleSws.stableMaxCounter = Integer.parseInt(stableRetries);
		}
	}

	private ScaleType scaleType;
	private DeviceConnection scaleConnection;

	/**
	 * Number of consecutive equal readings needed before a weight is published; see the stability
	 * check in readData.
	 */
	private int stableMaxCounter = 3;
	/**
	 * Read timeout in milliseconds, added to the current time to get the deadline for each
	 * blocking read.
	 */
	private int timeoutDelay = 750;

	private InputStream inputStream;
	private OutputStream outputStream;

	private Thread readerThread;
	private volatile boolean open = false;
	private volatile boolean reading = false;
	private volatile BigDecimal stableWeight = null;
	private volatile boolean weightResetTimeout = false;
	private volatile long weightResetDelay;
	private volatile byte[] weightBytes = new byte[0];
	private volatile String lastErrorMessage = "";

	/**
	 * Registers this driver with the connection and lets stored options override the defaults of 3
	 * retries and 750 ms. Option values are parsed from their toString text.
	 */
	public SWS(ScaleType scaleType, DeviceConnection scaleConnection)
	{
		this.scaleType = scaleType;
		this.scaleConnection = scaleConnection;
		scaleConnection.setDeviceController(this);
		if (scaleType.getOptions().containsKey("stableRetries")) {
			stableMaxCounter = Integer.parseInt(scaleType.getOptions().get("stableRetries").toString());
		}
		if (scaleType.getOptions().containsKey("readTimeout")) {
			timeoutDelay = Integer.parseInt(scaleType.getOptions().get("readTimeout").toString());
		}
	}

	/**
	 * Does nothing when already open. If the connection fails to open, or opens without an input
	 * or output stream, the connection's last error becomes lastErrorMessage and false is
	 * returned; in the stream cases the connection is closed again. Success clears the error.
	 */
	@Override
	public boolean openDriver()
	{
		if (open) {
			// Already opened. Nothing else to do.
			return true;
		}
		if(!scaleConnection.open(TeltariaPosApp.getContext())) {
			lastErrorMessage = scaleConnection.getLastError();
			return false;
		}
		inputStream = scaleConnection.getInputStream();
		if(inputStream == null) {
			lastErrorMessage = scaleConnection.getLastError();
			closeConnection();
			return false;
		}
		outputStream = scaleConnection.getOutputStream();
		if(outputStream == null) {
			inputStream = null;
			lastErrorMessage = scaleConnection.getLastError();
			closeConnection();
			return false;
		}
		open = true;
		lastErrorMessage = "";
		return true;
	}

	/**
	 * Opens the driver if needed, then clears the error, the weight and the buffered weight text
	 * so a reading from an earlier session is not reported.
	 */
	@Override
	public boolean startReading()
	{
		if (reading) {
			// Already reading. Nothing else to do.
			return true;
		}
		if(!openDriver()) {
			return false;
		}
		lastErrorMessage = "";
		stableWeight = null;
		weightBytes = new byte[0];
		reading = true;

		// The reader loops for as long as the driver is open, so after stopReading the same thread
		// is still alive and resumes once reading is set again. A new thread is made only on first
		// use or after closeDriver has dropped the old one.
		if(readerThread == null || !readerThread.isAlive()) {
			readerThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					readData();
				}
			}, "SWS reader");
			readerThread.start();
		}

		return true;
	}

	/**
	 * Only clears the flag: the reader leaves its inner loop after its current blocking read
	 * returns, and the driver stays open.
	 */
	@Override
	public boolean stopReading()
	{
		reading = false;
		return true;
	}

	private void readData()
	{
		ByteArrayList inputBytes = new ByteArrayList();
		byte[] buffer = new byte[1024];
		// Helper thread that clears the weight when the deadline set before a read passes while
		// that read is still blocked.
		Thread weightResetThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(open) {
					while (weightResetTimeout) {
						if (weightResetDelay < System.currentTimeMillis()) {
							stableWeight = null;
							weightBytes = new byte[0];
							weightResetTimeout = false;
						}
					}
				}
			}
		});
		try {
			weightResetThread.start();

			int readCount;
			boolean readingResponse = false;
			boolean readingWeight = false;
			while (open) {
				int stableCounter = 0;
				while (reading) {
					// Example: with a 750 ms timeout, a scale that stays silent for more than 750
					// ms makes getWeight return zero and isStable return false until new responses
					// arrive.
					weightResetDelay = System.currentTimeMillis() + timeoutDelay;
					weightResetTimeout = true;
					readCount = inputStream.read(buffer, 0, buffer.length);
					weightResetTimeout = false;
					if (readCount == -1) {
						throw new IOException("The end of the stream is reached");
					}
					for (int bufferIdx = 0; bufferIdx < readCount; bufferIdx++) {
						// Bytes before a carriage return are skipped, and the carriage return
						// itself is not stored. Once the weight field has started, a carriage
						// return counts as data.
						if (!readingWeight && buffer[bufferIdx] == '\r') {
							readingResponse = true;
							continue;
						}
						else if (!readingResponse) {
							continue;
						}
						inputBytes.add(buffer[bufferIdx]); // Accumulate the full response in the inputBytes list because it may be split accross multiple reads.
						if (!readingWeight && buffer[bufferIdx] == 'k') { // Next character starts the weight field.
							readingWeight = true;
							continue;
						}
						else if (!readingWeight) {
							continue;
						}
						if (buffer[bufferIdx] == 'g') { // We have received the full response; parse it.
							byte[] response = inputBytes.getContents();
							inputBytes.clear();
							readingResponse = false;
							readingWeight = false;
							// The length counts every byte after the carriage return, up to and
							// including the closing 'g'. Responses of any other length are
							// discarded.
							if (response.length == 34) {
								byte[] prevWeight = weightBytes;
								weightBytes = new byte[] {
									response[14], response[15], response[16],
									response[17], response[18], response[19],
									response[20]
								};
								if (prevWeight.length == 7 && weightBytes.length == 7) {
									int i = 0;
									for (; i < 7; i++) {
										if (prevWeight[i] != weightBytes[i]) {
											break;
										}
									}
									if (i == 7) { // All characters are equal between two readings.
										stableCounter++;
										// Example with stableMaxCounter 3: the first response has
										// nothing to compare with, and the next three identical
										// ones raise the counter to 1, 2 and 3, so the fourth
										// identical response publishes the weight. The counter
										// then restarts while the weight stays set.
										if (stableCounter >= stableMaxCounter) {
											// Enough equal readings in a row, save weight.
											try {
												stableWeight = getWeightFromBytes(weightBytes);
											}
											catch (NumberFormatException ex) { // Weight field is not a number, clear weight
												weightBytes = new byte[0];
												stableWeight = null;
											}
											stableCounter = 0;
										}
									}
									else { // Scale weight have changed in time between two readings.
										stableCounter = 0;
										stableWeight = null;
									}
								}
								else { // No previous weight to compare with.
									stableCounter = 0;
									stableWeight = null;
								}
							}
							else { // Invalid/unexpected response, clear weight
								stableCounter = 0;
								weightBytes = new byte[0];
								stableWeight = null;
							}
						}
					}
				}
			}
			weightResetThread.interrupt();
		}
		catch(IOException ex) {
			weightResetThread.interrupt();
			ex.printStackTrace();
			// A read ended by closeDriver or resetConnection belongs to a finished session.
			if (reading && Thread.currentThread() == readerThread) {
				if (lastErrorMessage.length() > 0) {
					lastErrorMessage += "\n";
				}
				lastErrorMessage += ex.getMessage();
				closeDriver();
			}
		}
	}

	@Override
	public boolean closeDriver()
	{
		if (!open) {
			// Already closed. Nothing else to do.
			return true;
		}
		// Clearing reading first means that the reader's catch block, woken when the stream is
		// closed below, does not record an error.
		stopReading();
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			// The connection keeps its socket and streams until closed, so the next openDriver
			// connects again instead of reusing the closed streams.
			scaleConnection.close();
			if (readerThread != null) {
				readerThread.interrupt();
				readerThread = null;
			}
			open = false;
			return true;
		}
		catch(IOException ex) {
			// When a close fails, open stays true and the message is appended, so a later call
			// goes through the close steps again.
			ex.printStackTrace();

			if(lastErrorMessage.length() > 0) {
				lastErrorMessage += "\n";
			}
			lastErrorMessage += ex.getMessage();
			return false;
		}
	}

	@Override
	public boolean isStable()
	{
		return stableWeight != null;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public boolean isReading()
	{
		return reading;
	}

	@Override
	public BigDecimal getWeight()
	{
		// Reads the volatile field once so that the null check and the return use the same value.
		BigDecimal stableWeight = this.stableWeight;
		if (stableWeight != null) {
			return stableWeight;
		}
		// Without a stable weight, falls back to the latest unstable 7-character reading, or zero
		// if there is none or it is not a number.
		byte[] weightBytes = this.weightBytes;
		if (weightBytes.length == 7) {
			try {
				return getWeightFromBytes(weightBytes);
			}
			catch (NumberFormatException ex) { // Weight field is not a number
				return BigDecimal.ZERO;
			}
		}
		else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Swallows close failures so that openDriver's failure paths still return false with the
	 * connection's error message.
	 */
	private void closeConnection()
	{
		try {
			scaleConnection.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes with the platform default charset and rounds half up to three decimals: "01.2345"
	 * gives 1.235 and "0012.34" gives 12.340. Text with spaces or letters throws
	 * NumberFormatException.
	 */
	private BigDecimal getWeightFromBytes(byte[] bytes)
	{
		return (new BigDecimal(new String(bytes))).setScale(3, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public ScaleType getScaleType()
	{
		return scaleType;
	}

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}

	@Override
	public boolean hasError()
	{
		String lastErrorMessage = this.lastErrorMessage;
		return lastErrorMessage != null && lastErrorMessage.length() > 0;
	}

	@Override
	public DeviceType getDeviceType()
	{
		return scaleType;
	}

	/**
	 * Full reconnect: closeDriver drops the reader thread, so startReading reopens the connection
	 * and starts a new reader.
	 */
	@Override
	public void resetConnection()
	{
		closeDriver();
		startReading();
	}
}

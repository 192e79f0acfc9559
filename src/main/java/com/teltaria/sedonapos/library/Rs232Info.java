/*
 * Holds one serial port's settings: its name, an initial and a working baud rate, data bits, flow
 * control, stop bits, parity and two line flags, all set in the constructor and read through
 * getters.
 */
package com.teltaria.sedonapos.library;

public class Rs232Info {

  private int initialBaudRate;
  private int baudRate;
  private int dataBits;
  private int flowControl;
  private int stopBits;
  private int parity;
  private boolean dts;
  private boolean rts;
  private String portName;

  /**
   * Values are stored as given, with no checks; the meaning of the int codes is left to the code
   * that reads them.
   */
  public Rs232Info(String portName, int initialBaudRate, int baudRate, int dataBits, int flowControl,int stopBits, int parity, boolean dts, boolean rts) {
    this.portName = portName;
    this.initialBaudRate = initialBaudRate;
    this.baudRate = baudRate;
    this.dataBits = dataBits;
    this.flowControl = flowControl;
    this.stopBits = stopBits;
    this.parity = parity;
    this.dts = dts;
    this.rts = rts;
  }

  public int getInitialBaudRate() {
    return initialBaudRate;
  }

  public int getBaudRate() {
    return baudRate;
  }

  public int getDataBits() {
    return dataBits;
  }

  public int getFlowControl() {
    return flowControl;
  }

  public int getStopBits() {
    return stopBits;
  }

  public int getParity() {
    return parity;
  }

  public boolean isDts() {
    return dts;
  }

  public boolean isRts() {
    return rts;
  }

  public String getPortName() {
    return portName;
  }
}

package com.teltaria.sedonapos.managers;

import java.util.Date;

/**
 * One row of the log table in log.db. type 0 is info and 1 is error.
 */
public class LogMessage {
  private int id;
  private Date date;
  private int type;
  private String tag;
  private String message;

  public LogMessage() {

  }

  public void setId(int id) {
    this.id = id;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}

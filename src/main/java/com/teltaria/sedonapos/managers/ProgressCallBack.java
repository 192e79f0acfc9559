/*
 * Single-method callback that passes progress text to a listener.
 */
package com.teltaria.sedonapos.managers;

public interface ProgressCallBack {
  void sendProgress(String info);
}

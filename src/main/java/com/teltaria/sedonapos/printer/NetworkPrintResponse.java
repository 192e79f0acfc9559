/*
 * Holds the result of a network print: an error flag and a message.
 */
package com.teltaria.sedonapos.printer;

public class NetworkPrintResponse {
    public boolean hasError;
    public String message;

    public NetworkPrintResponse(boolean isError, String message) {
        this.hasError = isError;
        this.message = message;
    }
}

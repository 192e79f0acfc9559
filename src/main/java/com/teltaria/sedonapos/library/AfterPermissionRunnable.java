package com.teltaria.sedonapos.library;

/**
 * Callback invoked with the result of a permission request.
 */
public interface AfterPermissionRunnable {
    /**
     * Receives true when the requested permission was granted, false otherwise.
     */
    public void run(Boolean granted);
}

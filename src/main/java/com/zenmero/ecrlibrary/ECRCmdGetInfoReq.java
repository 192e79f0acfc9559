/*
 * Request holder for the Get Info command, passed to ECRProtocol.doGetInfo; its only flag stays
 * false until setGetPrintStatus is called.
 */
package com.zenmero.ecrlibrary;

public class ECRCmdGetInfoReq {

    private boolean getPrintStatus;

    public ECRCmdGetInfoReq() {}

    public boolean isGetPrintStatus() {
        return getPrintStatus;
    }

    public void setGetPrintStatus(boolean getPrintStatus) {
        this.getPrintStatus = getPrintStatus;
    }
    
}

package com.zenmero.ecrlibrary;

/* ########## Response field definition for Get Info command ########## */
public class ECRCmdGetInfoRes {

    /**
     * Versions are kept as text; prnStatus is the printer status as 8 hex digits. Each stays null
     * until set.
     */
    private String hwVersion;
    private String swVersion;
    private String prnStatus;

    public ECRCmdGetInfoRes() {}

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getPrnStatus() {
        return prnStatus;
    }

    public void setPrnStatus(String prnStatus) {
        this.prnStatus = prnStatus;
    }

}

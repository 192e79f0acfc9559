/*
 * Plain data holder for a delegate: each field is kept exactly as passed to its setter, with no
 * checks or conversions, and read back through its getter.
 */
package com.teltaria.sedonapos.pojos;

/**
 * A client's delegate, one row of delegati. A delegate not yet saved has a null or 0 id.
 */
public class Delegat {
    private Integer id;
    /**
     * Id of the client this delegate belongs to; boxed, so it may be null.
     */
    private Integer id_client;
    private String nume;
    private String ci;
    private String mijloc_transport;
    /**
     * These two flags are boxed Booleans, so each may hold null as well as true or false.
     */
    private Boolean synced;
    private Boolean editable;

    /**
     * Leaves every field null until the setters fill it.
     */
    public Delegat() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_client() {
        return id_client;
    }

    public void setId_client(Integer id_client) {
        this.id_client = id_client;
    }

    public String getNume() {
        return nume;
    }

    public void setNume(String nume) {
        this.nume = nume;
    }

    public String getCi() {
        return ci;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public String getMijloc_transport() {
        return mijloc_transport;
    }

    public void setMijloc_transport(String mijloc_transport) {
        this.mijloc_transport = mijloc_transport;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
}

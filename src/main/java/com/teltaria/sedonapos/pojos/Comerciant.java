/*
 * Plain data holder for a Comerciant record: getters and setters for its text fields and two
 * flags, plus updateValues to load it from a positional string array.
 */
package com.teltaria.sedonapos.pojos;

public class Comerciant{
    private Integer id;
    private String nume;
    private String cod_fiscal;
    private String reg_com;
    private String adresa;
    private String judet;
    private String cont;
    private String banca;
    private String cap_soc;
    private String alte1;
    private String alte2;
    private String alte3;
    private String telefon;
    private Boolean synced;
    private Boolean editable;

    /**
     * Leaves every field null, including the synced and editable flags, until a setter or
     * updateValues fills them.
     */
    public Comerciant() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNume() {
        return nume;
    }

    public void setNume(String nume) {
        this.nume = nume;
    }

    public String getCod_fiscal() {
        return cod_fiscal;
    }

    public void setCod_fiscal(String cod_fiscal) {
        this.cod_fiscal = cod_fiscal;
    }

    public String getReg_com() {
        return reg_com;
    }

    public void setReg_com(String reg_com) {
        this.reg_com = reg_com;
    }

    public String getAdresa() {
        return adresa;
    }

    public void setAdresa(String adresa) {
        this.adresa = adresa;
    }

    public String getJudet() {
        return judet;
    }

    public void setJudet(String judet) {
        this.judet = judet;
    }

    public String getCont() {
        return cont;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public String getBanca() {
        return banca;
    }

    public void setBanca(String banca) {
        this.banca = banca;
    }

    public String getCap_soc() {
        return cap_soc;
    }

    public void setCap_soc(String cap_soc) {
        this.cap_soc = cap_soc;
    }

    public String getAlte1() {
        return alte1;
    }

    public void setAlte1(String alte1) {
        this.alte1 = alte1;
    }

    public String getAlte2() {
        return alte2;
    }

    public void setAlte2(String alte2) {
        this.alte2 = alte2;
    }

    public String getAlte3() {
        return alte3;
    }

    public void setAlte3(String alte3) {
        this.alte3 = alte3;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    /**
     * Expects at least 15 entries. Indexes 0, 12 and 13 must parse as integers, or
     * NumberFormatException stops the load part way with earlier fields already set. telefon comes
     * last at index 14, after the two flags, which differs from its place among the getters. Any
     * non-zero flag value means true.
     */
    public void updateValues(String values[]) {
        setId(Integer.valueOf(values[0]));
        setNume(values[1]);
        setCod_fiscal(values[2]);
        setReg_com(values[3]);
        setAdresa(values[4]);
        setJudet(values [5]);
        setCont(values [6]);
        setBanca(values [7]);
        setCap_soc(values [8]);
        setAlte1(values [9]);
        setAlte2(values [10]);
        setAlte3(values [11]);
        setSynced(Integer.valueOf(values[12]) != 0);
        setEditable(Integer.valueOf(values[13]) != 0);
        setTelefon(values[14]);
    }
}

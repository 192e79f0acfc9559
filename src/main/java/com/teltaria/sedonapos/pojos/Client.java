/*
 * Holds one client record and turns it into display text. A record is filled either through
 * setters or in one pass from a positional string array by updateValues. Display strings come from
 * String.format, applied to one fixed-order argument array with format strings taken from Manager.
 * Each result is cached until the matching reset method clears it. getSample builds a filled-in
 * instance, and getValueField returns the text fields by a numeric index.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class Client{

    private Integer id;
    private String name;
    private String af;
    private String cod_fiscal;
    private String reg_com;
    private String adresa;
    private String judet;
    private String email;
    private String telefon;
    private String cont;
    private String banca;
    private String alte1;
    private String alte2;
    private String alte3;
    private Boolean editable;
    private Boolean synced;
    private Boolean active;

    private Boolean disabled;

    private BigDecimal discount;
    private String alte4;
    private String alte5;

    /**
     * Defaults mark a new client as not yet stored: id 0, not synced, active, editable and not
     * disabled. The discount is 0.00 with scale 2, the same scale updateValues applies.
     */
    public Client()
    {
        disabled = false;
        synced = false;
        active = true;
        editable = true;
        discount = BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP);
        id = 0;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAf() {
        return af;
    }

    public void setAf(String af) {
        this.af = af;
    }

    public String getCodFiscal() {
        return cod_fiscal;
    }

    public void setCodFiscal(String cod_fiscal) {
        this.cod_fiscal = cod_fiscal;
    }

    public String getRegCom() {
        return reg_com;
    }

    public void setRegCom(String reg_com) {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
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

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getEditable() { return editable; }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;

    }

    public String getAlte4() {
        return alte4;
    }

    public void setAlte4(String alte4) {
        this.alte4 = alte4;
    }

    public String getAlte5() {
        return alte5;
    }

    public void setAlte5(String alte5) {
        this.alte5 = alte5;
    }

    /**
     * Created lazily by getDelegati, so callers always get a non-null list to add to. There is no
     * setter, so the list is only ever changed in place.
     */
    private ArrayList<Delegat> delegati;

    public ArrayList<Delegat> getDelegati() {
        if (delegati == null)
        {
            delegati = new ArrayList<>();
        }
        return delegati;
    }

    /**
     * Cached results of the three format-driven getters, where null means not yet built. Setters
     * do not clear them, so after changing fields call resetFormatLine or resetFormatBasket to get
     * fresh text.
     */
    private String displayLine1;
    private String displayLine2;
    private String displayBasket;

    /**
     * Builds the text once with the format Manager holds at that moment, then keeps returning the
     * cached copy even if Manager's format changes later.
     */
    public String getDisplayLine1()
    {
        if (displayLine1 == null)
        {
            displayLine1 = getDisplayLine1(Manager.getManager().getClientLine1Format());
        }
        return displayLine1;
    }

    /**
     * Formats without touching the cache, so another format can be tried. The format refers to
     * getClientArgs by position: for example "%1$s (%2$s)" on a client with name A and cod_fiscal
     * 1 gives "A (1)".
     */
    public String getDisplayLine1(String format) // daca schimbam formatul
    {
        Object[] args = getClientArgs();
        return String.format(format, args);
    }

    public String getDisplayLine2()
    {
        if (displayLine2 == null)
        {
            displayLine2 = getDisplayLine2(Manager.getManager().getClientLine2Format());
        }
        return displayLine2;
    }

    public String getDisplayLine2(String format) // daca schimbam formatul
    {
        Object[] args = getClientArgs();
        return String.format(format, args);
    }

    public String getDisplayBasket()
    {
        if (displayBasket == null)
        {
            displayBasket = getDisplayBasket(Manager.getManager().getClientBasketFormat());
        }
        return displayBasket;
    }

    /**
     * Clears only the two line caches; the basket text stays cached until resetFormatBasket is
     * called.
     */
    public void resetFormatLine()
    {
        displayLine1 = null;
        displayLine2 = null;
    }

    public void resetFormatBasket()
    {
        displayBasket = null;
    }

    public String getDisplayBasket(String format) // daca schimbam formatul
    {
        Object[] args = getClientArgs();
        return String.format(format, args);
    }

    /**
     * Expects at least 20 entries in this fixed order. Indexes 0 and 15 to 17 must parse as
     * integers and index 14 as a decimal. Otherwise NumberFormatException is thrown part way, with
     * the earlier fields already set.
     */
    public void updateValues(String values[])
    {
        setId(Integer.valueOf(values[0]));
        setName(values[1]);
        setAf(values[2]);
        setCodFiscal(values[3]);
        setRegCom(values[4]);
        setAdresa(values[5]);
        setJudet(values [6]);
        setEmail(values[7]);
        setTelefon(values[8]);
        setCont(values[9]);
        setBanca(values[10]);
        setAlte1(values[11]);
        setAlte2(values[12]);
        setAlte3(values[13]);
        // Discount is rounded to two places, so "12.345" becomes 12.35 and "5" becomes 5.00.
        setDiscount(new BigDecimal(values[14]).setScale(2,RoundingMode.HALF_UP));
        // Flags arrive as integers, and any non-zero value, including a negative one, counts as
        // true.
        setSynced(Integer.valueOf(values[15]) != 0);
        setEditable(Integer.valueOf(values[16]) != 0);
        setActive(Integer.valueOf(values[17]) != 0);
        setAlte4(values[18]);
        setAlte5(values[19]);
        // disabled is not in the array and is reset to false on every update. The cached display
        // strings are left as they were.
        setDisabled(false);
    }

    /**
     * The order of this array fixes the positions that format strings use: 1 name, 2 cod_fiscal, 3
     * reg_com, 4 adresa, 5 judet, 6 cont, 7 banca, 8 to 10 alte1 to alte3, 11 discount, 12
     * telefon, 13 email, 14 and 15 alte4 and alte5. Each field goes through
     * ObjectExtensions.isNull with an empty-text fallback, or a 0.00 fallback for discount. id and
     * af are not included.
     */
    private Object[] getClientArgs() {
        return new Object[]{
                ObjectExtensions.isNull(name,""),
                ObjectExtensions.isNull(cod_fiscal,""),
                ObjectExtensions.isNull(reg_com,""),
                ObjectExtensions.isNull(adresa,""),
                ObjectExtensions.isNull(judet,""),
                ObjectExtensions.isNull(cont,""),
                ObjectExtensions.isNull(banca,""),
                ObjectExtensions.isNull(alte1,""),
                ObjectExtensions.isNull(alte2,""),
                ObjectExtensions.isNull(alte3,""),
                ObjectExtensions.isNull(discount, BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP)),
                ObjectExtensions.isNull(telefon,""),
                ObjectExtensions.isNull(email,""),
                ObjectExtensions.isNull(alte4,""),
                ObjectExtensions.isNull(alte5,"")};
    }

    /**
     * Picks labels by the language of Manager's current locale: "en" gets one set and every other
     * language gets the other. telefon, email, af and the 0.00 discount are the same in both.
     */
    public static Client getSample()
    {
        Client c = new Client();
        switch (Manager.getManager().getCurrentLocale().getLanguage())
        {
            case "en":
                c.name = "Sample client name";
                c.cod_fiscal = "Cod fiscal";
                c.reg_com = "Registru";
                c.adresa = "Adresa";
                c.judet = "Judet";
                c.cont = "Cont";
                c.banca = "Banca";
                c.telefon = "123456789";
                c.email = "email@email.com";
                c.af = "ro";
                c.discount = BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP);
                c.alte1 = "Alte 1";
                c.alte2 = "Alte 2";
                c.alte3 = "Alte 3";
                c.alte4 = "Alte 4";
                c.alte5 = "Alte 5";
                break;

            default:
                c.name = "Nume client de test";
                c.cod_fiscal = "Fiscal No.";
                c.reg_com = "Register";
                c.adresa = "Address";
                c.judet = "County";
                c.cont = "Account";
                c.banca = "Bank";
                c.telefon = "123456789";
                c.email = "email@email.com";
                c.af = "ro";
                c.discount = BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP);
                c.alte1 = "Other 1";
                c.alte2 = "Other 2";
                c.alte3 = "Other 3";
                c.alte4 = "Other 4";
                c.alte5 = "Other 5";
                break;
        }
        return c;
    }

    /**
     * Indexes 1 to 14 follow the getClientArgs order with discount left out, so from 11 on each
     * number is one lower; for example telefon is 11 here and 12 there. Values are returned raw
     * and may be null, and any other index returns null.
     */
    public String getValueField(int field)
    {

        switch (field)
        {
            case 1:
                return name;
            case 2:
                return cod_fiscal;
            case 3:
                return reg_com;
            case 4:
                return adresa;
            case 5:
                return judet;
            case 6:
                return cont;
            case 7:
                return banca;
            case 8:
                return alte1;
            case 9:
                return alte2;
            case 10:
                return alte3;
            case 11:
                return telefon;
            case 12:
                return email;
            case 13:
                return alte4;
            case 14:
                return alte5;
        }
        return null;
    }
}

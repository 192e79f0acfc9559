/*
 * Holds a measure unit's id, nume, synced/editable/active flags and the three-state askQuantity,
 * askPrice and useScale codes that Produs falls back to when its own code is 0. Rows are loaded
 * from a string array by updateValues, and getSample supplies the unit whose name Produs shows
 * when it has no unit id.
 */
package com.teltaria.sedonapos.pojos;

import java.util.ArrayList;

public class UnitateMasura {
    /**
     * The codes use 0 for not set, which makes Produs move on to the department, 1 for yes and any
     * other value for no; their getters report null as 0.
     */
    private Integer id,
            askQuantity,
            askPrice,
            useScale;
    private String nume;
    private ArrayList<Produs> produse;
    private Boolean editable = true;
    /**
     * A new unit starts editable, active and not synced; updateValues replaces all three flags.
     */
    private Boolean synced = false;
    private Boolean active = true;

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

    public Integer getAskQuantity() {
        if (askQuantity == null) return 0;
        return askQuantity;
    }

    public void setAskQuantity(Integer askQuantity) {
        this.askQuantity = askQuantity;
    }

    public Integer getAskPrice() {
        if (askPrice == null) return 0;
        return askPrice;
    }

    public void setAskPrice(Integer askPrice) {
        this.askPrice = askPrice;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getUseScale() {
        if (useScale == null) return 0;
        return useScale;
    }

    public void setUseScale(Integer useScale) {
        this.useScale = useScale;
    }

    /**
     * Needs at least 8 columns: id, nume, askQuantity, askPrice, then synced, editable and active
     * as 0/non-0 flags, then useScale; a non-numeric entry throws NumberFormatException.
     */
    public void updateValues(String[] values) {
        setId(Integer.valueOf(values[0]));
        setNume(values[1]);
        setAskQuantity(Integer.valueOf(values[2]));
        setAskPrice(Integer.valueOf(values[3]));
        setSynced(Integer.valueOf(values[4]) != 0);
        setEditable(Integer.valueOf(values[5]) != 0);
        setActive(Integer.valueOf(values[6]) != 0);
        setUseScale(Integer.valueOf(values[7]));
    }

    /**
     * The list is created on first call and the same instance is returned afterwards, so changes
     * made through it persist in this unit.
     */
    public ArrayList<Produs> getProduse() {
        if (produse == null)
            produse = new ArrayList<>();

        return produse;
    }

    /**
     * Only nume is set; id is null and the flags keep their field defaults.
     */
    public static UnitateMasura getSample() {
        UnitateMasura sample = new UnitateMasura();
        sample.nume = "BUC";
        return sample;
    }
}

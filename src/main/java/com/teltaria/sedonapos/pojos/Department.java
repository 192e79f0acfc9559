/*
 * Holds a Department record with its product list, three input options and an image loaded from
 * app resources. It is filled from a positional string array by updateValues or through setters,
 * and getSample builds a labelled placeholder. The integer options read back as 0 when unset, and
 * the product list is created on first access.
 */
package com.teltaria.sedonapos.pojos;

import android.graphics.drawable.Drawable;

import com.teltaria.sedonapos.activities.TeltariaPosApp;

import java.util.ArrayList;
import java.util.Locale;

public class Department{

    private Integer id;
    private Integer id_imageine;
    private String nume;
    private ArrayList<Produs> produse;

    private Integer useScale;//= 1 are cantarul atasat
    private Integer askQuantity;//= 1 va cere cantitate la adaugare
    private Integer askPrice; //= 1 va cere pretul la adaugare

    /**
     * Starts at 0 here, while useScale, askQuantity and askPrice start null and are reported as 0
     * by their getters.
     */
    private Integer order_flag = 0;

    private Drawable image;
    private Boolean active;
    /**
     * Changed only through setHasInactiveProducts; nothing in this class derives it from produse.
     */
    private boolean hasInactiveProducts = false;

    private String cf1;
    private String cf2;
    private String cf3;
    private String cf4;
    private String cf5;
    private String descriere;

    private Boolean editable = true;
    private Boolean synced = false;

    /**
     * editable true and synced false come from the field initialisers, so the constructor only has
     * to set active.
     */
    public Department() {
       active = true;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_imageine() {
        return id_imageine;
    }

    public void setId_imageine(Integer id_imageine) {
        this.id_imageine = id_imageine;
    }

    public String getNume() {
        return nume;
    }

    public void setNume(String nume) {
        this.nume = nume;
    }

    public Integer getOrder_flag() {
        return order_flag;
    }

    public void setOrder_flag(Integer order_flag) {
        this.order_flag = order_flag;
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

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getUseScale() {
        return useScale == null ? 0 : useScale;
    }//= 1 are cantarul atasat

    public void setUseScale(Integer useScale) {
        this.useScale = useScale;
    }

    /**
     * Resolves the drawable named "d" plus id_imageine in the app package and caches it; for
     * example, 7 gives "d7". id_imageine must be set. If no such resource exists, getIdentifier
     * returns 0 and getDrawable throws Resources.NotFoundException.
     */
    public Drawable getImage()
    {
        if (image == null)
            image = TeltariaPosApp.getContext().getResources()
                    .getDrawable(TeltariaPosApp.getContext().getResources().getIdentifier("d"+id_imageine.toString(), "drawable",  TeltariaPosApp.getContext().getPackageName()));
        return image;
    }

    public Integer getAskQuantity() {
        return askQuantity == null?0:askQuantity;
    }//= 1 va cere cantitate la adaugare

    public void setAskQuantity(Integer askQuantity) {
        this.askQuantity = askQuantity;
    }

    public Integer getAskPrice() {
        return askPrice == null?0:askPrice;
    }//= 1 va cere pretul la adaugare

    public void setAskPrice(Integer askPrice) {
        this.askPrice = askPrice;
    }

    public String getCf1() {
        return cf1;
    }

    public void setCf1(String cf1) {
        this.cf1 = cf1;
    }

    public String getCf2() {
        return cf2;
    }

    public void setCf2(String cf2) {
        this.cf2 = cf2;
    }

    public String getCf3() {
        return cf3;
    }

    public void setCf3(String cf3) {
        this.cf3 = cf3;
    }

    public String getCf4() {
        return cf4;
    }

    public void setCf4(String cf4) {
        this.cf4 = cf4;
    }

    public String getCf5() {
        return cf5;
    }

    public void setCf5(String cf5) {
        this.cf5 = cf5;
    }

    public String getDescriere() {
        return descriere;
    }

    public void setDescriere(String descriere) {
        this.descriere = descriere;
    }

    public ArrayList<Produs> getProduse() {
		if (produse == null)
        	produse = new ArrayList<>();
        return produse;
    }

    public boolean getHasInactiveProducts() {
        return hasInactiveProducts;
    }

    public void setHasInactiveProducts(boolean value) {
        hasInactiveProducts = value;
    }

    /**
     * Expects at least 16 entries. Indexes 0, 1, 3 to 8 and 15 must parse as integers, or
     * NumberFormatException stops the load part way. Flags at 6 to 8 are true for any non-zero
     * value. The cached image is not cleared, so once getImage has loaded, a new id_imageine does
     * not change it.
     */
    public void updateValues(String values[])
    {
        setId(Integer.valueOf(values[0]));
        setId_imageine(Integer.valueOf(values[1]));
        setNume(values[2]);
        setOrder_flag(Integer.valueOf(values[3]));
        setAskQuantity(Integer.valueOf(values[4]));
        setAskPrice(Integer.valueOf(values[5]));
        setSynced(Integer.valueOf(values[6]) != 0);
        setEditable(Integer.valueOf(values[7]) != 0);
        setActive(Integer.valueOf(values[8]) != 0);
        setCf1(values[9]);
        setCf2(values[10]);
        setCf3(values[11]);
        setCf4(values[12]);
        setCf5(values[13]);
        setDescriere(values[14]);
        setUseScale(Integer.valueOf(values[15]));
    }

    /**
     * Uses the device default locale rather than Manager's locale as Client.getSample does. "en"
     * and all other languages get different labels, and no other field is set.
     */
    public static Department getSample()
    {
        Department dep = new Department();
        switch (Locale.getDefault().getLanguage())
        {
            case "en":
                dep.nume = "Category";
                break;
            default:
                dep.nume = "Departament";
                break;
        }
        return dep;
    }
}

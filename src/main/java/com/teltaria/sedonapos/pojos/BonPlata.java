/*
 * Holds one payment line of a bon: the bon id, the payment method id and the amount.
 * getPayMethodName resolves the method's name through the Manager singleton.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;

public class BonPlata {

    private Integer  id, id_bon, id_metoda_plata;
    private BigDecimal suma;


    /**
     * id starts at 0; id_bon, id_metoda_plata and suma stay null until set.
     */
    public BonPlata() {
        this.setId(0);
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_bon() {
        return id_bon;
    }

    public void setId_bon(Integer id_bon) {
        this.id_bon = id_bon;
    }

    public Integer getId_metoda_plata() {
        return id_metoda_plata;
    }

    public void setId_metoda_plata(Integer id_metoda_plata) {
        this.id_metoda_plata = id_metoda_plata;
    }

    public BigDecimal getSuma() {
        return suma;
    }

    public void setSuma(BigDecimal suma) {
        this.suma = suma;
    }

    /**
     * The name comes from Manager, keyed by id_metoda_plata.
     */
    public String getPayMethodName() {
        return Manager.getManager().getPayMethodName(this.id_metoda_plata);
    }
}

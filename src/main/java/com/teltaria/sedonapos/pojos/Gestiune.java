package com.teltaria.sedonapos.pojos;

/**
 * Administration (warehouse) a document is issued from. Two instances are equal when their ids
 * are equal, so an operator's permitted list can be searched with contains.
 */
public class Gestiune {

    private Integer id;
    private String nume;
    private String descriere;
    private String cf1;
    private String cf2;
    private String cf3;
    private String cf4;
    private String cf5;
    private boolean activ;
    private boolean vanzareCuStocNegativ;
    private boolean synced;

    public Gestiune() {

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

    public void setDescriere(String descriere) {
        this.descriere = descriere;
    }

    public void setCf1(String cf1) {
        this.cf1 = cf1;
    }

    public void setCf2(String cf2) {
        this.cf2 = cf2;
    }

    public void setCf3(String cf3) {
        this.cf3 = cf3;
    }

    public void setCf4(String cf4) {
        this.cf4 = cf4;
    }

    public void setCf5(String cf5) {
        this.cf5 = cf5;
    }

    public boolean getActiv() {
        return activ;
    }

    public void setActiv(boolean activ) {
        this.activ = activ;
    }

    public boolean getVanzareCuStocNegativ() {
        return vanzareCuStocNegativ;
    }

    public void setVanzareCuStocNegativ(boolean vanzareCuStocNegativ) {
        this.vanzareCuStocNegativ = vanzareCuStocNegativ;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /**
     * Expects at least 11 values in the gestiuni column order: id, nume, descriere, cf1 to cf5,
     * active, negative_sale, synced. Columns 0 and 8 to 10 must parse as integers, otherwise a
     * NumberFormatException is thrown. A nonzero flag counts as true.
     */
    public void updateValues(String values[]) {
        setId(Integer.valueOf(values[0]));
        setNume(values[1]);
        setDescriere(values[2]);
        setCf1(values[3]);
        setCf2(values[4]);
        setCf3(values[5]);
        setCf4(values[6]);
        setCf5(values[7]);
        setActiv(Integer.valueOf(values[8]) != 0);
        setVanzareCuStocNegativ(Integer.valueOf(values[9]) != 0);
        setSynced(Integer.valueOf(values[10]) != 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gestiune)) return false;
        Gestiune other = (Gestiune) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}

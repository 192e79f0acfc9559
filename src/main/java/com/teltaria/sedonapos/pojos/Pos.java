package com.teltaria.sedonapos.pojos;

/**
 * POS terminal a document is issued on. Two instances are equal when their ids are equal.
 */
public class Pos {

    private Integer id;
    private String nume;
    private String descriere;
    private String cod;
    private String adresaIp;
    private boolean activ;
    private boolean vanzareCuStocNegativ;
    private boolean synced;

    public Pos() {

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

    public void setCod(String cod) {
        this.cod = cod;
    }

    public void setAdresaIp(String adresaIp) {
        this.adresaIp = adresaIp;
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
     * Expects at least 8 values in the posuri column order: id, nume, descriere, cod, adresa_ip,
     * active, negative_sale, synced. Columns 0 and 5 to 7 must parse as integers, otherwise a
     * NumberFormatException is thrown. A nonzero flag counts as true.
     */
    public void updateValues(String values[]) {
        setId(Integer.valueOf(values[0]));
        setNume(values[1]);
        setDescriere(values[2]);
        setCod(values[3]);
        setAdresaIp(values[4]);
        setActiv(Integer.valueOf(values[5]) != 0);
        setVanzareCuStocNegativ(Integer.valueOf(values[6]) != 0);
        setSynced(Integer.valueOf(values[7]) != 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pos)) return false;
        Pos other = (Pos) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}

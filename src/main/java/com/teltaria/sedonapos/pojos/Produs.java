/*
 * Holds one catalogue item: price, VAT rate, codes, descriptive text, three-state ask/scale codes
 * and stock quantities keyed by depot id. Rows arrive as string arrays through updateValues, which
 * routes each column through the setters so the cached department and measure-unit names are
 * cleared when their ids change. Display text is built lazily: the names are looked up once
 * through Manager's database, and getDisplayLine formats the fields with Manager's product format
 * and keeps the result until resetDisplayFormat. The getInherit methods resolve each ask/scale
 * code from the product, then its measure unit, then its department, and, for the two ask codes
 * only, Manager's global setting.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;
import java.util.Hashtable;

public class Produs {

    /**
     * askQuantity, askPrice and useScale are three-state codes: 0 means inherit (see the
     * getInherit methods), 1 means yes and any other value means no; their getters report null as
     * 0.
     */
    private Integer id,
            id_departament,
            id_unitate_masura,
            askQuantity,
            askPrice,
            useScale;

    /**
     * The getters report a null service as false and a null forSale or active as true, so callers
     * never receive null for those three; synced is set to false by the constructor.
     */
    private Boolean service,
            forSale,
            active,
            synced;

    /**
     * Stock quantity per depot id, created on first access by getStocuri; Hashtable rejects null
     * keys and values, so a null depot id or quantity throws NullPointerException.
     */
    private Hashtable<Integer, BigDecimal> stocuri;

    public BigDecimal getPret() {
        return pret;
    }

    public void setPret(BigDecimal pret) {
        this.pret = pret;
    }

    /**
     * The constructor and updateValues keep both amounts at scale 2 with HALF_UP rounding; setPret
     * and setCota_tva store whatever scale they are given.
     */
    private BigDecimal pret, cota_tva;
    /**
     * displayLine, numeDepartament and numeUnitateMasura are lazily filled caches where null means
     * not yet computed; the id setters and resetDisplayFormat set them back to null.
     */
    private String nume,
            cod_bare,
            cod_plu,
            cod_intern,
            marime,
            culoare,
            compozitie,
            descriere,
            image_id,
            cf1,
            cf2,
            cf3,
            cf4,
            cf5,
            displayLine,
            numeDepartament, //this are used as cache
            numeUnitateMasura;
    private Integer previousDepartment,
            previousUm;
    private Boolean editable = true;

    /**
     * Starts with price 0.00, VAT rate 19.00, not synced and all three ask/scale codes at 0, so
     * every one of them is inherited until set.
     */
    public Produs() {
        pret = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        cota_tva = new BigDecimal(19).setScale(2, BigDecimal.ROUND_HALF_UP);
        synced = false;
        askPrice = askQuantity = useScale = 0;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_departament() {
        return id_departament;
    }

    public void setId_departament(Integer id_departament) {
        // The cached department name is cleared only when the id changes; when the current id is
        // null the branch is always taken, so even a null argument clears the cache.
        if (this.id_departament == null || !this.id_departament.equals(id_departament)) {
            this.id_departament = id_departament;
            numeDepartament = null;
        }
    }

    public Integer getId_unitate_masura() {
        return id_unitate_masura;
    }

    /**
     * Same rule as setId_departament: a different id, or a current id of null, drops the cached
     * unit name so getNumeUnitateMasura looks it up again.
     */
    public void setId_unitate_masura(Integer id_unitate_masura) {
        if (this.id_unitate_masura == null || !this.id_unitate_masura.equals(id_unitate_masura)) {
            this.id_unitate_masura = id_unitate_masura;
            numeUnitateMasura = null;
        }
    }

    public String getNume() {
        return nume;
    }

    public void setNume(String nume) {
        this.nume = nume;
    }

    public BigDecimal getCota_tva() {
        return cota_tva;
    }

    public void setCota_tva(BigDecimal cota_tva) {
        this.cota_tva = cota_tva;
    }

    public String getCod_bare() {
        return cod_bare;
    }

    public void setCod_bare(String cod_bare) {
        this.cod_bare = cod_bare;
    }

    public String getCod_plu() {
        return cod_plu;
    }

    public void setCod_plu(String cod_plu) {
        this.cod_plu = cod_plu;
    }

    public String getCod_intern() {
        return cod_intern;
    }

    public void setCod_intern(String cod_intern) {
        this.cod_intern = cod_intern;
    }

    public String getMarime() {
        return marime;
    }

    public void setMarime(String marime) {
        this.marime = marime;
    }

    public String getCuloare() {
        return culoare;
    }

    public void setCuloare(String culoare) {
        this.culoare = culoare;
    }

    public String getCompozitie() {
        return compozitie;
    }

    public void setCompozitie(String compozitie) {
        this.compozitie = compozitie;
    }

    public String getDescriere() {
        return descriere;
    }

    public void setDescriere(String descriere) {
        this.descriere = descriere;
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

    public Integer getPreviousDepartment() {
        return previousDepartment;
    }

    public void setPreviousDepartment(Integer previousDepartment) {
        this.previousDepartment = previousDepartment;
    }

    public Integer getPreviousUm() {
        return previousUm;
    }

    public void setPreviousUm(Integer previousUm) {
        this.previousUm = previousUm;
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
        if (active == null) return true;
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getForSale() {
        if (forSale == null) return true;
        return forSale;
    }

    public void setForSale(Boolean forSale) {
        this.forSale = forSale;
    }

    public Boolean getService() {
        if (service == null) return false;
        return service;
    }

    public void setService(Boolean service) {
        this.service = service;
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

    public String getImage_id() {
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    public Integer getUseScale() {
        if (useScale == null) return 0;
        return useScale;
    }

    public void setUseScale(Integer useScale) {
        this.useScale = useScale;
    }

    /**
     * Looks the department up in Manager's department collection on every call, keyed by
     * id_departament, whereas getNumeDepartament caches only the name.
     */
    public Department getDepartament() {
        return Manager.getManager().getDb().getDepartments(false).get(id_departament);
    }

    /**
     * With no department id the name of Department.getSample() is cached; otherwise the
     * department's own name is fetched once and reused until setId_departament changes the id.
     */
    public String getNumeDepartament() {
        if (numeDepartament == null) {
            if (id_departament == null)
                numeDepartament = Department.getSample().getNume();
            else
                numeDepartament = Manager.getManager().getDb().getDepartments(false).get(id_departament).getNume();
        }
        return numeDepartament;
    }

    /**
     * Three cases: no unit id caches the sample unit's name, an empty measure-unit collection
     * caches an empty string, otherwise the unit's own name is cached. The empty-string result
     * stays cached until setId_unitate_masura changes the id, even if units are loaded later.
     */
    public String getNumeUnitateMasura() {
        if (numeUnitateMasura == null) {
            if (id_unitate_masura == null)
                numeUnitateMasura = UnitateMasura.getSample().getNume();
            else if (Manager.getManager().getDb().getMeasureUnits().size() != 0)
                numeUnitateMasura = Manager.getManager().getDb().getMeasureUnits().get(id_unitate_masura).getNume();
            else
                numeUnitateMasura = "";
        }
        return numeUnitateMasura;
    }

    public UnitateMasura getUnitateMasura() {
        return Manager.getManager().getDb().getMeasureUnits().get(id_unitate_masura);
    }

    /**
     * Formats once with Manager's product format and returns the cached string afterwards; field
     * setters do not clear it, so a changed nume or code appears only after resetDisplayFormat.
     */
    public String getDisplayLine() {
        if (displayLine == null) {
            displayLine = getDisplayLine(Manager.getManager().getProductFormat());
        }

        return displayLine;
    }

    /**
     * Arguments are positional, so the format refers to them by index: 1 nume, 2 cota_tva, 3
     * cod_bare, 4 cod_plu, 5 cod_intern, 6 marime, 7 culoare, 8 compozitie, 9 descriere, 10
     * department name, 11 unit name. For example "%1$s %2$s" with nume "Apa" and the default rate
     * gives "Apa 19.00"; an index above 11 throws MissingFormatArgumentException. Each text field
     * is wrapped in ObjectExtensions.isNull with "" as the second argument, and the call fills
     * both name caches as a side effect.
     */
    public String getDisplayLine(String format) {
        return String.format(format, ObjectExtensions.isNull(nume, ""), cota_tva, ObjectExtensions.isNull(cod_bare, ""),
                ObjectExtensions.isNull(cod_plu, ""), ObjectExtensions.isNull(cod_intern, ""),
                ObjectExtensions.isNull(marime, ""), ObjectExtensions.isNull(culoare, ""),
                ObjectExtensions.isNull(compozitie, ""), ObjectExtensions.isNull(descriere, ""), getNumeDepartament(),
                getNumeUnitateMasura());
    }

    /**
     * Only clears the cached line; the next getDisplayLine() rebuilds it from the current format
     * and fields.
     */
    public void resetDisplayFormat() {
        displayLine = null;
    }

    /**
     * Expects at least 27 columns in the fixed order below; a non-numeric entry in a numeric
     * column throws NumberFormatException part-way, leaving the earlier fields already updated.
     * Columns 16 to 19 and 25 are 0/non-0 flags, e.g. "0" gives false and "2" gives true.
     * displayLine is not cleared here.
     */
    public void updateValues(String[] values) {
        setId(Integer.valueOf(values[0]));
        setId_departament(Integer.valueOf(values[1]));
        setId_unitate_masura(Integer.valueOf(values[2]));
        setNume(values[3]);
        // Price and VAT are rounded to 2 decimals HALF_UP, e.g. "12.345" becomes 12.35.
        setPret(new BigDecimal(values[4]).setScale(2, BigDecimal.ROUND_HALF_UP));
        setCota_tva(new BigDecimal(values[5]).setScale(2, BigDecimal.ROUND_HALF_UP));
        setCod_bare(values[6]);
        setCod_plu(values[7]);
        setCod_intern(values[8]);
        setMarime(values[9]);
        setCuloare(values[10]);
        setCompozitie(values[11]);
        setDescriere(values[12]);
        setAskQuantity(Integer.valueOf(values[13]));
        setAskPrice(Integer.valueOf(values[14]));
        setImage_id(values[15]);
        setSynced(Integer.valueOf(values[16]) != 0);
        setEditable(Integer.valueOf(values[17]) != 0);
        setActive(Integer.valueOf(values[18]) != 0);
        setForSale(Integer.valueOf(values[19]) != 0);
        setCf1(values[20]);
        setCf2(values[21]);
        setCf3(values[22]);
        setCf4(values[23]);
        setCf5(values[24]);
        setService(Integer.valueOf(values[25]) != 0);
        setUseScale(Integer.valueOf(values[26]));
    }

    /**
     * Builds a preview product: language "en" gets the first text set, every other language the
     * default set. Fields are assigned directly, price and VAT keep the constructor values 0.00
     * and 19.00, and both ids stay null, so the department and unit names come from their sample
     * objects.
     */
    public static Produs getSample() {
        Produs sample = new Produs();
        switch (Manager.getManager().getCurrentLocale().getLanguage()) {
            case "en":
                sample.nume = "Sample product name";
                sample.cod_bare = "BARCODE00013";
                sample.cod_plu = "PLU59";
                sample.cod_intern = "INTERNALCODE";
                sample.marime = "XXXL";
                sample.culoare = "BLACK";
                sample.compozitie = "Comp:80  synthetic,20 wool";
                sample.descriere = "description of sample product";
                sample.cf1 = "Other 1";
                sample.cf2 = "Other 2";
                sample.cf3 = "Other 3";
                sample.cf4 = "Other 4";
                sample.cf5 = "Other 5";
                break;
            default:
                sample.nume = "Denumire produs de test";
                sample.cod_bare = "BARCODE00013";
                sample.cod_plu = "PLU59";
                sample.cod_intern = "CODINTERN";
                sample.marime = "XXXL";
                sample.culoare = "NEGRU";
                sample.compozitie = "Comp:80% sintetic,20 lana";
                sample.descriere = "descriere produs de test";
                sample.cf1 = "Alte 1";
                sample.cf2 = "Alte 2";
                sample.cf3 = "Alte 3";
                sample.cf4 = "Alte 4";
                sample.cf5 = "Alte 5";
                break;
        }

        return sample;
    }


    /**
     * Maps a field number to its text: 1 nume, 2 cod_bare, 3 cod_intern, 4 cod_plu, 5 to 8 marime,
     * culoare, compozitie, descriere, 9 to 13 cf1 to cf5; any other number, including 0, returns
     * null. Numbers 3 and 4 are in the opposite order from getDisplayLine's arguments.
     */
    public String getValueField(int field) {
        String value;

        switch (field) {
            case 1:
                value = nume;
                break;
            case 2:
                value = cod_bare;
                break;
            case 3:
                value = cod_intern;
                break;
            case 4:
                value = cod_plu;
                break;
            case 5:
                value = marime;
                break;
            case 6:
                value = culoare;
                break;
            case 7:
                value = compozitie;
                break;
            case 8:
                value = descriere;
                break;
            case 9:
                value = cf1;
                break;
            case 10:
                value = cf2;
                break;
            case 11:
                value = cf3;
                break;
            case 12:
                value = cf4;
                break;
            case 13:
                value = cf5;
                break;
            default:
                value = null;
        }
        return value;
    }

    /**
     * Takes the first non-zero code among the product, its measure unit, its department and
     * Manager's global setting; at each level 1 gives true and any other non-zero value false.
     * E.g. product 0 and unit 2 gives false without consulting the department. When the product
     * code is 0 the unit, and if needed the department, are looked up by id, so those entries must
     * exist.
     */
    public boolean getInheritAskQuantity() {
        if (getAskQuantity() == 0) {
            if (Manager.getManager().getDb().getMeasureUnits().get(getId_unitate_masura()).getAskQuantity() != 0) {
                return Manager.getManager().getDb().getMeasureUnits().get(getId_unitate_masura()).getAskQuantity() == 1;
            } else {
                if (Manager.getManager().getDb().getDepartments(false).get(getId_departament()).getAskQuantity() != 0) {
                    return Manager.getManager().getDb().getDepartments(false).get(getId_departament()).getAskQuantity() == 1;
                } else {
                    return Manager.getManager().getAskQuantity();
                }
            }
        } else {
            return getAskQuantity() == 1;
        }
    }

    /**
     * Same resolution chain as getInheritAskQuantity, applied to askPrice and ending at Manager's
     * global ask-price setting.
     */
    public boolean getInheritAskPrice() {
        if (getAskPrice() == 0) {
            if (Manager.getManager().getDb().getMeasureUnits().get(getId_unitate_masura()).getAskPrice() != 0) {
                return Manager.getManager().getDb().getMeasureUnits().get(getId_unitate_masura()).getAskPrice() == 1;
            } else {
                if (Manager.getManager().getDb().getDepartments(false).get(getId_departament()).getAskPrice() != 0) {
                    return Manager.getManager().getDb().getDepartments(false).get(getId_departament()).getAskPrice() == 1;
                } else {
                    return Manager.getManager().getAskPrice();
                }
            }
        } else {
            return getAskPrice() == 1;
        }
    }

    /**
     * Like the other getInherit methods but with no global fallback: when the product, unit and
     * department codes are all 0 the result is false, and the department code gives true only when
     * it equals 1.
     */
    public boolean getInheritUseScale() {
        if (getUseScale() == 0) {
            if (Manager.getManager().getDb().getMeasureUnits().get(getId_unitate_masura()).getUseScale() != 0) {
                return Manager.getManager().getDb().getMeasureUnits().get(getId_unitate_masura()).getUseScale() == 1;
            } else {
                return Manager.getManager().getDb().getDepartments(false).get(getId_departament()).getUseScale() != 0 &&
                        Manager.getManager().getDb().getDepartments(false).get(getId_departament()).getUseScale() == 1;
            }
        } else {
            return getUseScale() == 1;
        }
    }

    /**
     * Creates the map on first use so stock reads and writes never meet a null map.
     */
    private Hashtable<Integer, BigDecimal> getStocuri() {
        if (stocuri == null) {
            stocuri = new Hashtable<>();
        }
        return stocuri;
    }

    private void setStocuri(Hashtable<Integer, BigDecimal> stocuri) {
        this.stocuri = stocuri;
    }

    /**
     * A depot with no recorded stock reads as zero rather than null.
     */
    public BigDecimal getStocDinGestiuneId(Integer idDepozit) {
        return getStocuri().containsKey(idDepozit) ? stocuri.get(idDepozit) : BigDecimal.ZERO;
    }

    /**
     * Overwrites any earlier quantity stored for the same depot.
     */
    public void setStocInGestiuneId(Integer idDepozit, BigDecimal bigDecimal) {
        getStocuri().put(idDepozit, bigDecimal);
    }
}

/*
 * Holds one product line of a sale document: the optional ids id_bon, id_factura, id_comanda and
 * id_aviz that attach it to its document, its price including VAT, quantity, VAT rate and
 * discount, and the amounts derived from them. The product is looked up in the product map of
 * Manager's database whenever only its id is known, and the resolved object then supplies the id,
 * display name and unit name. calculateTotals must be called after pret, cantitate, cota_tva,
 * tip_discount and valoare_discount are set; it overwrites every derived amount, and no setter
 * recomputes them. Display name and unit name are cached on first read.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;

public class BonProdus{
    private Integer id;

    private Integer id_bon;

    /**
     * Paired with produs: once produs is resolved, getId_produs reports produs's id rather than
     * this field.
     */
    private volatile Integer id_produs;

    private Integer id_factura;

    private Integer id_comanda;

    private BigDecimal cantitate;

    private Integer tip_discount;

    private BigDecimal pret_fara_tva;
    private BigDecimal cota_tva;

    private BigDecimal valoare_discount;
    private BigDecimal valoare_discount_real;
    private BigDecimal valoare_net_fara_tva;
    private BigDecimal valoare_discount_fara_tva;
    private BigDecimal valoare_brut_fara_tva;
    private BigDecimal valoare_brut;
    private BigDecimal valoare_net;
    private BigDecimal total_tva;
    private BigDecimal total_tva_net;

    /**
     * Null means not yet resolved; getNumeUnitateMasura fills it on the first call and keeps that
     * value.
     */
    private String numeUnitateDeMasura = null;

    /**
     * Cached result of getDisplayName(); null forces a rebuild from the current basket format on
     * the next read.
     */
    private String display_name;

    private String after_product_text;

    private BigDecimal pret;

    private Integer id_aviz;

    private volatile Produs produs;

    /**
     * Money amounts start at 0.00 and quantity at 0.000, and tip_discount 1 selects a percentage
     * discount. pret_fara_tva, the fara_tva amounts and both VAT totals stay null until
     * calculateTotals runs.
     */
    public BonProdus() {
        setId(0);

        this.pret = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.cantitate = BigDecimal.ZERO.setScale(3, BigDecimal.ROUND_HALF_UP);
        this.cota_tva = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.tip_discount = 1;
        this.valoare_discount = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.valoare_discount_real = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.valoare_brut = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.valoare_net = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Integer getId() {
        return this.id;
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

    public Integer getId_factura() {
        return id_factura;
    }

    public void setId_factura(Integer id_factura) {
        this.id_factura = id_factura;
    }

    public Integer getId_comanda() {
        return id_comanda;
    }

    public void setId_comanda(Integer id_comanda) {
        this.id_comanda = id_comanda;
    }

    public Integer getId_aviz() {
        return id_aviz;
    }

    public void setId_aviz(Integer id_aviz) {
        this.id_aviz = id_aviz;
    }

    public Integer getId_produs() {
        // The volatile field is read once into a local, so the null check and getId() act on the
        // same object even if another thread replaces produs in between.
        Produs produs = this.produs;
        return produs==null?id_produs:produs.getId();
    }

    public void setId_produs(Integer id_produs) {
        this.id_produs = id_produs;
        // produs is replaced by whatever the lookup returns, so an object attached earlier through
        // setProdus is not kept.
        this.produs = Manager.getManager().getDb().getProducts().get(id_produs);
    }

    public void setProdus(Produs produs){
        this.produs = produs;
        // produs must not be null, because its id is read here.
        this.id_produs = produs.getId();
    }

    public BigDecimal getCantitate() {
        return cantitate;
    }

    public void setCantitate(BigDecimal cantitate) {
        this.cantitate = cantitate;
    }

    public Integer getTip_discount() {
        return tip_discount;
    }

    public void setTip_discount(Integer tip_discount) {
        this.tip_discount = tip_discount;
    }

    public BigDecimal getValoare_discount() {
        return valoare_discount;
    }

    public void setValoare_discount(BigDecimal valoare_discount) {
        this.valoare_discount = valoare_discount;
    }

    public BigDecimal getPret_fara_tva() {
        return pret_fara_tva;
    }

    public void setPret_fara_tva(BigDecimal pret_fara_tva) {
        this.pret_fara_tva = pret_fara_tva;
    }

    public BigDecimal getCota_tva() {
        return cota_tva;
    }

    public void setCota_tva(BigDecimal cota_tva) {
        this.cota_tva = cota_tva;
    }

    public BigDecimal getPret() {
        return pret;
    }

    public void setPret(BigDecimal pret) {
        this.pret = pret;
    }

    public String getAfter_product_text() {
        return after_product_text;
    }

    public void setAfter_product_text(String after_product_text) {
        this.after_product_text = after_product_text;
    }

    public String getDisplayName() {
        if(this.display_name==null){
            // Built once with the current basket format and cached; refreshDisplayFormat clears
            // it.
            this.display_name = getDisplayName(Manager.getManager().getBasketProductFormat());
        }
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    /**
     * This uses the attached produs, or looks up id_produs in the product map. A null id_produs
     * or an unresolved product renders the sample product instead.
     */
    public String getDisplayName(String format) {
        // getProdus also stores the looked-up product in produs, so later calls skip the lookup.
        Produs produs = this.id_produs==null?null:getProdus();
        return (produs==null?Produs.getSample():produs)
                .getDisplayLine(format);
    }

    public BigDecimal getValoare_discount_fara_tva() {
        return valoare_discount_fara_tva;
    }

    public void setValoare_discount_fara_tva(BigDecimal valoare_discount_fara_tva) {
        this.valoare_discount_fara_tva = valoare_discount_fara_tva;
    }

    public BigDecimal getValoare_discount_real() {
        return valoare_discount_real;
    }

    public void setValoare_discount_real(BigDecimal valoare_discount_real) {
        this.valoare_discount_real = valoare_discount_real;
    }

    public BigDecimal getValoare_net_fara_tva() {
        return valoare_net_fara_tva;
    }

    public void setValoare_net_fara_tva(BigDecimal valoare_net_fara_tva) {
        this.valoare_net_fara_tva = valoare_net_fara_tva;
    }

    public BigDecimal getValoare_brut_fara_tva() {
        return valoare_brut_fara_tva;
    }

    public void setValoare_brut_fara_tva(BigDecimal valoare_brut_fara_tva) {
        this.valoare_brut_fara_tva = valoare_brut_fara_tva;
    }

    public BigDecimal getValoare_net() {
        return valoare_net;
    }

    public void setValoare_net(BigDecimal valoare_net) {
        this.valoare_net = valoare_net;
    }

    public BigDecimal getValoare_brut() {
        return valoare_brut;
    }

    public void setValoare_brut(BigDecimal valoare_brut) {
        this.valoare_brut = valoare_brut;
    }

    public BigDecimal getTotal_tva() {
        return total_tva;
    }

    public void setTotal_tva(BigDecimal total_tva) {
        this.total_tva = total_tva;
    }

    public BigDecimal getTotal_tva_net() {
        return total_tva_net;
    }

    public void setTotal_tva_net(BigDecimal total_tva_net) {
        this.total_tva_net = total_tva_net;
    }

    public void setNumeUnitateMasura(String numeUnitateDeMasura) {
        this.numeUnitateDeMasura = numeUnitateDeMasura;
    }

    public String getNumeUnitateMasura() {
        // Resolved only once: if no product is found, the sample product's unit is cached and kept
        // even if a product is attached later, unless setNumeUnitateMasura overwrites it.
        if(numeUnitateDeMasura==null){
            Produs produs = getProdus();
            if(produs==null){
                numeUnitateDeMasura = Produs.getSample().getNumeUnitateMasura();
            }
            else{
                numeUnitateDeMasura = produs.getNumeUnitateMasura();
            }
        }
        return numeUnitateDeMasura;
    }

    public Produs getProdus() {
        Produs produs = this.produs;
        // Lazily resolves and caches the product; if the lookup returns null, produs stays null
        // and the lookup is repeated on the next call.
        return produs==null?(this.produs = Manager.getManager().getDb().getProducts()
                .get(this.id_produs)):produs;
    }

    public void calculateTotals() {

        // pret includes VAT, so the net unit price is pret / (1 + cota_tva/100), rounded to 2
        // places. Dividing by 100 always terminates, so the exact divide cannot throw. Example:
        // pret 121.00 with cota_tva 21 gives 121.00 / 1.21 = 100.00.
        this.pret_fara_tva = this.pret.divide(
                new BigDecimal(1).add(
                    (this.cota_tva.divide(new BigDecimal(100)))
                ), 2, BigDecimal.ROUND_HALF_UP
        );

        // Example: 121.00 × 2.000 = 242.00000, rounded to 242.00.
        this.valoare_brut = this.pret.multiply(this.cantitate).setScale(2, BigDecimal.ROUND_HALF_UP);

        // discount type 1: the discount value is a percentage of the gross value
        if(this.tip_discount == 1){
            // Example: 242.00 gross with a valoare_discount of 10 gives 242.00 × 0.10 = 24.20.
            this.valoare_discount_real = this.valoare_brut.multiply(this.valoare_discount.divide(new BigDecimal(100))).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        else{
            // Any other type treats valoare_discount as an absolute amount that includes VAT.
            this.valoare_discount_real = this.valoare_discount;
        }

        // Example: 24.20 / 1.21 = 20.00.
        this.valoare_discount_fara_tva = this.valoare_discount_real.divide(
                new BigDecimal(1).add(
                        (this.cota_tva.divide(new BigDecimal(100)))
                ), 2, BigDecimal.ROUND_HALF_UP
        );

        // Example: 242.00 − 24.20 = 217.80. It is not rescaled, so it keeps the larger scale of
        // its two operands.
        this.valoare_net = this.valoare_brut.subtract(this.valoare_discount_real);

        // Example: 217.80 / 1.21 = 180.00.
        this.valoare_net_fara_tva = this.valoare_net.divide(
                new BigDecimal(1).add(
                        (this.cota_tva.divide(new BigDecimal(100)))
                ), 2, BigDecimal.ROUND_HALF_UP
        );
        // Example: 242.00 / 1.21 = 200.00.
        this.valoare_brut_fara_tva = this.valoare_brut.divide(
                new BigDecimal(1).add(
                        (this.cota_tva.divide(new BigDecimal(100)))
                ), 2, BigDecimal.ROUND_HALF_UP
        );

        // VAT is taken as a difference, so the amount without VAT plus VAT equals the gross
        // exactly. Example: total_tva = 242.00 − 200.00 = 42.00, and total_tva_net = 217.80 −
        // 180.00 = 37.80.
        this.total_tva = this.valoare_brut.subtract(this.valoare_brut_fara_tva);
        this.total_tva_net = this.valoare_net.subtract(this.valoare_net_fara_tva);

    }

    public void refreshDisplayFormat() {
        // Only the display name is cleared; a cached unit name stays.
        setDisplay_name(null);
    }

    public static BonProdus getSample() {
        // Returns a new line with the constructor defaults and no product, which display code
        // renders through the sample product.
        return new BonProdus();
    }
}

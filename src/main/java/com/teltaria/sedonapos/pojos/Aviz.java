/*
 * Holds one aviz document. It carries header data (client, operator, gestiune, pos, serie and
 * numar, delegat and intocmit details, notes and coordinates), its BonProdus lines, three money
 * totals, and sync and print settings. The constructor seeds the operator, serie, numar and,
 * optionally, the delegat fields from the Manager singleton. The id setters look up the linked
 * Client, Operator, Gestiune and Pos in Manager's database, so each id stays paired with its
 * object. calculateTotalAviz folds the product lines into the totals, and getTotal exposes
 * total_de_plata through the Document interface.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class Aviz implements Document {

    /**
     * Starts at 0 rather than null, so a newly built aviz carries id 0 until setId assigns another
     * value.
     */
    private Integer id = 0;
    /**
     * Declared volatile, like client, synced and sync_time, so a write from one thread is seen by
     * reads in other threads. getId_client only falls back to this field while client is null.
     */
    private volatile Integer id_client;
    private Integer id_operator;
    private Integer id_factura;
    private Integer id_gestiune;
    private Integer id_pos;
    private Integer numar;
    private String serie;
    private Date data = new Date();
    /**
     * Each total starts at 0.00 (scale 2, half-up), so calculateTotalAviz can add to it without a
     * null check.
     */
    private BigDecimal total_fara_tva = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal total_tva = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal total_de_plata = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private String delegat_nume;
    private String delegat_ci;
    private String intocmit_nume;
    private String intocmit_cnp;
    private String mijloc_transport;
    private String obs1;
    private String obs2;
    private BigDecimal llong;
    private BigDecimal llat;
    private volatile Boolean synced;
    private volatile Date sync_time;
    private int copies;
    private String printerAddress;

    private volatile Client client;
    private Operator operator;
    private Gestiune gestiune;
    private Pos pos;
    /**
     * Created lazily by getProduse, so go through that getter rather than reading the field.
     */
    private ArrayList<BonProdus> produse;


    /**
     * setId_operator runs first, so the operator lookup also fills intocmit_nume and intocmit_cnp.
     * Then serie and numar take the manager's current aviz values, and synced starts false.
     */
    public Aviz() {
        Manager manager = Manager.getManager();
        this.setId_operator(manager.getCurrentOperatorId());

        this.serie = manager.getAvizCurrentSerie();
        this.numar = manager.getAvizCurrentNumber();
        this.synced = false;

        // When the manager flag is set, the delegat name, delegat ci and mijloc_transport are
        // copied from the current operator. A null operator leaves them null.
        boolean setDelegatToCurrentOperator = manager.getAvizDelegatOperator();

        if (setDelegatToCurrentOperator) {
            Operator operator = manager.getCurrentOperator();

            if (operator != null) {
                this.delegat_nume = operator.getNume();
                this.delegat_ci = operator.getCi();
                this.mijloc_transport = operator.getAuto();
            }
        }
    }


    /**
     * Assigns header fields and totals directly, not through setters, so the client, operator,
     * gestiune and pos objects are not looked up again. id, id_factura, coordinates, sync state,
     * copies, printer address and produse keep this object's values. Because getId_client prefers
     * the client object, a copied id_client is only returned while client is null. data ends up
     * referring to the same Date object as the source.
     */
    public void copyFrom(Aviz aviz) {
        this.id_client = aviz.id_client;
        this.id_operator = aviz.id_operator;
        this.id_gestiune = aviz.id_gestiune;
        this.id_pos = aviz.id_pos;
        this.serie = aviz.serie;
        this.numar = aviz.numar;
        this.data = aviz.data;
        this.total_fara_tva = aviz.total_fara_tva;
        this.total_tva = aviz.total_tva;
        this.total_de_plata = aviz.total_de_plata;
        this.delegat_nume = aviz.delegat_nume;
        this.delegat_ci = aviz.delegat_ci;
        this.intocmit_nume = aviz.intocmit_nume;
        this.intocmit_cnp = aviz.intocmit_cnp;
        this.mijloc_transport = aviz.mijloc_transport;
        this.obs1 = aviz.obs1;
        this.obs2 = aviz.obs2;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Example: a client object with id 7 and id_client 3 gives 7; with client null the result is
     * 3.
     */
    public Integer getId_client() {
        return client == null ? id_client : client.getId();
    }

    /**
     * Resolves the Client from Manager's client map, so getClient and getId_client agree with the
     * new id.
     */
    public void setId_client(Integer id_client) {
        this.id_client = id_client;
        this.client = Manager.getManager().getDb().getClients().get(this.id_client);
    }

    public void setClient(Client client) {
        this.client = client;
        this.id_client = client.getId();
    }

    public Integer getId_operator() {
        return id_operator;
    }

    /**
     * Besides storing the id, loads the Operator from the database and overwrites intocmit_nume
     * and intocmit_cnp with that operator's name and cnp. Calling it after setting those two
     * fields replaces them.
     */
    public void setId_operator(Integer id_operator) {
        this.id_operator = id_operator;
        this.operator = Manager.getManager().getDb().getOperators().get(this.id_operator);
        this.setIntocmit_nume(this.operator.getNume());
        this.setIntocmit_cnp(this.operator.getCnp());
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public Integer getNumar() {
        return numar;
    }

    public void setNumar(Integer numar) {
        this.numar = numar;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public BigDecimal getTotal_fara_tva() {
        return total_fara_tva;
    }

    public void setTotal_fara_tva(BigDecimal total_fara_tva) {
        this.total_fara_tva = total_fara_tva;
    }

    public BigDecimal getTotal_tva() {
        return total_tva;
    }

    public void setTotal_tva(BigDecimal total_tva) {
        this.total_tva = total_tva;
    }

    public BigDecimal getTotal_de_plata() {
        return total_de_plata;
    }

    public void setTotal_de_plata(BigDecimal total_de_plata) {
        this.total_de_plata = total_de_plata;
    }

    public String getDelegat_nume() {
        return delegat_nume;
    }

    public void setDelegat_nume(String delegat_nume) {
        this.delegat_nume = delegat_nume;
    }

    public String getDelegat_ci() {
        return delegat_ci;
    }

    public void setDelegat_ci(String delegat_ci) {
        this.delegat_ci = delegat_ci;
    }

    public String getIntocmit_nume() {
        return intocmit_nume;
    }

    public void setIntocmit_nume(String intocmit_nume) {
        this.intocmit_nume = intocmit_nume;
    }

    public String getIntocmit_cnp() {
        return intocmit_cnp;
    }

    public void setIntocmit_cnp(String intocmit_cnp) {
        this.intocmit_cnp = intocmit_cnp;
    }

    public String getMijloc_transport() {
        return mijloc_transport;
    }

    public void setMijloc_transport(String mijloc_transport) {
        this.mijloc_transport = mijloc_transport;
    }

    public String getObs1() {
        return obs1;
    }

    public void setObs1(String obs1) {
        this.obs1 = obs1;
    }

    public String getObs2() {
        return obs2;
    }

    public void setObs2(String obs2) {
        this.obs2 = obs2;
    }

    public BigDecimal getLlong() {
        return llong;
    }

    public void setLlong(BigDecimal llong) {
        this.llong = llong;
    }

    public BigDecimal getLlat() {
        return llat;
    }

    public void setLlat(BigDecimal llat) {
        this.llat = llat;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Date getSync_time() {
        return sync_time;
    }

    public void setSync_time(Date sync_time) {
        this.sync_time = sync_time;
    }

    /**
     * Creates the list on first use, so callers can add lines to the returned list and never
     * receive null.
     */
    public ArrayList<BonProdus> getProduse() {
        if (this.produse == null) {
            this.produse = new ArrayList<BonProdus>();
        }
        return this.produse;
    }

    @Override
    public Client getClient() {
        return this.client;
    }

    /**
     * Reads the operator object loaded by setId_operator, not id_operator.
     */
    public String getOperatorName() {
        return this.operator.getNume();
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    /**
     * Adds each line's getValoare_net_fara_tva, getTotal_tva_net and getValoare_net onto the
     * totals currently stored and writes the sums back. For example, stored 0.00 and two lines
     * with valoare_net 10.00 and 5.50 give total_de_plata 15.50.
     */
    public void calculateTotalAviz() {
        if (this.getProduse() == null) {
            return;
        }

        // Works on local copies and assigns all three fields only after the loop finishes.
        BigDecimal total_fara_tva = this.total_fara_tva;
        BigDecimal total_tva = this.total_tva;
        BigDecimal total_de_plata = this.total_de_plata;

        for (BonProdus produs : this.getProduse()) {
            total_fara_tva = total_fara_tva.add(produs.getValoare_net_fara_tva());
            total_tva = total_tva.add(produs.getTotal_tva_net());
            total_de_plata = total_de_plata.add(produs.getValoare_net());
        }

        this.total_fara_tva = total_fara_tva;
        this.total_tva = total_tva;
        this.total_de_plata = total_de_plata;
    }

    /**
     * The Document total for an aviz is total_de_plata.
     */
    @Override
    public BigDecimal getTotal() {
        return this.getTotal_de_plata();
    }

    public int getCopies() {
        return this.copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public Integer getId_factura() {
        return id_factura;
    }

    public void setId_factura(Integer id_factura) {
        this.id_factura = id_factura;
    }

    public Integer getId_gestiune() {
        return id_gestiune;
    }

    /**
     * A null id clears gestiune; any other id is looked up in Manager's administrations map.
     */
    public void setId_gestiune(Integer id_gestiune) {
        this.id_gestiune = id_gestiune;
        this.gestiune = id_gestiune == null ? null : Manager.getManager().getDb().getAdministrations().get(this.id_gestiune);
    }

    public Integer getId_pos() {
        return id_pos;
    }

    /**
     * A null id clears pos; any other id is looked up in Manager's pos terminal map.
     */
    public void setId_pos(Integer id_pos) {
        this.id_pos = id_pos;
        this.pos = id_pos == null ? null : Manager.getManager().getDb().getPosTerminals().get(this.id_pos);
    }

    @Override
    public Gestiune getGestiune() {
        return this.gestiune;
    }

    @Override
    public Pos getPos() {
        return this.pos;
    }

    /**
     * Keeps id_pos and pos in step; a null Pos clears both.
     */
    public void setPos(Pos pos) {
        this.id_pos = pos == null ? null : pos.getId();
        this.pos = pos;
    }

    /**
     * Keeps id_gestiune and gestiune in step; a null Gestiune clears both.
     */
    public void setGestiune(Gestiune gestiune) {
        this.id_gestiune = gestiune == null ? null : gestiune.getId();
        this.gestiune = gestiune;
    }

    /**
     * Reports the aviz constant to code working through the Document interface.
     */
    public int getDocumentType() {
        return Document.DOC_AVIZ;
    }
}

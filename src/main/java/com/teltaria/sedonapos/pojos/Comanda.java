/*
 * Holds one document of type DOC_COMANDA: its client, recording operator, gestiune and pos, plus
 * number, dates, notes, totals and product lines. Id setters resolve the matching object through
 * Manager's getDb() lookups. setClient, setPos and setGestiune work the other way, filling the id
 * from the object. The constructor reads the current operator from Manager, so Manager and its
 * database must be ready before an instance is made. calculateTotalComanda sums the product lines
 * into the totals, and copyFrom takes header values from another instance.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class Comanda implements Document{
    private Integer id;
    /**
     * Volatile like client, so a thread calling getId_client sees the latest writes. The two
     * fields are still written one after the other, not together.
     */
    private volatile Integer id_client; // client selectat
    private Integer id_operator; // (operatorul care inregistreaza)
    private Integer id_gestiune; // cea selectata
    private Integer id_pos; // dsipozitivul care o inregistreaza

    private volatile Client client;// cel selectat
    private Operator operator; // operatorul care inregistreaza
    private Gestiune gestiune; // cea selectata
    private Pos pos;// dispozitivul pe care se inregistreaza

    private Integer numar;

    private Date data;
    private Date data_livrare;
    private String obs1;
    private String obs2;
    private BigDecimal total_fara_tva;
    private BigDecimal total_tva;
    private BigDecimal total_de_plata;

    private String intocmit_nume;
    private String intocmit_cnp;

    private Integer status;

    private BigDecimal llong;
    private BigDecimal llat;

    private ArrayList<BonProdus> produse;

    /**
     * Volatile so that sync state written by one thread is visible to threads reading it.
     */
    private volatile Boolean synced;
    private volatile Date sync_time;

    private int copies;
    private String printerAddress;

    /**
     * Starts with zeroed two-place totals, both dates set to now and status 1. setId_operator then
     * needs the current operator id to resolve, because it reads that operator's name and cnp at
     * once.
     */
    public Comanda() {
        id = 0;
        numar = 0;
        total_fara_tva = BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP);
        total_tva = BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP);
        total_de_plata = BigDecimal.ZERO.setScale(2,RoundingMode.HALF_UP);

        data = new java.util.Date();
        data_livrare = new java.util.Date();
        status = 1;

        synced = false;

        setId_operator(Manager.getManager().getCurrentOperatorId());
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId_operator() {
        return id_operator;
    }

    /**
     * Looks the operator up and copies its nume and cnp into intocmit_nume and intocmit_cnp. The
     * lookup result is used without a null check, so the id must resolve to an operator.
     */
    public void setId_operator(Integer id_operator) {
        this.id_operator = id_operator;
        operator = Manager.getManager().getDb().getOperators().get(this.id_operator);
        intocmit_nume = operator.getNume();
        intocmit_cnp = operator.getCnp();
    }

    /**
     * Reads the volatile client once into a local, so the null test and getId act on the same
     * object. When a client object is present, its id takes precedence over id_client.
     */
    public Integer getId_client() {
        Client c = client;
        return c == null?id_client:c.getId();
    }

    public void setId_client(Integer id_client) {
        this.id_client = id_client;
        // If the lookup yields null, client becomes null and getId_client falls back to the stored
        // id.
        client = Manager.getManager().getDb().getClients().get(this.id_client);
    }

    /**
     * client must be non-null, because its id is read right away.
     */
    public void setClient(Client client)
    {
        this.client = client;
        this.id_client = client.getId();
    }

    @Override
    public Client getClient() {
        return client;
    }

    @Override
    public Integer getNumar() {
        return numar;
    }

    public void setNumar(Integer numar) {
        this.numar = numar;
    }

    @Override
    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public Date getData_livrare() {
        return data_livrare;
    }

    public void setData_livrare(Date data_livrare) {
        this.data_livrare = data_livrare;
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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public ArrayList<BonProdus> getProduse() {
        if (produse == null)
        {
            produse = new ArrayList<>();
        }
        return produse;
    }

    /**
     * Adds each product's net amounts onto the current totals rather than replacing them, so it
     * relies on totals that start at zero. For example, from 0.00 with lines whose valoare_net is
     * 10.00 and 5.50, total_de_plata becomes 15.50; a second call would make it 31.00.
     */
    public void calculateTotalComanda()
    {
        if (getProduse() == null)
            return;
        for (BonProdus bp:getProduse())
        {
            total_fara_tva = total_fara_tva.add(bp.getValoare_net_fara_tva());
            total_tva = total_tva.add(bp.getTotal_tva_net());
            total_de_plata = total_de_plata.add(bp.getValoare_net());
        }
    }

    @Override
    public BigDecimal getTotal() {
        return total_de_plata;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    /**
     * Copies ids, number, dates, totals, preparer details and notes. It does not copy id, status,
     * products, sync state or the resolved client, operator, gestiune and pos objects, so those
     * keep this instance's earlier values. Because getId_client prefers the client object, it
     * keeps returning the old client's id while that object is set.
     */
    public void copyFrom(Comanda c)
    {
        this.id_client = c.id_client;
        this.id_operator = c.id_operator;
        this.id_gestiune = c.id_gestiune;
        this.id_pos = c.id_pos;
        this.numar = c.numar;
        this.data =c.data;
        this.data_livrare = c.data_livrare;
        this.total_fara_tva = c.total_fara_tva;
        this.total_tva = c.total_tva;
        this.total_de_plata = c.total_de_plata;
        this.intocmit_nume = c.intocmit_nume;
        this.intocmit_cnp = c.intocmit_cnp;
        this.obs1 = c.obs1;
        this.obs2 = c.obs2;
    }

    public Integer getId_gestiune() {
        return id_gestiune;
    }

    public void setId_gestiune(Integer id_gestiune) {
        this.id_gestiune = id_gestiune;
        // A null id also clears the object instead of looking it up.
        this.gestiune = (id_gestiune == null)?null:Manager.getManager().getDb().getAdministrations().get(this.id_gestiune);
    }

    public Integer getId_pos() {
        return id_pos;
    }

    public void setId_pos(Integer id_pos) {
        this.id_pos = id_pos;
        this.pos = (id_pos == null)?null: Manager.getManager().getDb().getPosTerminals().get(this.id_pos);
    }

    @Override
    public Gestiune getGestiune() {
        return gestiune;
    }

    @Override
    public Pos getPos() {
        return pos;
    }

    /**
     * Sets the id and the object together without a database lookup; a null Pos clears both.
     */
    public void setPos(Pos p)
    {
        id_pos = (p== null)?null:p.getId();
        pos = p;
    }

    public void setGestiune(Gestiune g)
    {
        id_gestiune = (g== null)?null:g.getId();
        gestiune = g;
    }

	/**
	 * Returns DOC_COMANDA so that code working through Document can tell this type apart.
	 */
	@Override
	public int getDocumentType() {
		return Document.DOC_COMANDA;
	}
}

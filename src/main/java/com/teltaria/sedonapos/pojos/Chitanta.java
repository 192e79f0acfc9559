/*
 * Models a payment document with series, number, date, amount and free-text fields, and links to
 * an operator, client, gestiune and pos. Each id setter resolves the matching object from
 * Manager's database, so id and object stay paired. The no-arg constructor stamps the current
 * date, the current operator (copying its name and cnp into the intocmit fields) and the current
 * series. Alocare objects record how much of suma goes to each Factura. Each one adds itself to
 * the owning Chitanta's map, keyed by factura id, and getSumaAlocata, getSumaDeAlocat and alocata
 * sum the allocations against suma.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;
import java.util.Date;

public class Chitanta implements Document{

    private Integer id;

    private Integer id_operator;

    private volatile Integer id_client;

    private Integer id_gestiune;

    private Integer id_pos;

    private String serie;

    private Integer numar;

    private Date data;

    private BigDecimal suma;

    private String descriere;

    private String obs1;

    private String obs2;

    private String intocmit_nume;

    private String intocmit_cnp;

    private BigDecimal llong;

    private BigDecimal llat;

    private volatile Boolean synced;

    private volatile Date sync_time;

    private String printerAddress;

    /**
     * Left at 0 unless set, and carried over by the copy constructor.
     */
    private int copies;

    private volatile Client client;

    private Operator operator;

    private Gestiune gestiune;

    private Pos pos;

    /**
     * Created lazily by getAlocari(); keyed by factura id.
     */
    private HashList<Integer, Alocare> alocari;

    public Chitanta(){
        this.id = 0;
        this.data = new Date();
        this.suma = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        // setId_operator reads the resolved operator immediately, so the current operator id must
        // exist in the operators map when a Chitanta is constructed.
        setId_operator(Manager.getManager().getCurrentOperatorId());
        this.serie = Manager.getManager().getChitantaCurrentSerie();
        this.synced = false;
    }

    /**
     * Copies id, the fields handled by copyFrom, and then the resolved objects, location, printer,
     * copies and sync state. Only references are assigned, so the mutable Date is shared with the
     * source. alocari is not copied, so the copy starts with no allocations.
     */
    public Chitanta(Chitanta chitanta) {
        this.id = chitanta.id;
        copyFrom(chitanta);
        this.printerAddress = chitanta.printerAddress;
        this.copies = chitanta.copies;
        this.client = chitanta.client;
        this.operator = chitanta.operator;
        this.gestiune = chitanta.gestiune;
        this.pos = chitanta.pos;
        this.llat = chitanta.llat;
        this.llong = chitanta.llong;
        this.synced = chitanta.synced;
        this.sync_time = chitanta.sync_time;
    }

    /**
     * Copies ids and document fields but not id, the resolved client, operator, gestiune and pos,
     * location, printer or sync state. Because getId_client prefers the client object, a client
     * object already attached here still decides getId_client after this call.
     */
    public void copyFrom(Chitanta chitanta) {
        this.id_operator = chitanta.id_operator;
        this.id_client = chitanta.id_client;
        this.id_gestiune = chitanta.id_gestiune;
        this.id_pos = chitanta.id_pos;
        this.serie = chitanta.serie;
        this.numar = chitanta.numar;
        this.data = chitanta.data;
        this.suma = chitanta.suma;
        this.descriere = chitanta.descriere;
        this.obs1 = chitanta.obs1;
        this.obs2 = chitanta.obs2;
        this.intocmit_nume = chitanta.intocmit_nume;
        this.intocmit_cnp = chitanta.intocmit_cnp;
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

    public void setId_operator(Integer id_operator) {
        this.id_operator = id_operator;
        // The lookup result is dereferenced at once, so the id must resolve to an operator. The
        // intocmit fields are overwritten with that operator's name and cnp.
        this.operator = Manager.getManager().getDb().getOperators().get(this.id_operator);
        this.intocmit_nume = operator.getNume();
        this.intocmit_cnp = operator.getCnp();
    }

    public Integer getId_client() {
        // Reads the volatile field once, so the null check and getId() use the same object.
        Client client = this.client;
        return client==null?id_client:client.getId();
    }

    public void setId_client(Integer id_client) {
        this.id_client = id_client;
        // Unlike setId_gestiune and setId_pos, a null id is passed to the lookup rather than
        // short-circuited.
        this.client = Manager.getManager().getDb().getClients().get(this.id_client);
    }

    public void setClient(Client client){
        this.client = client;
        // client must not be null, because its id is read here.
        this.id_client = client.getId();
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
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

    public BigDecimal getSuma() {
        return suma;
    }

    public void setSuma(BigDecimal suma) {
        this.suma = suma;
    }

    public String getDescriere() {
        return descriere;
    }

    public void setDescriere(String descriere) {
        this.descriere = descriere;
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

    @Override
    public Client getClient() {
        return client;
    }

    public String getOperatorName() {
        // Requires operator to be set, either through setId_operator or the copy constructor.
        return this.operator.getNume();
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

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    @Override
    public BigDecimal getTotal() {
        // Same value as getSuma; the Document interface reads the amount through this method.
        return suma;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public Integer getId_gestiune() {
        return id_gestiune;
    }

    public void setId_gestiune(Integer id_gestiune) {
        this.id_gestiune = id_gestiune;
        // A null id clears gestiune without a lookup.
        this.gestiune = id_gestiune==null?null:Manager.getManager().getDb().getAdministrations().get(this.id_gestiune);
    }

    public Integer getId_pos() {
        return id_pos;
    }

    public void setId_pos(Integer id_pos) {
        this.id_pos = id_pos;
        this.pos = id_pos==null?null:Manager.getManager().getDb().getPosTerminals().get(this.id_pos);
    }

    @Override
    public Gestiune getGestiune() {
        return gestiune;
    }

    @Override
    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos pos) {
        // Sets id and object from the same argument; null clears both.
        this.id_pos = pos==null?null:pos.getId();
        this.pos = pos;
    }

    public void setGestiune(Gestiune gestiune) {
        this.id_gestiune = gestiune==null?null:gestiune.getId();
        this.gestiune = gestiune;
    }

    public BigDecimal getSumaAlocata() {
        // Example: suma 100.00 with allocations of 30.00 and 50.00 gives 80.00, so getSumaDeAlocat
        // returns 20.00 and alocata returns false.
        BigDecimal total = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
        for(Alocare alocare:getAlocari().getArrayList()){
            total = total.add(alocare.getSuma());
        }

        return total;
    }

    public BigDecimal getSumaDeAlocat() {
        return suma.subtract(getSumaAlocata());
    }

    public boolean alocata(){
        // An over-allocation also counts as fully allocated. compareTo ignores scale, so 100.0 and
        // 100.00 compare equal.
        return getSumaAlocata().compareTo(suma)>=0;
    }

    /**
     * Creates the map on first use, so the allocation methods never see a null map.
     */
    private HashList<Integer, Alocare> getAlocari() {
        if(alocari==null){
            this.alocari = new HashList<>();
        }
        return alocari;
    }

    public int getAlocariSize(){
        return getAlocari().size();
    }

    public Alocare getAlocareByIndex(int i){
        return getAlocari().getByIndex(i);
    }

    public Alocare getAlocareByFacturaId(Integer idFactura){
        return getAlocari().get(idFactura);
    }

    /**
     * Returns whatever the map's remove yields for that factura id.
     */
    public Alocare removeAlocareByFacturaId(Integer idFactura){
        return getAlocari().remove(idFactura);

    }

    /**
     * Inner (non-static) class: each Alocare is bound to the Chitanta that created it and reads
     * that Chitanta's map. The constructor is package-private.
     */
    public class Alocare {
        private Factura factura;

        private BigDecimal suma;

        Alocare(Factura factura, BigDecimal suma){
            this.factura = factura;
            this.suma = suma;

            // An Alocare registers itself under its factura's id while it is being constructed, so
            // factura must not be null.
            getAlocari().put(factura.getId(), this);
        }

        public BigDecimal getSuma() {
            return suma;
        }

        public Factura getFactura() {
            return factura;
        }

        protected void setDocument(Factura factura) {
            // Only the factura reference changes; the map entry stays under the id it was
            // registered with.
            this.factura = factura;
        }

        protected void setSuma(BigDecimal suma) {
            this.suma = suma;
        }

        protected Alocare remove() {
            // Removes by the current factura's id and returns this Alocare for chaining.
            getAlocari().remove(this.factura.getId());
            return this;
        }

    }

    @Override
    public int getDocumentType() {
        // Identifies this document as a Chitanta among Document implementations.
        return Document.DOC_CHITANTA;
    }
}

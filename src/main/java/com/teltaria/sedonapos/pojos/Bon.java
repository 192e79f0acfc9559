/*
 * Holds one bon: header data, BonProdus lines, BonPlata payments and the money figures derived
 * from them. It also carries fiscal printer details, the ECRCmdSaleRes result, sync state and
 * print settings. setPayMethod edits the payment list and then calls calculateTotalReceipt. That
 * method recomputes total and totalDiscount from the lines, and totalPaid, remainingValue and
 * changeValue from the payments. The id setters resolve the linked Client, Operator, Gestiune and
 * Pos from Manager's database so each id stays paired with its object. The class exposes its
 * total, date and links through the Document interface.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;
import com.zenmero.ecrlibrary.ECRCmdSaleRes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class Bon implements Document {

    private Integer id;
    private volatile Integer id_client;
    private Integer id_operator;
    private Integer id_pos;
    private Integer id_gestiune;
    private Integer id_factura;
    private Integer numar, dailyReportNumber;
    private Integer printStatus;
    private Date data_ora;
    private String cui_beneficar;
    private String email;
    /**
     * Money fields start at 0.00 (scale 2, half-up), so their getters return a value before
     * calculateTotalReceipt has run.
     */
    private BigDecimal total = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal totalDiscount = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal remainingValue = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal changeValue = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal totalPaid = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    private BigDecimal llong;
    private BigDecimal llat;
    private Integer fiscalNumber, fiscalNumberOnDailyReport;
    private String afterHeaderText, beforeFooterText;
    private String printerSerialNumber;
    private volatile Boolean synced;
    private String printerAddress;
    private volatile Date sync_time;
    private int copies;

    /**
     * Declared volatile, like id_client, synced and sync_time, so a write from one thread is
     * visible to reads in others.
     */
    private volatile Client client;
    private Operator operator;
    private Gestiune gestiune;
    private Pos pos;
    /**
     * Both lists are created lazily by getProduse and getPlati. calculateTotalReceipt reads
     * produse directly and returns early while it is still null.
     */
    private ArrayList<BonProdus> produse;
    private ArrayList<BonPlata> plati;
    private ECRCmdSaleRes ecrCmdSaleRes;


    /**
     * id and printStatus start at 0 and synced at false; every other field stays at its
     * initializer or null until set.
     */
    public Bon() {
        this.id = 0;
        this.printStatus = 0;
        this.synced = false;
    }


    /**
     * Assigns header, money and fiscal fields directly, without setters, so the client, operator,
     * gestiune and pos objects are not reloaded. id, coordinates, sync state, printer address,
     * copies, produse, plati and ecrCmdSaleRes keep this object's values. Because getId_client
     * prefers the client object, a copied id_client shows only while client is null.
     */
    public void copyFrom(Bon bon) {
        this.id_operator = bon.id_operator;
        this.id_client = bon.id_client;
        this.id_factura = bon.id_factura;
        this.id_gestiune = bon.id_gestiune;
        this.id_pos = bon.id_pos;
        this.numar = bon.numar;
        this.data_ora = bon.data_ora;
        this.cui_beneficar = bon.cui_beneficar;
        this.email = bon.email;
        this.total = bon.total;
        this.totalDiscount = bon.totalDiscount;
        this.remainingValue = bon.remainingValue;
        this.changeValue = bon.changeValue;
        this.totalPaid = bon.totalPaid;
        this.dailyReportNumber = bon.dailyReportNumber;
        this.printStatus = bon.printStatus;
        this.fiscalNumber = bon.fiscalNumber;
        this.fiscalNumberOnDailyReport = bon.fiscalNumberOnDailyReport;
        this.afterHeaderText = bon.afterHeaderText;
        this.beforeFooterText = bon.beforeFooterText;
        this.printerSerialNumber = bon.printerSerialNumber;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Returns the client object's id when one is set, otherwise the stored id_client.
     */
    public Integer getId_client() {
        return client == null ? id_client : client.getId();
    }

    /**
     * A null id clears client without touching the database; any other id is looked up in
     * Manager's client map.
     */
    public void setId_client(Integer id_client) {
        this.id_client = id_client;
        this.client = (id_client != null) ? Manager.getManager().getDb().getClients().get(this.id_client) : null;
    }

    /**
     * Accepts null, which clears both client and id_client.
     */
    public void setClient(Client client) {
        this.client = client;
        this.id_client = client == null ?  null : client.getId();
    }

    public Integer getId_operator() {
        return id_operator;
    }

    /**
     * Only loads the Operator; unlike the aviz setter, no other field changes.
     */
    public void setId_operator(Integer id_operator) {
        this.id_operator = id_operator;
        this.operator = Manager.getManager().getDb().getOperators().get(this.id_operator);
    }

    public Integer getId_factura() {
        return id_factura;
    }

    public void setId_factura(Integer id_factura) {
        this.id_factura = id_factura;
    }

    public Integer getNumar() {
        return numar;
    }

    public void setNumar(Integer numar) {
        this.numar = numar;
    }

    public Date getData_ora() {
        return data_ora;
    }

    public void setData_ora(Date data_ora) {
        this.data_ora = data_ora;
    }

    public String getCui_beneficar() {
        return cui_beneficar;
    }

    public void setCui_beneficar(String cui_beneficar) {
        this.cui_beneficar = cui_beneficar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public BigDecimal getTotal() {
        return this.total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getTotalDiscount() {
        return this.totalDiscount;
    }

    public void setTotalDiscount(BigDecimal total) {
        this.totalDiscount = total;
    }

    public BigDecimal getRemainingValue() {
        return this.remainingValue;
    }

    public void setRemainingValue(BigDecimal remainingValue) {
        this.remainingValue = remainingValue;
    }

    public BigDecimal getChangeValue() {
        return this.changeValue;
    }

    public void setChangeValue(BigDecimal changeValue) {
        this.changeValue = changeValue;
    }

    public BigDecimal getTotalPaid() {
        return this.totalPaid;
    }

    public void setTotalPaid(BigDecimal totalPaid) {
        this.totalPaid = totalPaid;
    }

    public Integer getDailyReportNumber() {
        return dailyReportNumber;
    }

    public void setDailyReportNumber(Integer dailyReportNumber) {
        this.dailyReportNumber = dailyReportNumber;
    }

    public Integer getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(Integer printStatus) {
        this.printStatus = printStatus;
    }

    public Integer getFiscalNumber() {
        return fiscalNumber;
    }

    public void setFiscalNumber(Integer fiscalNumber) {
        this.fiscalNumber = fiscalNumber;
    }

    public Integer getFiscalNumberOnDailyReport() {
        return fiscalNumberOnDailyReport;
    }

    public void setFiscalNumberOnDailyReport(Integer fiscalNumberOnDailyReport) {
        this.fiscalNumberOnDailyReport = fiscalNumberOnDailyReport;
    }

    public String getAfterHeaderText() {
        return afterHeaderText;
    }

    public void setAfterHeaderText(String afterHeaderText) {
        this.afterHeaderText = afterHeaderText;
    }

    public String getBeforeFooterText() {
        return beforeFooterText;
    }

    public void setBeforeFooterText(String beforeFooterText) {
        this.beforeFooterText = beforeFooterText;
    }

    public String getPrinterSerialNumber() {
        return printerSerialNumber;
    }

    public void setPrinterSerialNumber(String printerSerialNumber) {
        this.printerSerialNumber = printerSerialNumber;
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
     * Creates the list on first use, so callers always get a list they can add to.
     */
    public ArrayList<BonProdus> getProduse() {
        if (this.produse == null) {
            this.produse = new ArrayList<>();
        }
        return this.produse;
    }

    /**
     * Created lazily as well; setPayMethod and getPayMethodSum depend on this getter rather than
     * on the raw field.
     */
    public ArrayList<BonPlata> getPlati() {
        if (this.plati == null) {
            this.plati = new ArrayList<>();
        }
        return this.plati;
    }

    /**
     * Recomputes from scratch rather than adding to the stored figures. total and totalDiscount
     * are the sums of getValoare_net and getValoare_discount_real over the lines, and totalPaid is
     * the sum of the payment amounts. At most one of changeValue and remainingValue ends above
     * zero.
     */
    public void calculateTotalReceipt() {
        // Returns before touching the payment figures while no lines list exists, so totalPaid,
        // remainingValue and changeValue keep their earlier values.
        if (this.produse == null) {
            return;
        }
        BigDecimal total = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP),
                    totalDiscount = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);

        for (BonProdus produs : this.produse) {

            total = total.add(produs.getValoare_net());
            totalDiscount = totalDiscount.add(produs.getValoare_discount_real());
        }

        // Both sums are rounded half-up to two decimals before being stored.
        this.total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.totalDiscount = totalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.totalPaid = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);

        for (BonPlata plata : this.getPlati()) {
            this.totalPaid = this.totalPaid.add(plata.getSuma());
        }

        // compareTo yields 1 only when totalPaid is larger. With total 10.00, paid 15.00 gives
        // change 5.00 and remaining 0.00, while paid 4.00 gives remaining 6.00 and change 0.00.
        // Paid 10.00 leaves both at 0.00.
        if (this.totalPaid.compareTo(this.total) == 1) {
            this.remainingValue = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
            this.changeValue = this.totalPaid.subtract(this.total);
        } else {
            this.changeValue = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
            this.remainingValue = this.total.subtract(this.totalPaid).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Treats the first payment whose method id matches as that method's entry. An existing entry
     * gets the new amount, or is removed when the amount is zero. A missing entry is added only
     * for a positive amount. The totals are recomputed afterwards in every case.
     */
    public void setPayMethod(int id_metoda_plata, BigDecimal suma) {
        boolean paymentSetFound = false;

        for (BonPlata plata : this.getPlati()) {
            if (plata.getId_metoda_plata() == id_metoda_plata) {
                paymentSetFound = true;

                if (suma.compareTo(BigDecimal.ZERO) == 0) {
                    // The removal inside the for-each is followed straight away by break, so the
                    // iterator is not advanced after the list changes.
                    this.plati.remove(plata);
                } else {
                    plata.setSuma(suma);
                }
                break;
            }
        }

        // An amount at or below zero for a method not yet present adds nothing. New entries are
        // stored rounded to two decimals, e.g. 12.345 becomes 12.35.
        if (!paymentSetFound && suma.compareTo(BigDecimal.ZERO) > 0) {
            BonPlata plata = new BonPlata();
            plata.setId_metoda_plata(id_metoda_plata);
            plata.setSuma(suma.setScale(2, BigDecimal.ROUND_HALF_UP));

            // plati is non-null here because the getPlati() call in the loop above created it.
            this.plati.add(plata);
        }
        // Recomputes totalPaid, remainingValue and changeValue so they reflect the edited list.
        this.calculateTotalReceipt();
    }

    /**
     * Returns the amount of the first matching payment, or 0.00 when the method has no entry.
     */
    public BigDecimal getPayMethodSum(int id_metoda_plata) {
        for (BonPlata plata : this.getPlati()) {
            if (plata.getId_metoda_plata() == id_metoda_plata) {
                return plata.getSuma();
            }
        }
        return BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * The Document date for a bon is data_ora.
     */
    public Date getData() {
        return this.data_ora;
    }

    public String getPrinterAddress() {
        return this.printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    public int getCopies() {
        return this.copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public Client getClient() {
        return this.client;
    }

    public Operator getOperator() {
        return this.operator;
    }

    public ECRCmdSaleRes getEcrCmdSaleRes() {
        return this.ecrCmdSaleRes;
    }

    public void setEcrCmdSaleRes(ECRCmdSaleRes ecrCmdSaleRes) {
        this.ecrCmdSaleRes = ecrCmdSaleRes;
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
     * Reports the bon constant to code working through the Document interface.
     */
    public int getDocumentType() {
        return Document.DOC_BON;
    }
}

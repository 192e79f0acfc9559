/*
 * Holds a Factura's header fields, its running totals and the Incasare entries that settle
 * total_de_plata. The no-argument constructor fills operator, serie, numar and optional delegat
 * data from the Manager singleton. The id setters for client, operator, gestiune and pos look up
 * the matching object in the Manager database, so each id and its object stay paired. Products are
 * gathered lazily, from the attached Bon objects when from_bon is set, and calculateTotalFactura
 * adds their values onto the totals. Each Incasare sits in one list and in one of two Hashtables
 * keyed by document id, chosen by its type; entries tied to a Chitanta also register an Alocare on
 * that Chitanta.
 */
package com.teltaria.sedonapos.pojos;

import com.teltaria.sedonapos.managers.Manager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class Factura implements Document {
	private Integer id;
	private volatile Integer id_client;
	private Integer id_operator;
	private Integer id_gestiune;
	private Integer id_pos;
	private String serie;
	private Integer numar;
	private Date data;
	private String metoda_plata;

	/**
	 * Totals start at zero with scale 2. calculateTotalFactura adds onto their current values
	 * rather than recomputing them, so they hold the product sums only if they were zero before it
	 * ran.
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
	private Boolean from_aviz;
	private Boolean from_bon;
	private BigDecimal llong;
	private BigDecimal llat;

	private volatile Boolean synced;
	private volatile Date sync_time;

	private ArrayList<Bon> bonuri;
	private ArrayList<BonProdus> produse;

	private String printerAddress;
	private int copies;
	/**
	 * When set, its id takes precedence over id_client in getId_client; setClient and setId_client
	 * replace both together.
	 */
	private volatile Client client;
	private Operator operator;
	private Gestiune gestiune;
	private Pos pos;

	private ArrayList<Incasare> incasari;
	/**
	 * Maps a Bon id (or, in the next field, a Chitanta id) to its entry in incasari. Hashtable
	 * rejects null keys, so a document with a null id cannot be indexed here.
	 */
	private Hashtable<Integer, Incasare> incasariBonuri;
	private Hashtable<Integer, Incasare> incasariChitante;

	/**
	 * These are the values stored in Incasare.tipDoc. The add and remove methods treat anything
	 * other than DOC_INCASARE_BON as a Chitanta entry.
	 */
	public static final Integer DOC_INCASARE_CHITANTA = 1;
	public static final Integer DOC_INCASARE_BON = 2;

	public Factura() {

		id = 0;
		data = new Date();
		// Besides setting the id, this looks up the operator and copies its nume and cnp into the
		// intocmit fields. The current operator id must therefore resolve to an operator in the
		// Manager database.
		setId_operator(Manager.getManager().getCurrentOperatorId());
		from_bon = false;
		serie = Manager.getManager().getFacturaCurrentSerie();
		numar = Manager.getManager().getFacturaCurrentNumber();
		synced = false;
		// Delegat and transport fields are prefilled from the current operator only when that
		// setting is on and an operator is signed in.
		if(Manager.getManager().getFacturaDelegatOperator()){
			Operator operator = Manager.getManager().getCurrentOperator();
			if(operator!=null){
				delegat_nume = operator.getNume();
				delegat_ci = operator.getCi();
				mijloc_transport = operator.getAuto();
			}
		}

	}
	/**
	 * Shares produse, bonuri and the linked objects with the source by reference, so editing a
	 * list through one Factura changes the other. incasari are not copied, and the copy starts
	 * with none.
	 */
	public Factura(Factura factura){
		id = factura.id;
		copyFrom(factura);
		produse = factura.produse;
		printerAddress = factura.printerAddress;
		copies = factura.copies;
		client = factura.client;
		operator = factura.operator;
		bonuri = factura.bonuri;
		gestiune = factura.gestiune;
		pos = factura.pos;
		llat = factura.llat;
		llong = factura.llong;
		synced = factura.synced;
		sync_time = factura.sync_time;
	}
	/**
	 * Copies header fields and totals only; id, lists, linked objects, coordinates and sync state
	 * stay as they are. The ids are assigned without any lookup, so client, operator, gestiune and
	 * pos may no longer match them.
	 */
	public void copyFrom(Factura factura){

		id_client=factura.id_client;
		id_operator=factura.id_operator;
		id_gestiune=factura.id_gestiune;
		id_pos=factura.id_pos;
		serie=factura.serie;
		numar=factura.numar;
		data=factura.data;
		metoda_plata=factura.metoda_plata;
		total_fara_tva=factura.total_fara_tva;
		total_tva=factura.total_tva;
		total_de_plata=factura.total_de_plata;
		delegat_nume=factura.delegat_nume;
		delegat_ci=factura.delegat_ci;
		intocmit_nume=factura.intocmit_nume;
		intocmit_cnp=factura.intocmit_cnp;
		mijloc_transport=factura.mijloc_transport;
		obs1=factura.obs1;
		obs2=factura.obs2;
		from_bon=factura.from_bon;
		from_aviz=factura.from_aviz;
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId_client() {
		// Reads the volatile field once, so the null check and getId use the same object.
		Client client = this.client;
		return client == null ? id_client : client.getId();
	}

	public void setId_client(Integer id_client) {
		this.id_client = id_client;
		client = Manager.getManager().getDb().getClients().get(this.id_client);
	}

	public void setClient(Client client) {
		this.client = client;
		// client must not be null, since its id is read here.
		this.id_client = client.getId();
	}

	public Integer getId_operator() {
		return id_operator;
	}

	public void setId_operator(Integer id_operator) {
		this.id_operator = id_operator;
		operator = Manager.getManager().getDb().getOperators().get(this.id_operator);
		// The id must resolve to an operator, otherwise getNume is called on null. Setting an
		// operator also overwrites the intocmit fields.
		setIntocmit_nume(operator.getNume());
		setIntocmit_cnp(operator.getCnp());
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

	public String getMetoda_plata() {
		return metoda_plata;
	}

	public void setMetoda_plata(String metoda_plata) {
		this.metoda_plata = metoda_plata;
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

	public Boolean getFrom_aviz() {
		return from_aviz;
	}

	public void setFrom_aviz(Boolean from_aviz) {
		this.from_aviz = from_aviz;
	}

	public Boolean getFrom_bon() {
		return from_bon;
	}

	public void setFrom_bon(Boolean from_bon) {
		this.from_bon = from_bon;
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

	public ArrayList<Bon> getBonuri() {
		if (bonuri == null) {
			bonuri = new ArrayList<Bon>();
		}
		return bonuri;
	}

	/**
	 * The list is built on the first call only. With from_bon true, it collects the products of
	 * the Bon objects attached at that moment; Bon objects added later are not reflected. from_bon
	 * is unboxed here, so it must not be null.
	 */
	public ArrayList<BonProdus> getProduse() {
		if (produse == null) {
			produse = new ArrayList<>();
			if (from_bon) {
				for (Bon b : getBonuri()) {
					produse.addAll(b.getProduse());
				}
			}
		}
		return produse;
	}

	public Client getClient() {
		return client;
	}

	public String getOperatorName() {
		return operator.getNume();
	}

	public String getPrinterAddress() {
		return printerAddress;
	}

	public void setPrinterAddress(String printerAddress) {
		this.printerAddress = printerAddress;
	}

	/**
	 * Adds each product's net values onto the totals. For example, starting from zero, products
	 * with valoare_net 11.90 and 23.80 give total_de_plata 35.70; the tva and fara_tva totals
	 * build up the same way.
	 */
	public void calculateTotalFactura() {
		if (getProduse() == null) {
			return;
		}
		for (BonProdus produs : getProduse()) {
			total_fara_tva = total_fara_tva.add(produs.getValoare_net_fara_tva());
			total_tva = total_tva.add(produs.getTotal_tva_net());
			total_de_plata = total_de_plata.add(produs.getValoare_net());
		}
	}

	@Override
	public int getDocumentType() {
		return Document.DOC_FACTURA;
	}

	@Override
	public BigDecimal getTotal() {
		return getTotal_de_plata();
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
		// A null id clears gestiune instead of looking one up, and setId_pos follows the same
		// rule.
		this.gestiune = id_gestiune == null ? null
				: Manager.getManager().getDb().getAdministrations().get(this.id_gestiune);
	}

	public Integer getId_pos() {
		return id_pos;
	}

	public void setId_pos(Integer id_pos) {
		this.id_pos = id_pos;
		this.pos = id_pos == null ? null : Manager.getManager().getDb().getPosTerminals().get(this.id_pos);
	}

	public Gestiune getGestiune() {
		return gestiune;
	}

	public Pos getPos() {
		return pos;
	}

	public void setPos(Pos pos) {
		this.id_pos = pos == null ? null : pos.getId();
		this.pos = pos;
	}

	public void setGestiune(Gestiune gestiune) {
		this.id_gestiune = gestiune == null ? null : gestiune.getId();
		this.gestiune = gestiune;
	}

	/**
	 * Sums every entry, whatever its type; for example, a Bon entry of 20.00 and a Chitanta entry
	 * of 30.00 give 50.00.
	 */
	public BigDecimal getSumaIncasata() {
		BigDecimal suma = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
		for (Incasare incasare : getIncasari()) {
			suma = suma.add(incasare.getSuma());
		}
		return suma;
	}

	/**
	 * A total of 100.00 with 30.00 collected leaves 70.00. For a negative total, the remainder is
	 * negative.
	 */
	public BigDecimal getSumaDeIncasat() {
		return total_de_plata.subtract(getSumaIncasata());
	}

	/**
	 * For a total of zero or more, paid means the collected sum is at least the total. For a
	 * negative total such as -50.00, it means the collected sum is -50.00 or lower. A zero total
	 * counts as paid even with no entries.
	 */
	public boolean incasata() {
		BigDecimal incasata = getSumaIncasata();
		return total_de_plata.compareTo(BigDecimal.ZERO)>=0 && incasata.compareTo(total_de_plata)>=0 || total_de_plata.compareTo(BigDecimal.ZERO)<0 && incasata.compareTo(total_de_plata)<=0;
	}

	private ArrayList<Incasare> getIncasari() {
		if (incasari == null) {
			incasari = new ArrayList<Incasare>();
		}
		return incasari;
	}

	private Hashtable<Integer, Incasare> getIncasariBonuri() {
		if (incasariBonuri == null) {
			incasariBonuri = new Hashtable<Integer, Incasare>();
		}
		return incasariBonuri;
	}

	private Hashtable<Integer, Incasare> getIncasariChitante() {
		if (incasariChitante == null) {
			incasariChitante = new Hashtable<Integer, Incasare>();
		}
		return incasariChitante;
	}

	public int getIncasariSize() {
		return getIncasari().size();
	}

	public int getIncasariBonuriSize() {
		return getIncasariBonuri().size();
	}

	public int getIncasariChitanteSize() {
		return getIncasariChitante().size();
	}

	public Incasare getIncasareByIndex(int index) {
		return getIncasari().get(index);
	}

	public Incasare getIncasareByBonId(Integer id) {
		return getIncasariBonuri().get(id);
	}

	public Incasare getIncasareByChitantaId(Integer id) {
		return getIncasariChitante().get(id);
	}

	/**
	 * Removes the entry from both the index and the list and returns it. The id must not be null,
	 * since Hashtable.remove rejects null keys.
	 */
	public Incasare removeIncasareByBonId(Integer id) {
		Incasare incasare = getIncasariBonuri().remove(id);
		getIncasari().remove(incasare);
		return incasare;
	}

	public Incasare removeIncasareByChitantaId(Integer id) {
		Incasare incasare = getIncasariChitante().remove(id);
		getIncasari().remove(incasare);
		return incasare;
	}

	/**
	 * Removing by position also drops the entry from the index chosen by its tipDoc. An index
	 * outside the list throws IndexOutOfBoundsException.
	 */
	public Incasare removeIncasareByIndex(int index) {
		Incasare incasare = getIncasari().remove(index);
		if (incasare.tipDoc.equals(DOC_INCASARE_BON)) {
			getIncasariBonuri().remove(incasare.getDocument().getId());
		} else {
			getIncasariChitante().remove(incasare.getDocument().getId());
		}
		return incasare;
	}

	/**
	 * Incasare constructors already perform this same registration themselves.
	 */
	public void addIncasare(Incasare incasare) {
		getIncasari().add(incasare);
		if (incasare.tipDoc.equals(DOC_INCASARE_BON)) {
			getIncasariBonuri().put(incasare.document.getId(), incasare);
		} else {
			getIncasariChitante().put(incasare.document.getId(), incasare);
		}
	}

	/**
	 * A zero total adds nothing. Otherwise the Incasare constructor registers itself in this
	 * Factura, so the new object need not be kept.
	 */
	public void addIncasare(Bon bon) {
		BigDecimal suma = bon.getTotal();
		if (suma.compareTo(BigDecimal.ZERO) != 0) {
			new Incasare(bon);
		}
	}

	public void addIncasare(Bon bon, BigDecimal suma) {
		if (suma.compareTo(BigDecimal.ZERO) != 0) {
			new Incasare(bon, suma);
		}
	}

	/**
	 * The amount comes from the Chitanta's unallocated sum. The constructor then caps it at what
	 * this Factura still has to collect.
	 */
	public void addIncasare(Chitanta chitanta) {
		BigDecimal suma = chitanta.getSumaDeAlocat();
		if (suma.compareTo(BigDecimal.ZERO) != 0) {
			new Incasare(chitanta);
		}
	}

	public void addIncasare(Chitanta chitanta, BigDecimal suma) {
		if (suma.compareTo(BigDecimal.ZERO) != 0) {
			new Incasare(chitanta, suma);
		}
	}

	/**
	 * As an inner class, each entry is bound to one Factura, and its constructors and setters
	 * update that Factura's list and indexes directly.
	 */
	public class Incasare {
		private Integer tipDoc;
		private Document document;
		private BigDecimal suma;

		public Incasare(Bon bon) {
			this(bon, bon.getTotal());
		}

		public Incasare(Bon bon, BigDecimal suma) {
			// A Bon entry keeps its amount exactly as given, without the cap applied to Chitanta
			// entries.
			tipDoc = DOC_INCASARE_BON;
			document = bon;
			this.suma = suma;
			getIncasari().add(this);
			getIncasariBonuri().put(bon.getId(), this);
		}

		public Incasare(Chitanta chitanta) {
			this(chitanta, chitanta.getSumaDeAlocat());
		}

		public Incasare(Chitanta chitanta, BigDecimal suma) {
			tipDoc = DOC_INCASARE_CHITANTA;
			document = chitanta;
			// This is computed before the entry is added, so it is the remainder left by earlier
			// entries. For example, a total of 100.00 with 30.00 collected caps a suma of 120.00
			// at 70.00.
			BigDecimal deIncasat = getSumaDeIncasat();
			// the allocated amount never exceeds what is left to collect
			if (total_de_plata.compareTo(BigDecimal.ZERO)>=0) {
				if (suma.compareTo(deIncasat)>0) {
					suma = deIncasat;
				}
			} else {
				// For a negative total the cap works downward: a total of -40.00 with nothing
				// collected raises a suma of -60.00 to -40.00.
				if (suma.compareTo(deIncasat) < 0) {
					suma = deIncasat;
				}
			}
			this.suma = suma;
			getIncasari().add(this);
			getIncasariChitante().put(chitanta.getId(), this);
			// Registers the capped amount as an Alocare on the Chitanta, pointing back to this
			// Factura, after the entry is already indexed.
			chitanta.new Alocare(Factura.this, suma);
		}

		public Integer getTipDocument() {
			return tipDoc;
		}

		public Document getDocument() {
			return document;
		}

		public BigDecimal getSuma() {
			return suma;
		}

		public void setDocument(Bon document) {
			if (this.document != null) {
				// getId() resolves to the enclosing Factura's id, since Incasare declares none, so
				// the old Chitanta drops its allocation to this Factura.
				if (tipDoc.equals(DOC_INCASARE_CHITANTA)) {
					((Chitanta) this.document).removeAlocareByFacturaId(getId());
				}
				(tipDoc.equals(DOC_INCASARE_BON) ? getIncasariBonuri() : getIncasariChitante()).remove(this.document.getId());
			}
			// The entry keeps its place in incasari and its suma; only its type, document and
			// index key change.
			this.tipDoc = DOC_INCASARE_BON;
			this.document = document;
			getIncasariBonuri().put(document.getId(), this);
		}

		public void setDocument(Chitanta document) {
			if (this.document != null) {
				if (tipDoc.equals(DOC_INCASARE_CHITANTA)) {
					((Chitanta) this.document).removeAlocareByFacturaId(getId());
					getIncasariChitante().remove(this.document.getId());
				} else {
					getIncasariBonuri().remove(this.document.getId());
				}
			}
			tipDoc = DOC_INCASARE_CHITANTA;
			this.document = document;
			getIncasariChitante().put(document.getId(), this);
			// The new Alocare takes the current suma as it stands, without the cap applied in the
			// constructor.
			document.new Alocare(Factura.this, suma);
		}

		/**
		 * No cap is applied here. For a Chitanta entry, the matching Alocare, found by this
		 * Factura's id, gets the same amount.
		 */
		public void setSuma(BigDecimal suma) {
			this.suma = suma;
			if (tipDoc.equals(DOC_INCASARE_CHITANTA)) {
				((Chitanta) document).getAlocareByFacturaId(getId()).setSuma(suma);
			}

		}

		/**
		 * Only this Factura's list and index are updated; any Alocare on a Chitanta is left as it
		 * is.
		 */
		public Incasare remove() {
			getIncasari().remove(this);
			if (tipDoc.equals(DOC_INCASARE_BON)) {
				getIncasariBonuri().remove(document.getId());
			} else {
				getIncasariChitante().remove(document.getId());
			}
			return this;
		}
	}
}

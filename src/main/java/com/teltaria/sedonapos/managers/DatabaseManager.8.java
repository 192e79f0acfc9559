package com.teltaria.sedonapos.managers;
import android.database.sqlite.SQLiteDatabase;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.BonPlata;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.UnitateMasura;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Writes products, receipts and their payments and lines through raw SQL and keeps the cached
 * lists in step. Failures are stored in lastSqlException and reported as false instead of being
 * thrown.
 */
public class DatabaseManager {
	/**
	 * Flags 0 opens the existing file read-write without creating it.
	 */
	private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, 0);
	private Exception lastSqlException;
	private HashList<Integer, Department> cachedDepartments;
	private HashList<Integer, UnitateMasura> cachedMeasureUnits;
	private HashMap<Integer, Produs> cachedProducts;
	volatile HashList<Integer, Bon> cachedReceipts;
	/**
	 * Locale.US keeps the digits of stored timestamps ASCII whatever the device locale is.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private boolean updateProdus(Produs produs) {
		boolean initialSyncStatus = produs.getSynced();

		try {
			myDb.beginTransaction();

			// The %s slots for text are not wrapped in quotes, so escapeQuote has to return a
			// complete SQL literal. Prices are written through BigDecimal.toString.
			myDb.execSQL(String.format("UPDATE produse SET " +
							"id_departament = %d, id_unitate_masura = %d, nume = %s, pret = %s, " +
							"cota_tva = %s, cod_bare = %s, cod_plu = %s, cod_intern = %s, marime = %s, culoare = %s, " +
							"compozitie = %s, descriere = %s, askquantity = %d, askprice = %d, image_id = %s, " +
							"synced = 0, editable = %d, active = %d, onsale = %d, cf1 = %s, cf2 = %s, cf3 = %s, " +
							"cf4 = %s, cf5 = %s, service = %d, use_scale = %d WHERE id = %d;",

					produs.getId_departament(), produs.getId_unitate_masura(), escapeQuote(produs.getNume()),
					produs.getPret().toString(), produs.getCota_tva().toString(),
					escapeQuote(produs.getCod_bare()), escapeQuote(produs.getCod_plu()), escapeQuote(produs.getCod_intern()), escapeQuote(produs.getMarime()), escapeQuote(produs.getCuloare()), escapeQuote(produs.getCompozitie()), escapeQuote(produs.getDescriere()),
					produs.getAskQuantity(), produs.getAskPrice(), escapeQuote(produs.getImage_id()),
					produs.getEditable() ? 1 : 0, produs.getActive() ? 1 : 0, produs.getForSale() ? 1 : 0, escapeQuote(produs.getCf1()), escapeQuote(produs.getCf2()), escapeQuote(produs.getCf3()),
					escapeQuote(produs.getCf4()), escapeQuote(produs.getCf5()), produs.getService() ? 1 : 0, produs.getUseScale(), produs.getId()));

			produs.setSynced(false);
			myDb.setTransactionSuccessful();
			myDb.endTransaction();

			// Cache moves run after the commit. If one throws, the method returns false even
			// though the row is already saved, and the synced flag is not restored.
			if (cachedDepartments != null) {
				//check if changed his category
				if (!produs.getId_departament().equals(produs.getPreviousDepartment())) {
					cachedDepartments.get(produs.getPreviousDepartment()).getProduse().remove(produs);
					cachedDepartments.get(produs.getId_departament()).getProduse().add(produs);
					produs.setPreviousDepartment(produs.getId_departament());
				}

				//mark the department as having inactive products
				if (!produs.getActive() || !produs.getForSale()) {
					// This only ever sets the flag; it is never cleared here.
					cachedDepartments.get(produs.getId_departament()).setHasInactiveProducts(true);
				}
			}

			//check if changed his Unitate Masura
			if (cachedMeasureUnits != null && !produs.getId_unitate_masura().equals(produs.getPreviousUm())) {
				cachedMeasureUnits.get(produs.getPreviousUm()).getProduse().remove(produs);
				cachedMeasureUnits.get(produs.getId_unitate_masura()).getProduse().add(produs);
				produs.setPreviousUm(produs.getId_unitate_masura());
			}
		} catch (Exception e) {
			// Ending without setTransactionSuccessful rolls back, so the in-memory synced flag is
			// reset only while the transaction is still open.
			if (myDb.inTransaction()) {
				myDb.endTransaction();
				produs.setSynced(initialSyncStatus);
			}

			lastSqlException = e;
			return false;
		}

		SyncManager.getInstance().notifySync();
		return true;
	}

	/**
	 * A null or 0 id means the product was never stored.
	 */
	public boolean saveProdus(Produs produs) {
		if (produs.getId() == null || produs.getId() == 0) {
			return insertProdus(produs);
		} else {
			return updateProdus(produs);
		}
	}

	/**
	 * Runs outside a transaction. The caches change only after the DELETE succeeds.
	 */
	public boolean deleteProdus(Produs produs) {
		try {
			myDb.execSQL("DELETE FROM produse WHERE id = " + produs.getId() + ";");

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		if (cachedProducts != null) {
			cachedProducts.remove(produs.getId());
		}

		// The containsKey checks let a product whose department or unit is not cached be deleted
		// without an error.
		if (cachedDepartments != null && cachedDepartments.containsKey(produs.getId_departament())) {
			cachedDepartments.get(produs.getId_departament()).getProduse().remove(produs);
		}

		if (cachedMeasureUnits != null && cachedMeasureUnits.containsKey(produs.getId_unitate_masura())) {
			cachedMeasureUnits.get(produs.getId_unitate_masura()).getProduse().remove(produs);
		}

		return true;
	}

	private boolean insertBon(Bon bon, boolean savePlati, boolean saveProduse, boolean notifySync) {
		ArrayList<BonPlata> newPlati = new ArrayList<>();
		ArrayList<BonProdus> newProduse = new ArrayList<>();

		try {
			myDb.beginTransaction();

			//insert bon
			myDb.execSQL("INSERT INTO bonuri (" +
					"id_operator,id_client, id_factura, numar, data_ora, cui_beneficiar, email, total, totalDiscount, " +
					"remainingValue, changeValue, totalPaid, " +
					"dailyReportNumber, printStatus, fiscalNumber, fiscalNumberOnDailyReport, afterHeaderText, beforeFooterText, " +
					"printerSerialNumber,llong,llat,synced,guid,id_gestiune,id_pos) " +
					String.format(Locale.US, "VALUES(%d,%d,%d,%d,'%s',%s,%s,%s,%s,%s,%s,%s,%d,%d,%d,%d,%s,%s,%s,%s,%s,0,'%s',%d,%d)",
							bon.getId_operator(), bon.getId_client(), bon.getId_factura(), bon.getNumar(), this.dateFormat.format(bon.getData_ora()), escapeQuote(bon.getCui_beneficar()), escapeQuote(bon.getEmail()), bon.getTotal().toString(), bon.getTotalDiscount().toString(),
							bon.getRemainingValue().toString(), bon.getChangeValue().toString(), bon.getTotalPaid().toString(),
							bon.getDailyReportNumber(), bon.getPrintStatus(), bon.getFiscalNumber(), bon.getFiscalNumberOnDailyReport(), escapeQuote(bon.getAfterHeaderText()), escapeQuote(bon.getBeforeFooterText()),
							escapeQuote(bon.getPrinterSerialNumber()), escapeDecimal(bon.getLlong()), escapeDecimal(bon.getLlat()), UUID.randomUUID().toString(), bon.getId_gestiune(), bon.getId_pos()));

			//get inserted bon id
			int inserted_bon_id = this.getLastInsertedId();

			// An id of 0 counts as a failed insert and rolls back the whole receipt.
			if (inserted_bon_id == 0) {
				throw new Exception("inserted_id = 0");
			}

			// Set before the children are saved, because each child stores this id as id_bon.
			bon.setId(inserted_bon_id);

			//insert bon Plata
			if (savePlati) {
				for (BonPlata bonPlata : bon.getPlati()) {
					// Child saves open no transaction of their own, so they commit or roll back
					// together with the bon row.
					bonPlata.setId_bon(bon.getId());

					if (bonPlata.getId() == null || bonPlata.getId() == 0) {
						newPlati.add(bonPlata);
					}

					if (!this.saveBonPlata(bonPlata)) {
						throw new Exception("savePlati error");
					}
				}
			}

			//insert bon Produs
			if (saveProduse) {
				for (BonProdus bonProdus : bon.getProduse()) {
					bonProdus.setId_bon(bon.getId());

					if (bonProdus.getId() == null || bonProdus.getId() == 0) {
						newProduse.add(bonProdus);
					}

					if (!this.saveBonProdus(bonProdus, bon.getId_gestiune())) {
						throw new Exception("saveProduse error");
					}
				}
			}

			//increase bon numar
			Integer bonNumber = bon.getNumar();
			// The next receipt number is set inside the transaction. The catch block does not
			// reset it.
			Manager.getManager().setBonCurrentNumber(bonNumber + 1);

			//add to Cache
			HashList<Integer, Bon> cachedReceipts = this.cachedReceipts;
			if (cachedReceipts != null) {
				cachedReceipts.put(bon.getId(), bon);
			}

			myDb.setTransactionSuccessful();
			myDb.endTransaction();

		} catch (Exception e) {
			if (myDb.inTransaction()) {
				myDb.endTransaction();
			}
			// Resets in-memory ids so a retry through saveBon takes the insert path again instead
			// of updating a row that was rolled back.
			bon.setId(0); //rollback
			for (BonPlata bonPlata : bon.getPlati()) {
				bonPlata.setId_bon(null);
			}

			for (BonProdus bonProdus : bon.getProduse()) {
				bonProdus.setId_bon(null);
			}

			// Only children inserted during this attempt lose their id; children that already had
			// one keep it.
			for (BonPlata bonPlata : newPlati) {
				bonPlata.setId(0);
			}

			for (BonProdus bonProdus : newProduse) {
				bonProdus.setId(0);
			}

			lastSqlException = e;
			return false;
		} finally {
			//notify Sync
			if (notifySync) {
				SyncManager.getInstance().notifySync();
			}
		}

		return true;
	}

	private boolean updateBon(Bon bon, boolean savePlati, boolean saveProduse, boolean notifySync) {

		ArrayList<BonPlata> newPlati = new ArrayList<>();
		ArrayList<BonProdus> newProduse = new ArrayList<>();
		boolean bon_initial_synced = bon.getSynced();

		try {
			myDb.beginTransaction();

			//update bon
			myDb.execSQL(String.format("UPDATE bonuri SET " +
							"id_operator = %d, " +
							"id_client = %d, " +
							"id_factura = %d, " +
							"numar=%s, " +
							"data_ora = '%s', " +
							"cui_beneficiar = %s, " +
							"email = %s, " +
							"total = %s, " +
							"totalDiscount = %s, " +
							"remainingValue = %s, " +
							"changeValue = %s, " +
							"totalPaid = %s, " +
							"dailyReportNumber = %d, " +
							"printStatus = %d, " +
							"fiscalNumber = %d, " +
							"fiscalNumberOnDailyReport = %d, " +
							"afterHeaderText = %s, " +
							"beforeFooterText = %s, " +
							"printerSerialNumber = %s, " +
							"llong = %s, " +
							"llat = %s, " +
							"synced = 0, " +
							"id_gestiune = %d, " +
							"id_pos = %d " +
							"WHERE id=%d;",
					bon.getId_operator(),
					bon.getId_client(),
					bon.getId_factura(),
					bon.getNumar(),
					this.dateFormat.format(bon.getData_ora()),
					escapeQuote(bon.getCui_beneficar()),
					escapeQuote(bon.getEmail()),
					bon.getTotal().toString(),
					bon.getTotalDiscount().toString(),
					bon.getRemainingValue().toString(),
					bon.getChangeValue().toString(),
					bon.getTotalPaid().toString(),
					bon.getDailyReportNumber(),
					bon.getPrintStatus(),
					bon.getFiscalNumber(),
					bon.getFiscalNumberOnDailyReport(),
					escapeQuote(bon.getAfterHeaderText()),
					escapeQuote(bon.getBeforeFooterText()),
					escapeQuote(bon.getPrinterSerialNumber()),
					escapeDecimal(bon.getLlong()),
					escapeDecimal(bon.getLlat()),
					bon.getId_gestiune(),
					bon.getId_pos(),
					bon.getId()));


			// No affected rows means no bon has this id, which aborts the update.
			if (this.getLastAffectedRows() == 0) {
				throw new Exception("error update bon - afacted rows 0");
			}

			//update bonPlati
			if (savePlati) {
				// Runs before the loop, while new payments still have id 0, so only rows already
				// stored but no longer in the bon's list are deleted; the loop then updates kept
				// rows and inserts new ones.
				if (!this.cleanBonPays(bon)) {
					throw new Exception("cleanBonPays error");
				}

				for (BonPlata bonPlata : bon.getPlati()) {
					if (bonPlata.getId() == null || bonPlata.getId() == 0) {
						// Only new children get id_bon here; stored children keep the value they
						// already had.
						bonPlata.setId_bon(bon.getId());
						newPlati.add(bonPlata);
					}

					if (!this.saveBonPlata(bonPlata)) {
						throw new Exception("savePlati error");
					}
				}
			}


			//update bonProduse
			if (saveProduse) {

				if (!this.cleanBonProducts(bon)) {
					throw new Exception("cleanBonProducts error");
				}

				for (BonProdus bonProdus : bon.getProduse()) {
					if (bonProdus.getId() == null || bonProdus.getId() == 0) {
						bonProdus.setId_bon(bon.getId());
						newProduse.add(bonProdus);
					}

					if (!this.saveBonProdus(bonProdus, bon.getId_gestiune())) {
						throw new Exception("saveProduse error");
					}
				}
			}

			bon.setSynced(false);
			myDb.setTransactionSuccessful();
			myDb.endTransaction();


		} catch (Exception e) {

			if (myDb.inTransaction()) {
				myDb.endTransaction();
			}

			// Restored so the object matches the rolled-back row.
			bon.setSynced(bon_initial_synced);

			//rollback for new bonPlati
			for (BonPlata bonPlata : newPlati) {
				bonPlata.setId(0);
				bonPlata.setId_bon(null);
			}

			//rollback for new bonProduse
			for (BonProdus bonProdus : newProduse) {
				bonProdus.setId(0);
				bonProdus.setId_bon(null);
			}

			lastSqlException = e;
			return false;

		} finally {
			if (notifySync) {
				SyncManager.getInstance().notifySync();
			}
		}

		return true;
	}

	/**
	 * A null or 0 id means a new receipt; otherwise the stored row is updated, and children
	 * missing from the lists are deleted.
	 */
	public boolean saveBon(Bon bon, boolean savePlati, boolean saveProduse, boolean notifySync) {
		if (bon.getId() == null || bon.getId() == 0) {
			return insertBon(bon, savePlati, saveProduse, notifySync);
		} else {
			return updateBon(bon, savePlati, saveProduse, notifySync);
		}
	}

	public boolean deleteBon(Bon bon) {
		try {
			myDb.beginTransaction();

			//delete BonPlati from DB
			myDb.execSQL("DELETE FROM bonuri_plati WHERE id_bon = " + bon.getId() + ";");

			//delete bonProdus
			myDb.execSQL("DELETE FROM bonuri_produse WHERE id_bon = " + bon.getId() + ";");

			//delete bon
			myDb.execSQL("DELETE FROM bonuri WHERE id = " + bon.getId() + ";");

			myDb.setTransactionSuccessful();
			myDb.endTransaction();

			//remove from cache
			HashList<Integer, Bon> cachedReceipts = this.cachedReceipts;
			if (cachedReceipts != null) {
				cachedReceipts.remove(bon.getId());
			}

			return true;
		} catch (Exception e) {
			if (myDb.inTransaction()) {
				myDb.endTransaction();
			}

			lastSqlException = e;
			return false;
		}
	}

	private boolean cleanBonProducts(Bon bon) {
		String list = "";

		for (BonProdus bonProdus : bon.getProduse()) {
			if (bonProdus.getId() != null && bonProdus.getId() != 0) {
				if (list.length() > 0) {
					list += ",";
				}

				list += bonProdus.getId();
			}
		}

		try {
			// Builds "id NOT IN (5,7)" from stored line ids 5 and 7. With no stored lines the list
			// is empty, SQLite treats "NOT IN ()" as true, and every line of this bon is deleted.
			myDb.execSQL("DELETE FROM bonuri_produse WHERE id_bon = " + bon.getId() + " AND id NOT IN (" + list + ")");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	private boolean cleanBonPays(Bon bon) {
		String list = "";

		for (BonPlata bonPlata : bon.getPlati()) {
			if (bonPlata.getId() != null && bonPlata.getId() != 0) {
				if (list.length() > 0) {
					list += ",";
				}

				list += bonPlata.getId();
			}
		}

		try {
			myDb.execSQL("DELETE FROM bonuri_plati WHERE id_bon = " + bon.getId() + " AND id NOT IN (" + list + ")");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	private boolean insertBonPlata(final BonPlata bonPlata) {
		try {
			myDb.execSQL("INSERT INTO bonuri_plati (" +
							"id_bon," +
							"id_metoda_plata," +
							"suma) " +
							String.format("VALUES(%d,%d,%s);",
									bonPlata.getId_bon(),
									bonPlata.getId_metoda_plata(),
									bonPlata.getSuma().toString()));


			//get inserted plata id
			int inserted_bonPlata_id = this.getLastInsertedId();

			// A zero id counts as failure so the caller can abort its transaction.
			if (inserted_bonPlata_id == 0) {
				throw new Exception("inseted_id = 0");
			}

			bonPlata.setId(inserted_bonPlata_id);

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	private boolean updateBonPlata(BonPlata bonPlata) {
		try {
			myDb.execSQL(String.format("UPDATE bonuri_plati SET " +
							"id_bon = %d, " +
							"id_metoda_plata = %d, " +
							"suma = %s " +
							"WHERE id = %d;",
					bonPlata.getId_bon(),
					bonPlata.getId_metoda_plata(),
					bonPlata.getSuma().toString(),
					bonPlata.getId()));

			// No affected rows means the payment id does not exist.
			if (this.getLastAffectedRows() == 0) {
				throw new Exception("error updateBonPlata - afacted rows 0");
			}

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	public boolean saveBonPlata(BonPlata bonPlata) {
		if (bonPlata.getId() == null || bonPlata.getId() == 0) {
			return insertBonPlata(bonPlata);
		} else {
			return updateBonPlata(bonPlata);
		}
	}

	public boolean deleteBonPlata(BonPlata bonPlata) {
		try {
			//delete from DB
			myDb.execSQL("DELETE FROM bonuri_plati WHERE id = " + bonPlata.getId() + ";");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}


	/**
	 * A failed stock update makes the whole insert report false, which in insertBon rolls back the
	 * receipt.
	 */
	private boolean insertBonProdus(final BonProdus bonProdus, Integer id_gestiune) {
		try {
			myDb.execSQL("INSERT INTO bonuri_produse (" +
							"id_bon," +
							"id_factura," +
							"id_comanda," +
							"id_produs," +
							"cantitate," +
							"tip_discount," +
							"valoare_discount," +
							"pret_fara_tva," +
							"cota_tva," +
							"pret," +
							"after_product_text," +
							"display_name," +
							"valoare_discount_fara_tva," +
							"valoare_discount_real," +
							"valoare_net_fara_tva," +
							"valoare_brut_fara_tva," +
							" valoare_net," +
							"valoare_brut," +
							"total_tva," +
							"total_tva_net," +
							"id_aviz) " +
							String.format("VALUES(%d,%d,%d, %d,%s,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%d)",
									bonProdus.getId_bon(),
									bonProdus.getId_factura(),
									bonProdus.getId_comanda(),
									bonProdus.getId_produs(),
									bonProdus.getCantitate().toString(),
									bonProdus.getTip_discount(),
									bonProdus.getValoare_discount().toString(),
									bonProdus.getPret_fara_tva().toString(),
									bonProdus.getCota_tva().toString(),
									bonProdus.getPret().toString(),
									escapeQuote(bonProdus.getAfter_product_text()),
									escapeQuote(bonProdus.getDisplayName()),
									bonProdus.getValoare_discount_fara_tva().toString(),
									bonProdus.getValoare_discount_real().toString(),
									bonProdus.getValoare_net_fara_tva().toString(),
									bonProdus.getValoare_brut_fara_tva().toString(),
									bonProdus.getValoare_net().toString(),
									bonProdus.getValoare_brut().toString(),
									bonProdus.getTotal_tva().toString(),
									bonProdus.getTotal_tva_net().toString(),
									bonProdus.getId_aviz()));


			//get inserted produse id
			int inserted_bonProdus_id = this.getLastInsertedId();

			if (inserted_bonProdus_id == 0) {
				throw new Exception("inseted_id = 0");
			}

			bonProdus.setId(inserted_bonProdus_id);

			//update Stoc
			if (!this.changeStoc(bonProdus, id_gestiune)) {
				throw new Exception("stock update failed");
			}

		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}

	private boolean updateBonProdus(BonProdus bonProdus) {
		try {
			myDb.execSQL(String.format("UPDATE bonuri_produse SET " +
							"id_bon = %d, " +
							"id_factura = %d, " +
							"id_comanda = %d, " +
							"id_produs = %d, " +
							"cantitate = %s, " +
							"tip_discount = %d, " +
							"valoare_discount = %s, " +
							"pret_fara_tva = %s, " +
							"cota_tva = %s, " +
							"pret = %s, " +
							"after_product_text = %s, " +
							"display_name = %s, " +
							"valoare_discount_fara_tva = %s, " +
							"valoare_discount_real = %s, " +
							"valoare_net_fara_tva = %s, " +
							"valoare_brut_fara_tva = %s, " +
							"valoare_net = %s, " +
							"valoare_brut= %s, " +
							"total_tva = %s, " +
							"total_tva_net = %s, " +
							"id_aviz = %d " +
							"WHERE id = %d;",
					bonProdus.getId_bon(),
					bonProdus.getId_factura(),
					bonProdus.getId_comanda(),
					bonProdus.getId_produs(),
					bonProdus.getCantitate(),
					bonProdus.getTip_discount(),
					bonProdus.getValoare_discount(),
					bonProdus.getPret_fara_tva(),
					bonProdus.getCota_tva(),
					bonProdus.getPret(),
					escapeQuote(bonProdus.getAfter_product_text()),
					escapeQuote(bonProdus.getDisplayName()),
					bonProdus.getValoare_discount_fara_tva(),
					bonProdus.getValoare_discount_real(),
					bonProdus.getValoare_net_fara_tva(),
					bonProdus.getValoare_brut_fara_tva(),
					bonProdus.getValoare_net(),
					bonProdus.getValoare_brut(),
					bonProdus.getTotal_tva(),
					bonProdus.getTotal_tva_net(),
					bonProdus.getId_aviz(),
					bonProdus.getId()));

			// No affected rows means the line id does not exist.
			if (this.getLastAffectedRows() == 0) {
				throw new Exception("error updateBonProdus - afected rows 0");
			}
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}

		return true;
	}


	/**
	 * id_gestiune is used only on insert, for the stock deduction.
	 */
	public boolean saveBonProdus(BonProdus bonProdus, Integer id_gestiune) {
		if (bonProdus.getId() == null || bonProdus.getId() == 0) {
			return insertBonProdus(bonProdus, id_gestiune);
		} else {
			return updateBonProdus(bonProdus);
		}
	}

	private boolean changeStoc(BonProdus bonProdus, Integer outGestiuneId) {
		// With no gestiune, or for a service product, no stock row is written and the call still
		// returns true.
		if (outGestiuneId != null) {
			try {
				Produs produs = bonProdus.getProdus();

				//check produs is not service
				if (!produs.getService()) {

					// Subtracts the sold quantity from the product's stock in this gestiune, e.g.
					// 10 in stock minus 3 sold writes 7, marked unsynced.
					BigDecimal cantitate = produs.getStocDinGestiuneId(outGestiuneId);
					cantitate = cantitate.subtract(bonProdus.getCantitate());

					myDb.execSQL("INSERT OR REPLACE INTO stocuri (id_produs, id_gestiune, cantitate, synced) " + String.format("VALUES(%d,%d,%s,%d)", produs.getId(), outGestiuneId, cantitate, 0));
					// The in-memory stock changes only after the SQL statement succeeds.
					produs.setStocInGestiuneId(outGestiuneId, cantitate);
				}

			} catch (Exception e) {
				lastSqlException = e;
				return false;
			}
		}

		return true;
	}

	public boolean deleteBonProdus(BonProdus bonProdus) {
		try {
			//delete from DB
			myDb.execSQL("DELETE FROM bonuri_produse WHERE id = " + bonProdus.getId() + ";");
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}


		return true;
	}

}

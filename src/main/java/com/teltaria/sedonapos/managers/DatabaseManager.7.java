package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.teltaria.sedonapos.activities.HashList;
import com.teltaria.sedonapos.pojos.Department;
import com.teltaria.sedonapos.pojos.Produs;
import com.teltaria.sedonapos.pojos.UnitateMasura;
import java.util.HashMap;
import java.util.Locale;

public class DatabaseManager {

    private Exception lastSqlException;
	private HashMap<Integer, Produs> cachedProducts;
	private HashList<Integer, Department> cachedDepartments;
	private HashList<Integer, Department> cachedActiveDepartments;
	private HashList<Integer, UnitateMasura> cachedMeasureUnits;
	private SQLiteDatabase myDb = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);

	public HashList<Integer, UnitateMasura> getMeasureUnits() {
		if (cachedMeasureUnits == null) {
			HashList<Integer, UnitateMasura> um = new HashList<>();
			Cursor c = null;
			try {
				String selectQuery = "SELECT id,nume, askquantity, askprice, synced, editable, active, use_scale FROM unitati_masura";
				c = myDb.rawQuery(selectQuery, null);
				if (c.moveToFirst()) {
					do {
						UnitateMasura element = new UnitateMasura();
						element.setId(c.getInt(0));
						element.setNume(c.getString(1));
						element.setAskQuantity(c.getInt(2));
						element.setAskPrice(c.getInt(3));
						element.setSynced(c.getInt(4) != 0);
						element.setEditable(c.getInt(5) != 0);
						element.setActive(c.getInt(6) != 0);
						element.setUseScale(c.getInt(7));
						um.put(element.getId(), element);
					} while (c.moveToNext());
				}

			} catch (Exception e) {
				// A failed load caches null, so the next call queries again. A successful but
				// empty load is cached and not re-read.
				um = null;
				lastSqlException = e;
			} finally {
				if (c != null)
					c.close();
				cachedMeasureUnits = um;
			}
		}

		return cachedMeasureUnits;
	}

	/**
	 * Returns {id, active state, use_scale, askquantity, askprice, service} of the product with the given bar code.
	 */
	public int[] getProdductByCode(String code) {
		if (code == null || code.length() == 0)
			return new int[] { 0, 0, 0, 0, 0, 0 };
		int[] res = new int[6];
		Cursor c = null;
		try {
			// The active column is 1 when the product can be sold, otherwise -1 if it is not on
			// sale, -2 if its department is inactive, -3 if the product is inactive. The first
			// matching case wins, so a product that is off sale and inactive reports -1. The three
			// flags are 1 if set on the product, its department or its measure unit.
			String selectQuery = "SELECT p.id, (CASE WHEN p.onsale = 0 THEN -1 WHEN d.active = 0 THEN -2 WHEN p.active = 0 THEN -3 "
								+ "ELSE 1 END) AS active, "
								+ "(CASE WHEN p.use_scale = 1 OR d.use_scale = 1 OR u.use_scale = 1 THEN 1 ELSE 0 END) as use_scale, "
								+ "(CASE WHEN p.askquantity = 1 OR d.askquantity = 1 OR u.askquantity = 1 THEN 1 ELSE 0 END) as askquantity, "
								+ "(CASE WHEN p.askprice = 1 OR d.askprice = 1 OR u.askprice = 1 THEN 1 ELSE 0 END) as askprice, "
								+ "p.`service` FROM produse p "
								+ "INNER JOIN departamente d ON p.id_departament = d.id "
								+ "INNER JOIN unitati_masura u ON p.id_unitate_masura = u.id "
								+ "WHERE p.cod_bare = ?;";
			c = myDb.rawQuery(selectQuery, new String[] { code });
			// With no matching row, moveToFirst is false and getInt throws. The result then stays
			// all zeros, the same as for an empty code, and lastSqlException is set.
			c.moveToFirst();
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			res[3] = c.getInt(3);
			res[4] = c.getInt(4);
			res[5] = c.getInt(5);
		} catch (Exception e) {
			lastSqlException = e;
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}

	/**
	 * Returns {id, active state, use_scale, askquantity, askprice, service} of the product with the given internal code.
	 */
	public int[] getProdductByInternalCode(String code) {
		if (code == null || code.length() == 0)
			return new int[] { 0, 0, 0, 0, 0, 0 };
		int[] res = new int[6];
		Cursor c = null;
		try {
			String selectQuery = "SELECT p.id, (CASE WHEN p.onsale = 0 THEN -1 WHEN d.active = 0 THEN -2 WHEN p.active = 0 THEN -3 "
								+ "ELSE 1 END) AS active, "
								+ "(CASE WHEN p.use_scale = 1 OR d.use_scale = 1 OR u.use_scale = 1 THEN 1 ELSE 0 END) as use_scale, "
								+ "(CASE WHEN p.askquantity = 1 OR d.askquantity = 1 OR u.askquantity = 1 THEN 1 ELSE 0 END) as askquantity, "
								+ "(CASE WHEN p.askprice = 1 OR d.askprice = 1 OR u.askprice = 1 THEN 1 ELSE 0 END) as askprice, "
								+ "p.`service` FROM produse p "
								+ "INNER JOIN departamente d ON p.id_departament = d.id "
								+ "INNER JOIN unitati_masura u ON p.id_unitate_masura = u.id "
								+ "WHERE p.cod_intern = ?;";
			c = myDb.rawQuery(selectQuery, new String[] { code });
			c.moveToFirst();
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			res[3] = c.getInt(3);
			res[4] = c.getInt(4);
			res[5] = c.getInt(5);
		} catch (Exception e) {
			lastSqlException = e;
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}


	/**
	 * Returns {id, active state, use_scale, askquantity, askprice, service} of the product with the given PLU code.
	 */
	public int[] getProdductByPluCode(String code) {
		if (code == null || code.length() == 0)
			return new int[] { 0, 0, 0, 0, 0, 0 };
		int[] res = new int[6];
		Cursor c = null;
		try {
			String selectQuery = "SELECT p.id, (CASE WHEN p.onsale = 0 THEN -1 WHEN d.active = 0 THEN -2 WHEN p.active = 0 THEN -3 "
								+ "ELSE 1 END) AS active, "
								+ "(CASE WHEN p.use_scale = 1 OR d.use_scale = 1 OR u.use_scale = 1 THEN 1 ELSE 0 END) as use_scale, "
								+ "(CASE WHEN p.askquantity = 1 OR d.askquantity = 1 OR u.askquantity = 1 THEN 1 ELSE 0 END) as askquantity, "
								+ "(CASE WHEN p.askprice = 1 OR d.askprice = 1 OR u.askprice = 1 THEN 1 ELSE 0 END) as askprice, "
								+ "p.`service` FROM produse p "
								+ "INNER JOIN departamente d ON p.id_departament = d.id "
								+ "INNER JOIN unitati_masura u ON p.id_unitate_masura = u.id "
								+ "WHERE p.cod_plu = ?;";
			c = myDb.rawQuery(selectQuery, new String[] { code });
			c.moveToFirst();
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			res[3] = c.getInt(3);
			res[4] = c.getInt(4);
			res[5] = c.getInt(5);
		} catch (Exception e) {
			lastSqlException = e;
		} finally {
			if (c != null)
				c.close();
		}
		return res;
	}

	/**
	 *
	 * @param d
	 */
	private boolean insertDepartment(Department d) {
		Cursor c = null;
		try {

			// The read of MIN(id) and the insert share one transaction, so the new id is taken
			// from a consistent snapshot.
			myDb.beginTransaction();
			// locally created rows get the next free negative id
			int minFakeIndex = -1;
			String minIdQuery = "SELECT MIN(id) as nextId FROM departamente WHERE id < 0;";
			c = myDb.rawQuery(minIdQuery, null);
			if (c.moveToFirst()) {
				minFakeIndex = c.getInt(0);
				minFakeIndex--;
			}
			c.close();
			// Creez string-ul din sql pentru insert
			String insertDepartamentQuery = String
					.format("INSERT INTO departamente (id,id_imagine, nume, order_flag, askquantity, askprice, synced, editable, active, cf1, cf2, cf3, cf4, cf5, descriere, use_scale) "
									+ "VALUES (%d, %d, ?, %d, %d, %d, 0, %d, %d, ?, ?, ?, ?, ?, ?, %d)", minFakeIndex, d.getId_imageine(),
							d.getOrder_flag(), d.getAskQuantity(), d.getAskPrice(), d.getEditable() ? 1 : 0, d.getActive() ? 1 : 0,
							d.getUseScale());

			myDb.execSQL(insertDepartamentQuery, new Object[] { d.getNume(), d.getCf1(), d.getCf2(), d.getCf3(), d.getCf4(), d.getCf5(),
					d.getDescriere() });

			// The id is set only after the insert succeeds. The catch resets it to 0, so a later
			// save tries the insert again.
			d.setId(minFakeIndex);
			if (cachedDepartments != null)
				cachedDepartments.put(d.getId(), d);
			if (cachedActiveDepartments != null && d.getActive() == true)
				cachedActiveDepartments.put(d.getId(), d);

			// The caches are already updated here even though the commit comes after this line.
			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			// A failed insert resets the id to 0 so saveDepartment treats the object as new again.
			d.setId(0);
			lastSqlException = e;
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		// Sync is requested only after a committed insert, never on failure.
		SyncManager.getInstance().notifySync();

		return true;
	}

	/**
	 *
	 * @param d
	 */
	private boolean updateDepartment(Department d) {
		boolean oldSynced = d.getSynced();
		try {
			myDb.beginTransaction();
			// Creez string-ul din sql pentru update
			String updateDepartamentQuery = String
					.format("UPDATE departamente SET id_imagine = %d, nume = ?, askquantity = %d, askprice = %d, synced = 0, editable = %d, active = %d, cf1 = ?, cf2 = ?, cf3 = ?, cf4 = ?, cf5 = ?, descriere = ?, use_scale = %d WHERE id = %d;",
							d.getId_imageine(), d.getAskQuantity(), d.getAskPrice(), d.getEditable() ? 1 : 0, d.getActive() ? 1 : 0,
							d.getUseScale(), d.getId());
			myDb.execSQL(updateDepartamentQuery, new Object[] { d.getNume(), d.getCf1(), d.getCf2(), d.getCf3(), d.getCf4(), d.getCf5(),
					d.getDescriere() });

			// An update that matches no row is treated as a failure and rolled back, so an unknown
			// id does not pass silently.
			if (getLastAffectedRows() == 0)
				throw new Exception("update department afected rows 0");
			d.setSynced(false);
			if (cachedActiveDepartments != null) {
				if (d.getActive() && !cachedActiveDepartments.containsKey(d.getId()))
					cachedActiveDepartments.put(d.getId(), d);
				if (!d.getActive() && cachedActiveDepartments.containsKey(d.getId()))
					cachedActiveDepartments.remove(d.getId());
			}

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			// The synced flag is restored so the object matches the row, which the rollback left
			// unchanged.
			d.setSynced(oldSynced);
			lastSqlException = e;
			return false;
		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	public boolean saveDepartment(Department d) {
		// A null or 0 id means not yet stored. Negative local ids and positive ids both go to
		// update.
		if (d.getId() == null || d.getId() == 0) {
			return insertDepartment(d);
		} else
			return updateDepartment(d);
	}

	/**
	 *
	 * @param d
	 */
	public boolean deleteDepartment(Department d) {
		try {
			// This runs outside a transaction and does not request a sync.
			String deleteDepartamentQuery = "DELETE FROM departamente WHERE id = " + d.getId() + ";";
			myDb.execSQL(deleteDepartamentQuery);
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}
		if (cachedDepartments != null)
			cachedDepartments.remove(d.getId());
		// The active cache is cleared based on the active flag of the passed object, not of the
		// stored row.
		if (cachedActiveDepartments != null && d.getActive() == true)
			cachedActiveDepartments.remove(d.getId());
		return true;
	}

	/**
	 *
	 * @param u
	 */
	private boolean insertUnitateMasura(UnitateMasura u) {
		Cursor c = null;
		try {
			myDb.beginTransaction();

			// Same negative id scheme as departments: the next id is one below the lowest local
			// id, or -1 if there is none.
			int minFakeIndex = -1;
			String minIdQuery = "SELECT MIN(id) as nextId FROM unitati_masura WHERE id < 0;";
			c = myDb.rawQuery(minIdQuery, null);
			if (c.moveToFirst()) {
				minFakeIndex = c.getInt(0);
				minFakeIndex--;
			}
			c.close();
			// Creez string-ul din sql pentru insert
			String insertUnitateMasuraQuery = String
					.format("INSERT INTO unitati_masura (id, nume, askquantity, askprice, synced, editable, active, use_scale) "
									+ "VALUES (%d, ?, %d, %d, 0, %d, %d, %d)", minFakeIndex, u.getAskQuantity(), u.getAskPrice(),
							u.getEditable() ? 1 : 0, u.getActive() ? 1 : 0, u.getUseScale());

			myDb.execSQL(insertUnitateMasuraQuery, new Object[] { u.getNume() });

			u.setId(minFakeIndex);
			if (cachedMeasureUnits != null)
				cachedMeasureUnits.put(u.getId(), u);

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			u.setId(0);
			lastSqlException = e;
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	/**
	 *
	 * @param u
	 */
	private boolean updateUnitateMasura(UnitateMasura u) {
		boolean oldSync = u.getSynced();
		try {
			myDb.beginTransaction();

			String updateUnitateMasuraQuery = String.format(
							"UPDATE unitati_masura SET nume = ?, synced = 0, askquantity = %d, askprice = %d, editable = %d, active = %d, use_scale = %d WHERE id = %d;",
							u.getAskQuantity(), u.getAskPrice(), u.getEditable() ? 1 : 0, u.getActive() ? 1 : 0, u.getUseScale(), u.getId());
			myDb.execSQL(updateUnitateMasuraQuery, new Object[] { u.getNume() });

			// Zero affected rows means no unit has this id, and the update is rolled back.
			if (getLastAffectedRows() == 0)
				throw new Exception("update department unitateMasura rows 0");
			u.setSynced(false);
			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			u.setSynced(oldSync);
			lastSqlException = e;
			return false;
		}
		SyncManager.getInstance().notifySync();
		return true;
	}

	public boolean saveUnitateMasura(UnitateMasura u) {
		// A null or 0 id inserts. Any other id, including a negative local one, updates.
		if (u.getId() == null || u.getId() == 0) {
			return insertUnitateMasura(u);
		} else
			return updateUnitateMasura(u);

	}

	/**
	 *
	 * @param u
	 */
	public boolean deleteUnitateMasura(UnitateMasura u) {
		try {
			String deleteUnitateMasuraQuery = "DELETE FROM unitati_masura WHERE id = " + u.getId() + ";";
			myDb.execSQL(deleteUnitateMasuraQuery);
		} catch (Exception e) {
			lastSqlException = e;
			return false;
		}
		if (cachedMeasureUnits != null)
			cachedMeasureUnits.remove(u.getId());
		return true;
	}

	/**
	 *
	 * @param p
	 */
	private boolean insertProdus(Produs p) {
		Cursor c = null;
		try {
			myDb.beginTransaction();

			// Same negative id scheme as departments and measure units.
			int minFakeIndex = -1;
			String minIdQuery = "SELECT MIN(id) as nextId FROM produse WHERE id < 0;";
			c = myDb.rawQuery(minIdQuery, null);
			if (c.moveToFirst()) {
				minFakeIndex = c.getInt(0);
				minFakeIndex--;
			}
			c.close();
			// Creez string-ul din sql pentru insert
			String insertProdusQuery = String
					.format(Locale.US, "INSERT INTO produse (id,id_departament, id_unitate_masura, nume, pret, cota_tva, cod_bare, cod_plu, cod_intern, marime, culoare, compozitie, descriere, askquantity, askprice, image_id, synced, editable, active, onsale, cf1, cf2, cf3, cf4, cf5, service, use_scale) "
									+ "VALUES (%d, %d, %d, ?, %s, %s, ?, ?, ?, ?, ?, ?, ?, %d, %d, ?, 0, %d, %d, %d, ?, ?, ?, ?, ?, %d, %d)",
							minFakeIndex, p.getId_departament(), p.getId_unitate_masura(), p.getPret().toString(),
							p.getCota_tva().toString(),
							p.getAskQuantity(), p.getAskPrice(), p.getEditable() ? 1 : 0, p.getActive() ? 1 : 0,
							p.getForSale() ? 1 : 0, p.getService() ? 1 : 0, p.getUseScale());

			myDb.execSQL(insertProdusQuery, new Object[] { p.getNume(), p.getCod_bare(), p.getCod_plu(), p.getCod_intern(),
					p.getMarime(), p.getCuloare(), p.getCompozitie(), p.getDescriere(), p.getImage_id(),
					p.getCf1(), p.getCf2(), p.getCf3(), p.getCf4(), p.getCf5() });
			p.setId(minFakeIndex);

			// The previous department and unit are recorded only for a stored product. The catch
			// clears them back to null.
			p.setPreviousDepartment(p.getId_departament());
			p.setPreviousUm(p.getId_unitate_masura());

			if (cachedProducts != null)
				cachedProducts.put(p.getId(), p);
            // The product joins its department's cached list only if that department is cached.
            // Otherwise the list is built on the next load.
            if (cachedDepartments != null && cachedDepartments.containsKey(p.getId_departament()))
                    {
				cachedDepartments.get(p.getId_departament()).getProduse().add(p);
				// A product that is inactive or not for sale marks its department as holding
				// inactive products.
				if (!p.getActive() || !p.getForSale())
					cachedDepartments.get(p.getId_departament()).setHasInactiveProducts(true);
                    }
            if (cachedMeasureUnits != null && cachedMeasureUnits.containsKey(p.getId_unitate_masura()))
				cachedMeasureUnits.get(p.getId_unitate_masura()).getProduse().add(p);

			myDb.setTransactionSuccessful();
			myDb.endTransaction();
		} catch (Exception e) {
			if (myDb.inTransaction())
				myDb.endTransaction();

			// All ids set by this method are reset on failure, so the object looks unsaved again.
			p.setId(0);
			p.setPreviousDepartment(null);
			p.setPreviousUm(null);
			lastSqlException = e;
			return false;
		} finally {
			if (c != null && !c.isClosed())
				c.close();

		}
		SyncManager.getInstance().notifySync();
		return true;
	}

}

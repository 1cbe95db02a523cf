/*
 * Base class for items stored one row each in a SQLite table: a subclass names its table and turns
 * itself into ContentValues, and the base class inserts, updates and deletes by the Id column.
 * Save chooses insert or update from the in-memory id, records a last-modified time in preferences
 * and signals the Android backup manager. Each operation opens its own database through DbQuery
 * and closes it before returning.
 */
package zaltario.common.database;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import zaltario.common.entity.IdNameItem;
import zaltario.common.entity.biblioTekSharePrefences;

public abstract class DbItem implements IdNameItem {

	/**
	 * Integer encoding for true, false and not-set values in numeric columns.
	 */
	public static final int SQL_TRUE = 1;
	public static final int SQL_FALSE = 0;
	public static final int SQL_NOTSET = -1;

	/**
	 * Sentinel id meaning the item has no row yet; Save tests against it.
	 */
	public static long NoId = -1;
	public long id = NoId;

	public long getId() {
		return id;
	}

	public void setId(long value) {
		id = value;
	}

	// The table name where the data are stored
	private static String dataTable;

	public static DbItem GetNewDbItem() {
		return null;
	}

	public static SQLiteDatabase getDbForRead(Context _context) {
		return new DbQuery(_context).GetDbR();
	}

	public static SQLiteDatabase getDbForWrite(Context _context) {
		return new DbQuery(_context).GetDbW();
	}

	public abstract String getDataTableName();

	public abstract ContentValues GetContentValues(Context _context);

	/**
	 * The timestamp is stored before the write, so it changes even if the insert fails. Example: a
	 * new item with id -1 is inserted; if insert returns 7, the id becomes 7 and the next Save
	 * runs an update where Id = 7.
	 */
	public void Save(Context _context) {

		biblioTekSharePrefences.setLastModifiedTime(_context,
		        new Date().getTime());		
		if (this.id == DbItem.NoId)
			this.AddNew(_context);
		else
			this.Update(_context);
		
		// Run the backup manager
		BackupManager backupManager = new BackupManager(_context);
		//Notify that the data have changed 
		backupManager.dataChanged(); 
		
	}

	public void Update(Context _context) {
		SQLiteDatabase db = getDbForWrite(_context);

		db.update(this.getDataTableName(), GetContentValues(_context), "Id = "
				+ this.id, null);

		db.close();
	}

	public void AddNew(Context _context) {

		SQLiteDatabase db = getDbForWrite(_context);

		long i = db.insert(this.getDataTableName(), null,
				GetContentValues(_context));
		db.close();
		// SQLiteDatabase.insert returns -1 on failure, so the id stays NoId and a later Save tries
		// to insert again.
		if (i > 0) {
			this.id = i;
		}
	}

	/**
	 * Removes only the row whose Id equals this.id; the in-memory id is left unchanged.
	 */
	public void Delete(Context _context) {
		SQLiteDatabase mdb = getDbForWrite(_context);

		// Delete the Item
		mdb.execSQL("Delete from " + getDataTableName() + " where Id ="
				+ this.id);

		mdb.close();
	}

	public static ArrayList<DbItem> GetAllAsDbItem_ToRemove(Context context) {

		ArrayList<DbItem> list = new ArrayList<DbItem>();

		SQLiteDatabase db = DbItem.getDbForRead(context);

		Cursor c = db.rawQuery("Select * from " + dataTable + " order by "
				+ getDbName(), null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			DbItem.GetNewDbItem();

			c.moveToNext();
		}
		c.close();
		db.close();
		return list;
	}

	public static String getDbName() {
		return null;
	}

	/**
	 * Compares ids only and scans the whole list; a null list gives false.
	 */
	public static boolean ListContainsById(ArrayList<? extends DbItem> list,
			DbItem item) {
		boolean ret = false;

		if (list == null) {
			ret = false;
		} else {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == item.getId()) {
					ret = true;
				}
			}
		}

		return ret;
	}

	public static boolean ListContainsByName(ArrayList<? extends DbItem> list,
			DbItem item) {
		boolean ret = false;

		if (list == null) {
			ret = false;
		} else {
			// The !ret test in the loop condition ends the scan at the first name match.
			// String.equals is used, so the comparison is case-sensitive.
			for (int i = 0; !ret & i < list.size(); i++) {
				if (list.get(i).GetName().equals(item.GetName())) {
					ret = true;
				}
			}
		}

		return ret;
	}
}

/*
 * Opens the app's SQLite database and keeps its schema in step with LAST_VERSION through
 * SQLiteOpenHelper. A fresh install gets the whole current schema from onCreate. An existing
 * database is moved forward by onUpgrade, which runs one upgradeToVersionN step per version inside
 * a single transaction. The steps must run in ascending order, because later ones such as the
 * version 14 step use columns added by earlier ones.
 */
package zaltario.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;

public class DbManager extends SQLiteOpenHelper {

	/**
	 * File name passed to SQLiteOpenHelper; BackupAgent also uses it to find the directory to back
	 * up.
	 */
	public static String DbName = "bibliotek.db";
	/**
	 * Current schema version; SQLiteOpenHelper calls onUpgrade when the stored version is lower.
	 * Each version from 2 up to this value has a case in onUpgrade.
	 */
	public static int LAST_VERSION = 26;

	/**
	 * Kept so that onCreate can save the app version code to preferences.
	 */
	Context currentContext;

	public DbManager(Context context) {
		super(context, DbName, null, LAST_VERSION);
		currentContext = context;

	}

	// Opens the database with a given version
	public DbManager(Context context, int WantedVersion) {
		// Opening with a chosen version makes onUpgrade run only up to WantedVersion instead of
		// LAST_VERSION.
		super(context, DbName, null, WantedVersion);
		currentContext = context;
	}

	/**
	 * Builds the schema as it stands at version 26 in one pass, so a fresh install runs no upgrade
	 * step. A column added by a new upgrade step has to be added here too, or fresh installs will
	 * not have it. SEARCH_BOOK is an FTS4 full-text virtual table over title, summary and
	 * annotation.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Author \t\t(Id INTEGER PRIMARY KEY, \tName TEXT\t, sortName TEXT\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t);");
		db.execSQL("CREATE TABLE Book \t\t\t(Id INTEGER PRIMARY KEY, \tTitle TEXT, \tSummary TEXT, \tIsbn TEXT, \tPages TEXT, \tContentType NUMERIC, Note NUMERIC, User Numeric, iGot BOOLEAN, readItAgain BOOLEAN, Importation TEXT, DateCreation Numeric, CoverPath TEXT, proxyAuthors TEXT, proxySubjects TEXT, readFlag NUMERIC, gotFlag NUMERIC, publisher TEXT, publishedDate TEXT,Storage Text, Serie Text, SerieOrder INTEGER, Annotation TEXT,Format NUMERIC,PretNom TEXT , UniqueID TEXT);");
		db.execSQL("CREATE TABLE BookAuthors \t(IdBook NUMERIC, \t\t\tIdAuthor NUMERIC\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t);");
		db.execSQL("CREATE TABLE BookSubjects \t(IdBook NUMERIC, \t\t\tIdSubject \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t);");
		db.execSQL("CREATE TABLE ContentType \t(Id INTEGER PRIMARY KEY, \tName TEXT\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t);");
		db.execSQL("CREATE TABLE Subject \t\t(Id INTEGER PRIMARY KEY, \tName TEXT\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t);");
		db.execSQL("CREATE TABLE Version \t\t(Id INTEGER PRIMARY KEY, \tName TEXT\t\t, DeployDate NUMERIC);");
		db.execSQL("CREATE TABLE User \t\t\t(Id INTEGER PRIMARY KEY, \tName TEXT\t\t, IsDefault BOOLEAN);");
		db.execSQL("CREATE TABLE FILTER\t\t\t(Id INTEGER PRIMARY KEY,    Name TEXT, \tbyAuthor TEXT\t, bySubject TEXT, byUser TEXT, byiGot Numeric, byNote Numeric, InMenu BOOLEAN, byReadItAgain Numeric, byImportation TEXT,byTitle TEXT,byDateCreation TEXT,byPublisher TEXT,byPublishedDate TEXT,byStorage TEXT,bySerie TEXT,byAnnotation TEXT,byFormat NUMERIC,byPretNom TEXT);");
		db.execSQL("CREATE TABLE SORT \t\t\t(Id INTEGER PRIMARY KEY,    Name TEXT,  SortValue TEXT\t, ShowInMenu BOOLEAN);");
		db.execSQL("CREATE TABLE SHORTCUTS \t\t(Id INTEGER PRIMARY KEY,    Name TEXT,  filterId INTEGER\t, sortId INTEGER, ShortcutOrder INTEGER);");
		db.execSQL("CREATE VIRTUAL TABLE SEARCH_BOOK USING fts4(title, summary, annotation);");
		
		
		
		
		// Save the current version in the local storage, for future usage
		biblioTekSharePrefences.SetLastVersion(currentContext,
				Utils.GetCurrentVersionCode(currentContext));

	}

	// ********************************************************************************************************
	// ********************************************************************************************************
	// ********************************************************************************************************
	// UPGRADE SCRIPT.
	// DO NOT MODIFY IT WITHOUT BE SURE :-)
	// ********************************************************************************************************
	// ********************************************************************************************************
	// ********************************************************************************************************

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// If we leverage the version no.
		if (newVersion > oldVersion) {

			// Begin the transaction in order to execute the ALTER statements.
			db.beginTransaction();

			// Holds the result of the latest step. A nextVersion with no case leaves it unchanged,
			// so the outcome then depends on the step before.
			boolean success = false;

			// Iterate from the database oldversion, to the wanted version
			for (int i = oldVersion; i < newVersion; ++i) {
				int nextVersion = i + 1;

				switch (nextVersion) {
				case 2:
					success = this.upgradeToVersion2(db);
					break;
				case 3:
					success = this.upgradeToVersion3(db);
					break;
				case 4:
					success = this.upgradeToVersion4(db);
					break;
				case 5:
					// Versions 5, 6 and 24 make no schema change.
					success = true;
					break;
				case 6:
					success = true;
					break;
				case 7:
					success = this.upgradeToVersion7(db);
					break;
				case 8:
					success = this.upgradeToVersion8(db);
					break;
				case 9:
					success = this.upgradeToVersion9(db);
					break;
				case 10:
					success = this.upgradeToVersion10(db);
					break;
				case 11:
					success = this.upgradeToVersion11(db);
					break;
				case 12:
					success = this.upgradeToVersion12(db);
					break;
				case 13:
					success = this.upgradeToVersion13(db);
					break;
				case 14:
					success = this.upgradeToVersion14(db);
					break;
				case 15:
					success = this.upgradeToVersion15(db);
					break;
				case 16:
					success = this.upgradeToVersion16(db);
					break;
				case 17:
					success = this.upgradeToVersion17(db);
					break;
				case 18:
					success = this.upgradeToVersion18(db);
					break;
				case 19:
					success = this.upgradeToVersion19(db);
					break;
				case 20:
					success = this.upgradeToVersion20(db);
					break;
				case 21:
					success = this.upgradeToVersion21(db);
					break;
				case 22:
					success = this.upgradeToVersion22(db);
					break;
				case 23:
					success = this.upgradeToVersion23(db);
					break;
				case 24:
					success = true;
					break;
				case 25:
					success = this.upgradeToVersion25(db);
					break;
				case 26:
					success = this.upgradeToVersion26(db);
					break;
				}
				// Stop at the first failed upgrade, so that the whole
				// transaction is rolled back.
				if (!success) {
					break;
				}

			}
			// True here only when every step returned true. The shown steps all return true; an
			// SQL error instead surfaces as an exception from execSQL.
			if (success) {
				db.setTransactionSuccessful();
			}
			// If the setTransactionSuccessful hasn't been call, the transaction
			// will rollback !!
			db.endTransaction();
		} else {
			// Reached only when newVersion is not above oldVersion; clearDatabase is called and
			// then onCreate builds the tables.
			this.clearDatabase(db);
			this.onCreate(db);
		}

	}

	/**
	 * Uses the same definition as onCreate, so upgraded and new databases share the search table.
	 */
	private boolean upgradeToVersion26(SQLiteDatabase db) {
		boolean success = true;
		// Create Table for the research of a book for fts search.
		db.execSQL("CREATE VIRTUAL TABLE SEARCH_BOOK USING fts4(title, summary, annotation);");
		return success;
		
	}
	
	private boolean upgradeToVersion25(SQLiteDatabase db) {
		boolean success = true;
		// Existing books get NULL in the new column.
		db.execSQL("ALTER TABLE Book ADD COLUMN UniqueID TEXT");
		return success;
	}

	private boolean upgradeToVersion23(SQLiteDatabase db) {
		// SQLite table names are case-insensitive, so AUTHOR matches the Author table.
		db.execSQL("ALTER TABLE AUTHOR ADD COLUMN sortName TEXT");
		return true;
	}

	private boolean upgradeToVersion22(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byPretNom TEXT");
		return true;
	}

	private boolean upgradeToVersion21(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE BOOK ADD COLUMN PretNom TEXT");
		return true;
	}

	/**
	 * Adds eight filter columns, then sets byFormat to -1 for every existing filter, the same
	 * value as SQL_NOTSET and NoId. The other new columns stay NULL.
	 */
	private boolean upgradeToVersion20(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byTitle TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byDateCreation TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byPublisher TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byPublishedDate TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byStorage TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN bySerie TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byAnnotation TEXT");
		db.execSQL("ALTER TABLE FILTER ADD COLUMN byFormat NUMERIC");
		db.execSQL("UPDATE FILTER SET byFormat = -1");
		return true;
	}

	private boolean upgradeToVersion19(SQLiteDatabase db) {
		// Same definition as the SHORTCUTS table in onCreate; the version 18 step likewise matches
		// SORT.
		db.execSQL("CREATE TABLE SHORTCUTS \t\t(Id INTEGER PRIMARY KEY,    Name TEXT,  filterId INTEGER\t, sortId INTEGER, ShortcutOrder INTEGER);");
		return true;
	}

	private boolean upgradeToVersion18(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE SORT \t\t\t(Id INTEGER PRIMARY KEY,    Name TEXT,  SortValue TEXT\t, ShowInMenu BOOLEAN);");
		return true;
	}

	private boolean upgradeToVersion17(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Book ADD Column Format NUMERIC");
		return true;
	}

	private boolean upgradeToVersion16(SQLiteDatabase db) {
		// Adds six Book columns; existing rows get NULL in each.
		db.execSQL("ALTER TABLE Book ADD Column publisher TEXT");
		db.execSQL("ALTER TABLE Book ADD Column publishedDate TEXT");
		db.execSQL("ALTER TABLE Book Add column Storage TEXT;");
		db.execSQL("ALTER TABLE Book Add column Serie TEXT;");
		db.execSQL("ALTER TABLE Book Add column SerieOrder INTEGER;");
		db.execSQL("ALTER TABLE Book Add column Annotation TEXT;");
		return true;
	}

	private boolean upgradeToVersion15(SQLiteDatabase db) {

		// Table ou seront stockées les informations des propriétés
		db.execSQL("CREATE TABLE PersonnalData \t(Id INTEGER PRIMARY KEY, roBook INTEGER, Extended1 TEXT, Extended2 TEXT, Extended3 TEXT, Extended4 TEXT, Extended5 TEXT, Extended6 TEXT, Extended7 TEXT, Extended8 TEXT, Extended9 TEXT, Extended10 TEXT)");
		// Table ou sont stockées les propriété personnelles
		db.execSQL("CREATE TABLE PersonnalProperty (Id INTEGER  PRIMARY KEY, Name TEXT, Type TEXT)");

		return true;
	}

	private boolean upgradeToVersion14(SQLiteDatabase db) {
		// Replaces the readItAgain and iGot booleans with numeric flag codes held in the two new
		// columns.
		db.execSQL("ALTER Table book add COLUMN readFlag NUMERIC");
		db.execSQL("ALTER Table book add COLUMN gotFlag NUMERIC");

		// ReadFlag
		db.execSQL("Update Book set ReadFlag = 13  where readItAgain = 1");
		// The three ReadFlag updates never overlap. A row with readItAgain 1 and iGot 1 gets 13
		// from the first update and is skipped by the third, which needs readItAgain != 1. A row
		// with readItAgain 0 gets 11 when iGot is 0 and 12 when iGot is 1.
		db.execSQL("Update Book set ReadFlag = 11  where readItAgain = 0 and iGot = 0");
		db.execSQL("Update Book set ReadFlag = 12  where readItAgain != 1 and iGot = 1");
		// GotFlag
		db.execSQL("Update Book set GotFlag = 12  where iGot = 0");
		db.execSQL("Update Book set GotFlag = 11  where iGot = 1");

		// Old and new filter values never collide, since 10, 11 and 12 differ from 1, 0 and -1, so
		// these three updates can run in any order.
		db.execSQL("Update Filter set byIGot = 11 where byIGot = 1");
		db.execSQL("Update Filter set byIGot = 12 where byIGot = 0");
		// NoId is -1, so filters with no iGot choice become 10.
		db.execSQL("Update Filter set byIGot = 10 where byIGot = "
				+ DbItem.NoId);

		db.execSQL("Update Filter set byReadItAgain = 13 where byReadItAgain = 1");
		// Must run after the previous update, or the rows just set to 13 would become 10. Rows
		// where byReadItAgain is NULL stay NULL, because NULL != 13 is not true in SQL.
		db.execSQL("Update Filter set byReadItAgain = 10 where byReadItAgain != 13");

		return true;
	}

	/**
	 * Versions 2 to 4 make no schema change.
	 */
	private boolean upgradeToVersion2(SQLiteDatabase db) {
		return true;
	}

	private boolean upgradeToVersion3(SQLiteDatabase db) {
		return true;
	}

	private boolean upgradeToVersion4(SQLiteDatabase db) {
		return true;
	}

	private boolean upgradeToVersion7(SQLiteDatabase db) {

		db.execSQL("ALTER table book add COLUMN readItAgain BOOLEAN");
		// Existing books start with readItAgain 0 instead of NULL.
		db.execSQL("UPDATE book set readItAgain = 0");

		return true;
	}

	private boolean upgradeToVersion8(SQLiteDatabase db) {

		db.execSQL("ALTER table filter add COLUMN byReadItAgain Numeric");
		return true;
	}

	private boolean upgradeToVersion9(SQLiteDatabase db) {

		// A select * exposes the column list even when the table is empty, so getColumnIndex
		// returning -1 means the column is absent. The version 7 or 8 step is replayed only for a
		// missing column.
		Cursor c = db.rawQuery("select  * from book ", null);
		c.moveToFirst();
		if (c.getColumnIndex("readItAgain") == -1) {
			this.upgradeToVersion7(db);
		}
		c.close();

		c = db.rawQuery("Select * from filter ", null);
		c.moveToFirst();
		if (c.getColumnIndex("byReadItAgain") == -1) {
			this.upgradeToVersion8(db);
		}
		c.close();

		return true;
	}

	private boolean upgradeToVersion10(SQLiteDatabase db) {

		// Adds the importation column to both Book and Filter.
		db.execSQL("ALTER table Book Add Column Importation TEXT");
		db.execSQL("ALTER table Filter Add Column byImportation TEXT");
		return true;
	}

	private boolean upgradeToVersion11(SQLiteDatabase db) {
		db.execSQL("ALTER table book Add Column DateCreation Numeric");
		// DateCreation has just been added, so it is NULL for every existing row. All of them get
		// the same current time in milliseconds, read once before the update.
		Calendar cal = java.util.Calendar.getInstance();

		db.execSQL("Update book set DateCreation = " + cal.getTimeInMillis()
				+ " where dateCreation is null");
		return true;
	}

	private boolean upgradeToVersion12(SQLiteDatabase db) {
		db.execSQL("ALTER table book Add Column CoverPath TEXT");
		return true;
	}

	private boolean upgradeToVersion13(SQLiteDatabase db) {
		// Adds two text columns to book; existing rows keep NULL in them.
		db.execSQL("ALTER table book add COLUMN proxyAuthors TEXT");
		db.execSQL("ALTER table book add COLUMN proxySubjects TEXT");
		return true;
	}

	// Nothing is cleared before the tables are recreated
	public void clearDatabase(SQLiteDatabase db) {
	}
}

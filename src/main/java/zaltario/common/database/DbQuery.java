package zaltario.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvatia.zaltaRio.R;

import zaltario.common.entity.Author;
import zaltario.common.entity.Subject;
import zaltario.common.entity.User;

/**
 * Opens the library database through DbManager and runs count queries over Book, Author, Subject,
 * User and their link tables.
 */
public class DbQuery
{
	private Context   context;
	private DbManager dbM;

	public DbQuery(Context _context)
	{
		this.context = _context;
		dbM = new DbManager(context);
	}

	public DbQuery(Context _context, int Version)
	{
		this.context = _context;
		dbM = new DbManager(_context, Version);
	}

	public void CloseDb()
	{
		dbM.close();
	}

	/**
	 * Open readable database for multiple operation on this db
	 * 
	 * @return current opened db
	 */
	public SQLiteDatabase GetDbR()
	{
		return getDb(SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Open Writable database for multiple operation on this db
	 * 
	 * @return current opened db
	 */
	public SQLiteDatabase GetDbW()
	{
		return getDb(SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * return current db version
	 * 
	 * @return db version
	 */
	public int GetDbVersion()
	{
		SQLiteDatabase db = dbM.getWritableDatabase();
		int version = db.getVersion();
		db.close();
		return version;
	}

	// OPEN_READONLY opens for reading, anything else for writing
	private SQLiteDatabase getDb(int openMode)
	{
		return (openMode == SQLiteDatabase.OPEN_READONLY) ? dbM.getReadableDatabase() : dbM.getWritableDatabase();
	}

	/**
	 * Open readable database for single operation on this db. Don't forget to close it.
	 * 
	 * @return current opened db
	 */
	public static SQLiteDatabase GetDbR(Context _context)
	{
		return getDb(_context, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Open Writable database for single operation on this db. Don't forget to close it.
	 * 
	 * @return current opened db
	 */
	public static SQLiteDatabase GetDbW(Context _context)
	{
		return getDb(_context, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Each call builds a new DbManager, so the returned database is not tied to any DbQuery
	 * instance. The caller owns it and must close it.
	 */
	private static SQLiteDatabase getDb(Context _context, int openMode)
	{
		DbManager dbM = new DbManager(_context);
		return (openMode == SQLiteDatabase.OPEN_READONLY) ? dbM.getReadableDatabase() : dbM.getWritableDatabase();
	}

	/**
	 * Force table creation
	 */
	public void ForceTableCreation()
	{
		// Calls onCreate directly on the writable database, whatever version that database already
		// has.
		dbM.onCreate(dbM.getWritableDatabase());
	}

	/**
	 * Remove authors, subjects and users that have no book
	 * 
	 * @param _context
	 */
	public static void CleanDb(Context _context)
	{
		Author.DeleteOrphans(_context);
		Subject.DeleteOrphans(_context);
		User.DeleteOrphans(_context);
	}

	/**
	 * Builds an HTML fragment of seven lines, each an italic label, a count and a <br>. All counts
	 * run on one readable database, which is closed at the end.
	 */
	public static String GetStats(Context _context)
	{
		String out = "";
		SQLiteDatabase db = GetDbR(_context);

		int nbBooks = getCountForTable("Book", db);
		int nbAuthors = getCountForTable("Author", db);
		int nbSubjects = getCountForTable("Subject", db);
		int nbUser = getCountForTable("User", db);

		// Authors and subjects count as orphans when they have no row in their link table. Users
		// count when their name is in no Book.User value, and the default user (isDefault=1) is
		// never counted.
		int nbAuthorsOrphean = getCountForQuery("Select count(*) from author where id not in (select distinct idAuthor from bookAuthors)", db);
		int nbSubjectOrphean = getCountForQuery("Select count(*) from Subject where id not in (select distinct idSubject from bookSubjects)", db);
		int nbUserOrphean = getCountForQuery("Select count(*) from User where name not in (select distinct User from book) and isDefault!=1", db);

		out += "<i>" + _context.getString(R.string.nombre_livre) + "</i> : " + nbBooks + "<br>";
		out += "<i>" + _context.getString(R.string.nombre_auteur) + "</i> : " + nbAuthors + "<br>";
		out += "<i>" + _context.getString(R.string.nombre_theme) + "</i> : " + nbSubjects + "<br>";
		out += "<i>" + _context.getString(R.string.nombre_lecteur) + "</i> : " + nbUser + "<br>";

		out += "<i>" + _context.getString(R.string.nombre_auteurs_sans_livre) + "</i> : " + nbAuthorsOrphean + "<br>";
		out += "<i>" + _context.getString(R.string.nombre_theme_sans_livre) + "</i> : " + nbSubjectOrphean + "<br>";
		out += "<i>" + _context.getString(R.string.nombre_lecteur_sans_livre) + "</i> : " + nbUserOrphean + "<br>";

		db.close();
		return out;
	}

	/**
	 * Get max number of authors for a book
	 * 
	 * @param _context
	 * @return
	 */
	static public int getMaxAuthorsForABook(Context _context)
	{
		int result = 0;
		// Groups links by book and sorts descending, so the first row holds the largest count. For
		// example, books with 1, 3 and 2 authors give 3. With no links there is no row and the
		// result is 0.
		String query = "Select count(IdAuthor) from BookAuthors " + "  group by IdBook order by count(IdAuthor) desc";

		SQLiteDatabase db = GetDbR(_context);
		Cursor c = db.rawQuery(query, null);

		if (c.moveToFirst())
		{
			result = c.getInt(0);
		}

		c.close();
		db.close();

		return result;
	}

	/**
	 * Get max number of subjects for a book
	 * 
	 * @param _context
	 * @return
	 */
	static public int getMaxSubjectsForABook(Context _context)
	{
		int result = 0;
		// Same as for authors: the first row is the highest subject count for one book, and the
		// result is 0 when BookSubjects is empty.
		String query = "Select count(IdSubject) from BookSubjects " + "  group by IdBook order by count(IdSubject) desc";

		SQLiteDatabase db = GetDbR(_context);
		Cursor c = db.rawQuery(query, null);

		if (c.moveToFirst())
		{
			result = c.getInt(0);
		}

		c.close();
		db.close();

		return result;
	}

	public static int getCountForTable(String table, Context context)
	{
		SQLiteDatabase db = GetDbR(context);
		int ret = getCountForTable(table, db);
		db.close();
		return ret;
	}

	private static int getCountForTable(String table, SQLiteDatabase db)
	{
		// table is placed into the SQL text as is, so it must be a bare table name.
		return getCountForQuery("Select count(*) from " + table, db);
	}

	/**
	 * Returns the first column of the first row as an int, or 0 when the query yields no row.
	 * Leaves db open.
	 */
	public static int getCountForQuery(String query, SQLiteDatabase db)
	{
		int out = 0;
		Cursor c = db.rawQuery(query, null);

		if (c.moveToFirst())
		{
			out = c.getInt(0);
		}
		c.close();

		return out;
	}
}

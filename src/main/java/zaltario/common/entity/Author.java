/*
 * Maps one row of the Author table, with its name and sort name, and provides static queries over
 * authors and their BookAuthors links. Each static method opens its own database through DbItem,
 * reads or writes, and closes it before returning. Save avoids duplicate rows by first looking for
 * an author whose name or sort name already equals this name. GetContentValues fills in defaults
 * for blank fields, so any save path through it stores a non-empty name and sort name.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.database.DbItem;

public class Author extends DbItem implements IdNameItem
{
	public String	name;
	public String	sortName;
	/**
	 * Stays -1 unless the author came from getById with a matching row or from
	 * getAllWithNumberOkBooks, the only places that count linked books.
	 */
	private int nbBooks = -1;

	/**
	 * @return the name
	 */
	@Override
	public String GetName()
	{
		return name;
	}

	@Override
	public long GetId()
	{
		return id;
	}

	public Author(Context _context)
	{
	}

	public Author(Context _context, String name)
	{
		this.name = name;
	}

	/**
	 * The inner join on BookAuthors means an author with no books returns no row; a fresh Author
	 * is still returned, with null name and nbBooks of -1.
	 */
	public static Author getById(Context _context, long id)
	{
		String query = "Select Author.Id, Author.name, Author.sortName, count(id) from Author" + " inner join BookAuthors on (BookAuthors.idAuthor = Author.id)" + " where Id = " + id + " group by Id";

		SQLiteDatabase db = DbItem.getDbForRead(_context);

		Cursor c = db.rawQuery(query, null);

		c.moveToFirst();

		Author anAuthor = new Author(_context);
		if (!c.isAfterLast())
		{
			anAuthor.id = c.getLong(0);
			anAuthor.name = c.getString(1);
			anAuthor.sortName = c.getString(2);
			anAuthor.nbBooks = c.getInt(3);
		}
		c.close();
		db.close();

		return anAuthor;
	}

	/**
	 * Get Authors between name of authors sep by " - "
	 * 
	 * @param authors
	 * @return
	 */
	public static String toString(ArrayList<Author> authors)
	{
		String out = "";

		for (int i = 0; i < authors.size(); i++)
		{
			out += authors.get(i).name;
			if (i < authors.size() - 1)
			{
				out += " - ";
			}
		}

		return out;
	}

	/**
	 * Removes repeated names while keeping the name order from GetByFilter; each contains check
	 * scans the list, so cost grows with the square of the author count.
	 */
	public static ArrayList<String> GetAllName(Context _context)
	{
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Author> authors = GetAll(_context);

		for (int i = 0; i < authors.size(); i++)
		{
			if (!names.contains(authors.get(i).name)) names.add(authors.get(i).name);
		}
		return names;
	}

	public static ArrayList<String> GetAllSortName(Context _context)
	{
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Author> authors = GetAll(_context);

		for (int i = 0; i < authors.size(); i++)
		{
			if (!names.contains(authors.get(i).sortName)) names.add(authors.get(i).sortName);
		}
		return names;
	}

	public static ArrayList<Author> GetAll(Context _context)
	{
		return GetByFilter(_context, null);
	}

	/**
	 * The where clause is appended as raw SQL text; null or empty returns every author, always
	 * ordered by name.
	 */
	public static ArrayList<Author> GetByFilter(Context _context, String whereClause)
	{
		SQLiteDatabase db = DbItem.getDbForRead(_context);

		ArrayList<Author> authors = new ArrayList<Author>();

		String query = "Select Author.Id, Author.name, Author.sortName from Author ";

		if (whereClause != null && whereClause.length() > 0)
		{
			query += " where " + whereClause;
		}
		query += " ORDER BY Author.name";

		Cursor c = db.rawQuery(query, null);

		c.moveToFirst();

		while (!c.isAfterLast())
		{
			Author anAuthor = new Author(_context);

			anAuthor.id = c.getLong(0);
			anAuthor.name = c.getString(1);
			anAuthor.sortName = c.getString(2);
			authors.add(anAuthor);
			c.moveToNext();
		}

		c.close();
		db.close();

		return authors;
	}

	public static void DeleteOrphans(Context _context)
	{
		SQLiteDatabase db = DbItem.getDbForWrite(_context);

		// Removes every author that no BookAuthors row references.
		db.execSQL("Delete from Author where Id Not in (Select distinct idAUthor from BookAuthors)");

		db.close();
	}

	/**
	 * Matches this name against both name and sortName of stored rows; on a match the first row's
	 * id and sortName are adopted and nothing is written. E.g. saving "Ann Cole" when a row has
	 * sortName "Ann Cole" reuses that row.
	 */
	@Override
	public void Save(Context _context)
	{
		ArrayList<Author> tmpAuthors = GetByFilter(_context, "name = '" + Utils.PrepareForSQL(this.name) + "' or sortname='" + Utils.PrepareForSQL(this.name) + "'");

		if (tmpAuthors.size() == 0)
		{
			super.Save(_context);
		}
		else
		{
			this.id = tmpAuthors.get(0).id;
			this.sortName = tmpAuthors.get(0).sortName;
		}
		return;
	}

	/**
	 * Skips the name lookup done by Save, so it can create a second row with the same name.
	 */
	public void SaveWithoutExistingVerification(Context _context)
	{
		super.Save(_context);
	}

	/**
	 * Deletes only when no BookAuthors row links this id; otherwise returns without any change.
	 */
	@Override
	public void Delete(Context _context)
	{
		SQLiteDatabase db = DbItem.getDbForWrite(_context);

		Cursor c = db.rawQuery("select * from BookAuthors where idAuthor = " + id, null);

		if (c.getCount() == 0)
		{
			super.Delete(_context);
		}
		c.close();
		db.close();
	}

	@Override
	public String getDataTableName()
	{
		return "Author";
	}

	/**
	 * Also changes this object: a non-null name is required, an empty name becomes the localized
	 * placeholder, and an empty or null sortName becomes the name.
	 */
	@Override
	public ContentValues GetContentValues(Context _context)
	{
		ContentValues cv = new ContentValues();

		if (name.length() == 0)
		{
			name = _context.getString(R.string.a_definir);
		}

		cv.put("name", name);
		if (sortName == null || sortName.length() == 0) sortName = name;
		cv.put("sortName", sortName);

		return cv;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Returns candidate sort names, the full name first. Split is on single spaces: "Ann Cole"
	 * adds "Cole, Ann"; "Ann Bee Cole" adds "Cole, Ann Bee", "Ann, Cole Bee", "Bee, Ann Cole",
	 * "Bee, Cole Ann" and "Cole, Bee Ann". One word or four or more give only the full name; a
	 * null, empty or placeholder name gives an empty list.
	 */
	public static ArrayList<String> generateSortName(Context _context, Author anAuthor)
	{
		ArrayList<String> sortNames = new ArrayList<String>();

		if (anAuthor == null || anAuthor.name == null || anAuthor.name.length() == 0 || anAuthor.name.equals(_context.getString(R.string.a_definir)))
		{
			return sortNames;
		}

		String[] nameItem = anAuthor.name.split(" ");
		sortNames.add(anAuthor.name);

		if (nameItem.length == 2)
		{
			sortNames.add(nameItem[1] + ", " + nameItem[0]);
		}

		if (nameItem.length == 3)
		{
			sortNames.add(nameItem[2] + ", " + nameItem[0] + " " + nameItem[1]);
			sortNames.add(nameItem[0] + ", " + nameItem[2] + " " + nameItem[1]);
			sortNames.add(nameItem[1] + ", " + nameItem[0] + " " + nameItem[2]);
			sortNames.add(nameItem[1] + ", " + nameItem[2] + " " + nameItem[0]);
			sortNames.add(nameItem[2] + ", " + nameItem[1] + " " + nameItem[0]);
		}
		return sortNames;
	}

	public int getNbBooks()
	{
		return nbBooks;
	}

	/**
	 * Only authors with at least one book appear, because of the inner join; nbBooks is the number
	 * of their BookAuthors rows.
	 */
	public static ArrayList<Author> getAllWithNumberOkBooks(Context _context)
	{
		ArrayList<Author> authors = new ArrayList<Author>();
		SQLiteDatabase db = DbItem.getDbForRead(_context);
		Cursor c = db.rawQuery("Select Author.id,Author.name,Author.sortName, count(Id) from Author" + " inner join BookAuthors on (BookAuthors.idAuthor = Author.id)"
				+ " group by Id, name order by name", null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			Author anAuthor = new Author(_context);
			anAuthor.id = c.getLong(0);
			anAuthor.name = c.getString(1);
			anAuthor.sortName = c.getString(2);
			anAuthor.nbBooks = c.getInt(3);
			authors.add(anAuthor);
			c.moveToNext();
		}
		c.close();
		db.close();
		return authors;
	}

	/**
	 * Builds one Book per linked book id, in cursor order, while the read database is still open.
	 */
	public static ArrayList<Book> getAllBooksFromAuthor(Context context, Author anAuthor)
	{
		ArrayList<Book> allBooks = new ArrayList<Book>();
		SQLiteDatabase db = DbItem.getDbForRead(context);
		Cursor c = db.rawQuery("Select IdBook from bookAuthors where IdAuthor =" + anAuthor.id, null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			allBooks.add(new Book(context,c.getLong(0)));
			c.moveToNext();
		}
		c.close();
		db.close();
		
		return allBooks;
	}
}

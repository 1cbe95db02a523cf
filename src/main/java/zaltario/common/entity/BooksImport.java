/*
 * Imports books in two calls: PrepareImport parses the source through Utils.ImportData and stores
 * the books and flags, then ExecuteImport writes them. PrepareImport must run first, since it sets
 * the context and the book list that ExecuteImport reads. ExecuteImport caches existing author and
 * subject ids by name and, when duplicates matter, loads existing books; all writes then go
 * through InsertBook inside one transaction. InsertBook reuses or inserts each author and subject,
 * then inserts or updates the book and rewrites its link rows. The return value counts books
 * skipped as duplicates.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import zaltario.common.database.DbItem;

public class BooksImport
{
	/**
	 * When true, a new book matching an existing one overwrites it instead of being skipped.
	 */
	private boolean			updateModeIsOn	= false;
	private boolean			avoidDoublons;
	private Context			context;
	private ArrayList<Book>	booksToImport;
	@SuppressWarnings("unused")
	private String importName;
	
	/**
	 * Name-to-id caches filled in ExecuteImport and extended by InsertBook, so a name repeated
	 * across imported books maps to one inserted row.
	 */
	Hashtable<String, Long>		hashAuthors;
	Hashtable<Long, String>		hashAuthorsSortName;
	Hashtable<String, Long>		hashSubjects;
	
	
	/**
	 * The Boolean parameters are unboxed on assignment, so passing null throws a
	 * NullPointerException.
	 */
	public ImportResult PrepareImport(Context context, String filename, String importName, Boolean avoidDoublons,Boolean _updateModeIsOn,boolean fromAssets)
	{
		this.context = context;
		this.avoidDoublons = avoidDoublons;
		this.updateModeIsOn = _updateModeIsOn;
		this.importName = importName;

		ImportResult result = Utils.ImportData(context, filename, importName,fromAssets);
		this.booksToImport = result.books;

		return result;
	}

	public int ExecuteImport(Context _context)
	{
		ArrayList<Book> allBook = null;

		ArrayList<Author> allAuthors = Author.GetAll(context);

		// If two stored authors share a name, the later one in name order wins the hash entry.
		hashAuthors = new Hashtable<String, Long>(allAuthors.size());
		hashAuthorsSortName = new Hashtable<Long, String>(allAuthors.size());		
		for (Author anA : allAuthors){
			hashAuthors.put(anA.name, anA.id);
			hashAuthorsSortName.put(anA.id, anA.sortName);
		}

		
		ArrayList<Subject> allSubjects = Subject.GetAll(context);

		hashSubjects = new Hashtable<String, Long>(allSubjects.size());
		for (Subject anS : allSubjects){
			hashSubjects.put(anS.name, anS.id);
		}	
		
		// Existing books are loaded only when duplicates must be detected. They are matched
		// below with Book.equals(Context, Object).
		if (avoidDoublons || updateModeIsOn) allBook = Book.GetByFilterOptimise(context, null, null, true);

		SQLiteDatabase dbW = DbItem.getDbForWrite(context);
		dbW.beginTransaction();
		int numberOfDoublons = 0;

		// With neither flag set, every book is written without comparing against existing ones.
		if (!avoidDoublons && !updateModeIsOn){
			for (Book aNewBook : booksToImport)
				this.InsertBook(_context, dbW, aNewBook);
		}
		else
			for (Book aNewBook : booksToImport)
			{
				int idx = -1;
				// Linear scan that stops at the first existing book equal to the new one.
				for (int i = 0; i < allBook.size() && idx < 0; i++)
					if (allBook.get(i).equals(_context, aNewBook)) idx = i;
				// Only a matched book without an id is a duplicate: update mode takes the existing
				// id so InsertBook updates that row, otherwise it is counted and skipped.
				if (idx > -1 && aNewBook.id == DbItem.NoId)
				{
					if (updateModeIsOn)
					{

						if (idx > -1)
						{
							aNewBook.id = allBook.get(idx).id;
						}

						this.InsertBook(_context, dbW, aNewBook);
					}
					else
					{
						numberOfDoublons++;
					}
				}
				else
					this.InsertBook(_context, dbW, aNewBook);
			}

		// Marking the transaction successful before ending it commits every insert and update
		// together.
		dbW.setTransactionSuccessful();
		dbW.endTransaction();
		dbW.close();

		return numberOfDoublons;
	}
	
	private void Trace(String etape)
	{
	}
	
	/**
	 * Authors and subjects get ids before the book is written, and the book id must exist before
	 * its link rows are inserted.
	 */
	private long InsertBook(Context _context, SQLiteDatabase db, Book abook)
	{		
		Trace("STEP 1 ");
		for (Author anAuthor : abook.authors){
			if (!hashAuthors.containsKey(anAuthor.name)){
				// A newly inserted author gets its name as sort name.
				anAuthor.sortName=anAuthor.name;
				anAuthor.id= InsertAuthor(_context,db,anAuthor);
				hashAuthors.put(anAuthor.name, anAuthor.id);
				hashAuthorsSortName.put(anAuthor.id, anAuthor.sortName);
			}
			else{
				anAuthor.id =hashAuthors.get(anAuthor.name);
			}
			// Both branches take the sort name from the cache, so a known author gets the stored
			// sort name.
			anAuthor.sortName = hashAuthorsSortName.get(anAuthor.id);
		}
		
		// Runs once every author has its id and sort name set.
		abook.generatedProxyAuthors();
		
		Trace("STEP 2 ");
		for (Subject aSubject : abook.subjects){
			if (!hashSubjects.containsKey(aSubject.name))
			{
				aSubject.id = InsertSubject(_context,db,aSubject); 
				hashSubjects.put(aSubject.name, aSubject.id);
			}
			else{
				aSubject.id =hashSubjects.get(aSubject.name);
			}
		}
				
		Trace("STEP 3 ");
		// A book with an id updates its row and drops its old links, so the links added below
		// replace them rather than doubling.
		if (abook.id != DbItem.NoId)
		{
			db.update(abook.getDataTableName(), abook.GetContentValues(_context), "Book.id = " + abook.id, null);
			db.delete("BookAuthors", "IdBook = " + abook.id, null);
			db.delete("BookSubjects", "IdBook = " + abook.id, null);
		}
		else
		{
			// SQLiteDatabase.insert returns the new row id, or -1 on failure.
			abook.id = db.insert(abook.getDataTableName(), null, abook.GetContentValues(_context));
		}

		Trace("STEP 4 ");
		// Insert associations between book and authors
		for (Author anAuthor : abook.authors)
		{
			ContentValues cv = new ContentValues();
			cv.put("IdBook", abook.id);
			cv.put("IdAuthor", anAuthor.id);
			db.insert("BookAuthors", null, cv);
		}
		
		Trace("STEP 5 ");
		for (Subject aSubject : abook.subjects)
		{
			ContentValues cv = new ContentValues();
			cv.put("IdBook", abook.id);
			cv.put("IdSubject", aSubject.id);
			db.insert("BookSubjects", null, cv);
		}

		Trace("STEP 6 ");

		return abook.id;
	}
	
	private long InsertSubject(Context _context, SQLiteDatabase db, Subject aSubject)
	{
		return db.insert(aSubject.getDataTableName(), null, aSubject.GetContentValues(_context));
	}

	/**
	 * Writes through Author.GetContentValues, which fills a blank name and sort name.
	 */
	private long InsertAuthor(Context _context, SQLiteDatabase db, Author anAuthor)
	{
		return db.insert(anAuthor.getDataTableName(), null, anAuthor.GetContentValues(_context));
	}

}

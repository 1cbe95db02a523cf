/*
 * Reads and writes themes in the Subject table, each an id and a name. GetAll and GetByFilter read
 * rows ordered by name, GetAllName drops repeated names, and GetByAuthor joins through the book
 * and author link tables. Save first looks for a subject with the same name and reuses its id
 * instead of writing a second row. DeleteOrphans removes subjects that no BookSubjects row refers
 * to.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.database.DbItem;

public class Subject extends DbItem implements IdNameItem
{
	@Override
	public long GetId()
	{
		return id;
	}
	
	public String name;
	@Override
	public String GetName() { return name; }
	
	public Subject(Context _context, String subject)
	{
		name = subject;
	}
	
	public Subject(Context _context)
	{
	}
	
	@Override
	public String getDataTableName()
	{
		return "Subject";
	}
	
	/**
	 * An empty name is replaced by the a_definir label, and the field itself is changed too, so
	 * the object keeps that label after saving.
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
		return cv;
	}
	
	/**
	 * Keeps the first copy of each name; since GetAll orders by name, the result stays in name
	 * order.
	 */
	public static ArrayList<String> GetAllName(Context _context)
	{
		ArrayList<String> out = new ArrayList<String>();
		ArrayList<Subject> subjects = Subject.GetAll(_context);
		for (int i=0; i<subjects.size(); i++)
		{
			if (!out.contains(subjects.get(i).name))
			{
				out.add(subjects.get(i).name);
			}
		}
		return out;
	}
	
	public static ArrayList<Subject> GetAll(Context _context)
	{
		return GetByFilter(_context, null);
	}
	
	/**
	 * whereClause is inserted into the SQL as written; null or empty reads every row. Columns are
	 * read by position: 0 is the id, 1 is the name.
	 */
	public static ArrayList<Subject> GetByFilter(Context _context, String whereClause)
	{
		ArrayList<Subject> out = new ArrayList<Subject>();
		
		String query = "Select Subject.Id, Subject.name from Subject ";
		if (whereClause != null && whereClause.length() > 0)
		{
			query += " where " + whereClause;
		}
		query += " ORDER BY Subject.name";
		SQLiteDatabase db = getDbForRead(_context);
		
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		
		while (!c.isAfterLast())
		{
			Subject aSubject = new Subject(_context);
			aSubject.id = c.getLong(0);
			aSubject.name = c.getString(1);
			out.add(aSubject);
			c.moveToNext();
		}
		c.close();
		db.close();
		return out;
	}
	
	/**
	 * Each author name is quoted and joined with commas to form the IN list, for example two
	 * authors give 'A','B'.
	 */
	public static ArrayList<Subject> GetByAuthor(Context _context, ArrayList<Author> authors)
	{
		ArrayList<Subject> out = new ArrayList<Subject>();
		String authorsQuery = new String();
		for (int i = 0; i < authors.size(); i++) 
		{
			authorsQuery +=  "'" + Utils.PrepareForSQL(authors.get(i).name) + "'";
			if (i < authors.size()-1)
				authorsQuery += ",";
		}
		
		// DISTINCT returns each subject once even when several books by the listed authors share
		// it.
		String query = "Select distinct Subject.id, Subject.name " 
						+ "from Subject "
						+ "inner join BookSubjects on (BookSubjects.IdSubject = subject.id) "
						+ "inner join Book on (BookSubjects.IdBook=Book.Id) "
						+ "inner join BookAuthors on (BookAuthors.IdBook = book.id)"
						+ "inner join Author on (BookAuthors.idAuthor = author.id)"
						+ "where author.Name in("+authorsQuery+")";
		SQLiteDatabase db = getDbForRead(_context);
		
		Cursor c = db.rawQuery(query, null);
		// Any exception while reading rows is caught, so the list holds only the rows read before
		// it.
		try
		{
			c.moveToFirst();
			
			while (!c.isAfterLast()) 
			{
				Subject aSubject = new Subject(_context);
				aSubject.id = c.getLong(0);
				aSubject.name = c.getString(1);
				out.add(aSubject);
				c.moveToNext();
			}
		}
		catch (Exception e) 
		{
		}
		c.close();
		db.close();
		return out;
	}
	
	/**
	 * Matches by id only, not by name, and scans the whole list; a null list gives false.
	 */
	public static boolean ListContainsById(ArrayList<Subject> list, Subject item)
	{
		boolean out;
		if (list == null)
		{
			out = false;
		}
		else
		{
			out = false;
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).GetId() == item.GetId())
					out = true;
			}
		}
		return out;
	}
	
	public static void DeleteOrphans(Context _context)
	{
		SQLiteDatabase db = getDbForWrite(_context);
		db.execSQL("Delete from subject where Id Not in (Select distinct idSubject from BookSubjects)");
		
		db.close();
	}
	
	/**
	 * If a subject with this exact name exists, this object takes its id and nothing is written;
	 * otherwise the inherited save runs.
	 */
	@Override
	public void Save(Context _context)
	{
		//Réutilise un thème existant portant le même nom
		ArrayList<Subject> tmpSubjects = GetByFilter(_context, "name = '"+ Utils.PrepareForSQL(this.name) +"'");
		if (tmpSubjects.size() == 0)
		{
			super.Save(_context);
		}
		else
		{
			this.id = tmpSubjects.get(0).id;
		}
	}
	
	/**
	 * Skips the name lookup in Save and always runs the inherited save.
	 */
	public void SaveWithoutExistingVerification(Context _context)
	{
		super.Save(_context);
	}
	
	
	public void Update()
	{
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}

/*
 * Stores named sort presets in the Sort table and turns their sort terms to and from localized
 * labels. A preset keeps SortValue as a comma-separated list of ORDER BY terms, each a column name
 * with an optional " DESC". enumSortValue lists those terms and maps each one both ways to a
 * string resource label. Rows are read by the id constructor or by GetAll, and GetContentValues
 * supplies the columns written by the inherited save logic. GetAllSortClause and SetSortClause
 * split and join the term list, and getDescription builds a readable sentence from it through
 * GetTranslation.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.database.DbItem;

public class Sort extends DbItem
{
	public static class enumSortValue
	{
		public static final String AUTHOR = "proxyAuthors";
		public static final String TITLE = "Title";
		public static final String NOTE = "Note";
		public static final String USER = "User";
		public static final String DATE_CREATION = "DateCreation";
		public static final String SUBJECT = "proxySubjects";
		public static final String READ_FLAG = "readFlag";
		public static final String GOT_FLAG = "gotFlag";
		public static final String PUBLISHER = "publisher";
		public static final String PUBLISHED_DATE = "publishedDate";
		public static final String STORAGE = "Storage";
		public static final String SERIE = "Serie";
		public static final String SERIE_ORDER = "SerieOrder";
		public static final String ANNOTATION = "Annotation";
		public static final String FORMAT = "Format";
		/**
		 * Each INV_ term is its base term plus " DESC", so it reverses that key in an ORDER BY;
		 * GetStringValue and ExtractFromStringValue compare against these exact strings, so the
		 * suffix must stay the same in all three places.
		 */
		public static final String INV_AUTHOR = AUTHOR + " DESC";
		public static final String INV_DATE_CREATION = DATE_CREATION + " DESC";
		public static final String INV_NOTE = NOTE + " DESC";
		public static final String INV_READ_FLAG = READ_FLAG + " DESC";
		public static final String INV_GOT_FLAG = GOT_FLAG + " DESC";
		public static final String INV_PUBLISHED_DATE = PUBLISHED_DATE + " DESC";
		public static final String INV_SERIE = SERIE + " DESC";
		public static final String INV_SERIE_ORDER = SERIE_ORDER + " DESC";
		public static final String INV_ANNOTATION = ANNOTATION + " DESC";
		public static final String INV_FORMAT = FORMAT + " DESC";
		public static final String INV_STORAGE = STORAGE + " DESC";
		public static final String INV_PUBLISHER = PUBLISHER + " DESC";
		public static final String INV_SUBJECT = SUBJECT + " DESC";
		public static final String INV_USER = USER + " DESC";
		public static final String INV_TITLE = TITLE + " DESC";
		
		/**
		 * Returns 30 labels: the 15 ascending terms, then the 15 descending ones in the same
		 * order, so the label at index i + 15 is the reversed form of the one at index i.
		 */
		public static ArrayList<String> GetAllStringValues(Context _context)
		{
			ArrayList<String> out = new ArrayList<String>();
			out.add(GetStringValue(_context, TITLE));
			out.add(GetStringValue(_context, AUTHOR));
			out.add(GetStringValue(_context, SUBJECT));
			out.add(GetStringValue(_context, PUBLISHER));
			out.add(GetStringValue(_context, PUBLISHED_DATE));
			out.add(GetStringValue(_context, STORAGE));
			out.add(GetStringValue(_context, SERIE));
			out.add(GetStringValue(_context, SERIE_ORDER));
			out.add(GetStringValue(_context, ANNOTATION));
			out.add(GetStringValue(_context, FORMAT));
			out.add(GetStringValue(_context, NOTE));
			out.add(GetStringValue(_context, USER));
			out.add(GetStringValue(_context, DATE_CREATION));
			out.add(GetStringValue(_context, READ_FLAG));
			out.add(GetStringValue(_context, GOT_FLAG));
			
			out.add(GetStringValue(_context, INV_TITLE));
			out.add(GetStringValue(_context, INV_AUTHOR));
			out.add(GetStringValue(_context, INV_SUBJECT));
			out.add(GetStringValue(_context, INV_PUBLISHER));
			out.add(GetStringValue(_context, INV_PUBLISHED_DATE));
			out.add(GetStringValue(_context, INV_STORAGE));
			out.add(GetStringValue(_context, INV_SERIE));
			out.add(GetStringValue(_context, INV_SERIE_ORDER));
			out.add(GetStringValue(_context, INV_ANNOTATION));
			out.add(GetStringValue(_context, INV_FORMAT));
			out.add(GetStringValue(_context, INV_NOTE));
			out.add(GetStringValue(_context, INV_USER));
			out.add(GetStringValue(_context, INV_DATE_CREATION));
			out.add(GetStringValue(_context, INV_READ_FLAG));
			out.add(GetStringValue(_context, INV_GOT_FLAG));
			return out;
		}
		
		/**
		 * Only the 15 ascending terms, in the same order as the first half of GetAllStringValues,
		 * so an index chosen from those labels picks the matching term here.
		 */
		public static String[] GetAll()
		{
			String[] out = { 
					TITLE,
					AUTHOR,
					SUBJECT,
					PUBLISHER,
					PUBLISHED_DATE,
					STORAGE,
					SERIE,
					SERIE_ORDER,
					ANNOTATION,
					FORMAT,
					NOTE ,
					USER,
					DATE_CREATION,
					READ_FLAG,
					GOT_FLAG};
			return out;
		}
		
		/**
		 * Inverse of GetStringValue: compares the label with each resource label in turn and takes
		 * the first match, so if two resources held the same text the earlier branch would win.
		 */
		public static String ExtractFromStringValue(Context _context, String stringValue)
		{
			String out = "";
			if (stringValue.equals(_context.getString(R.string.titre)))
			{
				out = TITLE;
			}
			else if (stringValue.equals(_context.getString(R.string.appreciation)))
			{
				out = NOTE;
			}
			else if (stringValue.equals(_context.getString(R.string.lecteur_sans_point)))
			{
				out = USER;
			}
			else if (stringValue.equals(_context.getString(R.string.date_d_ajout)))
			{
				out = DATE_CREATION;
			}
			else if (stringValue.equals(_context.getString(R.string.auteur)))
			{
				out = AUTHOR;
			}
			else if (stringValue.equals(_context.getString(R.string.theme)))
			{
				out = SUBJECT;
			}
			else if (stringValue.equals(_context.getString(R.string.livre_a_relire)))
			{
				out = READ_FLAG;
			}
			else if (stringValue.equals(_context.getString(R.string.le_lecteur_a_le_livre)))
			{
				out = GOT_FLAG;
			}
			else if (stringValue.equals(_context.getString(R.string.editeur)))
			{
				out = PUBLISHER;
			}
			else if (stringValue.equals(_context.getString(R.string.date_edition)))
			{
				out = PUBLISHED_DATE;
			}
			else if (stringValue.equals(_context.getString(R.string.Rangement)))
			{
				out = STORAGE;
			}
			else if (stringValue.equals(_context.getString(R.string.Serie)))
			{
				out = SERIE;
			}
			else if (stringValue.equals(_context.getString(R.string.Tome)))
			{
				out = SERIE_ORDER;
			}
			else if (stringValue.equals(_context.getString(R.string.Annotation)))
			{
				out = ANNOTATION;
			}
			else if (stringValue.equals(_context.getString(R.string.format)))
			{
				out = FORMAT;
			}
			else if (stringValue.equals(_context.getString(R.string.titre) + " DESC"))
			{
				out = INV_TITLE;
			}
			else if (stringValue.equals(_context.getString(R.string.appreciation) + " DESC"))
			{
				out = INV_NOTE;
			}
			else if (stringValue.equals(_context.getString(R.string.lecteur_sans_point) + " DESC"))
			{
				out = INV_USER;
			}
			else if (stringValue.equals(_context.getString(R.string.date_d_ajout) + " DESC"))
			{
				out = INV_DATE_CREATION;
			}
			else if (stringValue.equals(_context.getString(R.string.auteur) + " DESC"))
			{
				out = INV_AUTHOR;
			}
			else if (stringValue.equals(_context.getString(R.string.theme) + " DESC"))
			{
				out = INV_SUBJECT;
			}
			else if (stringValue.equals(_context.getString(R.string.livre_a_relire) + " DESC"))
			{
				out = INV_READ_FLAG;
			}
			else if (stringValue.equals(_context.getString(R.string.le_lecteur_a_le_livre) + " DESC"))
			{
				out = INV_GOT_FLAG;
			}
			else if (stringValue.equals(_context.getString(R.string.editeur) + " DESC"))
			{
				out = INV_PUBLISHER;
			}
			else if (stringValue.equals(_context.getString(R.string.date_edition) + " DESC"))
			{
				out = INV_PUBLISHED_DATE;
			}
			else if (stringValue.equals(_context.getString(R.string.Rangement) + " DESC"))
			{
				out = INV_STORAGE;
			}
			else if (stringValue.equals(_context.getString(R.string.Serie) + " DESC"))
			{
				out = INV_SERIE;
			}
			else if (stringValue.equals(_context.getString(R.string.Tome) + " DESC"))
			{
				out = INV_SERIE_ORDER;
			}
			else if (stringValue.equals(_context.getString(R.string.Annotation) + " DESC"))
			{
				out = INV_ANNOTATION;
			}
			else if (stringValue.equals(_context.getString(R.string.format) + " DESC"))
			{
				out = INV_FORMAT;
			}
			// A label that matches no branch gives an empty string, not null.
			return out;
		}
		
		/**
		 * Maps a stored term to its label, for example INV_AUTHOR ("proxyAuthors DESC") gives the
		 * auteur resource text plus " DESC"; an unknown term gives an empty string.
		 */
		public static String GetStringValue(Context _context, String flagValue)
		{
			String out = "";
			if (flagValue.equals(TITLE))
			{
				out = _context.getString(R.string.titre);
			}
			else if (flagValue.equals(NOTE))
			{
				out = _context.getString(R.string.appreciation);
			}
			else if (flagValue.equals(USER))
			{
				out = _context.getString(R.string.lecteur_sans_point);
			}
			else if (flagValue.equals(DATE_CREATION))
			{
				out = _context.getString(R.string.date_d_ajout);
			}
			else if (flagValue.equals(AUTHOR))
			{
				out = _context.getString(R.string.auteur);
			}
			else if (flagValue.equals(SUBJECT))
			{
				out = _context.getString(R.string.theme);
			}
			else if (flagValue.equals(READ_FLAG))
			{
				out = _context.getString(R.string.livre_a_relire);
			}
			else if (flagValue.equals(GOT_FLAG))
			{
				out = _context.getString(R.string.le_lecteur_a_le_livre);
			}
			else if (flagValue.equals(PUBLISHER))
			{
				out = _context.getString(R.string.editeur);
			}
			else if (flagValue.equals(PUBLISHED_DATE))
			{
				out = _context.getString(R.string.date_edition);
			}
			else if (flagValue.equals(STORAGE))
			{
				out = _context.getString(R.string.Rangement);
			}
			else if (flagValue.equals(SERIE))
			{
				out = _context.getString(R.string.Serie);
			}
			else if (flagValue.equals(SERIE_ORDER))
			{
				out = _context.getString(R.string.Tome);
			}
			else if (flagValue.equals(ANNOTATION))
			{
				out = _context.getString(R.string.Annotation);
			}
			else if (flagValue.equals(FORMAT))
			{
				out = _context.getString(R.string.format);
			}
			else if (flagValue.equals(INV_TITLE))
			{
				out = _context.getString(R.string.titre) + " DESC";
			}
			else if (flagValue.equals(INV_NOTE))
			{
				out = _context.getString(R.string.appreciation) + " DESC";
			}
			else if (flagValue.equals(INV_USER))
			{
				out = _context.getString(R.string.lecteur_sans_point) + " DESC";
			}
			else if (flagValue.equals(INV_DATE_CREATION))
			{
				out = _context.getString(R.string.date_d_ajout) + " DESC";
			}
			else if (flagValue.equals(INV_AUTHOR))
			{
				out = _context.getString(R.string.auteur) + " DESC";
			}
			else if (flagValue.equals(INV_SUBJECT))
			{
				out = _context.getString(R.string.theme) + " DESC";
			}
			else if (flagValue.equals(INV_READ_FLAG))
			{
				out = _context.getString(R.string.livre_a_relire) + " DESC";
			}
			else if (flagValue.equals(INV_GOT_FLAG))
			{
				out = _context.getString(R.string.le_lecteur_a_le_livre) + " DESC";
			}
			else if (flagValue.equals(INV_PUBLISHER))
			{
				out = _context.getString(R.string.editeur) + " DESC";
			}
			else if (flagValue.equals(INV_PUBLISHED_DATE))
			{
				out = _context.getString(R.string.date_edition) + " DESC";
			}
			else if (flagValue.equals(INV_STORAGE))
			{
				out = _context.getString(R.string.Rangement) + " DESC";
			}
			else if (flagValue.equals(INV_SERIE))
			{
				out = _context.getString(R.string.Serie) + " DESC";
			}
			else if (flagValue.equals(INV_SERIE_ORDER))
			{
				out = _context.getString(R.string.Tome) + " DESC";
			}
			else if (flagValue.equals(INV_ANNOTATION))
			{
				out = _context.getString(R.string.Annotation) + " DESC";
			}
			else if (flagValue.equals(INV_FORMAT))
			{
				out = _context.getString(R.string.format) + " DESC";
			}
			return out;
		}
	}
	
	/**
	 * Column names of the Sort table, used both by the queries below and by GetContentValues.
	 */
	public static class DataBaseColumn
	{
		public static String ID = "Id";
		public static String NAME = "Name";
		public static String SORT_VALUE = "SortValue";
		public static String IN_MENU = "ShowInMenu";
	}
	
	@Override
	public long GetId()
	{
		return id;
	}
	
	@Override
	public String getDataTableName()
	{
		return "Sort";
	}
	
	public String Name;
	@Override
	public String GetName() { return Name;}
	
	public String SortValue;
	
	public Boolean inMenu = false;
	
	/**
	 * The id is not written, so the inherited save logic decides the row key; inMenu is stored as
	 * a Boolean and read back by comparing with SQL_TRUE.
	 */
	@Override
	public ContentValues GetContentValues(Context _context) 
	{
		ContentValues cv = new ContentValues();
		cv.put(DataBaseColumn.NAME, Name);
		cv.put(DataBaseColumn.SORT_VALUE, SortValue);
		cv.put(DataBaseColumn.IN_MENU, inMenu);
		return cv;
	}
	
	/**
	 * Leaves every field at its default; GetAll uses it and then fills the fields from the cursor.
	 */
	public Sort(Context _context)
	{
	}
	
	/**
	 * Loads one preset by id; if no row matches, Name and SortValue stay null and inMenu stays
	 * false.
	 */
	public Sort(Context context, long sortId)
	{
		SQLiteDatabase db = this.getDbForRead(context);
		
		Cursor c = db.rawQuery("Select * from " + "Sort"	 + " where " + DataBaseColumn.ID + " = " + sortId, null );
		c.moveToFirst();
		// isLast is true only when the cursor is on its first row and that row is also the last,
		// so the fields are copied only when the query returns exactly one row.
		if (c.isLast())
		{
			this.id = sortId;
			this.Name = c.getString(c.getColumnIndex(DataBaseColumn.NAME));
			this.SortValue = c.getString(c.getColumnIndex(DataBaseColumn.SORT_VALUE));
			inMenu = c.getInt(c.getColumnIndex(DataBaseColumn.IN_MENU)) == SQL_TRUE ? true : false;
		}
		
		c.close();
		db.close();
	}
	
	/**
	 * Reads every preset, or only those whose menu flag equals SQL_TRUE; onlyInMenu is unboxed, so
	 * it must not be null.
	 */
	public static ArrayList<Sort> GetAll(Context _context, Boolean onlyInMenu)
	{
		ArrayList<Sort> out = new ArrayList<Sort>();
		String query = "Select * from " + "Sort";
		if (onlyInMenu)
		{
			query += " Where " + Sort.DataBaseColumn.IN_MENU + "=" + SQL_TRUE;
		}
		SQLiteDatabase db = getDbForRead(_context);
		
		Cursor c = db.rawQuery(query, null );
		
		c.moveToFirst();
		
		while(!c.isAfterLast()) 
		{
			Sort aSort = new Sort(_context);
			aSort.id = c.getLong(c.getColumnIndex(DataBaseColumn.ID));
			aSort.Name = c.getString(c.getColumnIndex(DataBaseColumn.NAME));
			aSort.SortValue = c.getString(c.getColumnIndex(DataBaseColumn.SORT_VALUE));
			aSort.inMenu = c.getInt(c.getColumnIndex(DataBaseColumn.IN_MENU)) == SQL_TRUE ? true : false;
			out.add(aSort);
			c.moveToNext();
		}
		c.close();
		db.close();
		return out;
	}
	
	
	/**
	 * Gives the stored term list as one string, for example "Title,Note DESC", ready to follow
	 * ORDER BY.
	 */
	public String GetSortClause()
	{
		return SortValue == null ? null : SortValue;
	}
	
	/**
	 * Splits on commas, so "Title,proxyAuthors DESC" gives {"Title", "proxyAuthors DESC"}; a null
	 * SortValue gives an empty array.
	 */
	public String[] GetAllSortClause()
	{
		String[] out;
		if (SortValue == null)
		{
			out = new String[0];
		}
		else
		{
			out = SortValue.split(",");	
		}
		return out;
	}
	
	/**
	 * Joins the terms with commas and no spaces, so {"Title","Note DESC"} becomes "Title,Note
	 * DESC"; a null array leaves SortValue unchanged and returns null, and an empty array sets it
	 * to "".
	 */
	public String SetSortClause(String[] values)
	{
		String out = null;
		if (values != null)
		{
			out = "";
			for (int i = 0; i < values.length; i++) 
			{
				out += values[i];
				if (i < values.length-1)
				{
					out += ",";
				}
			}
			SortValue = out;	
		}
		return out;
	}
	
	/**
	 * Example: "Title,Note DESC" gives the trier_par label, a space, the titre label, the puis_par
	 * label between spaces, then the appreciation label followed by " DESC"; a null or empty
	 * SortValue gives the a_definir label alone.
	 */
	public String getDescription(Context _context)
	{
		String out;
		if (SortValue == null || SortValue.length() == 0)
		{
			out = _context.getString(R.string.a_definir);
		}
		else
		{
			out = _context.getString(R.string.trier_par) + " ";
			String[] elements = this.GetAllSortClause();
			for (int i = 0; i < elements.length; i++) 
			{
				// A term that GetStringValue does not know adds an empty string to the sentence.
				out += GetTranslation(_context, elements[i]);
				if (i < elements.length - 1)
				{
					out += " " + _context.getString(R.string.puis_par) +" ";
				}
			}
		}
		return out;
	}
	
	/**
	 * Delegates to enumSortValue.GetStringValue, so an unknown term gives an empty string.
	 */
	public static String GetTranslation(Context _context, String aSortValue) 
	{
		return enumSortValue.GetStringValue(_context, aSortValue);
	}
}

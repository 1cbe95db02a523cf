/*
 * Book is a record kept in the Book table of a local SQLite database, with its authors and
 * subjects held in the BookAuthors and BookSubjects link tables and its title, summary and
 * annotation copied into the SEARCH_BOOK full-text table under the same rowid. Reads go through
 * the id constructor, or through IsInDataBase and GetByFilterOptimise, which build SQL and pass
 * the cursor to fillBooks. Save first stores the user, the authors and placeholder values, then
 * runs the base DbItem save, then rewrites the full-text row. The nested GotFlagValue and
 * ReadFlagValue classes turn the integer status codes in the gotFlag and readFlag columns into
 * display text, export text and indicator colours, and back again. Static helpers fill a new Book
 * from an ISBN, first through the volumes search service and then through AmazonRequest, and fetch
 * covers through CoverManager. Books are also passed as Parcelables, where the write order and the
 * read order must match field for field.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valvatia.zaltaRio.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import zaltario.common.amazon.AmazonOffer;
import zaltario.common.amazon.AmazonRequest;
import zaltario.common.database.DbItem;
import zaltario.common.database.DbQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance mirrors one Book row: id holds its row id, and NoId marks a book that has no row
 * or whose row was deleted.
 */
public class Book extends DbItem implements Parcelable
{
	/**
	 * Cover image address template; the [IdInfo] token is replaced with the id of the first volume
	 * the search returns.
	 */
	private static final String BOOKS_COVER_URL="http://books.google.fr/books?id=[IdInfo]&printsec=frontcover&img=1&zoom=1";
	/**
	 * Base of the volumes search; callers append "?q=isbn:" and the ISBN, so ISBN 9780306406157
	 * becomes a query for isbn:9780306406157.
	 */
	private static final String BOOKS_INFO_URL="https://www.googleapis.com/books/v1/volumes";
	
	/**
	 * Ownership status codes stored in the gotFlag column. Real statuses run from 10 to 17 and 99
	 * stands for multiple values; the lookups below also accept -1 as the indifferent entry that
	 * GetAllWithIndifferent puts first.
	 */
	public static class GotFlagValue
	{
		public static final int I_GOT_IT = 11;
		public static final int I_DONT_GOT_IT = 12;
		public static final int I_BOROWGH_IT_FROM_THE_LIBRARY = 13;
		public static final int SOMEONE_LEND_IT_TO_ME = 14;
		public static final int I_LEND_IT_TO_SOMEONE = 15;
		public static final int I_WANT_TO_BUY_IT = 16;
		public static final int I_WANT_AS_A_PRESENT = 17;
		public static final int NOT_SAID = 10;
		public static final int MULTIPLE_VALUES = 99;

		/**
		 * Returns a new array of the eight real statuses in display order, NOT_SAID first, leaving
		 * out MULTIPLE_VALUES and -1. The two variants below are sized for exactly these eight
		 * entries.
		 */
		public static Integer[] GetAll()
		{
			Integer[] result = {	NOT_SAID,
									I_GOT_IT, 
									I_LEND_IT_TO_SOMEONE, 
									I_DONT_GOT_IT, 
									I_BOROWGH_IT_FROM_THE_LIBRARY, 
									SOMEONE_LEND_IT_TO_ME, 
									I_WANT_TO_BUY_IT,
									I_WANT_AS_A_PRESENT};
			return result;
		}
		
		/**
		 * Copies the eight statuses into slots 0 to 7 and puts MULTIPLE_VALUES in slot 8, giving
		 * {10, 11, 15, 12, 13, 14, 16, 17, 99}.
		 */
		public static Integer[] GetAllWithMultiplesValues()
		{
			Integer[] result = new Integer[9];
			Integer[] allValues = GetAll();
			
			for(int i = 0; i < allValues.length; i++)
			{
				result[i] = allValues[i];
			}
			
			result[8] = MULTIPLE_VALUES;
			
			return result;		
		}
		
		/**
		 * Moves the eight statuses one slot right, behind -1, giving {-1, 10, 11, 15, 12, 13, 14,
		 * 16, 17}.
		 */
		public static Integer[] GetAllWithIndifferent()
		{
			Integer[] result = new Integer[9];
			Integer[] allValues = GetAll();		
			result[0] =  -1;
			
			for(int i = 0; i < allValues.length; i++)
			{
				result[i+1] = allValues[i];
			}
			return result;
		}
		
		/**
		 * Localised label for a status code. NOT_SAID has no case of its own, so like any unknown
		 * code it falls through to the a_definir text.
		 */
		public static String GetStringValue(Context context, int gotFlagValue)
		{
			switch (gotFlagValue)
			{
				case -1 : return context.getString(R.string.indifferent);
				case MULTIPLE_VALUES : return context.getString(R.string.valeurs_multiples);
				case I_GOT_IT : return context.getString(R.string.je_l_ai);
				case I_DONT_GOT_IT : return context.getString(R.string.je_ne_l_ai_pas);
				case I_BOROWGH_IT_FROM_THE_LIBRARY : return context.getString(R.string.je_l_ai_emprunte);
				case SOMEONE_LEND_IT_TO_ME : return context.getString(R.string.on_me_l_a_prete);
				case I_LEND_IT_TO_SOMEONE : return context.getString(R.string.je_lai_prete);
				case I_WANT_TO_BUY_IT : return context.getString(R.string.je_veux_l_acheter);
				case I_WANT_AS_A_PRESENT : return context.getString(R.string.je_veux_comme_cadeau);
			}
			
			return context.getString(R.string.a_definir);
		}
		
		/**
		 * Text written for a status on export and read back by ExtractFromExportValue. -1 gives
		 * the NOT_SET text, while NOT_SAID, MULTIPLE_VALUES and unknown codes all give the
		 * NOT_SAID text.
		 */
		public static String GetExportValue(Context context, int gotFlagValue)
		{
			switch (gotFlagValue)
			{
				case -1 : return context.getString(R.string.NOT_SET);
				case I_GOT_IT : return context.getString(R.string.GOT_IT);
				case I_DONT_GOT_IT : return context.getString(R.string.NOT_GOT_IT);
				case I_BOROWGH_IT_FROM_THE_LIBRARY : return context.getString(R.string.LIBRARY);
				case SOMEONE_LEND_IT_TO_ME : return context.getString(R.string.LEND_TO_ME);
				case I_LEND_IT_TO_SOMEONE : return context.getString(R.string.LENT_IT);
				case I_WANT_TO_BUY_IT : return context.getString(R.string.BUY_IT);
				case I_WANT_AS_A_PRESENT : return context.getString(R.string.OFFER_IT);
			}
			
			return context.getString(R.string.NOT_SAID);
		}
		
		/**
		 * Reverses GetExportValue by exact, case-sensitive comparison with the strings from the
		 * given context; for example the LENT_IT text yields 15, I_LEND_IT_TO_SOMEONE. Text that
		 * matches no label and no boolean word yields NOT_SAID, and a null value throws
		 * NullPointerException.
		 */
		public static int ExtractFromExportValue(Context context, String exportValue)
		{
			// Both "not set" forms become NOT_SAID, so a -1 written out by GetExportValue comes
			// back as 10.
			if (exportValue.equals(context.getString(R.string.NOT_SET)) || exportValue.equals(context.getString(R.string.NOT_SAID))) return GotFlagValue.NOT_SAID;
			
			if (exportValue.equals(context.getString(R.string.GOT_IT))) return GotFlagValue.I_GOT_IT;
			if (exportValue.equals(context.getString(R.string.NOT_GOT_IT))) return GotFlagValue.I_DONT_GOT_IT;
			if (exportValue.equals(context.getString(R.string.LEND_TO_ME))) return GotFlagValue.SOMEONE_LEND_IT_TO_ME;
			if (exportValue.equals(context.getString(R.string.LIBRARY))) return GotFlagValue.I_BOROWGH_IT_FROM_THE_LIBRARY;
			if (exportValue.equals(context.getString(R.string.LENT_IT))) return GotFlagValue.I_LEND_IT_TO_SOMEONE;
			if (exportValue.equals(context.getString(R.string.BUY_IT))) return GotFlagValue.I_WANT_TO_BUY_IT;
			if (exportValue.equals(context.getString(R.string.OFFER_IT))) return GotFlagValue.I_WANT_AS_A_PRESENT;

			// Boolean values
			if (exportValue.toLowerCase().equals("true") || exportValue.toLowerCase().equals("vrai")) return GotFlagValue.I_GOT_IT;
			// These word checks ignore case, so "TRUE" or "Vrai" above give I_GOT_IT and "False"
			// or "FAUX" here give I_DONT_GOT_IT.
			if (exportValue.toLowerCase().equals("false") || exportValue.toLowerCase().equals("faux")) return GotFlagValue.I_DONT_GOT_IT;
			return GotFlagValue.NOT_SAID;
		}
		
		/**
		 * Chooses the list indicator colour for a status from IndicatorColor. NOT_SAID,
		 * MULTIPLE_VALUES and any unknown code take the default branch and share GRAY_LIGHT with
		 * -1.
		 */
		public static int GetIndicatorColor(int gotFlagValue)
		{
			int result = 0;
			
			switch(gotFlagValue)
			{
				case -1: 
					result = IndicatorColor.GRAY_LIGHT; 
					break;
				case I_GOT_IT: 
					result = IndicatorColor.GREEN; 
					break;
				case I_DONT_GOT_IT: 
					result = IndicatorColor.GRAY; 
					break;
				case I_BOROWGH_IT_FROM_THE_LIBRARY: 
					result = IndicatorColor.YELLOW; 
					break;
				case SOMEONE_LEND_IT_TO_ME: 
					result = IndicatorColor.YELLOW_LIGHT; 
					break;
				case I_LEND_IT_TO_SOMEONE: 
					result = IndicatorColor.GREEN_LIGHT; 
					break;
				case I_WANT_TO_BUY_IT: 
					result = IndicatorColor.BLUE; 
					break;
				case I_WANT_AS_A_PRESENT: 
					result = IndicatorColor.BLUE_LIGHT; 
					break;
				default:
					result = IndicatorColor.GRAY_LIGHT; 
					break;
			}
			return result;
		}
	}
	
	/**
	 * Reading status codes stored in the readFlag column. They reuse the numbers 10 to 13 and 99
	 * from GotFlagValue with other meanings; 12 is I_READ_IT here but I_DONT_GOT_IT there, so a
	 * code only makes sense next to the column it came from.
	 */
	public static class ReadFlagValue
	{
		public static final int I_READ_IT = 12;
		public static final int I_NOT_READ_IT = 11;
		public static final int I_MUST_READ_IT_AGAIN = 13;
		public static final int NOT_SAID = 10;
		public static final int MULTIPLE_VALUE = 99;
		
		/**
		 * Localised label; NOT_SAID and unknown codes fall through to the a_definir text.
		 */
		public static String GetStringValue(Context context, int readFlagValue)
		{
			switch(readFlagValue)
			{
				case -1: return context.getString(R.string.indifferent);
				case I_READ_IT : return context.getString(R.string.je_lai_lu);
				case I_NOT_READ_IT : return context.getString(R.string.je_ne_lai_pas_lu);
				case I_MUST_READ_IT_AGAIN : return context.getString(R.string.je_doit_le_relire);
				case MULTIPLE_VALUE : return context.getString(R.string.valeurs_multiples);
			}	

			return context.getString(R.string.a_definir);
		}
		
		/**
		 * Export text for a reading status. NOT_SAID, MULTIPLE_VALUE and unknown codes all give
		 * the NOT_SET text, the same as -1 does.
		 */
		public static String GetExportValue(Context context, int readFlagValue)
		{
			switch(readFlagValue)
			{
				case -1: return context.getString(R.string.NOT_SET);
				case I_READ_IT : return context.getString(R.string.READ);
				case I_NOT_READ_IT : return context.getString(R.string.NOT_READ);
				case I_MUST_READ_IT_AGAIN : return context.getString(R.string.RE_READ);
			}	

			return context.getString(R.string.NOT_SET);
		}
		
		/**
		 * Reverses GetExportValue by exact comparison with the context's strings; the NOT_SET and
		 * NOT_SAID texts and any unmatched text all end as NOT_SAID.
		 */
		public static int ExtractFromExportValue(Context context, String exportValue)
		{
			if (exportValue.equals(context.getString(R.string.NOT_SET))) return ReadFlagValue.NOT_SAID;
			if (exportValue.equals(context.getString(R.string.NOT_SAID))) return ReadFlagValue.NOT_SAID;

			if (exportValue.equals(context.getString(R.string.READ))) return ReadFlagValue.I_READ_IT;
			if (exportValue.equals(context.getString(R.string.NOT_READ))) return ReadFlagValue.I_NOT_READ_IT;
			if (exportValue.equals(context.getString(R.string.RE_READ))) return ReadFlagValue.I_MUST_READ_IT_AGAIN;
			
			// Boolean values
			if (exportValue.toLowerCase().equals("true") || exportValue.toLowerCase().equals("vrai")) return ReadFlagValue.I_MUST_READ_IT_AGAIN;
			if (exportValue.toLowerCase().equals("false") || exportValue.toLowerCase().equals("faux")) return ReadFlagValue.I_READ_IT;
			
			return ReadFlagValue.NOT_SAID;
		}
		
		/**
		 * Returns the four real reading statuses in display order, with NOT_SAID last, unlike
		 * GotFlagValue.GetAll.
		 */
		public static Integer[] GetAll()
		{
			Integer[] result = {	I_NOT_READ_IT, 
									I_READ_IT, 
									I_MUST_READ_IT_AGAIN,
									NOT_SAID}; 
			return result;
		}
		
		/**
		 * Puts the statuses in slots 0 to 3 and MULTIPLE_VALUE in slot 4, giving {11, 12, 13, 10,
		 * 99}.
		 */
		public static Integer[] GetAllWithMultipleValue()
		{
			Integer[] result = new Integer[5];
			Integer[] allValues = GetAll();		
			
			for(int i = 0; i < allValues.length; i++)
			{
				result[i] = allValues[i];
			}
			
			result[4] =  MULTIPLE_VALUE;		
			
			return result;
		}
		
		/**
		 * Puts -1 in slot 0 and the four statuses after it, giving {-1, 11, 12, 13, 10}.
		 */
		public static Integer[] GetAllWithIndifferent()
		{
			Integer[] result = new Integer[5];
			Integer[] allValues = GetAll();		
			
			result[0] =  -1;
			
			for(int i = 0; i < allValues.length; i++)
			{
				result[i+1] = allValues[i];
			}
			return result;
		}
		
	}
	
	/**
	 * Rebuilds a Book through the private Parcel constructor, which reads fields in the same order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() 
	{
        public Book createFromParcel(Parcel in) 
        {
            return new Book(in); 
        }
 
        public Book[] newArray(int size) 
        {
            return new Book[size];
        }
    };
	
	/**
	 * Returned by GetName; GetContentValues swaps a null or empty title for the a_definir text
	 * before saving.
	 */
	public String title;
	public String summary;
	public String isbn;
	/**
	 * Rating stored in the Note column; new books start at 3.
	 */
	public int Note = 3;
	public String user;
	/**
	 * Kept as text; the volumes lookup converts its integer pageCount with Integer.toString.
	 */
	public String pages;
	public int readFlag;
	public int gotFlag;
	/**
	 * Name of the import the row came from; deleteFromImportation matches it after trimming
	 * spaces.
	 */
	public String Importation;
	/**
	 * Remote cover address set by the web lookups. It is parcelled, but GetContentValues does not
	 * write it, so the Book table never holds it.
	 */
	public String CoverUrl;
	/**
	 * Decoded cover cached by getThumbnail; it is neither parcelled nor stored.
	 */
	private Bitmap _thumbnail;
	/**
	 * In memory only: neither stored nor parcelled.
	 */
	public boolean isSelected;
	private String UniqueID;

	/**
	 * Filled by the id constructor and ensureLoadAuthors but left empty by fillBooks, where
	 * proxyAuthors holds the names instead.
	 */
	public ArrayList<Author> authors = new ArrayList<Author>();
	public ArrayList<Subject> subjects = new ArrayList<Subject>();
	/**
	 * Starts as the moment the object is built and is stored as epoch milliseconds.
	 */
	public Date DateCreation = new Date();
	
	/**
	 * Each load path turns a null or empty stored path back into this not-available path.
	 */
	public String CoverPath = CoverManager.GetNotAvalaibleCoverPath();
	
	public String publisher = "";
	public String publishedDate = "";
	/**
	 * Author sort names joined by ";"; GetContentValues and generatedProxyAuthors rebuild it, and
	 * it is the second key of the default ORDER BY.
	 */
	public String proxyAuthors;
	/**
	 * Subject names joined by ";", written by GetContentValues and used as the last default sort
	 * key.
	 */
	public String proxySubjects;
	public String PretNom = "";
	public String Storage = "";
	public String Serie = "";
	public int SerieOrder = -1;
	public String Annotation = "";
	public int Format = 1; 

	
	/**
	 * Field order must stay the same as in writeToParcel. Authors, subjects, isSelected and the
	 * thumbnail are not carried, so an unparcelled book has empty author and subject lists.
	 */
	private Book(Parcel in)
	{
		this.id = in.readLong();
		this.Annotation = in.readString();
		this.CoverPath = in.readString();
		this.CoverUrl = in.readString();
		this.DateCreation = new Date(in.readLong());
		this.Format = in.readInt();
		this.gotFlag = in.readInt();
		this.Importation = in.readString();
		this.isbn = in.readString();
		this.Note = in.readInt();
		this.pages = in.readString();
		this.proxyAuthors = in.readString();
		this.proxySubjects = in.readString();
		this.publishedDate = in.readString();
		this.publisher = in.readString();
		this.readFlag = in.readInt();
		this.Serie = in.readString();
		this.SerieOrder = in.readInt();
		this.Storage = in.readString();
		this.summary = in.readString();
		this.title = in.readString();
		this.user = in.readString();
		this.PretNom = in.readString();
		this.UniqueID = in.readString();
	}
	
    /**
     * Creates a book with no row yet: id is NoId and every other field keeps its initial value.
     */
    public Book(Context _context)
	{
		id = NoId;
	}
    
	/**
	 * Recomputes the ID on each call and stores it in the field, so a book whose ISBN has changed
	 * gets a new ID the next time GetContentValues runs.
	 */
	public String getUniqueID(Context context)  
	{
		UniqueID = generateUniqueId(context);
		return UniqueID;
	}
   
	/**
	 * Decodes the cover at CoverPath once and keeps it; later calls return the cached bitmap even
	 * if they pass different options.
	 */
	public Bitmap getThumbnail(BitmapFactory.Options quality)
	{
		if (_thumbnail == null)
		{
			_thumbnail = Utils.GetBitmap(CoverPath, quality);
		}
		return _thumbnail;
	}
	
	/**
	 * Turns a quality preference into decode options. "BEST" keeps full size in 32-bit ARGB_8888,
	 * "STANDARD" keeps full size in 16-bit RGB_565, and any other text uses RGB_565 with
	 * inSampleSize 2, so a 600 x 900 cover decodes to 300 x 450. BitmapFactory treats an
	 * inSampleSize of 0 as 1, meaning no scaling, and a null quality throws NullPointerException.
	 */
	public static BitmapFactory.Options getOptionFromPreferences(String quality)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Lets the decoder purge and share pixel memory on older Android versions; newer versions
		// ignore both flags.
		options.inPurgeable = true;
		options.inInputShareable = true;
		
		if (quality.equals("BEST"))
		{
			options.inSampleSize = 0;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} 
		else
		{
			if (quality.equals("STANDARD"))
			{
				options.inSampleSize = 0;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			else
			{
				options.inSampleSize = 2;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
		}
		return options;
	}
	
	/**
	 * Loads one book row by id, then its authors and subjects through the link tables. If no row
	 * has that id, the scalar fields keep their defaults and both lists stay empty.
	 */
	public Book(Context _context, long _idBook)
	{
		SQLiteDatabase db = getDbForRead(_context);
		
		Cursor c = db.rawQuery("Select * from Book  where book.id = " + _idBook, null);
		
		c.moveToFirst();
		// Columns are looked up by name, so the order of columns in the table does not matter
		// here.
		if (!c.isAfterLast())
		{
			id = c.getLong(c.getColumnIndex("Id"));
			title = c.getString(c.getColumnIndex("Title"));
			summary = c.getString(c.getColumnIndex("Summary"));
			isbn = c.getString(c.getColumnIndex("Isbn"));
			Note = c.getInt(c.getColumnIndex("Note"));
			user = c.getString(c.getColumnIndex("User"));
			pages = c.getString(c.getColumnIndex("Pages")); 
			readFlag = c.getInt(c.getColumnIndex(DataBaseColumn.READ_FLAG)); 
			gotFlag = c.getInt(c.getColumnIndex(DataBaseColumn.GOT_FLAG)); 
			Importation = c.getString(c.getColumnIndex(DataBaseColumn.IMPORTATION)); 
			DateCreation = new Date(c.getLong(c.getColumnIndex(DataBaseColumn.DATE_CREATION))); 
			CoverPath = c.getString(c.getColumnIndex(DataBaseColumn.COVER_PATH));
			if (CoverPath == null || CoverPath.length() == 0)
			{
				CoverPath = CoverManager.GetNotAvalaibleCoverPath();
			}
			proxyAuthors = c.getString(c.getColumnIndex(DataBaseColumn.PROXY_AUTHORS)); 
			proxySubjects = c.getString(c.getColumnIndex(DataBaseColumn.PROXY_SUBJECTS)); 
			publisher = c.getString(c.getColumnIndex(DataBaseColumn.PUBLISHER));
			publishedDate = c.getString(c.getColumnIndex(DataBaseColumn.PUBLISHED_DATE));
			
			// New empty lists, so the link-table queries below are the only source of authors and
			// subjects.
			authors = new ArrayList<Author>();
			subjects = new ArrayList<Subject>();
			
			Storage = c.getString(c.getColumnIndex(DataBaseColumn.STORAGE)); 
			Serie = c.getString(c.getColumnIndex(DataBaseColumn.SERIE)); 
			SerieOrder = c.getInt(c.getColumnIndex(DataBaseColumn.SERIE_ORDER));
			Annotation = c.getString(c.getColumnIndex(DataBaseColumn.ANNOTATION));
			Format = c.getInt(c.getColumnIndex(DataBaseColumn.FORMAT));
			PretNom = c.getString(c.getColumnIndex(DataBaseColumn.PRET_NOM));
			UniqueID = c.getString(c.getColumnIndex(DataBaseColumn.UNIQUE_ID));
		}

		c.close();
		// Reads by position: index 0 is Id, 1 is Name and 2 is sortName, which the getLong and
		// getString calls below depend on.
		c = db.rawQuery("Select Id, Name, sortName from Author " +
				"Inner join BookAuthors on (BookAuthors.IdAuthor = Author.id) " +
				"where BookAuthors.idBook = " + _idBook, null);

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
		// Index 0 is Id and index 1 is Name.
		c = db.rawQuery("Select Id, Name from Subject " +
						" Inner join BookSubjects on (BookSubjects.IdSubject = Subject.id) " +
						"where BookSubjects.idBook = " + _idBook, null);
		
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			Subject anSubject = new Subject(_context);
			anSubject.id = c.getLong(0); 
			anSubject.name = c.getString(1); 
			subjects.add(anSubject);
			c.moveToNext();
		}
		
		c.close();
		// Like the other queries in this class, this one closes the database handle it opened.
		db.close();
	}
	
	@Override
	public String GetName()
	{
		return title;
	}
	
	
	@Override
	public long GetId()
	{
		return id;
	}
	
	/**
	 * Replaces authors with the rows linked to this.id in BookAuthors and leaves subjects and
	 * every other field alone. A book loaded through fillBooks, whose list is empty, gets its
	 * authors this way.
	 */
	public void ensureLoadAuthors(Context context)
	{
		SQLiteDatabase db = getDbForRead(context);
		authors = new ArrayList<Author>();
		
		Cursor c = db.rawQuery("Select Id, Name,sortName from Author " +
				"Inner join BookAuthors on (BookAuthors.IdAuthor = Author.id) " +
				"where BookAuthors.idBook = " + id, null);
		
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			Author anAuthor = new Author(context);
			anAuthor.id = c.getLong(0); 
			anAuthor.name = c.getString(1);
			anAuthor.sortName = c.getString(2);
			authors.add(anAuthor);
			c.moveToNext();
		}
		
		c.close();
		db.close();
	}

	/**
	 * Copies four per-user defaults from a template book: user, gotFlag, readFlag and Format.
	 * Title, authors and the other fields stay as they are.
	 */
	public void ForceDefaultValues(Book fromBook)
	{
		user = fromBook.user;
		gotFlag = fromBook.gotFlag;
		readFlag = fromBook.readFlag;
		Format = fromBook.Format;
	}
	
	/**
	 * Applies defaults from settings: the default user's name when there is one, and the got, read
	 * and format values from preferences. A null context leaves the book unchanged.
	 */
	public void ForceDefaultValues(Context _context)
	{
		if (_context == null) return;
		
		User defaultUser = null;

		defaultUser = User.GetDefaultUser(_context);
		if (defaultUser != null)
		{
			user = defaultUser.Name;
		}

		gotFlag = biblioTekSharePrefences.getDefaultGotFlagValue(_context);
		readFlag = biblioTekSharePrefences.getDefaultRedFlagValue(_context);
		Format = biblioTekSharePrefences.getDefaultFormatValue(_context);

	}
	
	public static int Size(Context _context)
	{
		String query = "Select count(*) from book;";
		SQLiteDatabase db = getDbForRead(_context);
		
		int nbBook = DbQuery.getCountForQuery(query, db);
		
		db.close();
		
		return nbBook;
	}
	
	/**
	 * Counts the rows in the SEARCH_BOOK full-text table, which saveFTSData keeps at one row per
	 * book id.
	 */
	public static int FTSSize(Context context)
	{
		String query = "Select count(*) from SEARCH_BOOK;";
		SQLiteDatabase db = getDbForRead(context);
		
		int nbBook = DbQuery.getCountForQuery(query, db);
		
		db.close();
		
		return nbBook;
	}

	/**
	 * Looks for likely duplicates: rows whose ISBN equals this book's or whose title contains its
	 * title. Returns null, not an empty list, when the book has neither an ISBN nor a title.
	 */
	public static ArrayList<Book> IsInDataBase(Book aBook, Context _context)
	{
		ArrayList<Book> books = null;
		String whereClause = ""; 
		String sep = "";
		ArrayList<String> whereArgs = new ArrayList<String>();

		if (aBook.isbn != null && aBook.isbn.length() != 0) 
		{
			whereClause = 	whereClause + 
							" Book." + DataBaseColumn.ISBN + "=?";
			whereArgs.add(aBook.isbn);
			// The separator is set only after an ISBN clause, so a search on the title alone
			// starts directly with the LIKE test. With ISBN "123" and title "Dune" the clause
			// becomes ISBN=? OR title like ?, with the arguments "123" and "%Dune%".
			sep = " OR ";
		}

		if (aBook.title != null && aBook.title.length() != 0) 
		{
			whereClause = 	whereClause + 
							sep + " Book.title like ?";
			// Wildcards on both sides make this a substring match, and SQLite's LIKE ignores case
			// for ASCII letters.
			whereArgs.add("%" + aBook.title + "%");
		}
		
		if (whereClause.length() != 0) 
		{
			SQLiteDatabase db = getDbForRead(_context);
			books = new ArrayList<Book>();
			
			String query = "Select * from Book  WHERE " + whereClause + 
							" ORDER BY Book.Title, proxyAuthors, proxySubjects";
			
			Cursor c = db.rawQuery(query, whereArgs.toArray(new String[whereArgs.size()]));
			Log.d("Book", query);
			
			Book.fillBooks(_context, books, c, true);
			
			c.close();
			db.close();
		}
		return books;
	}
	
	/**
	 * Builds and runs a Book query from SQL fragments passed in unchanged, with no bound
	 * arguments. A whereClause that starts with "inner join" in any case is appended as it is, so
	 * it can carry its own join and WHERE; anything else is prefixed with WHERE. Without orderBy
	 * the sort is title, then proxyAuthors, then proxySubjects, and a limit of 0 or less adds no
	 * LIMIT. For example, "Serie='X'" with limit 20 ends in ORDER BY Book.Title, proxyAuthors,
	 * proxySubjects LIMIT 20.
	 */
	public static ArrayList<Book> GetByFilterOptimise(Context _context, 
														String whereClause, 
														String orderBy, 
														int limit,boolean loadSummary)
	{
		SQLiteDatabase db = getDbForRead(_context);
		ArrayList<Book> books = new ArrayList<Book>();

		String query = "Select * from Book ";
		
		if (whereClause !=null && whereClause.length() > 0)
		{
			if (whereClause.toLowerCase().startsWith("inner join"))
			{
				query += whereClause;
			}
			else
			{
				query += " WHERE " + whereClause;
			}
		}
		
		if (orderBy !=null && orderBy.length() > 0)
		{
			query += " ORDER BY " + orderBy;
		}
		else
		{
			query += " ORDER BY Book.Title, proxyAuthors, proxySubjects";
		}
		
		if (limit > 0)
		{
			query += " LIMIT " + limit;
		}
		
		Cursor c = db.rawQuery(query, null);
		Log.d("Book", query);
		
		Book.fillBooks(_context, books, c, loadSummary);
		
		c.close();
		db.close();

		return books;
	}
	
	/**
	 * Runs the same query with no LIMIT by passing -1.
	 */
	public static ArrayList<Book> GetByFilterOptimise(Context _context, 
											String whereClause,
											String orderBy, boolean loadSummary)
	{
		return(GetByFilterOptimise(_context, whereClause, orderBy, -1,loadSummary));
	}

	/**
	 * Turns each remaining cursor row into a Book. Column positions are found once before the
	 * loop, so the cursor must include each DataBaseColumn read here; a missing one yields index
	 * -1. Authors and subjects are not loaded, and only the proxy strings describe them.
	 */
	private static void fillBooks(	Context context, 
									ArrayList<Book> books, 
									Cursor c, boolean loadSummary)
	{
		c.moveToFirst();

		int _PosBookId = c.getColumnIndex(DataBaseColumn.ID);
		int _PosTitle = c.getColumnIndex(DataBaseColumn.TITLE);
		int _PosSummary = c.getColumnIndex(DataBaseColumn.SUMMARY);
		int _PosIsbn = c.getColumnIndex(DataBaseColumn.ISBN);
		int _PosPages = c.getColumnIndex(DataBaseColumn.PAGES);
		int _PosNote = c.getColumnIndex(DataBaseColumn.NOTE);
		int _PosUser = c.getColumnIndex(DataBaseColumn.USER);
		int _PosGotFlag = c.getColumnIndex(DataBaseColumn.GOT_FLAG);
		int _PosReadFlag = c.getColumnIndex(DataBaseColumn.READ_FLAG);
		int _PosImportation = c.getColumnIndex(DataBaseColumn.IMPORTATION);
		int _PostDateCreation = c.getColumnIndex(DataBaseColumn.DATE_CREATION);
		int _PosCoverPath = c.getColumnIndex(DataBaseColumn.COVER_PATH);
		int _PosProxyAuthors = c.getColumnIndex(DataBaseColumn.PROXY_AUTHORS);
		int _PosProxySubjects = c.getColumnIndex(DataBaseColumn.PROXY_SUBJECTS);
		int _publisher = c.getColumnIndex(DataBaseColumn.PUBLISHER);
		int _publishedDate = c.getColumnIndex(DataBaseColumn.PUBLISHED_DATE);
		int _storage = c.getColumnIndex(DataBaseColumn.STORAGE);
		int _serie = c.getColumnIndex(DataBaseColumn.SERIE);
		int _serieOrder = c.getColumnIndex(DataBaseColumn.SERIE_ORDER);
		int _annotation = c.getColumnIndex(DataBaseColumn.ANNOTATION);
		int _format = c.getColumnIndex(DataBaseColumn.FORMAT);
		int _pretNom = c.getColumnIndex(DataBaseColumn.PRET_NOM);
		int _uniqueID = c.getColumnIndex(DataBaseColumn.UNIQUE_ID);

		
		Book aBook;
		while (!c.isAfterLast())
		{
			aBook = new Book(context);

			if (!c.isAfterLast())
			{
				aBook.id = c.getLong(_PosBookId);
				aBook.title = c.getString(_PosTitle);
				// When loadSummary is false, summary stays null for every book in the list.
				if (loadSummary == true)
				{
					aBook.summary = c.getString(_PosSummary);
				}
				aBook.isbn = c.getString(_PosIsbn);
				aBook.Note = c.getInt(_PosNote);
				aBook.user = c.getString(_PosUser);
				aBook.pages = c.getString(_PosPages);
				
				aBook.gotFlag = c.getInt(_PosGotFlag);
				aBook.readFlag = c.getInt(_PosReadFlag);
				
				aBook.Importation = c.getString(_PosImportation);
				aBook.DateCreation = new Date(c.getLong(_PostDateCreation));
				aBook.CoverPath = c.getString(_PosCoverPath);
				// A null or empty stored path falls back to the not-available cover, as in the id
				// constructor.
				if (aBook.CoverPath == null || aBook.CoverPath.length() == 0)
				{
					aBook.CoverPath = CoverManager.GetNotAvalaibleCoverPath();
				}
				aBook.proxyAuthors = c.getString(_PosProxyAuthors);
				aBook.proxySubjects = c.getString(_PosProxySubjects);
				aBook.publisher = c.getString(_publisher);
				aBook.publishedDate = c.getString(_publishedDate);
				aBook.Storage = c.getString(_storage);
				aBook.Serie = c.getString(_serie);
				aBook.SerieOrder = c.getInt(_serieOrder);
				aBook.Annotation = c.getString(_annotation);
				aBook.Format = c.getInt(_format);
				aBook.PretNom = c.getString(_pretNom);
				aBook.UniqueID = c.getString(_uniqueID);
			}

			books.add(aBook);
			c.moveToNext();
		}
	}
	
	@Override
	public String getDataTableName()
	{
		return "Book";
	}
	
	/**
	 * Builds the column values for an insert or update, and also changes this book: an empty
	 * title, summary, isbn or user is replaced in the field by the a_definir text, and UniqueID is
	 * recomputed. Because isbn is replaced first, a book with no ISBN never gets an ID made of UID
	 * plus the placeholder text.
	 */
	@Override
	public ContentValues GetContentValues(Context _context)
	{
		ContentValues cv = new ContentValues();
		if (title == null || title.length() == 0) title =  _context.getString(R.string.a_definir);
		if (summary == null || summary.length() == 0) summary =  _context.getString(R.string.a_definir);
		if (isbn == null || isbn.length() == 0) isbn =  _context.getString(R.string.a_definir);
		if (user == null || user.length() == 0) user =  _context.getString(R.string.a_definir);

		cv.put("Title", title);
		cv.put("Summary", summary);
		cv.put("Isbn", isbn);
		cv.put("User", user);
		cv.put("Note",Note);
		cv.put(DataBaseColumn.PAGES,pages);
		cv.put(DataBaseColumn.IMPORTATION,Importation);
		cv.put(DataBaseColumn.DATE_CREATION,DateCreation.getTime());
		cv.put(DataBaseColumn.COVER_PATH,CoverPath);
		cv.put(DataBaseColumn.READ_FLAG,readFlag);
		cv.put(DataBaseColumn.GOT_FLAG,gotFlag);
		cv.put(DataBaseColumn.PUBLISHER,publisher);
		cv.put(DataBaseColumn.PUBLISHED_DATE,publishedDate);
		cv.put(DataBaseColumn.STORAGE,Storage);
		cv.put(DataBaseColumn.SERIE,Serie);
		cv.put(DataBaseColumn.SERIE_ORDER,SerieOrder);
		cv.put(DataBaseColumn.ANNOTATION,Annotation);
		cv.put(DataBaseColumn.FORMAT,Format);
		cv.put(DataBaseColumn.PRET_NOM,PretNom);
		cv.put(DataBaseColumn.UNIQUE_ID,getUniqueID(_context));

		
		// A non-null list is written as the sort names joined by ";": "A" and "B" give "A;B", and
		// an empty list gives "". A null list leaves the column out, so an update keeps the stored
		// text. Only the column value is built here; the proxyAuthors field does not change.
		if (this.authors != null)
		{
			String authors = "";
			String sep = "";
			for(Author anAuthor : this.authors)
			{
				authors += sep + anAuthor.sortName;
				sep = ";";
			}
	
			cv.put(DataBaseColumn.PROXY_AUTHORS,authors);
		}
		// Subjects are joined the same way, by name.
		if (this.subjects != null)
		{
			String subjects = "";
			String sepSubject = "";
			for(Subject aSubject : this.subjects)
			{
				subjects += sepSubject + aSubject.name;
				sepSubject = ";";
			}
	
			cv.put(DataBaseColumn.PROXY_SUBJECTS,subjects);
		}
		

		return cv;
	}
	
	/**
	 * Sets the proxyAuthors field to the same ";"-joined sort names that GetContentValues writes
	 * to the column; a null authors list throws NullPointerException.
	 */
	public void generatedProxyAuthors()
	{
		String authors = "";
		String sep = "";
		for(Author anAuthor : this.authors)
		{
			authors += sep + anAuthor.sortName;
			sep = ";";
		}
		proxyAuthors = authors;
	}
	
	private String generateUniqueId(Context _context)
	{
		// An ID built from a real ISBN is stable, e.g. "UID9780306406157". Otherwise the book keeps
		// the ID it has, or gets a new one: "UID" + a number from 0 to 1000 + the current
		// milliseconds.
		if (isbn != null && isbn.length() > 0 && isbn.equals(_context.getString(R.string.a_definir)) == false)
		{
			return "UID" + isbn;
		}
		
		if (UniqueID != null && UniqueID.length() > 0)
		{
			return UniqueID;
		}
		String uniqueId = String.valueOf(Math.round(Math.random()*1000));
		uniqueId += String.valueOf((new Date()).getTime());
		return  "UID" + uniqueId;
	}
	
	/**
	 * Stores the related rows first, then the book, then its full-text row. The user name is saved
	 * as a User record. An empty author list gets a saved a_definir author, and an empty subject
	 * list gets an a_definir subject added without saving, which AddNew and UpdateAssociationData
	 * save if its id is NoId.
	 */
	@Override
	public void Save(Context _context)
	{
		if (user != null && user.length()!= 0)
		{
			User aUser = new User(_context); 
			aUser.Name = user;
			aUser.Save(_context);
		}
		
		if (authors != null && authors.size() != 0)
		{
			for(Author anAuthor : authors)
			{
				anAuthor.Save(_context);
			}
		}
		else
		{
			Author toDefine = new Author(_context,_context.getString(R.string.a_definir));
			toDefine.Save(_context);
			authors.add(toDefine);
		}
		if (subjects == null || subjects.size() == 0)
		{
			subjects.add(new Subject(_context,_context.getString(R.string.a_definir)));
		}

		super.Save(_context);

		// The full-text row is keyed by this.id, so it is written only after the base save.
		saveFTSData(_context);
	}
	
	/**
	 * Replaces this book's SEARCH_BOOK row. Deleting by rowid first keeps one row per book when
	 * Save runs again, and reusing the book id as rowid lets Delete and deleteFromImportation find
	 * the row.
	 */
	public void saveFTSData(Context context)
	{
		SQLiteDatabase db = getDbForWrite(context);
		
		db.execSQL("Delete from SEARCH_BOOK where rowid = " + id);
		
		String ftsQuery = "Insert into SEARCH_BOOK (rowid, title, summary, annotation) " +
								"values (?,?,?,?)";
		Log.d("Book",ftsQuery );
		db.execSQL(ftsQuery, new Object[] { id, title, summary, Annotation });
		
		db.close();
	}
	
	/**
	 * After the base insert, links each author and subject to this.id, first saving any whose id
	 * is still NoId so the link row gets a real id.
	 */
	@Override
	public void AddNew(Context _context)
	{
		super.AddNew(_context);

		SQLiteDatabase db = getDbForWrite(_context);

		for (int i = 0; i < authors.size(); i++)
		{
			if (authors.get(i).id == NoId)
			{
				authors.get(i).Save(_context);
			}
			ContentValues cv = new ContentValues();
			cv.put("IdBook", id);
			cv.put("IdAuthor", authors.get(i).id);
			db.insert("BookAuthors", null, cv);
		}
		for (int i = 0; i < subjects.size(); i++)
		{
			if (subjects.get(i).id == NoId)
			{
				subjects.get(i).Save(_context);
			}
			ContentValues cv = new ContentValues();
			cv.put("IdBook", id);
			cv.put("IdSubject", subjects.get(i).id);
			db.insert("BookSubjects", null, cv);
		}

		db.close();
	}
	
	/**
	 * Removes the link rows and the full-text row together with the book row, then sets id to
	 * NoId. The Author, Subject and User rows themselves stay.
	 */
	@Override
	public void Delete(Context _context)
	{
		SQLiteDatabase db = getDbForWrite(_context);

		db.execSQL("delete from BookAuthors where idBook = " + id);
		db.execSQL("delete from BookSubjects where idBook = " + id);
		db.execSQL("delete from Book where id = " + id);
		db.execSQL("delete from SEARCH_BOOK where rowid = " + id);
		
		id = DbItem.NoId;

		db.close();
	}
	
	/**
	 * Deletes the book and, if deletedUnusedData is true, the authors,
	 * subjects and users no longer referenced.
	 */
	public void Delete(Context _context, boolean deletedUnusedData)
	{
		this.Delete(_context);
		
		if (deletedUnusedData == true)
		{
			// Orphans are cleared only after this book's links are gone, because those links are
			// what still tie its authors and subjects to a book.
			Author.DeleteOrphans(_context);
			Subject.DeleteOrphans(_context);
			User.DeleteOrphans(_context);
		}
	}
	
	/**
	 * Writes the scalar columns, then reloads the book to see which authors and subjects are
	 * linked now. UpdateAssociationData then adds or removes link rows until they match the
	 * in-memory lists.
	 */
	@Override
	public void Update(Context _context)
	{
		SQLiteDatabase db = getDbForWrite(_context);
		
		db.update(this.getDataTableName(), this.GetContentValues(_context), "Id = " + id, null);
		
		db.close();
		
		Book currentBookInDB = new Book(_context, id);
		
		UpdateAssociationData(_context, subjects, currentBookInDB.subjects, "BookSubjects", "IdSubject");
		UpdateAssociationData(_context, authors, currentBookInDB.authors, "BookAuthors", "IdAuthor");
	}
	
	/**
	 * Compares two lists by name with DbItem.ListContainsByName. An item in listToUpdate but not
	 * in referenceList is saved if new and gets a link row; an item in referenceList but not in
	 * listToUpdate loses its link. With authors A and B in memory and B and C stored, a link to A
	 * is inserted, the link to C is deleted and B is left alone.
	 */
	public void UpdateAssociationData(	Context _context, 
										ArrayList<? extends DbItem> listToUpdate, 
										ArrayList<? extends DbItem> referenceList,
										String tableName,
										String idName)
	{	
		ArrayList<DbItem> dbItemToRemove = new ArrayList<DbItem>();
		ArrayList<DbItem> bbItemToAdd = new ArrayList<DbItem>();
		
		for(int i = 0; i  < listToUpdate.size(); i++)
		{
			if (DbItem.ListContainsByName(referenceList, listToUpdate.get(i)) == false)
			{
				// An item with no row is saved first so its id can go into the link row.
				if (listToUpdate.get(i).id == NoId)
				{
					listToUpdate.get(i).Save(_context);
				}
				bbItemToAdd.add(listToUpdate.get(i));
			}
		}
	
		for(int i = 0; i  < referenceList.size(); i++)
		{
			if (DbItem.ListContainsByName(listToUpdate, referenceList.get(i)) == false)
			{
				dbItemToRemove.add(referenceList.get(i));
			}
		}
		
		SQLiteDatabase db = getDbForWrite(_context);
		for(int i = 0; i  < bbItemToAdd.size(); i++)
		{
			db.execSQL("Insert into " + tableName + "(IdBook, " + idName + ") values (" + id + "," + bbItemToAdd.get(i).id + ")");
		}
		
		for(int i = 0; i  < dbItemToRemove.size(); i++)
		{
			db.execSQL("Delete from " + tableName + " where idBook=" + id + " and " + idName + " =" + dbItemToRemove.get(i).id);
		}
		
		db.close();
	}
	
	/**
	 * Downloads a cover for an ISBN and returns its local path. The a_definir placeholder gives
	 * the not-available path; otherwise AmazonRequest.SearchCoverByIsbn supplies a URL, which
	 * CoverManager stores as the ISBN plus ".png", e.g. 9780306406157.png. Returns null when no
	 * URL is found.
	 */
	public static String getCoverPath(String _isbn, Context _context)
	{
		String coverPath = null;
		if (_isbn.equals(_context.getString(R.string.a_definir)))
		{
			coverPath = CoverManager.GetNotAvalaibleCoverPath();
		}
		else
		{
			CoverManager coverManager = new CoverManager(_context);

			String coverUrl = AmazonRequest.SearchCoverByIsbn(_context, _isbn);
			if (coverUrl != null && coverUrl.length()>0)
			{
				coverPath = coverManager.ManageNewCoverFromUrl(coverUrl, _isbn + ".png");
			}
		}
		return (coverPath);
	}
	
	/**
	 * Collects candidate cover URLs without downloading any. The web results come from
	 * WebBook.GetFromTitle called with the book's title and 0.
	 */
	public static ArrayList<String> getCoverPathExtended(Context context, Book aBook)
	{
		ArrayList<String> coverUrlList = new ArrayList<String>();

		String aPossibleCoverUrl = null;
		 
		// Each web result that has an ISBN and a cover found for it adds one candidate. The book's
		// own ISBN cover, when found, is added last.
		ArrayList<WebBook> webBooks = WebBook.GetFromTitle(context, aBook.title, 0);
		
		for (WebBook aWebBook : webBooks)
		{
			if (aWebBook.isbn != null && aWebBook.isbn.length() > 0)
			{
				aPossibleCoverUrl = AmazonRequest.SearchCoverByIsbn(context, aWebBook.isbn);
				if (aPossibleCoverUrl != null && aPossibleCoverUrl.length() > 0)
				{
					coverUrlList.add(aPossibleCoverUrl);
				}
			}
		}
		
		// A null ISBN and the a_definir placeholder are skipped; any other value, an empty string
		// included, is searched.
		if (aBook.isbn != null && aBook.isbn.equals(context.getString(R.string.a_definir)) == false)
		{
			aPossibleCoverUrl = AmazonRequest.SearchCoverByIsbn(context, aBook.isbn);
			if (aPossibleCoverUrl != null && aPossibleCoverUrl.length() > 0)
			{
				coverUrlList.add(aPossibleCoverUrl);
			}
		}
		
		return coverUrlList;
	}
	
	/**
	 * Queries the volumes service for the ISBN and turns the first item's id into a cover URL
	 * through BOOKS_COVER_URL. Network and parse failures, including a response with no items
	 * array or an empty one, are printed and return null.
	 */
	private static String getCoverUrl(String _isbn, Context _context)
	{
		String request = BOOKS_INFO_URL + "?q=isbn:"+_isbn;
		String jsonInfo = "";
		String coverUrl = null;
		try
		{
			jsonInfo = Utils.MakeJsonRequest(request);
			if (jsonInfo != null && jsonInfo.length() != 0)
			{
				JSONObject jsonObject = new JSONObject(jsonInfo);

				JSONArray data = jsonObject.getJSONArray("items");

				if (data != null && data.get(0) != null)
				{
					String bookIdInfo = ((JSONObject) data.get(0)).getString("id");

					coverUrl = BOOKS_COVER_URL.replace("[IdInfo]", bookIdInfo);
				}
			}
		}
		catch (IOException ioErr)
		{
			ioErr.printStackTrace();
			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			System.err.print(jsonInfo);
			return null;
		}
		
		return coverUrl;
	}
	
	public void SetCover(String coverPath)
	{
		CoverPath = coverPath;
	}
	
	/**
	 * Asks CoverManager for the image at CoverPath on each call; unlike getThumbnail, nothing is
	 * cached.
	 */
	public Bitmap GetCover(Context _context)
	{
		CoverManager cm = new CoverManager(_context);
		return cm.GetCover(CoverPath);
	}
	
	/**
	 * Deletes the cover file, points the book at the not-available image, clears CoverUrl and
	 * saves straight away, so the database and the full-text row get the change.
	 */
	public void deleteCover(Context context)
	{
		CoverManager cm = new CoverManager(context);
		cm.deleteCover(CoverPath);
		CoverPath = CoverManager.GetNotAvalaibleCoverPath();
		CoverUrl = null;
		this.Save(context);
	}
	
    /**
     * Removes hyphens and returns a 13-character result unchanged. A 10-character result becomes
     * ISBN-13: "978" plus its first nine characters, dropping the old check digit, then a new
     * check digit with weights 1 and 3 in turn. Any other length comes back with only the hyphens
     * removed.
     */
    private static String cleanISBN(String inISBN)
    {
    	if (inISBN == null) return null;
    	
    	String outISBN;
    	outISBN = inISBN.replace("-", "");
    	
    	if(outISBN.length() == 13)
    	{
    		return outISBN;
    	}
    	
    	// Convert an ISBN-10 to ISBN-13 and recompute the check digit
    	if(outISBN.length() == 10)
    	{
    		outISBN = "978" + outISBN.substring(0, 9);
    		int multi = 1;
    		int sum = 0;
    		// For 0-306-40615-2 the prefix step gives 978030640615. The weighted sum is 9 + 21 + 8
    		// + 0 + 3 + 0 + 6 + 12 + 0 + 18 + 1 + 15 = 93, so the check digit is (10 - 3) % 10 = 7
    		// and the result is 9780306406157. A non-digit adds nothing but still switches the
    		// weight.
    		for(int i = 0; i < outISBN.length(); i++) 
    		{
    			if (Character.isDigit(outISBN.charAt(i))) 
    			{
    				sum += (Integer.parseInt(outISBN.substring(i,i+1)) * multi);
    			}
    			if(multi == 1)
    			{
    				multi = 3;
    			}
    			else
    			{
    				multi = 1;
    			}
    		}	
    		// The outer % 10 turns a remainder of 0 into the check digit 0 instead of 10.
    		sum = (10 - sum % 10) % 10;
    		outISBN = outISBN + sum;
    	}
    	return(outISBN);
    }   
    
    /**
     * Copies a web result into this book. Authors are added to the existing list rather than
     * replacing it, and gotFlag is set to I_DONT_GOT_IT. Subjects, readFlag and stored-only fields
     * such as Storage stay as they are.
     */
    public void fillFromWebBook(Context context, WebBook aWebBook)
    {
    	if (aWebBook.authors != null)
    	{
	    	for(String anAuhtor : aWebBook.authors)
	    	{
	    		authors.add(new Author(context,anAuhtor));
	    	}
    	}
   	
    	title = aWebBook.title;
    	summary = aWebBook.description;
    	CoverUrl = aWebBook.coverUrl;
    	isbn = aWebBook.isbn;
    	publisher = aWebBook.publisher;
    	publishedDate = aWebBook.publishingDate;
    	pages = aWebBook.nbPages;
    	gotFlag = GotFlagValue.I_DONT_GOT_IT;
    }
    
    /**
     * Looks up an ISBN in order. The placeholder text gives an empty book. Otherwise the volumes
     * service is asked with the cleaned ISBN, and only if that returns null are offers fetched
     * through AmazonRequest with the raw ISBN and the ASIN turned into a WebBook. A null _isbn
     * throws NullPointerException.
     */
    public static Book getFromIsbn(String _isbn, Context _context)
	{
    	Book book = null;
    	
		if (_isbn.equals(_context.getString(R.string.a_definir)))
		{
			book = new Book(_context);
		}
		else
		{
			book = getFromGoogleWithISBN(_context, cleanISBN(_isbn));
			
			// getFromGoogleWithISBN returns null only for a response with no items. After a
			// network or parse failure, or an empty response, it returns a book holding just the
			// cleaned ISBN, and that book is returned here without the fallback.
			if (book == null)
			{
				AmazonOffer.AmazonOfferDetails offersDetails  = AmazonRequest.SearchOffers(_context, _isbn, null);
				
				WebBook fromAmazon = null;
		
				if (offersDetails != null && offersDetails.aSin != null)
				{
					fromAmazon = AmazonRequest.GetWebBookFromASIN(_context,  offersDetails.aSin);
				
					if (fromAmazon != null)
					{
						book = new Book(_context);
						book.fillFromWebBook(_context, fromAmazon);
						
						return book;
					}
				}
				
				// When nothing is found a new book with just the asked ISBN is returned, so for a
				// non-null ISBN this method never returns null.
				book = new Book(_context);
				book.isbn = _isbn;
			}
		}
		
		return book;
	}
	
	/**
	 * Fills a new book from the first item of the volumes search. Title, page count, description,
	 * publisher and published date are copied when present. Authors become Author objects by name,
	 * and subjects come from Subject.GetByAuthor, or are one unsaved a_definir subject when none
	 * are found. Errors are printed and the partly filled book is returned.
	 */
	private static Book getFromGoogleWithISBN(Context context, String isbn) 
	{
		Book aBook = new Book(context);
		aBook.isbn = isbn;
		String request = BOOKS_INFO_URL + "?q=isbn:" + aBook.isbn;
		String jsonInfo = "";
		
		try
		{
			jsonInfo = Utils.MakeJsonRequest(request);
			if (jsonInfo != null && jsonInfo.length() != 0)
			{
				JSONObject jsonObject = new JSONObject(jsonInfo);

				if (jsonObject.has("items") == false)
				{
					return(null);
				}

				JSONArray data = jsonObject.getJSONArray("items");

				if (data != null && data.get(0) != null)
				{
					JSONObject jsonVolumeInfo = ((JSONObject) data.get(0))
							.getJSONObject("volumeInfo");
					String bookIdInfo = ((JSONObject) data.get(0))
							.getString("id");
					aBook.CoverUrl = BOOKS_COVER_URL.replace("[IdInfo]", bookIdInfo);
					JSONArray jsonAuthors;
					if (jsonVolumeInfo.has("authors"))
					{
						jsonAuthors = jsonVolumeInfo.getJSONArray("authors");
						aBook.authors = new ArrayList<Author>();
						for (int i = 0; i < jsonAuthors.length(); i++)
						{
							Author newAuthor = new Author(context, jsonAuthors.get(i).toString());
							aBook.authors.add(newAuthor);
						}

					}
					if (jsonVolumeInfo.has("title"))
					{
						aBook.title = jsonVolumeInfo.getString("title");
					}
					if (jsonVolumeInfo.has("pageCount"))
					{
						aBook.pages = Integer.toString(jsonVolumeInfo.getInt("pageCount"));
					}
					if (jsonVolumeInfo.has("description"))
					{
						aBook.summary = jsonVolumeInfo.getString("description");
					}
					if (jsonVolumeInfo.has("publisher"))
					{
						aBook.publisher = jsonVolumeInfo.getString("publisher");
					}
					if (jsonVolumeInfo.has("publishedDate"))
					{
						aBook.publishedDate = jsonVolumeInfo.getString("publishedDate");
					}
					
					if (aBook.authors != null)
					{
						aBook.subjects = Subject.GetByAuthor(context, aBook.authors);
					}
					if (aBook.subjects == null || aBook.subjects.size() == 0)
					{
						Subject defaultSubject = new Subject(context);
						defaultSubject.name = context.getString(R.string.a_definir);
						
						aBook.subjects = new ArrayList<Subject>();
						aBook.subjects.add(defaultSubject);
					}
				
				}
			}
		}
		catch (IOException ioErr)
		{
			ioErr.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			System.err.print(jsonInfo);
		}

		return (aBook);
	}
	
	/**
	 * Deletes each book whose trimmed Importation equals the import's name, together with its link
	 * rows and full-text row. The Book rows go last because the other three statements find their
	 * ids through the same subquery on Book, and deleting the books first would leave those rows
	 * behind.
	 */
	public static void deleteFromImportation(Context _context, Importation anImport)
	{
		SQLiteDatabase db = new DbQuery(_context).GetDbW();
		
		String selectedBooks = "Select Id from Book where trim(importation)=?"; 
		Object[] importArgs = new Object[] { anImport.Name };
		
		db.execSQL("delete from BookAuthors where idBook in (" + selectedBooks + ")", importArgs);
		db.execSQL("delete from BookSubjects where idBook in  (" + selectedBooks  + ")", importArgs);
		db.execSQL("delete from SEARCH_BOOK where rowid in  (" + selectedBooks  + ")", importArgs);
		db.execSQL("delete from Book where id in (" + selectedBooks  + ")", importArgs);

		db.close();
	}
	
	/**
	 * Distinct values of the User column, sorted; unlike GetAllElements, null and empty values are
	 * kept.
	 */
	public static ArrayList<String> GetAllUser(Context _context)
	{
		ArrayList<String> users = new ArrayList<String>();
		SQLiteDatabase db = getDbForRead(_context);
			
		String query = "Select distinct User from Book order by user";
		Cursor c = db.rawQuery(query, null);

		c.moveToFirst();
		while (!c.isAfterLast())
		{
			users.add(c.getString(0));
			c.moveToNext();
		}
		
		c.close();
		db.close();

		return users;
	}
	
	/**
	 * Two books match only when both have the same non-null ISBN and it is not the a_definir
	 * placeholder, so two books without an ISBN never match. This overload takes a Context and
	 * does not override Object.equals; an argument that is not a Book throws ClassCastException.
	 */
	public boolean equals(Context _context, Object anotherBook)
	{
		Book another = (Book)anotherBook;
		
		return 	(isbn != null) &&
				(another.isbn != null) && 
				(isbn.equals(another.isbn)) &&
				(isbn.equals(_context.getString(R.string.a_definir)) == false);
	}
	
	/**
	 * Distinct, sorted, non-empty values of one Book column. The column name goes into the SQL
	 * text, so it must be an actual column name, such as the DataBaseColumn constants the wrappers
	 * below pass.
	 */
	public static ArrayList<String> GetAllElements(Context context, String column)
	{
		ArrayList<String> elements = new ArrayList<String>();
		SQLiteDatabase db = getDbForRead(context);
		
		Cursor c = db.rawQuery("Select distinct " + column 
				+ " from Book order by " + column, null);

		c.moveToFirst();

		while (!c.isAfterLast())
		{
			if (c.getString(0) != null && c.getString(0).length() > 0)
			{
				elements.add(c.getString(0));
			}
			c.moveToNext();
		}

		c.close();
		db.close();
		
		return(elements);
	}
	
	public static ArrayList<String> GetAllPublisher(Context context)
	{
		return(GetAllElements(context, DataBaseColumn.PUBLISHER));
	}
	
	public static ArrayList<String> GetAllSeries(Context _context)
	{
		return(GetAllElements(_context, DataBaseColumn.SERIE));
	}
	
	public static ArrayList<String> GetAllStorage(Context _context)
	{
		return(GetAllElements(_context, DataBaseColumn.STORAGE));
	}
	
	
	public static ArrayList<String> GetAllPreteA(Context _context)
	{
		return(GetAllElements(_context, DataBaseColumn.PRET_NOM));
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes fields in exactly the order the Parcel constructor reads them; a new field has to go
	 * in at the same place in both.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int argument)
	{
		parcel.writeLong(this.id);
		parcel.writeString(this.Annotation);
		parcel.writeString(this.CoverPath);
		parcel.writeString(this.CoverUrl);
		parcel.writeLong(this.DateCreation.getTime());
		parcel.writeInt(this.Format);
		parcel.writeInt(this.gotFlag);
		parcel.writeString(this.Importation);
		parcel.writeString(this.isbn);
		parcel.writeInt(this.Note);
		parcel.writeString(this.pages);
		parcel.writeString(this.proxyAuthors);
		parcel.writeString(this.proxySubjects);
		parcel.writeString(this.publishedDate);
		parcel.writeString(this.publisher);
		parcel.writeInt(this.readFlag);
		parcel.writeString(this.Serie);
		parcel.writeInt(this.SerieOrder);
		parcel.writeString(this.Storage);
		parcel.writeString(this.summary);
		parcel.writeString(this.title);
		parcel.writeString(this.user);
		parcel.writeString(this.PretNom);
		parcel.writeString(this.UniqueID);
	}

	/**
	 * Column names of the Book table, used as ContentValues keys and for getColumnIndex lookups.
	 */
	public static class DataBaseColumn
	{
		public static final String ID = "Id";
		public final static String CONTENT_TYPE = "ContentType";
		public final static String TITLE = "Title";
		public final static String SUMMARY = "Summary";
		public final static String ISBN = "Isbn";
		public final static String PAGES = "Pages";
		public final static String NOTE = "Note";
		public final static String USER = "User";
		public final static String I_GOT = "iGot";
		public final static String GOT_FLAG = "gotFlag";
		public final static String READ_IT_AGAIN = "readItAgain";
		public final static String READ_FLAG = "readFlag";
		public final static String IMPORTATION = "Importation";
		public final static String DATE_CREATION = "DateCreation";
		public final static String COVER_PATH = "CoverPath";
		public final static String PROXY_AUTHORS = "proxyAuthors";
		public final static String PROXY_SUBJECTS = "proxySubjects";
		public final static String PUBLISHER = "publisher";
		public final static String PUBLISHED_DATE = "publishedDate";
		public final static String STORAGE = "Storage";
		public final static String SERIE = "Serie";
		public final static String SERIE_ORDER = "SerieOrder";
		public final static String ANNOTATION = "Annotation";
		public final static String FORMAT = "Format";
		public final static String PRET_NOM = "PretNom";
		public final static String UNIQUE_ID = "UniqueID";
	}
	
}

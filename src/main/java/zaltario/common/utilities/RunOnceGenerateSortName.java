/*
 * Runs a one-time database migration behind AsyncLoader's progress dialog. The action fills
 * missing author sortName values from name. It then rewrites each book's proxyAuthors and
 * proxySubjects columns from the Author and Subject lists loaded for that book. onLoadingComplete
 * does nothing, so the dialog closing is the only sign of completion.
 */
package zaltario.common.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import zaltario.common.database.DbQuery;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Subject;
import zaltario.common.entity.Utils;

public class RunOnceGenerateSortName extends AsyncLoader<Void, Void, Void>{
	Context context;

	public RunOnceGenerateSortName(Context context, int style) {
		// Message de loading
		super(context, getAction(context), style);
		this.context = context;
	}

	public void onLoadingComplete() {
	}

	private static Runnable getAction(final Context context) {
		return new Runnable() {
			int total;
			int count = 0;

			@Override
			public void run() {
				// pars auteurs
				SQLiteDatabase dbAuthor = DbQuery.GetDbW(context);
				// Touches only rows still without a sortName, so earlier values survive a rerun.
				String query = "Update Author set sortName = name where sortName is null"; 
				dbAuthor.execSQL(query) ;
				dbAuthor.close();
				
				//Update a partir des valeurs à changer
				//book.proxyAuthors
				SQLiteDatabase dbSelectRunOne = DbQuery.GetDbR(context);
				query = "Select Book.Id from Book"
						+ " Order by Book.id";
				Cursor c1 = dbSelectRunOne.rawQuery(query, null);
				c1.moveToFirst();
				
				// Every statement is built while reading and runs only after the read handle is
				// closed. With no books the array is empty and the transaction commits nothing.
				String[] updateInstruction = new String[c1.getCount()];
				total = c1.getCount();

				count = 1;
				while (c1.isAfterLast() == false) {
					Book aBook = new Book(context, c1.getLong(0));
					String Authors = "";
					String Subjects = ""; 
				
					String sep = "";
					for(Author anAuthor : aBook.authors)
					{
						Authors += sep+ anAuthor.name;
						sep=";";
					}
					sep="";
					for(Subject aSubject : aBook.subjects)
					{
						Subjects += sep+ aSubject.name;
						sep=";";
					}
					// Example: authors A and B with subject X give proxyAuthors 'A;B' and
					// proxySubjects 'X'; each name list first passes through Utils.PrepareForSQL.
					updateInstruction[count-1] = "Update Book set proxyAuthors ='" +Utils.PrepareForSQL(Authors) +  "', proxySubjects='"+ Utils.PrepareForSQL(Subjects) +"'"
							+ " where id =" + aBook.id;
					count++;
					c1.moveToNext();
				}
				c1.close();
				dbSelectRunOne.close();

				
				
	            try {
					Thread.sleep(500);
				} catch (Exception e) {
				}  
	             SQLiteDatabase up = DbQuery.GetDbW(context);
	             
	             // Toutes les mises à jour dans une seule transaction
	             up.beginTransaction();
	             // All updates share one transaction, which setTransactionSuccessful marks for
	             // commit before endTransaction.
	             for(String instructionBookId : updateInstruction)
	             {
	            	
	            	 up.execSQL(instructionBookId);
	                 count++;
	             }
	             up.setTransactionSuccessful();
	             up.endTransaction();
	             up.close();
			}
		};

	}

}

package zaltario.common.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import zaltario.common.database.DbQuery;
import zaltario.common.entity.Book;

public class RunOnceGenerateUniqueID extends AsyncLoader<Void, Integer, Void> {
	Context context;

	/**
	 * Constructeur de la classe assynchrone
	 * 
	 * @param context
	 *            : la vue
	 * @param style
	 *            : styleId du ProgressDialog
	 */
	public RunOnceGenerateUniqueID(Context context, int style) {
		// Message de loading
		super(context, getAction(context), style);
		this.context = context;
	}

	public void onLoadingComplete() {
	}

	/**
	 * Get An action that will fix all book Id
	 * 
	 * @param context
	 * @return
	 */
	public static Runnable getAction(final Context context) {
		return new Runnable() {
			int total;
			int count = 0;

			@Override
			public void run() {

				SQLiteDatabase dbSelectRunOne = DbQuery.GetDbR(context);
				String query = "Select Book.Id from Book "
						+ " Order by Book.id";
				Cursor c1 = dbSelectRunOne.rawQuery(query, null);
				c1.moveToFirst();

				total = c1.getCount();

				count = 1;
				while (!c1.isAfterLast()) {
					Book aBook = new Book(context, c1.getLong(0));

					aBook.Save(context);
					count++;
					c1.moveToNext();
				}
				c1.close();
				dbSelectRunOne.close();

			}
		};

	}

}

/*
 * Answers another app's request by handing back this app's filters, several preference flags and a
 * CSV export of all books, then closes at once without showing a screen. The data is filled in
 * only when the caller passes the package and signature check; otherwise the caller still gets
 * RESULT_OK with an intent holding no extras.
 */
package zaltario.common.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;

public class MigrateToDeluxeVersion extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);



		Intent resultIntent = new Intent();

		// getCallingPackage is non-null only when started for a result; the caller must also match
		// a fixed package prefix and share the signing certificate (0 is
		// PackageManager.SIGNATURE_MATCH).
		if (getCallingPackage() != null && getCallingPackage().startsWith("com.valvatia") && getPackageManager().checkSignatures(getPackageName(),getCallingPackage()) == 0)
		{
			getIntent();

			ArrayList<Filter> allFilters = Filter.GetAll(this);

			resultIntent.putParcelableArrayListExtra("FILTERS", allFilters);
			resultIntent.putExtra("needrunOnceV13", biblioTekSharePrefences.NeedRunOnceV13(this));
			resultIntent.putExtra("autoSaveOnScan", biblioTekSharePrefences.getAutoSaveOnScan(this));
			resultIntent.putExtra("isFirstExecution", biblioTekSharePrefences.getFirstExecution(this));
			resultIntent.putExtra("sendExportByMail", biblioTekSharePrefences.getsendExportByMail(this));
			resultIntent.putExtra("showHelpOnStart", biblioTekSharePrefences.getshowHelpOnStart(this));
			resultIntent.putExtra("autoclean", biblioTekSharePrefences.getAutoCleanPreferenceOn(this));
			resultIntent.putExtra("askBeforeQuitAndNotSaved", biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(this));
			
			
			//On recupere tous les livre
			Date now = new Date();
			// The millisecond timestamp keeps each export's file name distinct; only the name
			// travels in the FILE extra, not the file content.
			String filename = "liteTodeLuxe" + now.getTime() + ".csv";
			ArrayList<Book> books = Book.GetByFilterOptimise(getApplicationContext(), null, null,true);
			Utils.ExportData(getApplicationContext(), books, filename);
			resultIntent.putExtra("FILE", filename);


		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}

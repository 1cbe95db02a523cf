/*
 * Screen that writes the library's books to a file and can then share that file. onCreate fills in
 * a default file name, wires the launch button and builds the filter spinner through ManageFilter.
 * A click then runs prepareExportFile, which checks the name, then launchExportation. That method
 * gets the books from GetBooksToExport, writes them with Utils.ExportData and, if asked, offers
 * the file to a sending app. The spinner field is shared state between ManageFilter and
 * GetBooksToExport.
 */
package zaltario.common.UI.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zaltario.common.adapter.FilterSpinnerArrayAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;
import zaltario.common.utilities.BillingFeature;

public class ExportActivity extends CommonActivity
{
	/**
	 * Set by ManageFilter; hidden and left without an adapter when the filter feature is not
	 * available.
	 */
	Spinner filtersSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_export);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(getString(R.string.export));

		// Default name is the app name with spaces turned into underscores, followed by the date
		// as two-digit year, month and day. For example, "My Lib" gives "My_Lib" then the yy-MM-dd
		// date with no separator.
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd");

		EditText exportFilename = (EditText)findViewById(R.id.export_exportfile);
		exportFilename.setText(getString(R.string.app_name).replace(" ", "_") + df.format(now));

		Button launch = (Button)findViewById(R.id.export_launch);
		launch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				prepareExportFile();
			}
		});
		ManageFilter();
		
		// Gives initial focus to a placeholder view so the file name field is not focused when the
		// screen opens.
		findViewById(R.id.editDummyForFocus).requestFocus();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		BibliothequeApplication.sendHit("ExportActivity");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
				// Home finishes the activity, then control falls into default, so every item
				// returns false.
				case android.R.id.home:
					this.finish();
			default:
				return false;
		}
	}

	/**
	 * Without feature access the spinner is hidden and gets no adapter, so GetBooksToExport finds
	 * no selected view and exports every book. Otherwise a new, unsaved Filter with the "do not
	 * filter" label is put at index 0, which makes it the initial selection.
	 */
	protected void ManageFilter()
	{
		filtersSpinner = (Spinner)findViewById(R.id.export_filter);
		if (!BillingFeature.canAccessFiltersAndSortsFeature(this))
		{
			filtersSpinner.setVisibility(View.GONE);
			return;
		}

		ArrayList<Filter> allFilters = Filter.GetAll(this);
		Filter all = new Filter(this);
		all.Name = getString(R.string.ne_pas_filtrer_les_livres_a_exporter);
		allFilters.add(0, all);
		FilterSpinnerArrayAdapter adapter = new FilterSpinnerArrayAdapter(this, allFilters);
		filtersSpinner.setAdapter(adapter);
	}

	/**
	 * The selected Filter is read from the tag of the spinner's selected view. With no spinner, no
	 * selected view or a null tag, a null where clause is passed. Otherwise the filter's own where
	 * clause is used.
	 */
	protected ArrayList<Book> GetBooksToExport()
	{
		ArrayList<Book> list;

		if (filtersSpinner == null || filtersSpinner.getSelectedView() == null)
		{
			list = Book.GetByFilterOptimise(this, null, null, true);
			return list;
		}

		Filter selectedFilter = (Filter)filtersSpinner.getSelectedView().getTag();
		if (selectedFilter != null)
		{
			list = Book.GetByFilterOptimise(this, selectedFilter.getWhereClause(), null, true);
		}
		else
		{
			list = Book.GetByFilterOptimise(this, null, null, true);
		}
		return list;
	}

	void prepareExportFile()
	{
		EditText exportFilename = (EditText)findViewById(R.id.export_exportfile);
		CheckBox sendByMail = (CheckBox)findViewById(R.id.export_sendbymail);

		// Only an empty name is rejected; a name made only of spaces passes on to the export.
		if (exportFilename.getText().toString().length() == 0)
		{
			Toast.makeText(this, getString(R.string.veuillez_indiquer_un_nom_pour_le_fichier_exportation), Toast.LENGTH_LONG).show();
		}
		else
		{
			launchExportation(exportFilename.getText().toString(), sendByMail.isChecked());
		}
	}

	/**
	 * Utils.ExportData returns the written file's path, which the toast shows under the label on a
	 * new line. The mail step runs only after the file is written.
	 */
	private void launchExportation(String exportFilename, Boolean sendByMail)
	{
		ArrayList<Book> books = GetBooksToExport();
		String fileName = Utils.ExportData(this, books, exportFilename);
		Toast.makeText(getApplicationContext(), getString(R.string.fichier_exporte) + System.getProperty("line.separator") + fileName, Toast.LENGTH_LONG).show();

		if (!sendByMail)
		{
			return;
		}

		Intent envoiMail = new Intent(Intent.ACTION_SEND);
		if (envoiMail != null)
		{
			envoiMail.setType("text/html");
			envoiMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_ma_bibliotheque));
			envoiMail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));

			try
			{
				startActivity(Intent.createChooser(envoiMail, getString(R.string.choisir_une_application)));
			}
			catch (ActivityNotFoundException ex)
			{
				Toast.makeText(this, getString(R.string.aucune_application_trouvee_pour_envoi_mail), Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * Preferences screen showing database statistics with a refresh button, a spinner for the inline
 * help text size and a checkbox toggling inline help. Both controls write straight to
 * biblioTekSharePrefences and then call updateView on the InLineHelpComponent so the change shows
 * at once. actionDone comes from the launching intent or from a SHOW_LOG child returning
 * RESULT_OK, and decides whether finish reports RESULT_OK or RESULT_CANCELED.
 */
package zaltario.common.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;
import java.util.List;

import zaltario.common.UI.Components.InLineHelpComponent;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.DbQuery;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.factory.CommonActivity;

public class PreferencesActivity extends CommonActivity {

	private static final int SHOW_LOG = 1;
	private Intent callingIntent;
	private boolean actionDone = false;
	private LinearLayout dummyForFocus;

	protected ProgressDialog mProgressDialog;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.layout_preferences);

		dummyForFocus = (LinearLayout) findViewById(R.id.userPrefDummyForFocus);

		callingIntent = getIntent();



		if (callingIntent.getExtras()!= null){
			if (callingIntent.hasExtra("actionDone"))
			{
				// The default true applies only if the extra is present but not a boolean; an
				// absent extra leaves actionDone false.
				actionDone = callingIntent.getBooleanExtra("actionDone", true);
			}
		}

		//Chargement de la tool bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_chevron_left_white);


		final TextView txtAbout = (TextView) findViewById(R.id.pref_statDetails);
		// GetStats output is appended as HTML after a line break, so any markup it returns is
		// rendered by Html.fromHtml.
		txtAbout.setText(Html.fromHtml(getString(R.string.statistiques_de_la_base)
				+ "<br>"
				+ DbQuery.GetStats(this)));

		ImageView btnRefreshStats = (ImageView) findViewById(R.id.prefRefreshStats);
		btnRefreshStats.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				txtAbout.setText(Html.fromHtml(getString(R.string.statistiques_de_la_base)
						+ "<br>"
						+ DbQuery.GetStats(getApplicationContext())));
			}
		});


		final InLineHelpComponent inLineHelp = (InLineHelpComponent) findViewById(R.id.pref_inlineHelp);
		Spinner helpSize = (Spinner) findViewById(R.id.pref_helpSize);
		ArrayList<String> sizeList = new ArrayList<String>();
		sizeList.add(getString(R.string.taille_aide_petit));
		sizeList.add(getString(R.string.taille_aide_moyen));
		sizeList.add(getString(R.string.taille_aide_grand));
		sizeList.add(getString(R.string.taille_aide_tresgrand));
		SizeSpinnerAdapter sizeAdapter = new SizeSpinnerAdapter(this, sizeList);
		helpSize.setAdapter(sizeAdapter);

		helpSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (view != null)
				{
					Object t = view.getTag();
					if (t != null)
					{
						// The tag is the Float written by SizeSpinnerAdapter.getView, so it is
						// that row's text size, for example 16 for the third entry.
						float size = (Float)t;
						biblioTekSharePrefences.setHelpSize(PreferencesActivity.this, size);
						inLineHelp.updateView();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//Initialisation du spinner
		float currentHelpSize = biblioTekSharePrefences.getShowSize(this);
		// Maps a stored size back to its row using the adapter's rule of 12 + 2 * position; any
		// other stored value leaves the spinner on its default first row.
		if (currentHelpSize == 12)    helpSize.setSelection(0);
		else if (currentHelpSize == 14)    helpSize.setSelection(1);
		else if (currentHelpSize == 16)    helpSize.setSelection(2);
		else if (currentHelpSize == 18)    helpSize.setSelection(3);


		CheckBox showHelp = (CheckBox) findViewById(R.id.pref_showHelp);
		showHelp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				biblioTekSharePrefences.setShowHelp(PreferencesActivity.this, isChecked);
				inLineHelp.updateView();
			}
		});

		// This runs after the listener is attached, so if the stored value differs from the
		// layout's initial state, the listener fires, writes the same value back and refreshes the
		// help.
		showHelp.setChecked(biblioTekSharePrefences.getShowHelp(this));

		// Moves focus to this layout so that no input control takes the initial focus.
		dummyForFocus.requestFocus();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("PreferencesActivity");

	}

	@Override
	public void finish() {
		if (actionDone)
		{
			setResult(RESULT_OK);
		}
		else{
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only SHOW_LOG results are looked at; any other request code leaves actionDone unchanged.
		switch (requestCode) {
		case SHOW_LOG:
			if (resultCode == RESULT_OK)
			{
				actionDone = true;
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = actionDone;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = actionDone;
			break;
		default:
			result = actionDone;
			break;
		}
		return result;
	}

	/**
	 * Spinner adapter whose rows show each label at its own text size, growing with position.
	 */
	class SizeSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

		public SizeSpinnerAdapter(Context context, List<String> items)
		{
			super(context,-1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Activity currentActivity = (Activity) getContext();
			LayoutInflater inflater = currentActivity.getLayoutInflater();

			View row = inflater.inflate(
					R.layout.spinner_list_item, parent, false);

			String anItem = getItem(position);


			// The size is 12 + 2 * position, giving 12, 14, 16 and 18 for the four labels; the
			// same value becomes the row tag that the selection listener reads.
			float size =  12.0f + (position * 2);

			row.setTag(Float.valueOf(size));

			TextView name = (TextView) row.findViewById(R.id.list_item_text);			
			name.setTextSize(12.0f + (position * 2));
			name.setText(anItem);


			return row;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// The dropdown uses the same rows, so each entry previews its own size; convertView is
			// not reused, and each call inflates a new row.
			return getView(position, convertView, parent);

		}
	}



}

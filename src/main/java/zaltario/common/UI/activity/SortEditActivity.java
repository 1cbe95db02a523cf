/*
 * A screen for creating or editing a saved sort: a name plus an ordered list of criteria, each
 * chosen in its own spinner. onCreate builds the form, loads the Sort named by the "SortId" extra
 * or starts a new one, and adds one spinner per stored clause; the add icon appends more.
 * Selecting a value in any spinner rebuilds the name from all spinners in order. Saving or a
 * confirmed delete sets actionDone, so finishActivity returns RESULT_OK to the caller, which then
 * reloads its list.
 */
package zaltario.common.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.GenericStringSpinnerAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.database.DbItem;
import zaltario.common.entity.Sort;
import zaltario.common.factory.CommonActivity;
import zaltario.common.utilities.DialogHelper;

public class SortEditActivity extends CommonActivity {

	/**
	 * Kept so it can be handed back as the result data in finishActivity.
	 */
	Intent callingIntent;
	Sort currentSort;
	/**
	 * Becomes true only after a save or a confirmed delete.
	 */
	boolean actionDone;
	TextView sortName;
	Button Save;
	ImageView AddValue;
	LinearLayout valueContainer;
	/**
	 * Spinners in display order. Index 0 is the first criterion, and this order is the order of
	 * the clauses that get saved.
	 */
	ArrayList<Spinner> allValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sort_edit);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		allValues = new ArrayList<Spinner>();

		// Must run before fillForm, which writes into the views that InitForm looks up.
		InitForm();

		// Get intent parameters
		callingIntent = getIntent();

		// Without a "SortId" extra a new, unsaved Sort is edited.
		if ((callingIntent.getExtras() != null) && (callingIntent.hasExtra("SortId"))) {
			currentSort = new Sort(getApplicationContext(), callingIntent.getLongExtra("SortId", DbItem.NoId));
		} else {
			currentSort = new Sort(getApplicationContext());
		}

		fillForm();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("SortEditActivity");
	}

	private void InitForm() {
		sortName = (TextView) findViewById(R.id.sort_edit_Name);
		AddValue = (ImageView) findViewById(R.id.sort_edit_addValue);
		valueContainer = (LinearLayout) findViewById(R.id.sort_edit_valuesContainer);

		AddValue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddValueInContainer(null);
			}
		});
	}

	public void finishActivity() {
		// The caller only sees RESULT_OK after a save or a delete. Leaving by the home button
		// otherwise reports RESULT_CANCELED.
		setResult(actionDone ? RESULT_OK : RESULT_CANCELED, callingIntent);
		finish();
	}

	private void fillForm() {
		if (currentSort != null) {
			sortName.setText(currentSort.Name);

			// Add all already loaded values
			String[] allCurrentValues = currentSort.GetAllSortClause();

			// Adds one spinner per stored clause, in stored order, so the first clause gets the
			// first-row label.
			for (int i = 0; i < allCurrentValues.length; i++) {
				AddValueInContainer(allCurrentValues[i]);
			}
		}
	}

	private void AddValueInContainer(String aValue) {
		// The label depends on the count taken before this spinner is added: the first row gets
		// trier_par and every later row gets puis_par.
		boolean isFirst = allValues.size() == 0;

		// Create a textView
		TextView aValueTitle = new TextView(this);
		if (isFirst)
			aValueTitle.setText(R.string.trier_par);
		else
			aValueTitle.setText(R.string.puis_par);
		aValueTitle.setTextAppearance(this, R.style.formLabel);
		
		// Create a generic spinner
		Spinner aValueSpinner = new Spinner(this);
		GenericStringSpinnerAdapter anAdapter = new GenericStringSpinnerAdapter(this, R.layout.spinner_list_item,
				Sort.enumSortValue.GetAllStringValues(getApplicationContext()));
		aValueSpinner.setAdapter(anAdapter);
		aValueSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
					long id) {
				// Only selections that come with an item view rebuild the generated name.
				if (selectedItemView != null)
					buildSortTitle();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// Add them in container
		valueContainer.addView(aValueTitle);
		valueContainer.addView(aValueSpinner);

		// Add the spinner in arrayList
		allValues.add(aValueSpinner);

		// Set the value
		if (aValue != null) {
			// Selects the entry whose displayed text equals the display string of the stored
			// value. The loop does not stop at the first match, so the last equal entry wins. With
			// no match, the spinner keeps its initial selection.
			for (int i = 0; i < aValueSpinner.getAdapter().getCount(); i++) {
				if (aValueSpinner.getAdapter().getItem(i).toString()
						.equals(Sort.enumSortValue.GetStringValue(this.getApplicationContext(), aValue))) {
					aValueSpinner.setSelection(i);
				}
			}
		}
	}

	/**
	 * Each spinner's displayed text is turned back into its stored value and then translated. For
	 * example, two spinners on criteria A and B give the trier_par text + " " + translation of A +
	 * ", " + translation of B.
	 */
	private void buildSortTitle() {
		String generatedSortName = getString(R.string.trier_par);
		String sep = " ";

		for (int i = 0; i < allValues.size(); i++) {
			generatedSortName += sep
					+ Sort.GetTranslation(this.getApplicationContext(), Sort.enumSortValue.ExtractFromStringValue(
							this.getApplicationContext(), allValues.get(i).getSelectedItem().toString()));
			sep = ", ";
		}

		sortName.setText(generatedSortName);
	}

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	 // The separator item is disabled.
	 menu.add(Navigation.MENU_ITEM_DELETE, Navigation.MENU_ITEM_DELETE, 0, "Delete").setIcon(R.drawable.ic_delete_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	 // A disabled item with id 0 that only shows a separator icon between Delete and OK.
	 MenuItem separator1 = menu.add(0,0, 0,"");
	 separator1.setIcon(R.drawable.separator);
	 separator1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	 separator1.setEnabled(false);
	
	 menu.add(Navigation.MENU_ITEM_SAVE, Navigation.MENU_ITEM_SAVE, 1, "OK").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	 return true;
	 }

	private void saveSort() {

		// The name comes from the text view, so it is either what fillForm loaded or the last
		// generated title.
		currentSort.Name = sortName.getText().toString();
		String[] toSaveValues = new String[allValues.size()];
		for (int i = 0; i < allValues.size(); i++) {
			// Maps each spinner's displayed text back to its stored value, keeping spinner order.
			toSaveValues[i] = Sort.enumSortValue.ExtractFromStringValue(this.getApplicationContext(), allValues.get(i)
					.getSelectedItem().toString());
		}
		
		currentSort.SetSortClause(toSaveValues);

		// The sort is stored before finishing, so the list the caller reloads on RESULT_OK already
		// includes it.
		currentSort.Save(getApplicationContext());
		actionDone = true;
		finishActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The return value starts as the field's value at entry, and the OK case returns true.
		boolean actionDone = this.actionDone;

		switch (item.getItemId()) {
		case android.R.id.home:
			finishActivity();
			break;
		case Navigation.MENU_ITEM_DELETE:
			// Deletion runs only from the confirmation's PostAction, which sets the field
			// actionDone and closes with RESULT_OK.
			DialogHelper.getDeleteConfirmationAlertDialog(this, getString(R.string.supprimer),
					getString(R.string.voulez_vous_supprimer_le_tri), getString(R.string.oui),
					getString(R.string.non), currentSort, new DialogHelper.PostAction() {

						@Override
						public void execute() {
							currentSort.Delete(getApplicationContext());
							SortEditActivity.this.actionDone = true;
							finishActivity();
						}
					}).show();
			break;

		case Navigation.MENU_ITEM_SAVE:
			saveSort();
			actionDone = true;
			break;
		}

		return actionDone;
	}

}

/*
 * Lists the saved sorts. Tapping a sort opens SortEditActivity on it, a long press offers deletion
 * after confirmation, and the Add item opens the editor for a new sort. When nothing is stored, a
 * placeholder Sort with id -1 and a hint as its name fills the list. prepareListSort reloads from
 * storage and installs a new adapter. It runs on create, after a confirmed delete, and whenever
 * the editor returns RESULT_OK. In that last case actionDone records the change, and
 * finishActivity reports it to the caller as RESULT_OK.
 */
package zaltario.common.UI.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.SortArrayAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Sort;
import zaltario.common.factory.CommonActivity;

public class SortListActivity extends CommonActivity {

	boolean actionDone = false;
	Intent callingIntent;
	ListView listSort;
	/**
	 * Request code for the editor; onActivityResult does not check it, so any RESULT_OK triggers a
	 * refresh.
	 */
	int REQUEST_EDITSORT = 1;
	int MENU_ITEM_SETTINGS = 1;

	SortArrayAdapter myAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sort_list);

		// Get intent parameters
		callingIntent = getIntent();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(getString(R.string.les_tris));

		listSort = (ListView) findViewById(R.id.listSort);
		prepareListSort();

		listSort.setOnItemLongClickListener(listSortLongClick);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("SortListActivity");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Navigation.MENU_ITEM_ADD, Navigation.MENU_ITEM_ADD, 1, "Add").setIcon(R.drawable.ic_add_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	private void prepareListSort() {
		ArrayList<Sort> sorts = Sort.GetAll(this, false);

		// Add a sort to explain sort intent
		if (sorts.size() == 0) {
			Sort message = new Sort(this);
			message.Name = getString(R.string.cliquer_sur_plus_pour_ajouter_un_tri);
			// Marks the hint row with id -1.
			message.id = -1L;
			sorts.add(message);
		}

		listSort = (ListView) findViewById(R.id.listSort);
		// A new adapter over the freshly loaded list replaces the previous one on every call.
		myAdapter = new SortArrayAdapter(this, R.layout.listitem_sort, sorts);
		listSort.setAdapter(myAdapter);

		listSort.setOnItemClickListener(iTemCLick);
	}

	final AdapterView.OnItemClickListener iTemCLick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only rows whose view carries a tag open the editor, and the tag is read as that
			// row's Sort.
			if ((view != null) && (view.getTag() != null)) {
				launchEditSort((Sort) view.getTag(), null);
			}
		}
	};

	AdapterView.OnItemLongClickListener listSortLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if ((view != null) && (view.getTag() != null)) {
				final Sort aSort = (Sort) view.getTag();

				// The command gets its sort through setSortToDelete before the dialog opens, and
				// it runs only when Yes is pressed.
				final Command deleteSortCommand = new Command() {

					private Sort sortToDelete;
					private View viewToInvalidate;

					public void Execute() {
						// delete the sort
						sortToDelete.Delete(getApplicationContext());

						// Reloading installs a new adapter, so deleting the last sort brings back
						// the hint row.
						prepareListSort();
						myAdapter.notifyDataSetChanged();

						listSort.invalidate();
					}

					@Override
					public void setSortToDelete(Sort _sort) {
						this.sortToDelete = _sort;
					}

					@Override
					public void viewToIinvalidate(View _view) {
						this.viewToInvalidate = _view;
					}
				};
				deleteSortCommand.setSortToDelete(aSort);
				deleteSortCommand.viewToIinvalidate(parent);

				launchDeleteSort(getString(R.string.voulez_vous_supprimer_le_tri) + " '" + aSort.Name + "' ?",
						deleteSortCommand);
			}
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}

	};

	public boolean onOptionsItemSelected(MenuItem item) {

		// The result starts as the field's value at entry; choosing Add does not change it.
		boolean actionDone = this.actionDone;

		switch (item.getItemId()) {
		case android.R.id.home:
			finishActivity();
			break;

		case Navigation.MENU_ITEM_ADD:
			launchEditSort(null, null);
			break;
		}

		return actionDone;
	}

	/**
	 * A null sort opens the editor with no "SortId" extra, so it creates a new sort.
	 */
	private void launchEditSort(Sort tag, Object OnAddSort) {
		Intent intent = new Intent(this, SortEditActivity.class);

		// Pass the id of the clicked item
		if (tag != null)
			intent.putExtra("SortId", tag.id);

		startActivityForResult(intent, REQUEST_EDITSORT);
	}

	private void launchDeleteSort(String msg, Command deleteCommand) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back or an outside touch does not close it; only Yes, which runs the
		// command, or No closes it.
		builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.oui), new CommandWrapper(
				deleteCommand)).setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If the sort has been deleted or edited => refresh the list
		if (resultCode == RESULT_OK) {
			actionDone = true;
			prepareListSort();
		}
	}

	public void finishActivity() {
		setResult(actionDone ? RESULT_OK : RESULT_CANCELED, callingIntent);
		finish();
	}

	/**
	 * Lets other code set whether the caller will be told about a change.
	 */
	public void SetActionDone(boolean value) {
		this.actionDone = value;
	}

	// Interface to build commands
	public interface Command {
		Sort sortToDelete = null;

		public void Execute();

		public void setSortToDelete(Sort sort);

		public void viewToIinvalidate(View view);
	}

	/**
	 * Adapts a Command to a dialog button listener, so the command runs when the positive button
	 * is pressed.
	 */
	public static class CommandWrapper implements DialogInterface.OnClickListener {
		private Command action;

		public CommandWrapper(Command _action) {
			this.action = _action;
		}

		public void onClick(DialogInterface dialog, int id) {
			// The dialog is closed first, then the command runs and rebuilds the list.
			dialog.dismiss();
			this.action.Execute();
		}
	}
}

/*
 * Screen listing saved filters. A tap opens FilterEditActivity for that filter, the "add" menu
 * item opens it with no id, and a long press asks before deleting. prepareListFilter rebuilds the
 * adapter from storage. It runs at creation, after any edit that returns RESULT_OK, and after each
 * delete. actionDone records whether any edit came back OK, and finishActivity reports it to the
 * caller as the result code.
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
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.FilterArrayAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Filter;
import zaltario.common.factory.CommonActivity;

public class
		FilterListActivity extends CommonActivity
{
	/**
	 * Request code for the edit screen; onActivityResult does not check it, so any OK result
	 * refreshes the list.
	 */
	final static int REQUEST_EDITFILTER = 1;
	ListView listFilter;
	FilterArrayAdapter myAdapter;

	Intent callingIntent;
	/**
	 * Becomes true on the first edit that returns RESULT_OK and is never reset while the activity
	 * lives.
	 */
	boolean actionDone = false;

	final AdapterView.OnItemClickListener iTemCLick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Rows whose view or tag is null are ignored; otherwise the row's Filter is passed to
			// the editor.
			if ((view == null) || (view.getTag() == null))
			{
				return;
			}

			launchEditFilter((Filter)view.getTag(), null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_filter_list);
		this.callingIntent = getIntent();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(getString(R.string.les_filtres));

		callingIntent = getIntent();

		// Must run before the next line, because prepareListFilter is what assigns listFilter.
		prepareListFilter();
		listFilter.setOnItemLongClickListener(this.listFilterLongClick);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Uses MENU_ITEM_ADD as both group and item id, which onOptionsItemSelected switches on,
		// and always shows it in the action bar.
		menu.add(Navigation.MENU_ITEM_ADD, Navigation.MENU_ITEM_ADD, Menu.FIRST, "Add").setIcon(R.drawable.ic_add_white).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	AdapterView.OnItemLongClickListener listFilterLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id)
		{
			// Returning true consumes the long press, so it is not also handled as a normal tap.
			if ((view == null) || (view.getTag() == null))
			{
				return true;
			}

			Filter aFilter = (Filter)view.getTag();

			// The command keeps the filter to delete; it runs only when the user confirms in the
			// dialog.
			Command deleteFilterCommand = new Command()
			{
				private Filter filterToDelete;
				private View viewToInvalidate;

				@Override
				public void Execute()
				{
					// Deletes the filter, then builds a fresh adapter so the list no longer shows
					// it.
					this.filterToDelete.Delete(FilterListActivity.this.getApplicationContext());
					FilterListActivity.this.prepareListFilter();
					FilterListActivity.this.myAdapter.notifyDataSetChanged();
					FilterListActivity.this.listFilter.invalidate();
				}

				@Override
				public void setFilterToDelete(Filter _filter)
				{
					this.filterToDelete = _filter;
				}

				@Override
				public void viewToIinvalidate(View _view)
				{
					this.viewToInvalidate = _view;
				}
			};

			deleteFilterCommand.setFilterToDelete(aFilter);
			deleteFilterCommand.viewToIinvalidate(parent);
			// Drops " ?" from the resource text and appends the quoted name. For example, "Delete
			// the filter ?" with a filter named Novels becomes "Delete the filter 'Novels' ?".
			launchDeleteFilter(getString(R.string.voulez_vous_supprimer_le_filtre).replace(" ?", "") + " '" + aFilter.Name + "' ?",
					deleteFilterCommand);
			return true;
		}
	};

	/**
	 * Deferred action handed to CommandWrapper: set the target first, then Execute runs from the
	 * dialog's positive button.
	 */
	public interface Command
	{
		Filter filterToDelete = null;

		public abstract void Execute();

		public abstract void setFilterToDelete(Filter _filter);

		public abstract void viewToIinvalidate(View _view);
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
		BibliothequeApplication.sendHit("FilterListActivity");
	}

	public void finishActivity()
	{
		// The calling intent is sent back as result data; the code is RESULT_OK only if some edit
		// succeeded.
		setResult(actionDone ? RESULT_OK : RESULT_CANCELED, callingIntent);
		finish();
	}

	public void SetActionDone(boolean value)
	{
		this.actionDone = value;
	}

	/**
	 * With no saved filters, one placeholder row with id -1 and a hint label is shown. A new
	 * adapter replaces the old one on each call.
	 */
	private void prepareListFilter()
	{
		ArrayList<Filter> filters = Filter.GetAll(this);
		if (filters.size() == 0)
		{
			Filter message = new Filter(this);
			message.Name = getString(R.string.cliquer_sur_plus_pour_ajouter_un_filtre);
			message.id = -1L;
			filters.add(message);
		}
		listFilter = (ListView)findViewById(R.id.listFilter);
		myAdapter = new FilterArrayAdapter(this, R.layout.listitem_filter, filters);
		listFilter.setAdapter(myAdapter);
		listFilter.setOnItemClickListener(iTemCLick);
	}

	/**
	 * A null item adds no "idFilter" extra, which is how the add action opens the editor.
	 */
	private void launchEditFilter(Filter item, Object object)
	{
		Intent intent = new Intent(this, FilterEditActivity.class);
		if (item != null)
		{
			intent.putExtra("idFilter", item.id);
		}
		startActivityForResult(intent, REQUEST_EDITFILTER);
	}

	/**
	 * Bridges a dialog button to a Command: dismisses the dialog first, then runs the action.
	 */
	public static class CommandWrapper implements DialogInterface.OnClickListener
	{
		private Command action;

		public CommandWrapper(Command _action)
		{
			this.action = _action;
		}

		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			dialog.dismiss();
			action.Execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			// Home finishes with the result, and the method returns actionDone rather than whether
			// the item was handled.
			case android.R.id.home:
				finishActivity();
				result = actionDone;
				break;

			case Navigation.MENU_ITEM_ADD:
				// Opens the editor and falls into default, so the return value is again
				// actionDone.
				launchEditFilter(null, null);
			default:
				result = actionDone;
				break;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			this.actionDone = true;
			Toast.makeText(FilterListActivity.this, getString(R.string.mise_a_jour_des_donnes), Toast.LENGTH_SHORT)
					.show();

			prepareListFilter();
			myAdapter.notifyDataSetChanged();
			listFilter.invalidate();
		}
	}

	private void launchDeleteFilter(String msg, Command deleteCommand)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back or an outside tap cannot close it. The user must pick yes, which
		// runs the command, or no, which cancels.
		builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.oui),
																	   new CommandWrapper(deleteCommand)).setNegativeButton(
				getString(R.string.non), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}

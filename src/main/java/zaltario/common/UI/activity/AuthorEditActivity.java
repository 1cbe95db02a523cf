/*
 * Edit screen for one author, chosen by the IdAuthor extra. fillForm shows the name and sort name
 * plus buttons for suggested sort names; the save menu item runs a background task that stores the
 * author, resaves each of the author's books and rewrites matching author filters, then finishes.
 * finish always returns RESULT_OK with the calling intent.
 */
package zaltario.common.UI.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.factory.CommonActivity;

public class AuthorEditActivity extends CommonActivity
{
	EditText authorName;
	EditText authorSortName;
	LinearLayout container;

	Author currentAuthor;
	Intent callingIntent;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.layout_author_edit);

		callingIntent = getIntent ();

		if ( callingIntent.getExtras () != null )
		{
			if ( callingIntent.hasExtra ("IdAuthor") )
			{
				// currentAuthor is only set here, and fillForm and save both read its fields, so
				// the IdAuthor extra is required.
				currentAuthor = Author.getById (getApplicationContext (), callingIntent.getLongExtra ("IdAuthor", -1));
			}
		}

		fillForm();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Group and item id both use Navigation.MENU_ITEM_SAVE, which onOptionsItemSelected routes
		// to save.
		MenuItem register = menu.add (Navigation.MENU_ITEM_SAVE, Navigation.MENU_ITEM_SAVE, 1, "Save").setIcon (R.drawable.validate);
		register.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId ())
		{
			case Navigation.MENU_ITEM_SAVE:
			{
				save();
				handled = true;
				break;
			}
			default:
				handled = super.onOptionsItemSelected (item);

		}

		return handled;
	}

	@Override
	protected void onStop()
	{
		super.onStop ();
	}

	@Override
	public void onStart()
	{
		super.onStart ();

		BibliothequeApplication.sendHit( "AuthorEditAcitivty" );
	}

	@Override
	public void finish()
	{
		// Returns the original intent, with its IdAuthor extra, as result data; RESULT_OK is sent
		// however the screen is left.
		setResult (RESULT_OK, callingIntent);
		super.finish ();
	}

	private void save()
	{
		AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>()
		{
			ProgressDialog progress;

			@Override
			protected void onPreExecute ()
			{
				// Shown on the UI thread before doInBackground starts and dismissed in
				// onPostExecute.
				progress = new ProgressDialog(AuthorEditActivity.this);
				progress.setMessage(getApplicationContext().getString(R.string.veuillez_patienter));
				progress.show();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// Old names are kept to find filters that still refer to them.
				String previousName = currentAuthor.name;
				String previousSortName = currentAuthor.sortName;
				currentAuthor.name = authorName.getText().toString();
				currentAuthor.sortName = authorSortName.getText().toString();

				// Saved before the related books are resaved below, each of which first reloads
				// its authors through ensureLoadAuthors.
				currentAuthor.SaveWithoutExistingVerification (getApplicationContext ());

				ArrayList<Book> relatedBooks = Author.getAllBooksFromAuthor (getApplicationContext (), currentAuthor);

				for (Book aBook : relatedBooks)
				{
					aBook.ensureLoadAuthors(getApplicationContext ());
					aBook.Save (getApplicationContext ());
				}

				ArrayList<Filter> filters = Filter.GetAll (getApplicationContext ());
				for (Filter aFilter : filters)
				{
					// Filters whose byAuthor holds the previous name or sort name, inverted or not,
					// get the new sort name, which is what the books' proxyAuthors hold.
					if ( aFilter != null && aFilter.byAuthor != null )
					{
						// Example: if byAuthor is NOT_PREFIX + "Ray, A", the previous sort name is
						// "Ray, A" and the new one "Ray, Ann", the filter becomes NOT_PREFIX +
						// "Ray, Ann"; splitting off the prefix first lets inverted filters compare
						// equal.
						String notPrefix = aFilter.byAuthor.startsWith (Filter.NOT_PREFIX) ? Filter.NOT_PREFIX : "";
						String byAuthor = aFilter.byAuthor.substring (notPrefix.length ());
						if ( byAuthor.equals (previousName) || byAuthor.equals (previousSortName) )
						{
							aFilter.byAuthor = notPrefix + currentAuthor.sortName;
							aFilter.Save (getApplicationContext ());
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute (Void result)
			{
				// Runs on the UI thread after all saves, so finish and its RESULT_OK happen only
				// once the books and filters are stored.
				progress.dismiss ();

				AuthorEditActivity.this.finish ();
			}
		};

		saveTask.execute ((Void) null);
	}

	/**
	 * Looks up the views, so it must run after setContentView; each suggested sort name becomes a
	 * button that copies its text, kept in the tag, into the sort name field.
	 */
	private void fillForm()
	{
		authorName = (EditText) findViewById (R.id.author_edit_name);
		authorSortName = (EditText) findViewById (R.id.author_edit_sortName);
		container = (LinearLayout) findViewById (R.id.author_container_sortNames);

		authorName.setText (currentAuthor.name);
		authorSortName.setText(currentAuthor.sortName);

		ArrayList<String> suggest = Author.generateSortName (getApplicationContext (), currentAuthor);
		for (String aSuggest : suggest)
		{
			Button abtn = new Button( this );
			abtn.setText(aSuggest);
			abtn.setTag (aSuggest);

			abtn.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick(View v)
				{
					authorSortName.setText((String) v.getTag ());
				}
			});

			container.addView( abtn );
		}
	}
}

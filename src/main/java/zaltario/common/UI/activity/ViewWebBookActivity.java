/*
 * Parses the web book once in onCreate, fills the read-only view from it, and starts a background
 * download of the cover that replaces the placeholder image when it succeeds. currentWebBook is
 * shared by the view code and by addBook. The add action builds and saves a Book off the main
 * thread behind a progress dialog, then finishes with RESULT_OK. Up finishes without setting a
 * result.
 */
package zaltario.common.UI.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Book;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.Utils;
import zaltario.common.entity.WebBook;
import zaltario.common.factory.CommonActivity;

/**
 * Shows a book found on the web, given as its JSON in the "webBook" extra. The add action saves it
 * as a new book and returns RESULT_OK, which makes the caller reload its list.
 */
public class ViewWebBookActivity extends CommonActivity {

	Intent callingIntent;
	WebBook currentWebBook;
	ImageView cover;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_webbook);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		callingIntent = getIntent();
		// The "webBook" extra holds the book as JSON, and GetFromJSON turns it back into a
		// WebBook.
		currentWebBook = WebBook.GetFromJSON(getApplicationContext(), callingIntent.getStringExtra("webBook"));

		fillView();
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("ViewWebBookActivity");
	}

	private void fillView() {
		((TextView) findViewById(R.id.viewWebBook_title)).setText(currentWebBook.title);

		// Authors are joined with " - ": for example ["A", "B", "C"] gives "A - B - C". A null
		// list leaves the line empty.
		String authorsList = "";
		if (currentWebBook.authors != null) {
			for (int i = 0; i < currentWebBook.authors.size(); i++) {
				authorsList += currentWebBook.authors.get(i);
				// The separator is added only between names, never after the last one.
				if (i < currentWebBook.authors.size() - 1)
					authorsList += " - ";
			}
		}
		((TextView) findViewById(R.id.viewWebBook_authors)).setText(authorsList);

		((TextView) findViewById(R.id.viewWebBook_isInDB)).setText(WebBook.IsInDB.GetString(this, currentWebBook.isInDB));

		setField(R.id.viewWebBook_isbn, "ISBN", currentWebBook.isbn);
		setField(R.id.viewWebBook_publisher, getString(R.string.editeur), currentWebBook.publisher);
		setField(R.id.viewWebBook_publishedDate, getString(R.string.date_edition), currentWebBook.publishingDate);
		// nbPages is passed as text like the other fields, so an empty value hides the pages line.
		setField(R.id.viewWebBook_pages, getString(R.string.pages), currentWebBook.nbPages);

		((TextView) findViewById(R.id.viewWebBook_description)).setText(currentWebBook.description);

		// La couverture est téléchargée en tache de fond
		cover = (ImageView) findViewById(R.id.viewWebBook_cover);
		// The placeholder is set first. It stays in place when there is no cover URL or when the
		// download returns no bitmap.
		cover.setImageResource(R.drawable.not_avalaible);
		if (currentWebBook.coverUrl != null && currentWebBook.coverUrl.length() > 0) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					// Runs on a background thread, and onPostExecute then runs on the UI thread,
					// so cover is only touched from the UI thread.
					return Utils.downloadFile(currentWebBook.coverUrl);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null)
						cover.setImageBitmap(result);
				}
			}.execute((Void) null);
		}
	}

	/**
	 * Shows "label : value", or hides the line when the value is empty.
	 */
	private void setField(int id, String label, String value) {
		TextView field = (TextView) findViewById(id);
		if (value == null || value.length() == 0) {
			// GONE also frees the line's space. Nothing here makes the line visible again, so each
			// field is filled only once per onCreate.
			field.setVisibility(View.GONE);
		} else {
			field.setText(label + " : " + value);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MENU_ITEM_ADD is used both as the group and as the item id, and onOptionsItemSelected
		// matches on that id.
		menu.add(Navigation.MENU_ITEM_ADD, Navigation.MENU_ITEM_ADD, 1, "Add").setIcon(R.drawable.ic_add_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case Navigation.MENU_ITEM_ADD:
			addBook();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Saves the web book as a new book, with its cover, then returns RESULT_OK.
	 */
	private void addBook() {
		// The progress dialog is created and shown in onPreExecute on the UI thread, before the
		// save starts in the background.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = new ProgressDialog(ViewWebBookActivity.this);
				progress.setMessage(getString(R.string.enregistrement_du_livre));
				progress.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				Book aBook = new Book(getApplicationContext());
				// Defaults are applied first and the web data after, so the web book's values are
				// written last.
				aBook.ForceDefaultValues(getApplicationContext());
				aBook.fillFromWebBook(getApplicationContext(), currentWebBook);
				// Reads CoverUrl and isbn after fillFromWebBook has filled them, so this call must
				// stay after it. The stored cover file is named "<isbn>.png".
				aBook.CoverPath = new CoverManager(getApplicationContext()).ManageNewCoverFromUrl(aBook.CoverUrl, aBook.isbn + ".png");
				aBook.Save(getApplicationContext());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progress.dismiss();
				// RESULT_OK tells the caller that a book was added; the calling intent is returned
				// as the data.
				setResult(RESULT_OK, callingIntent);
				finish();
			}
		}.execute((Void) null);
	}
}

/*
 * Builds the author list from Author.getAllWithNumberOkBooks and lets the user open each author in
 * AuthorEditActivity. The list is filled once in onCreate and again whenever that editor returns
 * RESULT_OK. The actionDone flag is shared by onActivityResult and finishActivity: it decides
 * which result code this screen hands back to its own caller when the user leaves through the up
 * button.
 */
package zaltario.common.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.AuthorArrayAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Author;
import zaltario.common.factory.CommonActivity;

/**
 * Lists the authors that have books, with their book count. A tap opens the author for editing,
 * and the list is reloaded when the editor returns.
 */
public class AuthorListActivity extends CommonActivity {

	/**
	 * Set by the first edit that returns RESULT_OK and never cleared, so one successful edit is
	 * enough for finishActivity to report RESULT_OK.
	 */
	boolean actionDone = false;
	Intent callingIntent;
	ListView listAuthor;
	/**
	 * Only results carrying this request code are handled in onActivityResult; any other request
	 * code is ignored.
	 */
	int REQUEST_EDITAUTHOR = 1;

	AuthorArrayAdapter myAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_author_list);

		// Get intent parameters
		callingIntent = getIntent();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(getString(R.string.les_auteurs));

		listAuthor = (ListView) findViewById(R.id.listAuthor);
		// The listener is attached before the first adapter is set, and it stays on the ListView
		// when a refresh swaps in a new adapter.
		listAuthor.setOnItemClickListener(iTemCLick);
		prepareListAuthor();
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("AuthorListActivity");
	}

	private void prepareListAuthor() {
		ArrayList<Author> authors = Author.getAllWithNumberOkBooks(this);

		// Each call builds a new adapter, so a refresh replaces the whole list.
		myAdapter = new AuthorArrayAdapter(this, R.layout.listitem_author, authors);
		listAuthor.setAdapter(myAdapter);
	}

	final AdapterView.OnItemClickListener iTemCLick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's tag is cast to Author, so each tagged row view must carry its Author; a
			// click with no view or no tag does nothing.
			if ((view != null) && (view.getTag() != null)) {
				Intent intent = new Intent(AuthorListActivity.this, AuthorEditActivity.class);
				intent.putExtra("IdAuthor", ((Author) view.getTag()).id);
				startActivityForResult(intent, REQUEST_EDITAUTHOR);
			}
		}
	};

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes through finishActivity, so the caller learns whether any author was changed.
			finishActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The author has been edited => refresh the list
		if (requestCode == REQUEST_EDITAUTHOR && resultCode == RESULT_OK) {
			actionDone = true;
			prepareListAuthor();
		}
	}

	public void finishActivity() {
		// The calling intent is passed back as the result data.
		setResult(actionDone ? RESULT_OK : RESULT_CANCELED, callingIntent);
		finish();
	}
}

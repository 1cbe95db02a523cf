/*
 * Lists books found online for the authors of one stored book and opens a chosen result in detail.
 * PrepareTask reads bookId from the launching intent, loads that Book and joins its author names
 * into authorList; GetTask fills webBooks from that text, and AfterTask shows either the list or
 * the empty-state label. Tapping a row opens ViewWebBookActivity with the row's JSON and the
 * original book id. An OK result from it sets actionDone and calls Reload, whose runnable
 * refreshes each entry's isInDB flag; once actionDone is set, back returns RESULT_OK to the
 * caller.
 */
package zaltario.common.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.WebBookAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;
import zaltario.common.entity.WebBook;

public class BookGetByAuthorsActivity extends AsyncTaskActivity {
	private Intent callingIntent;
	protected ListView listBooks;
	TextView noBooks;
	Context currentContext;
	protected ArrayList<WebBook> webBooks;
	WebBookAdapter listBooksAdapter;
	Book currentBook;
	String authorList;
	/**
	 * Records the first visible row at the moment a row is tapped.
	 */
	int firstVisiblePosition = 0;
	/**
	 * Request code that lets onActivityResult recognise the return from the web book screen.
	 */
	private final static int ACTION_VIEW_A_WEBBOOK = 1;
	/**
	 * Becomes true after any viewed web book returns OK and never resets, so every later back
	 * press reports RESULT_OK.
	 */
	boolean actionDone ;
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("BookGetByAuthorActivity");
		
	}
	
	@Override
	public void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.layout_booksbyauthors);
		
		currentContext = this;
		listBooks = (ListView) findViewById(R.id.booksByAuthors_list);
		noBooks = (TextView) findViewById(R.id.booksByAuthors_noBooks);
		
		listBooks.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
						// Rows without a tag are ignored, and the tag is cast to WebBook, so each
						// row must carry its WebBook there.
						if (view != null && view.getTag()!=null) {
							firstVisiblePosition = listBooks.getFirstVisiblePosition();
							WebBook selected = (WebBook) view.getTag();
							Intent intent = new Intent(getApplicationContext(), ViewWebBookActivity.class);
							intent.putExtra("webBook", selected.jSon);
							intent.putExtra("initialBookId", currentBook.id );
							startActivityForResult(intent, ACTION_VIEW_A_WEBBOOK);
						}
					}
				});
	}

	@Override
	public boolean PrepareTask() {
		boolean result = true;
		
		// When offline the method returns false, and neither currentBook nor authorList is set.
		if (Utils.IsConnected(this,true )) {
			callingIntent = getIntent();
			if (callingIntent.getExtras() != null) {
				if (callingIntent.getExtras().containsKey("bookId")) {
					// If the extra is present but no long is stored under it, the lookup id is -1.
					currentBook = new Book(getApplicationContext(),  callingIntent.getLongExtra("bookId", -1));
				}
				
				// Each author name is wrapped in quotes and names are joined by a space; GetFromAuthor
				// URL-encodes the whole text. For example, "Jules Verne" and "Hugo" give
				// "Jules Verne" "Hugo". With no authors the string stays empty.
				authorList = "";
				String sep = "";
				if (currentBook.authors != null) {
					for (Author anAuthor : currentBook.authors) {
						authorList += sep + "\""+anAuthor.name+"\"";
						sep= " ";
					}
				}
			}	
		} 
		else {
			result = false;
		}
		
		return result;
	}
	@Override
	public void onBackPressed() {
		if (actionDone)	{
			setResult(RESULT_OK);
			finish();
		}
		else {
			super.onBackPressed();
		}
	}
	@Override
	public Runnable GetTask() {
		return new Runnable() {
			public void run() {
				Utils.Debug("BooksByAuthors","loading");
				// The result replaces webBooks, which AfterTask and the reload runnable then read.
				webBooks = WebBook.GetFromAuthor(getApplicationContext(), authorList,0);
			}
		};
	}

	@Override
	public Runnable GetReloadTask() {
		return new Runnable() {
			public void run() {
				// Reloading only updates the list already loaded; a null list means nothing was
				// fetched, so nothing is done.
				if (webBooks!= null){
					Utils.Debug("BooksByAuthors","Reloading");
					for (WebBook aWebBook : webBooks) {
						// Each entry's flag is recomputed so the list matches the database after
						// the detail screen returned OK.
						aWebBook.isInDB = WebBook.setIsInDB(currentContext,aWebBook);
					}
				}
			}
		};
	}
	@Override 
	public void AfterTask() {
		// An empty result shows the label and leaves any earlier adapter in place.
		if (webBooks.size() == 0) {
			noBooks.setVisibility(View.VISIBLE);
		}
		else {
			noBooks.setVisibility(View.GONE);
			this.listBooksAdapter = new WebBookAdapter(this,R.layout.webbook_item,this.webBooks);
			listBooks.setAdapter(this.listBooksAdapter);
		}
	}
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    // Other request codes and cancelled results change nothing.
	    if (requestCode == ACTION_VIEW_A_WEBBOOK && resultCode == RESULT_OK)
	    {
	    	actionDone=true;
	    	this.Reload();
	    }
	}
	
}

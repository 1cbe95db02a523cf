/*
 * Lists books similar to a given ISBN, fetched from Amazon, and opens a detail screen for the book
 * the user taps. PrepareTask checks connectivity and reads isbn and initialBookId from the intent.
 * The GetTask runnable fills webBooks through GetSuggestion, and AfterTask shows either the list
 * or a "none found" message. When the detail screen returns RESULT_OK, Reload is called, and the
 * GetReloadTask runnable refreshes each listed book's isInDB flag.
 */
package zaltario.common.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.WebBookAdapter;
import zaltario.common.amazon.AmazonRequest;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;
import zaltario.common.entity.WebBook;

public class GetSuggestionListActivity extends AsyncTaskActivity 
{
	Intent callingIntent;
	boolean actionDone;
	
	Book initialBook;
	String isbn;
	/**
	 * Stays 0 when the intent has no initialBookId; it is passed on to ViewWebBookActivity with
	 * each opened book.
	 */
	long initialBookId;
	protected ArrayList<WebBook> webBooks;
	ListView listBooks;
	TextView noBooks;
	private static final int ACTION_VIEW_A_WEBBOOK=1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_booksbyauthors);
		
		listBooks=(ListView) findViewById(R.id.booksByAuthors_list);
	
		noBooks=(TextView) findViewById(R.id.booksByAuthors_noBooks);
		
		listBooks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3)
			{
				if(v!=null && v.getTag()!=null)
				{
					WebBook selected=(WebBook)v.getTag();
					Intent viewWebBook=new Intent(getApplicationContext(), ViewWebBookActivity.class);
					// The detail screen receives the book as JSON text; GetSuggestion builds jSon
					// for each Amazon record it keeps.
					viewWebBook.putExtra("webBook", selected.jSon);
					viewWebBook.putExtra("initialBookId", initialBookId);
					startActivityForResult(viewWebBook, ACTION_VIEW_A_WEBBOOK);				
				}				
			}
		});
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
	    BibliothequeApplication.sendHit("GetSuggestionListActivity");
	}

	@Override
	public Runnable GetTask() 
	{
		return new Runnable() {
	        @Override
	        public void run() 
	        {
	        	webBooks=GetSuggestion();
	        }
	    };
	}

	@Override
	public Runnable GetReloadTask()
	{
		return new Runnable() {
	        @Override
	        public void run() 
	        {
	        	if(webBooks!=null)
	    		{ 
	        		Utils.Debug("BooksByAuthors", "Reloading");
					for (WebBook  aWebBook: webBooks)
					{
						aWebBook.isInDB=WebBook.setIsInDB(getApplicationContext(), aWebBook);	
					} 					
	    		}
	        }
	    };
	}

	@Override
	public boolean PrepareTask() 
	{ 
		// With no connection, the extras are not read and false is returned.
		boolean rightToAccess=Utils.IsConnected(this,true);
		if(rightToAccess)
		{
			callingIntent =getIntent();
			if (callingIntent.getExtras() != null)
			{ 
				if(callingIntent.getExtras().containsKey("isbn"))
					isbn=callingIntent.getExtras().getString("isbn");
				
				if(callingIntent.getExtras().containsKey("initialBookId"))
					initialBookId=callingIntent.getExtras().getLong("initialBookId");
				
				initialBook=new Book(getApplicationContext(), initialBookId);						
			}
		}
		return rightToAccess;
	}

	@Override
	public void AfterTask() 
	{
		// webBooks must have been set by the GetTask runnable; GetSuggestion returns an empty list
		// rather than null when nothing qualifies.
		if(webBooks.size() ==0)
		{
			noBooks.setText(getString(R.string.aucun_livre_similaire_trouve));
			noBooks.setVisibility(View.VISIBLE);			
		}
		else
		{
			noBooks.setVisibility(View.GONE);
			WebBookAdapter listBooksAdapter =new WebBookAdapter(this, R.layout.webbook_item, webBooks);
			listBooks.setAdapter(listBooksAdapter);			
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==ACTION_VIEW_A_WEBBOOK && resultCode == RESULT_OK)
		{
			actionDone=true;
			Reload();
		}
	}
	
	private ArrayList<WebBook> GetSuggestion() 
	{
		ArrayList<WebBook> resultList =new ArrayList<WebBook>();
		WebBook withDetails;
		// This local list shadows the webBooks field, so the result reaches the field only through
		// the return value that GetTask assigns.
		ArrayList<WebBook> webBooks =new ArrayList<WebBook>();
		// The ISBN is first turned into an ASIN, and suggestions are then requested for that ASIN.
		// Each suggestion is fetched again by its webId to get full details.
		String currentBookASIN=AmazonRequest.GetASINFromISBN(getApplicationContext(), isbn);
		webBooks=AmazonRequest.GetSuggestion(getApplicationContext(), currentBookASIN);
		if(webBooks!=null)
		{
			for (WebBook aWebBook : webBooks)
			{
				withDetails=AmazonRequest.GetWebBookFromASIN(getApplicationContext(), aWebBook.webId);
				if(withDetails!=null)
				{
					withDetails.isInDB=WebBook.setIsInDB(getApplicationContext(), withDetails);
					// Books already in the database are left out, and any other value keeps the book.
					if(withDetails.isInDB!=WebBook.IsInDB.YES)
					{
						// A book from GetFromISBN is preferred when the detailed record has a
						// non-empty ISBN and that lookup returns something; otherwise the Amazon
						// record is kept, with JSON built for it.
						WebBook aGoogleWebBook=null;
						if(withDetails.isbn!=null && withDetails.isbn.length()>0)
							aGoogleWebBook=WebBook.GetFromISBN(getApplicationContext(), withDetails.isbn);
						
						if(aGoogleWebBook!=null)
						{
							resultList.add(aGoogleWebBook);
						}
						else
						{
							withDetails.jSon=WebBook.BuildJSON(getApplicationContext(),  withDetails);
							resultList.add(withDetails);
						}
					}				
				}
			}			
		}

		return resultList;
	}
}

/*
 * Fills in details for stored books that have an ISBN but no real title, by looking each ISBN up
 * on a background thread. onCreate reuses the editor layout with a new heading, selects the books
 * to treat, and enables the button only when books exist and a connection is up. The button either
 * starts the worker plus a Handler loop that copies the shared trace into the message box every
 * 300 ms, or clears continueUpdateTrace, the volatile flag both of them poll. For each lookup with
 * a title, the result takes over the stored book's id and ISBN and is saved.
 */
package zaltario.common.UI.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.DbQuery;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;

public class BookGetFromISBNActivity extends CommonActivity {
	TextView messageBox;
	Button btnLaunch; 
	long waitTime = 2000; //wait 2 sec between each retrieve 
	/**
	 * Shared between the UI thread and the worker; volatile so a stop request and the final clear
	 * are seen across threads.
	 */
	volatile boolean continueUpdateTrace = false;
	ArrayList<Book> books;
	
	private Handler mHandler ;
	private volatile String trace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_book_geteditor );
		
		TextView tvTitle = (TextView) findViewById(R.id.getEditor_title);
		tvTitle.setText(R.string.recuperation_par_isbn);
		messageBox =(TextView) findViewById(R.id.getEditor_message);
		
		btnLaunch = (Button) findViewById(R.id.getEditor_btn);
		btnLaunch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!continueUpdateTrace) {
					// The trace starts from the current message, so the count line stays at the
					// top of the log.
					trace = messageBox.getText().toString();
					btnLaunch.setText(R.string.arreter_la_recuperation);
					continueUpdateTrace = true;
			        // Created on the UI thread inside the click handler, so every updateUI post
			        // from the worker runs there.
			        mHandler = new Handler();
			        mHandler.post(updateUI);
			        
					Thread runGetCover = new Thread(launchGetEditor);
					runGetCover.start();
	
				}
				else {
					// The button stays disabled until the worker ends, so no second worker can start
					// beside it.
					continueUpdateTrace = false;
					btnLaunch.setText(R.string.lancer_la_recuperation);
					btnLaunch.setEnabled(false);
				}
			}
		});

		// Selects books with a non-empty ISBN whose title is empty, null, or equal to the
		// a_definir string from the same resources.
		String whereQuery = " (Isbn != '' AND Isbn is not null ) AND "+
							"\t(Title = '' or Title is null or Title= '"+getString(R.string.a_definir) +"')";
	
		books = Book.GetByFilterOptimise(this, whereQuery, null, true);
		if (books == null || books.size() == 0) {
			messageBox.setText(R.string.aucun_livre_a_traiter);
			btnLaunch.setEnabled(false);
		}
		else {
			messageBox.setText(books.size()+" "+getString(R.string.x_livres_peuvent_etre_renseignes));
			btnLaunch.setEnabled(true);
		}

		// Checked last, so the connection message replaces the count and the button stays
		// disabled.
		if (!Utils.IsConnected(this,false)) {
			messageBox.setText(getString(R.string.une_connexion_internet_est_necessaire));
			btnLaunch.setEnabled(false);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// A running worker stops before its next book, and the refresh loop ends with it.
		continueUpdateTrace = false;
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("BookGetFromISBNActivity");
	}
	
	private Runnable launchGetEditor = new Runnable() {
		
		public void  run() {
			launchBookRetrieveFromISBN();
		}
	};
	private Runnable updateUI = new Runnable() {
		
		public void  run() {
			messageBox.setText(trace);
			// The loop reschedules itself only while the flag is set; the worker's last post, made
			// after clearing it, shows the final text once.
			if (continueUpdateTrace){
				//Reschedule the next refresh in 300 ms
		         mHandler.postDelayed(this, 300);
			}
		}
	};
	
	private void launchBookRetrieveFromISBN() {
		int cpt=0;
		SQLiteDatabase dbW = DbQuery.GetDbW(this);
		for (Book aBook : books) {
			cpt++;
			// A stop is noticed only here, before the next book, so the current lookup and its
			// pause still finish.
			if (!continueUpdateTrace) {
				trace += "\n\nStop...";
				mHandler.post(updateUI);
				break;
			}
			if (aBook.isbn!=null && aBook.isbn.length()>0 ) {
				
				// cpt also counts books skipped for a missing ISBN, so the number shown is the
				// list position.
				trace += "\n"+ cpt +". isbn : "+aBook.isbn;
				
				Book retrievedBook = Book.getFromIsbn(aBook.isbn, this);
				
				// A lookup counts as found only when it returns a book with a title.
				if (retrievedBook!=null && retrievedBook.title!=null ) {
					trace += "..."+retrievedBook.title+"...ok";
					// The stored book's id and the exact ISBN searched are copied onto the lookup
					// result before it is saved.
					retrievedBook.id = aBook.id;
					retrievedBook.isbn = aBook.isbn;
					retrievedBook.Save(this);
				}
				else {
					trace += "..."+getString(R.string.pas_trouve);
				}
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					// An interrupted pause is printed and the loop goes on to the next book.
					e.printStackTrace();
				}
			}
		}
		dbW.close();

		// A last refresh shows the final line, even when the refresh loop has already ended.
		trace += "\n\n"+ getString(R.string.termine);
		continueUpdateTrace = false;
		mHandler.post(updateUI);
		
		// The list is not read again, so the button is hidden after every run, stopped or
		// finished.
		this.runOnUiThread(new Runnable() {
		     // Runs on the UI thread because view changes are not allowed from the worker; the
		     // list is not read again after a run.
		     public void run() {
		    	 btnLaunch.setVisibility(View.INVISIBLE);
		    }
		});
	}
}

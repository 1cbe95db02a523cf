/*
 * Looks up cover images by ISBN for stored books on a background thread and writes every cover
 * path found to the database. setMessageAndLaunchButton selects the books without a usable cover,
 * or passes a null filter when the force box is checked, and enables the button only when books
 * exist and a connection is up. The button either starts the worker and a Handler loop that copies
 * the shared trace text into the message box every 300 ms, or clears continueUpdateTrace, the
 * volatile flag that both the worker and that loop poll. The worker hides the controls when it
 * ends.
 */
package zaltario.common.UI.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.DbItem;
import zaltario.common.entity.Book;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;

public class BookGetCoverActivity extends CommonActivity {
	TextView messageBox;
	Button btnLaunch; 
	CheckBox forceIt;
	/**
	 * Pause in milliseconds after each book that has an ISBN; books without one cause no pause.
	 */
	long waitTime = 2000;
	/**
	 * Written by the UI thread and read by the worker, and the reverse at the end of a run;
	 * volatile so each thread sees the other's writes.
	 */
	volatile boolean continueUpdateTrace = false;
	ArrayList<Book> books;
	CoverManager coverManager;
	private Handler mHandler ;
	/**
	 * Built up by the worker and displayed by updateUI on the UI thread.
	 */
	private volatile String trace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_book_getcover );
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		coverManager = new CoverManager(this);
		messageBox =(TextView) findViewById(R.id.getCover_message);
		
		
		
		btnLaunch = (Button) findViewById(R.id.getCover_btn);
		btnLaunch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!continueUpdateTrace) {
					// The trace starts from the current message, so the book-count line stays at
					// the top of the log.
					trace = messageBox.getText().toString();
					btnLaunch.setText(R.string.arreter_la_recuperation);
					continueUpdateTrace = true;
			        // Created inside a click handler on the UI thread, so updateUI runs there even
			        // when the worker posts it.
			        mHandler = new Handler();
			        mHandler.post(updateUI);
			        
					// The worker walks the books list from the latest setMessageAndLaunchButton
					// call.
					Thread runGetCover = new Thread(launchGetCover);
					runGetCover.start();
	
				}
				else {
					// The current lookup and its pause still finish, because the worker checks the
					// flag only before each book. The button stays disabled until the worker ends, so
					// no second worker can start beside it.
					continueUpdateTrace = false;
					btnLaunch.setText(R.string.lancer_la_recuperation);
					btnLaunch.setEnabled(false);
				}
			}
		});

		forceIt = (CheckBox) findViewById(R.id.getCover_force);
		forceIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle reloads the list and its count with the new filter.
				setMessageAndLaunchButton();
			}
		});

		setMessageAndLaunchButton();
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
		BibliothequeApplication.sendHit("BookGetCoverActivity");
	}

	@Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	      case android.R.id.home:
	         finish();
	         break;
	   }
	   // Returns true for every item, handled or not.
	   return true;
	}
	
	private void setMessageAndLaunchButton() {
		String whereQuery = null;
		if (!forceIt.isChecked()) {
			// Without force, books whose CoverPath is the not-available placeholder, empty or null
			// are selected.
			whereQuery = " CoverPath = '"+CoverManager.GetNotAvalaibleCoverPath()+"' or CoverPath='' or CoverPath is null";
		}
		books = Book.GetByFilterOptimise(this, whereQuery, null, true);
		if (books == null || books.size() == 0) {
			messageBox.setText(R.string.tous_les_livres_ont_leurs_couvertures);
			btnLaunch.setEnabled(false);
		}
		else {
			messageBox.setText(books.size()+" "+getString(R.string.x_livres_nont_pas_de_couverture));
			btnLaunch.setEnabled(true);
		}

		// The connection check runs last, so its message replaces the count and the button stays
		// disabled even when books exist.
		if (!Utils.IsConnected(this,false)) {
			messageBox.setText(getString(R.string.une_connexion_internet_est_necessaire));
			btnLaunch.setEnabled(false);
		}
		
	}
	private Runnable launchGetCover = new Runnable() {
		
		public void  run() {
			launchBookCoverRetrieve();
		}
	};
	private Runnable updateUI = new Runnable() {
		
		public void  run() {
			messageBox.setText(trace);
			if (continueUpdateTrace){
				//Reschedule the next refresh in 300 ms
		         mHandler.postDelayed(this, 300);
			}
		}
	};
	
	
	private void launchBookCoverRetrieve() {
		int cpt=0;
		// One write connection serves the whole run and is closed after the loop.
		SQLiteDatabase dbW = DbItem.getDbForWrite(this);
		for (Book aBook : books) {
			cpt++;
			// The flag is checked before each book, so a stop takes effect at the next book, not
			// in the middle of a lookup.
			if (!continueUpdateTrace) {
				trace += "\n\nStop...";
		        mHandler.post(updateUI);
				break;
			}
			// cpt has already counted skipped books, so trace numbers are list positions: if book
			// 1 has no ISBN and book 2 does, the log shows "2.title".
			if (aBook.isbn!=null && aBook.isbn.length()>0 ) {
				
				trace += "\n"+ cpt +"."+aBook.title;
				
				aBook.CoverPath = Book.getCoverPath(aBook.isbn,this.getApplicationContext());
				
				// Only a real path is stored; null or the placeholder leaves the row unchanged and
				// logs the not-found text.
				if (aBook.CoverPath!=null && !aBook.CoverPath.equals(CoverManager.GetNotAvalaibleCoverPath())) {
					String query = "Update book set CoverPath=? where Book.id=?";
					Utils.Debug("COVER",query);
					dbW.execSQL(query, new Object[] { aBook.CoverPath, aBook.id });
					trace += "...ok";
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
		
		// Views may only be changed on the UI thread, and this code runs on the worker.
		this.runOnUiThread(new Runnable() {
		     public void run() {
		    	 disableUI();
		    }
		});
	}
	
	/**
	 * Both controls are hidden after a run, so the list is not offered again in this screen.
	 */
	private void disableUI() {
		btnLaunch.setVisibility(View.INVISIBLE);
		forceIt.setVisibility(View.INVISIBLE);
	}
}

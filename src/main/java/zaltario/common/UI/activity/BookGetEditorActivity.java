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
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;

/**
 * Fills the publisher and publishedDate of listed books from an ISBN lookup, on a worker thread
 * with a trace display.
 */
public class BookGetEditorActivity extends CommonActivity {
	TextView messageBox;
	Button btnLaunch; 
	long waitTime = 2000;
	volatile boolean continueUpdateTrace = false;
	ArrayList<Book> books;
	CoverManager coverManager;
	private Handler mHandler ;
	private volatile String trace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_book_geteditor );
		
		messageBox =(TextView) findViewById(R.id.getEditor_message);
		
		btnLaunch = (Button) findViewById(R.id.getEditor_btn);
		btnLaunch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!continueUpdateTrace) {
					// The trace starts from the current message, so the count stays above the
					// progress lines.
					trace = messageBox.getText().toString();
					btnLaunch.setText(R.string.arreter_la_recuperation);
					continueUpdateTrace = true;
			        mHandler = new Handler();
			        mHandler.post(updateUI);
			        
					Thread runGetCover = new Thread(launchGetEditor);
					runGetCover.start();
	
				}
				else {
					// The worker notices this only before its next book, so the current lookup and
					// pause still finish. The button stays disabled until the worker ends, so no
					// second worker can start beside it.
					continueUpdateTrace = false;
					btnLaunch.setText(R.string.lancer_la_recuperation);
					btnLaunch.setEnabled(false);
				}
			}
		});

		// A book is listed only when both publisher and publishedDate are empty or null. A book
		// with either one set is left out.
		String whereQuery = " (publisher = '' or publisher is null ) AND (publishedDate = '' or publishedDate is null )";
	
		books = Book.GetByFilterOptimise(this, whereQuery, null, true);
		if (books == null || books.size() == 0) {
			messageBox.setText(R.string.tous_les_livres_ont_des_donnees_editor);
			btnLaunch.setEnabled(false);
		}
		else {
			messageBox.setText(books.size()+" "+getString(R.string.x_livres_nont_pas_de_donnes_editeur));
			btnLaunch.setEnabled(true);
		}

		// Checked last, so the offline message replaces the count.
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
		BibliothequeApplication.sendHit("BookGetEditorActivity");
	}
	
	private Runnable launchGetEditor = new Runnable() {
		
		public void  run() {
			launchBookEdiotorRetrieve();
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
	
	private void launchBookEdiotorRetrieve() {
		int cpt=0;
		SQLiteDatabase dbW = DbQuery.GetDbW(this);
		for (Book aBook : books) {
			cpt++;
			if (!continueUpdateTrace) {
				trace += "\n\nStop...";
				mHandler.post(updateUI);
				break;
			}
			// Books without an ISBN get no lookup and no pause, but cpt still counts them.
			if (aBook.isbn!=null && aBook.isbn.length()>0 ) {
				
				trace += "\n"+ cpt +"."+aBook.title;
				
				Book retrievedBook = Book.getFromIsbn(aBook.isbn, this);
				
				if (retrievedBook!=null && retrievedBook.title!=null ) {
					trace += "...ok";
					// Whenever the lookup returns a book, both columns are overwritten with its
					// values.
					String queryUpdate= "Update Book set" +
									  " publisher ='"+    Utils.PrepareForSQL(retrievedBook.publisher)+
									  "', publishedDate ='" + Utils.PrepareForSQL(retrievedBook.publishedDate)+
									  "'" +
									  "  Where Book.id = "+aBook.id;
					Utils.Debug("GetEDitor",queryUpdate);
					dbW.execSQL(queryUpdate);
				}
				else {
					trace += "..."+getString(R.string.pas_trouve);
				}
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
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
		     public void run() {
		    	 btnLaunch.setVisibility(View.INVISIBLE);
		    }
		});
	}
}

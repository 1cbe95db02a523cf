/*
 * Lets the user pick an image file and returns its path to the caller. The images come either from
 * the local image folder or from a list of URLs passed in the intent. onCreate reads the extras,
 * wires the "only unused" checkbox, and starts the Loader, and each change of the checkbox starts
 * the Loader again. The Loader fills imagesPath off the UI thread, then builds the adapter and the
 * click handler. A click stores the row's tag in selectedImagePath, and finish() hands it back in
 * the result intent.
 */
package zaltario.common.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.ImageArrayAdapter;
import zaltario.common.database.DbQuery;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;
import zaltario.common.imageLoader.ImageFetcher;

public class GetImageBrowserActivity extends CommonActivity
{
	ArrayList<String> imagesPath;
	Intent callingIntent;
	private Book currentBook;
	ListView imageList;
	CheckBox showOnlyUnused;
	/**
	 * Set when the intent carries imagesUrl; the Loader then keeps that list as it is, and the
	 * adapter is told to fetch from URLs.
	 */
	private boolean imagesFromUrlMode=false;
	private String selectedImagePath=null;
	/**
	 * Stays false until the first load completes, so taps on rows before then are ignored.
	 */
	private boolean canSelect=false;
	private boolean showOnlyUnusedCovers=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_image_browse);
		
		callingIntent =getIntent();
		
		if(callingIntent.getExtras() !=null)
		{
			if(callingIntent.hasExtra("bookId"))
			{
				// With bookId present, the book is loaded so that its title can be shown and its
				// ISBN can be used to bring a matching image to the top; -1 is used when the extra
				// has no long value.
				currentBook =new Book(this, callingIntent.getLongExtra("bookId", -1));
			}		
		}
		if(callingIntent.getExtras() !=null)
		{
			if(callingIntent.hasExtra("imagesUrl"))
			{
				imagesFromUrlMode=true;
				imagesPath =callingIntent.getStringArrayListExtra("imagesUrl");
			}		
		} 
		
		TextView bookTitle=(TextView) findViewById(R.id.image_browse_bookTitle); 
		if(currentBook !=null)
			bookTitle.setText(currentBook.title); 
		
		TextView bookInfo=(TextView) findViewById(R.id.image_browse_book); 
		if(currentBook !=null)
			bookInfo.setText(bookInfo.getText());
		
		showOnlyUnused=(CheckBox) findViewById(R.id.image_browse_onlyUnused); 
		showOnlyUnused.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	launchLoader();              
            }
        });
		
		TextView help=(TextView) findViewById(R.id.image_browse_helpPath); 
		help.setText(getString(R.string.les_images_sont_issues_du_dossier)+Utils.getImagePath());
		
		launchLoader();
	}
	
	private void launchLoader() 
	{
		// The checkbox state is copied into a field before the task starts, because doInBackground
		// reads showOnlyUnusedCovers and not the view.
		showOnlyUnusedCovers=showOnlyUnused.isChecked();
		Loader loader=new Loader(this);
		loader.execute();	
	}

	//return result
	@Override
	public void finish() 
	{
		// The result code is always RESULT_OK, so the caller can tell a pick from a plain exit
		// only by whether SelectedImagePath is present.
		if(selectedImagePath !=null)
			callingIntent.putExtra("SelectedImagePath", selectedImagePath);	
		setResult(RESULT_OK,callingIntent);
		super.finish();
	}
	private class Loader extends AsyncTask<Void, Void, Void> 
	{
		Activity caller;
		ProgressDialog pleaseWait;
		
		public Loader(Activity activity)
		{ 
			caller=activity;
		}

		 @Override
		 protected void onPostExecute(Void params)
		 {
			 imageList=(ListView) findViewById(R.id.image_browse_listView);
			 ImageArrayAdapter adapter=new  ImageArrayAdapter(getApplicationContext(), R.layout.layout_image_browse, imagesPath);
			 Display display = getWindowManager().getDefaultDisplay();
			 int width = display.getWidth(); 
			 
			 // Thumbnails are sized to half the screen width, e.g. 360 on a display 720 pixels
			 // wide.
			 ImageFetcher mImageFetcher=new ImageFetcher(GetImageBrowserActivity.this, width/2);

			 adapter.getFromUrlMode=imagesFromUrlMode;
			 adapter.mImageFetcher=mImageFetcher;
			 imageList.setAdapter(adapter);
			 
			 imageList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			 {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					if(canSelect)
					{
						// The path is read from the tapped row's tag, so the adapter's row views
						// must carry their path as the tag.
						selectedImagePath =(String) view.getTag();
						finish();
					}
				} 
			});
			 
			 
			 pleaseWait.dismiss();
			 canSelect=true;
		}

		@Override
		protected void onPreExecute()
		{
			pleaseWait =new ProgressDialog(caller);
			pleaseWait.setTitle(getString(R.string.veuillez_patienter));
			pleaseWait.setMessage(getString(R.string.chargement));
			pleaseWait.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if(!imagesFromUrlMode)
			{
				String[] tmpImagePath = Utils.getImageList();
				imagesPath=new ArrayList<String>();
				String maybeHim=null;
				
				ArrayList<String> alreadyUsedImagePath=new ArrayList<String>();
				// Every CoverPath stored in Book is collected here, and the loop below drops any
				// image whose path equals one of them exactly.
				if(showOnlyUnusedCovers)
				{
					SQLiteDatabase db=DbQuery.GetDbR(getApplicationContext());
					Cursor c=db.rawQuery("Select CoverPath from Book order by CoverPath", null);
					c.moveToFirst();
					while(!c.isAfterLast())
					{ 
						alreadyUsedImagePath.add(c.getString(0));
						c.moveToNext();					
					}
					c.close();
					db.close();				
				}

				if(tmpImagePath!=null)
				{
					for(int i=0;i<tmpImagePath.length;i++)
					{
						if(tmpImagePath!=null && !(alreadyUsedImagePath.contains(tmpImagePath[i])))
						{
							imagesPath.add(tmpImagePath[i]);	

							// A file whose path contains the current book's ISBN is remembered; if
							// several match, the last one wins.
							if(currentBook!=null && currentBook.isbn!=null && tmpImagePath[i].contains(currentBook.isbn))
							{
								maybeHim =tmpImagePath[i];
							}
						} 
					}			
				}

				if(maybeHim !=null)
				{
					// The match is inserted at index 0 so that it shows as the first row.
					imagesPath.add(0,maybeHim);
				}
			}
			return null;
		}
	}
}

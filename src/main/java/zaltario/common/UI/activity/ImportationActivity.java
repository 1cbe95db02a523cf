/*
 * Imports books from a file in external storage in two steps. First, BooksImport.PrepareImport
 * parses the chosen file, and a dialog shows how many books were found, along with any
 * observations. Only when the user presses OK does ExecuteImport save them on a background thread.
 * The importer field links the two steps, so ExecuteImport runs on the same instance that prepared
 * the data. Afterwards a report can be sent through a share chooser, and the activity finishes
 * with RESULT_OK once an import was confirmed.
 */
package zaltario.common.UI.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Book;
import zaltario.common.entity.BooksImport;
import zaltario.common.entity.ImportResult;
import zaltario.common.entity.Utils;
import zaltario.common.factory.CommonActivity;

public class ImportationActivity extends CommonActivity 
{
	/**
	 * Set by the save thread once the user has confirmed the import, even when the file held no
	 * books; finish and the options menu both report it.
	 */
	boolean actionDone =false;
	private Intent callingIntent;
	private BooksImport importer;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_import);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(getString(R.string.importer));
		
		TextView guideRep=(TextView) findViewById(R.id.import_guiderepertoire);
		guideRep.setText(getString(R.string.repertoire_fichier_import) +" : " +Utils.GetExternalStorageDirectory().toString());
 
		EditText importName=(EditText) findViewById(R.id.import_importname);
		Date now=new Date();
		SimpleDateFormat df =new SimpleDateFormat("yyy-MM-dd");
		// The suggested name is the app name with spaces turned into underscores, followed by the
		// current date.
		importName.setText(getString(R.string.app_name).replace(" ","_")+df.format(now));
		
		// The spinner lists whatever Utils.getFileList returns, so only files found there can be
		// chosen.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.listitem_basic, getFiles());

		Spinner importFilename=(Spinner) findViewById(R.id.import_importfile);
		importFilename.setAdapter(spinnerAdapter);
		
		Button launch=(Button) findViewById(R.id.import_launch);
		launch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				prepareImportFile();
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
	    BibliothequeApplication.sendHit("ImportationActivity"); 
	}

	//return result
	@Override
	public void finish() 
	{
		int result=RESULT_CANCELED;
		// RESULT_CANCELED is returned unless an import was confirmed.
		if(actionDone)result=RESULT_OK;
		setResult(result,callingIntent);
		super.finish();
	}

	private String[] getFiles() 
	{
		return Utils.getFileList();
	}

	private void prepareImportFile() 
	{
		EditText importName=(EditText) findViewById(R.id.import_importname);
		Spinner importFilename=(Spinner) findViewById(R.id.import_importfile);
		CheckBox importSendByMail=(CheckBox) findViewById(R.id.import_sendbymail);
		CheckBox doNotImportDouble=(CheckBox) findViewById(R.id.import_noDoublons);
		
		// The checks run in order: an empty name stops first, then a missing or empty file
		// selection; the import starts only when both pass.
		if(importName.getText().length() ==0)
		{
			Toast.makeText(this, getString(R.string.veuillez_indiquer_un_nom_pour_importation),Toast.LENGTH_LONG).show();
		}
		else if(importFilename.getSelectedItem()==null || importFilename.getSelectedItem().toString().length() ==0)
		{
			Toast.makeText(this, getString(R.string.veuillez_indiquer_un_nom_pour_fichier_importation),Toast.LENGTH_LONG).show();
		}
		else
			importData(importName.getText().toString(),  importFilename.getSelectedItem().toString(),importSendByMail.isChecked(),doNotImportDouble.isChecked());		
	}
	
	private void importData(String name, String filename, final boolean sendResultByMail, final boolean avoidDouble)
	{ 
		Toast.makeText(this, getString(R.string.lancer_importation)+"...",Toast.LENGTH_SHORT).show();
		importer  =new BooksImport();
		// Parsing runs on the UI thread before the dialog appears. avoidDouble is passed to
		// PrepareImport and later also decides whether the duplicate count is reported.
		final ImportResult result = importer.PrepareImport(this, filename, name, avoidDouble, false, false);
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		int nbBooksImported=0;
		// The count falls back to 0 when preparation returns nothing, so a null result shows 0
		// books and no observations.
		if(result !=null && result.books !=null)
		{
			nbBooksImported=result.books.size();
		}
		
		String display =getString(R.string.nombre_livre_importes)+nbBooksImported;
		if(result !=null && result.observations !=null && result.observations.size() >0)
		{
			for (int i = 0; i < result.observations.size(); i++)
			{
				// Each observation is appended on its own line under the count, e.g. two
				// observations give a three-line message.
				display+=System.getProperty("line.separator")+result.observations.get(i);
			}
		}
		
	    alertbox.setMessage(display);
	    alertbox.setCancelable(true);
		alertbox.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() 
		{
		    // Cancel only closes the dialog; nothing is saved and actionDone stays false.
		    public void onClick(DialogInterface arg0, int arg1){}
		});
	    alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int which)
	    	{
	    		if(result !=null)
	    		{
	    			saveImportedBook(result, sendResultByMail, avoidDouble);
	    		}
	    	}
		}); 
	    alertbox.show();
	}

	private void saveImportedBook(final ImportResult result, final boolean sendByMail, final boolean avoidDouble) 
	{
	    // The indeterminate progress dialog stays up while the thread saves, and it is dismissed
	    // before the result is handled.
	    mProgressDialog = ProgressDialog.show(this, getString(R.string.veuillez_patienter),getString(R.string.les_donnees_sont_en_cours_importation),true);
 	    new Thread(new Runnable() 
	    {
            public void run() 
            {
     	    	// ExecuteImport is skipped when there are no books. The number it returns is added
     	    	// to detailsObservations only when duplicates were to be avoided.
     	    	if(result.books !=null && result.books.size() >0)
    	    	{
    	    		int doublons = importer.ExecuteImport(getApplicationContext());
    	    		
    	    		if(avoidDouble)
    	    			result.detailsObservations.add(getString(R.string.nombre_doublons_trouves)+doublons);
    	    	}

    			mProgressDialog.dismiss();
    			actionDone =true;
    			// prepareToFinish starts an activity and finishes this one, so it is posted back
    			// to the UI thread.
    			runOnUiThread(new Runnable()
    			{
    				public void run()
    				{
    					prepareToFinish(result,sendByMail);
    				}
    			});
	    	}
    }).start();
	}

	private int seekandSave(ImportResult result, boolean avoidDouble)
	{
		int savedDoublons=-1;
		if(avoidDouble)
		{
			savedDoublons=0;
			ArrayList<Book> allBook=Book.GetByFilterOptimise(getApplicationContext(), null, null,true);
			for (Book aNewBook : result.books)
			{
				if(!allBook.contains(aNewBook))
				{
					aNewBook.Save(getApplicationContext());
				}
				else
					savedDoublons++;
			}
		}
		else
		{ 
			for (Book aNewBook : result.books)
			{
				aNewBook.Save(getApplicationContext());
			} 
		}

		return savedDoublons;
	}

	private void prepareToFinish(final ImportResult result, boolean sendByMail) 
	{
		if(sendByMail)
		{
			// The report starts with a title and a blank line, then gives the import name and the
			// file name. Then comes every detail observation, each followed by a dashed separator;
			// with no observations, the report says that all lines were imported.
			String message=getString(R.string.rapport_d_importation)+System.getProperty("line.separator")+System.getProperty("line.separator");
			if(result !=null && result.detailsObservations!=null)
			{
				message+=getString(R.string.nom_de_import) + " : "+result.importName+System.getProperty("line.separator")+System.getProperty("line.separator");
				message+=getString(R.string.nom_de_fichier_import) + " : "+result.importFilename+System.getProperty("line.separator")+System.getProperty("line.separator")+System.getProperty("line.separator");
				for (int i = 0; i < result.detailsObservations.size(); i++)
				{
					message+=result.detailsObservations.get(i)+System.getProperty("line.separator")+"--------------------------------------------"+System.getProperty("line.separator");
				}
				if(result.detailsObservations.size()  ==0)
				{
					message+=getString(R.string.toutes_les_lignes_ont_ete_importees);
				}
			}
			
			Intent envoiMail = new Intent(Intent.ACTION_SEND);
			if (envoiMail != null)
			{
				envoiMail.setType("text/html");
				envoiMail.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.rapport_d_importation));
				envoiMail.putExtra(android.content.Intent.EXTRA_TEXT, message);
				try 
				{
					// The chooser offers any app that accepts ACTION_SEND; if none is found, a
					// toast says so and the activity still finishes.
					startActivity(Intent.createChooser(envoiMail, getString(R.string.choisir_une_application))); 
				}
				catch(ActivityNotFoundException ne)
				{
					Toast.makeText(this, getString(R.string.aucune_application_trouvee_pour_envoi_mail),Toast.LENGTH_LONG).show();
				}
			}

		}
		// Runs whether or not a report was sent, returning the result to the caller.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        	finish();
	    		// Both branches return actionDone, so the menu event counts as handled only after
	    		// a confirmed import; the home button also finishes the activity.
	    		return actionDone;
	        default:
	    		return actionDone;
	    }
	}
}

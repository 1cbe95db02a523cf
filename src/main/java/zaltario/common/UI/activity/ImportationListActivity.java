/*
 * Lists every stored Importation and lets a long press delete the books it brought in, after a
 * confirmation dialog. prepareForDeletion deletes on OK and then calls prepareList again to refill
 * the list. A confirmed deletion sets actionDone, which finish turns into RESULT_OK, so the caller
 * learns whether any books were removed.
 */
package zaltario.common.UI.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.ImportationArrayAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Book;
import zaltario.common.entity.Importation;
import zaltario.common.factory.CommonActivity;

public class ImportationListActivity extends CommonActivity {

	Intent callingIntent;
	/**
	 * Stays false until a deletion is confirmed; finish reports RESULT_OK only when it is true and
	 * RESULT_CANCELED otherwise.
	 */
	boolean actionDone = false;
	
	AdapterView.OnItemLongClickListener listLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows without a tag are ignored; the tag is expected to hold the Importation, as the
			// cast below assumes.
			if (view != null && view.getTag() != null)
			{
				Importation anImport = (Importation) view.getTag();
				prepareForDeletion(anImport);
			}
			// Returns true even when nothing was done, so the long press is consumed and no
			// ordinary click follows it.
			return true;
		}

	};


	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		callingIntent = getIntent();

		setContentView(R.layout.layout_import_list);
		
		
		ListView list = (ListView) findViewById(R.id.importationLog_List);
		list.setOnItemLongClickListener(listLongClick);

		prepareList();
	}
	
	@Override
	public void finish() {
		if (actionDone)
		{
			setResult(RESULT_OK);
		}
		else{
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("ImportationListActivity");


	}



	private void prepareList()
	{
		ArrayList<Importation> listImportation = Importation.GetAll(this); 

		ImportationArrayAdapter adapter = new ImportationArrayAdapter(this,R.layout.listitem_importation,listImportation);
		ListView list = (ListView) findViewById(R.id.importationLog_List);
		list.setAdapter(adapter);

	}

	
	public void prepareForDeletion(final Importation anImport)
	{
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		
		alertBox.setMessage(getString(R.string.voulez_vous_supprimer_les_livres_importes_par) + " " + anImport.Name);
		alertBox.setCancelable(true);

		alertBox.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}

		});
		
		alertBox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Book.deleteFromImportation(getApplicationContext(), anImport);
				actionDone = true;
				// Builds a new adapter from a fresh Importation.GetAll so the list reflects the
				// deletion.
				prepareList();
			}

		});
		
		alertBox.show();
	}
	
}

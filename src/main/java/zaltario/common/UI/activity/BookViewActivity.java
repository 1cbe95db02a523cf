/*
 * Shows one book, whose id comes from the "idBook" extra, in a BookViewFragment placed in the
 * detail container, and offers delete and edit actions in the toolbar menu. launchEditBook returns
 * here through onActivityResult, which sets actionDone on RESULT_OK. Back and the home button both
 * go through finishActivity, which reports RESULT_OK to the caller only after such a result. The
 * edit menu item instead finishes this activity and starts the editor without waiting for a
 * result.
 */
package zaltario.common.UI.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import zaltario.common.UI.fragment.BookViewFragment;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Book;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.factory.CommonActivity;
import zaltario.common.utilities.DialogHelper;

public class BookViewActivity extends CommonActivity
{
	protected boolean showCover;

	protected LinearLayout AdContainer;

	/**
	 * Stays -1 when the intent has no "idBook" extra, in which case no book is shown.
	 */
	public long currentBookId = -1;

	private Boolean actionDone = false;

	private Intent callingIntent;

	TextView amazonOfferSummary;
	private String amazonOffersUrl;
	Button getOnAmazon;

	protected LinearLayout amazonOfferLayout;

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override public void onStart()
	{
		super.onStart();
		BibliothequeApplication.sendHit("BookViewActivity");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean unLoadMe;
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_book_view);

		
		  // Setting up the toolbar
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
		
		unLoadMe = false;
		
		if (unLoadMe)
		{
			super.finish();
		}
		else
		{
			// Show the cover to the user?
			showCover = biblioTekSharePrefences.GetShowCover(this);

			// On traite l'intent pour determiner l'id du livre a visualiser
			callingIntent = getIntent();
			// Without extras, or without "idBook", no fragment is added and currentBookId stays
			// -1.
			if (callingIntent.getExtras() != null)
			{
				if (callingIntent.getExtras().containsKey("idBook"))
				{
					currentBookId = callingIntent.getExtras().getLong("idBook");
					showViewBook(currentBookId);
				}
			}
			
		}
		
	}

	private void launchEditBook()
	{
		Intent intent = new Intent(BookViewActivity.this, BookEditActivity.class);
		intent.putExtra("idBook", currentBookId);
		// onActivityResult does not check the request code. Any RESULT_OK marks actionDone.
		this.startActivityForResult(intent, Navigation.SHOW_EDITBOOK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			actionDone = true;
			// Rereads the id from the original intent, so currentBookId still points to the same
			// book after an edit.
			if (callingIntent.getExtras() != null)
			{
				if (callingIntent.getExtras().containsKey("idBook"))
				{
					currentBookId = callingIntent.getExtras().getLong("idBook");

				}
			}
		}

	}

	@Override
	public void onBackPressed()
	{
		finishActivity();
	}

	public void finishActivity()
	{
		// The calling intent is sent back as the result data.
		int result = (actionDone) ?
				RESULT_OK : RESULT_CANCELED;
		setResult(result, callingIntent);
		finish();
	}

	public void showViewBook(long idBook)
	{

		View fragment = findViewById(R.id.layout_bookView__detailFragment);
		// The fragment is added only if the layout contains the detail container, and its close
		// button is hidden.
		if (fragment != null)
		{
			fragment.setVisibility(View.VISIBLE);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			BookViewFragment viewBook = new BookViewFragment();
			viewBook.showCloseBtn(false);
			viewBook.setCurrentBook(getApplicationContext(), idBook);
			fragmentTransaction.replace(R.id.layout_bookView__detailFragment, viewBook);
			fragmentTransaction.commit();
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// The disabled item with id 0 is only a visual separator.
		menu.add(Navigation.MENU_ITEM_DELETE, Navigation.MENU_ITEM_DELETE, 0, "Delete").setIcon(R.drawable.ic_delete_white)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem sep = menu.add(0, 0, 0, "");
		sep.setIcon(R.drawable.separator);
		sep.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sep.setEnabled(false);

		menu.add(Navigation.MENU_ITEM_EDIT, Navigation.MENU_ITEM_EDIT, 1, "Edit").setIcon(R.drawable.ic_mode_edit_white)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The edit item finishes this view before starting the editor, so the editor does not
		// return here. Delete shows a confirmation dialog whose post-action closes this activity.
		// Home is listed after default, which a Java switch allows.
		switch (item.getItemId())
		{
		case (Navigation.MENU_ITEM_EDIT):
			Intent intent = new Intent(this, BookEditActivity.class);
			intent.putExtra("idBook", currentBookId);
			this.finish();
			startActivity(intent);
			break;
		case (Navigation.MENU_ITEM_DELETE):
			Book currentBook = new Book(this, currentBookId);
			//TODO : gérer cas ou on peut pas supprimer
			DialogHelper.getDeleteConfirmationAlertDialog(BookViewActivity.this,
					getString(R.string.supprimer),
					getString(R.string.voulez_vous_supprimer_le_livre),
					getString(R.string.oui),
					getString(R.string.non),
					currentBook, new DialogHelper.PostAction()
					{
							@Override public void execute()
							{
								BookViewActivity.this.finish();
							}
					}).show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		case (android.R.id.home):
			this.finishActivity();
			break;
		}
		return handled;
	}

	/**
	 * Turns a plain click into a long click on the same view.
	 */
	private final View.OnClickListener longClickSimulate = new View.OnClickListener()
	{

		@Override public void onClick(View v)
		{
			v.performLongClick();
		}
	};

}

/*
 * Drives the screen for creating or editing one book record, fed by an intent that carries either
 * a scanned ISBN, an existing book id, or nothing for a blank book. onCreate looks up the views
 * and then fills the form from currentBook through fillForm. Authors and subjects are edited as
 * AutoCompleteTextView rows whose tags link, through listOfInternalId, to the item ids used when
 * deleting them. Cover images come from the camera, a local browser, a URL download or web lookup,
 * and each path ends in refreshCoverView. save copies the form back into currentBook and stores
 * it, while finish routes every exit through an unsaved-changes check.
 */
package zaltario.common.UI.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import zaltario.common.UI.fragment.BookEditQuickActionFragment;
import zaltario.common.adapter.GotFlagSpinnerAdapter;
import zaltario.common.adapter.ReadFlagSpinnerAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.DbItem;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.IHelpView;
import zaltario.common.entity.IdNameItem;
import zaltario.common.entity.Subject;
import zaltario.common.entity.User;
import zaltario.common.entity.Utils;
import zaltario.common.entity.WebBook;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.factory.CommonActivity;
import zaltario.common.utilities.AsyncLoader;
import zaltario.common.utilities.BillingFeature;
import zaltario.common.utilities.HelpViewer;

/**
 * Besides its own views, the activity keeps currentBook as the model the form is compared against
 * and written into, and it implements IHelpView so the help viewer can find its help page.
 */
public class BookEditActivity extends CommonActivity implements IHelpView {
	/**
	 * Item id of the single options-menu entry; onOptionsItemSelected maps it to save().
	 */
	private static final int MENU_ITEM_SAVE = 0;
	
	/**
	 * Set once something has been written (save, cover deletion, photo taken); finishActivity then
	 * skips the unsaved-changes prompt and returns RESULT_OK.
	 */
	protected boolean actionDone=false;
	/**
	 * Forces hasChangedWithoutSaving to report a change, for example after a scan or after
	 * deleting an author or subject row.
	 */
	protected boolean needToSave =false;
	
	private Activity currentActivity;
	protected LinearLayout authorsLayout;
	protected LinearLayout subjectsLayout;
	protected LinearLayout dummyForFocus;
	
	protected Button save;
	protected EditText title;
	protected EditText isbn;
	protected AutoCompleteTextView user;
	protected AutoCompleteTextView publisher;
	protected AutoCompleteTextView serieValue;
	protected EditText serieOrder;
	protected EditText summary;
	protected EditText annotation;
	protected AutoCompleteTextView rangement;
	protected EditText publishedDate;
	protected EditText pretNom;
	protected TextView pretNomLabel;

	protected ImageView coverView;
	protected Spinner readFlagSpinner;
	protected Spinner gotFlagSpinner;
	protected ImageView addAuthor;
	protected ImageView addSubject;
	protected ImageView fromIsbn;
	protected ImageView btnGetCover;	
	protected ImageView btnTakePhoto;
	protected ImageView btnBrowsePhoto;
	protected ImageView btnDeleteCover;
	protected ImageView btnDeleteMultipleCover;
	protected TextView listEditedBooks;
	
	protected RatingBar note;
	
	protected Button takePhoto;
	protected CheckBox radioFormatPrinted;
	protected CheckBox radioFormatNumeric;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so the three
	 * values must stay distinct.
	 */
	protected int ACTION_TAKE_PHOTO = 1;
	protected int ACTION_IMAGE_BROWSE = 2;
	protected int ACTION_IMAGE_GETFROMWEB = 3;
	/**
	 * Saved and restored across recreation; set by onPhotoTaken and cleared when the camera
	 * returns without RESULT_OK.
	 */
	protected boolean photoTaken = false;
	/**
	 * Cover path the book had when the screen first opened; hasChangedWithoutSaving compares the
	 * current CoverPath with it to detect a new cover.
	 */
	protected String proxyBookCover="";
	
	/**
	 * Kept so finishActivity can hand the same intent back with setResult.
	 */
	protected Intent  callingIntent;
	
	/**
	 * Model behind the form; stays null when the launching intent has extras but neither an
	 * OptionInfo nor an idBook key.
	 */
	protected Book currentBook;
	
	protected CoverManager coverManager;
	
	/**
	 * Looked up from the layout in onCreate.
	 */
	protected BookEditQuickActionFragment quickHelp;

	//Gestion des noms et id des ImageView
	@SuppressWarnings("unused")
	private long tmpdbItemId =-1;
	/**
	 * Pre-decrements, so the first call returns -2, then -3 and so on; these ids go on author and
	 * subject rows created on screen and are what deleteAuthor and deleteSubject match on.
	 */
	private long GetATempDbId(){
		return --tmpdbItemId;
	}
	/**
	 * Links the integer tag put on an author or subject row to the item's id and to its type label
	 * (the localized auteur or theme string), which deleteAction uses to pick the right list.
	 */
	@SuppressWarnings("unused")
	class internalId{
		int id;
		long realId; 
		String type;
		
		internalId(int _id, long _realId, String _type){
			id = _id;
			realId = _realId;
			type = _type;
		}
	}
	/**
	 * Grows by one entry per row built in CreateIdNameItemAutoComplete; entries are never removed
	 * here.
	 */
	private ArrayList<internalId> listOfInternalId = new ArrayList<internalId>();
	private int cptInternalId=0;
	/**
	 * Pre-increments, so tags run 1, 2, 3 and are unique for the lifetime of the activity.
	 */
	private int GetanInternalId(){
		return ++cptInternalId;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen hit for this activity through the application class each time it
		// becomes visible.
		BibliothequeApplication.sendHit("BookEditActivity");
	}

	@Override
	public int getHelpViewId() {
		return HelpViewer.BOOKEDIT_HELP;
	}
	@Override 
    protected void onSaveInstanceState(Bundle outState) { 
		Utils.Debug("EDITBOOK","Start onSaveInstance");
        // The photo path and name must survive recreation, because the camera app can take the
        // foreground while this activity is destroyed.
        outState.putBoolean(PROXY_PHOTO_TAKEN, photoTaken);
        outState.putString(PROXY_PHOTO_PATH, proxyImagePath);
        outState.putString("proxyImageName", proxyImageName);
        // Only the id is kept for the book itself; onRestoreInstanceState rebuilds currentBook
        // from it and reapplies the field texts below.
        outState.putLong("BookId", currentBook.id);
        outState.putString("Title", title.getText().toString());
        outState.putString("isbn", isbn.getText().toString());
        outState.putString("user", user.getText().toString());
        outState.putInt("note", (int)note.getRating());
        outState.putString("summary", summary.getText().toString());
        // The spinner items' toString gives the numeric flag value, so a number string is stored
        // and parsed back on restore.
        outState.putString("readFlagSpinner", readFlagSpinner.getSelectedItem().toString());
        outState.putString("gotFlagSpinner", gotFlagSpinner.getSelectedItem().toString());
        
        // Joins the text of every author row with ';', so rows "A" and "B" give "A;B"; the subject
        // loop below builds its string the same way.
        String tmpAuthors="";
        for (int i=0; i<authorsLayout.getChildCount();i++){
        	AutoCompleteTextView view =(AutoCompleteTextView) authorsLayout.getChildAt(i);
        	tmpAuthors += view.getText().toString();
        	if (i<authorsLayout.getChildCount()-1){
        		tmpAuthors += ";";
        	}
        }
        String tmpSubjects="";
        for (int i=0; i<subjectsLayout.getChildCount();i++){
        	AutoCompleteTextView view =(AutoCompleteTextView) subjectsLayout.getChildAt(i);
        	tmpSubjects += view.getText().toString();
        	if (i<subjectsLayout.getChildCount()-1){
        		tmpSubjects += ";";
        	}
        }
        outState.putString("tmpAuthors", tmpAuthors);
        outState.putString("tmpSubjects", tmpSubjects);
        
        outState.putString("publisher", publisher.getText().toString());
        outState.putString("publishedDate", publishedDate.getText().toString()); 
        outState.putString("serieValue", serieValue.getText().toString());
        outState.putString("serieOrder", serieOrder.getText().toString());
        outState.putString("annotation", annotation.getText().toString());
        outState.putString("rangement", rangement.getText().toString());  
        outState.putString("pretNom", pretNom.getText().toString());  
        
        Utils.Debug("EDITBOOK","END onSaveInstance");  
        
        super.onSaveInstanceState(outState); 
     } 

  @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
	  	Utils.Debug("EDITBOOK","Start onRestoreInstance"); 
	  	// This runs after onCreate, where a non-null bundle skipped manageCallingIntent, so
	  	// currentBook is null until it is rebuilt a few lines below.
	  	proxyImagePath = savedInstanceState.getString(PROXY_PHOTO_PATH);
	    photoTaken = savedInstanceState.getBoolean(PROXY_PHOTO_TAKEN);
	    proxyImageName = savedInstanceState.getString("proxyImageName");
	    
	    // Builds a fresh Book from the saved id; the field texts restored next then override what
	    // that Book holds.
	    long id = savedInstanceState.getLong("BookId");
	    currentBook = new Book(this,id);
        title.setText(savedInstanceState.getString("Title"));
        isbn.setText(savedInstanceState.getString("isbn"));
        user.setText(savedInstanceState.getString("user"));
        note.setRating(savedInstanceState.getInt("note"));
        summary.setText(savedInstanceState.getString("summary"));
        
        // Selects the spinner position whose item parses to the saved flag; if no item matches,
        // the selection is left unchanged.
        int tmpReadFlag = Integer.parseInt(savedInstanceState.getString("readFlagSpinner"));
		for (int i=0; i<readFlagSpinner.getAdapter().getCount();i++){
			if(Integer.parseInt(readFlagSpinner.getAdapter().getItem(i).toString())== tmpReadFlag){
    			readFlagSpinner.setSelection(i);
    		}
    	}
		int tmpGotFlag = Integer.parseInt(savedInstanceState.getString("gotFlagSpinner"));
		for (int i=0; i<gotFlagSpinner.getAdapter().getCount();i++){
			if(Integer.parseInt(gotFlagSpinner.getAdapter().getItem(i).toString())== tmpGotFlag){
    			gotFlagSpinner.setSelection(i);
    		}
    	}
        
        // Splitting "A;B" yields two rows; an empty saved string yields a single row with an empty
        // name.
        String[] tmpAuthors = savedInstanceState.getString("tmpAuthors").split(";");
        for (String anAuthorName: tmpAuthors){
        	Author anAuthor = new Author(this);
        	anAuthor.name = anAuthorName;
        	addAuthorsAutoComplete(anAuthor);
        }
        String[] tmpSubjects = savedInstanceState.getString("tmpSubjects").split(";");
        for (String anSubjectName: tmpSubjects){
        	Subject aSubject = new Subject(this);
        	aSubject.name = anSubjectName;
        	addSubjectsAutoComplete(aSubject);
        }
        
        publisher.setText(savedInstanceState.getString("publisher"));
        publishedDate.setText(savedInstanceState.getString("publishedDate"));
        serieValue.setText(savedInstanceState.getString("serieValue"));
        serieOrder.setText(savedInstanceState.getString("serieOrder"));
        annotation.setText(savedInstanceState.getString("annotation"));
        rangement.setText(savedInstanceState.getString("rangement"));
        pretNom.setText(savedInstanceState.getString("pretNom"));        
        
        // onPhotoTaken sets photoTaken to true whatever was saved and, when a proxy image path was
        // restored, reprocesses that image into the cover and refreshes the cover view.
        onPhotoTaken();

           
        super.onRestoreInstanceState(savedInstanceState); 
        Utils.Debug("EDITBOOK","END onRestoreInstance");
     } 
  
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Views must exist before initFormControl looks them up, and coverManager must exist
		// before manageCallingIntent, because fillForm calls refreshCoverView, which uses it.
		setContentView(R.layout.layout_book_edit);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		
		// Kept for anonymous listeners and tasks that need the activity as a Context.
		currentActivity=this;
		
		quickHelp = (BookEditQuickActionFragment) getFragmentManager().findFragmentById(R.id.layout_book_edit__quickActionMenu);

		
		//On initialise nos differents controles 
		initFormControl();	
		//On initialise nos objets internes
		initInternObjects();
		//On affiche le formulaire que si l'activite n'a pas recu d'event (si on change l'orientation par exemple)
		if (savedInstanceState==null){
			//On gere l'intent qui appel l'acitivty (id ou isbn ...)
			manageCallingIntent();
			// A new book that would exceed the free limit still opens, but the payment dialog is
			// shown; save() repeats the same check before writing.
			if (currentBook!=null && currentBook.id==Book.NoId && !ensureCanSave()){
				BillingFeature.showNeedToPay(this,this.getString(R.string.message_depassement_limite_bd)).show();
			}
			//On initialise la photo d'origine (si il y en a une)
			if (currentBook!=null)
				proxyBookCover = currentBook.CoverPath;
		}

	}
	/**
	 * Creates the cover manager used by refreshCoverView and NewCoverFromUrl.
	 */
	protected void initInternObjects(){
		coverManager = new CoverManager(this);
	}
	/**
	 * Chooses among three entry modes: a scan with OptionInfo "ForScan" and an isbn extra, an
	 * existing book given by idBook, or no extras for a blank book with default values.
	 */
	protected void manageCallingIntent(){
		callingIntent = getIntent();
		// Extras present but carrying neither OptionInfo nor idBook leave currentBook null and the
		// form unfilled.
		if (callingIntent.getExtras() != null) {
			//choice between use like Add Book from main window
			if (callingIntent.getExtras().containsKey("OptionInfo")) {
				// The isbn extra is also required; OptionInfo with any other value leaves
				// currentBook unset.
				if (callingIntent.getStringExtra("OptionInfo").equalsIgnoreCase("ForScan")
						&& callingIntent.getExtras().containsKey("isbn")) {
					String isbn = callingIntent.getExtras().getString("isbn");
					// Without a connection the book starts with only the scanned ISBN instead of a
					// web lookup, and the toast explains that no details could be fetched.
					if (!Utils.IsConnected(this,false)) {
						Toast.makeText(
								this,
								getString(R.string.pas_de_connexion_internet) + "\n"
										+ getString(R.string.impossible_de_chercher_les_infos),
								Toast.LENGTH_LONG).show();
						currentBook = new Book(getApplicationContext());
						currentBook.isbn = isbn;
						
					}else{
						currentBook = Book.getFromIsbn(isbn,this);						
					}
					// Default values are forced whichever way the book was obtained, before the
					// duplicate check uses it.
					currentBook.ForceDefaultValues(getApplicationContext());

					// When books with the same ISBN already exist, the form is not filled here;
					// the duplication dialog's result decides whether fillForm runs or the screen
					// closes.
					ArrayList<Book> findBooks = Book.IsInDataBase(currentBook, this);
					if (findBooks != null && findBooks.size() > 0) {
						String message;
						for (Book findBook : findBooks) {
							findBook.ensureLoadAuthors(this);
						}
						// Stays Book.NoId when several books match, so only a single match gives
						// the dialog a concrete book for the return and lend actions.
						Long otherBookId = Book.NoId;
						if (findBooks.size() == 1) {
							otherBookId = findBooks.get(0).id;
							message = getString(R.string.un_livre_ayant_meme_isbn) + ":\r\n"
									+ getString(R.string.titre) + " : " + findBooks.get(0).title
									+ ",\r\n" + getString(R.string.auteur) + " : "
									+ Author.toString(findBooks.get(0).authors) + "\r\n" + getString(R.string.lecteur)
									+ " :" + findBooks.get(0).user + "\r\n"
									+ getString(R.string.le_lecteur_a_le_livre) + "  : ";
							message += Book.GotFlagValue.GetStringValue(getApplicationContext(), findBooks.get(0).gotFlag);
							if (findBooks.get(0).gotFlag == Book.GotFlagValue.I_LEND_IT_TO_SOMEONE
									&& findBooks.get(0).PretNom != null) {
								message += "(" + findBooks.get(0).PretNom + ")";
							}
						} else {
							// With several matches the message lists each title followed by its
							// authors, one per line.
							message = getString(R.string.plusieurs_livres) + " :";
							for (int i = 0; i < findBooks.size(); i++) {
								message += findBooks.get(i).title + getString(R.string.de)
										+ Author.toString(findBooks.get(i).authors) + "\r\n";
							}
						}
						// Both branches end with the same question before the dialog is built.
						message += " \r\n\r\n" + getString(R.string.que_voulez_vous_faire)
								+ " ?";

						// The dialog receives the message, the matching book's id and the callback
						// duplicationDialogResult defined further down.
						duplication = new ForDuplicationDialogActivity(this,
								message, otherBookId, duplicationDialogResult);
						duplication.show();
						
					} else {
						// Starts downloading the cover from the book's CoverUrl in the background;
						// when it finishes it refreshes the cover view.
						new launchGetCoverByUrl().execute();
						// A freshly scanned book counts as unsaved, so leaving without saving
						// brings up the prompt.
						needToSave=true;
						currentBook.gotFlag = Book.GotFlagValue.I_GOT_IT;
						// With auto-save on, save() stores the book and then calls finishActivity,
						// which closes the screen with RESULT_OK straight after the scan.
						if (biblioTekSharePrefences.getAutoSaveOnScan(this)) {
							fillForm();
							save();
						} else {
							fillForm();
						}
					}
				}
			}else{
				// Loads the existing book by id and shows it; a missing idBook key leaves
				// currentBook null.
				if (callingIntent.getExtras().containsKey("idBook")) {
					long idBook = callingIntent.getExtras().getLong("idBook");
					currentBook = new Book(this,idBook);
					fillForm();
				}
			}
		}else{
			currentBook = new Book(this);
			currentBook.ForceDefaultValues(getApplicationContext());
			fillForm();
		}
	}
	/**
	 * Binds every form view and its listeners; it must run before fillForm, which writes into
	 * these views.
	 */
	protected void initFormControl(){
		title = (EditText) findViewById(R.id.editTitle);
		title.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				manageDefaultValue(v,hasFocus);
			}
		});
		
		isbn = (EditText) findViewById(R.id.editIsbn);
		isbn.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				manageDefaultValue(v,hasFocus);
			}
		});
		
		// User, publisher, series and storage fields offer every value already stored in the
		// database as auto-complete suggestions.
		user = (AutoCompleteTextView) findViewById(R.id.editUser);
		ArrayAdapter<String> userAdapter = new ArrayAdapter<String>(this,
        		R.layout.listitem_basic, Book.GetAllUser(this));
        user.setAdapter(userAdapter);	
        user.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				manageDefaultValue(v,hasFocus);
			}
		});
        
		publisher  = (AutoCompleteTextView) findViewById(R.id.editPublisher);
		ArrayAdapter<String> publisherAdapter = new ArrayAdapter<String>(this,
        		R.layout.listitem_basic, Book.GetAllPublisher(this));
        publisher.setAdapter(publisherAdapter);
		publishedDate  = (EditText) findViewById(R.id.editPublishedDate);
		
		radioFormatPrinted = (CheckBox) findViewById(R.id.editFormatPrinted);
		radioFormatNumeric = (CheckBox) findViewById(R.id.editFormatEbook);
		
		// The adapters are built from Book.ReadFlagValue.GetAll() and Book.GotFlagValue.GetAll();
		// code elsewhere in this class parses each item's toString as an int flag value.
		readFlagSpinner = (Spinner) findViewById(R.id.editReadFlagSpinner);		
		ReadFlagSpinnerAdapter readFlagSpinnerAdapter = new ReadFlagSpinnerAdapter(this, R.layout.spinner_list_item, Book.ReadFlagValue.GetAll());		
		readFlagSpinner.setAdapter(readFlagSpinnerAdapter);

		gotFlagSpinner = (Spinner) findViewById(R.id.editGotFlagSpinner);
		GotFlagSpinnerAdapter gotFlagSpinnerAdapter = new GotFlagSpinnerAdapter(
				this, R.layout.spinner_list_item, Book.GotFlagValue.GetAll());
		gotFlagSpinner.setAdapter(gotFlagSpinnerAdapter);
		// The first selection callback is skipped, so only selections after it call managePretNom
		// to show or hide the lender field.
		gotFlagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			private boolean isFirstTime = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (isFirstTime) {
					isFirstTime = false;
				} else {
					managePretNom();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		pretNom = (EditText) findViewById(R.id.editPretNom);
		pretNomLabel = (TextView) findViewById(R.id.editPretNomLabel);

		note = (RatingBar) findViewById(R.id.editNote);
		summary = (EditText) findViewById(R.id.editSummary);
		summary.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				manageDefaultValue(v,hasFocus);
			}
		});
		// Lets a long summary scroll inside its field.
		summary.setMovementMethod(new ScrollingMovementMethod());
		serieValue  = (AutoCompleteTextView) findViewById(R.id.editExtended_SerieValue);
		ArrayAdapter<String> serieAdapter = new ArrayAdapter<String>(this,
        		R.layout.listitem_basic, Book.GetAllSeries(this));
        serieValue.setAdapter(serieAdapter);
		serieOrder  = (EditText) findViewById(R.id.editExtended_SerieOrder);

		annotation = (EditText) findViewById(R.id.editExtended_Annotation);
		rangement  = (AutoCompleteTextView) findViewById(R.id.editExtended_Storage);
		ArrayAdapter<String> rangementAdapter = new ArrayAdapter<String>(this,
        		R.layout.listitem_basic, Book.GetAllStorage(this));
        rangement.setAdapter(rangementAdapter);
		
		authorsLayout = (LinearLayout) findViewById(R.id.editListAuthor);
		subjectsLayout = (LinearLayout) findViewById(R.id.editListSubject);
		coverView = (ImageView) findViewById(R.id.editCover);
		
		// The add buttons append an empty row that is also added to currentBook's author or
		// subject list.
		addAuthor = (ImageView) findViewById(R.id.editAddAuthor);
		addAuthor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addAuthor();
			}
		});
		addSubject = (ImageView) findViewById(R.id.editAddSubject);
		addSubject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addSubject();
			}
		});

		fromIsbn = (ImageView) findViewById(R.id.editIsbnFillFrom);
		fromIsbn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				getFromIsbn();
				
			}
		});

		btnGetCover = (ImageView) findViewById(R.id.editRetrieveCover);
		btnGetCover.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				getCover();
			
			}
		});
		
		btnTakePhoto = (ImageView) findViewById(R.id.editTakePhoto);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		// The field assignment above already set coverView; this guard only repeats the lookup
		// when it came back null.
		if (coverView==null) coverView = (ImageView) findViewById(R.id.editCover);
		btnDeleteCover = (ImageView) findViewById(R.id.editDeleteCover);
		btnDeleteCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion happens only after the user confirms with the positive button; the
				// negative button closes the dialog.
				AlertDialog.Builder alertDeleteCover = new AlertDialog.Builder(v.getContext());
				alertDeleteCover.setMessage(getString(R.string.voulez_vous_supprimer_la_couverture));
				alertDeleteCover.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		deleteCover();     
					}
			    });
				alertDeleteCover.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
			    	@Override
					public void onClick(DialogInterface dialog, int which) {
			    		//nothing to do
					}
			    });
				alertDeleteCover.show() ;
			}
		});
		
		btnBrowsePhoto = (ImageView) findViewById(R.id.editBrowsePhoto);
		btnBrowsePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent imageBrowser = new Intent(getApplicationContext(),
                        GetImageBrowserActivity.class);
				// The browser gets the book id; its result comes back in onActivityResult under
				// ACTION_IMAGE_BROWSE.
				imageBrowser.putExtra("bookId", currentBook.id);
				startActivityForResult(imageBrowser, ACTION_IMAGE_BROWSE);
			}
		});
		
		btnDeleteMultipleCover = (ImageView) findViewById(R.id.editDeleteMultipleCover);
		listEditedBooks = (TextView) findViewById(R.id.editEditedBookList);
		// Hidden on this screen.
		listEditedBooks.setVisibility(View.GONE);
		dummyForFocus =(LinearLayout) findViewById(R.id.editDummyForFocus);
	}

	/**
	 * Gives the new author a negative temporary id and adds it both to currentBook.authors and to
	 * the form, so the row counts in hasChangedWithoutSaving stay equal.
	 */
	@SuppressWarnings("unused")
	private void addAuthor() {
		Author newAuthor = new Author(getApplicationContext());	
		newAuthor.id=GetATempDbId();
		currentBook.authors.add(newAuthor);
		addAuthorsAutoComplete(newAuthor);
	}

	/**
	 * Same as addAuthor, for subjects.
	 */
	@SuppressWarnings("unused")
	private void addSubject() {
		Subject newSubject = new Subject(getApplicationContext());	
		newSubject.id=GetATempDbId();
		currentBook.subjects.add(newSubject);
		addSubjectsAutoComplete(newSubject);
	}
	
	/**
	 * Requires an ISBN on the current book and a connection; otherwise it returns without any
	 * visible change.
	 */
	protected void getCover(){
		if (currentBook == null || currentBook.isbn == null || currentBook.isbn.length() == 0
				|| !Utils.IsConnected(currentActivity,true)) 
			return;
		
		// The task runs launchGetCoverPath, and its onLoadingComplete decides from the number of
		// URLs whether to download directly or let the user pick.
		new CoverRetrieverTask(this, launchGetCoverPath,android.R.style.Theme_Holo_Dialog_NoActionBar)
				.execute((Void) null);
	}
	
	/**
	 * Written by launchGetCoverPath and read by CoverRetrieverTask.onLoadingComplete.
	 */
	private ArrayList<String> possibleCoverUrls;
	private Runnable launchGetCoverPath = new Runnable() {
		public void run() {
			possibleCoverUrls = Book.getCoverPathExtended(getApplicationContext(), currentBook);
		} 
	};
	
	private GetImageBrowserActivity  imageBrowser; 
	/**
	 * Shows currentBook.CoverPath in coverView; when there is no usable path but a CoverUrl
	 * exists, it also starts a download that calls this method again when it finishes.
	 */
	private void refreshCoverView() {		
		if (coverView==null) coverView = (ImageView) findViewById(R.id.editCover);
		try{
			// The not-available placeholder path is treated the same as an empty path, so a known
			// URL can replace it.
			if ((currentBook.CoverPath == null || currentBook.CoverPath.length() == 0 || currentBook.CoverPath.equals(CoverManager.GetNotAvalaibleCoverPath())) && currentBook.CoverUrl!=null){
				new launchGetCoverByUrl().execute();			
			}
			// The current path is shown at once, even while a download is running, and is redrawn
			// once the download finishes.
			coverView.setImageBitmap(coverManager.GetCover(currentBook.CoverPath));
			coverView.invalidate();
		}catch(OutOfMemoryError oom){
			// A cover too large to decode ends in a toast instead of a crash.
			Toast.makeText(this, getString(R.string.image_trop_grosse), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Fills currentBookSuggestion from a title search; BookRetrieveTask.onLoadingComplete only
	 * logs the titles it finds.
	 */
	private Runnable launchTryGetBookFromPartialTitle = new Runnable() {
		public void run() {
			currentBookSuggestion = WebBook.GetFromTitle(currentActivity ,title.getText().toString(),0);
		} 
	};

	private ArrayList<WebBook> currentBookSuggestion;

	/**
	 * The path is read before deleteCover because the broadcast below still needs it.
	 */
	private void deleteCover() {
		String coverPath = currentBook.CoverPath;
		currentBook.deleteCover(this);

		// Asking the media scanner for the deleted cover file drops it out of media listings.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + coverPath)));
		// actionDone is set after the deletion so that leaving afterwards returns RESULT_OK
		// without asking to save.
		refreshCoverView();

		actionDone = true;

	}

	/**
	 * doInBackground runs the download off the UI thread and onPostExecute redraws the cover on
	 * the UI thread.
	 */
	private class launchGetCoverByUrl extends AsyncTask<Void,Void,Void> {
		@Override
		protected void onPostExecute(Void result) {
			refreshCoverView();
		}
		@Override
		protected Void doInBackground(Void... params) {			
			NewCoverFromUrl();
			return null;
		}		
	}

	/**
	 * Downloads CoverUrl into a file named after the ISBN, for example "9782070612758.png", and
	 * makes that file the book's cover.
	 */
	private void NewCoverFromUrl() {
		proxyImagePath = coverManager.ManageNewCoverFromUrl(currentBook.CoverUrl,currentBook.isbn+".png");
		currentBook.CoverPath=proxyImagePath;	
	}

	/**
	 * Created in finishActivity each time unsaved changes are detected.
	 */
	protected ForQuitWithoutSavingDialogActivity quitWithoutSaving;
	/**
	 * ACTION_SAVE saves, ACTION_QUIT leaves without saving, ACTION_QUITANDNOASKAGAIN leaves and
	 * turns off this prompt for later edits.
	 */
	protected ForQuitWithoutSavingDialogActivity.ForQuitWithoutSavingDialogResult quitWithoutSavingDialogResult = new ForQuitWithoutSavingDialogActivity.ForQuitWithoutSavingDialogResult(){


		public void getResult(int action) {
			if (action == ACTION_SAVE) {
				save();
			}
			if (action == ACTION_QUIT) {
				finishWithoutCheckforSave();
			}
			if (action == ACTION_QUITANDNOASKAGAIN){
				biblioTekSharePrefences.setAskBeforeQuitAndNotSaved(getApplicationContext(), false);
				finishWithoutCheckforSave();		
			}	
		}		
	};
	/**
	 * Created only on the scan path when books with the same ISBN already exist.
	 */
	private ForDuplicationDialogActivity duplication;
	/**
	 * ACTION_CANCEL leaves with RESULT_CANCELED. ACTION_DUPLICATE keeps the scanned data as a new
	 * book, and ACTION_REMPLACE writes it over the matching book. ACTION_RENDU and ACTION_PRETE
	 * change only the other book's gotFlag (I_GOT_IT, or I_LEND_IT_TO_SOMEONE with otherInfos as
	 * PretNom), save it directly and leave without asking.
	 */
	private ForDuplicationDialogResult duplicationDialogResult = new ForDuplicationDialogResult(){
		public void getResult(int action, Long otherBookId , String otherInfos ) {
			if (action == ACTION_CANCEL) {
				actionDone = false;			
				finishWithoutCheckforSave();
			}
			if (action == ACTION_DUPLICATE) {
				currentBook.id = Book.NoId;//force add a new book
				fillForm();
			}
			if (action == ACTION_REMPLACE) {
				currentBook.id = otherBookId;//force to update				
				fillForm();
			}
			// The return and lend actions load the other book by id, change and save only it, so
			// the scanned data in currentBook is dropped.
			if (action==ACTION_RENDU){
				Book theBook = new Book(getApplicationContext(),otherBookId);
				theBook.gotFlag=Book.GotFlagValue.I_GOT_IT;
				theBook.PretNom="";			
				theBook.Save(getApplicationContext());
				finishWithoutCheckforSave();				
			}
			if (action==ACTION_PRETE){
				Book theBook = new Book(getApplicationContext(),otherBookId);
				theBook.gotFlag=Book.GotFlagValue.I_LEND_IT_TO_SOMEONE;
				theBook.PretNom=otherInfos;				
				theBook.Save(getApplicationContext());
				finishWithoutCheckforSave();				
			}
		}		
	};
	
	
	/**
	 * Every call to finish, including the back and home paths, goes through finishActivity so
	 * unsaved changes can be caught.
	 */
	@Override
	public void finish(){
		finishActivity();
	}
	/**
	 * Asks before leaving only when nothing was written yet, something differs from currentBook,
	 * and the user has not turned the prompt off.
	 */
	public void finishActivity(){
		if (!actionDone && hasChangedWithoutSaving() && biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(this)){		    
			quitWithoutSaving = new ForQuitWithoutSavingDialogActivity(this,getString(R.string.vous_allez_quitter_sans_sauver),quitWithoutSavingDialogResult);
			quitWithoutSaving.show(); 			
			}else{
				// Otherwise it returns RESULT_OK when something was written and RESULT_CANCELED
				// otherwise, along with the launching intent.
				int result = RESULT_CANCELED;
				if (actionDone) result = RESULT_OK;
				setResult(result, callingIntent);
				super.finish(); 
			}	
	}
	
	/**
	 * Calls the superclass finish directly; the dialog callbacks use it because going through
	 * finish() would show the prompt again.
	 */
	public void finishWithoutCheckforSave(){
		super.finish(); 
	}

	/**
	 * Only the author and subject rows are cleared; fillForm appends rows, so they must be removed
	 * before the form is filled again.
	 */
	private void resetForm(){
		authorsLayout.removeAllViews();
		subjectsLayout.removeAllViews();
	}
	
	/**
	 * pretNom and its label are shown only for I_LEND_IT_TO_SOMEONE or SOMEONE_LEND_IT_TO_ME. The
	 * first uses the prete_a label and the second the prete_de label; every other value hides both.
	 */
	private void managePretNom() {
		// Parses the selected item's text as the flag value, as the spinner loops elsewhere do.
		int gotFlag = Integer.parseInt(gotFlagSpinner.getSelectedItem()
				.toString());
		if (gotFlag == Book.GotFlagValue.I_LEND_IT_TO_SOMEONE
				|| gotFlag == Book.GotFlagValue.SOMEONE_LEND_IT_TO_ME) {
			pretNom.setVisibility(View.VISIBLE);
			if (gotFlag == Book.GotFlagValue.I_LEND_IT_TO_SOMEONE)
				pretNomLabel.setText(getString(R.string.prete_a));
			else
				pretNomLabel.setText(getString(R.string.prete_de));
			pretNomLabel.setVisibility(View.VISIBLE);
		} else {
			pretNom.setVisibility(View.GONE);
			pretNomLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Copies currentBook into the form, replacing empty texts with the a_definir placeholder
	 * through manageDefaultValue; does nothing when no book is loaded.
	 */
	private void fillForm(){
		if (currentBook!=null){
			btnDeleteMultipleCover.setVisibility(View.GONE);

			title.setText(currentBook.title);
			// Passing false mimics a focus loss, so an empty title is shown as the placeholder
			// text.
			manageDefaultValue(title,false);
			isbn.setText(currentBook.isbn);
			manageDefaultValue(isbn,false);
		
			// A book without a reader is given the default user's name, which also changes
			// currentBook itself.
			if (currentBook.user == null || currentBook.user.length() == 0){
				currentBook.user = User.GetDefaultUser(this).Name;
			}
			user.setText(currentBook.user);
			manageDefaultValue(user,false);
			
			publisher.setText(currentBook.publisher);		
			publishedDate.setText(currentBook.publishedDate);
			// Format is bit-coded: 1 printed, 2 ebook, 3 both; so Format 3 ticks both boxes and
			// Format 0 ticks neither.
			radioFormatPrinted.setChecked((currentBook.Format==1 ) || (currentBook.Format==3 ));
			radioFormatNumeric.setChecked((currentBook.Format==2 ) || (currentBook.Format==3 ));
			
			// Selects the position whose item parses to the book's flag; the lender field
			// visibility is then set directly below.
			for (int i=0; i<readFlagSpinner.getAdapter().getCount();i++){
				if(Integer.parseInt(readFlagSpinner.getAdapter().getItem(i).toString())== currentBook.readFlag){
	    			readFlagSpinner.setSelection(i);
	    		}
	    	}
			for (int i=0; i<gotFlagSpinner.getAdapter().getCount();i++){
				if(Integer.parseInt(gotFlagSpinner.getAdapter().getItem(i).toString())== currentBook.gotFlag){
					gotFlagSpinner.setSelection(i);
	    		}
	    	}
			// The lender name is shown only for the two lending states, with a label that depends
			// on which one.
			if (currentBook.gotFlag==Book.GotFlagValue.I_LEND_IT_TO_SOMEONE || currentBook.gotFlag==Book.GotFlagValue.SOMEONE_LEND_IT_TO_ME) { 
				pretNom.setText(currentBook.PretNom);
				if (currentBook.gotFlag==Book.GotFlagValue.I_LEND_IT_TO_SOMEONE)
					pretNomLabel.setText(getString(R.string.prete_a));
				else
					pretNomLabel.setText(getString(R.string.prete_de));
				pretNom.setVisibility(View.VISIBLE);
				pretNomLabel.setVisibility(View.VISIBLE);
			}else{
				pretNom.setVisibility(View.GONE);
				pretNomLabel.setVisibility(View.GONE);
			}
			
			note.setRating(currentBook.Note);
			summary.setText(currentBook.summary);
			manageDefaultValue(summary,false);
			serieValue.setText(currentBook.Serie);
			// The order field is left empty when the book has no series order.
			if (currentBook.SerieOrder!=DbItem.NoId) {
				serieOrder.setText(""+currentBook.SerieOrder);
			};
			annotation.setText(currentBook.Annotation);
			rangement.setText(currentBook.Storage);
			
			// Each of these adds at least one row, an empty one when the book has none.
			AddAuthorsForm();
			AddSubjectsForm();

			// The cover is refreshed last, and focus then moves to a dummy view so no field keeps
			// focus after filling.
			refreshCoverView();
			dummyForFocus.requestFocus();
		}
	}


	/**
	 * A null old value counts as changed only when the field holds real text: null against "" or
	 * against the placeholder is unchanged, null against "Dune" is changed. A non-null old value
	 * is compared exactly, so "Dune" against "Dune " is changed.
	 */
	public boolean textHasChanged(String oldText, EditText newText) {
		String newTextValue = newText.getText().toString();
		if ((oldText == null) && (newTextValue.length() != 0 && !newTextValue.equals(getString(R.string.a_definir)))) {
			return true;
		} else {
			if (oldText != null && (!oldText.equals(newTextValue))) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Compares every form value with currentBook and returns at the first difference; needToSave
	 * short-circuits to true, and a null book counts as unchanged.
	 */
	protected boolean hasChangedWithoutSaving (){
		
		//someting has changed
		if (needToSave) return true;
		
		//the current book object is nulL
		if (currentBook==null) return false;

		if (textHasChanged(currentBook.title,title)) return true;
		if (textHasChanged(currentBook.isbn,isbn)) return true;		
		if (textHasChanged(currentBook.summary,summary)) return true;
		// The rating bar value is truncated to an int before comparing, the same way save stores
		// it.
		if (currentBook.Note != (int)note.getRating()) return true;
		if (textHasChanged(currentBook.user,user)) return true;		
		if (textHasChanged(currentBook.publisher,publisher)) return true;
		if (textHasChanged(currentBook.publishedDate,publishedDate)) return true;
		if (textHasChanged(currentBook.Serie,serieValue)) return true;
		// A missing series order counts as changed only when the field is no longer empty;
		// otherwise the number is compared as text.
		if (currentBook.SerieOrder==-1 && !serieOrder.getText().toString().equals("")) return true;
		if (currentBook.SerieOrder!=-1 && textHasChanged(""+currentBook.SerieOrder,serieOrder)) return true;
		if (textHasChanged(currentBook.Storage,rangement)) return true;
		if (textHasChanged(currentBook.Annotation,annotation)) return true;
		// Checkbox states are compared with the same bit decoding fillForm uses.
		if (radioFormatPrinted.isChecked()!=((currentBook.Format==1 ) || (currentBook.Format==3 ))) return true;
		if (radioFormatNumeric.isChecked()!=((currentBook.Format==2 ) || (currentBook.Format==3 ))) return true;

		// Flags are compared through the numeric text of the selected spinner item.
		if (currentBook.readFlag != Integer.parseInt(readFlagSpinner.getSelectedItem().toString())) return true;
		if (currentBook.gotFlag != Integer.parseInt(gotFlagSpinner.getSelectedItem().toString())) return true;
		if (textHasChanged(currentBook.PretNom,pretNom)) return true;
		
		// A cover path different from the one at opening means a new or changed cover.
		if (currentBook.CoverPath!=null && !currentBook.CoverPath.equals(proxyBookCover)) 	 return true;	
		
		// Author rows and book authors must match in count; then every row text must equal some
		// author name, in any order, so ["B","A"] against ["A","B"] is unchanged. A row still
		// showing the placeholder counts as matched.
		ArrayList<String> tmpAuthors = extractFromViewList(authorsLayout);
		boolean found;
		int i,j;
		if (tmpAuthors.size()!=currentBook.authors.size()){
			 return true;
		}else{
			for (i=0; i<tmpAuthors.size();i++){
				found=false;
				if (tmpAuthors.get(i).equals(getString(R.string.a_definir))){
					found=true;
				}
				for (j=0; j<currentBook.authors.size() && !found;j++){
					if (currentBook.authors.get(j)!=null && currentBook.authors.get(j).name!=null && currentBook.authors.get(j).name.equals(tmpAuthors.get(i))){
						found=true;
					}
				}
				if(!found){
					return true;
				}
			}
		}
		
		// Subjects are compared with the same count and name rules as authors.
		ArrayList<String> tmpSubjects = extractFromViewList(subjectsLayout);
		if (tmpSubjects.size()!=currentBook.subjects.size()){
			return true;
		}else{
			for (i=0; i<tmpSubjects.size();i++){
				found=false;
				if (tmpSubjects.get(i).equals(getString(R.string.a_definir))){
					found=true;
				}
				for (j=0; j<currentBook.subjects.size() && !found;j++){
					if (currentBook.subjects.get(j)!=null && currentBook.subjects.get(j).name!=null && currentBook.subjects.get(j).name.equals(tmpSubjects.get(i))){
						found=true;
					}
				}
				if(!found){
					return true;
				}
			}
		}


		//nothing has changed
		return false;
	}
	/**
	 * Asks a camera app to write the photo to a file in the image folder; the path is stored first
	 * so onActivityResult and a restored instance can find it.
	 */
	private void takePhoto(){
		Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The name comes from the book's stored ISBN or title, not from the text currently in the
		// form.
		proxyImageName = getAnImageName();
		File file = new File(Utils.getImagePath() + "/"+proxyImageName);
		proxyImagePath = file.getPath();
		Uri photoOutputFileURI = Uri.fromFile(file);
		// EXTRA_OUTPUT makes the camera save the full image to this file instead of returning only
		// a thumbnail in the result.
		photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputFileURI);
		
		photoIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		startActivityForResult(photoIntent, ACTION_TAKE_PHOTO);
	}
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	protected final static String PROXY_PHOTO_PATH = "PHOTO_PATH";
	protected String proxyImagePath;
	protected String proxyImageName;

	protected final static String PROXY_PHOTO_TAKEN = "PHOTO_TAKEN";	
	/**
	 * Returns the activity itself, for use as a Context from inner classes.
	 */
	private Activity getActivity() {
		return this;
	}
	
	/**
	 * Dispatches on the request code: camera photos are processed, a browsed image path becomes
	 * the cover, and a URL picked from the web list is downloaded.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the camera path marks actionDone; a cancelled shot clears photoTaken.
		if (requestCode ==  ACTION_TAKE_PHOTO) {
			if (resultCode == RESULT_OK) {
				onPhotoTaken();
				actionDone=true;
			} else {
				photoTaken = false;
			}
		}else{
			if (requestCode ==  ACTION_IMAGE_BROWSE)
				if (resultCode == RESULT_OK && intent.getExtras()!=null && intent.hasExtra("SelectedImagePath")){

					// A browsed image is used as-is as the cover path.
					currentBook.CoverPath= intent.getStringExtra("SelectedImagePath");
					refreshCoverView();
				}
			// A selection is expected under the same extra name as for the browse path, here
			// holding a URL.
			if (requestCode ==  ACTION_IMAGE_GETFROMWEB)
				if (resultCode == RESULT_OK && intent.getExtras()!=null && intent.hasExtra("SelectedImagePath")){
					final String url = intent.getStringExtra("SelectedImagePath");				
					// The download runs through AsyncLoader and saves the file under the title
					// plus ".png"; onLoadingComplete then redraws the cover.
					new AsyncLoader<Void,Void,Void>(getActivity(), new Runnable() {			
						@Override
						public void run() {
							CoverManager coverManager=new CoverManager(getApplicationContext());
							currentBook.CoverPath= coverManager.ManageNewCoverFromUrl(url,currentBook.title+".png");}
					},android.R.style.Theme_Holo_Dialog_NoActionBar){					
						@Override
						public void onLoadingComplete() {
							refreshCoverView();						
						}
					}.execute((Void) null);				
					
				}
		}
	}
	/**
	 * Picks the first usable source: the ISBN if set and not the placeholder, for example
	 * "9782070612758.png"; else the title with spaces as underscores, so "Le Petit Prince" gives
	 * "Le_Petit_Prince.png"; else the current time in milliseconds.
	 */
	private String getAnImageName(){
		String filename;
		
		if (currentBook.isbn!=null && currentBook.isbn.length()>0 && !currentBook.isbn.equals(getString(R.string.a_definir))){
			filename = currentBook.isbn+".png";
		}else{
			if (currentBook.title!=null && currentBook.title.length()>0){
				filename = currentBook.title.replace(" ", "_")+".png";
			}else{
				Date now = new Date();
				filename = now.getTime()+".png";
			}
		}
		return filename;
	}
	/**
	 * Turns the photo at proxyImagePath into the book's cover and shows it; with no stored path it
	 * only sets photoTaken and refreshes.
	 */
	private void onPhotoTaken() {
		Utils.Debug("onPhotoTaken","Entree dans onPhotoTaken");
		photoTaken = true;
		
		if (proxyImagePath!=null && proxyImagePath.length()>0){
			Utils.Debug("onPhotoTaken","On a un proxyImage");
			// The raw photo path is set first, so it stays as the cover if processing below runs
			// out of memory.
			currentBook.CoverPath= proxyImagePath;
			CoverManager cm = new CoverManager(this);
			try{
				// The path returned by the cover manager replaces the raw photo path.
				currentBook.CoverPath= cm.ManageNewCoverFromImagePath(proxyImagePath,proxyImageName);
			}catch(OutOfMemoryError ome){
				Toast.makeText(this, "Oops..."+ome.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		refreshCoverView();
		dummyForFocus.requestFocus();
	}

	/**
	 * Returns the text of each row in child order; every child must be an AutoCompleteTextView or
	 * the cast fails.
	 */
	protected ArrayList<String> extractFromViewList(LinearLayout view){
		int i;
		ArrayList<String> aList = new ArrayList<String>();
		for (i = 0; i < view.getChildCount(); i++) {
			AutoCompleteTextView viewItem = (AutoCompleteTextView) view.getChildAt(i);
			String anElement = viewItem.getText().toString();
			aList.add(anElement);
		}
		return aList;
	}
	
	/**
	 * Users with basic-feature access may always save; others may save only while the database
	 * holds 25 books or fewer, so 25 gives true and 26 gives false.
	 */
	private boolean ensureCanSave(){
		boolean result=true;
		BillingFeature bf = new BillingFeature(this);
		//si tout est disponible
		if (bf.canAccessBasicFeature(this)){
			return true;
		}else{
			int lengthDb = Book.Size(this); 
			BibliothequeApplication application = (BibliothequeApplication)getApplication();
			if (lengthDb>25){
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Built for author and subject rows only, whose tag holds their internal id; parsing the tag
	 * of a view without one would fail.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.action));
		// The delete item's id is the row's internal id, which deleteAction later looks up.
		int id = Integer.parseInt(v.getTag().toString());
		menu.add(0, id, 0, getString(R.string.supprimer));
		// The cancel item is identified by its title in onContextItemSelected, not by this id.
		menu.add(0, v.getId(), 0, getString(R.string.annuler));
	}
	
	/**
	 * Items are told apart by title: the delete title removes the row, the cancel title does
	 * nothing, and anything else goes unhandled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().toString().startsWith(getString(R.string.supprimer))) {
			deleteAction(item.getItemId());	
		} else {
			if (item.getTitle().toString().equals(getString(R.string.annuler))) {
				functionNull(item.getItemId());	
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Scans the whole list and keeps the last entry whose id matches, or null when none does.
	 */
	private internalId GetInternalId(int id){
		internalId internal = null;
		for (int i=0; i<listOfInternalId.size();i++){
			if (listOfInternalId.get(i).id==id){ 
				internal = listOfInternalId.get(i);
			}
		}
		return internal;
	}
	/**
	 * Removes the row from the matching layout and the item from currentBook; an unknown id does
	 * nothing.
	 */
	public void deleteAction(int idView){
		internalId idToDelete = GetInternalId(idView); 
		if (idToDelete!=null){
			// The stored type is the localized label given when the row was built, so it is
			// compared with the same resource string.
			if (getString(R.string.auteur).equals(idToDelete.type)){
				deleteView(idToDelete.id,R.id.editListAuthor);
				deleteAuthor(idToDelete.realId);
			}
			if (getString(R.string.theme).equals(idToDelete.type)){
				deleteView(idToDelete.id,R.id.editListSubject);
				deleteSubject(idToDelete.realId);
			}
		}
	}
	
	/**
	 * Finds the child whose tag equals the internal id and removes it; tags are unique, so at most
	 * one child matches.
	 */
	private void deleteView(int id, int parentId){
		
		LinearLayout parentLayout =(LinearLayout) findViewById(parentId);
		for (int i=0;i<parentLayout.getChildCount();i++){
			if (Integer.parseInt(parentLayout.getChildAt(i).getTag().toString())==id){
				parentLayout.removeViewAt(i);
			}
		}
		parentLayout.invalidate();
	}
	/**
	 * Removes the last author whose id matches and marks the form as needing a save; a row whose
	 * id is not in the list leaves the book untouched.
	 */
	private void deleteAuthor(long _id){
		int index=-1;
		for (int i=0;i<currentBook.authors.size();i++){
			if (currentBook.authors.get(i).id==_id){
				index=i;
			}
		}
		if (index>=0){
			currentBook.authors.remove(index);
			needToSave=true;
		}
	}
	/**
	 * Same matching and removal rule as deleteAuthor, for subjects.
	 */
	private void deleteSubject(long _id){
		int index=-1;
		for (int i=0;i<currentBook.subjects.size();i++){
			if (currentBook.subjects.get(i).id==_id){
				index=i;
			}
		}
		if (index>=0){
			currentBook.subjects.remove(index);
			needToSave=true;
		}
	}
	/**
	 * Target of the context menu's cancel item.
	 */
	public void functionNull(int id){
		//do nothing
	}

	/**
	 * Writes the form into currentBook, saves it, and leaves through finishActivity, which now
	 * returns RESULT_OK because actionDone is set.
	 */
	public void save() {
		Toast.makeText(this, getString(R.string.enregistrement_du_livre), Toast.LENGTH_SHORT).show();
		// A new book over the free limit is not saved; the payment dialog is shown and the screen
		// stays open.
		if (currentBook.id==Book.NoId && !ensureCanSave()){
			BillingFeature.showNeedToPay(this, this.getString(R.string.message_depassement_limite_bd)).show();
		} else{
			// Each field's text is copied as it is into the book.
			currentBook.title = title.getText().toString();
			currentBook.isbn = isbn.getText().toString();
			currentBook.summary= summary.getText().toString();
			currentBook.Note= (int)note.getRating();
			currentBook.user= user.getText().toString();
			currentBook.readFlag = Integer.parseInt(readFlagSpinner.getSelectedItem().toString());
			currentBook.gotFlag = Integer.parseInt(gotFlagSpinner.getSelectedItem().toString());
			currentBook.PretNom = pretNom.getText().toString();
			currentBook.publisher = publisher.getText().toString();
			currentBook.publishedDate = publishedDate.getText().toString();
			currentBook.Serie = serieValue.getText().toString();
			currentBook.Annotation = annotation.getText().toString();
			currentBook.Storage =  rangement.getText().toString();
			// Without a usable cover, a connected device tries to find one by ISBN; a
			// not-available answer keeps the old value.
			if ((currentBook.CoverPath == null || currentBook.CoverPath.length() == 0 || currentBook.CoverPath.equals(CoverManager.GetNotAvalaibleCoverPath()) ) && Utils.IsConnected(this,false)){
				String tmpCoverPath = Book.getCoverPath(currentBook.isbn,getApplicationContext());
				if (tmpCoverPath!=null && !tmpCoverPath.equals(CoverManager.GetNotAvalaibleCoverPath())){
			  	  currentBook.CoverPath= tmpCoverPath;	
				}
			}
			// Encodes the checkboxes back into the bit value: printed adds 1, ebook adds 2, so
			// both give 3; with neither ticked the old Format is kept.
			int format =0;
			if (radioFormatNumeric.isChecked()) 
				format+=2;
			if (radioFormatPrinted.isChecked()) 
				format+=1;
			if (format!=0)
				currentBook.Format = format;
			// An empty order field leaves the stored series order unchanged.
			if(serieOrder.getText()!= null && serieOrder.getText().toString().length()>0){
			  	  currentBook.SerieOrder= Integer.parseInt(serieOrder.getText().toString());
			}
			
			// Authors and subjects are rebuilt from the row texts instead of reusing the edited
			// objects.
			ArrayList<Author> authors = new ArrayList<Author>();
			int i;
			for (i=0;i<authorsLayout.getChildCount();i++){
				Author anAuthor = new Author(this);
				AutoCompleteTextView view =(AutoCompleteTextView) authorsLayout.getChildAt(i);
				anAuthor.name=view.getText().toString();
				// Every row built by CreateIdNameItemAutoComplete has a tag, so each author
				// rebuilt here gets Book.NoId and is identified by its name.
				if (view.getTag()!=null){
					anAuthor.id=Book.NoId; //ajout d'un nouvel auteur
				}
				authors.add(anAuthor);
			}
			ArrayList<Subject> subjects = new ArrayList<Subject>();
			for (i=0;i<subjectsLayout.getChildCount();i++){
				Subject aSubject = new Subject(this);
				AutoCompleteTextView view =(AutoCompleteTextView) subjectsLayout.getChildAt(i);
				aSubject.name=view.getText().toString();
				if (view.getTag()!=null){
					aSubject.id=Book.NoId; //ajout d'un nouveau sujet
				}
				subjects.add(aSubject);
			}
			currentBook.authors=authors;
			currentBook.subjects=subjects;
			// The Importation field is cleared before saving.
			currentBook.Importation =null;
			currentBook.Save(getApplicationContext());
			// Set before finishActivity so it closes without the prompt and with RESULT_OK.
			actionDone = true;
			finishActivity();		
		}
	}
	
	/**
	 * Requires a real ISBN in the field and a connection; before overwriting existing title,
	 * summary or authors it collects a warning for each.
	 */
	public void getFromIsbn() {
		if (isbn.getText() != null && isbn.getText().toString().length() != 0
				&& !isbn.getText().toString().equals(getString(R.string.a_definir))
				&& Utils.IsConnected(this,true)) {
			
			// Each non-empty part adds one line to this message.
			String warningMessage = "";		
					
			if (title.getText() != null && title.getText().toString().length() != 0 && !title.getText().toString().equals(getString(R.string.a_definir))) {
				warningMessage += "\r\n" + getString(R.string.le_titre_va_etre_remplace);
			}
			
			if (summary.getText() != null && summary.getText().toString().length() != 0 && !summary.getText().toString().equals(getString(R.string.a_definir))) {
				warningMessage += "\r\n" + getString(R.string.le_resume_va_etre_remplace);
			}
			// fillForm always adds at least one author row, so this warning appears whenever the
			// form has been filled.
			if (authorsLayout.getChildCount() > 0) {
				warningMessage += "\r\n" + getString(R.string.l_auteur_va_etre_remplace);
			}		
			
			// With anything to overwrite the user must confirm first; otherwise the lookup starts
			// at once.
			if (warningMessage.length() != 0) {
				//asking to user is ok for overwrite
				warningMessage += "\r\n"+ getString(R.string.confirmation_remplacer_isbn);
				// The dialog's positive button leads to putFromIsbn through confirmOverwrite.
				askForConfirmationOverwritte(warningMessage);
			} else {
				//Overwrite is OK, directly get the infos
				putFromIsbn();			
			}
		}
		
	}
	

	
	/**
	 * Re-checks the ISBN field, then fetches the book for it and copies its details into
	 * currentBook before the form is rebuilt.
	 */
	private void putFromIsbn() {
		if (isbn.getText() != null && isbn.getText().toString().length() != 0
				&& !isbn.getText().toString().equals(getString(R.string.a_definir))){		
			// Replaces title, summary, authors, publisher, date, cover URL and page count; the
			// reader, flags, series and other local fields are kept.
			Runnable actionExecuteAfterTask = new Runnable() {
				@Override
				public void run() {
					Book aBook = Book.getFromIsbn(isbn.getText().toString(),getApplicationContext());
					currentBook.title=aBook.title;
					currentBook.summary=aBook.summary;
					currentBook.authors=aBook.authors;
					currentBook.publisher= aBook.publisher;
					currentBook.publishedDate= aBook.publishedDate;
					currentBook.CoverUrl= aBook.CoverUrl;
					// The ISBN typed in the field is kept instead of the one on the fetched book.
					currentBook.isbn=isbn.getText().toString();
					currentBook.pages= aBook.pages;
				}
			};		
			// BookFromIsbnRetrieveTask's onLoadingComplete clears the rows and fills the form
			// again from the updated book.
			new BookFromIsbnRetrieveTask(this,actionExecuteAfterTask,android.R.style.Theme_Holo_Dialog_NoActionBar).execute((Void) null);
		}
	}

	
	/**
	 * Its onLoadingComplete only logs the titles suggested by the partial-title search.
	 */
	class BookRetrieveTask extends AsyncLoader<Void,Void,Void> {
		public BookRetrieveTask(Context context, final Runnable action, int style) {
			super(context, action, style);
		}
	
		@Override
		public void onLoadingComplete() {
			if (currentBookSuggestion != null) {
				for (WebBook aProposal : currentBookSuggestion) {
					Utils.Debug("C'est peut être ",aProposal.title);			
				}
			}
		}
	}
	
	/**
	 * The rows are removed first, because fillForm appends author and subject rows instead of
	 * replacing them.
	 */
	class BookFromIsbnRetrieveTask extends AsyncLoader<Void,Void,Void> {
		public BookFromIsbnRetrieveTask(Context context, final Runnable action, int style) {
			super(context, action, style);
		}
	
		@Override
		public void onLoadingComplete() {
			resetForm();
			fillForm();
		}
	}
	

	/**
	 * Acts on how many cover URLs the runnable found: none shows a toast, one is downloaded
	 * straight away, and several open the image browser for the user to choose.
	 */
	class CoverRetrieverTask extends AsyncLoader<Void,Void,Void> {
		public CoverRetrieverTask(Context context, final Runnable action, int style) {
			super(context, action, style);
		}
	
		@Override
		public void onLoadingComplete() {
			// A null list and an empty list give the same message.
			if (possibleCoverUrls == null || possibleCoverUrls.size() == 0) {
				Toast.makeText(currentActivity,getString(R.string.aucun_livre_avec_le_meme_isbn_ou_titre), Toast.LENGTH_LONG)
						.show();
			}else{
				if(possibleCoverUrls!= null && possibleCoverUrls.size()==1  ){
					final String url= possibleCoverUrls.get(0);				
					new AsyncLoader<Void,Void,Void>(getActivity(), new Runnable() {			
						@Override
						public void run() {
							CoverManager coverManager=new CoverManager(getApplicationContext());
							// The downloaded file is named after the book title plus ".png", and
							// the cover view is redrawn once the loader finishes.
							currentBook.CoverPath= coverManager.ManageNewCoverFromUrl(url,currentBook.title+".png");}
					},android.R.style.Theme_Holo_Dialog_NoActionBar){					
						@Override
						public void onLoadingComplete() {
							refreshCoverView();						
						}
					}.execute((Void) null);
					
				}else{
					// The chosen URL comes back through onActivityResult under
					// ACTION_IMAGE_GETFROMWEB.
					if (possibleCoverUrls!= null && possibleCoverUrls.size()>1){
						Intent imageBrowser = new Intent(getApplicationContext(),
		                        GetImageBrowserActivity.class);
						imageBrowser.putExtra("imagesUrl", possibleCoverUrls);
						startActivityForResult(imageBrowser, ACTION_IMAGE_GETFROMWEB);
					} 
				}
			}
		}
	}
	

	/**
	 * The dialog cannot be cancelled by touching outside it; only the yes or no buttons close it.
	 */
	private void askForConfirmationOverwritte(String warningMessage) {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage(warningMessage).setCancelable(false)
		.setPositiveButton(getString(R.string.oui), confirmOverwrite).setNegativeButton(getString(R.string.non),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Runs the ISBN lookup once the user accepts the overwrite.
	 */
	private android.content.DialogInterface.OnClickListener confirmOverwrite = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			putFromIsbn();;

		}
	};
	
	/**
	 * A book without authors gets one empty row so there is always a field to type into; otherwise
	 * one row per author.
	 */
	protected void AddAuthorsForm() {
		// Also called when authors is null, then addAuthor adds to that list, so a null list here
		// would fail.
		if (currentBook.authors == null || currentBook.authors.size() == 0) {
			addAuthor();
		} else {
			for (int i = 0; i < currentBook.authors.size(); i++) {
				addAuthorsAutoComplete(currentBook.authors.get(i));
			}
		}
	}
	protected void AddSubjectsForm() {
		if (currentBook.subjects == null || currentBook.subjects.size() == 0) {
			addSubject();
		} else {
			for (int i = 0; i < currentBook.subjects.size(); i++) {
				addSubjectsAutoComplete(currentBook.subjects.get(i));
			}
		}
	}

	/**
	 * Appends the row and gives it focus, which fires its focus listener; fillForm moves focus
	 * away afterwards.
	 */
	private void addAuthorsAutoComplete(Author anAuthor){
		TextView authorView = createAuthorsAutoComplete(anAuthor);		
		authorView.setTextAppearance(this, R.style.formLabelContent);		
		authorsLayout.addView(authorView);
		authorView.requestFocus();
	}

	private void addSubjectsAutoComplete(Subject aSubject){
		TextView subjectView = createSubjectsAutoComplete(aSubject);		
		subjectView.setTextAppearance(this, R.style.formLabelContent);		
		subjectsLayout.addView(subjectView);
		subjectView.requestFocus();
	}
	/**
	 * Each row gets its own adapter loaded with every author name currently stored.
	 */
	private AutoCompleteTextView createAuthorsAutoComplete(Author anAuthor){
		ArrayList<String> authors = Author.GetAllName(this); 	
		return CreateIdNameItemAutoComplete(getString(R.string.auteur), anAuthor, authors);
	}
	
	private AutoCompleteTextView createSubjectsAutoComplete(Subject aSubject){
		ArrayList<String> subjects = Subject.GetAllName(this); 	
		return CreateIdNameItemAutoComplete(getString(R.string.theme), aSubject, subjects);
	}
	
	/**
	 * Builds one editable row for an author or subject: suggestions from the given names, a unique
	 * tag recorded with the item's id and type, placeholder handling on focus, and a context menu
	 * for deletion.
	 */
	private AutoCompleteTextView CreateIdNameItemAutoComplete(String itemType, IdNameItem anItem, ArrayList<String> autoCompleteData) {
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.listitem_basic, autoCompleteData);
		AutoCompleteTextView editView = new AutoCompleteTextView(this); 
		editView.setAdapter(adapter);	
		editView.setText(anItem.GetName());
		// The tag is a plain integer; onCreateContextMenu and deleteView parse it back from the
		// view.
		int viewId = GetanInternalId();		
		listOfInternalId.add(new internalId(viewId, anItem.GetId(), itemType));
		
		editView.setTag(viewId); 
		editView.setLongClickable(true);
		editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				manageDefaultValue(v,hasFocus);
			}
		});
		// An item with no name starts out showing the placeholder text.
		manageDefaultValue(editView,false);
		
		// Registering lets a long press on the row open the delete/cancel menu.
		registerForContextMenu(editView); 
		return editView;
	}

	/**
	 * Shows the a_definir placeholder text in empty fields: gaining focus clears it so the user
	 * can type, and losing focus with an empty field puts it back. v must be an EditText or the
	 * cast fails.
	 */
	private void manageDefaultValue(View v, boolean hasFocus){
		EditText theView = (EditText) v;
		// Only the exact placeholder text is cleared; any other text is left untouched.
		if ( hasFocus && theView.getText().toString().equals(getString(R.string.a_definir))){
			theView.setText("");
		}
		if (!hasFocus && (theView.getText().toString().length() == 0
				|| theView.getText().toString().equals(getString(R.string.a_definir)))){
			theView.setText(getString(R.string.a_definir));
		}
	}
	
	/**
	 * Adds a single always-visible "OK" action that saves the book.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ITEM_SAVE, 1, "OK").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_ITEM_SAVE:
				save();
				break;
			// The up arrow takes the same path as finish, including the unsaved-changes prompt.
			case android.R.id.home:
				BookEditActivity.this.finishActivity();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}		
}

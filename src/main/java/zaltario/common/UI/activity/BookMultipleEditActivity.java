/*
 * Lets the user edit several books at once through the single-book edit form it extends.
 * manageCallingIntent loads the books named in a semicolon-separated "booksId" extra into
 * editedBooks. fillCurrentBook then merges them into currentBook: a field that all books share
 * keeps its value, a field that differs gets a marker, and the author and subject lists become a
 * union by name. fillForm shows that merged book in the form. On save, each field that differs
 * from the merged value is written to every edited book, the books are stored and the merge is
 * rebuilt, so both hasChangedWithoutSaving and save compare against currentBook rather than
 * against one book.
 */
package zaltario.common.UI.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.GotFlagSpinnerAdapter;
import zaltario.common.adapter.ReadFlagSpinnerAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.DbItem;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Subject;
import zaltario.common.entity.User;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;

public class BookMultipleEditActivity extends BookEditActivity
{
	
	/**
	 * Marker for an int field (read flag, got flag, format) whose values differ between the edited
	 * books. save() never writes it to the read or got flag.
	 */
	public static final int multipleValueAsInt=99;
	/**
	 * Text marker for string fields whose values differ between the books. onCreate replaces it
	 * with the localized R.string.valeurs_multiples, so the text shown in the form is the same
	 * text save compares against.
	 */
	public String multipleValueAsString="MULTIPLE_VALUES";
	
	 /**
	  * Books being edited, in the order their ids appear in the "booksId" extra; every write in
	  * save goes to each of them.
	  */
	 ArrayList<Book> editedBooks;
	 /**
	  * When true, authors are shown, compared and written back; when false, initFormControl hides
	  * the authors layout and save leaves each book's authors untouched.
	  */
	 boolean tenirCompteAuteurs=true;
	 /**
	  * Same rule as for authors, applied to subjects.
	  */
	 boolean tenirCompteSubjects=true;
	
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			Utils.Debug("EDITBOOK", "Start onCreate");

			// Recuperation ressources
			multipleValueAsString=this.getString(R.string.valeurs_multiples);

			// Only a fresh start builds and fills the merged book; when the activity is recreated
			// with saved state, neither step runs here.
			if (savedInstanceState == null)
			{
				fillCurrentBook();
				fillForm();
			}
		}

		protected void onStop()
		{
			super.onStop();
		}

		@Override
		public void onStart()
		{
			super.onStart();
            BibliothequeApplication.sendHit("BookMultipleEditActivity");

		}

		// On traite l'intent pour determiner les livres a editer
		protected void manageCallingIntent()
		{
			callingIntent = getIntent();

			if (callingIntent.getExtras() == null) finish();

			if (!callingIntent.hasExtra("booksId")) finish();

			
			editedBooks= new ArrayList<Book>();
			
			// Ids arrive as one string such as "12;40;7", which gives three books loaded by id.
			// Each part must parse as a long, or Long.parseLong throws NumberFormatException.
			String[] booksId=callingIntent.getStringExtra("booksId").split(";");
			for (String bookid :booksId)
			{
				Book aBook= new Book(this, Long.parseLong(bookid));
				editedBooks.add(aBook);			
			}
		}

		protected void fillCurrentBook()
		{
			// Starts from a blank book and copies each mergeable field of the first edited book.
			// With no edited books, the blank book is left as is.
			currentBook = new Book(this);

			if (editedBooks==null || editedBooks.size()==0) return;
			
			currentBook.user = editedBooks.get(0).user;
			currentBook.readFlag= editedBooks.get(0).readFlag;
			currentBook.gotFlag= editedBooks.get(0).gotFlag;
			// The lists are copied into new ArrayLists, so the union built below adds to
			// currentBook's own lists and not to the first book's.
			currentBook.authors= new ArrayList<Author>();
			for(Author anAuthor : editedBooks.get(0).authors)
				{currentBook.authors.add(anAuthor);}
			
			currentBook.subjects= new ArrayList<Subject>();
			for(Subject aSubject : editedBooks.get(0).subjects)
			{currentBook.subjects.add(aSubject);}
			
			currentBook.publisher = editedBooks.get(0).publisher;
			currentBook.publishedDate = editedBooks.get(0).publishedDate;
			currentBook.Serie = editedBooks.get(0).Serie;
			currentBook.Annotation = editedBooks.get(0).Annotation;
			currentBook.Storage = editedBooks.get(0).Storage;
			currentBook.Format = editedBooks.get(0).Format;
			
			
			
			// Compares each book, the first one included, with the merged values. Once a field
			// becomes the marker, later books are compared against the marker itself. Example:
			// read flags 1, 1, 0 leave readFlag at 1 after the second book and set it to 99 at the
			// third.
			for (Book aBook :editedBooks )
			{
				// l utilisateur
				if (!currentBook.user.equals(aBook.user))
				{
					currentBook.user=multipleValueAsString;
				}
				
				// Read flag
				if (currentBook.readFlag!= aBook.readFlag)
				{
					currentBook.readFlag=multipleValueAsInt;
				}
				
				// Got it
				if (currentBook.gotFlag!= aBook.gotFlag)
				{
					currentBook.gotFlag=multipleValueAsInt;
				}
				
				// Auteurs
				if (aBook.authors.size()!=currentBook.authors.size() && tenirCompteAuteurs) needToSave=true;
				
				for(Author anAuthor : aBook.authors)
				{
					// ListContainsByName matches by name, so two author objects with the same name
					// count once in the union.
					if(!DbItem.ListContainsByName(currentBook.authors, anAuthor)) { currentBook.authors.add(anAuthor); if (tenirCompteAuteurs) needToSave=true;}
				}
				
				// Subjects
				if (aBook.subjects.size()!=currentBook.subjects.size() && tenirCompteSubjects) needToSave=true;
				
				for(Subject aSubject : aBook.subjects)
				{
					if(!DbItem.ListContainsByName(currentBook.subjects, aSubject)) { currentBook.subjects.add(aSubject); if (tenirCompteSubjects) needToSave=true;}
				}
				
				// Editeur
				if(!currentBook.publisher.equals(aBook.publisher)) {currentBook.publisher=multipleValueAsString;}
				
				// published date
				if(!currentBook.publishedDate.equals(aBook.publishedDate)) {currentBook.publishedDate=multipleValueAsString;}
				
				// serie
				if(!currentBook.Serie.equals(aBook.Serie)) {currentBook.Serie=multipleValueAsString;}
				
				// Annotation
				if(!currentBook.Annotation.equals(aBook.Annotation)) {currentBook.Annotation=multipleValueAsString;}
				
				// rangement
				if(!currentBook.Storage.equals(aBook.Storage)) {currentBook.Storage=multipleValueAsString;}
				
				// Format
				if (currentBook.Format!= aBook.Format) {currentBook.Format=multipleValueAsInt;}
				
				
				
			}
			
			// On construit la liste en html
			String listTitleBooks="<big><u>"+getString(R.string.liste_des_livres_edites)+" </u></big><br><br>";
			// Builds an HTML list with each book's title in bold and its authors' toString in
			// italics, and shows it in listEditedBooks.
			for (Book aBook : editedBooks)
			{
				listTitleBooks+="<b>"+aBook.title+"</b> <i>"+aBook.authors.toString()+"</i><br>" ;
				
			}
				listEditedBooks.setText(Html.fromHtml(listTitleBooks));
				// The merged book holds no cover path; the cover row is hidden, and covers are
				// handled only through deleteCover, for all books at once.
				currentBook.CoverPath=null;
			

		}
		
		/**
		 * Two lists are equal when both are null, or when they have the same size and their items'
		 * toString values match position by position. A null list never equals a non-null one.
		 * Example: [A,B] and [B,A] are unequal.
		 */
		protected <T> boolean areEquals (ArrayList<T> list1, ArrayList<T> list2)
		{
			// TODO : gerer mieux
			boolean areEquals=false;
			
			if (list1==null && list2==null ) areEquals=true;
			else if ((list1==null && list2!=null) || (list1!=null && list2==null) ) areEquals=false;
			else if (list1.size()!=list2.size()) areEquals=false;
			else 
			{
				areEquals=true;
				for (int i=0;i<list1.size() && areEquals;i++)
				{
					if(!list1.get(i).toString().equals(list2.get(i).toString())) areEquals=false;
				}
			}
			

			
			return areEquals;
		}

		// Initialise les controles du formulaire
		protected void initFormControl()
		{
			// After the base form is set up, fields that belong to one book only are disabled and
			// show the non-modifiable text, and the single-cover controls are hidden.
			super.initFormControl();
			
				title.setEnabled(false);
				title.setText(getString(R.string.non_modifiable));
				isbn.setEnabled(false);
				isbn.setText(getString(R.string.non_modifiable));
				summary.setEnabled(false);
				summary.setText(getString(R.string.non_modifiable));
				fromIsbn.setEnabled(false);
				publishedDate.setEnabled(false);
				publishedDate.setText(getString(R.string.non_modifiable));
				serieOrder.setEnabled(false);
				serieOrder.setText(getString(R.string.non_modifiable));

			btnGetCover.setVisibility(View.INVISIBLE);
			btnDeleteCover.setVisibility(View.VISIBLE);
			// On n'affiche pas la ligne de la couverture, inutile
			coverView.setVisibility(View.GONE);
			btnTakePhoto.setVisibility(View.GONE);
			
			note.setVisibility(View.GONE);

			user.setEnabled(true);
			// Both spinners are built from the value lists that carry a multiple-values entry, so
			// fillForm can select a merged flag equal to multipleValueAsInt.
			readFlagSpinner
					.setAdapter(new ReadFlagSpinnerAdapter(this,
							R.layout.spinner_list_item, Book.ReadFlagValue
									.GetAllWithMultipleValue()));
			gotFlagSpinner.setAdapter(new GotFlagSpinnerAdapter(this,
					R.layout.spinner_list_item,
					Book.GotFlagValue.GetAllWithMultiplesValues()));

			readFlagSpinner.setEnabled(true);
			gotFlagSpinner.setEnabled(true);

			note.setEnabled(true);

			addAuthor.setEnabled(true);
			addSubject.setEnabled(true);
			authorsLayout.setEnabled(true);
			subjectsLayout.setEnabled(true);

			publisher.setEnabled(true);

			serieValue.setEnabled(true);

			annotation.setEnabled(true);

			rangement.setEnabled(true);
			dummyForFocus.setEnabled(true);

			// Format
			radioFormatPrinted.setEnabled(true);
			radioFormatNumeric.setEnabled(true);

			// On affiche le bouton de suppression des couverture et son texte, et
			// on cache le bouton de suppression unitaire
			btnDeleteMultipleCover.setVisibility(View.VISIBLE);
			btnDeleteCover.setVisibility(View.GONE);
			this.listEditedBooks.setVisibility(View.VISIBLE);
			
			// The author and subject sections are hidden when the matching flag is false, in line
			// with what save and hasChangedWithoutSaving leave out.
			setAuthorsDataEnable(tenirCompteAuteurs);
			setSubjectsDataEnable(tenirCompteSubjects);

			// Deleting covers asks for confirmation first. Only the positive button calls
			// deleteCover; the negative button just closes the dialog.
			btnDeleteMultipleCover.setOnClickListener(new View.OnClickListener()
			{

				@Override public void onClick(View v)
				{
					final AlertDialog.Builder alertDeleteCover = new AlertDialog.Builder(v.getContext());
					alertDeleteCover.setMessage(BookMultipleEditActivity.this.getString(R.string.voulez_vous_supprimer_les_couvertures));
					alertDeleteCover.setPositiveButton(
							BookMultipleEditActivity.this.getString(R.string.oui),
							new DialogInterface.OnClickListener()
							{
								@Override public void onClick(
										DialogInterface dialog, int which)
								{
									deleteCover();

								}
							});
					alertDeleteCover.setNegativeButton(
							BookMultipleEditActivity.this.getString(R.string.non),
							new DialogInterface.OnClickListener()
							{
								@Override public void onClick(
										DialogInterface dialog, int which)
								{
								}
							});
					alertDeleteCover.show();
				}
			});
		}

		private void setSubjectsDataEnable(boolean value)
		{
			int currentVisibility = (value) ? View.VISIBLE : View.GONE;
			subjectsLayout.setVisibility(currentVisibility);
		}

		/**
		 * Removes each edited book's cover right away, without waiting for save, and sets
		 * actionDone so finishActivity returns RESULT_OK even if nothing else changed.
		 */
		private void deleteCover()
		{
			for (Book aBook : editedBooks)
			{
				// The path is read before deleteCover runs, so the broadcast below names the path
				// the book held beforehand.
				String coverPath = aBook.CoverPath;
				aBook.deleteCover(this);
				// Asking the media scanner for each deleted cover file drops it out of media
				// listings.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
						.parse("file://" + coverPath)));
			}
			actionDone = true;
		}

		private void setAuthorsDataEnable(boolean value)
		{
			int currentVisibility = (value) ? View.VISIBLE : View.GONE;
					
			authorsLayout.setVisibility(currentVisibility);
		}

		private void fillForm()
		{
			if (currentBook == null) return;

			// An empty user falls back to the default user's name. Writing that name into
			// currentBook keeps save and hasChangedWithoutSaving from treating it as an edit.
			if (currentBook.user == null || currentBook.user.length() == 0)
			{
				currentBook.user = User.GetDefaultUser(this).Name;
			}
			user.setText(currentBook.user);
			

			publisher.setText(currentBook.publisher);
			publishedDate.setText(currentBook.publishedDate);

			// Format codes are 1 for printed, 2 for numeric and 3 for both. Any other value, such
			// as the marker 99, leaves both radios unchecked.
			radioFormatPrinted.setChecked((currentBook.Format ==1 || currentBook.Format==3));
			radioFormatNumeric.setChecked((currentBook.Format ==2 || currentBook.Format==3));
			
			// Selects the spinner item whose integer value equals the merged flag; each item's
			// toString must parse as an int. If no item matches, the selection stays as it was.
			for (int i = 0; i < readFlagSpinner.getAdapter().getCount(); i++)
			{
				if (Integer.parseInt(readFlagSpinner.getAdapter().getItem(i)
						.toString()) == currentBook.readFlag)
					readFlagSpinner.setSelection(i);
			}
			
			for (int i = 0; i < gotFlagSpinner.getAdapter().getCount(); i++)
			{
				if (Integer.parseInt(gotFlagSpinner.getAdapter().getItem(i)
						.toString()) == currentBook.gotFlag)
					gotFlagSpinner.setSelection(i);
			}
			
			serieValue.setText(currentBook.Serie);

			annotation.setText(currentBook.Annotation);

			rangement.setText(currentBook.Storage);

			// Builds the author and subject views from the merged lists.
			AddAuthorsForm();
			AddSubjectsForm();
			dummyForFocus.requestFocus();
		}
		
		@Override public void finishActivity()
		{
			// The prompt appears only when three things hold: no save or cover deletion has
			// happened, the form differs from the merged book, and the preference asks for it.
			// Otherwise the result is RESULT_OK after an action and RESULT_CANCELED without one,
			// with the calling intent as data.
			boolean hasChanged = hasChangedWithoutSaving();

			if (!actionDone && hasChanged
					&& biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(this))
			{
				quitWithoutSaving = new ForQuitWithoutSavingDialogActivity(
						this, 
						getString(R.string.vous_allez_quitter_sans_sauver),
						quitWithoutSavingDialogResult);
				quitWithoutSaving.show();
				return;
			}
			else
			{
				int result = (actionDone) ?
						RESULT_OK : RESULT_CANCELED;
				setResult(result, callingIntent);
				super.finishWithoutCheckforSave();
			}

		}
		
		@Override
		protected boolean hasChangedWithoutSaving()
		{
			// On a detecté des changements, donc on doit sauver de toute facon
			if (needToSave) return true;

			// Each field is compared as text against the merged value, so a field still showing
			// the multiple-values text counts as unchanged.
			if (!user.getText().toString().equals(currentBook.user))
			return true;
			if (!publisher.getText().toString()
					.equals(currentBook.publisher))
				return true;
			if (!publishedDate.getText().toString()
					.equals(currentBook.publishedDate))
				return true;
			// Both radios are compared with what the stored format implies. With Format 3 and only
			// printed checked, the numeric check differs and this returns true.
			if
			(
				radioFormatPrinted.isChecked() != (currentBook.Format == 1 || currentBook.Format == 3) ||
				radioFormatNumeric.isChecked() != (currentBook.Format == 2 || currentBook.Format == 3)
			) 
			return true;
			if (Integer.parseInt(readFlagSpinner.getSelectedItem().toString()) != currentBook.readFlag)
			return true;
			if (Integer.parseInt(gotFlagSpinner.getSelectedItem().toString()) != currentBook.gotFlag)
			return true;
			if (!serieValue.getText().toString().equals(currentBook.Serie))
				return true;
			if (!annotation.getText().toString()
					.equals(currentBook.Annotation))
				return true;
			if (!rangement.getText().toString().equals(currentBook.Storage))
				return true;
			// Author names from the views are compared in order with the merged list, so the same
			// names in another order count as a change.
			if (tenirCompteAuteurs)
			{
				ArrayList<String> tmpAuthors = extractFromViewList(authorsLayout);
				if (tmpAuthors.size() != currentBook.authors.size())
					return true;

				boolean authorshasChanged = false;
				for (int i = 0; i < tmpAuthors.size() && !authorshasChanged; i++)
				{
					if (!tmpAuthors.get(i).toString()
							.equals(currentBook.authors.get(i).name))
						authorshasChanged = true;
				}

				if (authorshasChanged == true) return true;
			}
			
			if (tenirCompteSubjects)
			{
				ArrayList<String> tmpSubjects = extractFromViewList(subjectsLayout);
				if (tmpSubjects.size() != currentBook.subjects.size())
					return true;

				boolean subjectsHasChanged = false;
				for (int i = 0; i < tmpSubjects.size() && !subjectsHasChanged; i++)
				{
					if (!tmpSubjects.get(i).toString()
							.equals(currentBook.subjects.get(i).name))
						subjectsHasChanged = true;
				}

				if (subjectsHasChanged == true) return true;
			}

			return false;
		}


		@Override
		public void save()
		{
			// Starts from needToSave, so books whose lists disagreed in fillCurrentBook are saved
			// even if no field is touched.
			boolean hasChanges=needToSave;
			
			// Each field is written to every book only if its text differs from the merged value;
			// leaving the multiple-values text in place keeps each book's own value.
			if (!user.getText().toString().equals(currentBook.user))
			{
				for (Book aBook : editedBooks) aBook.user=user.getText().toString();
				hasChanges=true;
			}
			
			if (!publisher.getText().toString().equals(currentBook.publisher))
			{
				for (Book aBook : editedBooks) aBook.publisher=publisher.getText().toString();
				hasChanges=true;
			}
			
			if (!publishedDate.getText().toString()
					.equals(currentBook.publishedDate))
				{
				for (Book aBook : editedBooks) aBook.publishedDate=publishedDate.getText().toString();
				hasChanges=true;
				}
			
			if
			(
				radioFormatPrinted.isChecked() != (currentBook.Format == 1 || currentBook.Format == 3) ||
				radioFormatNumeric.isChecked() != (currentBook.Format == 2 || currentBook.Format == 3)
			) 
			{
				// Rebuilds the code from the radios: printed adds 1 and numeric adds 2, so both
				// give 3, and neither gives 0, which is stored as -1.
				int format=0;
				
				if (radioFormatPrinted.isChecked()) format++;
				if (radioFormatNumeric.isChecked()) format+=2;
				
				if (format==0) format=-1;
				
				for (Book aBook : editedBooks) aBook.Format=format;
				hasChanges=true;
			}
		
			
			// Leaving the multiple-values entry selected keeps each book's own flag.
			if (Integer.parseInt(readFlagSpinner.getSelectedItem().toString()) != currentBook.readFlag && Integer.parseInt(readFlagSpinner.getSelectedItem().toString())!=multipleValueAsInt)
			{
				for (Book aBook : editedBooks) aBook.readFlag=Integer.parseInt(readFlagSpinner.getSelectedItem().toString());
				hasChanges=true;
			}
			// The got flag follows the read flag's rule: only a new value other than the marker is
			// written to every book.
			if (Integer.parseInt(gotFlagSpinner.getSelectedItem().toString()) != currentBook.gotFlag && Integer.parseInt(gotFlagSpinner.getSelectedItem().toString())!=multipleValueAsInt)
			{
				for (Book aBook : editedBooks) 
				{	
					aBook.gotFlag=Integer.parseInt(gotFlagSpinner.getSelectedItem().toString());
					Utils.Debug("EDITION MULTIPLE : On met ca dans gotFlag", ""+aBook.gotFlag);
				}
				hasChanges=true;
			}
			
			if (!serieValue.getText().toString().equals(currentBook.Serie))
			{
				for (Book aBook : editedBooks) aBook.Serie=serieValue.getText().toString();; hasChanges=true;
			}
			if (!annotation.getText().toString().equals(currentBook.Annotation))
			{
				for (Book aBook : editedBooks) aBook.Annotation=annotation.getText().toString();; hasChanges=true;
			}
			if (!rangement.getText().toString().equals(currentBook.Storage))
			{
				for (Book aBook : editedBooks) aBook.Storage=rangement.getText().toString(); hasChanges=true;
			}
			
			if (tenirCompteAuteurs)
			{
 
				//TODO : ATTENTION, il faudra comparer chaque auteur avec la liste et pas seulement la taille et l ordre par lequel ils apparaissent
				ArrayList<String> tmpAuthors = extractFromViewList(authorsLayout);
				if (tmpAuthors.size() != currentBook.authors.size())
				{
					hasChanges = true;
	
				}
				
				// Names are compared position by position up to the shorter list, and any mismatch
				// marks a change.
				for (int i = 0; i < tmpAuthors.size() && i < currentBook.authors.size(); i++)
				{
					if (!tmpAuthors.get(i).toString()
							.equals(currentBook.authors.get(i).name))
					{
					hasChanges = true;
					}
				}
				
				
				// Si tenirCompteAuteurs ; alors on modifie les auteurs
				ArrayList<Author>authors=new ArrayList<Author>();
				
				// Builds one new Author per view from its text; a view carrying a tag gets
				// DbItem.NoId as its id. The single list built here is assigned to every edited
				// book whether or not anything changed, but the books are stored only when
				// hasChanges is true.
				for (int i = 0; i < authorsLayout.getChildCount(); i++)
				{
					Author anAuthor=new Author(this);
					AutoCompleteTextView view = (AutoCompleteTextView) authorsLayout.getChildAt(i);
					anAuthor.name=view.getText().toString();
					if (view.getTag() != null) anAuthor.id = DbItem.NoId;
					
					
					authors.add(anAuthor);
				}
				
				for (Book aBook : editedBooks) aBook.authors=authors; 

			}
			
			if (tenirCompteSubjects)
			{
				//TODO : ATTENTION, il faudra comparer chaque subject avec la liste et pas seulement la taille

				ArrayList<String> tmpSubjects = extractFromViewList(subjectsLayout);
				
				if (tmpSubjects.size() != currentBook.subjects.size())
				{
						hasChanges = true;
					}
					
				for (int i = 0; i < tmpSubjects.size() && i < currentBook.subjects.size(); i++)
				{
					if (!tmpSubjects.get(i).toString()
								.equals(currentBook.subjects.get(i).name))
					{
							hasChanges = true;
					}
				}
				// Si tenirComptesubjects ; alors on modifie les subjects
					
				ArrayList<Subject>subjects=new ArrayList<Subject>();
					
				// Subjects are rebuilt from their views the same way as authors, and a tagged view
				// gets DbItem.NoId.
				for (int i = 0; i < subjectsLayout.getChildCount(); i++)
				{
					Subject aSubject=new Subject(this);
					AutoCompleteTextView view = (AutoCompleteTextView) subjectsLayout.getChildAt(i);
					aSubject.name=view.getText().toString();
					if (view.getTag() != null) aSubject.id = DbItem.NoId;
					subjects.add(aSubject);
				}
					
				for (Book aBook : editedBooks) aBook.subjects=subjects; 
		
			}
				

		
			// After storing, the merge is rebuilt from the updated books so later comparisons use
			// the saved values. needToSave is cleared and actionDone set, so finishActivity
			// returns RESULT_OK without prompting.
			if (hasChanges)
			{
				// On sauve tout
				for (Book aBook : editedBooks) aBook.Save(getApplicationContext());
							
				// On refait le current book
				fillCurrentBook();
				needToSave = false;
				actionDone = true;
			}
			
			// Closes through finishActivity in both cases; it prompts only when no action was done
			// and the form still differs.
			finishActivity();
		}
}

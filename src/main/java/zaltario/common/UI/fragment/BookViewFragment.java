/*
 * Builds a read-only view of one book in onCreateView from currentBook, which setCurrentBook
 * creates from a book id. If the fragment is recreated without that call, only the close button is
 * set up. Each optional line goes through setField, so a line with an empty value disappears
 * instead of showing a bare label. The close button acts only inside HomeActivity. The action
 * buttons start other screens with the book's id, or show the share dialog.
 */
package zaltario.common.UI.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import zaltario.common.UI.activity.BookGetByAuthorsActivity;
import zaltario.common.UI.activity.GetSuggestionListActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.ShareActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;

/**
 * Shows one book read-only. setCurrentBook and showCloseBtn are called before the fragment is
 * attached. From here the user opens the other books of the authors, the suggestions and the
 * share dialog.
 */
public class BookViewFragment extends Fragment {

	Book currentBook;
	/**
	 * Defaults to hidden. showCloseBtn has to be called before onCreateView reads it.
	 */
	boolean showCloseBtn = false;

	public void showCloseBtn(boolean show) {
		this.showCloseBtn = show;
	}

	public void setCurrentBook(Context context, long idBook) {
		// Replaces any book set earlier. The view shows it only if this runs before onCreateView.
		this.currentBook = new Book(context, idBook);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_book_view, container, false);

		// Bouton de fermeture (panneau de détail de l'accueil)
		ImageView btnClose = (ImageView) v.findViewById(R.id.fragment_book_view__close);
		btnClose.setVisibility(showCloseBtn ? View.VISIBLE : View.GONE);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In any other host activity the click does nothing.
				if (getActivity() instanceof HomeActivity) {
					((HomeActivity) getActivity()).hideViewBook();
				}
			}
		});

		// Recréé par le système sans livre : rien à afficher
		if (currentBook != null) {
			fillView(v);
		}

		return v;
	}

	private void fillView(View v) {
		((TextView) v.findViewById(R.id.fragment_book_view__title)).setText(currentBook.title);
		((TextView) v.findViewById(R.id.fragment_book_view__authors)).setText(Author.toString(currentBook.authors));

		// Subjects are stored separated by ";" and shown with " - ": for example "Roman;Policier"
		// becomes "Roman - Policier". Null gives an empty string, which hides the line.
		String subjects = "";
		if (currentBook.proxySubjects != null)
			subjects = currentBook.proxySubjects.replace(";", " - ");
		setField(v, R.id.fragment_book_view__subjects, getString(R.string.theme), subjects);

		((RatingBar) v.findViewById(R.id.fragment_book_view__note)).setRating(currentBook.Note);
		((TextView) v.findViewById(R.id.fragment_book_view__readFlag)).setText(Book.ReadFlagValue.GetStringValue(getActivity(), currentBook.readFlag));
		((TextView) v.findViewById(R.id.fragment_book_view__gotFlag)).setText(Book.GotFlagValue.GetStringValue(getActivity(), currentBook.gotFlag));

		setField(v, R.id.fragment_book_view__isbn, "ISBN", currentBook.isbn);
		setField(v, R.id.fragment_book_view__publisher, getString(R.string.editeur), currentBook.publisher);
		setField(v, R.id.fragment_book_view__publishedDate, getString(R.string.date_edition), currentBook.publishedDate);

		String serie = currentBook.Serie;
		// The volume number is added only when there is a series name and SerieOrder is above
		// zero. For example "Tintin" with order 3 becomes "Tintin, <Tome> 3", while order 0 shows
		// the name alone.
		if (serie != null && serie.length() > 0 && currentBook.SerieOrder > 0)
			serie += ", " + getString(R.string.Tome) + " " + currentBook.SerieOrder;
		setField(v, R.id.fragment_book_view__serie, getString(R.string.Serie), serie);
		setField(v, R.id.fragment_book_view__storage, getString(R.string.Rangement), currentBook.Storage);
		// The borrower or lender line appears only when the book is lent in one direction or the
		// other; otherwise null is passed, which hides it.
		boolean lent = currentBook.gotFlag == Book.GotFlagValue.I_LEND_IT_TO_SOMEONE || currentBook.gotFlag == Book.GotFlagValue.SOMEONE_LEND_IT_TO_ME;
		setField(v, R.id.fragment_book_view__pretNom,
				getString(currentBook.gotFlag == Book.GotFlagValue.I_LEND_IT_TO_SOMEONE ? R.string.prete_a : R.string.prete_de), lent ? currentBook.PretNom : null);

		((TextView) v.findViewById(R.id.fragment_book_view__summary)).setText(currentBook.summary);

		// Couverture
		ImageView cover = (ImageView) v.findViewById(R.id.fragment_book_view__cover);
		// A null cover falls back to the "not available" image.
		Bitmap bmp = currentBook.GetCover(getActivity());
		if (bmp != null)
			cover.setImageBitmap(bmp);
		else
			cover.setImageResource(R.drawable.not_avalaible);

		// Autres livres des auteurs
		Button btnByAuthors = (Button) v.findViewById(R.id.fragment_book_view__byAuthors);
		btnByAuthors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), BookGetByAuthorsActivity.class);
				intent.putExtra("bookId", currentBook.id);
				startActivity(intent);
			}
		});

		// Suggestions : il faut un ISBN (ni vide, ni a_definir)
		Button btnSuggestions = (Button) v.findViewById(R.id.fragment_book_view__suggestions);
		// Hidden for a null ISBN, an empty ISBN, or the a_definir placeholder text. The listener
		// below is still attached but cannot be reached while the button is hidden.
		if (currentBook.isbn == null || currentBook.isbn.length() == 0
				|| currentBook.isbn.equals(getString(R.string.a_definir))) {
			btnSuggestions.setVisibility(View.GONE);
		}
		btnSuggestions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), GetSuggestionListActivity.class);
				intent.putExtra("isbn", currentBook.isbn);
				intent.putExtra("initialBookId", currentBook.id);
				startActivity(intent);
			}
		});

		// Partage
		Button btnShare = (Button) v.findViewById(R.id.fragment_book_view__share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ShareActivity is built with the activity and the book id and shown directly, not
				// started through an intent.
				new ShareActivity(getActivity(), currentBook.id).show();
			}
		});
	}

	/**
	 * Shows "label : value", or hides the line when the value is empty.
	 */
	private void setField(View v, int id, String label, String value) {
		TextView field = (TextView) v.findViewById(id);
		// The line is hidden when the value is null or empty.
		if (value == null || value.length() == 0) {
			field.setVisibility(View.GONE);
		} else {
			field.setText(label + " : " + value);
		}
	}
}

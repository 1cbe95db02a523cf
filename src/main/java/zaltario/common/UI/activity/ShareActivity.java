/*
 * A dialog that prefills a recommendation for one book and shares it to Facebook, Twitter or
 * Google+ through the SocialAuth adapter. The book-id constructor loads the Book. onCreate builds
 * the text from a string resource, the title and the authors, then calls performShare, which
 * registers the providers on the share button. When the user finishes signing in to a provider,
 * ResponseListener uploads the cover image for Facebook or posts a status for the others. The
 * message and upload listeners report the HTTP status with a toast and then close the dialog.
 */
package zaltario.common.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class ShareActivity extends Dialog {

	EditText contentShare;
	Button btnShare;
	/**
	 * Created in performShare. ResponseListener reads its current provider, so it has to exist
	 * before any sign-in completes.
	 */
	SocialAuthAdapter adapter;
	Book currentBook;

	/**
	 * Loads the book here so onCreate can fill the share text from it.
	 */
	public ShareActivity(Context context, long bookId) {
		super(context);

		currentBook = new Book(context, bookId);
	}

	/**
	 * With no book, onCreate leaves the text empty and skips performShare, so no providers are
	 * attached to the button.
	 */
	public ShareActivity(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		setContentView(R.layout.layout_share);

		btnShare = (Button) findViewById(R.id.share__button);
		contentShare = (EditText) findViewById(R.id.share__text);

		if (currentBook != null) {
			String bookTitle = currentBook.title;
			String sep = "";
			// Builds "title (author - author)". For example, title "Atlas" with author sort names
			// "X" and "Y" gives "Atlas (X - Y)". The separator is empty before the first author
			// and " - " after it.
			bookTitle += " (";
			for (Author anAuthor : currentBook.authors) {
				bookTitle += sep + anAuthor.sortName;
				sep = " - ";
			}
			bookTitle += ")";

			// Html.fromHtml turns each <br> into a line break, so the recommendation line and the
			// title are separated by a blank line.
			contentShare.setText(Html.fromHtml(getContext().getString(R.string.je_vous_recommande_ce_livre) + "<br><br>" + bookTitle));
			performShare();
		}
	}

	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("ShareActivity");
	}

	protected void performShare() {
		new SocialAuthAdapter(new DialogListener() {
			public void onError(SocialAuthError e) {
			}

			public void onComplete(Bundle arg0) {
			}

			public void onCancel() {
			}

			public void onBack() {
			}
		});

		adapter = new SocialAuthAdapter(new ResponseListener());

		adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
		adapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
		adapter.addProvider(SocialAuthAdapter.Provider.GOOGLEPLUS, R.drawable.googleplus);

		// Attaches the registered providers to btnShare, so pressing it starts provider sign-in,
		// which ends in ResponseListener.
		adapter.enable(btnShare);
	}

	/**
	 * Called by the post and upload listeners to close the dialog once a result is known.
	 */
	public void finishActivity() {
		dismiss();
	}

	private final class MessageListener implements SocialAuthListener<Integer> {
		public void onExecute(String provider, Integer t) {
			Integer status = t;
			// 200, 201 and 204 are the HTTP OK, Created and No Content statuses; any other status
			// is reported as not posted.
			if (status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204)
				Toast.makeText(getContext(), "Message posted", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getContext(), "Message not posted", Toast.LENGTH_LONG).show();

			// The dialog closes whatever the status was.
			finishActivity();
		}

		public void onError(SocialAuthError e) {
		}
	}

	private final class UploadImageListener implements SocialAuthListener<Integer> {
		public void onExecute(String provider, Integer t) {
			// Same statuses as MessageListener count as uploaded.
			if (t.intValue() == 200 || t.intValue() == 201 || t.intValue() == 204)
				Toast.makeText(getContext(), "Image Uploaded", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getContext(), "Image not uploaded", Toast.LENGTH_LONG).show();

			finishActivity();
		}

		public void onError(SocialAuthError e) {
		}

	}

	/**
	 * Receives the end of the provider sign-in started from the share button.
	 */
	private class ResponseListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// Facebook gets the cover image, other providers a status update
			if (adapter.getCurrentProvider().getProviderId().equalsIgnoreCase("facebook")) {
				try {
					// The current text box content is the caption and "<isbn>.png" is the file
					// name, so text the user edited after the prefill is what gets shared.
					adapter.uploadImageAsync(contentShare.getText().toString(), currentBook.isbn + ".png",
							currentBook.GetCover(getContext()), 0, new UploadImageListener());
				} catch (Exception e) {
					// A failure while reading the cover or starting the upload is logged and told to
					// the user, and the dialog stays open.
					e.printStackTrace();
					Toast.makeText(getContext(), "Image not uploaded", Toast.LENGTH_LONG).show();
				}
			} else {
				// Posts the edited text as a status; MessageListener reports the result and closes
				// the dialog.
				adapter.updateStatus(contentShare.getText().toString(), new MessageListener(), false);
			}
		}

		@Override
		public void onBack() {

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(SocialAuthError e) {
		}
	}

	private class ResponseListener2 implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			adapter.updateStatus("Message qui sera affich\u00e9 dans le flux d'actualit\u00e9", new MessageListener(), false);
		}

		@Override
		public void onBack() {

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(SocialAuthError e) {
		}
	}

}

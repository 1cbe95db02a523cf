/*
 * Builds a two-button confirmation dialog. Only the positive button deletes the DbItem and then
 * runs the optional PostAction. The dialog is returned without being shown.
 */
package zaltario.common.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import zaltario.common.database.DbItem;

/**
 * Dialogues communs de l'application
 */
public class DialogHelper {

	/**
	 * Action lancée après la suppression confirmée
	 */
	public interface PostAction {
		void execute();
	}

	/**
	 * "Oui" supprime l'item puis lance l'action, "non" ferme seulement le dialogue.
	 */
	public static AlertDialog getDeleteConfirmationAlertDialog(final Context context, String title, String message,
			String yes, String no, final DbItem item, final PostAction after) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs on the UI thread, before the follow-up action. Passing null as
				// the action just skips it.
				item.Delete(context);
				if (after != null) {
					after.execute();
				}
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}

/*
 * Tests the synchronization screen's upload and restore buttons against a remote copy kept as a
 * plain file under the app's files folder. Both buttons start disabled until a folder search
 * finishes. Restore also needs a remote copy, and transfers show a ProgressDialog that closes on
 * both success and failure. uploadedOnce prepares one book, a device name and a first upload.
 * remoteCopy gives the remote file's path, and transfer clicks a button, optionally confirms, and
 * waits for the progress to close. The tests check button states, toast texts, the trash folder
 * and book counts after successful and failing transfers.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.recordPack;
import static zaltario.common.AppScreens.saveBook;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.SynchronizationActivity;
import zaltario.common.entity.Book;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    @Test
    public void uploadedDatabaseBringsBackADeletedBookOnRestore() throws Exception {
        // Two books by the same author; Le Horla is kept so it can be deleted after the upload and
        // brought back by the restore.
        saveBook("Bel-Ami", "Guy de Maupassant");
        Book horla = saveBook("Le Horla", "Guy de Maupassant");
        recordPack("packsynchro01");

        HomeActivity home = startHome();
        final SynchronizationActivity sync = openFromDrawer(home, R.id.menu_drive, SynchronizationActivity.class);
        final View upload = sync.findViewById(R.id.synchro_localToDrive);
        final View restore = sync.findViewById(R.id.synchro_driveToLocal);
        final TextView fileInfo = (TextView) sync.findViewById(R.id.synchro_fileInfo);

        // Connected, the zaltaRio folder is made and no copy is there yet
        waitFor("the folder search", () -> upload.isEnabled());
        // The connection label must end with the localized "yes" string once the search has
        // connected.
        assertTrue(((TextView) sync.findViewById(R.id.synchro_connectionInfo)).getText().toString().endsWith(sync.getString(R.string.oui)));
        assertEquals(sync.getString(R.string.fichier_de_synchro_absent), fileInfo.getText().toString());
        // Restore stays disabled while no remote copy exists.
        assertFalse(restore.isEnabled());

        // Upload: the device name is asked once
        upload.performClick();
        // Running the looper makes the device-name prompt show before its text field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Salon");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The file info mentions the device name only after the upload has finished and the remote
        // file has been read back.
        waitFor("the remote file's info", () -> fileInfo.getText().toString().contains("Salon"));
        assertTrue(restore.isEnabled());
        final File remote = remoteCopy();
        // Matching sizes show the whole local database file was copied.
        assertEquals(context().getDatabasePath("bibliotek.db").length(), remote.length());
        // The name is kept in preferences, which is why the second upload does not ask for it
        // again.
        assertEquals("Salon", biblioTekSharePrefences.getSyncDeviceName(context()));

        long horlaId = horla.id;
        // Deleting after the upload leaves the book only in the remote copy.
        horla.Delete(context());
        assertEquals(1, Book.Size(context()));

        restore.performClick();
        ShadowLooper.idleMainLooper();
        // Restore asks for confirmation before overwriting the local database.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the restore", () -> "C'est terminé".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, Book.Size(context()));
        // The restored row keeps its original id, so loading by that id finds the title again.
        assertEquals("Le Horla", new Book(context(), horlaId).title);

        // The name is not asked again; the older copy goes to the trash
        upload.performClick();
        ShadowLooper.idleMainLooper();
        // The newest dialog is the progress rather than a name prompt, which shows the name was
        // not asked.
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        final File trash = new File(context().getFilesDir(), "drive/.trash");
        // The earlier remote copy must land in drive/.trash and a new copy must exist once the
        // progress has closed.
        waitFor("the second upload", () -> !progress.isShowing() && trash.list().length > 0 && remote.isFile());
    }

    @Test
    public void failedUploadsCloseTheProgressAndSayWhy() throws Exception {
        // Starts from one completed upload, so both buttons are enabled and the remote file
        // exists.
        final SynchronizationActivity sync = uploadedOnce();
        final View upload = sync.findViewById(R.id.synchro_localToDrive);
        final View restore = sync.findViewById(R.id.synchro_driveToLocal);
        final File remote = remoteCopy();

        // Refresh: no transfer until the search has found the folder again
        sync.findViewById(R.id.synchro_refresh).performClick();
        // Refresh disables both buttons at once, before the new search has finished.
        assertFalse(upload.isEnabled());
        assertFalse(restore.isEnabled());
        waitFor("the new search", () -> upload.isEnabled() && restore.isEnabled());

        // The copy was removed from another device, so it cannot be trashed
        assertTrue(remote.delete());
        // The upload first moves the old copy to the trash; with that file gone this step fails,
        // and the error toast is the access error.
        transfer(upload, false);
        assertEquals(sync.getString(R.string.une_erreur_est_survenue_en_accedant), ShadowToast.getTextOfLatestToast());

        // A new copy, then the local database cannot be read: no empty copy replaces it
        sync.findViewById(R.id.synchro_refresh).performClick();
        // The failed upload left no remote copy, so only upload comes back enabled after the
        // search.
        waitFor("the new search", () -> upload.isEnabled());
        transfer(upload, false);
        waitFor("the remote file's info", () -> restore.isEnabled());
        // Deleting the local database makes the next upload fail while reading it.
        assertTrue(context().getDatabasePath("bibliotek.db").delete());
        transfer(upload, false);
        // This failure reports the copy error, not the access error seen above.
        assertEquals(sync.getString(R.string.une_erreur_est_survenue_en_recopiant), ShadowToast.getTextOfLatestToast());
        waitFor("the file search", () -> !restore.isEnabled());
        // The previous copy was moved off before the read failed, so the remote folder ends with
        // no copy and the rerun search disables restore.
        assertFalse(remote.exists());
    }

    @Test
    public void failedRestoresCloseTheProgressAndKeepTheBooks() throws Exception {
        final SynchronizationActivity sync = uploadedOnce();
        final View upload = sync.findViewById(R.id.synchro_localToDrive);
        final View restore = sync.findViewById(R.id.synchro_driveToLocal);
        final File remote = remoteCopy();
        // A second local book gives a count of 2, which each failed restore must leave unchanged.
        saveBook("Le Horla", "Guy de Maupassant");

        // The download cannot be written beside the database
        File temp = context().getDatabasePath("temp.db");
        // A directory named temp.db beside the database blocks the download from being written
        // there.
        assertTrue(temp.mkdir());
        transfer(restore, true);
        assertEquals(sync.getString(R.string.une_erreur_est_survenue_en_recopiant), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Book.Size(context()));
        // Removed so the next cases fail only for their own reason.
        assertTrue(temp.delete());

        // The remote entry cannot be opened as a file
        assertTrue(remote.delete() && remote.mkdir());
        // The remote path is now a directory, so opening it as a file fails with the access error.
        transfer(restore, true);
        assertEquals(sync.getString(R.string.une_erreur_est_survenue_en_accedant), ShadowToast.getTextOfLatestToast());

        // The copy was removed from another device
        assertTrue(remote.delete());
        // With the remote entry gone entirely, restore fails with the same access error.
        transfer(restore, true);
        assertEquals(sync.getString(R.string.une_erreur_est_survenue_en_accedant), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Book.Size(context()));
    }

    /** One book, the sync pack and a device name; the screen after its first upload. */
    private static SynchronizationActivity uploadedOnce() throws Exception {
        saveBook("Bel-Ami", "Guy de Maupassant");
        recordPack("packsynchro01");
        // Setting the name beforehand skips the name prompt, so the first upload goes straight to
        // the progress dialog.
        biblioTekSharePrefences.setSyncDeviceName(context(), "Salon");
        SynchronizationActivity sync = openFromDrawer(startHome(), R.id.menu_drive, SynchronizationActivity.class);
        final View upload = sync.findViewById(R.id.synchro_localToDrive);
        final View restore = sync.findViewById(R.id.synchro_driveToLocal);
        waitFor("the folder search", () -> upload.isEnabled());
        transfer(upload, false);
        waitFor("the remote file's info", () -> restore.isEnabled());
        return sync;
    }

    /** The drive's copy of the database, in the local Drive stand-in's folder. */
    private static File remoteCopy() {
        // Built from the activity's own folder and file name constants under files/drive.
        return new File(context().getFilesDir(), "drive/" + SynchronizationActivity.SYNCFOLDER_NAME + "/" + SynchronizationActivity.SYNCFILE_NAME);
    }

    /** Taps a transfer button, answers yes to the restore question, and waits for the progress to close. */
    private static void transfer(View button, boolean confirm) throws Exception {
        button.performClick();
        // The looper must run so the restore question or the progress dialog is actually shown.
        ShadowLooper.idleMainLooper();
        if (confirm) {
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Whatever dialog is newest after the click (and any confirmation) must be the progress.
        assertTrue(progress instanceof ProgressDialog);
        // The progress closes on failure as well, so callers read the outcome from toasts and
        // files afterwards.
        waitFor("the transfer to end", () -> !progress.isShowing());
    }
}

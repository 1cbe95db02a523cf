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
        assertTrue(((TextView) sync.findViewById(R.id.synchro_connectionInfo)).getText().toString().endsWith(sync.getString(R.string.oui)));
        assertEquals(sync.getString(R.string.fichier_de_synchro_absent), fileInfo.getText().toString());
        assertFalse(restore.isEnabled());

        // Upload: the device name is asked once
        upload.performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Salon");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the remote file's info", () -> fileInfo.getText().toString().contains("Salon"));
        assertTrue(restore.isEnabled());
        final File remote = new File(context().getFilesDir(), "drive/" + SynchronizationActivity.SYNCFOLDER_NAME + "/" + SynchronizationActivity.SYNCFILE_NAME);
        assertEquals(context().getDatabasePath("bibliotek.db").length(), remote.length());
        assertEquals("Salon", biblioTekSharePrefences.getSyncDeviceName(context()));

        long horlaId = horla.id;
        horla.Delete(context());
        assertEquals(1, Book.Size(context()));

        restore.performClick();
        ShadowLooper.idleMainLooper();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the restore", () -> "C'est terminé".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, Book.Size(context()));
        assertEquals("Le Horla", new Book(context(), horlaId).title);

        // The name is not asked again; the older copy goes to the trash
        upload.performClick();
        ShadowLooper.idleMainLooper();
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        final File trash = new File(context().getFilesDir(), "drive/.trash");
        waitFor("the second upload", () -> !progress.isShowing() && trash.list().length > 0 && remote.isFile());
    }
}

package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.UI.PackScreensHelper.context;
import static zaltario.common.UI.PackScreensHelper.waitFor;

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
import java.util.concurrent.Callable;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.SynchronizationActivity;
import zaltario.common.entity.Book;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    @Test
    public void uploadedDatabaseBringsBackADeletedBookOnRestore() throws Exception {
        PackScreensHelper.saveBook("Bel-Ami", "Guy de Maupassant");
        Book horla = PackScreensHelper.saveBook("Le Horla", "Guy de Maupassant");
        biblioTekSharePrefences.setBillingCheck(context(), "packsynchro01", System.currentTimeMillis());

        HomeActivity home = PackScreensHelper.startHome();
        final SynchronizationActivity sync = PackScreensHelper.openFromDrawer(home, R.id.menu_drive, SynchronizationActivity.class);
        final View upload = sync.findViewById(R.id.synchro_localToDrive);
        final View restore = sync.findViewById(R.id.synchro_driveToLocal);
        final TextView fileInfo = (TextView) sync.findViewById(R.id.synchro_fileInfo);

        // Connected, the zaltaRio folder is made and no copy is there yet
        waitFor("the folder search", new Callable<Boolean>() {
            public Boolean call() {
                return upload.isEnabled();
            }
        });
        assertTrue(((TextView) sync.findViewById(R.id.synchro_connectionInfo)).getText().toString().endsWith(sync.getString(R.string.oui)));
        assertEquals(sync.getString(R.string.fichier_de_synchro_absent), fileInfo.getText().toString());
        assertFalse(restore.isEnabled());

        // Upload: the device name is asked once
        upload.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Salon");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the remote file's info", new Callable<Boolean>() {
            public Boolean call() {
                return fileInfo.getText().toString().contains("Salon");
            }
        });
        assertTrue(restore.isEnabled());
        final File remote = new File(context().getFilesDir(), "drive/" + SynchronizationActivity.SYNCFOLDER_NAME + "/" + SynchronizationActivity.SYNCFILE_NAME);
        assertEquals(context().getDatabasePath("bibliotek.db").length(), remote.length());
        assertEquals("Salon", biblioTekSharePrefences.getSyncDeviceName(context()));

        long horlaId = horla.id;
        horla.Delete(context());
        assertEquals(1, Book.Size(context()));

        restore.performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the restore", new Callable<Boolean>() {
            public Boolean call() {
                return "C'est terminé".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2, Book.Size(context()));
        assertEquals("Le Horla", new Book(context(), horlaId).title);

        // The name is not asked again; the older copy goes to the trash
        upload.performClick();
        ShadowLooper.idleMainLooper();
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        final File trash = new File(context().getFilesDir(), "drive/.trash");
        waitFor("the second upload", new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing() && trash.list().length > 0 && remote.isFile();
            }
        });
    }
}

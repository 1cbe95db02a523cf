/*
 * Robolectric tests of adding books by barcode: a drawer entry on the home screen starts
 * ScanActivity, which asks the scanner app through the ZXing SCAN intent, and its result returns
 * to home. Before each test the scanner activity is registered and home is started. scanFromDrawer
 * plays each step of that round trip by hand, because Robolectric records started activities but
 * does not create them. The tests then check either the edit form that home opens or the books
 * saved by a multiple scan.
 */
package zaltario.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.ScanActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public WebStubRule web = new WebStubRule();
    /**
     * Application context shared by the test, the package manager shadow and the saved data.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void installScannerAndOpenHome() throws Exception {
        // The ZXing scanner app is on the device: it answers the SCAN intent.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Without this activity and its filter with the DEFAULT category, no activity would
        // resolve the implicit SCAN intent.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        // Home is started with the package's launcher intent, as the system would start it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Work posted during setup runs here, so the drawer is ready to be clicked.
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the drawer entry, scans each ISBN in ScanActivity and hands its result back to home. */
    private void scanFromDrawer(int menuId, int requestCode, String... isbns) {
        home.findViewById(menuId).performClick();
        // The request code tells home which kind of add the scan was for.
        ShadowActivity.IntentForResult toScan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(requestCode, toScan.requestCode);
        // ScanActivity is built from the recorded intent, since nothing starts it automatically.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan.intent).setup().get();
        for (String isbn : isbns) {
            // ScanActivity starts the scanner once for each ISBN, so every loop pass expects a
            // fresh request.
            Intent toScanner = shadowOf(scan).getNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", toScanner.getAction());
            // The scanner's answer carries the code in SCAN_RESULT and its format in
            // SCAN_RESULT_FORMAT.
            shadowOf(scan).receiveResult(toScanner, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", isbn).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        }
        // After several codes ScanActivity keeps asking for more, and a cancelled scan ends the
        // series; one code ends it at once.
        if (isbns.length > 1) {
            shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        }
        assertTrue(scan.isFinishing());
        // The result is returned under home's original request intent, so home sees the request
        // code it used.
        shadowOf(home).receiveResult(toScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scanOneIsbnOpensTheFormFilledFromTheWeb() {
        // Request code 40 belongs to the single-scan entry.
        scanFromDrawer(R.id.menu_addScan, 40, "9780261102217");
        // A single scan opens BookEditActivity rather than saving the book.
        Intent toEdit = shadowOf(home).getNextStartedActivity();
        assertEquals(BookEditActivity.class.getName(), toEdit.getComponent().getClassName());
        BookEditActivity edit = Robolectric.buildActivity(BookEditActivity.class, toEdit).setup().get();
        // Lets the form finish filling from the lookup before its fields are read.
        ShadowLooper.idleMainLooper();

        assertEquals("The Hobbit", ((EditText) edit.findViewById(R.id.editTitle)).getText().toString());
        LinearLayout authors = (LinearLayout) edit.findViewById(R.id.editListAuthor);
        assertEquals(1, authors.getChildCount());
        assertEquals("J.R.R. Tolkien", ((TextView) authors.getChildAt(0)).getText().toString());
        assertEquals("HarperCollins", ((TextView) edit.findViewById(R.id.editPublisher)).getText().toString());
        // The downloaded cover is stored in the image folder under the ISBN followed by .png.
        assertTrue(new File(Utils.getImagePath(), "9780261102217.png").isFile());
    }

    @Test
    public void scanSeveralSavesEachBookWithItsTitle() {
        // Recorded at the current time, so the stored check is recent when the multiple-scan entry
        // is opened.
        biblioTekSharePrefences.setBillingCheck(context, "packmulti01", System.currentTimeMillis());
        // Three codes: one the lookup knows, one it does not, and Dune, which is checked through
        // the toast.
        scanFromDrawer(R.id.menu_addScanMultiple, Navigation.SCAN_MULTIPLE_BOOK, "9782070408504", "9791234567896", "9780441172719");

        // All three books are saved directly, without opening the form.
        ArrayList<Book> books = Book.GetByFilterOptimise(context, null, null, true);
        assertEquals(3, books.size());
        ArrayList<String> titles = new ArrayList<String>();
        for (Book b : books) {
            titles.add(b.title + "/" + b.isbn + "/" + b.proxyAuthors);
        }
        String toDefine = context.getString(R.string.a_definir);
        // An unrecognised ISBN is still saved, with the a_definir text as both its title and its
        // author string.
        String unknown = toDefine + "/9791234567896/" + toDefine;
        assertTrue(titles.toString(), titles.contains("Le Petit Prince/9782070408504/Antoine de Saint-Exupéry") && titles.contains(unknown));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Dune"));
    }
}

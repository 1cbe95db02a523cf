/*
 * Robolectric tests of the web lookups made while editing a book and by the bulk jobs: filling the
 * form from an ISBN, fetching or picking a cover, row reuse in the image browser, and the drawer
 * jobs that fetch covers, fill untitled books and fill publisher data. The helpers drive each
 * activity by hand. edit opens the form, fillFrom and pickImage play the dialog and result steps,
 * and waitFor runs the looper until work on the app's threads has ended. runFromDrawer launches a
 * job and returns its final report, and saved covers are checked as files in Utils.getImagePath.
 */
package zaltario.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import zaltario.common.AppScreens;
import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.BookGetCoverActivity;
import zaltario.common.UI.activity.BookGetEditorActivity;
import zaltario.common.UI.activity.GetImageBrowserActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;

@RunWith(RobolectricTestRunner.class)
public class WebLookupTest {
    @Rule
    public WebStubRule web = new WebStubRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private Book saved(String title, String isbn) {
        Book book = new Book(context);
        book.title = title;
        book.isbn = isbn;
        book.Save(context);
        return book;
    }

    /**
     * A null book opens an empty form, while a saved book is loaded through its id.
     */
    private BookEditActivity edit(Book book) {
        Intent intent = new Intent(context, BookEditActivity.class);
        if (book != null) {
            intent.putExtra("idBook", book.id);
        }
        return Robolectric.buildActivity(BookEditActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs work posted by the click, such as dialogs and lookups, before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    /** The edit form opened GetImageBrowserActivity: picks the image of that path and hands the answer back. */
    private static void pickImage(BookEditActivity edit, String path) {
        // The edit form's pending request to the browser; its intent is used again to return the
        // answer.
        ShadowActivity.IntentForResult toBrowser = shadowOf(edit).getNextStartedActivityForResult();
        GetImageBrowserActivity browser = Robolectric.buildActivity(GetImageBrowserActivity.class, toBrowser.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) browser.findViewById(R.id.image_browse_listView);
        // Adapter items are the image paths or URLs themselves, matched with equals.
        int position = 0;
        while (!list.getAdapter().getItem(position).equals(path)) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(edit).receiveResult(toBrowser.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Types the ISBN, asks to fill from it and agrees to replace the form (it always holds an author row). */
    private static void fillFrom(BookEditActivity edit, String isbn) {
        ((EditText) edit.findViewById(R.id.editIsbn)).setText(isbn);
        // The click shows a confirmation dialog; the positive button agrees to replace the form's
        // content.
        click(edit, R.id.editIsbnFillFrom);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fillFromIsbnAsksGoogleThenAmazon() {
        BookEditActivity edit = edit(null);
        fillFrom(edit, "9780747532699");
        assertEquals("Harry Potter and the Philosopher's Stone", text(edit, R.id.editTitle));
        assertEquals("Bloomsbury", text(edit, R.id.editPublisher));

        // Only the Amazon side knows this one.
        fillFrom(edit, "9780441172719");
        assertEquals("Dune", text(edit, R.id.editTitle));
        assertEquals("Ace Books", text(edit, R.id.editPublisher));
        // The Amazon answer also supplies the published date.
        assertEquals("1990", text(edit, R.id.editPublishedDate));
        LinearLayout authors = (LinearLayout) edit.findViewById(R.id.editListAuthor);
        // The second fill replaces the author row left by the first fill instead of adding to it.
        assertEquals(1, authors.getChildCount());
        assertEquals("Frank Herbert", ((TextView) authors.getChildAt(0)).getText().toString());
    }

    @Test
    public void coverFromTheWebOrFromTheStoredImages() {
        // Dune is known by its own ISBN only: the single candidate is taken at once.
        Book dune = saved("Dune", "9780441172719");
        BookEditActivity edit = edit(dune);
        click(edit, R.id.editRetrieveCover);
        // No activity was started, so no image browser was opened for the single candidate.
        assertNull(shadowOf(edit).getNextStartedActivity());
        // The cover file is named after the book's title.
        File duneCover = new File(Utils.getImagePath(), "Dune.png");
        assertTrue(duneCover.isFile());

        // Two editions found by title, then its own ISBN: the user picks one of the three.
        Book hp = saved("Harry Potter", "9782070518425");
        edit = edit(hp);
        click(edit, R.id.editRetrieveCover);
        // The stub's base URL is read from this system property; the picked image is one of the
        // candidates.
        String base = System.getProperty("zaltaRio.webBase");
        pickImage(edit, base + "/images/P/0747532699.png");
        // Menu item 0 persists the edit: the CoverPath read back from the database changes only
        // after it.
        shadowOf(edit).clickMenuItem(0);
        // The cover fetched in the form is named after the title, Harry Potter.png.
        assertEquals(new File(Utils.getImagePath(), "Harry Potter.png").getPath(), new Book(context, hp.id).CoverPath);

        // An image already on the device.
        edit = edit(dune);
        click(edit, R.id.editBrowsePhoto);
        pickImage(edit, duneCover.getPath());
        shadowOf(edit).clickMenuItem(0);
        // A local image is stored under its own path, without a copy under a new name.
        assertEquals(duneCover.getPath(), new Book(context, dune.id).CoverPath);
    }

    @Test
    public void aReusedRowShowsTheImageOfItsNewUrl() {
        String base = System.getProperty("zaltaRio.webBase");
        // The first URL finds no image: its late end would hide the reused row.
        ArrayList<String> urls = new ArrayList<String>(Arrays.asList(base + "/images/P/0000000000.png", base + "/images/P/0441172717.png"));
        Intent intent = new Intent(context, GetImageBrowserActivity.class).putStringArrayListExtra("imagesUrl", urls);
        GetImageBrowserActivity browser = Robolectric.buildActivity(GetImageBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) browser.findViewById(R.id.image_browse_listView);
        // The row of the first URL is reused for the second; the first download ends last.
        final ArrayList<Runnable> downloads = new ArrayList<Runnable>();
        // Downloads are collected instead of run, so the test chooses the order in which they
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // Without a view to reuse, the row is created and the first URL's download is queued.
        ImageView row = (ImageView) list.getAdapter().getView(0, null, list);
        // Reusing the same row for position 1 queues the second download.
        list.getAdapter().getView(1, row, list);
        // The second download finishes first and the first finishes last.
        downloads.get(1).run();
        downloads.get(0).run();
        // The tasks' results are delivered to the main thread here.
        ShadowLooper.idleMainLooper();
        // The first download's failure, delivered last, must not hide the row or clear the second
        // image.
        assertEquals(View.VISIBLE, row.getVisibility());
        assertNotNull(row.getDrawable());
    }

    /** Runs the main looper (its clock too) until done holds, for work on the app's own threads. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Stops trying after 60 seconds; the final assertion then fails.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Moves the looper clock forward 100 ms, so delayed posts run as well.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Leaves time for the app's worker threads to progress between checks.
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    /** Opens a bulk job from the drawer, launches it and waits for its report. */
    private String runFromDrawer(int menuId, int buttonId, final int messageId) throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        home.findViewById(menuId).performClick();
        Intent toJob = shadowOf(home).getNextStartedActivity();
        // The job activity is built by the class name found in the started intent.
        final Activity job = Robolectric.buildActivity(Class.forName(toJob.getComponent().getClassName()).asSubclass(Activity.class), toJob).setup().get();
        click(job, buttonId);
        final String done = context.getString(R.string.termine);
        // Waits until the message text ends with the termine string.
        waitFor(() -> text(job, messageId).endsWith(done));
        // The list is not read again: the button is hidden at the end.
        waitFor(() -> job.findViewById(buttonId).getVisibility() != View.VISIBLE);
        return text(job, messageId);
    }

    @Test
    public void aStoppedRunCannotBeLaunchedAgainBesideItsWorker() throws Exception {
        // Gives both jobs a book to work on.
        saved("1984", "9780451524935");
        HomeActivity home = AppScreens.startHome();
        Activity[] jobs = {AppScreens.openFromDrawer(home, R.id.menu_recuperation_couverture, BookGetCoverActivity.class),
                AppScreens.openFromDrawer(home, R.id.menu_recuperation_DonneesEditeur, BookGetEditorActivity.class)};
        int[] buttons = {R.id.getCover_btn, R.id.getEditor_btn};
        for (int i = 0; i < jobs.length; i++) {
            final View button = jobs[i].findViewById(buttons[i]);
            click(jobs[i], buttons[i]);
            // The second click comes while the first run is still going, and the button must then
            // be disabled.
            click(jobs[i], buttons[i]);
            assertFalse(button.isEnabled());
            // The test moves on only after the worker has ended and the button is hidden.
            waitFor(() -> button.getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void bulkCoversFetchesMissingCovers() throws Exception {
        Book book = saved("1984", "9780451524935");
        String report = runFromDrawer(R.id.menu_recuperation_couverture, R.id.getCover_btn, R.id.getCover_message);
        // The report shows each book as a counter, the title, then ...ok.
        assertTrue(report, report.contains("1.1984...ok"));
        assertEquals(new File(Utils.getImagePath(), "9780451524935.png").getPath(), new Book(context, book.id).CoverPath);
    }

    @Test
    public void bulkIsbnFillsUntitledBooks() throws Exception {
        // Saved with no title, so the ISBN job picks this book to fill.
        Book book = saved(null, "9780060935467");
        String report = runFromDrawer(R.id.menu_recuperation_parISBN, R.id.getEditor_btn, R.id.getEditor_message);
        // The report shows the ISBN, then the title found, then ...ok.
        assertTrue(report, report.contains("isbn : 9780060935467...To Kill a Mockingbird...ok"));
        Book filled = new Book(context, book.id);
        assertEquals("To Kill a Mockingbird", filled.title);
        assertEquals("Harper Lee", filled.authors.get(0).name);
    }

    @Test
    public void bulkEditorFillsPublisherAndDateOfFoundBooksOnly() throws Exception {
        Book found = saved("Animal Farm", "9780451526342");
        Book unknown = saved("Inconnu", "9781234567897");
        String report = runFromDrawer(R.id.menu_recuperation_DonneesEditeur, R.id.getEditor_btn, R.id.getEditor_message);
        assertTrue(report, report.contains("Animal Farm...ok"));
        // A book the lookup cannot find is reported with the pas_trouve text.
        assertTrue(report, report.contains("Inconnu..." + context.getString(R.string.pas_trouve)));
        assertEquals("Signet Classics", new Book(context, found.id).publisher);
        assertEquals("1996", new Book(context, found.id).publishedDate);
        // The book that was not found is left with an empty publisher.
        assertEquals("", new Book(context, unknown.id).publisher);
    }
}

package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvatia.zaltaRio.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.webstub.WebStub;

@RunWith(RobolectricTestRunner.class)
public class AddEditBookTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private HomeActivity startHome() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private BookEditActivity open(ShadowActivity.IntentForResult started) {
        BookEditActivity edit = Robolectric.buildActivity(BookEditActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return edit;
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void selectFlag(Activity a, int id, int flag) {
        Spinner spinner = (Spinner) a.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (Integer.parseInt(spinner.getItemAtPosition(i).toString()) == flag) {
                spinner.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void offline() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Book saveBook(String title, String isbn, int gotFlag) {
        Book book = new Book(context);
        book.title = title;
        book.isbn = isbn;
        book.gotFlag = gotFlag;
        book.authors.add(new Author(context, "Guy de Maupassant"));
        book.Save(context);
        return book;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String payMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void contextMenuChoice(View row, int index) {
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addBookByHandFromDrawer() throws Exception {
        HttpServer stub = WebStub.start(0);
        System.setProperty("zaltaRio.webBase", "http://127.0.0.1:" + stub.getAddress().getPort());
        try {
            HomeActivity home = startHome();
            home.findViewById(R.id.menu_addBook).performClick();
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            BookEditActivity edit = open(started);

            type(edit, R.id.editTitle, "Le Petit Prince");
            type(edit, R.id.editIsbn, "9782070408504");
            LinearLayout authors = (LinearLayout) edit.findViewById(R.id.editListAuthor);
            ((EditText) authors.getChildAt(0)).setText("Antoine de Saint-Exupéry");
            edit.findViewById(R.id.editAddAuthor).performClick();
            ((EditText) authors.getChildAt(1)).setText("Effacé");
            contextMenuChoice(authors.getChildAt(0), 1);
            contextMenuChoice(authors.getChildAt(1), 0);
            assertEquals(1, authors.getChildCount());
            ((EditText) ((LinearLayout) edit.findViewById(R.id.editListSubject)).getChildAt(0)).setText("Conte");
            type(edit, R.id.editUser, "Paul");
            ((RatingBar) edit.findViewById(R.id.editNote)).setRating(4);
            selectFlag(edit, R.id.editReadFlagSpinner, Book.ReadFlagValue.I_MUST_READ_IT_AGAIN);
            selectFlag(edit, R.id.editGotFlagSpinner, Book.GotFlagValue.I_WANT_TO_BUY_IT);
            ((CheckBox) edit.findViewById(R.id.editFormatEbook)).setChecked(true);
            type(edit, R.id.editExtended_SerieValue, "Folio");
            type(edit, R.id.editExtended_SerieOrder, "6");
            type(edit, R.id.editExtended_Storage, "Salon");
            type(edit, R.id.editExtended_Annotation, "Offert par Marie");
            shadowOf(edit).clickMenuItem(0);
            ShadowLooper.idleMainLooper();

            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
            ShadowLooper.idleMainLooper();
            ListView list = (ListView) home.findViewById(R.id.fragment_book_list__list);
            assertEquals(1, list.getAdapter().getCount());
            Book saved = new Book(context, ((Book) list.getAdapter().getItem(0)).id);
            assertEquals("Le Petit Prince", saved.title);
            assertEquals("9782070408504", saved.isbn);
            assertEquals(1, saved.authors.size());
            assertEquals("Antoine de Saint-Exupéry", saved.authors.get(0).name);
            assertEquals("Conte", saved.subjects.get(0).name);
            assertEquals("Paul", saved.user);
            assertEquals(4, saved.Note);
            assertEquals(Book.ReadFlagValue.I_MUST_READ_IT_AGAIN, saved.readFlag);
            assertEquals(Book.GotFlagValue.I_WANT_TO_BUY_IT, saved.gotFlag);
            assertEquals(3, saved.Format);
            assertEquals("Folio", saved.Serie);
            assertEquals(6, saved.SerieOrder);
            assertEquals("Salon", saved.Storage);
            assertEquals("Offert par Marie", saved.Annotation);
            assertNotEquals(CoverManager.GetNotAvalaibleCoverPath(), saved.CoverPath);
            assertTrue(new File(saved.CoverPath).isFile());
        } finally {
            System.clearProperty("zaltaRio.webBase");
            stub.stop(0);
        }
    }

    @Test
    public void quickActionAddRefusedPastLimitWithoutBasicPack() {
        for (int i = 0; i < 26; i++) {
            saveBook("Livre " + i, null, Book.GotFlagValue.I_GOT_IT);
        }
        HomeActivity home = startHome();
        home.findViewById(R.id.fragment_quick_action_menu__ShowHide).performClick();
        home.findViewById(R.id.fragment_quick_action_menu__AddBook).performClick();
        BookEditActivity edit = open(shadowOf(home).getNextStartedActivityForResult());
        String limit = context.getString(R.string.message_depassement_limite_bd);
        assertEquals(limit, payMessage());

        ShadowAlertDialog.reset();
        type(edit, R.id.editTitle, "Un de trop");
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(limit, payMessage());
        assertFalse(edit.isFinishing());
        assertEquals(26, Book.Size(context));

        biblioTekSharePrefences.setBillingCheck(context, "packbasic01", System.currentTimeMillis());
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertEquals(27, Book.Size(context));
    }

    @Test
    public void editFromBookViewSavesChangesAndLentName() {
        offline();
        Book book = saveBook("Le Horla", "9782070360000", Book.GotFlagValue.I_GOT_IT);
        HomeActivity home = startHome();
        ListView list = (ListView) home.findViewById(R.id.fragment_book_list__list);
        shadowOf(list).performItemClick(0);
        Intent viewIntent = shadowOf(home).getNextStartedActivity();
        BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, viewIntent).setup().get();
        shadowOf(view).clickMenuItem(60);
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        BookEditActivity edit = Robolectric.buildActivity(BookEditActivity.class, editIntent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Le Horla", text(edit, R.id.editTitle));
        assertEquals("9782070360000", text(edit, R.id.editIsbn));
        assertEquals("Guy de Maupassant", ((TextView) ((LinearLayout) edit.findViewById(R.id.editListAuthor)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.editPretNom).getVisibility());

        selectFlag(edit, R.id.editGotFlagSpinner, Book.GotFlagValue.SOMEONE_LEND_IT_TO_ME);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPretNom).getVisibility());
        assertEquals(context.getString(R.string.prete_de), text(edit, R.id.editPretNomLabel));
        selectFlag(edit, R.id.editGotFlagSpinner, Book.GotFlagValue.I_LEND_IT_TO_SOMEONE);
        assertEquals(context.getString(R.string.prete_a), text(edit, R.id.editPretNomLabel));
        type(edit, R.id.editPretNom, "Marie");
        type(edit, R.id.editTitle, "Le Horla et autres contes");
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        Book saved = new Book(context, book.id);
        assertEquals("Le Horla et autres contes", saved.title);
        assertEquals(Book.GotFlagValue.I_LEND_IT_TO_SOMEONE, saved.gotFlag);
        assertEquals("Marie", saved.PretNom);
        assertEquals(1, Book.Size(context));
    }

    private BookEditActivity changedEdit(long id, String title) {
        Intent intent = new Intent(context, BookEditActivity.class).putExtra("idBook", id);
        BookEditActivity edit = Robolectric.buildActivity(BookEditActivity.class, intent).setup().get();
        type(edit, R.id.editTitle, title);
        shadowOf(edit).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        return edit;
    }

    private void clickInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void quitWithoutSavingDialogChoices() {
        offline();
        Book book = saveBook("Bel-Ami", "9782070360001", Book.GotFlagValue.I_GOT_IT);

        BookEditActivity edit = changedEdit(book.id, "Bel-Ami (poche)");
        assertFalse(edit.isFinishing());
        clickInLatestDialog(R.id.forQuitBtnSave);
        assertTrue(edit.isFinishing());
        assertEquals("Bel-Ami (poche)", new Book(context, book.id).title);

        edit = changedEdit(book.id, "Perdu");
        clickInLatestDialog(R.id.forQuitBtnQuit);
        assertTrue(edit.isFinishing());
        assertEquals("Bel-Ami (poche)", new Book(context, book.id).title);
        assertTrue(biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(context));

        edit = changedEdit(book.id, "Perdu");
        clickInLatestDialog(R.id.forQuitBtnQuitAndNoASkAgain);
        assertTrue(edit.isFinishing());
        assertFalse(biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(context));

        ShadowDialog.reset();
        edit = changedEdit(book.id, "Perdu");
        assertTrue(edit.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Bel-Ami (poche)", new Book(context, book.id).title);
    }

    private BookEditActivity scan(HomeActivity home, String isbn) {
        home.findViewById(R.id.menu_addScan).performClick();
        Intent scanIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("Content", isbn));
        return open(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void scannedIsbnAlreadyThereAsksWhatToDo() {
        offline();
        String isbn = "9782070360002";
        Book other = saveBook("Pierre et Jean", isbn, Book.GotFlagValue.I_GOT_IT);
        HomeActivity home = startHome();

        BookEditActivity edit = scan(home, isbn);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.forDuplicationMessage)).getText().toString().contains("Pierre et Jean"));
        clickInLatestDialog(R.id.forDuplicationBtnCancel);
        assertTrue(edit.isFinishing());
        assertEquals(1, Book.Size(context));

        edit = scan(home, isbn);
        clickInLatestDialog(R.id.forDuplication_livrePrete);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.forDuplication_PreteA)).setText("Marie");
        clickInLatestDialog(R.id.forDuplication_PreteA_Ok);
        assertTrue(edit.isFinishing());
        Book lent = new Book(context, other.id);
        assertEquals(Book.GotFlagValue.I_LEND_IT_TO_SOMEONE, lent.gotFlag);
        assertEquals("Marie", lent.PretNom);

        edit = scan(home, isbn);
        clickInLatestDialog(R.id.forDuplication_livreRendu);
        assertTrue(edit.isFinishing());
        assertEquals(Book.GotFlagValue.I_GOT_IT, new Book(context, other.id).gotFlag);
        assertEquals("", new Book(context, other.id).PretNom);

        edit = scan(home, isbn);
        clickInLatestDialog(R.id.forDuplicationBtnRemplace);
        assertEquals(isbn, text(edit, R.id.editIsbn));
        type(edit, R.id.editTitle, "Pierre et Jean (poche)");
        shadowOf(edit).clickMenuItem(0);
        assertEquals(1, Book.Size(context));
        assertEquals("Pierre et Jean (poche)", new Book(context, other.id).title);

        edit = scan(home, isbn);
        clickInLatestDialog(R.id.forDuplicationBtnAdd);
        type(edit, R.id.editTitle, "Pierre et Jean (relie)");
        shadowOf(edit).clickMenuItem(0);
        assertEquals(2, Book.Size(context));
        assertEquals("Pierre et Jean (poche)", new Book(context, other.id).title);
    }
}

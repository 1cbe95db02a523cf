/*
 * Drives the book editor end to end under Robolectric by filling or changing fields in
 * BookEditActivity, saving through the options item with id 0, then reloading the book by id to
 * check what was stored. The private helpers set text, pick spinner entries by flag, cut the
 * network, store a book directly with one author and pick context-menu entries on a row. The tests
 * cover adding from the drawer while the web stub runs, the book limit lifted by a recorded pack,
 * editing from the book view with a lent-to name, a default user and a deleted cover, the
 * quit-without-saving dialog and a scanned ISBN that is already stored. Most clicks are followed
 * by idling the main looper so posted work has run before the asserts.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.choose;
import static zaltario.common.AppScreens.click;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.dialogMessage;
import static zaltario.common.AppScreens.next;
import static zaltario.common.AppScreens.open;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.recordPack;
import static zaltario.common.AppScreens.returnResult;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.startWebStub;
import static zaltario.common.AppScreens.stopWebStub;
import static zaltario.common.AppScreens.tapRow;
import static zaltario.common.AppScreens.text;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.database.DbQuery;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class AddEditBookTest {

    /**
     * Replaces the whole text of the EditText with this id in one call; an id missing from the
     * layout gives a null view and the setText call then throws.
     */
    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void selectFlag(Activity a, int id, int flag) {
        // The flag reaches choose as decimal text, so a flag of 3 is looked up as "3".
        choose((Spinner) a.findViewById(id), String.valueOf(flag));
    }

    private void offline() {
        // Removing the active network info on the Robolectric connectivity shadow leaves the app
        // with no active network for the rest of the test; every test here except the drawer one
        // calls this first.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Stores a book through Book.Save without any screen, always with the single author "Guy de
     * Maupassant", which the duplicate-ISBN test later expects in its dialog message; isbn may be
     * null, as in the limit test.
     */
    private Book saveBook(String title, String isbn, int gotFlag) {
        Book book = new Book(context());
        book.title = title;
        book.isbn = isbn;
        book.gotFlag = gotFlag;
        book.authors.add(new Author(context(), "Guy de Maupassant"));
        book.Save(context());
        return book;
    }

    private void contextMenuChoice(View row, int index) {
        // The long click opens the row's context menu as an alert dialog; index picks an entry by
        // position, and idling lets the chosen action change the layout before the caller checks
        // it.
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addBookByHandFromDrawer() throws Exception {
        // The stub is started before the home screen and stopped in finally, so a failed assert
        // does not leave the server running; this test does not go offline.
        HttpServer stub = startWebStub();
        try {
            HomeActivity home = startHome();
            BookEditActivity edit = openFromDrawer(home, R.id.menu_addBook, BookEditActivity.class);

            type(edit, R.id.editTitle, "Le Petit Prince");
            type(edit, R.id.editIsbn, "9782070408504");
            LinearLayout authors = (LinearLayout) edit.findViewById(R.id.editListAuthor);
            ((EditText) authors.getChildAt(0)).setText("Antoine de Saint-Exupéry");
            // Pressing add author appends a second author field, which is then reached as child 1.
            edit.findViewById(R.id.editAddAuthor).performClick();
            ((EditText) authors.getChildAt(1)).setText("Effacé");
            // These two choices on the two author rows leave a single row, and the name kept after
            // saving is the one typed in the first row.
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
            // The item with id 0 is the save action throughout these tests; idling lets the save
            // and finish run before the result code is read.
            shadowOf(edit).clickMenuItem(0);
            ShadowLooper.idleMainLooper();

            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            // Handing the editor's result back to home makes its list show the new book, which the
            // count of 1 checks.
            returnResult(home, edit);
            ListView list = bookList(home);
            assertEquals(1, list.getAdapter().getCount());
            // The adapter item serves only for its id; new Book(context, id) reads the stored row,
            // so the asserts check the database and not the form.
            Book saved = new Book(context(), ((Book) list.getAdapter().getItem(0)).id);
            assertEquals("Le Petit Prince", saved.title);
            assertEquals("9782070408504", saved.isbn);
            assertEquals(1, saved.authors.size());
            assertEquals("Antoine de Saint-Exupéry", saved.authors.get(0).name);
            assertEquals("Conte", saved.subjects.get(0).name);
            assertEquals("Paul", saved.user);
            assertEquals(4, saved.Note);
            assertEquals(Book.ReadFlagValue.I_MUST_READ_IT_AGAIN, saved.readFlag);
            assertEquals(Book.GotFlagValue.I_WANT_TO_BUY_IT, saved.gotFlag);
            // With the ebook box checked, the stored Format value is 3.
            assertEquals(3, saved.Format);
            assertEquals("Folio", saved.Serie);
            assertEquals(6, saved.SerieOrder);
            assertEquals("Salon", saved.Storage);
            assertEquals("Offert par Marie", saved.Annotation);
            // A cover must have been stored: its path is not the not-available placeholder and
            // names an existing file.
            assertNotEquals(CoverManager.GetNotAvalaibleCoverPath(), saved.CoverPath);
            assertTrue(new File(saved.CoverPath).isFile());
        } finally {
            stopWebStub(stub);
        }
    }

    @Test
    public void quickActionAddRefusedPastLimitWithoutBasicPack() {
        // Twenty-six books stored directly already put the count past what is allowed without a
        // pack, so opening the editor shows the limit dialog at once.
        for (int i = 0; i < 26; i++) {
            saveBook("Livre " + i, null, Book.GotFlagValue.I_GOT_IT);
        }
        HomeActivity home = startHome();
        // The quick-action panel has to be shown through its toggle before its add button can be
        // clicked.
        home.findViewById(R.id.fragment_quick_action_menu__ShowHide).performClick();
        BookEditActivity edit = open(BookEditActivity.class, click(home, R.id.fragment_quick_action_menu__AddBook));
        String limit = context().getString(R.string.message_depassement_limite_bd);
        assertEquals(limit, dialogMessage());

        // Clearing the recorded dialogs means the next check cannot pass on the dialog shown when
        // the editor opened.
        ShadowAlertDialog.reset();
        type(edit, R.id.editTitle, "Un de trop");
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(limit, dialogMessage());
        // The refused save keeps the editor open and the stored count at 26.
        assertFalse(edit.isFinishing());
        assertEquals(26, Book.Size(context()));

        // Once the pack is recorded the same editor can save without being reopened, so it
        // finishes and a 27th book is stored.
        recordPack("packbasic01");
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertEquals(27, Book.Size(context()));
    }

    @Test
    public void editFromBookViewSavesChangesAndLentName() {
        offline();
        Book book = saveBook("Le Horla", "9782070360000", Book.GotFlagValue.I_GOT_IT);
        HomeActivity home = startHome();
        tapRow(bookList(home), 0);
        BookViewActivity view = next(home, BookViewActivity.class);
        // Edit in the book view's menu opens the editor prefilled from the stored book.
        shadowOf(view).clickMenuItem(Navigation.MENU_ITEM_EDIT);
        BookEditActivity edit = next(view, BookEditActivity.class);

        assertEquals("Le Horla", text(edit, R.id.editTitle));
        assertEquals("9782070360000", text(edit, R.id.editIsbn));
        assertEquals("Guy de Maupassant", ((TextView) ((LinearLayout) edit.findViewById(R.id.editListAuthor)).getChildAt(0)).getText().toString());
        // The lent-name field stays hidden while the got flag is I_GOT_IT and appears for a
        // lending flag; its label follows the direction, prete_de for lent to me and prete_a for
        // lent to someone.
        assertEquals(View.GONE, edit.findViewById(R.id.editPretNom).getVisibility());

        selectFlag(edit, R.id.editGotFlagSpinner, Book.GotFlagValue.SOMEONE_LEND_IT_TO_ME);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPretNom).getVisibility());
        assertEquals(context().getString(R.string.prete_de), text(edit, R.id.editPretNomLabel));
        selectFlag(edit, R.id.editGotFlagSpinner, Book.GotFlagValue.I_LEND_IT_TO_SOMEONE);
        assertEquals(context().getString(R.string.prete_a), text(edit, R.id.editPretNomLabel));
        type(edit, R.id.editPretNom, "Marie");
        type(edit, R.id.editTitle, "Le Horla et autres contes");
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        Book saved = new Book(context(), book.id);
        assertEquals("Le Horla et autres contes", saved.title);
        assertEquals(Book.GotFlagValue.I_LEND_IT_TO_SOMEONE, saved.gotFlag);
        assertEquals("Marie", saved.PretNom);
        // Editing rewrites the same row instead of adding one, so the count stays at 1.
        assertEquals(1, Book.Size(context()));

        Intent toView = new Intent(context(), BookViewActivity.class).putExtra("idBook", book.id);
        // Each opening of the book view reads the stored book again, so a Save between openings is
        // enough to change the lent line, which is the direction label, " : " and the name.
        assertEquals(context().getString(R.string.prete_a) + " : Marie", text(open(BookViewActivity.class, toView), R.id.fragment_book_view__pretNom));
        saved.gotFlag = Book.GotFlagValue.SOMEONE_LEND_IT_TO_ME;
        saved.Save(context());
        assertEquals(context().getString(R.string.prete_de) + " : Marie", text(open(BookViewActivity.class, toView), R.id.fragment_book_view__pretNom));
        saved.gotFlag = Book.GotFlagValue.I_GOT_IT;
        // With I_GOT_IT the lent line is hidden, and with the ISBN set to the a_definir text the
        // suggestions section is hidden as well.
        saved.isbn = context().getString(R.string.a_definir);
        saved.Save(context());
        view = open(BookViewActivity.class, toView);
        assertEquals(View.GONE, view.findViewById(R.id.fragment_book_view__pretNom).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fragment_book_view__suggestions).getVisibility());
    }

    @Test
    public void bookWithoutUserShowsTheDefaultOneAndDeletedCoverGoesToTheMediaScanner() throws Exception {
        offline();
        Book book = saveBook("Une vie", "9782070360003", Book.GotFlagValue.I_GOT_IT);
        book.user = "Paul";
        File cover = new File(Utils.getImagePath(), "Une vie.png");
        // The cover is a real empty file in the image folder, so its deletion can be checked on
        // disk.
        assertTrue(cover.createNewFile());
        book.CoverPath = cover.getPath();
        book.Save(context());
        // A read book stored without a reader
        Book noUser = saveBook("Le Horla", "9782070360000", Book.GotFlagValue.I_GOT_IT);
        SQLiteDatabase db = DbQuery.GetDbW(context());
        // Raw SQL clears the user and sets the read flag without going through Book.Save; the
        // connection is closed before the editor opens.
        db.execSQL("Update Book set User = '', readFlag = ? where Id = ?", new Object[] {Book.ReadFlagValue.I_READ_IT, noUser.id});
        db.close();

        BookEditActivity edit = open(BookEditActivity.class, new Intent(context(), BookEditActivity.class).putExtra("idBook", noUser.id));
        // Paul, set on the other book, fills the empty user field.
        assertEquals("Paul", text(edit, R.id.editUser));
        // Home with nothing changed finishes the editor at once, with no quit dialog.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());

        edit = open(BookEditActivity.class, new Intent(context(), BookEditActivity.class).putExtra("idBook", book.id));
        // Deleting the cover asks for confirmation; the positive answer removes the file and sends
        // a media-scanner broadcast whose data path is the file path, read here as the first
        // broadcast of the test.
        edit.findViewById(R.id.editDeleteCover).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cover.exists());
        Intent scan = shadowOf(context()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(cover.getPath(), scan.getData().getPath());
    }

    /**
     * Opens the editor for a stored id, changes the title and presses home so the unsaved-changes
     * path runs; depending on the stored ask-before-quit preference the returned activity is
     * either already finishing or showing the quit dialog.
     */
    private BookEditActivity changedEdit(long id, String title) {
        Intent intent = new Intent(context(), BookEditActivity.class).putExtra("idBook", id);
        BookEditActivity edit = open(BookEditActivity.class, intent);
        type(edit, R.id.editTitle, title);
        shadowOf(edit).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        return edit;
    }

    private void clickInLatestDialog(int id) {
        // Clicks a view by id inside the most recent dialog, then idles so its handler has run.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void quitWithoutSavingDialogChoices() {
        offline();
        Book book = saveBook("Bel-Ami", "9782070360001", Book.GotFlagValue.I_GOT_IT);

        BookEditActivity edit = changedEdit(book.id, "Bel-Ami (poche)");
        assertFalse(edit.isFinishing());
        // Save in the quit dialog stores the new title, then finishes.
        clickInLatestDialog(R.id.forQuitBtnSave);
        assertTrue(edit.isFinishing());
        assertEquals("Bel-Ami (poche)", new Book(context(), book.id).title);

        edit = changedEdit(book.id, "Perdu");
        // Quit finishes without saving and leaves the ask-before-quit preference on.
        clickInLatestDialog(R.id.forQuitBtnQuit);
        assertTrue(edit.isFinishing());
        assertEquals("Bel-Ami (poche)", new Book(context(), book.id).title);
        assertTrue(biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(context()));

        edit = changedEdit(book.id, "Perdu");
        // This choice quits and turns the preference off, so later edits are no longer asked
        // about.
        clickInLatestDialog(R.id.forQuitBtnQuitAndNoASkAgain);
        assertTrue(edit.isFinishing());
        assertFalse(biblioTekSharePrefences.getAskBeforeQuitAndNotSaved(context()));

        // Resetting first makes the null check prove that no new dialog opened; home then finishes
        // directly and still drops the change.
        ShadowDialog.reset();
        edit = changedEdit(book.id, "Perdu");
        assertTrue(edit.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Bel-Ami (poche)", new Book(context(), book.id).title);
    }

    private BookEditActivity scan(HomeActivity home, String isbn) {
        // The scan result comes back to home with the ISBN in the "Content" extra; home then
        // starts the editor, which is returned.
        Intent scanIntent = click(home, R.id.menu_addScan);
        shadowOf(home).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("Content", isbn));
        return next(home, BookEditActivity.class);
    }

    @Test
    public void scannedIsbnAlreadyThereAsksWhatToDo() {
        offline();
        String isbn = "9782070360002";
        Book other = saveBook("Pierre et Jean", isbn, Book.GotFlagValue.I_GOT_IT);
        HomeActivity home = startHome();

        BookEditActivity edit = scan(home, isbn);
        // Scanning a stored ISBN opens the duplication dialog, whose message names the stored
        // book's title and author.
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.forDuplicationMessage)).getText().toString();
        assertTrue(message, message.contains("Pierre et Jean") && message.contains("Guy de Maupassant"));
        // Cancel finishes the editor without adding a book.
        clickInLatestDialog(R.id.forDuplicationBtnCancel);
        assertTrue(edit.isFinishing());
        assertEquals(1, Book.Size(context()));

        edit = scan(home, isbn);
        // The lent button reveals the lent-to field, and its OK button marks the stored book as
        // lent to the typed name.
        clickInLatestDialog(R.id.forDuplication_livrePrete);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.forDuplication_PreteA)).setText("Marie");
        clickInLatestDialog(R.id.forDuplication_PreteA_Ok);
        assertTrue(edit.isFinishing());
        Book lent = new Book(context(), other.id);
        assertEquals(Book.GotFlagValue.I_LEND_IT_TO_SOMEONE, lent.gotFlag);
        assertEquals("Marie", lent.PretNom);

        edit = scan(home, isbn);
        // Returned sets the stored book back to I_GOT_IT and clears PretNom to an empty string,
        // not null.
        clickInLatestDialog(R.id.forDuplication_livreRendu);
        assertTrue(edit.isFinishing());
        assertEquals(Book.GotFlagValue.I_GOT_IT, new Book(context(), other.id).gotFlag);
        assertEquals("", new Book(context(), other.id).PretNom);

        edit = scan(home, isbn);
        // Replace keeps the editor open with the ISBN filled in; saving overwrites the stored
        // book, so the count stays at 1.
        clickInLatestDialog(R.id.forDuplicationBtnRemplace);
        assertEquals(isbn, text(edit, R.id.editIsbn));
        type(edit, R.id.editTitle, "Pierre et Jean (poche)");
        shadowOf(edit).clickMenuItem(0);
        assertEquals(1, Book.Size(context()));
        assertEquals("Pierre et Jean (poche)", new Book(context(), other.id).title);

        edit = scan(home, isbn);
        // Add saves a second book with the same ISBN and leaves the first title as it was.
        clickInLatestDialog(R.id.forDuplicationBtnAdd);
        type(edit, R.id.editTitle, "Pierre et Jean (relie)");
        shadowOf(edit).clickMenuItem(0);
        assertEquals(2, Book.Size(context()));
        assertEquals("Pierre et Jean (poche)", new Book(context(), other.id).title);
    }
}

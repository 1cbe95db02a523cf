/*
 * Drives the home book list, the book view and the multi-edit screen through their real menus,
 * dialogs and long presses, then reads the stored books back to check the outcome. Each test seeds
 * books, starts Home and follows each screen into the next with next(), answer() and shadow menu
 * clicks. Idling the main looper between steps lets work posted by the UI finish before the
 * assertions run. Multi-selection needs the "packmulti01" pack to be recorded first; without it a
 * long press shows a paywall instead of opening the selection action mode. actionItem is how every
 * test tells whether that action mode is open.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.dialogMessage;
import static zaltario.common.AppScreens.launchHome;
import static zaltario.common.AppScreens.longPress;
import static zaltario.common.AppScreens.next;
import static zaltario.common.AppScreens.open;
import static zaltario.common.AppScreens.recordPack;
import static zaltario.common.AppScreens.saveBook;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.tapRow;
import static zaltario.common.AppScreens.titles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import zaltario.common.UI.activity.BookMultipleEditActivity;
import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.DeleteConfirmationPopup;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;

@RunWith(RobolectricTestRunner.class)
public class DeleteAndMultiEditTest {

    /** The action mode's item as the action bar shows it, or null when the action mode is closed. */
    private static View actionItem(Activity home, int id) {
        // The view can still be found in the hierarchy after the action mode closes, so isShown,
        // which is false when the view or any ancestor is hidden, is what turns a closed action
        // mode into null.
        View item = home.findViewById(id);
        return item != null && item.isShown() ? item : null;
    }

    @Test
    public void deleteFromTheBookViewThroughTheDialog() {
        // The saved Candide is kept so that its id can be looked up after the delete, to prove the
        // row itself is gone.
        Book candide = saveBook("Candide", "Voltaire");
        saveBook("Zadig", "Voltaire");
        ActivityController<HomeActivity> homeController = launchHome();
        HomeActivity home = homeController.get();
        tapRow(bookList(home), 0);
        BookViewActivity view = next(home, BookViewActivity.class);

        // The first delete is refused with the negative button: both books must still be stored
        // and the view must stay open.
        shadowOf(view).clickMenuItem(Navigation.MENU_ITEM_DELETE);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Book.Size(view));
        assertFalse(view.isFinishing());

        shadowOf(view).clickMenuItem(Navigation.MENU_ITEM_DELETE);
        // Confirming removes the book from the main table and from the full-text index (FTSSize),
        // a read by the old id comes back with a null title, and the view finishes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Book.Size(view));
        assertEquals(1, Book.FTSSize(view));
        assertNull(new Book(view, candide.id).title);
        assertTrue(view.isFinishing());

        // Cycling Home through pause, stop, restart and resume acts out the return from the
        // finished view; idling the looper lets the list settle, and since row 0 was Candide only
        // Zadig should remain.
        homeController.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("[Zadig]", titles(bookList(home)).toString());
    }

    @Test
    public void multiSelectionDeletesTheSelectedBooks() {
        // The pack is recorded before Home starts, so the long presses below open the action mode
        // instead of the paywall.
        recordPack("packmulti01");
        saveBook("Bel-Ami", "Guy de Maupassant");
        saveBook("Candide", "Voltaire");
        saveBook("Zadig", "Voltaire");
        HomeActivity home = startHome();
        // Two long presses select rows 0 and 1; the final list holding only Zadig shows that these
        // were Bel-Ami and Candide.
        longPress(bookList(home), 0);
        longPress(bookList(home), 1);

        actionItem(home, R.id.menu_book_multi_selected__delete).performClick();
        // answer returns the dialog's message, so finding "2" in it checks that the confirmation
        // counts the selected books.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("2"));
        assertEquals(1, Book.Size(home));
        assertEquals("[Zadig]", titles(bookList(home)).toString());
        // Once the deletion is done, the action mode must be closed.
        assertNull(actionItem(home, R.id.menu_book_multi_selected__delete));
    }

    @Test
    public void selectionNeedsThePackAndEndsWhenNothingIsSelected() {
        saveBook("Candide", "Voltaire");
        HomeActivity home = startHome();
        AbsListView list = bookList(home);

        // With no pack, a long press shows a paywall whose message names the pack, leaves the book
        // unselected and opens no action mode.
        longPress(list, 0);
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pay.isShowing());
        assertTrue(dialogMessage().contains(home.getString(R.string.packmulti01_Name)));
        assertFalse(((Book) list.getAdapter().getItem(0)).isSelected);
        assertNull(actionItem(home, R.id.menu_book_multi_selected__edit));

        // Once the pack is recorded, a long press opens the action mode; a second long press on
        // the same row deselects it, and with nothing left selected the action mode ends.
        recordPack("packmulti01");
        longPress(list, 0);
        assertTrue(actionItem(home, R.id.menu_book_multi_selected__edit) != null);
        longPress(list, 0);
        assertNull(actionItem(home, R.id.menu_book_multi_selected__edit));
    }

    @Test
    public void multiEditSavesOnlyTheChangedFields() {
        recordPack("packmulti01");
        // bookWith gives both books Storage "Salon" and Format 1, so assertSaved can tell which
        // fields the edit changed.
        Book candide = bookWith("Candide", "Cramer");
        Book zadig = bookWith("Zadig", "Garnier");
        HomeActivity home = startHome();
        longPress(bookList(home), 0);
        longPress(bookList(home), 1);
        // Tapping edit closes the action mode before the editor opens.
        actionItem(home, R.id.menu_book_multi_selected__edit).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(actionItem(home, R.id.menu_book_multi_selected__edit));

        BookMultipleEditActivity edit = next(home, BookMultipleEditActivity.class);
        ((TextView) edit.findViewById(R.id.editExtended_Storage)).setText("Bureau");
        ((CheckBox) edit.findViewById(R.id.editFormatPrinted)).performClick();
        // Clicking menu item 0 is what leads the editor to finish with RESULT_OK, as the
        // assertions below show.
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Each book keeps its own title, publisher and author, and both get the new storage and
        // format: only the fields touched in the editor are written.
        assertSaved(candide.id, "Candide", "Cramer");
        assertSaved(zadig.id, "Zadig", "Garnier");
    }

    @Test
    public void multiEditAsksTheMediaScannerForEachDeletedCover() throws Exception {
        // Each cover is an empty .png under Utils.getImagePath named after its book; createNewFile
        // must return true, so a file left over from an earlier run fails the test here. Each book
        // is saved again to store its cover path.
        Book[] books = {bookWith("Candide", "Cramer"), bookWith("Zadig", "Garnier")};
        File[] covers = new File[2];
        for (int i = 0; i < 2; i++) {
            covers[i] = new File(Utils.getImagePath(), books[i].title + ".png");
            assertTrue(covers[i].createNewFile());
            books[i].CoverPath = covers[i].getPath();
            books[i].Save(context());
        }
        // The editor gets its books as their ids joined by ";".
        Intent intent = new Intent(context(), BookMultipleEditActivity.class).putExtra("booksId", books[0].id + ";" + books[1].id);
        BookMultipleEditActivity edit = open(BookMultipleEditActivity.class, intent);

        // After the confirmation, each cover file is deleted and one media-scanner broadcast per
        // file is sent, in the same order as the ids, carrying that file's path.
        edit.findViewById(R.id.editDeleteMultipleCover).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        List<Intent> sent = shadowOf(context()).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            assertFalse(covers[i].exists());
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(i).getAction());
            assertEquals(covers[i].getPath(), sent.get(i).getData().getPath());
        }
    }

    @Test
    public void deleteConfirmationPopupButtonsAnswer() {
        // setup() runs the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        DeleteConfirmationPopup popup = Robolectric.buildActivity(DeleteConfirmationPopup.class).setup().get();
        // Each button shows a toast, and its text is compared verbatim with the literal string.
        popup.findViewById(R.id.layout_popup__btnYes).performClick();
        assertEquals("Oui,  tu veux", ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.layout_popup__btnNo).performClick();
        assertEquals("Non, tu veux pas", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Saves a book with the given title and publisher, a fixed Storage "Salon", Format 1 and the
     * single author "Voltaire"; saving gives it the id that assertSaved later reads back.
     */
    private static Book bookWith(String title, String publisher) {
        Book book = new Book(context());
        book.title = title;
        book.publisher = publisher;
        book.Storage = "Salon";
        book.Format = 1;
        book.authors.add(new Author(context(), "Voltaire"));
        book.Save(context());
        return book;
    }

    /**
     * Reloads the book by id and checks that title, publisher and author are kept, while Storage
     * and Format hold the values set in the multi-edit screen.
     */
    private static void assertSaved(long id, String title, String publisher) {
        Book book = new Book(context(), id);
        assertEquals(title, book.title);
        assertEquals(publisher, book.publisher);
        assertEquals("Bureau", book.Storage);
        assertEquals(-1, book.Format);
        assertEquals("Voltaire", book.authors.get(0).name);
    }
}

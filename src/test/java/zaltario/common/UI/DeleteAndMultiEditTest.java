package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.UI.BrowseBooksTest.answer;
import static zaltario.common.UI.BrowseBooksTest.bookList;
import static zaltario.common.UI.BrowseBooksTest.context;
import static zaltario.common.UI.BrowseBooksTest.saveBook;
import static zaltario.common.UI.BrowseBooksTest.startHome;
import static zaltario.common.UI.BrowseBooksTest.tapRow;
import static zaltario.common.UI.BrowseBooksTest.titles;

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

import zaltario.common.UI.activity.BookMultipleEditActivity;
import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class DeleteAndMultiEditTest {

    static void recordMultiPack() {
        biblioTekSharePrefences.setBillingCheck(context(), "packmulti01", System.currentTimeMillis());
    }

    static void longPress(AbsListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The action mode's item as the action bar shows it, or null when the action mode is closed. */
    static View actionItem(Activity home, int id) {
        View item = home.findViewById(id);
        return item != null && item.isShown() ? item : null;
    }

    @Test
    public void deleteFromTheBookViewThroughTheDialog() {
        Book candide = saveBook("Candide", "Voltaire");
        saveBook("Zadig", "Voltaire");
        ActivityController<HomeActivity> homeController = BrowseBooksTest.launchHome();
        HomeActivity home = homeController.get();
        tapRow(bookList(home), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, intent).setup().get();

        shadowOf(view).clickMenuItem(70);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Book.Size(view));
        assertFalse(view.isFinishing());

        shadowOf(view).clickMenuItem(70);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Book.Size(view));
        assertEquals(1, Book.FTSSize(view));
        assertNull(new Book(view, candide.id).title);
        assertTrue(view.isFinishing());

        homeController.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Zadig;", titles(bookList(home)));
    }

    @Test
    public void multiSelectionDeletesTheSelectedBooks() {
        recordMultiPack();
        saveBook("Bel-Ami", "Guy de Maupassant");
        saveBook("Candide", "Voltaire");
        saveBook("Zadig", "Voltaire");
        HomeActivity home = startHome();
        longPress(bookList(home), 0);
        longPress(bookList(home), 1);

        actionItem(home, R.id.menu_book_multi_selected__delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("2"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Book.Size(home));
        assertEquals("Zadig;", titles(bookList(home)));
        assertNull(actionItem(home, R.id.menu_book_multi_selected__delete));
    }

    @Test
    public void selectionNeedsThePackAndEndsWhenNothingIsSelected() {
        saveBook("Candide", "Voltaire");
        HomeActivity home = startHome();
        AbsListView list = bookList(home);

        longPress(list, 0);
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pay.isShowing());
        assertTrue(shadowOf(pay).getMessage().toString().contains(home.getString(R.string.packmulti01_Name)));
        assertFalse(((Book) list.getAdapter().getItem(0)).isSelected);
        assertNull(actionItem(home, R.id.menu_book_multi_selected__edit));

        recordMultiPack();
        longPress(list, 0);
        assertTrue(actionItem(home, R.id.menu_book_multi_selected__edit) != null);
        longPress(list, 0);
        assertNull(actionItem(home, R.id.menu_book_multi_selected__edit));
    }

    @Test
    public void multiEditSavesOnlyTheChangedFields() {
        recordMultiPack();
        Book candide = bookWith("Candide", "Cramer");
        Book zadig = bookWith("Zadig", "Garnier");
        HomeActivity home = startHome();
        longPress(bookList(home), 0);
        longPress(bookList(home), 1);
        actionItem(home, R.id.menu_book_multi_selected__edit).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(actionItem(home, R.id.menu_book_multi_selected__edit));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BookMultipleEditActivity.class.getName(), intent.getComponent().getClassName());

        BookMultipleEditActivity edit = Robolectric.buildActivity(BookMultipleEditActivity.class, intent).setup().get();
        ((TextView) edit.findViewById(R.id.editExtended_Storage)).setText("Bureau");
        ((CheckBox) edit.findViewById(R.id.editFormatPrinted)).performClick();
        shadowOf(edit).clickMenuItem(0);
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertSaved(candide.id, "Candide", "Cramer");
        assertSaved(zadig.id, "Zadig", "Garnier");
    }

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

    private static void assertSaved(long id, String title, String publisher) {
        Book book = new Book(context(), id);
        assertEquals(title, book.title);
        assertEquals(publisher, book.publisher);
        assertEquals("Bureau", book.Storage);
        assertEquals(-1, book.Format);
        assertEquals("Voltaire", book.authors.get(0).name);
    }
}

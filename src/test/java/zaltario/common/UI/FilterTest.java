package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.choose;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.longPress;
import static zaltario.common.AppScreens.next;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.recordPack;
import static zaltario.common.AppScreens.returnResult;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.valvatia.zaltaRio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import zaltario.common.UI.activity.FilterEditActivity;
import zaltario.common.UI.activity.FilterListActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /** The criteria picker reads the picked row's view, which Robolectric's default spinner does not hand over. */
    @Before
    public void realSpinnerSelection() {
        // Robolectric reads this system property when it handles spinner selection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Note, format and the got flag are the three book fields the filter's inverted criteria test.
     */
    private void saveBook(String title, String author, int note, int format, int gotFlag) {
        Book book = new Book(context());
        book.title = title;
        book.authors.add(new Author(context(), author));
        book.Note = note;
        book.Format = format;
        book.gotFlag = gotFlag;
        book.Save(context());
    }

    private ViewGroup row(FilterEditActivity edit, int index, int line) {
        ViewGroup container = (ViewGroup) edit.findViewById(R.id.filter_edit_valuesContainer);
        return (ViewGroup) container.getChildAt(index * 4 + line);
    }

    /** Adds a criterion through the "+" picker, picks its value and ticks "inverse" when asked. */
    private void addCriterion(FilterEditActivity edit, int criterion, String value, boolean inverse) {
        // The new criterion's index is taken from the child count before the click: with two
        // criteria there are 8 children, so it is index 2.
        int index = ((ViewGroup) edit.findViewById(R.id.filter_edit_valuesContainer)).getChildCount() / 4;
        edit.findViewById(R.id.filter_edit_addValue).performClick();
        // Idling the looper lets the criteria picker appear before its spinner is used.
        ShadowLooper.idleMainLooper();
        // The picker spinner chooses the criterion by its label string, and the new row's value
        // spinner then chooses the value.
        choose((Spinner) edit.findViewById(R.id.filter_edit_itemList), context().getString(criterion));
        choose((Spinner) row(edit, index, 1).getChildAt(0), value);
        if (inverse) {
            row(edit, index, 2).getChildAt(0).performClick();
        }
    }

    private void assertCriterion(FilterEditActivity edit, int index, String value, boolean inverse) {
        assertEquals(value, ((Spinner) row(edit, index, 1).getChildAt(0)).getSelectedItem().toString());
        assertEquals(inverse, ((CheckBox) row(edit, index, 2).getChildAt(0)).isChecked());
    }

    @Test
    public void invertedFilterIsSavedReopenedAppliedAndDeleted() {
        // The pack unlocks filters; the author's sort name is saved by hand because the one-off
        // migration is marked as done.
        recordPack("packfilterandsort01");
        // The app has run before: its one-off sort name migration is done.
        biblioTekSharePrefences.setUpdateSortName(context(), false);
        // The author criterion lists and stores the sort name "Hugo, Victor", not the display
        // name.
        Author hugo = new Author(context(), "Victor Hugo");
        hugo.sortName = "Hugo, Victor";
        hugo.Save(context());
        // Trace of the final filter: by Hugo drops Epsilon, NOT note 1 drops Alpha, NOT format 1
        // drops Beta, NOT I_GOT_IT drops Gamma, leaving only Delta.
        saveBook("Alpha", "Victor Hugo", 1, 2, Book.GotFlagValue.I_DONT_GOT_IT);
        saveBook("Beta", "Victor Hugo", 4, 1, Book.GotFlagValue.I_DONT_GOT_IT);
        saveBook("Gamma", "Victor Hugo", 5, 2, Book.GotFlagValue.I_GOT_IT);
        saveBook("Delta", "Victor Hugo", 3, 3, Book.GotFlagValue.I_DONT_GOT_IT);
        saveBook("Epsilon", "Zola", 3, 3, Book.GotFlagValue.I_DONT_GOT_IT);

        FilterListActivity list = openFromDrawer(startHome(), R.id.menu_manageFilter, FilterListActivity.class);
        shadowOf(list).clickMenuItem(Navigation.MENU_ITEM_ADD);
        FilterEditActivity edit = next(list, FilterEditActivity.class);
        // The list stays open under the editor so that returnResult can hand it the editor's
        // result.
        assertFalse(list.isFinishing());
        addCriterion(edit, R.string.auteur, "Hugo, Victor", false);
        // Picking the author fills the name field with a text built from the author's sort name.
        assertEquals("écrits par Hugo, Victor", text(edit, R.id.editFilterName));
        addCriterion(edit, R.string.appreciation, "1", true);
        addCriterion(edit, R.string.format, context().getString(R.string.format_papier), true);
        addCriterion(edit, R.string.le_lecteur_a_le_livre, String.valueOf(Book.GotFlagValue.I_GOT_IT), true);
        ((EditText) edit.findViewById(R.id.editFilterName)).setText("Hugo à lire");
        shadowOf(edit).clickMenuItem(Navigation.MENU_ITEM_SAVE);

        Filter saved = Filter.GetAll(context()).get(0);
        assertEquals("Hugo, Victor", saved.byAuthor);
        // The inverted note and format are stored through Filter.invert(1), and the inverted got
        // flag as its negated value.
        assertEquals(Filter.invert(1), saved.byNote);
        assertEquals(Filter.invert(1), saved.byFormat);
        assertEquals(-Book.GotFlagValue.I_GOT_IT, saved.byiGot);
        // The filter must be able to travel in an Intent extra without carrying file descriptors.
        assertFalse(new Intent().putExtra("filter", saved).hasFileDescriptors());
        // Handing the editor's result back to the list makes the new filter appear as its first
        // row.
        returnResult(list, edit);
        ListView rows = (ListView) list.findViewById(R.id.listFilter);
        assertEquals("Hugo à lire", text(rows.getChildAt(0), R.id.listFilterName));
        // The description is compared verbatim, spacing included.
        assertEquals("écrits par Hugo, Victor NOT Je l'ai ayant l'appréciation  NOT 1 ", text(rows.getChildAt(0), R.id.listFilterDescription));

        list = openFromDrawer(startHome(), R.id.menu_manageFilter, FilterListActivity.class);
        rows = (ListView) list.findViewById(R.id.listFilter);
        // The reopened editor lists the criteria as author, format, got flag and note, not in the
        // order they were entered, so the indices below follow that order.
        shadowOf(rows).performItemClick(0);
        edit = next(list, FilterEditActivity.class);
        assertCriterion(edit, 0, "Hugo, Victor", false);
        assertEquals("Hugo à lire", text(edit, R.id.editFilterName));
        assertCriterion(edit, 1, context().getString(R.string.format_papier), true);
        assertCriterion(edit, 2, String.valueOf(Book.GotFlagValue.I_GOT_IT), true);
        assertCriterion(edit, 3, "1", true);
        // Saving again with no change must keep the same where clause and the same name.
        shadowOf(edit).clickMenuItem(Navigation.MENU_ITEM_SAVE);
        assertEquals(saved.getWhereClause(), Filter.GetAll(context()).get(0).getWhereClause());
        assertEquals("Hugo à lire", Filter.GetAll(context()).get(0).Name);

        HomeActivity home = startHome();
        ((Spinner) home.findViewById(R.id.panel_home__filterSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ListView books = bookList(home);
        // Only Delta passes all four criteria, as traced at the book seeding above.
        assertEquals(1, books.getAdapter().getCount());
        assertEquals("Delta", ((Book) books.getAdapter().getItem(0)).title);

        list = openFromDrawer(startHome(), R.id.menu_manageFilter, FilterListActivity.class);
        rows = (ListView) list.findViewById(R.id.listFilter);
        // A long press asks for confirmation with a message naming the filter; after the positive
        // answer no filter is stored, and the list's first item is a Filter whose id is -1.
        longPress(rows, 0);
        assertEquals("Voulez-vous supprimer le filtre 'Hugo à lire' ?", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, Filter.GetAll(context()).size());
        assertEquals(-1L, ((Filter) rows.getAdapter().getItem(0)).id);
    }
}

/*
 * Checks the author list and author renaming. Books and filters are stored first, then the list is
 * opened from the drawer and the second author row is renamed in AuthorEditActivity, with a sort
 * name picked from its suggestions. Afterwards the author, its book, both filters that name it,
 * the author row and the home list are read back to see the new name and sort name everywhere.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.next;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.returnResult;
import static zaltario.common.AppScreens.saveBook;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.text;
import static zaltario.common.AppScreens.waitFor;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zaltario.common.UI.activity.AuthorEditActivity;
import zaltario.common.UI.activity.AuthorListActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;

@RunWith(RobolectricTestRunner.class)
public class AuthorTest {

    /**
     * Stores a filter whose name and author are both the given text; "NOT Victor Hugo" checks that
     * a negated author filter is rewritten too.
     */
    private Filter saveFilter(String byAuthor) {
        Filter filter = new Filter(context());
        filter.Name = byAuthor;
        filter.byAuthor = byAuthor;
        filter.Save(context());
        return filter;
    }

    @Test
    public void authorIsListedWithBookCountAndRenamed() throws Exception {
        Book book = saveBook("Les Misérables", "Victor Hugo");
        saveBook("Notre-Dame de Paris", "Victor Hugo");
        saveBook("Germinal", "Emile Zola");
        Filter byHugo = saveFilter("Victor Hugo");
        Filter notByHugo = saveFilter("NOT Victor Hugo");

        AuthorListActivity list = openFromDrawer(startHome(), R.id.menu_manageAuthors, AuthorListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listAuthor);
        assertEquals(2, rows.getChildCount());
        assertEquals("Emile Zola", text(rows.getChildAt(0), R.id.listAuthorName));
        // The count column is the number, a space and the livres string, even for a single book.
        assertEquals("1 " + context().getString(R.string.livres), text(rows.getChildAt(0), R.id.listAuthorSortNbBooks));
        assertEquals("Victor Hugo", text(rows.getChildAt(1), R.id.listAuthorName));
        assertEquals("2 " + context().getString(R.string.livres), text(rows.getChildAt(1), R.id.listAuthorSortNbBooks));

        shadowOf(rows).performItemClick(1);
        AuthorEditActivity edit = next(list, AuthorEditActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.author_edit_name);
        assertEquals("Victor Hugo", name.getText().toString());
        name.setText("Victor-Marie Hugo");
        ViewGroup suggestions = (ViewGroup) edit.findViewById(R.id.author_container_sortNames);
        // Suggestion child 1 is the one that yields "Hugo, Victor" as the sort name checked below.
        suggestions.getChildAt(1).performClick();
        shadowOf(edit).clickMenuItem(Navigation.MENU_ITEM_SAVE);
        // The test does not assume the save finishes within the menu click; it waits for
        // isFinishing before reading storage.
        waitFor("the rename", edit::isFinishing);
        assertTrue(edit.isFinishing());

        Author renamed = Author.getById(context(), book.authors.get(0).id);
        assertEquals("Victor-Marie Hugo", renamed.name);
        assertEquals("Hugo, Victor", renamed.sortName);
        assertEquals("Victor-Marie Hugo", new Book(context(), book.id).authors.get(0).name);
        // Filters are rewritten to the sort name, and the NOT prefix survives the rewrite.
        assertEquals("Hugo, Victor", new Filter(context(), byHugo.id).byAuthor);
        assertEquals("NOT Hugo, Victor", new Filter(context(), notByHugo.id).byAuthor);
        returnResult(list, edit);
        // After the result reaches the list, the same row shows the new name.
        assertEquals("Victor-Marie Hugo", text(rows.getChildAt(1), R.id.listAuthorName));

        ListView books = bookList(startHome());
        assertEquals("Les Misérables", ((Book) books.getAdapter().getItem(1)).title);
        // Home rows show authors by their sort name.
        assertEquals("Hugo, Victor", text(books.getChildAt(1), R.id.authors));
    }
}

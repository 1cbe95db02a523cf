/*
 * Robolectric tests of the web book lists opened from a saved book's view: other books by the same
 * authors, and suggestions. Each list row shows a title and whether the library holds it. Opening
 * a row in ViewWebBookActivity and choosing add saves that book, and the row then reads as held.
 * saved, openList, rows and openAndAdd chain these steps, and the last test round-trips a WebBook
 * through BuildJSON and GetFromJSON.
 */
package zaltario.common.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.ViewWebBookActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.WebBook;

@RunWith(RobolectricTestRunner.class)
public class WebBooksTest {
    @Rule
    public WebStubRule web = new WebStubRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private Book saved(String title, String isbn, String author) {
        Book book = new Book(context);
        book.title = title;
        book.isbn = isbn;
        book.authors = new ArrayList<Author>();
        book.authors.add(new Author(context, author));
        book.Save(context);
        return book;
    }

    /** Opens the book's view as the home screen does, clicks one of its buttons and opens the web list it starts. */
    private Activity openList(Book book, int buttonId) throws Exception {
        // The view reads the book from the idBook extra.
        Intent toView = new Intent(context, BookViewActivity.class).putExtra("idBook", book.id);
        BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, toView).setup().get();
        ShadowLooper.idleMainLooper();
        view.findViewById(buttonId).performClick();
        Intent toList = shadowOf(view).getNextStartedActivity();
        // The activity class is taken from the started intent, because the two buttons open
        // different list activities.
        Activity list = Robolectric.buildActivity(Class.forName(toList.getComponent().getClassName()).asSubclass(Activity.class), toList).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** Each row as "title | whether it is in the library". */
    private static ArrayList<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.booksByAuthors_list);
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse, so calling rows again after an add
            // shows the adapter's current state.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.isInDB)).getText());
        }
        return rows;
    }

    /** Opens the row in ViewWebBookActivity, adds it to the library and hands the answer back to the list. */
    private void openAndAdd(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.booksByAuthors_list);
        // The row position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowActivity.IntentForResult toWebBook = shadowOf(activity).getNextStartedActivityForResult();
        ViewWebBookActivity webBook = Robolectric.buildActivity(ViewWebBookActivity.class, toWebBook.intent).setup().get();
        shadowOf(webBook).clickMenuItem(Navigation.MENU_ITEM_ADD);
        ShadowLooper.idleMainLooper();
        // Returning the result to the list lets it mark the added row as held.
        shadowOf(activity).receiveResult(toWebBook.intent, shadowOf(webBook).getResultCode(), shadowOf(webBook).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Turns an R.string id into the app's own text, so expected rows match the current locale.
     */
    private String in(int isInDb) {
        return context.getString(isInDb);
    }

    @Test
    public void otherBooksByTheAuthorsCanBeAdded() throws Exception {
        // The French edition is saved, so its row reads as held while the English edition reads as
        // not held.
        Book french = saved("Harry Potter à l'école des sorciers", "9782070518425", "J.K. Rowling");
        Activity list = openList(french, R.id.fragment_book_view__byAuthors);
        String english = "Harry Potter and the Philosopher's Stone";
        assertEquals("[Harry Potter à l'école des sorciers | " + in(R.string.le_livre_est_dans_la_base)
                + ", " + english + " | " + in(R.string.le_livre_nest_pas_dans_la_base) + "]", rows(list).toString());

        // Row 1 is the English edition, which is saved under ISBN 9780747532699.
        openAndAdd(list, 1);
        assertEquals(english + " | " + in(R.string.le_livre_est_dans_la_base), rows(list).get(1));
        Book added = Book.GetByFilterOptimise(context, "Isbn = '9780747532699'", null, true).get(0);
        assertEquals(english, added.title);
        assertEquals("Bloomsbury", added.publisher);
    }

    @Test
    public void suggestionsAreMarkedAndCanBeAdded() throws Exception {
        Book nineteen = saved("1984", "9780451524935", "George Orwell");
        // Saved without an ISBN, this book's row is marked as possibly in the library rather than
        // as held.
        saved("Animal Farm", null, "George Orwell");
        Activity list = openList(nineteen, R.id.fragment_book_view__suggestions);
        assertEquals("[Animal Farm | " + in(R.string.le_livre_est_peut_etre_dans_la_base)
                + ", Dune | " + in(R.string.le_livre_nest_pas_dans_la_base) + "]", rows(list).toString());

        // Dune is known to the Amazon side only: the suggestion carries what Amazon gave.
        openAndAdd(list, 1);
        assertEquals("Dune | " + in(R.string.le_livre_est_dans_la_base), rows(list).get(1));
        Book added = Book.GetByFilterOptimise(context, "Isbn = '9780441172719'", null, true).get(0);
        assertEquals("Dune", added.title);
        assertEquals("Ace Books", added.publisher);
    }

    @Test
    public void aBuiltSuggestionReadsBackWithItsDescription() {
        WebBook built = new WebBook();
        built.title = "Dune";
        // In Java this holds a backslash, a newline and a trailing backslash, so the JSON round
        // trip must keep escape characters intact.
        built.description = "Tome 1\\2\nSuite C:\\";
        WebBook read = WebBook.GetFromJSON(context, WebBook.BuildJSON(context, built));
        assertEquals("Dune", read.title);
        assertEquals(built.description, read.description);
    }
}

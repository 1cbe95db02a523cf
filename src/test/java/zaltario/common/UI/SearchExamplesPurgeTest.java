/*
 * Covers the action-bar search dialog, the example books offered when the library is empty, and
 * the drawer's purge of authors and subjects that have no book. search opens the dialog, types the
 * term, confirms, and returns the titles the home list then shows. acceptExamples confirms the
 * example prompt and waits for the books to be loaded, because they appear only after a while.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.startWebStub;
import static zaltario.common.AppScreens.stopWebStub;
import static zaltario.common.AppScreens.titles;
import static zaltario.common.AppScreens.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Subject;

@RunWith(RobolectricTestRunner.class)
public class SearchExamplesPurgeTest {

    /**
     * Every book gets the subject "Roman", which the purge test expects to survive.
     */
    private Book saveBook(String title, String author, String isbn, String summary, String annotation) {
        Book book = new Book(context());
        book.title = title;
        book.isbn = isbn;
        book.summary = summary;
        book.Annotation = annotation;
        book.authors.add(new Author(context(), author));
        book.subjects.add(new Subject(context(), "Roman"));
        book.Save(context());
        return book;
    }

    private List<String> search(HomeActivity home, String term) {
        // Clicking menu item 40 opens the search dialog that is read just below.
        shadowOf(home).clickMenuItem(40);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editSearchText)).setText(term);
        dialog.findViewById(R.id.editSearchOk).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the search closes the dialog.
        assertFalse(dialog.isShowing());
        return titles(bookList(home));
    }

    @Test
    public void searchFromActionBarShowsMatchingBooks() {
        // "Verne" occurs in a title, an author, a summary and an annotation ("Verneuil"), so a
        // match in any of these fields, prefixes included, counts; the fifth book has no match.
        saveBook("Verne, une vie", "Jean Dupont", "9780000000011", "Biographie", "");
        saveBook("Le Tour du monde en 80 jours", "Jules Verne", "9780000000028", "Phileas Fogg", "");
        saveBook("Les Enfants du capitaine Grant", "Inconnu", "9780000000035", "Un roman de Verne", "");
        saveBook("Le Rayon vert", "Anonyme", "9780000000042", "Un roman", "Lu à Verneuil");
        saveBook("Le Horla", "Guy de Maupassant", "9782253004080", "Un journal", "");
        HomeActivity home = startHome();

        List<String> found = search(home, "Verne");
        assertEquals(4, found.size());
        assertTrue(found.contains("Verne, une vie"));
        assertTrue(found.contains("Le Tour du monde en 80 jours"));
        assertTrue(found.contains("Les Enfants du capitaine Grant"));
        assertTrue(found.contains("Le Rayon vert"));

        // A run of digits from the middle of an ISBN finds only that book.
        found = search(home, "2253004");
        assertEquals(1, found.size());
        assertEquals("Le Horla", found.get(0));
    }

    /**
     * Clicks the positive button of each shown dialog whose title is the example prompt, then
     * waits until both the full-text index and the home list reach the expected count; the exact
     * equality checks then make sure no more books than expected were added.
     */
    private void acceptExamples(HomeActivity home, int expected) throws Exception {
        String title = context().getString(R.string.voulez_vous_ajouter_exemple);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (title.equals(String.valueOf(shadowOf(shown).getTitle()))) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        waitFor("the examples", () -> Book.FTSSize(context()) >= expected && titles(bookList(home)).size() >= expected);
        assertEquals(expected, Book.Size(context()));
        assertEquals(expected, Book.FTSSize(context()));
        assertEquals(expected, titles(bookList(home)).size());
    }

    @Test
    public void englishExamplesOnEmptyLibrary() throws Exception {
        // The HttpServer is started before Home and stopped in finally, so it is shut down even
        // when an assertion fails; only the English case starts it.
        HttpServer stub = startWebStub();
        try {
            HomeActivity home = startHome();
            // An empty library in the default locale gets 7 examples.
            acceptExamples(home, 7);
            assertTrue(titles(bookList(home)).contains("The Goldfinch"));
        } finally {
            stopWebStub(stub);
        }
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchExamplesWhenCountryIsFrance() throws Exception {
        HomeActivity home = startHome();
        acceptExamples(home, 6);
        assertTrue(titles(bookList(home)).contains("Le Petit Prince"));
    }

    @Test
    public void purgeFromDrawerDeletesAuthorsAndSubjectsWithoutBooks() {
        saveBook("Le Horla", "Guy de Maupassant", "9782253004080", "Un journal", "");
        // An author and a subject saved with no book are the orphans the purge must remove.
        new Author(context(), "Auteur orphelin").Save(context());
        new Subject(context(), "Sujet orphelin").Save(context());
        HomeActivity home = startHome();
        // The orphan author must exist before the purge for the check afterwards to mean anything.
        assertTrue(Author.GetAllName(context()).contains("Auteur orphelin"));

        home.findViewById(R.id.menu_recuperation_purgeDb).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        // After the confirmation only the author and subject of Le Horla are left.
        assertEquals(1, Author.GetAllName(context()).size());
        assertEquals("Guy de Maupassant", Author.GetAllName(context()).get(0));
        assertEquals(1, Subject.GetAllName(context()).size());
        assertEquals("Roman", Subject.GetAllName(context()).get(0));
    }
}

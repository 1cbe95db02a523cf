/*
 * Robolectric tests of how books are stored: a book is saved with its authors and subjects and
 * read back through a filter that uses every criterion and a sort that uses every term, and a
 * cover image's decode sample size is checked. Each test writes through Save and reads back
 * through static queries such as GetByFilterOptimise, so the write path and the read path are
 * checked together. newBook builds an unsaved book, and names reduces loaded items to their names
 * so lists can be compared.
 */
package zaltario.common.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zaltario.common.AppScreens.context;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import zaltario.common.database.DbItem;
import zaltario.common.database.DbQuery;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /**
     * The book exists only in memory until the caller calls Save. Each array element becomes one
     * item appended to the lists the Book constructor provides.
     */
    private Book newBook(String title, String[] authors, String[] subjects) {
        Book book = new Book(context());
        book.title = title;
        for (String name : authors) book.authors.add(new Author(context(), name));
        for (String name : subjects) book.subjects.add(new Subject(context(), name));
        return book;
    }

    private static ArrayList<String> names(ArrayList<? extends DbItem> items) {
        ArrayList<String> out = new ArrayList<String>();
        for (DbItem item : items) out.add(item.GetName());
        return out;
    }

    @Test
    public void schemaHoldsWhatTheQueriesUse() {
        Book book = newBook("Germinal", new String[] {"Emile Zola"}, new String[] {"Roman"});
        book.publisher = "Charpentier";
        book.Importation = "Liste";
        book.user = "Paul";
        book.Save(context());

        // Every criterion a filter can hold and every sort term, run against the created schema
        Filter filter = new Filter(context());
        filter.Name = "Tout";
        filter.byAuthor = "Zola";
        filter.bySubject = "Roman";
        filter.byUser = book.user;
        filter.byiGot = book.gotFlag;
        filter.byPretNom = "NOT Paul";
        filter.byNote = book.Note;
        filter.byReadItAgain = book.readFlag;
        filter.byImportation = "Liste";
        filter.byTitle = "Germinal";
        filter.byDateCreation = "NOT 0";
        filter.byPublisher = "Charpentier";
        filter.byPublisherDate = "NOT 1885";
        filter.byStorage = "NOT Cave";
        filter.bySerie = "NOT Rougon";
        filter.byAnnotation = "NOT a";
        filter.byFormat = book.Format;
        filter.Save(context());
        Sort sort = new Sort(context());
        sort.Name = "Tout";
        // The clause is built from every value GetAll returns, so every sort column appears in the
        // ORDER BY.
        sort.SetSortClause(Sort.enumSortValue.GetAll());
        sort.Save(context());

        // The filter and the sort are read back from the database, so their stored clauses are
        // what run, not the in-memory objects.
        Filter stored = Filter.GetAll(context()).get(0);
        String orderBy = Sort.GetAll(context(), false).get(0).GetSortClause();
        ArrayList<Book> found = Book.GetByFilterOptimise(context(), stored.getWhereClause(), orderBy, false);
        assertEquals(1, found.size());
        assertEquals("Germinal", found.get(0).title);

        // Each count over a side table should see only the one saved book.
        assertEquals(1, Book.Size(context()));
        assertEquals(1, Book.FTSSize(context()));
        assertEquals(1, Author.getAllWithNumberOkBooks(context()).get(0).getNbBooks());
        assertEquals(1, DbQuery.getCountForTable("BookSubjects", context()));
        assertEquals("Paul", User.GetDefaultUser(context()).Name);
    }

    @Test
    public void savedBookComesBackWithItsAuthorsAndSubjects() {
        Book book = newBook("Les Misérables", new String[] {"Victor Hugo", "Jean Valjean"}, new String[] {"Roman", "Histoire"});
        book.isbn = "9782253096337";
        book.summary = "Paris, 1832";
        book.Serie = "Classiques";
        book.SerieOrder = 2;
        book.Save(context());
        // The same author on another book is reused, and a book saved without subjects gets the
        // "to be defined" one
        newBook("Notre-Dame de Paris", new String[] {"Victor Hugo"}, new String[0]).Save(context());

        // No where clause and no order clause are given; the test relies on save order, with the
        // first saved book at index 0.
        ArrayList<Book> books = Book.GetByFilterOptimise(context(), null, null, true);
        assertEquals(2, books.size());
        Book back = books.get(0);
        assertEquals(book.id, back.id);
        assertEquals("Les Misérables", back.title);
        assertEquals("Paris, 1832", back.summary);
        assertEquals("9782253096337", back.isbn);
        assertEquals("Classiques", back.Serie);
        assertEquals(2, back.SerieOrder);
        assertEquals("Victor Hugo;Jean Valjean", back.proxyAuthors);
        assertEquals("Roman;Histoire", back.proxySubjects);
        assertEquals(context().getString(R.string.a_definir), books.get(1).proxySubjects);

        Book loaded = new Book(context(), back.id);
        assertTrue(names(loaded.authors).containsAll(Arrays.asList("Victor Hugo", "Jean Valjean")));
        assertEquals(2, loaded.authors.size());
        assertTrue(names(loaded.subjects).containsAll(Arrays.asList("Roman", "Histoire")));
        assertEquals(2, loaded.subjects.size());
        // Three author entries were saved but only two authors exist, because the second book
        // reuses Victor Hugo.
        assertEquals(2, Author.GetAll(context()).size());

        // Saving again updates the links to the new lists
        loaded.authors.remove(names(loaded.authors).indexOf("Jean Valjean"));
        loaded.subjects.add(new Subject(context(), "Paris"));
        loaded.Save(context());
        Book updated = new Book(context(), back.id);
        assertEquals("[Victor Hugo]", names(updated.authors).toString());
        assertEquals(3, updated.subjects.size());
        // The where clause selects the book by id, and its proxy string now holds only the
        // remaining author.
        assertEquals("Victor Hugo", Book.GetByFilterOptimise(context(), "Book.id = " + back.id, null, false).get(0).proxyAuthors);
    }

    @Test
    public void largeCoverIsDecodedAtThePowerOfTwoThatFitsTheDesiredSize() throws Exception {
        File cover = new File(Utils.getImagePath(), "grande.png");
        // A real 400x300 PNG is written to the image folder, so the size is read from the file's
        // actual dimensions.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", cover);
        // 400/4 = 100 and 300/4 = 75, so 4 is expected; at full size the expected sample size is
        // 1.
        assertEquals(4, Utils.GetSampleSizeForDesireDimension(cover.getPath(), 100, 75));
        assertEquals(1, Utils.GetSampleSizeForDesireDimension(cover.getPath(), 400, 300));
    }
}

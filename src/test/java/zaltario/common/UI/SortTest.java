/*
 * Runs the sort screens end to end under Robolectric. It saves three books with notes, builds a
 * two-criterion sort in SortEditActivity and checks the stored SortValue, then picks it from the
 * home spinner and checks the new order. Next it reopens the sort to edit its second criterion,
 * and finally deletes it with a long press. The sort's id is read back from Sort.GetAll after the
 * first save and reused for every later database check.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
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
import static zaltario.common.AppScreens.titles;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.SortEditActivity;
import zaltario.common.UI.activity.SortListActivity;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Book;
import zaltario.common.entity.Sort;

@RunWith(RobolectricTestRunner.class)
public class SortTest {

    /**
     * Sets only the title and Note; everything else keeps what the Book constructor gives it.
     */
    private void saveBook(String title, int note) {
        Book book = new Book(context());
        book.title = title;
        book.Note = note;
        book.Save(context());
    }

    /** The spinner of the index-th criterion ("sort by", then "then by"). */
    private Spinner criterion(SortEditActivity edit, int index) {
        ViewGroup container = (ViewGroup) edit.findViewById(R.id.sort_edit_valuesContainer);
        // Criterion spinners sit at odd child positions, so index 0 reads child 1 and index 1
        // reads child 3; the even children are skipped.
        return (Spinner) container.getChildAt(index * 2 + 1);
    }

    @Test
    public void sortIsAddedAppliedEditedAndDeleted() {
        recordPack("packfilterandsort01");
        saveBook("Alpha", 3);
        saveBook("Beta", 5);
        saveBook("Gamma", 3);
        // The spinner entries are the localized column labels, with " DESC" appended for
        // descending order.
        String rating = context().getString(R.string.appreciation) + " DESC";
        String titleDesc = context().getString(R.string.titre) + " DESC";

        SortListActivity list = openFromDrawer(startHome(), R.id.menu_gerer_tri, SortListActivity.class);
        shadowOf(list).clickMenuItem(Navigation.MENU_ITEM_ADD);
        SortEditActivity edit = next(list, SortEditActivity.class);
        // Each click adds one criterion row, so two clicks are needed before criterion(edit, 1)
        // has a spinner to return.
        edit.findViewById(R.id.sort_edit_addValue).performClick();
        edit.findViewById(R.id.sort_edit_addValue).performClick();
        choose(criterion(edit, 0), rating);
        choose(criterion(edit, 1), titleDesc);
        shadowOf(edit).clickMenuItem(Navigation.MENU_ITEM_SAVE);
        // Only one sort exists at this point, so the first entry of GetAll is the one just saved.
        long id = Sort.GetAll(context(), false).get(0).id;
        // The stored value uses column names, not the labels chosen on screen.
        assertEquals("Note DESC,Title DESC", new Sort(context(), id).SortValue);

        HomeActivity home = startHome();
        assertEquals("[Alpha, Beta, Gamma]", titles(bookList(home)).toString());
        ((Spinner) home.findViewById(R.id.panel_home__sortSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Note DESC puts Beta (5) first; Gamma and Alpha tie at 3, and Title DESC puts Gamma
        // before Alpha.
        assertEquals("[Beta, Gamma, Alpha]", titles(bookList(home)).toString());

        list = openFromDrawer(startHome(), R.id.menu_gerer_tri, SortListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listSort);
        shadowOf(rows).performItemClick(0);
        edit = next(list, SortEditActivity.class);
        // Reopening the sort must show both saved criteria already selected.
        assertEquals(rating, criterion(edit, 0).getSelectedItem());
        assertEquals(titleDesc, criterion(edit, 1).getSelectedItem());
        choose(criterion(edit, 1), context().getString(R.string.titre));
        shadowOf(edit).clickMenuItem(Navigation.MENU_ITEM_SAVE);
        // Hands the edit screen's result back to the list, so row 0 refreshes before its
        // description is read.
        returnResult(list, edit);
        Sort edited = new Sort(context(), id);
        assertEquals("Note DESC,Title", edited.SortValue);
        assertEquals(edited.getDescription(context()), text(rows.getChildAt(0), R.id.listSortDescription));

        longPress(rows, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Sort.GetAll(context(), false).size());
        // With no sort left, the adapter still returns an item at position 0, and its id is -1.
        assertEquals(-1L, ((Sort) rows.getAdapter().getItem(0)).id);
    }
}

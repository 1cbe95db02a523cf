/*
 * Exercises browsing on the home screen: list rows and taps, switching between list and grid, the
 * panel's filter and sort spinners, adding the quick-action fragment, and the tablet layout where
 * a tapped book opens in a side pane. Books are stored directly before startHome, and the visible
 * order is compared as the printed list of titles. One helper builds a fresh options menu to see
 * which items home offers now, and another drags the list to open the panel.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.assertStarted;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.open;
import static zaltario.common.AppScreens.saveBook;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.tapRow;
import static zaltario.common.AppScreens.text;
import static zaltario.common.AppScreens.titles;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.fragment.HomeQuickActionMenuFragment;
import zaltario.common.constant.Navigation;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Sort;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class BrowseBooksTest {

    /**
     * Home inflates into a new RoboMenu, so the result reflects the items it offers at this
     * moment; null means the item is not offered.
     */
    private static MenuItem optionsItem(HomeActivity home, int id) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Waits for the first start's show-and-hide of the panel, then drags the list down to open it. */
    private static void openPanel(HomeActivity home) throws InterruptedException {
        View root = home.findViewById(R.id.panel_rootView);
        // Up to 100 rounds of 100 ms of looper time plus a 50 ms sleep wait for the panel's first
        // show-and-hide; the loop ends as soon as the panel is GONE and raises nothing if it never
        // is.
        for (int i = 0; i < 100 && root.getVisibility() != View.GONE; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        AbsListView list = bookList(home);
        long t = SystemClock.uptimeMillis();
        // A down at y 20 and an up at y 200 100 ms later make a 180-pixel downward drag on the
        // list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 200, 0));
        // A device runs no animation on a GONE view, so the panel shows as its opening starts
        assertEquals(View.VISIBLE, root.getVisibility());
        // After a further second of looper time the panel must still be visible, so it opened
        // rather than bounced back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, root.getVisibility());
    }

    @Test
    public void listShowsBooksAndRowTapOpensTheBookView() {
        saveBook("Candide", "Voltaire");
        Book belAmi = saveBook("Bel-Ami", "Guy de Maupassant");
        HomeActivity home = startHome();
        AbsListView list = bookList(home);
        // Bel-Ami comes first although it was saved second.
        assertEquals("[Bel-Ami, Candide]", titles(list).toString());
        assertEquals("Guy de Maupassant", text(list.getChildAt(0), R.id.authors));

        tapRow(list, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The tapped book's id travels in the "idBook" extra; -1 stands for a missing extra.
        assertEquals(belAmi.id, intent.getLongExtra("idBook", -1));
        BookViewActivity view = open(BookViewActivity.class, intent);
        assertEquals("Bel-Ami", text(view, R.id.fragment_book_view__title));
        assertEquals("Guy de Maupassant", text(view, R.id.fragment_book_view__authors));
        // The close button is hidden in the full-screen book view and is used only in the tablet
        // pane.
        assertEquals(View.GONE, view.findViewById(R.id.fragment_book_view__close).getVisibility());
    }

    @Test
    public void drawerToggleSwitchesToTheGridAndBack() {
        saveBook("Candide", "Voltaire");
        Book belAmi = saveBook("Bel-Ami", "Guy de Maupassant");
        HomeActivity home = startHome();
        TextView toggle = (TextView) home.findViewById(R.id.menu_toggleViewMode);

        // The toggle stores the grid mode, relabels itself and swaps the list for the grid; a
        // later startHome still shows the list label, so the mode outlasts a restart.
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Navigation.VIEW_MODE_GRID, biblioTekSharePrefences.GetViewMode(home));
        assertEquals(home.getString(R.string.passer_en_mode_list), toggle.getText().toString());
        assertNull(home.findViewById(R.id.fragment_book_list__list));
        AbsListView grid = (AbsListView) home.findViewById(R.id.fragment_book_grid__grid);
        assertEquals("[Bel-Ami, Candide]", titles(grid).toString());
        assertEquals("Candide", text(grid.getChildAt(1), R.id.gridview_title));
        tapRow(grid, 0);
        assertEquals(belAmi.id, shadowOf(home).getNextStartedActivity().getLongExtra("idBook", -1));
        assertEquals(home.getString(R.string.passer_en_mode_list), text(startHome(), R.id.menu_toggleViewMode));

        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Navigation.VIEW_MODE_LIST, biblioTekSharePrefences.GetViewMode(home));
        assertNull(home.findViewById(R.id.fragment_book_grid__grid));
        assertEquals("[Bel-Ami, Candide]", titles(bookList(home)).toString());
    }

    @Test
    public void panelSpinnersFilterAndSortTheList() throws InterruptedException {
        saveBook("Candide", "Voltaire");
        saveBook("Zadig", "Voltaire");
        saveBook("Bel-Ami", "Guy de Maupassant");
        Filter filter = new Filter(context());
        filter.Name = "De Voltaire";
        filter.byAuthor = "Voltaire";
        filter.Save(context());
        Sort sort = new Sort(context());
        sort.Name = "Titre inverse";
        sort.SortValue = Sort.enumSortValue.INV_TITLE;
        sort.Save(context());
        HomeActivity home = startHome();
        openPanel(home);
        Spinner filters = (Spinner) home.findViewById(R.id.panel_home__filterSpinner);
        Spinner sorts = (Spinner) home.findViewById(R.id.panel_home__sortSpinner);

        // Filter position 0 is unfiltered and 1 is the saved filter; sort position 1 is the saved
        // reverse-title sort.
        filters.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("[Candide, Zadig]", titles(bookList(home)).toString());
        assertEquals(filter.getDescription(home), text(filters.getSelectedView(), R.id.spinner_filter_description));

        sorts.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("[Zadig, Candide]", titles(bookList(home)).toString());
        assertEquals(sort.getDescription(home), text(sorts.getSelectedView(), R.id.listSortDescription));

        // Going back to no filter keeps the reverse-title sort, so all three books come in reverse
        // title order.
        filters.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("[Zadig, Candide, Bel-Ami]", titles(bookList(home)).toString());
    }

    @Test
    public void quickActionMenuFragmentCanBeAddedToAContainer() {
        HomeActivity home = startHome();
        HomeQuickActionMenuFragment menu = new HomeQuickActionMenuFragment();
        // commitNow adds the fragment at once, so its view exists for the asserts that follow.
        home.getFragmentManager().beginTransaction().add(R.id.contentFragment, menu).commitNow();
        assertSame(home.findViewById(R.id.contentFragment), menu.getView().getParent());
        menu.setListInfo("2 livres");
        assertEquals("2 livres", text(menu.getView(), R.id.fragment_quick_action_menu__listInfo));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsTheBookInTheSidePane() {
        Book candide = saveBook("Candide", "Voltaire");
        saveBook("Zadig", "Voltaire");
        HomeActivity home = startHome();
        View pane = home.findViewById(R.id.layout_home__detailFragment);
        assertEquals(View.GONE, pane.getVisibility());

        tapRow(bookList(home), 0);
        // On a tablet a tap starts no activity; the book opens in the pane, and edit and delete
        // join the options menu.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals("Candide", text(pane, R.id.fragment_book_view__title));
        assertNotNull(optionsItem(home, Navigation.MENU_ITEM_EDIT));
        assertNotNull(optionsItem(home, Navigation.MENU_ITEM_DELETE));

        shadowOf(home).clickMenuItem(Navigation.MENU_ITEM_EDIT);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertStarted(BookEditActivity.class, edit);
        assertEquals(candide.id, edit.getLongExtra("idBook", -1));

        // Closing the pane hides it and removes delete from the menu.
        pane.findViewById(R.id.fragment_book_view__close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, pane.getVisibility());
        assertNull(optionsItem(home, Navigation.MENU_ITEM_DELETE));

        tapRow(bookList(home), 0);
        // Deleting from home asks for confirmation, removes the book, hides the pane and refreshes
        // the list while home keeps running.
        shadowOf(home).clickMenuItem(Navigation.MENU_ITEM_DELETE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Book.Size(home));
        assertEquals(View.GONE, pane.getVisibility());
        assertEquals("[Zadig]", titles(bookList(home)).toString());
        assertFalse(home.isFinishing());
    }
}

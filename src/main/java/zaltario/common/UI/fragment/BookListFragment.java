/*
 * Shows the books as a plain list. onCreateView keeps the ScrollingListView, and setEntityAdapter
 * builds the adapter and binds it to that view together with its indicator. getCurrentMode and
 * getScrollView tell the base class which mode this is and which view scrolls.
 */
package zaltario.common.UI.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvatia.zaltaRio.R;

import zaltario.common.UI.Components.ScrollingListView;
import zaltario.common.UI.Components.VerticalScrollOffset;
import zaltario.common.constant.Navigation;

/**
 * Liste des livres en mode liste
 */
public class BookListFragment extends GenericBookListFragment {

	ScrollingListView listBooks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_book_list, container, false);
		listBooks = (ScrollingListView) v.findViewById(R.id.fragment_book_list__list);
		return v;
	}

	@Override
	public void setEntityAdapter() {
		// Sans vue (fragment pas encore affiché ou détruit) il n'y a rien à remplir
		if (getView() == null) {
			return;
		}

		BuildBookAdapter();

		// The indicator id passed here belongs to the list layout; the grid mode passes its own.
		bindBookAdapter(listBooks, R.id.listview_indicator);
	}

	@Override
	public int getCurrentMode() {
		return Navigation.VIEW_MODE_LIST;
	}

	@Override
	public VerticalScrollOffset getScrollView() {
		return listBooks;
	}
}

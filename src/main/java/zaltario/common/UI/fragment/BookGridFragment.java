package zaltario.common.UI.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvatia.zaltaRio.R;

import zaltario.common.UI.Components.ScrollingGridView;
import zaltario.common.UI.Components.VerticalScrollOffset;
import zaltario.common.constant.Navigation;
import zaltario.common.imageLoader.ImageFetcher;

/**
 * Liste des livres en mode couverture (grille)
 */
public class BookGridFragment extends GenericBookListFragment {

	static final int COLUMN_WIDTH_DP = 110;

	ScrollingGridView gridBooks;
	ImageFetcher mImageFetcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_book_grid, container, false);
		gridBooks = (ScrollingGridView) v.findViewById(R.id.fragment_book_grid__grid);

		// Les couvertures sont chargées à la largeur d'une colonne (android:columnWidth du layout)
		mImageFetcher = new ImageFetcher(getActivity(), (int) (COLUMN_WIDTH_DP * getResources().getDisplayMetrics().density));
		return v;
	}

	@Override
	public void setEntityAdapter() {
		// Sans vue (fragment pas encore affiché ou détruit) il n'y a rien à remplir
		if (getView() == null) {
			return;
		}

		BuildBookAdapter();
		currentBookArrayAdapter.mImageFetcher = mImageFetcher;

		bindBookAdapter(gridBooks, R.id.gridview_indicator);
	}

	@Override
	public int getCurrentMode() {
		return Navigation.VIEW_MODE_GRID;
	}

	@Override
	public VerticalScrollOffset getScrollView() {
		return gridBooks;
	}
}

package zaltario.common.UI.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvatia.zaltaRio.R;

/**
 * Quick action menu for the book edit screen. It only holds the help button; the base class
 * handles show/hide and help.
 */
public class BookEditQuickActionFragment extends QuickActionMenuFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_quick_action_menu__bookedit, container, false);
	}
}

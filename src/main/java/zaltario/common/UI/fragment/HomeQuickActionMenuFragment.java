package zaltario.common.UI.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.ScanActivity;
import zaltario.common.constant.Navigation;

/**
 * Quick action menu for the home screen. It holds the add and scan buttons and the list info label
 * that GenericBookListFragment fills.
 */
public class HomeQuickActionMenuFragment extends QuickActionMenuFragment {
	
	// QuickActionIcon
	TextView btnAdd;
	TextView btnScan;
	TextView listInfo;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_quick_action_menu__home,container,false);
		
		// Gestion des boutons btnAdd et btnScan
        btnAdd = (TextView)v.findViewById(R.id.fragment_quick_action_menu__AddBook);
        btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(), BookEditActivity.class);
				// Started from the activity, so the result goes to the activity's onActivityResult,
				// not to this fragment.
				getActivity().startActivityForResult(intent, Navigation.CREATE_BOOK);
			}
		});
        
        btnScan = (TextView)v.findViewById(R.id.fragment_quick_action_menu__ScanBook);
        btnScan.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ScanActivity.class);
				
				// Dit à la scanner qu'il ne faut le lancer qu'une seule fois
				// Et non pas en boucle
				intent.putExtra("forOneLaunch",true);
				// The result also goes to the activity.
				getActivity().startActivityForResult(intent, Navigation.SCAN_A_BOOK);
			}
		});

        listInfo = (TextView)v.findViewById(R.id.fragment_quick_action_menu__listInfo);

        return v;
	}
	
	/**
	 * Only usable after onCreateView has set listInfo.
	 */
	public void setListInfo(String info)
	{

		listInfo.setText(info); 
	}
	
	public void resetListInfo()
	{

		listInfo.setText(""); 
	}
}

/*
 * Shows or hides a quick action menu whose items container, show/hide button and optional help
 * button are found in onStart. Each press of the show/hide button flips showActionMenu, and
 * manageShowHideActionMenu then swaps the button icon and the container's visibility. The help
 * button opens HelpViewer with the help id supplied by the host activity. The menu starts
 * collapsed because showActionMenu starts false, and every layout must contain the show/hide view.
 */
package zaltario.common.UI.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import zaltario.common.entity.IHelpView;
import zaltario.common.utilities.HelpViewer;

public abstract class QuickActionMenuFragment extends Fragment {

	// QuickActionMenu
	LinearLayout menuItemsContainer;
	final ImageView btnShowHide = null;
	final TextView btnHelp = null;
	boolean showActionMenu=false;

	@Override
	public void onStart() {
		super.onStart();
		
		// QuickActionIcon
		menuItemsContainer=(LinearLayout)getView().findViewById(R.id.fragment_quick_action_menu__itemsContainer);
		
		// Gestion des boutons showHide
		getShowHideButton().setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				showActionMenu=!showActionMenu;
				manageShowHideActionMenu();
			}
        });
        
        if (getHelpButton() != null){
        	getHelpButton().setOnClickListener(new View.OnClickListener() {
            	
    			@Override
    			public void onClick(View v) {
    				HelpViewer help = new HelpViewer();
    				// The cast requires the host activity to implement IHelpView.
    				help.show(getActivity(), ((IHelpView)getActivity()).getHelpViewId());
    			}
            });    		
        }
        
        manageShowHideActionMenu();		
	}
	
	protected ImageView getShowHideButton()
	{
		return (ImageView)(getView().findViewById(R.id.fragment_quick_action_menu__ShowHide)); 
	}
	
	protected TextView getHelpButton()
	{
		return (TextView)(getView().findViewById(R.id.fragment_quick_action_menu__Help)); 
	}
	
	protected void manageShowHideActionMenu()
    {
		// Does nothing until onStart has found the container.
		if (menuItemsContainer != null){
			if (showActionMenu){
				getShowHideButton().setImageDrawable(getResources().getDrawable(R.drawable.btn_hide_quickactionmenu));
				menuItemsContainer.setVisibility(View.VISIBLE);
			}
			else{
				getShowHideButton().setImageDrawable(getResources().getDrawable(R.drawable.btn_show_quickactionmenu));			
				menuItemsContainer.setVisibility(View.GONE);
			}
		}
    }	
}

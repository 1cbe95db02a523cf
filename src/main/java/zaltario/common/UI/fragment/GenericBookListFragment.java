/*
 * Shows the books read from the database as a list or grid, with the filter and sort that are
 * saved in preferences, and lets the user select several books to delete or edit them together.
 * Subclasses implement setEntityAdapter, usually by calling BuildBookAdapter and then
 * bindBookAdapter. setEntityAdapter runs on start, after each filter or sort change, when the
 * action mode ends and after a deletion. BuildBookAdapter keeps one BookArrayAdapter and refills
 * it on later calls. Long clicks toggle each book's isSelected flag and keep numberOfSelectedItem
 * in step; the action mode stays open while that count is above zero. The host must call setPanel
 * before the swipe gesture or the first-run preview can move the panel.
 */
package zaltario.common.UI.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.MotionEventCompat;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.UI.Components.FilterAndSpinnerCallback;
import zaltario.common.UI.Components.Panel;
import zaltario.common.UI.Components.VerticalScrollOffset;
import zaltario.common.UI.activity.BookMultipleEditActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.adapter.BookArrayAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Sort;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.utilities.BillingFeature;

public abstract class GenericBookListFragment extends Fragment {
	static String TAG ="GENERIC_OOKlISTFRAGMENT";
	
	// Code de requête pour l'édition des livres
	protected static final int SHOW_EDITBOOK = 4;


	/**
	 * Set from outside; while it is null, BuildBookAdapter does not show the book count.
	 */
	public HomeQuickActionMenuFragment quickActionMenu;
	/**
	 * Given by setPanel; the touch listener, showAndHide and the filter and sort callback all act
	 * on this panel.
	 */
	private Panel quickActionPanel;
	
	/**
	 * launchViewBook calls this directly, so it must be set before the first row click.
	 */
	public HomeActivity homeActivity = null;
	
	// Filtre et tri courants
	protected Filter currentFilter;
	/**
	 * Stays null until onStart reads it from preferences; a null filter or sort sends a null
	 * clause to the query.
	 */
	protected Sort currentSort;

	// Adapter courant
	BookArrayAdapter currentBookArrayAdapter;
	
	/**
	 * Counts the books whose isSelected flag was turned on by long clicks; it is set back to 0
	 * when the edit screen opens, when a deletion is confirmed and when the action mode ends.
	 */
	int numberOfSelectedItem = 0;
	/**
	 * Not null only while the contextual bar is shown, so manageLongItemClick starts the bar only
	 * once.
	 */
	ActionMode actionMode = null;
	protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_book_multi_selected, menu);
            return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu was not changed.
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
        	if (item.getItemId() == R.id.menu_book_multi_selected__delete){
        		askForDelete();
        		result=true;
        	}else if (item.getItemId() == R.id.menu_book_multi_selected__edit){
        		Intent intentEditMulti = new Intent(getActivity(), BookMultipleEditActivity.class);	
        		// Each selected id is followed by ';', so selected ids 3 and 7 give "3;7;"; with
        		// nothing selected the extra is an empty string.
        		String booksId = "";
        		for (int i=0; i<currentBookArrayAdapter.getCount(); i++)
    			{
                    if (currentBookArrayAdapter.getItem(i).isSelected)
                    {
                    	booksId += currentBookArrayAdapter.getItem(i).id + ";";
                    }        			
    			}
        		intentEditMulti.putExtra("booksId", booksId);
    			// The result comes back to this fragment's onActivityResult with the SHOW_EDITBOOK
    			// code.
    			startActivityForResult(intentEditMulti, SHOW_EDITBOOK);
    			numberOfSelectedItem = 0;
        		mode.finish();
        		result=true;
        	}
        	return result;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends (a menu action, a deletion or the count falling to zero),
			// so the count and the reference are always cleared before the subclass rebuilds the
			// list.
			numberOfSelectedItem = 0;
			actionMode = null;
			setEntityAdapter();
		}
	};
	
	// Ouvre le panel sur un glissement vers le bas en haut de liste, le ferme sur un glissement vers le haut
	View.OnTouchListener listOnTouchListener = new View.OnTouchListener() {
		// Y positions at touch-down and touch-up; canShowPanel records whether the list was
		// already at the top when the finger went down.
		float finalY;
		float initialY;
		boolean canShowPanel = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = MotionEventCompat.getActionMasked(event);
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					initialY = event.getY();
					// Requiring the top at touch-down means a swipe that only scrolls the list
					// back to the top does not also open the panel.
					canShowPanel = getScrollView().getVerticalScrollOffset() == 0;
					break;
				case MotionEvent.ACTION_UP:
					finalY = event.getY();
					// A swipe from y=50 down to y=180 moves 130 pixels, which is more than 100, so
					// the panel opens if the list is at the top at both touch-down and touch-up.
					if (finalY - initialY > 100.0F
							&& getScrollView().getVerticalScrollOffset() == 0
							&& canShowPanel)
					{
						quickActionPanel.openPanel();
					}
					// Any upward movement closes the panel, however short it is.
					if (initialY > finalY)
					{
						quickActionPanel.closePanel();
					}
					if (getScrollView().getVerticalScrollOffset() == 0)
					{
						canShowPanel = true;
					}
					break;
				default:
					break;
			}
			// Returning false lets the list still scroll and handle its own clicks.
			return false;
		}
	};
	
	@Override
	public void onStart() {
		Utils.Debug("GenericBookListFragment", "onStart");
		super.onStart();
		
		// si les filtres sont null, on les récupère depuis la mémoire locale
		if (currentFilter == null)
			this.currentFilter = biblioTekSharePrefences.getCurrentFilter(getActivity());
		if (currentSort == null)
			this.currentSort = biblioTekSharePrefences.getCurrentSort(getActivity());
		
		setEntityAdapter();
		
		// Affichage de l'assistant si nécessaire
		if (BibliothequeApplication.getInstance().isHomePanelHasBeenShown()==false){
			showAndHide();
		}

	}
	
	/**
	 * Opens the panel on the UI thread in onPreExecute, waits two seconds on a background thread,
	 * then closes it in onPostExecute. The flag is set only when a panel exists, so without a
	 * panel the preview runs again on the next onStart.
	 */
	public void showAndHide()
	{
		AsyncTask<Void, Void, Void> tasks = new AsyncTask<Void, Void, Void>() {
			@Override
		    protected void onPostExecute(Void resultData) {

		    	if (quickActionPanel != null)
				{
		    		quickActionPanel.closePanel();
					BibliothequeApplication.getInstance().setHomePanelHasBeenShowned(true);
				}
		    }

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				if (quickActionPanel != null)
					quickActionPanel.openPanel();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

		};		
		tasks.execute((Void)null);
		
	}
	
    /**
     * Must build and bind the adapter with the current filter and sort.
     */
    public abstract void setEntityAdapter();
    
    public abstract int getCurrentMode();
    
    /**
     * Gives the scroll offset that the touch listener uses to tell whether the list is at the top.
     */
    public abstract VerticalScrollOffset getScrollView();

    @Override
	public void onResume() {
		super.onResume();
		
	}
    
	protected void launchViewBook(Book aBook){
		this.homeActivity.showViewBook(aBook);
	}
	
	// Permet à l'activité de donner le panel à manipuler
	public void setPanel(Panel panel){
		// The callback routes the panel's filter and sort choices through setCurrentFilter and
		// setCurrentSort, which save them and rebuild the list.
		this.quickActionPanel = panel;
		
        // Synchronisation des events "changement de filtre ou de tri"
		quickActionPanel.setFilterAndSpinnerCallback(new FilterAndSpinnerCallback() {
			@Override
			public void onSetFilter(Filter filter) {
				setCurrentFilter(filter);
			}

			@Override
			public void onSetSort(Sort sort) {
				setCurrentSort(sort);
			}
			
		});
	}
	
	public void setCurrentFilter (Filter aFilter){
		Utils.Debug("GenericBookListFragment", "setCurrentFilter");
		// The field is assigned before it is saved and before setEntityAdapter runs, so the
		// rebuild reads the new value.
		this.currentFilter = aFilter; // Nouveau filtre
		biblioTekSharePrefences.setCurrentFilter(getActivity(),currentFilter);// Sauvegarde du filtre en mémoire locale
		setEntityAdapter(); // Construit un nouvel adapter
	}
	
	public void setCurrentSort (Sort aSort){
		Utils.Debug("GenericBookListFragment", "setCurrentSort");
		// As with the filter, the value is assigned first so that both the saved copy and the
		// rebuild use the new sort.
		this.currentSort = aSort; // Nouveau tri
		biblioTekSharePrefences.setCurrentSort(getActivity(), currentSort); // Sauvegarde du tri en mémoire locale
		setEntityAdapter(); // Construit un nouvel adapter 
	}
	
	/**
	 * Queries the books with the current clauses. The first call creates the adapter and reads the
	 * view mode from preferences, which is read only at that point. Later calls refill that same
	 * adapter, which lets bindBookAdapter see that it is already bound.
	 */
	protected void BuildBookAdapter()
	{
		
		// Si il y a un filtre, alors on le recréé
		String filterWhereClause = null;
		
		if (this.currentFilter != null)
		{
			filterWhereClause = this.currentFilter.getWhereClause();
		}
		String sortClause = null;
		if (this.currentSort != null)
		{
			sortClause = this.currentSort.GetSortClause();
		}

		ArrayList<Book> books = retrieveListBook(filterWhereClause, sortClause);
		
		if (this.currentBookArrayAdapter == null)
		{
			this.currentBookArrayAdapter = new BookArrayAdapter
											(
													getActivity().getApplicationContext(), 
													R.layout.listitem_book,
													books,
													biblioTekSharePrefences.GetViewMode(getActivity().getApplicationContext())
											);
		}
		else
		{
			// ArrayAdapter.addAll exists only from Honeycomb (API 11) on, so older versions add
			// the books one at a time. Both branches clear the adapter first.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				this.currentBookArrayAdapter.clear();
				this.currentBookArrayAdapter.addAll(books);
				this.currentBookArrayAdapter.notifyDataSetChanged();
			}
			else
			{
				this.currentBookArrayAdapter.clear();
				for(Book b : books)
					this.currentBookArrayAdapter.add(b);

				this.currentBookArrayAdapter.notifyDataSetChanged();
			}
		}
		
		// Affichage du texte de résultat 
		if (this.quickActionMenu != null)
		{
			// With 12 books the info reads the label followed by " 12"; a null or empty result
			// clears the text.
			if (books != null && books.size()>0)
			{
				this.quickActionMenu.setListInfo(getString(R.string.nombre_livres_affiches) + " " + (books.size()));
			} 
			else
			{
				this.quickActionMenu.resetListInfo();
			}
		}
	}
	

	/**
	 * Binds the current adapter to the list or grid once, with the row click (view the book),
	 * the long click (multi-selection, shown by the row's indicator) and the panel's touch gesture.
	 */
	protected void bindBookAdapter(AbsListView booksView, final int indicatorId)
	{
		// Binding happens once for each adapter instance; because BuildBookAdapter reuses its
		// adapter, later rebuilds do not set the listeners again.
		if (booksView.getAdapter() == currentBookArrayAdapter) {
			return;
		}
		booksView.setAdapter(currentBookArrayAdapter);
		booksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row view's tag is expected to hold its Book; rows without a tag are ignored.
				if (view != null && view.getTag() != null) {
					launchViewBook((Book) view.getTag());
				}
			}
		});
		booksView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The indicator is looked up inside the long-pressed row using the id given by the
				// subclass.
				return manageLongItemClick(view, (ImageView) view.findViewById(indicatorId));
			}
		});
		booksView.setOnTouchListener(listOnTouchListener);
	}

	/**
	 * retrieveListBook : récupère la liste des livres en base
	 * @param _whereClause : pour le filtrage
	 * @param _orderByClause : pour le tri
	 */
	private ArrayList<Book> retrieveListBook(String _whereClause, String _orderByClause)
	{

		Utils.Debug("GenericBookListFragment", "retrieveListBook");
		
		return Book.GetByFilterOptimise(getActivity().getApplicationContext(),_whereClause,_orderByClause,false);
		
	}
	

	/**
	 * manageLongItemClick : Permet de gérer les clicks long sur un livre .... (changement du mode UI)
	 * @param aView : le composant concerné
	 * @param indicator : la view pour représenter l'item multi (ou non) choisit
	 */
	protected boolean  manageLongItemClick(View aView,ImageView indicator){
		// Returns true only when a selection was toggled; it returns false when the row has no tag
		// or when the payment dialog is shown.
		boolean bResult = false;
		
		if (aView != null && aView.getTag() != null) {
			  if (!BillingFeature.canAccessMultiFeature(getActivity())){
				  BillingFeature.showNeedToPay(getActivity(), getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + getString(R.string.packmulti01_Name)).show();
			  }
			  else
			  {
				  // Get current book
				  Book aBook = (Book) aView.getTag();
				  // Selecting two books raises the count to 2 and starts the action mode on the
				  // first one; deselecting both brings it back to 0 and finishes the mode.
				  if (aBook.isSelected)
				  {
					  aBook.isSelected = false; 
					  indicator.setVisibility(View.GONE);
					  numberOfSelectedItem--;
				  }
				  else
				  {
					  aBook.isSelected = true;
					  indicator.setVisibility(View.VISIBLE);
					  numberOfSelectedItem++;
				  }
				  
				  // The action mode is started only once, and ends when the selection is back to zero.
				  if (this.numberOfSelectedItem>0 && this.actionMode == null){
					  this.actionMode = getActivity().startActionMode(mActionModeCallback);
				  } else if (this.numberOfSelectedItem == 0 && this.actionMode != null){
					  this.actionMode.finish();
				  }

				 bResult = true;
			  }
		}  	
		return bResult;
	}
	
	/*
    ========================================================
    * deleteSelectedBooks()
    * Supprime les livres multi selectionnés
    ========================================================
    */
   private void deleteSelectedBooks()
   {
	   // All selected books are collected before any of them is deleted.
	   ArrayList<Book> toDelete = new ArrayList<Book>();
	   for (int i=0; i<currentBookArrayAdapter.getCount(); i++)
	   {
           if (currentBookArrayAdapter.getItem(i).isSelected)
           {
        	   toDelete.add(currentBookArrayAdapter.getItem(i));
           }        			
	   }
	   
	   for(Book aBook: toDelete)
	   {
		   aBook.Delete(getActivity());
	   }
		
	   // Recharge la liste
	   setEntityAdapter();
   }

   /*
   ========================================================
   * askForDelete()
   * Demande de confirmation de la suppression
   ========================================================
   */
   private void askForDelete()
   {
	 AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
	 build.setTitle(getString(R.string.supprimer));
	 String listTitle = null;
	 // Exactly one selected book gets the singular message; otherwise [NUMBER] is replaced with
	 // the count, for example 3.
	 if (this.numberOfSelectedItem == 1)
	 {
		 listTitle = getString(R.string.voulez_vous_supprimer_le_livre);
	 }
	 else
	 {
		 listTitle = getString(R.string.voulez_vous_supprimer_les_livres_selectionnes).replace("[NUMBER]", String.valueOf(this.numberOfSelectedItem));
	 }
	 
	 build.setMessage(listTitle);
	 build.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
		 
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
				// After the deletion the count is cleared and the mode is finished, and
				// onDestroyActionMode then rebuilds the list once more.
				deleteSelectedBooks();
		
				numberOfSelectedItem = 0;
				if (actionMode != null) actionMode.finish();
		 }
	 });
	
	 build.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
		 
		 @Override
		 public void onClick(DialogInterface dialog, int which) {				
			 // Dismissing leaves the selection and the action mode as they were.
			 dialog.dismiss();
		 }
	 });
	
	 build.show();
   }     
}

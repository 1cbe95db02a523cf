/*
 * Collapsible filter-and-sort bar: the attribute constructor inflates the panel layout, fills two
 * spinners from the stored filters and sorts, and makes the close label hide the panel. Spinner
 * picks go to a FilterAndSpinnerCallback set by the host. openPanel and closePanel animate root
 * and step a private state through OPENING to OPENED or CLOSING to CLOSED, acting only from the
 * matching resting state. Opening reruns setData so the spinners reflect current preferences.
 */
package zaltario.common.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.adapter.FilterSpinnerArrayAdapter;
import zaltario.common.adapter.SortSpinnerArrayAdapter;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Sort;
import zaltario.common.entity.biblioTekSharePrefences;

public class Panel extends LinearLayout
{
	public static int STATE_CLOSED = 1;
	public static int STATE_OPENED = 2;
	public static int STATE_CLOSING = 3;
	public static int STATE_OPENING = 4;

	Context context;
	LayoutInflater inflater;
	LinearLayout root;

	Spinner filterSpinner;
	Spinner sortSpinner;

	/**
	 * Starts OPENED, so openPanel does nothing until a close animation has ended and set CLOSED.
	 */
	private int state = STATE_OPENED;

	/**
	 * Null until setFilterAndSpinnerCallback; the listeners check it, so picks made earlier are
	 * dropped.
	 */
	private FilterAndSpinnerCallback filterAndSpinnerCallback;

	TextView close;


	/**
	 * Stores the context only: no layout is inflated, so root, the spinners and close stay null
	 * with this constructor.
	 */
	public Panel(Context context)
	{
		super(context);
		this.context = context;
	}

	public Panel(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		this.context = context;

		// With attachToRoot true, panel_home is added under this panel and the panel itself is
		// returned, so the lookups below search its children.
		View v = getLayoutInflater ().inflate (R.layout.panel_home, this, true );

		root = (LinearLayout) v.findViewById(R.id.panel_rootView);

		filterSpinner = (Spinner) v.findViewById(R.id.panel_home__filterSpinner);
		sortSpinner = (Spinner) v.findViewById(R.id.panel_home__sortSpinner);

		close = (TextView)v.findViewById (R.id.panel_home__close);

		setData();

		close.setOnClickListener (new OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				 closePanel();
			}
		});
	}

	public void setFilterAndSpinnerCallback(FilterAndSpinnerCallback callback)
	{
		this.filterAndSpinnerCallback = callback;
	}

	LayoutInflater getLayoutInflater()
	{
		if ( inflater == null )
			inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

		return inflater;
	}

	/**
	 * Rebuilds both adapters, preselects the saved filter and sort, and installs listeners; each
	 * openPanel call repeats this with fresh lists.
	 */
	private void setData()
	{
		Filter currentFilter = biblioTekSharePrefences.getCurrentFilter (context);
		Sort currentSort = biblioTekSharePrefences.getCurrentSort (context);

		// A placeholder with no id sits at position 0, so the spinner can offer "none".
		Filter noFilter = new Filter( context );
		noFilter.Name = context.getString (R.string.aucun);
		noFilter.id = Filter.NoId;

		final ArrayList<Filter> filters = Filter.GetAll (context);
		filters.add (0, noFilter);

		final FilterSpinnerArrayAdapter filterSpinnerArrayAdapter = new FilterSpinnerArrayAdapter (context, filters);
		filterSpinnerArrayAdapter.setLayout (R.layout.spinner_filter_white);
		filterSpinner.setAdapter (filterSpinnerArrayAdapter);

		// Picks the entry whose id equals the saved one; a later match overrides an earlier one,
		// and with no match position 0, the none entry, is selected. Example: ids [NoId, 5, 7]
		// with saved id 7 give position 2.
		if ( currentFilter != null )
		{
			int posFilter = 0;
			int iFilter = 0;
			for ( Filter f : filters )
			{
				if ( f.id == currentFilter.id )
				{
					posFilter = iFilter;
				}
				iFilter++;
			}

			filterSpinner.setSelection( posFilter );
		}


		Sort noSort = new Sort( context );
		noSort.Name = context.getString (R.string.aucun);
		noSort.id = Sort.NoId;
		final ArrayList<Sort> sorts = Sort.GetAll (context, false);
		sorts.add (0, noSort);

		final SortSpinnerArrayAdapter sortSpinnerArrayAdapter = new SortSpinnerArrayAdapter (context, sorts);
		sortSpinnerArrayAdapter.setLayout (R.layout.spinner_sort_white);
		sortSpinner.setAdapter (sortSpinnerArrayAdapter);

		if ( currentSort != null )
		{
			int posSort = 0;
			int iSort = 0;
			for ( Sort s : sorts )
			{
				if ( s.id == currentSort.id )
				{
					posSort = iSort;
				}
				iSort++;
			}

			sortSpinner.setSelection( posSort );
		}


		filterSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The none placeholder carrying Filter.NoId is passed on as is, not as null.
				Filter currentFilter = filterSpinnerArrayAdapter.getItem (position);
				if ( filterAndSpinnerCallback != null )
					filterAndSpinnerCallback.onSetFilter (currentFilter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Losing the selection reports a null filter; the sort spinner reports nothing in
				// that case.
				if ( filterAndSpinnerCallback != null )
					filterAndSpinnerCallback.onSetFilter (null);
			}
		});

		sortSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Sort currentSort =  sortSpinnerArrayAdapter.getItem (position);
				if ( filterAndSpinnerCallback != null )
					filterAndSpinnerCallback.onSetSort (currentSort);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

	}

	public void openPanel()
	{
		if ( state == STATE_CLOSED )
		{
			// Both specs 0 mean MeasureSpec.UNSPECIFIED, so root is measured at its natural size
			// before the show animation.
			root.measure( 0, 0 );

			Animation translateAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_show);

			translateAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					// Set when the slide-in starts, so closePanel is ignored until onAnimationEnd
					// sets OPENED.
					state = STATE_OPENING;
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					state = STATE_OPENED;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});

			// A GONE view runs no animation, so root is made VISIBLE before the show animation
			// starts.
			root.setVisibility(VISIBLE);
			root.startAnimation(translateAnimation);

			setData();
		}
	}

	public void closePanel()
	{
		if ( state == STATE_OPENED )
		{
			Animation translateAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_hide);

			translateAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					state = STATE_CLOSING;
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Root is hidden only after the slide-out ends so the animation stays visible;
					// CLOSED then lets openPanel run again.
					root.setVisibility(GONE);
					state = STATE_CLOSED;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});

			root.startAnimation(translateAnimation);
		}
	}
}

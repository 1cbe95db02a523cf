/*
 * Spinner adapter over Sort objects whose row layout can be swapped with setLayout. The closed
 * spinner and its drop-down list share one row builder. Each row is tagged with its Sort and shows
 * the name, plus the description when the layout contains a description view. A layout chosen with
 * setLayout applies only to rows built after the call.
 */
package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.List;

import zaltario.common.entity.Sort;

public class SortSpinnerArrayAdapter extends ArrayAdapter<Sort> implements SpinnerAdapter
{
	private Context currentContext;

	/**
	 * Default row layout until setLayout replaces it.
	 */
	private int layoutId = R.layout.listitem_sort;

	public SortSpinnerArrayAdapter(Context context, List<Sort> sorts)
	{
		// The resource id is -1 because getView and getDropDownView are both overridden, so
		// ArrayAdapter never inflates a view from it.
		super(context, -1, sorts);
		currentContext = context;
	}

	/**
	 * The layout given here must contain listSortName, or setting the name throws;
	 * listSortDescription may be absent.
	 */
	public void setLayout(int layoutId)
	{
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Activity currentActivity = (Activity) getContext();
		LayoutInflater vi = currentActivity.getLayoutInflater();
		View row = vi.inflate(layoutId, parent, false);
		Sort currentSort = getItem(position);

		row.setTag(currentSort);

		TextView name = (TextView) row.findViewById(R.id.listSortName);
		TextView description = (TextView) row.findViewById(R.id.listSortDescription);

		name.setText(currentSort.Name);

		String descriptionValue = currentSort.getDescription(this.currentContext);
		// This null check lets layouts without a description view work; the description is still
		// computed first.
		if (description != null) description.setText(descriptionValue);

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent);
	}
}

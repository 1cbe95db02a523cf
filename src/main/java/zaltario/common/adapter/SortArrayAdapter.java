/*
 * List adapter that shows Sort objects. Each call inflates a new listitem_sort row, tags it with
 * its Sort, and fills the name view and the description view. The description comes from
 * Sort.getDescription, using the context passed to the constructor. That context must be an
 * Activity, because getView casts it to one.
 */
package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.List;

import zaltario.common.entity.Sort;

public class SortArrayAdapter extends ArrayAdapter<Sort>
{
	private Context currentContext;

	public SortArrayAdapter(Context context, int textViewResourceId, List<Sort> sorts)
	{
		super(context, textViewResourceId, sorts);
		currentContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Activity currentActivity = (Activity) getContext();
		LayoutInflater vi = currentActivity.getLayoutInflater();
		// convertView is not reused, so each position gets a newly inflated row.
		View row = vi.inflate(R.layout.listitem_sort, parent, false);
		Sort currentSort = getItem(position);

		row.setTag(currentSort);

		TextView name = (TextView) row.findViewById(R.id.listSortName);
		TextView description = (TextView) row.findViewById(R.id.listSortDescription);

		name.setText(currentSort.Name);

		String descriptionValue = currentSort.getDescription(this.currentContext);

		description.setText(descriptionValue);

		return row;
	}
}

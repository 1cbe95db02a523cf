/*
 * Spinner adapter over integer read flags. Each call inflates a new spinner_list_item row, stores
 * the flag as both the row's tag and its view id, and shows the label that
 * Book.ReadFlagValue.GetStringValue returns for that flag. The drop-down list uses the same row
 * builder, so the closed spinner and its open list look the same.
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

import zaltario.common.entity.Book;

public class ReadFlagSpinnerAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter
{
	private Context context;

	public ReadFlagSpinnerAdapter(Context _context, int textViewResourceId, Integer[] values)
	{
		super(_context, textViewResourceId, values);
		context = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The adapter's context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		Activity currentActivity = (Activity) getContext();
		LayoutInflater vi = currentActivity.getLayoutInflater();
		// convertView is ignored, so every call builds a fresh row.
		View row = vi.inflate(R.layout.spinner_list_item, parent, false);
		int currentFlag = getItem(position);

		row.setTag(currentFlag);
		// With the id set to the flag, the row's flag can be read back from its id as well as from
		// its tag.
		row.setId(currentFlag);

		TextView name = (TextView) row.findViewById(R.id.list_item_text);

		name.setText(Book.ReadFlagValue.GetStringValue(context, currentFlag));

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent);
	}
}

/*
 * List adapter for WebBook results. It reuses convertView when one is supplied and otherwise
 * inflates webbook_item. It then fills the title, the description, the joined author names and a
 * coloured label for isInDB. Every field is rewritten on each call, so a recycled row never keeps
 * data from another book. The row is tagged with its WebBook so the item can be read back from the
 * view.
 */
package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.List;

import zaltario.common.entity.WebBook;

public class WebBookAdapter extends ArrayAdapter<WebBook>
{
	private Context context;

	public WebBookAdapter(Context _context, int textViewResourceId, List<WebBook> objects)
	{
		super(_context, textViewResourceId, objects);
		this.context = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		// A recycled row is used as is, with no further inflation.
		if (row == null)
		{
			Activity currentActivity = (Activity) getContext();
			LayoutInflater vi = currentActivity.getLayoutInflater();
			row = vi.inflate(R.layout.webbook_item, parent, false);
		}

		WebBook currentWebBook = getItem(position);

		TextView title = (TextView) row.findViewById(R.id.title);
		TextView authors = (TextView) row.findViewById(R.id.authors);
		TextView summary = (TextView) row.findViewById(R.id.summary);
		TextView isInDb = (TextView) row.findViewById(R.id.isInDB);

		title.setText(currentWebBook.title);
		summary.setText(currentWebBook.description);

		// Each branch below sets both the label and the colour; this value is only the starting
		// value.
		int isInDbColor = 0;
		// Any value other than YES and MAYBE, including 0, is shown as not present. Text and colour
		// always change together.
		if (currentWebBook.isInDB == WebBook.IsInDB.YES)
		{
			isInDb.setText(R.string.le_livre_est_dans_la_base);
			isInDbColor = Color.rgb(13, 160, 19);
		}
		else if (currentWebBook.isInDB == WebBook.IsInDB.MAYBE)
		{
			isInDb.setText(R.string.le_livre_est_peut_etre_dans_la_base);
			isInDbColor = Color.rgb(13, 119, 163);
		}
		else
		{
			isInDb.setText(R.string.le_livre_nest_pas_dans_la_base);
			isInDbColor = Color.rgb(163, 76, 13);
		}

		isInDb.setTextColor(isInDbColor);

		// The tag is overwritten on recycled rows too, so it always matches the position just
		// bound.
		row.setTag(currentWebBook);

		// Builds the author text by joining names with " - ". For example, ["A", "B", "C"] gives
		// "A - B - C". A null or empty list gives "", which also clears a recycled row.
		String authorsList = "";

		if (currentWebBook.authors != null)
		{
			for (int i = 0; i < currentWebBook.authors.size(); i++)
			{
				authorsList += currentWebBook.authors.get(i);

				// No separator is added after the last name: with 3 authors, separators follow
				// indexes 0 and 1 only.
				if (i < currentWebBook.authors.size() - 1)
				{
					authorsList += " - ";
				}
			}
		}

		authors.setText(authorsList);

		return row;
	}
}

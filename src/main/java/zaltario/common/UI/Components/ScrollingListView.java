/*
 * ListView that exposes its vertical scroll offset through VerticalScrollOffset, so callers can
 * read it without reaching the protected computeVerticalScrollOffset.
 */
package zaltario.common.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollingListView extends ListView implements VerticalScrollOffset
{
	// Needed constructors

	public ScrollingListView (Context context)
	{
		super (context);
	}

	/**
	 * Called when the view is inflated from an XML layout; the three-argument form adds a default
	 * style.
	 */
	public ScrollingListView (Context context, AttributeSet attr)
	{
		super (context, attr);
	}

	public ScrollingListView (Context context, AttributeSet attr, int defStyle)
	{
		super (context, attr, defStyle);
	}

	@Override
	public int getVerticalScrollOffset()
	{
		return computeVerticalScrollOffset ();
	}
}

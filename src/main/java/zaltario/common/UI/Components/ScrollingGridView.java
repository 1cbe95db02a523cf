/*
 * GridView that exposes its vertical scroll offset through VerticalScrollOffset, so callers can
 * read it without reaching the protected computeVerticalScrollOffset.
 */
package zaltario.common.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollingGridView extends GridView implements VerticalScrollOffset
{
	// Needed constructors

	public ScrollingGridView (Context context)
	{
		super (context);
	}

	/**
	 * Called when the view is inflated from an XML layout; the three-argument form adds a default
	 * style.
	 */
	public ScrollingGridView (Context context, AttributeSet attr)
	{
		super (context, attr);
	}

	public ScrollingGridView (Context context, AttributeSet attr, int defStyle)
	{
		super (context, attr, defStyle);
	}

	@Override
	public int getVerticalScrollOffset()
	{
		return computeVerticalScrollOffset ();
	}
}

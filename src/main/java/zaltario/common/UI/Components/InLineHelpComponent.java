/*
 * Text view that follows the stored help preferences: updateView hides it when help is off and
 * sets its text size from the saved size.
 */
package zaltario.common.UI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import zaltario.common.entity.biblioTekSharePrefences;

public class InLineHelpComponent extends TextView
{
	private Context context;

	/**
	 * Does not call updateView, so visibility and size follow preferences only once updateView is
	 * called.
	 */
	public InLineHelpComponent(Context context)
	{
		super(context);
		this.context = context;
	}

	public InLineHelpComponent(Context context, AttributeSet attr)
	{
		super(context, attr);
		this.context = context;
		updateView();
	}


	public void updateView()
	{
		if (!biblioTekSharePrefences.getShowHelp(context))
			setVisibility( GONE );
		else
			setVisibility( VISIBLE );

		setTextSize(biblioTekSharePrefences.getShowSize(context ));
	}
}

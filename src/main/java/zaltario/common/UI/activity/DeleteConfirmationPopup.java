/*
 * Supplies the two click handlers that the Popup2Buttons base class asks for; each one only shows
 * a short toast through the inherited context, and nothing is deleted here.
 */
package zaltario.common.UI.activity;

import android.view.View;
import android.widget.Toast;

public class DeleteConfirmationPopup extends Popup2Buttons
{
	@Override
	protected View.OnClickListener setBtnYesClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(context, "Oui,  tu veux", Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	protected View.OnClickListener setBtnNoClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(context, "Non, tu veux pas", Toast.LENGTH_SHORT).show();
			}
		};
	}
}

/*
 * Base for a yes/no popup activity: onCreate inflates the two-button layout and asks the subclass,
 * through the two abstract methods, for the listener to attach to each button.
 */
package zaltario.common.UI.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valvatia.zaltaRio.R;

public abstract class Popup2Buttons extends Activity {

	Button btnYes;
	Button btnNo;
	Context context;

	protected abstract View.OnClickListener setBtnYesClickListener();
	protected abstract View.OnClickListener setBtnNoClickListener();
	
	View.OnClickListener btnYesClickListener;
	View.OnClickListener btnNoClickListener;
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.layout_popup_yesno);
		
		btnYes = (Button) findViewById(R.id.layout_popup__btnYes);
		btnNo = (Button) findViewById(R.id.layout_popup__btnNo);
		
		context = this;
		// The abstract methods run only after setContentView and after context is set, so
		// subclasses may use both while building their listeners.
		btnYesClickListener = setBtnYesClickListener();
		btnNoClickListener = setBtnNoClickListener();
		btnYes.setOnClickListener(btnYesClickListener);
		btnNo.setOnClickListener(btnNoClickListener);

	}

}

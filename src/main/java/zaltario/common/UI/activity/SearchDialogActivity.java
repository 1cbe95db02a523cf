/*
 * A dialog that shows a search field and, when OK is pressed, passes the trimmed text to the
 * result handler given at construction, then closes. onCreate connects the button, and onStart
 * sizes the window to two thirds of the screen width on platforms that can report the display
 * size.
 */
package zaltario.common.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvatia.zaltaRio.R;

public class SearchDialogActivity extends Dialog {

	/**
	 * Callback for the search result; the OK button path always passes true as isSearch.
	 */
	public interface SearchDialogResult
	{
		void getResult(String searchText, Boolean isSearch);
	}
	
	/**
	 * Set only by the two-argument constructor.
	 */
	private SearchDialogResult resultHandler;
	private Context context;
	
	public SearchDialogActivity(Context context) {
		super(context);
		this.context = context;		
	}
	
    public SearchDialogActivity(Context context, SearchDialogResult _resultHandler) {
        super(context);
        this.resultHandler = _resultHandler;
        this.context = context;
    }
	
	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);
	    setContentView(R.layout.popup_book_search);
	    setTitle(context.getString(R.string.rechercher));
	    
	    // The listener can only be attached here, after setContentView has made the button
	    // findable.
	    Button okBtn = (Button)findViewById(R.id.editSearchOk);
	    okBtn.setOnClickListener(btnOkClick);
	}
	
	private final View.OnClickListener btnOkClick = new View.OnClickListener()
	{
		public void onClick(View v) {
		    EditText term = (EditText) findViewById(R.id.editSearchText);
		    // Surrounding whitespace is removed, so "  dune " arrives as "dune".
		    resultHandler.getResult(term.getText().toString().trim(), true);
		    
			// Dismissal comes after the callback, so the handler runs while the dialog is still
			// showing.
			SearchDialogActivity.this.dismiss();
		}		
	};
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Below API 13 the window fills the screen in both directions.
		int width = WindowManager.LayoutParams.MATCH_PARENT;
		int height = WindowManager.LayoutParams.MATCH_PARENT;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

        // getSize() is only available on API 13 or later
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		 {
		     Point size = new Point();
		     display.getSize(size);

		     // Evaluated left to right as (size.x * 2) / 3 in integer arithmetic; a
		     // 1080-pixel-wide display gives 2160 / 3 = 720.
		     width = size.x * 2/3;
		     // Height follows the layout's content instead of filling the screen.
		     height = WindowManager.LayoutParams.WRAP_CONTENT;
		 }
		 if (this != null)
			 getWindow().setLayout(width, height);
	}

}

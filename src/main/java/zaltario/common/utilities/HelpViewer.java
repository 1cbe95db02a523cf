/*
 * Shows a help page in a dialog: the layout's WebView loads an HTML file from the app assets,
 * picked by the whichHelp constant.
 */
package zaltario.common.utilities;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.valvatia.zaltaRio.R;

public class HelpViewer {
	public static final int HOME_HELP = 1;
	public static final int BOOKVIEW_HELP = 2;
	public static final int BOOKEDIT_HELP = 3;
	
	public void show(Context context, int whichHelp)
	{
		Dialog d = new Dialog(context);
		d.setContentView(R.layout.help_view);
		d.setTitle(context.getString(R.string.aide));
		WebView wv = (WebView)d.findViewById(R.id.help_webView);		
		
		String url = "file:///android_asset/";
		// Only HOME_HELP and BOOKEDIT_HELP append a page name to the asset base URL.
		if (whichHelp == HOME_HELP ){url += "homehelp.html";}
		else if (whichHelp == BOOKEDIT_HELP ){url += "bookedithelp.html";}

		wv.loadUrl(url);
		d.show();
	}
}

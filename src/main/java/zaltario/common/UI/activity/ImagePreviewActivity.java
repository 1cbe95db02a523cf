/*
 * Only sets the image-browse layout as its content; no data is loaded and no listeners are
 * attached.
 */
package zaltario.common.UI.activity;

import android.os.Bundle;

import com.valvatia.zaltaRio.R;

import zaltario.common.factory.CommonActivity;

public class ImagePreviewActivity extends CommonActivity
{
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_image_browse);
		
	}
}

/*
 * Shows a connect button that starts SyncService. When a request made with REQUEST_CODE_RESOLUTION
 * comes back with RESULT_OK, the service is started again.
 */
package zaltario.common.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valvatia.zaltaRio.R;

import zaltario.common.factory.CommonActivity;
import zaltario.common.service.SyncService;

public class GoogleCloudActivity extends CommonActivity 
{
	static final String TAG = "GoogleCloudActivity"; 
	private static final int REQUEST_CODE_RESOLUTION = 3;
	Button connectButton; 
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_googledrive);
		connectButton=(Button) findViewById(R.id.googledrive_Connect);
		connectButton.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v) 
			{
				launchConnexion();
			}
		});
	}	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);	
		if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK)
            launchConnexion();
	}

	private void launchConnexion() 
	{
		// Calling startService on a service that is already running does not create a second
		// instance; it delivers another start command to it.
		startService(new Intent(this, SyncService.class));
	}

}

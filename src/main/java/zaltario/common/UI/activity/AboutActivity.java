/*
 * About screen: shows the installed version name, an email icon that opens a mail app chooser, and
 * a community icon that opens a web link chosen by the app's help language. The home button
 * finishes the activity, and each onStart reports a hit named AboutActivity through
 * BibliothequeApplication.
 */
package zaltario.common.UI.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.factory.CommonActivity;

public class AboutActivity extends CommonActivity
{
	/**
	 * getCommunityLink returns the FR link when the langueHelp string is exactly FR, else the EN
	 * link.
	 */
	public static final String googleCommunityEN = "https://plus.google.com/communities/100719143067511661003";
	public static final String googleCommunityFR = "https://plus.google.com/communities/113699947857882528085";

	TextView version;
	ImageView mail;
	ImageView community;

	public void onCreate(Bundle savedState)
	{
		super.onCreate (savedState);
		setContentView (R.layout.layout_about);

		ActionBar actionBar  = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled (true);
		setTitle( R.string.app_name );

		version = (TextView) findViewById (R.id.about_version_number);

		mail = (ImageView) findViewById (R.id.about_email);
		mail.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent (Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to apps that handle email.
				i.setType ("message/rfc822");
				i.putExtra (Intent.EXTRA_EMAIL, new String[]{"support@library.example"});
				i.putExtra (Intent.EXTRA_SUBJECT, "zaltaRio");
				// If no activity can take the intent, the ActivityNotFoundException becomes a
				// short toast instead.
				try
				{
					startActivity (Intent.createChooser (i, "Send mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText (getApplicationContext (), "There are no email clients installed.", Toast.LENGTH_SHORT).show ();
				}
			}
		});

		community = (ImageView) findViewById (R.id.about_communities);
		community.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent ("android.intent.action.VIEW");
				Uri u = Uri.parse (getCommunityLink());
				i.setData (u);
				startActivity (i);
			}
		});


		PackageManager manager = this.getPackageManager ();
		// Stays shown if the package manager cannot find this app's own package.
		String versionNumber = "not found";
		try
		{
			// Flags 0 ask for basic package info, which already holds versionName.
			PackageInfo info = manager.getPackageInfo (
					this.getPackageName (), 0);
			versionNumber = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		version.setText (versionNumber);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		BibliothequeApplication.sendHit( "AboutActivity" );

	}

	/**
	 * The action bar's up arrow, enabled in onCreate, closes the screen; other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch( item.getItemId() )
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected (item);
				break;
		}
		return handled;
	}

	/**
	 * Public with one View parameter, the shape an XML onClick attribute needs; it does what the
	 * community icon's listener does.
	 */
	public void goCommunaute(View v)
	{
		Intent i = new Intent ("android.intent.action.VIEW");
		Uri u = Uri.parse( getCommunityLink() );
		i.setData (u);
		startActivity (i);
	}

	private String getCommunityLink()
	{
		return (getString(R.string.langueHelp).equals("FR"))?(googleCommunityFR):(googleCommunityEN);
	}
}

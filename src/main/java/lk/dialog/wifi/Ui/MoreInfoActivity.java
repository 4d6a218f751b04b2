/*
 * Shows a screen with the app version, the profile ID and version, and the directory list with
 * each directory's version. onCreate only looks up the text views; onResume fills them every time
 * the screen returns, so changes made elsewhere, such as activation, appear without recreating the
 * activity. Profile and directory values come from the Config singleton only when the stored
 * activation state is activated; in any other state each of those three lines shows the
 * unactivated text instead.
 */
package lk.dialog.wifi.Ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.DirectoryXml;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;

public class MoreInfoActivity extends OmActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{			
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.moreinfo_activity);
		
		// mActionBar is the field inherited from OmActivity, which passes menu presses to it; it
		// must be set here for this screen's action bar to receive them.
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);
				
		mApplicationVersion = (TextView) findViewById(R.id.moreinfo_app_version);
		
		mProfileId = (TextView) findViewById(R.id.moreinfo_proifle_ID);
		
		mProfileVersion = (TextView) findViewById(R.id.moreinfo_profile_version);
		
		mDirectory = (TextView) findViewById(R.id.moreinfo_directory);
	}

	@Override
	protected void onResume()
	{
		super.onResume();	
		
		// Starts empty so that a NameNotFoundException, which is caught and ignored, leaves a
		// blank version instead of stopping the screen; with version 1.2 the line reads the label,
		// then " 1.2 [ ", the internal version string, then " ]".
		String appVersion = "";
		try
		{
			appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ne) {}
		mApplicationVersion.setText(
				getString(R.string.moreinfo_app_version) + " " + appVersion + " [ " + getResources().getString(R.string.ipass_internal_version_number) + " ]");					
				
		final int appActivatedState = ApplicationPrefs.getInstance(this).getAppActivatedState(); 
		// State 2 is the only value that shows real profile data; every other state, including any
		// not yet set, takes the unactivated branch.
		if (appActivatedState == 2) // activated
		{				
			boolean isTest = (Config.getInstance(getApplicationContext()).isTestProfile());
			mProfileId.setText(getString(R.string.moreinfo_profile_id) + " " +
					Config.getInstance(getApplicationContext()).getProfileID());
		
			if (isTest)
			{				
				// Test profiles get the test-mode text on a second line under the version.
				String profileMode = getString(R.string.moreinfo_test_mode);
				mProfileVersion.setText(getString(R.string.moreinfo_profile_version) + " " +
						Config.getInstance(getApplicationContext()).getProfileVersion() + "\n" + profileMode);
			}
			else
			{
				mProfileVersion.setText(getString(R.string.moreinfo_profile_version) + " " +
						Config.getInstance(getApplicationContext()).getProfileVersion());
			}
					
			// Each directory adds "\nID [version]", so every entry starts on its own line below
			// the heading, and an empty list leaves only the heading.
			String directoryList = "";
			for(DirectoryXml dir: Config.getInstance(getApplicationContext()).getDirectoryXmlList())
			{					
				directoryList += "\n" + dir.getId() + " [" + dir.getVersion() + "]";
			}
			mDirectory.setText(getString(R.string.moreinfo_directory) + directoryList);
		}
		else
		{
			mProfileId.setText(getString(R.string.moreinfo_profile_id) + " " +
					getString(R.string.moreinfo_unactivated));
			
			mProfileVersion.setText(getString(R.string.moreinfo_profile_version) + " " +
					getString(R.string.moreinfo_unactivated));
			
			mDirectory.setText(getString(R.string.moreinfo_directory) + " " +
					getString(R.string.moreinfo_unactivated));
		}
	}
	
	private TextView mApplicationVersion;
	private TextView mProfileId;    
	private TextView mProfileVersion;	  
	private TextView mDirectory;	  
}

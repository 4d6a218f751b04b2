/*
 * Entry activity that forwards to MainDashboardActivity on every resume.
 */
package lk.dialog.wifi.Ui;

import android.app.Activity;
import android.content.Intent;

import lk.dialog.wifi.Util.Log;

public class LauncherActivity extends Activity 
{
	private final String TAG = "OM.LauncherActivity";
	
	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume, starting MainDashboardActivity");

		super.onResume();
		Intent i = new Intent(this, MainDashboardActivity.class);
		startActivity(i);
		// Finishing removes this activity from the back stack.
		finish();
	}
}

/*
 * Immediately starts the main dashboard in a new task and finishes, so this activity never stays
 * on the back stack.
 */
package lk.dialog.wifi.Ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import lk.dialog.wifi.Util.Log;

public class StartActivity extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Log.d(Log.getTag(this), "onCreate");        

        Context context = getApplicationContext();
        Intent mainIntent = new Intent(context, MainDashboardActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(mainIntent);
        finish();
    }
}

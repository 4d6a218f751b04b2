/*
 * Starts NotificationService when the device finishes booting and only logs any other broadcast
 * action it receives.
 */
package lk.dialog.wifi.Util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = "OM.AppBroadcastReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, action);
        
    	// Only ACTION_BOOT_COMPLETED starts anything; every other action just writes a log line
    	// showing both strings.
    	if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
    		Log.d(TAG, "intent matched");

            Intent intentWiFiService = new Intent(context, NotificationService.class);

            // A SecurityException from startService is only logged, so the boot broadcast finishes
            // without the service running.
            try {
                // TODO add alarm manager
                ComponentName cn = context.startService(intentWiFiService);
                String msg = String.format("serviceStarted %s", cn.toString());
                Log.d(TAG, msg);
            } catch (SecurityException ex) {
                Log.d(TAG, ex.getMessage());
            }
    	} else {
    		String msg = String.format("non-match (%s) (%s)", action, Intent.ACTION_BOOT_COMPLETED);
    		Log.d(TAG, msg);
    	}
        
    }
    
}

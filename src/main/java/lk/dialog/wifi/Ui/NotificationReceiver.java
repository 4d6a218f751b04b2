/*
 * Turns usage-alert broadcasts into a status-bar notification that opens the usage dashboard.
 * onReceive checks the action and builds the ticker from the threshold extra, then
 * showNotification builds the notification around the pending intent from launchOMIntent. Every
 * alert is posted with the same ID, so a new one replaces the previous one instead of stacking.
 */
package lk.dialog.wifi.Ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.UsageCap;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;

public class NotificationReceiver extends BroadcastReceiver 
{
	public NotificationReceiver() { }
	
    private final String TAG = "OM.NotificationReceiver";
    
    private static final int USAGE_NOTIFICATION_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "intent=" + intent);
        // Broadcasts with any other action are ignored; a missing threshold extra is formatted as
        // 0.
        if (intent.getAction().equals(UsageCap.ACTION_USAGE_ALERT)) {
        	Log.ui(TAG, "displaying usage notification");
            String ticker = String.format(context.getString(R.string.exceeded_threshold),
            		intent.getIntExtra(UsageCap.EXTRA_THRESHOLD, 0));
        	
            showNotification(context, ticker, UsageDashboard.class);
        }
    }

    
    private void showNotification(Context context, String ticker, Class c) {
        NotificationManager nm
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence text = String.format(
            context.getResources().getString(R.string.press_to_launch),
            context.getResources().getString(R.string.app_name));
        Notification notification
                = new Notification(R.drawable.notification_icon, ticker, System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, ticker, text, launchOMIntent(0, context, c));
        // Reusing USAGE_NOTIFICATION_ID is what makes each alert overwrite the last.
        nm.notify(USAGE_NOTIFICATION_ID, notification);
    }

    private PendingIntent launchOMIntent(int section, Context context, Class c) {
        // FLAG_UPDATE_CURRENT keeps one pending intent for repeated alerts and refreshes its
        // extras; CLEAR_TOP brings an existing dashboard forward instead of stacking another copy,
        // and the extra tells the app to skip the splash.
        return PendingIntent.getActivity(context, 0 /* no requestCode */,
                    new Intent(context, UsageDashboard.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                      Intent.FLAG_ACTIVITY_NO_HISTORY)
                            .putExtra("OM", section)
                            .putExtra(Constants.EXTRA_SUPPRESS_SPLASH, true),
                    PendingIntent.FLAG_UPDATE_CURRENT /* flags */);
    }

}

/*
 * Schedules an inexact repeating alarm, first due immediately and then about every half hour, that
 * starts NotificationService with the extra "omc_alarm_service" set to true.
 */
package lk.dialog.wifi.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ServiceChecker {
	public ServiceChecker(Context context) {
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra("omc_alarm_service", true);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
	}
}

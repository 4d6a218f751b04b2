/*
 * Checks that creating NotificationService schedules a repeating alarm with a 30-minute interval.
 * It also checks that each time the alarm's PendingIntent is sent, the service is started again
 * with the boolean extra omc_alarm_service set to true.
 */
package lk.dialog.wifi.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service's half-hourly alarm, which starts it again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceAlarmTest {

    @Test
    public void everyAlarmStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(NotificationService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm leaves the alarm scheduled, so its operation can be sent
        // repeatedly in the loop below.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

        // the alarm goes off twice, half an hour apart
        for (int i = 0; i < 2; i++) {
            alarm.operation.send();
            // Each send queues one started-service intent and getNextStartedService takes it off
            // the queue, so the second pass checks the second start and not the first again.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
            // The default of false makes a start without the extra fail the assertion.
            assertTrue(start.getBooleanExtra("omc_alarm_service", false));
        }
    }
}

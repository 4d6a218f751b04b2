/*
 * Checks the usage-limit screen from start to alert: the stored start day shows on the button and
 * is highlighted in the day picker, a picked day and a 2 MB mobile-data limit are saved to
 * UserPref, and usage past half that limit raises a notification that opens UsageDashboard. setUp
 * clears the app's singletons and then puts the UsageHelper singleton into ConnectionMgr. This
 * lets the limit the activity saves and the counters the test feeds meet in one UsageHelper.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.DataUsage;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Update.StandIn;
import lk.dialog.wifi.Wlan.ConnectionMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UsageLimitActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons, so ConnectionMgr and UsageHelper are built on this test's
        // application when fetched below.
        StandIn.newProcess();
        // what activation leaves behind: ConnectionMgr hands out the usage helper
        Field helper = ConnectionMgr.class.getDeclaredField("mUsageHelper");
        helper.setAccessible(true);
        // The reflected field must be set after newProcess, or the instance written to would be
        // one about to be discarded.
        helper.set(ConnectionMgr.getInstance(mContext), UsageHelper.getInstance(mContext));
    }

    @Test
    public void savedLimitIsMeteredAndItsAlertNotificationOpensTheDashboard() {
        // Day 10 is stored before the activity is built, so the button opens showing it.
        UserPref.getInstance(mContext).setUsageStartDate(10);
        ActivityController<UsageLimitActivity> controller = Robolectric.buildActivity(UsageLimitActivity.class).setup();
        UsageLimitActivity limits = controller.get();

        Button startDay = (Button) limits.findViewById(R.id.start_date_button);
        assertEquals("10", startDay.getText().toString());
        startDay.performClick();
        // The picker dialog appears through the main looper, so the looper is idled before the
        // latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The grid is the first child of the dialog's content view, and its children are the days
        // in order, so day d sits at index d - 1 (day 10 at 9, day 11 at 10).
        GridView days = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        controller.pause().resume();   // the stored day is highlighted again in the laid-out grid
        int highlight = mContext.getResources().getColor(R.color.hilite_blue);
        TextView ten = (TextView) days.getChildAt(9);
        assertEquals("10", ten.getText().toString());
        assertEquals(highlight, ten.getCurrentTextColor());
        assertTrue(highlight != ((TextView) days.getChildAt(10)).getCurrentTextColor());
        // Clicking position 4 picks day 5, which the button shows at once; the stored value is
        // checked only after Save.
        days.performItemClick(days.getChildAt(4), 4, 4);
        assertEquals("5", startDay.getText().toString());

        ((CheckBox) limits.findViewById(R.id.mds_limit_checkbox)).setChecked(true);
        ((EditText) limits.findViewById(R.id.mds_limit)).setText("2");
        ((Spinner) limits.findViewById(R.id.mds_unit)).setSelection(0);   // MB
        limits.findViewById(R.id.btnLimitSave).performClick();
        UserPref prefs = UserPref.getInstance(mContext);
        assertEquals(5, prefs.getMdsUsageStartDate());
        // 2 in unit index 0 is stored as 2 × 1,000,000 = 2,000,000 bytes.
        assertEquals(2000000, prefs.getMdsUsageLimitBytes());

        // 1.2 MB of mobile data crosses 50 % of the saved limit
        UsageHelper usage = UsageHelper.getInstance(mContext);
        usage.setLastMdsCounters(new DataUsage(0, 0));
        // With the last counters at zero, this sample adds 400,000 + 800,000 = 1,200,000 bytes,
        // which is 60 % of 2,000,000, so the 50 % alert is due and 75 % is not yet reached.
        usage.process(null, new DataUsage(400000, 800000));
        // The notification is posted through the main looper, so the looper is idled before the
        // manager is read.
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(alert.tickerText), String.valueOf(alert.tickerText).contains("50"));
        // The PendingIntent's saved intent names the activity the alert would start.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(UsageDashboard.class.getName(), open.getComponent().getClassName());
    }
}

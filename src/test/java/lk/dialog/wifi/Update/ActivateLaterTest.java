/*
 * Checks that the activate-later choice on WelcomeActivity, confirmed in its dialog, opens the
 * main dashboard, leaves activated state 1 and puts the expected profile ID in Config. With
 * LazyApplication ON and newProcess run first, the app and its singletons are created fresh inside
 * the test.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.MainDashboardActivity;
import lk.dialog.wifi.Ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivateLaterTest {

    @Test
    public void activateLaterLoadsTheBundleInDefaultMode() {
        StandIn.newProcess();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.activateLaterLabel).performClick();
        // The confirmation is taken as the latest AlertDialog, and its OK button carries the
        // choice on.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_btnOk).performClick();

        // The prefs and profile ID are checked only after the dashboard start is queued.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ApplicationPrefs.getInstance(activity).getAppActivatedState());
        assertEquals("DLG00", Config.getInstance(activity).getProfileID());
    }
}

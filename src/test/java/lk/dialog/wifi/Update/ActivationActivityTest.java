/*
 * Opens ActivationActivity from an activation link and checks both outcomes against the StandIn
 * server. link builds a view intent with the profile ID and PIN as query parameters.
 * mStandIn.app() creates the app and starts collecting provisioning results before the activity is
 * built.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.ActivationActivity;
import lk.dialog.wifi.Ui.MainDashboardActivity;
import lk.dialog.wifi.Util.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivationActivityTest extends StandInTestBase {

    @Test
    public void emptyProfileIdStartsNoActivation() {
        mStandIn.app();
        // An empty ID gives the query pid=&pin=1234, for which OK stays disabled and no dialog is
        // shown.
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, link("", "1234")).setup().get();
        assertFalse(activity.findViewById(R.id.btnOk).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linkWithProfileIdAndPinActivates() {
        App app = mStandIn.app();
        // No button is pressed here: with both values present, the activity goes on by itself, and
        // the test waits for the dashboard start.
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, link("DLG01", "1234")).setup().get();

        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainDashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // 2 is the same activated state that a direct doProvision leaves in ActivationTest.
        assertEquals(2, ApplicationPrefs.getInstance(app).getAppActivatedState());
    }

    private static Intent link(String pid, String pin) {
        // The values are concatenated unencoded, so they must not contain characters with meaning
        // in a URI query.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("dialogwifi://activate?pid=" + pid + "&pin=" + pin));
    }
}

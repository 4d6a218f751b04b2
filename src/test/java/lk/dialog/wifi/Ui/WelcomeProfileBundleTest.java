/*
 * Runs WelcomeActivity's activate-later path with an ApplicationPrefs whose resources say the
 * bundled profile is not the default, and checks the main dashboard opens with activated state 2.
 * The singleton is nulled and rebuilt on a wrapping context before the activity exists. Later
 * getInstance calls, the activity's included, then find an instance already built on that context.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Update.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Welcome in a build whose bundled profile is a customer's own, not the default bundle. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WelcomeProfileBundleTest {

    @Test
    public void activateLaterLoadsTheBundledProfile() {
        // Only the singletons are cleared here; unlike the StandIn tests, no local server is
        // started.
        StandIn.newProcess();
        final Application app = RuntimeEnvironment.getApplication();
        final Resources res = app.getResources();
        // such a build's resources: default_bundle false (the app, once created, made the prefs with its own)
        ReflectionHelpers.setStaticField(ApplicationPrefs.class, "mInstance", null);
        ApplicationPrefs.getInstance(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                // A fresh Resources on the same assets, metrics and configuration, so only
                // getBoolean answers differently.
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // default_bundle alone reads false, since the first operand
                        // short-circuits; every other boolean id is answered by the real
                        // resources.
                        return id != R.bool.default_bundle && res.getBoolean(id);
                    }
                };
            }
        });

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.activateLaterLabel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dlg_btnOk).performClick();

        // StandIn.await idles the main looper until a started activity is queued, and only then is
        // the intent taken.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDashboardActivity.class.getName(), next.getComponent().getClassName());
        // State 2 here, against 1 when the bundle is the default, as ActivateLaterTest expects.
        assertEquals(2, ApplicationPrefs.getInstance(app).getAppActivatedState());
    }
}

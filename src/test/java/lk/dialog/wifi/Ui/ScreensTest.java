/*
 * Opens the app's screens through Robolectric. LazyApplication ON delays creating the Application
 * until it is first asked for, which here is after newInstall has called StandIn.newProcess. The
 * first test follows the launcher intent through StartActivity to MainDashboardActivity, whose
 * first start launches SplashActivity and then WelcomeActivity. The second test compares the
 * manifest's activity count with a table of screen classes and key view ids, then starts each
 * screen and checks that its view exists.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Update.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreensTest {

    @Before
    public void newInstall() {
        StandIn.newProcess();
    }

    /** A fresh install: the launcher's activity leads to the dashboard, which shows the splash and Welcome. */
    @Test
    public void freshInstallShowsSplashThenWelcome() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is handed to StartActivity as it would arrive from the home screen.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(StartActivity.class, main).setup();
        // StartActivity's first start is expected to be the dashboard, which is then built from
        // that very intent.
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(MainDashboardActivity.class.getName(), dashboard.getComponent().getClassName());

        Robolectric.buildActivity(MainDashboardActivity.class, dashboard).setup();
        // Started intents are read oldest first, so the splash must come before Welcome.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Every activity the manifest declares opens with its layout's key view (the splash has only its picture). */
    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        // Each row pairs a screen with a view id that its layout must contain.
        Object[][] screens = {
                { SplashActivity.class, android.R.id.content }, { MainDashboardActivity.class, R.id.k2connstatus },
                { WelcomeActivity.class, R.id.activateLabel }, { ActivationActivity.class, R.id.pin_edit },
                { NetworksActivity.class, R.id.ssidlist }, { AccountActivity.class, R.id.btnSave },
                { UsageDashboard.class, R.id.usage_views }, { UsageLimitActivity.class, R.id.mds_limit },
                { AboutActivity.class, R.id.update_btn }, { MoreInfoActivity.class, R.id.moreinfo_profile_version },
                { DebugActivity.class, R.id.info }, { EditNetworks.class, R.id.defined_networks },
                { BrowserActivity.class, R.id.help_webview } };
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // plus the two entry points, which open no screen of their own
        assertEquals(screens.length + 2, declared.length);
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) screen[0];
            // Every screen gets both extras, whether or not it reads them; the captcha URL is a
            // loopback address.
            Intent intent = new Intent(app, cls).putExtra("EnableWifi", true).putExtra("CaptchaUrl", "http://127.0.0.1/");
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // The class's simple name is the message, so a failure names the screen.
            assertNotNull(cls.getSimpleName(), activity.findViewById((Integer) screen[1]));
        }
    }
}

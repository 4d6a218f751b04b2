/*
 * Checks the data_usage view on MainDashboardActivity once usage is recorded. recordUsage from
 * UsageDashboardTest fills the databases and refreshes UsageHelper, and idling the main looper
 * delivers the refresh broadcast to the screen. texts then collects every TextView string under
 * the view. The expected strings are the formatted totals: Wi-Fi 1000000 + 1500000 = 2500000 bytes
 * and mobile 400000 + 800000 = 1200000. A click on the view must start UsageDashboard.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Update.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainDashboardUsageTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.newProcess();
    }

    /**
     * Depth-first in child order, so TextViews nested at any depth under v are collected.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void usageViewShowsWifiAndMobileUsageAndOpensTheDashboard() {
        MainDashboardActivity main = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        UsageDashboardTest.recordUsage(mContext);   // its refresh broadcast reaches the screen
        ShadowLooper.idleMainLooper();

        View usageView = main.findViewById(R.id.data_usage);
        List<String> shown = new ArrayList<String>();
        texts(usageView, shown);
        // The list goes into the message, so a failure shows every string the view held.
        assertTrue(shown.toString(), shown.contains(UsageHelper.getBytesString(2500000)));   // Wi-Fi
        assertTrue(shown.toString(), shown.contains(UsageHelper.getBytesString(1200000)));   // mobile

        usageView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Started intents are read oldest first. If none names UsageDashboard, next ends as null
        // and the next line throws a NullPointerException.
        while (next != null && !UsageDashboard.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();   // past the welcome screen of a fresh install
        }
        assertEquals(UsageDashboard.class.getName(), next.getComponent().getClassName());
    }
}

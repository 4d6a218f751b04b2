/*
 * Feeds UsageCap counter samples and reads back its alert broadcasts to check the 50, 75, 90 and
 * 100 % thresholds. Each threshold is sent once, and a jump past several sends only the highest. A
 * second UsageCap on the same context sends nothing already sent until resetWarnings is called.
 */
package lk.dialog.wifi.Usage;

import lk.dialog.wifi.Update.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageCapTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.newProcess();
    }

    /**
     * Collects the threshold extra of every usage-alert broadcast so far, in the order sent; a
     * missing extra reads as 0.
     */
    private List<Integer> alerts() {
        List<Integer> thresholds = new ArrayList<Integer>();
        for (Intent intent : shadowOf(mContext).getBroadcastIntents()) {
            if (UsageCap.ACTION_USAGE_ALERT.equals(intent.getAction())) {
                thresholds.add(intent.getIntExtra(UsageCap.EXTRA_THRESHOLD, 0));
            }
        }
        return thresholds;
    }

    @Test
    public void eachThresholdAlertsOnceAndAJumpSendsOnlyTheHighest() {
        UsageCap cap = new UsageCap(mContext);
        cap.setParameters(true, 1000, 100, 1);   // 100 bytes already used this cycle
        cap.setLastCounters(new DataUsage(0, 0));
        // The percentage is (100 + both counter values) / 1000, e.g. 100 + 300 + 150 = 550 gives
        // 55 %, crossing 50.
        cap.process(new DataUsage(300, 0));      // 40 %
        cap.process(new DataUsage(300, 150));    // 55 %
        cap.process(new DataUsage(400, 300));    // 80 %
        // 100 + 600 + 400 = 1100 crosses both 90 and 100 in one step, and only 100 is sent.
        cap.process(new DataUsage(600, 400));    // 110 %: 90 is passed over
        cap.process(new DataUsage(900, 400));    // still over
        assertEquals(List.of(50, 75, 100), alerts());

        // the warned flags outlive the object; new billing-cycle parameters re-arm them
        UsageCap restarted = new UsageCap(mContext);
        restarted.setParameters(true, 1000, 950, 1);
        // 950 of 1000 is 95 %, past 50, 75 and 90, yet no alert is added.
        restarted.process(new DataUsage(0, 0));
        assertEquals(3, alerts().size());
        restarted.resetWarnings();
        // After the reset the same 95 % sends only the highest threshold crossed, 90.
        restarted.process(new DataUsage(0, 0));
        assertEquals(List.of(50, 75, 100, 90), alerts());
    }
}

/*
 * Checks usage accounting from start to finish. In the first test, synthetic device-wide traffic
 * counters are fed to UsageHelper as Wi-Fi and mobile polls, and the day's totals it reports are
 * compared with the rises between successive readings. The second test writes rows for an earlier
 * day into the network-type and per-app tables and consolidates twice. It then checks that the day
 * is folded once into a single row, that today's row is left alone, and that the text dump keeps a
 * byte count above 2^31.
 */
package lk.dialog.wifi.Usage;

import lk.dialog.wifi.Update.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import lk.dialog.wifi.DB.UsageByAppHelper;
import lk.dialog.wifi.DB.UsageByNetworkTypeHelper;
import lk.dialog.wifi.Util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.newProcess();
    }

    /** The device-wide counters as ConnectionMgr reads them on each 15 s tick. */
    private static DataUsage os(int tx, int rx) {
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowTrafficStats.setTotalRxBytes(rx);
        // updateFromOs reads the shadow totals set just above, so each returned counter holds
        // exactly the given tx and rx.
        DataUsage counter = new DataUsage();
        counter.updateFromOs();
        return counter;
    }

    @Test
    public void pollsAddUpTodaysWifiAndMobileUsage() {
        UsageHelper usage = UsageHelper.getInstance(mContext);
        usage.setLastWifiCounters(os(1000, 5000));   // Wi-Fi connects
        usage.process(os(1500, 7000), null);         // first tick: nothing may be dated "undefined"
        usage.process(os(1700, 8000), null);
        usage.setLastMdsCounters(os(1700, 8000));    // mobile data takes over
        usage.process(null, os(1900, 8400));
        // The query below reads today's totals only after writeCounters, so the polled amounts
        // have been written before they are read back.
        usage.writeCounters();                       // as refreshData does

        String today = DateHelper.getCurrentDateString();
        ByNetworkType wifi = usage.getNetworkUsage(today, today, TrafficCounter.TYPE_WIFI);
        ByNetworkType mds = usage.getNetworkUsage(today, today, TrafficCounter.TYPE_MDS);
        // Expected totals are rises from each baseline: Wi-Fi sends 1700 − 1000 = 700 and receives
        // 8000 − 5000 = 3000; mobile sends 1900 − 1700 = 200 and receives 8400 − 8000 = 400.
        assertEquals(700, wifi.getBytesTx());
        assertEquals(3000, wifi.getBytesRx());
        assertEquals(200, mds.getBytesTx());
        assertEquals(400, mds.getBytesRx());
    }

    @Test
    public void consolidationFoldsEarlierDaysOnceAndDumpKeepsLargeCounts() throws Exception {
        UsageByNetworkTypeHelper db = UsageByNetworkTypeHelper.getInstance(mContext);
        String today = DateHelper.getCurrentDateString();
        db.setLastWifiCounters(new DataUsage(0, 0));
        // The Wi-Fi baseline is zero, and 3000000000 sent bytes is more than Integer.MAX_VALUE, so
        // any cut to int along the path would show up in the sums and in the dump.
        db.updateCounters(new DataUsage(3000000000L, 10), null);   // above 2^31
        // The assertions expect the updates up to the second boundary to belong to the earlier
        // day: 3000000000/10 and then a further 100/10, which sum to 3000000100 sent and 20
        // received. The last rise of 50/5 lands in a row for today, which is why two rows remain
        // after consolidation.
        db.handleTimeBoundary("2020-01-31");
        db.updateCounters(new DataUsage(3000000100L, 20), null);
        db.handleTimeBoundary("2020-01-31");
        db.updateCounters(new DataUsage(3000000150L, 25), null);
        db.handleTimeBoundary(today);

        UsageByAppHelper apps = UsageByAppHelper.getInstance(mContext);
        // The received count for uid 42 climbs 0, 100, 300, so the consolidated day must hold 300,
        // the whole rise, in its one remaining row.
        for (int rx : new int[] { 0, 100, 300 }) {   // two hourly rows of the browser's traffic
            apps.updateCounters(new ArrayList<ByApp>(Arrays.asList(new ByApp("now", "Browser", "com.example.browser", 42, 0, rx))));
            apps.handleTimeBoundary("2020-01-31", new ArrayList<ByApp>(Arrays.asList(new ByApp("now", "Browser", "com.example.browser", 42, 0, rx))));
        }

        UsageHelper usage = UsageHelper.getInstance(mContext);
        usage.consolidate(today);
        usage.consolidate(today);   // a second run must not count the day twice

        ByNetworkType day = usage.getNetworkUsage("2020-01-31", "2020-01-31", TrafficCounter.TYPE_WIFI);
        assertEquals(3000000100L, day.getBytesTx());
        assertEquals(20, day.getBytesRx());
        assertEquals(2, db.getRecordCount());   // one consolidated row, today's row untouched
        assertEquals(1, apps.getRecordCount());
        assertEquals(300, apps.getAppUsage("2020-01-31", "2020-01-31").get(0).getBytesRx());

        // dumpDb writes into Constants.SDCARD_DIR, so the folder is made first and the file read
        // below has somewhere to exist.
        new File(Constants.SDCARD_DIR).mkdirs();
        db.dumpDb();
        String dump = new String(Files.readAllBytes(new File(Constants.SDCARD_DIR, "usage_by_network.txt").toPath()));
        // The dump is passed as the failure message, so a mismatch prints the whole file; the
        // expected line carries the full long count untruncated.
        assertTrue(dump, dump.contains("2020-01-31,WiFi,3000000100,20,CONSOLIDATED"));
    }
}

/*
 * Checks UsageDashboard against usage written straight into the helpers. recordUsage, also used by
 * MainDashboardUsageTest, sets Wi-Fi and mobile counter baselines, adds one interval of counters,
 * and passes today's boundary. It then records one app's usage and one recent connection, and has
 * UsageHelper refresh the snapshot the screens read. The test sets a mobile limit, opens the
 * dashboard and sends a refresh broadcast. It then checks the meter, the graph, the three pages,
 * both lists, and that clearing recent connections empties them.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.DB.UsageByAppHelper;
import lk.dialog.wifi.DB.UsageByNetworkTypeHelper;
import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.UsageGraphView;
import lk.dialog.wifi.Usage.AppUsage;
import lk.dialog.wifi.Usage.ByApp;
import lk.dialog.wifi.Usage.DataUsage;
import lk.dialog.wifi.Usage.DateHelper;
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
public class UsageDashboardTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.newProcess();
    }

    /** Usage as the tracker and the connection records leave it, then the snapshot the screen reads. */
    static void recordUsage(Context context) {
        String today = DateHelper.getCurrentDateString();
        UsageByNetworkTypeHelper net = UsageByNetworkTypeHelper.getInstance(context);
        // Zero baselines mean the counters passed next are counted in full.
        net.setLastWifiCounters(new DataUsage(0, 0));
        net.setLastMdsCounters(new DataUsage(0, 0));
        // Wi-Fi totals 1000000 + 1500000 = 2500000 and mobile totals 400000 + 800000 = 1200000,
        // the figures both dashboards are expected to show.
        net.updateCounters(new DataUsage(1000000, 1500000), new DataUsage(400000, 800000));
        net.handleTimeBoundary(today);
        UsageByAppHelper apps = UsageByAppHelper.getInstance(context);
        // Browser first appears at a boundary with zero bytes. updateCounters then reports 500000
        // and 1000000 for it, and a final boundary with an empty list follows.
        apps.handleTimeBoundary(today, new ArrayList<ByApp>(Arrays.asList(new ByApp("now", "Browser", "com.example.browser", 42, 0, 0))));
        apps.updateCounters(new ArrayList<ByApp>(Arrays.asList(new ByApp("now", "Browser", "com.example.browser", 42, 500000, 1000000))));
        apps.handleTimeBoundary(today, new ArrayList<ByApp>());
        // Without this record the recent connections list would have no first item to check.
        RecentConnectionHelper.getInstance(context).recordRecentConnection(new RecentConnectionRecord("Cafe", "15 Dec 10:00", "10"));
        // Refreshing last means the snapshot includes everything recorded above.
        UsageHelper.getInstance(context).refreshData();
    }

    @Test
    public void showsMeterGraphAppsAndRecentConnectionsAndClearsThem() {
        // A limit of 2 in units of 1000000, which the meter shows as "2" followed by the unit
        // string.
        UserPref.getInstance(mContext).setMdsUsageLimit(2);
        UserPref.getInstance(mContext).setMdsUsageUnit(1000000);
        recordUsage(mContext);

        UsageDashboard dashboard = Robolectric.buildActivity(UsageDashboard.class).setup().get();
        // The child count is taken before the refresh and compared after it, which shows the
        // refresh added no extra children.
        int graphChildren = ((ViewGroup) dashboard.findViewById(R.id.usage_graph)).getChildCount();
        // a refresh rebuilds the pages, so each graph is set up once and nothing piles up
        mContext.sendBroadcast(new Intent(UsageHelper.ACTION_USAGE_DATA_REFRESHED));
        ShadowLooper.idleMainLooper();

        // The meter shows the mobile total, 400000 + 800000 = 1200000 bytes.
        assertEquals(UsageHelper.getBytesString(1200000),
                ((TextView) dashboard.findViewById(R.id.usage_meter_usage_id)).getText().toString());
        assertEquals("2" + UsageHelper.getUnitString(1000000),
                ((TextView) dashboard.findViewById(R.id.usage_meter_limit_id)).getText().toString());
        UsageGraphView graph = (UsageGraphView) dashboard.findViewById(R.id.usage_graph);
        assertNotNull(((ImageView) graph.findViewById(1000)).getDrawable());   // CHART_ID
        assertEquals(graphChildren, graph.getChildCount());
        ViewGroup pages = (ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.usage_views)).getChildAt(0);
        // The first child of usage_views holds three pages.
        assertEquals(3, pages.getChildCount());

        ListView apps = (ListView) dashboard.findViewById(R.id.usage_app_list);
        assertEquals("Browser", ((AppUsage) apps.getAdapter().getItem(0)).getName());
        ListView recents = (ListView) dashboard.findViewById(R.id.usage_connection_list);
        assertEquals("Cafe", ((RecentConnectionRecord) recents.getAdapter().getItem(0)).getSsid());

        // Clearing removes the list's adapter and deletes every stored recent connection.
        dashboard.clearRecentConnections(recents);
        assertNull(recents.getAdapter());
        assertEquals(0, RecentConnectionHelper.getInstance(mContext).getRecordCount());
    }
}

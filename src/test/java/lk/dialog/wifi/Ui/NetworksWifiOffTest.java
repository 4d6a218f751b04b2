/*
 * Covers NetworksActivity when Wi-Fi is switched off while connected. connectFirstRow connects
 * mMgr to the SSID of row 0 and checks that the list loses that row, which the screen shows above
 * the list. One test swipes the screen's switch and uses a DataSetObserver to record the largest
 * row count the adapter reported during the change. The other test turns Wi-Fi off after the
 * screen is destroyed, then opens a new one.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Wlan.WifiTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Networks screen when Wi-Fi goes off while the network of its first row is connected. */
public class NetworksWifiOffTest extends WifiTestBase {

    private static ListView list(NetworksActivity activity) {
        return (ListView) activity.findViewById(R.id.ssidlist);
    }

    /** Connects to the network of the first row, which moves above the list. */
    private void connectFirstRow(NetworksActivity activity) throws Exception {
        ListView list = list(activity);
        // Row 0 is rendered with getView, so the SSID is read without waiting for layout.
        String first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ssidtext)).getText().toString();
        int rows = list.getAdapter().getCount();
        mMgr.connect(scanned(first));
        await(() -> mMgr.isWifiConnected());
        idle(1);
        // For example, eight rows before connecting leave seven once the connected network moves
        // above the list.
        assertEquals(rows - 1, list.getAdapter().getCount());
    }

    @Test
    public void switchShowsNoRowWhileWifiGoesOff() throws Exception {
        NetworksActivity activity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        connectFirstRow(activity);
        final ListView list = list(activity);
        final int[] shown = { 0 };
        // Registered after connecting, so the observer sees only the changes caused by the switch.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Keeping the maximum catches any row count shown in passing. A result of 0 means
                // no notification during the switch ever had a row.
                shown[0] = Math.max(shown[0], list.getAdapter().getCount());
            }
        });

        // the switch, swiped to the right
        View slider = activity.findViewById(R.id.wifi_slider);
        long t = SystemClock.uptimeMillis();
        // A 60 px move to the right, from x=10 to x=70.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 70, 5, 0));
        idle(2);
        assertFalse(mMgr.isWifiEnabled());
        assertEquals(0, shown[0]);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void screenOpenedAgainAfterWifiWentOffElsewhereIsEmpty() throws Exception {
        ActivityController<NetworksActivity> first = Robolectric.buildActivity(NetworksActivity.class).setup();
        connectFirstRow(first.get());
        // The first screen is destroyed before Wi-Fi goes off, so it cannot see that change.
        first.pause().stop().destroy();   // Back to the dashboard

        mMgr.enableWiFi(false);
        idle(2);
        NetworksActivity again = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        // Idling after creation lets the new screen's posted updates run before its rows are
        // counted.
        idle(1);
        assertEquals(0, list(again).getAdapter().getCount());
    }
}

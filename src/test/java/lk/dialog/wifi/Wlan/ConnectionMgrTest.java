/*
 * Drives ConnectionMgr through joining, refusing and auto-joining networks from the scan list that
 * WifiTestBase prepares, and checks the path from boot to the network-available notification.
 * Every event the manager reports to the registered callback is kept in mEvents, so a test can
 * check that a given numeric event was raised. Time is moved on with idle() for main-looper work
 * and with await() where the outcome waits on HTTP replies.
 */
package lk.dialog.wifi.Wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Util.AppBroadcastReceiver;
import lk.dialog.wifi.Util.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** ConnectionMgr's Wi-Fi jobs with the radio stand-in's scan results. */
public class ConnectionMgrTest extends WifiTestBase {
    /**
     * A copy-on-write list can be added to from any thread while the test thread reads it.
     */
    private final List<Integer> mEvents = new CopyOnWriteArrayList<Integer>();

    @Before
    public void listen() {
        // Only the event code is kept; the data passed with it is ignored.
        mMgr.registerCallback((event, data) -> mEvents.add(event));
    }

    @Test
    public void openNetworkGoesOnlineAndDisconnectDisablesIt() throws Exception {
        // The directory hotspot found in the scan must carry a record whose source is DIRECTORY,
        // taken from the provisioned directory.
        assertEquals(IpassNwRecord.Source.DIRECTORY, scanned("Dialog Wi-Fi").mNwRec.getSource());
        mMgr.connect(scanned("Corner Cafe"));
        // Authentication waits on HTTP replies from other threads, so await is used instead of a
        // fixed idle.
        await(() -> mMgr.getAuthState() == ConnectionMgr.AuthState.AUTHENTICATED);
        assertTrue(mMgr.isWifiConnected());
        assertEquals("Corner Cafe", mMgr.getConnectedSsid());

        // After a disconnect with DISABLE, event 5 must have been reported and Android must have
        // no saved configuration left for the network.
        mMgr.disconnect(AutoConnectMgr.Action.DISABLE);
        idle(1);
        assertTrue(mEvents.contains(5));
        assertFalse(mMgr.isWifiConnected());
        assertNull(configured("Corner Cafe"));
    }

    @Test
    public void eapOnlyNetworkIsReportedNotJoined() {
        // A network offering only EAP raises event 25; no configuration is saved and no connection
        // is made.
        mMgr.connect(scanned("Office 802.1X"));
        idle(2);
        assertTrue(mEvents.contains(25));
        assertNull(configured("Office 802.1X"));
        assertFalse(mMgr.isWifiConnected());
    }

    @Test
    public void autoConnectJoinsTheBestDirectoryNetwork() throws Exception {
        // With credentials stored and autoconnect on, nothing calls connect; the manager must pick
        // the network by itself.
        saveCredentials(true);
        // a second scan 15 s later: the networks have dwelt long enough
        await(() -> mMgr.isWifiConnected());
        assertEquals("Dialog Wi-Fi", mMgr.getConnectedSsid());
        assertEquals(ConnectionMgr.ConnMode.AUTO_CONN, mMgr.getConnectMode());
    }

    @Test
    public void bootStartsTheServiceThatPostsNetworkAvailable() {
        new AppBroadcastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(mApp).getNextStartedService();
        // Boot may start other services first, so intents are skipped until the one for
        // NotificationService.
        while (!start.getComponent().getClassName().equals(NotificationService.class.getName()))
            start = shadowOf(mApp).getNextStartedService();
        // startCommand is given flags 0 and start id 1.
        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);

        idle(15);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // After 15 seconds of simulated time, exactly one notification must be posted, with the
        // network-available ticker for the directory hotspot.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Dialog Wi-Fi network available", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
    }

    /** At activation, saved configs of open directory networks are removed, but not the one in use (quoted SSID). */
    @Test
    public void removeiPassEntriesKeepsTheConnectedNetwork() {
        mMgr.connect(scanned("Dialog Wi-Fi"));
        idle(2);
        assertTrue(mMgr.isWifiConnected());
        mMgr.removeiPassEntries();
        assertNotNull(configured("Dialog Wi-Fi"));
        assertTrue(mMgr.isWifiConnected());
    }
}

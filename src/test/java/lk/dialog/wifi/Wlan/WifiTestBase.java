/*
 * Base for Wi-Fi tests that need an activated app. Before each test it starts a StandIn, runs
 * doProvision for profile DLG01 and requires SUCCESS, and takes the ConnectionMgr singleton. It
 * then starts host.Radio with the networks listed in stubs/host/scan.txt and lets the main looper
 * run for a second. After each test the StandIn's server is stopped. The helpers move the main
 * looper forward, idle for a fixed span and await until a condition that depends on other threads
 * holds, and look up networks in the scan list or among Android's saved configurations.
 */
package lk.dialog.wifi.Wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Radio;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Update.StandIn;
import lk.dialog.wifi.Util.App;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The app activated against the provisioning stand-in (profile DLG01, its hotspot directory in the
 * DB), with Wi-Fi on and the networks of stubs/host/scan.txt in range (host.Radio).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@org.robolectric.annotation.Config(shadows = Radio.class)
public abstract class WifiTestBase {
    protected StandIn mStandIn;
    protected App mApp;
    protected ConnectionMgr mMgr;

    @Before
    public void setUpWifi() throws Exception {
        // sOnAssociate is static, so it is reset to a no-op; a hook set by an earlier test would
        // otherwise stay in force.
        Radio.sOnAssociate = ssid -> { };
        // a new app process (StandIn.start), activated
        mStandIn = StandIn.start();
        mApp = mStandIn.app();
        // Provisioning finishes asynchronously; awaitResult blocks until StandIn reports the
        // outcome, which must be SUCCESS before any test runs.
        ProvisionManager.getInstance(mApp).doProvision("DLG01", "1234", false, null, false);
        assertEquals(ProvisionResult.SUCCESS, mStandIn.awaitResult());
        mMgr = ConnectionMgr.getInstance(mApp);
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        Radio.of(mApp).start(new File("stubs/host/scan.txt"));
        idle(1);
    }

    @After
    public void tearDownWifi() {
        // Every setUp starts a new StandIn, so its server is stopped after each test.
        mStandIn.server.stop();
    }

    protected static void idle(int seconds) {
        // idleFor advances Robolectric's main-looper clock by the given span and runs the tasks
        // falling due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper, its clock too, until done (HTTP replies come from other threads). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass checks done, advances simulated time by 500 ms, then sleeps 20 ms of real time
        // so other threads can progress. The 30-second limit is real time, so a long wait may move
        // simulated time much further: about 1500 passes of 500 ms gives roughly 750 s.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    protected WiFiNetwork scanned(String ssid) {
        // The first exact SSID match is returned; a missing network fails the test instead of
        // returning null.
        for (WiFiNetwork net : mMgr.getScanList())
            if (net.mSsid.equals(ssid))
                return net;
        throw new AssertionError(ssid + " not in the scan list");
    }

    /** Android's saved config for ssid, or null. */
    protected WifiConfiguration configured(String ssid) {
        // Saved SSIDs carry double quotes, so the name is compared in its quoted form.
        for (WifiConfiguration c : ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\""))
                return c;
        return null;
    }

    protected void saveCredentials(boolean autoconnect) {
        UserPref up = UserPref.getInstance(mApp);
        // Stores a user name, domain and password in UserPref and sets autoconnect as the caller
        // asks.
        up.setCredentials("", "alice", "dialog.lk", true);
        up.setPassword("wonderland");
        up.setAutoconnect(autoconnect);
    }
}

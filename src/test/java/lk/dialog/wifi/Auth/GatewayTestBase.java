/*
 * Each gateway test gets a local server on a free port, its own copy of the DLG01 profile with the
 * server's base URL written in, a freshly loaded Config, and a ConnectionMgr built from scratch by
 * startApp. setUp loads the profile before startApp builds the manager. Subclasses build a network
 * with hotspot(), drive the user's pick and the association with connect(), then read results with
 * awaitEvent() or awaitGisResult(). Every ConnectionMgr callback is appended to mEvents, which the
 * callback side and the test thread share. awaitEvent consumes the first matching entry, so the
 * same event can be awaited again later.
 */
package lk.dialog.wifi.Auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.GatewayHandler;
import localserver.LocalServer;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Data.IpassNwRecordList;
import lk.dialog.wifi.Util.TestAmIOn;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.WiFiNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app activated with the provisioning stand-in's profile DLG01, whose am-I-online URL is the
 * local server's gateway; the test does the radio's part (association, IP address).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {
	protected Application mApp;
	protected LocalServer mServer;
	protected GatewayHandler mGateway;
	protected ConnectionMgr mMgr;
	/** ConnectionMgr's events, {event, data}, in order. */
	protected final List<Object[]> mEvents = Collections.synchronizedList(new ArrayList<Object[]>());

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and getBaseUrl() then carries that port into
		// the copied profile.
		mServer = LocalServer.start(0, new File("stubs/server/data"));
		mGateway = mServer.getGateway();
		File profile = mApp.getDir("Profile", Context.MODE_PRIVATE);
		// Each file is copied with LocalServer.BASE_PLACEHOLDER replaced by this run's base URL,
		// so the profile's URLs, the am-I-online URL among them, reach the local server. If the
		// directory is missing, listFiles() returns null and setUp fails here.
		for (File f : new File("stubs/server/data/profiles/DLG01").listFiles()) {
			String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			Files.write(new File(profile, f.getName()).toPath(),
					xml.replace(LocalServer.BASE_PLACEHOLDER, mServer.getBaseUrl()).getBytes(StandardCharsets.UTF_8));
		}
		// Config is a singleton that outlives a test; it is uninitialized here and again in
		// tearDown so no earlier test's profile is still loaded.
		Config.uninitialize();
		// The config path is the Profile directory with a trailing separator appended.
		Config.getInstance(mApp).setConfigPath(profile + "/");
		Config.getInstance(mApp).loadConfig();
		startApp();
	}

	@After
	public void tearDown() {
		mServer.stop();
		Config.uninitialize();
	}

	/** A new app process: the singletons and the in-memory logoff URL start again, the preferences stay. */
	protected void startApp() {
		// Clearing these static fields makes the next getInstance calls build new objects, as a
		// restarted process would. ReflectionHelpers throws if a field name no longer matches the
		// class.
		ReflectionHelpers.setStaticField(ConnectionMgr.class, "sConnectionMgr", null);
		ReflectionHelpers.setStaticField(TestAmIOn.class, "mInstance", null);
		ReflectionHelpers.setStaticField(GISAuthenticator.class, "mLogOffURL", null);
		mMgr = ConnectionMgr.getInstance(mApp);
		mMgr.activate(false);
		mMgr.setUserCreds("", "alice", "dialog.lk", "wonderland");
		// Events are only recorded, never acted on here; the list is synchronized because
		// awaitEvent reads it while callbacks may still be adding.
		mMgr.registerCallback((event, data) -> mEvents.add(new Object[] { event, data }));
	}

	/** A hotspot of directory 10 whose record has the given AuthenticationMethod. */
	protected static WiFiNetwork hotspot(String ssid, String authMethod) {
		WiFiNetwork net = new WiFiNetwork(ssid, "02:00:00:00:00:01", "Open", -50, 2437);
		net.mNwRecList = new IpassNwRecordList();
		// The hotspot's only record comes from directory "10" with source DIRECTORY. mNwRec and
		// mAccessType are derived from it, so ConnectionMgr receives a fully resolved network.
		net.mNwRecList.add(new IpassNwRecord(ssid, "", "", authMethod, "", "Open", "", IpassNwRecord.Source.DIRECTORY, 1, "10"));
		net.mNwRec = net.mNwRecList.get(0);
		net.mAccessType = ConnectionMgr.getAccessType(net.mNwRec);
		return net;
	}

	/** The user picks the hotspot; the radio associates, which puts the device behind its gateway. */
	protected void connect(WiFiNetwork net) {
		mMgr.connect(net);
		// Robolectric's WifiManager replaces a saved network on WiFiManager's priority-only update, so
		// its reconnect() throws and ConnectionMgr reports -1; the association is the radio's part.
		shadowOf(Looper.getMainLooper()).idle();
		// The looper has already drained what connect() posted, so the association and the later
		// event 12 arrive after that work.
		associate(net);
		mMgr.onWiFiNotification(12, null);
	}

	/** What WiFiManager reports on association (event 3); Android's SSID is quoted. */
	protected void associate(WiFiNetwork net) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(net.mSsid);
		// The shadow WifiManager must report this SSID as the current connection before event 3 is
		// delivered; mGateway.associate puts the local gateway in the matching state.
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		mGateway.associate(net.mSsid);
		mMgr.onWiFiNotification(3, net.clone());
	}

	/** Runs the main looper until ConnectionMgr sends the event; returns its data. */
	protected Object awaitEvent(int event) throws InterruptedException {
		// Polls for up to 30 seconds of wall time. Each round advances the main looper by 500 ms
		// so posted timers fire, then scans mEvents under its lock, which iterating a synchronized
		// list requires. Unmatched events stay in the list for later calls.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			synchronized (mEvents) {
				for (Object[] e : mEvents) {
					if (e[0].equals(event)) {
						// Removing during the for-each is fine only because the method returns at
						// once, before the iterator advances again.
						mEvents.remove(e);
						return e[1];
					}
				}
			}
		}
		// fail() throws AssertionError, so the return below is never reached; Java simply requires
		// one.
		fail("no event " + event);
		return null;
	}

	/**
	 * The event's data must be a GisResponseCode. Other data throws ClassCastException, and null
	 * data throws NullPointerException.
	 */
	protected int awaitGisResult(int event) throws InterruptedException {
		return ((GisResponseCode) awaitEvent(event)).getResponseCode();
	}
}

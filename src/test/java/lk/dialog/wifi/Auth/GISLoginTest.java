package lk.dialog.wifi.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lk.dialog.wifi.Wlan.AutoConnectMgr;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.WiFiNetwork;

import org.junit.Test;

/** WISPr/GIS login and logoff through ConnectionMgr against the gateway stand-in. */
public class GISLoginTest extends GatewayTestBase {
	private final WiFiNetwork mHotspot = hotspot("Dialog Wi-Fi", "GIS");

	@Test
	public void loginGoesOnline() throws Exception {
		connect(mHotspot);
		assertEquals(50, awaitGisResult(4));
		assertEquals("alice@dialog.lk", mGateway.loggedInUser("Dialog Wi-Fi"));
		// reduce((a, b) -> b) keeps the last matching broadcast, so the state checked is the final
		// one.
		Intent online = shadowOf(mApp).getBroadcastIntents().stream()
				.filter(i -> ConnectionMgr.ACTION_CONNECTIVITY_CHANGE.equals(i.getAction())).reduce((a, b) -> b).get();
		assertEquals(ConnectionMgr.ConnectionState.ONLINE,
				((ConnectionMgr.ConnectionEvent) online.getParcelableExtra(ConnectionMgr.EXTRA_CONNECTION_EVENT)).mState);
	}

	@Test
	public void logoffAfterRestartUsesTheStoredUrl() throws Exception {
		connect(mHotspot);
		assertEquals(50, awaitGisResult(4));
		// kept under the bare SSID, where logout() reads it
		assertEquals(mGateway.getHttpsUrl() + "/gw/logoff",
				PreferenceManager.getDefaultSharedPreferences(mApp).getString("Dialog Wi-Fi.logoff", null));

		// After the restart only association, with no login, comes before the disconnect, so the
		// logoff URL can only come from the preferences checked above.
		startApp();
		associate(mHotspot);
		mMgr.disconnect(AutoConnectMgr.Action.NONE);
		assertEquals(150, awaitGisResult(5));
		assertNull(mGateway.loggedInUser("Dialog Wi-Fi"));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// Replaces the test user's password with a wrong one before connecting.
		mMgr.setUserCreds("", "alice", "dialog.lk", "queen of hearts");
		connect(mHotspot);
		assertEquals(100, awaitGisResult(4));
		assertNull(mGateway.loggedInUser("Dialog Wi-Fi"));
		assertEquals(ConnectionMgr.AuthState.UNAUTHENTICATED, mMgr.getAuthState());
	}

	@Test
	public void plainHttpLoginUrlGetsNoCredentials() throws Exception {
		connect(hotspot("Dialog Wi-Fi Legacy", "GIS"));
		assertEquals(14421, awaitGisResult(4));
		assertNull(mGateway.loggedInUser("Dialog Wi-Fi Legacy"));
	}

	@Test
	public void logoffWithoutUrlCountsAsLoggedOff() throws Exception {
		associate(mHotspot);
		mMgr.disconnect(AutoConnectMgr.Action.NONE);
		assertEquals(150, awaitGisResult(5));
	}

	@Test
	public void failedRequestLeavesTheAuthenticatorIdle() throws Exception {
		// off the hotspot the gateway answers its logoff URL with 404
		String logoffUrl = mGateway.getHttpsUrl() + "/gw/logoff";
		// GCAuthenticator and CGAuthenticator fit a GISAuthenticator array, so one loop checks the
		// failed-request handling on all three.
		for (GISAuthenticator auth : new GISAuthenticator[] { new GISAuthenticator(mApp),
				new GCAuthenticator(mApp, (status, url) -> {}), new CGAuthenticator(mApp, (status, url) -> {}) }) {
			CountDownLatch done = new CountDownLatch(1);
			auth.initialize(done::countDown);
			auth.logoff("Dialog Wi-Fi", logoffUrl);
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertEquals(-1, auth.getGisResponseCode());
			assertTrue(auth.getClass().getSimpleName(), auth.isIdle());
			auth.exit();
		}
	}
}

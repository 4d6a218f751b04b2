/*
 * Runs DS registration and login with Robolectric in place of Android's service start-up. Before
 * each test the once-per-process state of Hotspot and DsPref is cleared, and afterwards the stored
 * client id goes back to the placeholder. runDSService plays the system's part: it idles the main
 * looper, takes each intent started for DSService and delivers it to one reused service
 * controller. It joins the worker thread the service starts, until an intent with the wanted
 * action has finished.
 */
package lk.dialog.wifi.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixvirio.easywifi.Hotspot;

import java.time.Duration;

import lk.dialog.wifi.Data.DsPref;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.WiFiNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** DS registration and login through ConnectionMgr, DSService, Hotspot and the ixvirio-jni stand-in. */
public class DSServiceTest extends GatewayTestBase {
	/** A DS record for a hotspot that the gateway stand-in keeps behind its walled garden. */
	private final WiFiNetwork mHotspot = hotspot("Dialog Wi-Fi", "DS");
	private ServiceController<DSService> mService;

	@Before
	public void newProcess() {
		// Hotspot's native setup and DsPref are once per process, and each test is a new process.
		ReflectionHelpers.setStaticField(Hotspot.class, "nativeInitDone", false);
		ReflectionHelpers.setStaticField(DsPref.class, "sInstance", null);
	}

	@After
	public void placeholderClientId() {
		// UserPref outlives the test: later tests start without a client id again
		UserPref.getInstance(mApp).setClientID(UserPref.DEFAULT_DIALER_ID);
	}

	/** Android's part: DSService runs the intents started for it, up to one with the action, and its work ends. */
	private void runDSService(String action) throws InterruptedException {
		// Polls for up to 30 seconds, sleeping 50 ms per round, and fails if the wanted action
		// never completes.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent intent = shadowOf(mApp).getNextStartedService();
			if (intent != null && intent.getComponent().getClassName().equals(DSService.class.getName())) {
				// One controller is kept across intents, so later intents reach the same DSService
				// instance, as they would a running service.
				mService = (mService == null) ? Robolectric.buildService(DSService.class, intent).create()
						: mService.withIntent(intent);
				Thread before = ReflectionHelpers.getField(mService.get(), "mThread");
				mService.startCommand(0, 1);
				Thread work = ReflectionHelpers.getField(mService.get(), "mThread");
				// Only a start that put a new thread in mThread is joined, and only after that
				// join can the action check return; a start that began no work is passed over.
				if (work != before) {
					work.join();
					if (action.equals(intent.getAction()))
						return;
				}
			}
		}
		fail("DSService not started with " + action);
	}

	@Test
	public void registeredClientGoesOnline() throws Exception {
		// a client with its client id passes an Internet test on a network without a portal
		UserPref.getInstance(mApp).setClientID("123456");
		connect(hotspot("Home", ""));
		awaitEvent(20);
		runDSService(DSService.ACTION_REGISTER);
		assertTrue(DsPref.getInstance(mApp).isDsRegistered());

		connect(mHotspot);
		runDSService(DSService.ACTION_LOGIN);
		assertEquals(Hotspot.DS_CONNECT_OK, awaitEvent(4));
		assertEquals(ConnectionMgr.AuthState.AUTHENTICATED, mMgr.getAuthState());
	}

	@Test
	public void loginBeforeRegistrationFails() throws Exception {
		// No client id is set in this test, so login runs with no registration behind it.
		connect(mHotspot);
		runDSService(DSService.ACTION_LOGIN);
		assertEquals(Hotspot.DS_CONNECT_NO_CREDENTIALS, awaitEvent(4));
		assertEquals(ConnectionMgr.AuthState.UNAUTHENTICATED, mMgr.getAuthState());
	}
}

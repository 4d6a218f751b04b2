/*
 * Exercises DebugActivity's options menu. choose clicks a menu item, picks one entry of the dialog
 * that item opens, and drains the main looper so the posted work has run before the asserts. The
 * tests check the log level and the TestAmIOn override, the simulated hardware flags with the
 * process kill, the usage database tools as reported by toasts, and the crash entry written by the
 * app's uncaught exception handler. The database tests first call activateWithFreshUsageDb.
 * tearDown restores the override, the log level and the hardware simulation that these tests
 * change.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Update.StandIn;
import lk.dialog.wifi.Util.TestAmIOn;
import lk.dialog.wifi.Wlan.ConnectionMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The debug screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
	private Application mApp;
	private DebugActivity mDebug;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mDebug = Robolectric.buildActivity(DebugActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestAmIOn.getInstance().setOverride(TestAmIOn.INTERNET_STATUS.UNKNOWN);
		Log.setLogLevel(android.util.Log.DEBUG);
		ApplicationPrefs.getInstance(mApp).simulate(false, false);
	}

	/** The usage DB exists once ConnectionMgr is activated; singletons from earlier tests are dropped first. */
	private void activateWithFreshUsageDb() {
		StandIn.newProcess();
		// Nulling the static singleton field makes getInstance build a new ConnectionMgr for this
		// test's application instead of reusing one tied to an earlier test.
		ReflectionHelpers.setStaticField(ConnectionMgr.class, "sConnectionMgr", null);
		ConnectionMgr.getInstance(mApp).activate(false);
		// Runs every AsyncTask on the thread that submits it, so the import or export toast
		// already exists when choose returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Creates the directory the export and import files live in; mkdirs just returns false if
		// it is already there.
		new File(Constants.SDCARD_DIR).mkdirs();
	}

	/** Picks a menu entry, then item `which` of the dialog it opens. */
	private void choose(int menuId, int which) {
		shadowOf(mDebug).clickMenuItem(menuId);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Idling runs everything posted to the main looper, including the chosen entry's work and
		// its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logLevelAndAmIOnOverrideAreSet() {
		// Entry 3 of the log-level dialog gives WARN, and the level is both applied to Log and
		// saved in UserPref.
		choose(R.id.log_level, 3);
		assertEquals(android.util.Log.WARN, Log.getLogLevel());
		assertEquals(android.util.Log.WARN, UserPref.getInstance(mApp).getLogLevel());

		// Entry 3 of this dialog sets the override to WALLED_GARDEN.
		choose(R.id.am_i_on, 3);
		assertEquals(TestAmIOn.INTERNET_STATUS.WALLED_GARDEN, TestAmIOn.getInstance().getOverride());
	}

	@Test
	public void simulatedHardwareIsStoredAndProcessRestarts() {
		// Entry 3 sets both simulated flags, and the process is then expected to have been killed.
		choose(R.id.simulate, 3);
		ApplicationPrefs ap = ApplicationPrefs.getInstance(mApp);
		assertTrue(ap.isWiFiOnly() && ap.isPreFroyo());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void usageDbImportExportClearConsolidate() throws Exception {
		activateWithFreshUsageDb();
		// The network file has a header line plus one row, yet the import below reports 1, so the
		// header is not counted as a record.
		AboutActivityTest.write(new File(Constants.SDCARD_DIR + "usage_by_network.txt"), "date,type,bytes_tx,bytes_rx,ts\n2020-01-02,WiFi,100,200,x\n");
		AboutActivityTest.write(new File(Constants.SDCARD_DIR + "usage_by_app.txt"), "2020-01-02,Mail,com.mail,12,300,400,x\n");

		// Entry 1 imports, entry 0 exports, entry 2 clears and entry 3 consolidates.
		choose(R.id.usage_db_tools, 1);
		assertEquals("Imported\n1 usage_by_app\n1 usage_by_network", ShadowToast.getTextOfLatestToast());

		choose(R.id.usage_db_tools, 0);
		assertEquals("Exported\n1 usage_by_app\n1 usage_by_network\n0 recent_connections", ShadowToast.getTextOfLatestToast());
		// The exported network row ends in IMPORTED where the file read in had x, while the app
		// row comes back unchanged.
		assertTrue(read("usage_by_network.txt").contains("2020-01-02,WiFi,100,200,IMPORTED"));
		assertTrue(read("usage_by_app.txt").contains("2020-01-02,Mail,com.mail,12,300,400,x"));
		assertTrue(new File(Constants.SDCARD_DIR + "recent_connections.txt").exists());

		choose(R.id.usage_db_tools, 3);
		assertEquals("DB consolidated", ShadowToast.getTextOfLatestToast());
		choose(R.id.usage_db_tools, 2);
		assertEquals("DB cleared", ShadowToast.getTextOfLatestToast());
		choose(R.id.usage_db_tools, 0);
		// After consolidating and clearing, every table exports zero rows.
		assertEquals("Exported\n0 usage_by_app\n0 usage_by_network\n0 recent_connections", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importWithoutExportFileImportsNothing() {
		activateWithFreshUsageDb();
		// Both files are deleted first, so the import finds nothing and reports zero for each
		// table.
		new File(Constants.SDCARD_DIR + "usage_by_app.txt").delete();
		new File(Constants.SDCARD_DIR + "usage_by_network.txt").delete();

		choose(R.id.usage_db_tools, 1);
		assertEquals("Imported\n0 usage_by_app\n0 usage_by_network", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crashIsWrittenToStackTraceFile() throws Exception {
		// Each earlier test's App wrapped the handler before it: keep only this App's, ahead of the
		// platform's (here a no-op, where a device would end the process).
		ReflectionHelpers.setField(Thread.getDefaultUncaughtExceptionHandler(), "mDefaultExceptionHandler",
				(Thread.UncaughtExceptionHandler) (thread, ex) -> { });
		// Removes any earlier trace, so the file read at the end can only hold this crash.
		new File(Constants.STACK_TRACE_FILE_1).delete();
		shadowOf(mDebug).clickMenuItem(R.id.crash);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog posts the crash, which then surfaces from the looper when it is
		// idled.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Throwable crash = null;
		try {
			// The NullPointerException escapes idle() into this test; if nothing is thrown, fail
			// ends the test.
			shadowOf(Looper.getMainLooper()).idle();
			fail("no crash");
		} catch (NullPointerException e) {
			crash = e;
		}

		// Uncaught on a thread of its own, it reaches the handler that App installed.
		final Throwable uncaught = crash;
		// Rethrown on a thread where nothing catches it, so it reaches the default uncaught
		// exception handler; join waits until that handler has finished writing the file.
		Thread t = new Thread(() -> { throw (NullPointerException) uncaught; });
		t.start();
		t.join();

		String trace = new String(Files.readAllBytes(new File(Constants.STACK_TRACE_FILE_1).toPath()));
		// The trace is the assertion message, so a failure shows what the file held.
		assertTrue(trace, trace.contains("NullPointerException") && trace.contains("DebugActivity"));
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Constants.SDCARD_DIR + name).toPath()));
	}
}

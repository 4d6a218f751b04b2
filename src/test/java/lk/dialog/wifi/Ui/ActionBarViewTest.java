/*
 * Drives the action bar inside the AboutActivity screen under Robolectric. setUp finds the bar in
 * that screen's layout and switches its settings menu on. Each test then sets ApplicationPrefs'
 * activated state or simulated hardware before opening the menu, because the menu's items depend
 * on those values. pick clicks the settings button, selects one entry of the newest alert dialog
 * and reads which activity was started. tearDown resets the activated state, the simulation and
 * the debug flag, since ApplicationPrefs and UserPref come from getInstance and their values would
 * otherwise carry into later tests.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The action bar's settings menu and its debug icon. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarViewTest {
	private Application mApp;
	private ActionBarView mBar;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Clears any simulated hardware left from an earlier test before the screen is built.
		ApplicationPrefs.getInstance(mApp).simulate(false, false);
		// A screen that carries the bar in its layout.
		mBar = (ActionBarView) Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.action_bar);
		// Every test below clicks settings_button, so the menu is switched on once here.
		mBar.showSettingsMenu(true);
	}

	@After
	public void tearDown() {
		ApplicationPrefs.getInstance(mApp).setActivatedState(0);
		ApplicationPrefs.getInstance(mApp).simulate(false, false);
		UserPref.getInstance(mApp).setDebug(false);
	}

	/** Opens the settings menu and picks one item; returns the started screen's class name. */
	private String pick(int which) {
		mBar.findViewById(R.id.settings_button).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem picks by position, so the indices the tests pass depend on the order in
		// which the menu lists its entries.
		shadowOf(menu).clickOnItem(which);
		// getNextStartedActivity hands out started intents one at a time, oldest first, so
		// consecutive pick calls each read their own start.
		return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void activatedMenuOpensAboutAccountAndUsage() {
		// With state 2 the menu lists About, Account and Usage at positions 0, 1 and 2.
		ApplicationPrefs.getInstance(mApp).setActivatedState(2);
		assertEquals(AboutActivity.class.getName(), pick(0));
		assertEquals(AccountActivity.class.getName(), pick(1));
		assertEquals(UsageLimitActivity.class.getName(), pick(2));
	}

	@Test
	public void defaultModeMenuOpensActivation() {
		ApplicationPrefs.getInstance(mApp).setActivatedState(1);
		// With state 1, position 1 opens activation instead of the account screen.
		assertEquals(ActivationActivity.class.getName(), pick(1));
	}

	@Test
	public void wifiOnlyMenuHasNoUsageItem() {
		ApplicationPrefs.getInstance(mApp).simulate(true, false);
		ApplicationPrefs.getInstance(mApp).setActivatedState(2);
		mBar.findViewById(R.id.settings_button).performClick();
		// Simulated Wi-Fi-only hardware leaves two entries where the activated menu above had
		// three.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void threeRightSwipesShowDebugIconThatOpensDebugScreen() {
		UserPref.getInstance(mApp).setDebug(false);
		// Debugging is off and the icon hidden first, so the icon showing afterwards can only come
		// from the swipes.
		mBar.showDebugIndicator(false);
		for (int i = 0; i < 3; i++) {
			// Each call moves 390 px to the right, from x=10 to x=400.
			swipe(10, 400);
		}
		assertTrue(UserPref.getInstance(mApp).isDebugging());
		View icon = mBar.findViewById(R.id.debug_indicator);
		assertEquals(View.VISIBLE, icon.getVisibility());

		icon.performClick();
		assertEquals(DebugActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		// The info text is expected to hold a UserPref section, found by its heading.
		assertTrue(((TextView) debug.findViewById(R.id.info)).getText().toString().contains("### UserPref"));
	}

	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down at fromX and up at toX 50 ms later, both at y=5, so only a horizontal move reaches
		// the bar.
		mBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
		mBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 5, 0));
	}
}

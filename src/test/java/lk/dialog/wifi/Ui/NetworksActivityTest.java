/*
 * Runs NetworksActivity against the scan results of WifiTestBase, which supplies mMgr, mApp,
 * saveCredentials, scanned, configured, idle and await. open builds the screen before each test.
 * row renders an adapter position to its SSID, tap clicks the matching row and confirms the
 * connect prompt, and ok presses the newest alert dialog's positive button and lets posted work
 * run. The tests cover the listed networks and the Wi-Fi switch, WPA key entry and a wrong key,
 * the context menu's key edit and clear, directory credentials through AccountActivity, and
 * disconnecting from the connected row while the dashboard's status follows.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.WifiTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Networks screen and the dashboard's status with the radio stand-in's scan results. */
public class NetworksActivityTest extends WifiTestBase {
    private NetworksActivity mActivity;
    private ListView mList;

    @Before
    public void open() {
        mActivity = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        mList = (ListView) mActivity.findViewById(R.id.ssidlist);
    }

    private String row(int i) {
        // getView with a null convertView inflates a new row on each call, so reading a row does
        // not depend on the ListView's layout.
        return ((TextView) mList.getAdapter().getView(i, null, mList).findViewById(R.id.ssidtext)).getText().toString();
    }

    /** Taps the network's row and OKs "Connect to ...?". */
    private void tap(String ssid) {
        // Every row whose SSID matches is clicked. If none matches, nothing is clicked and ok then
        // presses whichever alert dialog was shown last.
        for (int i = 0; i < mList.getAdapter().getCount(); i++)
            if (row(i).equals(ssid))
                mList.performItemClick(null, i, 0);
        idle(1);
        ok();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheNetworksInRangeAndTheSwitchTurnsWifiOff() {
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++)
            rows.add(row(i));
        // Compared as sets, so neither the row order nor duplicate rows are checked.
        assertEquals(new HashSet<String>(Arrays.asList("Dialog Wi-Fi", "Dialog Wi-Fi Secure", "Dialog Wi-Fi Guest",
                "Dialog Wi-Fi Captcha", "Dialog Wi-Fi Easy", "Corner Cafe", "HomeNet", "Office 802.1X")), rows);

        // a swipe to the right turns Wi-Fi off
        long t = SystemClock.uptimeMillis();
        // Down at x=10 and up at x=70 with the same timestamp: a 60 px move to the right on the
        // slider.
        mActivity.findViewById(R.id.wifi_slider).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        mActivity.findViewById(R.id.wifi_slider).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 70, 5, 0));
        idle(1);
        assertFalse(mMgr.isWifiEnabled());
        // With Wi-Fi off, the list has no rows left.
        assertEquals(0, mList.getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.nl_wifi_off), text(mActivity, R.id.wifi_state));
        assertEquals(mActivity.getString(R.string.wifi_disabled), text(mActivity, R.id.connstatus));
    }

    @Test
    public void wpaNetworkAsksForItsKeyThenConnects() {
        saveCredentials(false);
        tap("HomeNet");
        WiFiKeyDialog dialog = (WiFiKeyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // no key, no OK
        assertFalse(dialog.findViewById(R.id.btnWiFiKeyOk).isEnabled());
        ((EditText) dialog.findViewById(R.id.WiFiKeyID)).setText("homesecret");
        // Typing a key is what enables OK, so the click goes through.
        dialog.findViewById(R.id.btnWiFiKeyOk).performClick();
        idle(2);
        assertTrue(mMgr.isWifiConnected());
        assertEquals("HomeNet", mMgr.getConnectedSsid());
        // The stored key is wrapped in double quotes, the form WifiConfiguration uses for an ASCII
        // passphrase.
        assertEquals("\"homesecret\"", configured("HomeNet").preSharedKey);
    }

    @Test
    public void wrongKeyBringsTheKeyPromptBack() {
        saveCredentials(false);
        tap("HomeNet");
        WiFiKeyDialog dialog = (WiFiKeyDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.WiFiKeyID)).setText("not-the-key");
        dialog.findViewById(R.id.btnWiFiKeyOk).performClick();
        // The dialog closes on OK and comes back only after the failed attempt has been processed
        // by idle.
        assertFalse(dialog.isShowing());
        idle(2);
        assertFalse(mMgr.isWifiConnected());
        // shown again, emptied, for the right key
        assertTrue(dialog.isShowing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.WiFiKeyID)).getText().toString());
    }

    @Test
    public void contextMenuChangesAndClearsTheSavedKey() {
        int pos = 0;
        // Finds HomeNet's position, which the context menu info below carries.
        while (!row(pos).equals("HomeNet"))
            pos++;
        ContextMenuBuilder menu = new ContextMenuBuilder(mActivity);
        // Calls onCreateContextMenu directly with the same kind of AdapterContextMenuInfo a long
        // press gives, so the selected items know which network to act on.
        mActivity.onCreateContextMenu(menu, mList, new AdapterView.AdapterContextMenuInfo(mList, pos, 0));

        mActivity.onContextItemSelected(menu.findItem(R.id.edit_wifi_password));
        WiFiKeyDialog dialog = (WiFiKeyDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.WiFiKeyID)).setText("new-key");
        dialog.findViewById(R.id.btnWiFiKeyOk).performClick();
        assertEquals("\"new-key\"", configured("HomeNet").preSharedKey);

        mActivity.onContextItemSelected(menu.findItem(R.id.clear_wifi_password));
        ok();
        // Clearing the key removes HomeNet's saved configuration entirely, not just its key.
        assertNull(configured("HomeNet"));
    }

    @Test
    public void directoryNetworkAsksForCredentialsThenConnects() {
        tap("Dialog Wi-Fi");
        ok(); // "This network needs your user name and password"
        // The account screen is built from the very intent NetworksActivity started for a result,
        // and the same intent is handed back below.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ((EditText) account.findViewById(R.id.EditTextID)).setText("alice");
        ((EditText) account.findViewById(R.id.EditTextPass)).setText("wonderland");
        account.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("wonderland", UserPref.getInstance(mApp).getPassword());
        // The password is held by UserPref, yet must not appear in plain text in the default
        // shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getAll().toString().contains("wonderland"));

        // Passing RESULT_OK back to the screen lets it go on and connect with the saved
        // credentials.
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, null);
        idle(2);
        assertTrue(mMgr.isWifiConnected());
        assertEquals("Dialog Wi-Fi", mMgr.getConnectedSsid());
    }

    @Test
    public void connectedNetworkTapDisconnectsAndDashboardFollows() throws Exception {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        // idle(15) gives the scan time to reach the dashboard before its status is read.
        idle(15);
        assertEquals(dashboard.getString(R.string.mds_wifi_networks_available), text(dashboard, R.id.status));

        mMgr.connect(scanned("Corner Cafe"));
        // Waits until authentication completes before checking the dashboard again.
        await(() -> mMgr.getAuthState() == ConnectionMgr.AuthState.AUTHENTICATED);
        idle(15);
        assertEquals(dashboard.getString(R.string.wifi_connected), text(dashboard, R.id.status));

        // onClick is called directly with the connected row's view, and ok confirms the disconnect
        // prompt.
        mActivity.onClick(mActivity.findViewById(R.id.connected_network_view));
        ok();
        assertFalse(mMgr.isWifiConnected());
    }
}

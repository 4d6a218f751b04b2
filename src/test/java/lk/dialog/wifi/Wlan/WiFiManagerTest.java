/*
 * Checks WiFiManager with the phone's Wi-Fi switched off, when Android returns no list of saved
 * networks, and the order of scan entries raised by a SortToTop policy. A shadow subclass of
 * host.Radio returns null from getConfiguredNetworks while Wi-Fi is disabled. The tests reach
 * ConnectionMgr's private WiFiManager by reflection. The connect, updateKey and delete calls with
 * the radio off carry no assertion, so they pass as long as nothing throws.
 */
package lk.dialog.wifi.Wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import host.Radio;
import lk.dialog.wifi.Data.CMPolicyXml;
import lk.dialog.wifi.Data.Config;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** The Wi-Fi layer's saved networks with the radio off, and the order of the networks in range. */
@org.robolectric.annotation.Config(shadows = WiFiManagerTest.RadioWithoutListWhenOff.class)
public class WiFiManagerTest extends WifiTestBase {

    /** The radio as Android documents it: with Wi-Fi off, getConfiguredNetworks gives null. */
    @Implements(WifiManager.class)
    public static class RadioWithoutListWhenOff extends Radio {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // This differs from Radio in one way only: null instead of a list while Wi-Fi is
            // disabled.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    private WiFiManager wifiManager() {
        // The field is read by its name, so renaming mWiFiManager in ConnectionMgr breaks these
        // tests.
        return ReflectionHelpers.getField(mMgr, "mWiFiManager");
    }

    /** The phone's own Wi-Fi switch. */
    private void switchWifiOff() {
        ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // One second of looper time lets the work queued by the switch run before the test goes
        // on.
        idle(1);
    }

    @Test
    public void disconnectWithWifiOffHasNoNetworkToRemove() {
        mMgr.connect(scanned("Corner Cafe"));
        idle(2);
        switchWifiOff();
        // With no list of saved networks, disconnect finds nothing to remove and must return
        // false.
        assertFalse(wifiManager().disconnect());
    }

    @Test
    public void connectKeyChangeAndForgetWithWifiOff() {
        WiFiNetwork home = scanned("HomeNet");
        WiFiNetwork hotspot = scanned("Dialog Wi-Fi");
        switchWifiOff();
        home.setPassword("homesecret");
        mMgr.updateKey(home);
        mMgr.delete(home);
        // a directory network: its old saved configurations are looked up and removed first
        wifiManager().connect(hotspot);
    }

    @Test
    public void networksSortedToTopAreOrderedBySignalAmongThemselves() throws Exception {
        // This is one policy per network name. It applies on the NetworkScan event when
        // Network.Name is in the list, and its action is SortToTop; %s takes the name.
        String policy = "<Policy><Event>NetworkScan</Event><Criteria><Condition Operator=\"InList\">"
                + "<Network.Name>%s</Network.Name></Condition></Criteria>"
                + "<ActionList><Method Name=\"SortToTop\"/></ActionList></Policy>";
        File profile = mApp.getDir("Profile", Context.MODE_PRIVATE);
        // The policy file goes into the app's private Profile folder under CMPolicyXml.FILENAME;
        // loadConfig then reads it, so both HomeNet and Corner Cafe are sorted to the top.
        Files.write(new File(profile, CMPolicyXml.FILENAME).toPath(),
                ("<CMPolicy>" + String.format(policy, "HomeNet") + String.format(policy, "Corner Cafe") + "</CMPolicy>")
                        .getBytes(StandardCharsets.UTF_8));
        Config.getInstance(mApp).loadConfig();
        // The scan-results broadcast makes the manager rebuild its scan list under the newly
        // loaded policy.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(1);

        // Corner Cafe (-58 dBm) above HomeNet (-60 dBm), however often the list is sorted
        for (int i = 0; i < 2; i++) {
            // getScanList is read twice, so the order must hold on repeated sorting and not only
            // on the first.
            List<WiFiNetwork> list = mMgr.getScanList();
            assertEquals("Corner Cafe", list.get(0).mSsid);
            assertEquals("HomeNet", list.get(1).mSsid);
        }
    }
}

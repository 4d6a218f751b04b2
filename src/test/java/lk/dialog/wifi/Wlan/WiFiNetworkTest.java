/*
 * Unit checks of WiFiNetwork that run without a provisioned app. The first test checks how scan
 * capability strings map to a security label and to PSK or EAP support. The second checks how a
 * network walks through its directory records when only some directories allow forced
 * auto-connect. The third checks how a WifiConfiguration built from a network and key reads back.
 * capabilitiesOf reaches WiFiManager's private getCapabilities by reflection after making the
 * configuration the connected network. tearDown calls Config.uninitialize so the Config loaded in
 * the record-walk test does not carry into other tests.
 */
package lk.dialog.wifi.Wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Data.IpassNwRecordList;

@RunWith(RobolectricTestRunner.class)
public class WiFiNetworkTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Config.uninitialize();
    }

    private static WiFiNetwork scanned(String capabilities) {
        // Only SSID and capabilities are set; updateFromScanResult derives the network's security
        // from the capabilities string.
        ScanResult sr = new ScanResult();
        sr.SSID = "Cafe";
        sr.capabilities = capabilities;
        WiFiNetwork net = new WiFiNetwork();
        net.updateFromScanResult(sr);
        return net;
    }

    @Test
    public void securityComesFromScanCapabilities() {
        // When both WPA and WPA2 are offered, the label is WPA2 and PSK is supported.
        WiFiNetwork mixed = scanned("[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]");
        assertEquals("WPA2", mixed.mSecurity);
        assertTrue(mixed.supportsPsk());
        assertEquals("WEP", scanned("[WEP]").mSecurity);
        // Empty capabilities mean no security at all, while "[ESS]" alone is labelled Open.
        assertFalse(scanned("").hasSecurity());
        assertEquals("Open", scanned("[ESS]").mSecurity);
        // A network offering only WPA2-EAP supports EAP but not PSK.
        WiFiNetwork eap = scanned("[WPA2-EAP-CCMP][ESS]");
        assertTrue(eap.supportsEap());
        assertFalse(eap.supportsPsk());
    }

    @Test
    public void forcedWalkSkipsRecordsOfDirectoriesWithoutForcedAutoConnect() throws Exception {
        File dir = mContext.getDir("WiFiNetworkTest", Context.MODE_PRIVATE);
        FileWriter w = new FileWriter(new File(dir, "Engine.XML"));
        // Directory 10 has forced auto-connect on and directory 20 has it off.
        w.write("<Engine><NetworkDirectory>"
                + "<Directory><DirectoryID>10</DirectoryID><DirectoryFileName>D10.XML</DirectoryFileName>"
                + "<ForcedAutoConnect>yes</ForcedAutoConnect></Directory>"
                + "<Directory><DirectoryID>20</DirectoryID><DirectoryFileName>D20.XML</DirectoryFileName>"
                + "<ForcedAutoConnect>no</ForcedAutoConnect></Directory></NetworkDirectory></Engine>");
        w.close();
        Config cfg = Config.getInstance(mContext);
        // The path ends in "/" and is set before loadConfig, so Engine.XML is read from this
        // test's folder.
        cfg.setConfigPath(dir + "/");
        cfg.loadConfig();

        IpassNwRecordList list = new IpassNwRecordList();
        // Records 0 and 1 belong to directory 20 and record 2 belongs to directory 10.
        for (String[] r : new String[][] { { "GIS", "20" }, { "GCS", "20" }, { "DSS", "10" } })
            list.add(new IpassNwRecord("Cafe", "", "", r[0], "", "Open", "", IpassNwRecord.Source.DIRECTORY, 1, r[1]));
        WiFiNetwork net = new WiFiNetwork("Cafe", "", "", -50, 2412);
        net.mNwRecList = list;
        // Resetting before cloning puts the copy at the first record too, as the assertion on
        // copy.mNwRec expects.
        net.resetNwRecords();
        WiFiNetwork copy = net.clone();

        // Walk with forced set: the two records of directory 20 are skipped and the walk lands on
        // index 2. That is the last record, so even an unforced check then finds no more.
        assertTrue(net.moreNwRecords(mContext, true));
        net.setNextNwRecord(mContext, true);
        assertSame(list.get(2), net.mNwRec);
        assertFalse(net.moreNwRecords(mContext, false));

        // the copy walks on its own, and without forced it takes every record
        assertSame(list.get(0), copy.mNwRec);
        // The copy keeps its own position: from index 0, an unforced step goes to index 1,
        // unaffected by net having reached index 2.
        copy.setNextNwRecord(mContext, false);
        assertSame(list.get(1), copy.mNwRec);
    }

    /**
     * These are 64 hex digits, which the WPA test expects to be stored bare as preSharedKey
     * instead of quoted.
     */
    private static final String HEX64 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static WifiConfiguration configure(String capabilities, String key) {
        // The arguments are SSID, BSSID, capabilities, signal level -50 and frequency 2412.
        WiFiNetwork net = new WiFiNetwork("Cafe", "00:11:22:33:44:55", capabilities, -50, 2412);
        net.setPassword(key);
        WifiConfiguration cfg = new WifiConfiguration();
        net.updateWifiConfiguration(cfg);
        // Android keeps text SSIDs in double quotes, so the plain name must come back quoted.
        assertEquals("\"Cafe\"", cfg.SSID);
        assertTrue(net.matchesWifiConfiguration(cfg));
        return cfg;
    }

    /** What WiFiManager.getCapabilities() (private) reports once cfg is the connected network. */
    private String capabilitiesOf(WifiConfiguration cfg) throws Exception {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The id returned by addNetwork becomes the connection's network id, so getCapabilities
        // reads cfg as the connected network.
        shadowOf(info).setNetworkId(wm.addNetwork(cfg));
        shadowOf(wm).setConnectionInfo(info);
        Method m = WiFiManager.class.getDeclaredMethod("getCapabilities");
        m.setAccessible(true);
        return (String) m.invoke(new WiFiManager(mContext, null));
    }

    @Test
    public void wifiConfigurationReadsBackAsItsSecurityWithTheKeyInPlace() throws Exception {
        WifiConfiguration wep = configure("[WEP]", "0123456789");
        assertEquals("WEP", capabilitiesOf(wep));
        // A 10-hex-digit WEP key is stored bare, while the 5-character text key "abcde" is quoted.
        assertEquals("0123456789", wep.wepKeys[0]);
        assertEquals("\"abcde\"", configure("[WEP]", "abcde").wepKeys[0]);

        WifiConfiguration wpa2 = configure("[WPA-PSK-CCMP][WPA2-PSK-CCMP]", "secret123");
        assertEquals("WPA2", capabilitiesOf(wpa2));
        // A text passphrase is quoted; the 64-hex key below is kept bare, and an open network
        // leaves preSharedKey null.
        assertEquals("\"secret123\"", wpa2.preSharedKey);

        WifiConfiguration wpa = configure("[WPA-PSK-TKIP]", HEX64);
        assertEquals("WPA", capabilitiesOf(wpa));
        assertEquals(HEX64, wpa.preSharedKey);

        WifiConfiguration open = configure("[ESS]", "");
        assertEquals("Open", capabilitiesOf(open));
        assertNull(open.preSharedKey);
    }
}

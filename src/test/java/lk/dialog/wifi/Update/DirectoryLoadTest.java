/*
 * Edits the served directory file before activation, then reads a loaded record back from
 * WifiNetworkHelper. This checks how an empty element and an escaped key value are stored.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;

import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Util.App;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/** The directory file's entry points as activation loads them into the Wi-Fi DB. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DirectoryLoadTest extends StandInTestBase {

    @Test
    public void emptyElementStaysEmptyAndEscapedKeyIsWhole() throws Exception {
        // Both edits come before app() and provisioning, so the server hands out the changed file;
        // edit replaces every match of the text.
        mStandIn.edit("profiles/DLG01/Directory10.XML", "<Security>WPA2</Security>", "<Security>WPA2</Security><Prefix/>");
        mStandIn.edit("profiles/DLG01/Directory10.XML", "<KeyValue>dialogwifi2024</KeyValue>", "<KeyValue>dialog&amp;wifi2024</KeyValue>");
        App app = mStandIn.app();
        ProvisionManager.getInstance(app).doProvision("DLG01", "1234", false, null, false);
        assertEquals(ProvisionResult.SUCCESS, mStandIn.awaitResult());

        IpassNwRecord secure = WifiNetworkHelper.getInstance(app).select("Dialog Wi-Fi Secure", "WPA2").get(0);
        // select returns the matching records and the first is taken: the empty Prefix element is
        // stored as an empty string, and &amp; as a single ampersand.
        assertEquals("", secure.getPrefix());
        assertEquals("dialog&wifi2024", secure.getSecurityKey());
    }
}

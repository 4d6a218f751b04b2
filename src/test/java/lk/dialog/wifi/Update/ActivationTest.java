/*
 * Drives ProvisionManager.doProvision against the StandIn server with a good PIN, a wrong PIN and
 * a stopped server. doProvision returns STATUS_PROVISION_IN_PROGRESS at once. The outcome comes
 * later as a broadcast, which StandIn records and awaitResult hands back.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;

import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionStatus;
import lk.dialog.wifi.Util.App;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivationTest extends StandInTestBase {

    @Test
    public void activationInstallsProfileAndDirectory() {
        App app = mStandIn.app();
        assertEquals(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS,
                ProvisionManager.getInstance(app).doProvision("DLG01", "1234", false, null, false));
        assertEquals(ProvisionResult.SUCCESS, mStandIn.awaitResult());

        assertEquals("DLG01", Config.getInstance(app).getProfileID());
        // The five records are the entries of the served directory file, loaded into the Wi-Fi DB.
        assertEquals(5, WifiNetworkHelper.getInstance(app).getRecordCount());
        assertEquals(2, ApplicationPrefs.getInstance(app).getAppActivatedState());
    }

    @Test
    public void wrongPinIsInvalidPin() {
        App app = mStandIn.app();
        ProvisionManager.getInstance(app).doProvision("DLG01", "0000", false, null, false);
        // Only the PIN differs from the success case.
        assertEquals(ProvisionResult.INVALID_PIN, mStandIn.awaitResult());
    }

    @Test
    public void noServerIsServerError() {
        App app = mStandIn.app();
        // The server is stopped before the call, so the run completes with SERVER_ERROR.
        mStandIn.server.stop();
        ProvisionManager.getInstance(app).doProvision("DLG01", "1234", false, null, false);
        assertEquals(ProvisionResult.SERVER_ERROR, mStandIn.awaitResult());
    }
}

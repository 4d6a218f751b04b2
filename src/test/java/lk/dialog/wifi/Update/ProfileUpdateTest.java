/*
 * After one activation, doUpdateImmediate runs twice. With the served profile unchanged, it
 * reports PROFILE_UP_TO_DATE. Once the served Version is raised from 1 to 2, it installs the new
 * profile, and awaitResult returns each run's result in turn.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Util.App;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileUpdateTest extends StandInTestBase {

    @Test
    public void updateIsUpToDateThenInstallsRaisedVersion() throws Exception {
        App app = mStandIn.app();
        ProvisionManager manager = ProvisionManager.getInstance(app);
        manager.doProvision("DLG01", "1234", false, null, false);
        assertEquals(ProvisionResult.SUCCESS, mStandIn.awaitResult());

        manager.doUpdateImmediate();
        assertEquals(ProvisionResult.PROFILE_UP_TO_DATE, mStandIn.awaitResult());

        // The edit changes only the served copy; the next update sees the raised version there.
        mStandIn.edit("profiles/DLG01/Profile.XML", "<Version>1</Version>", "<Version>2</Version>");
        manager.doUpdateImmediate();
        assertEquals(ProvisionResult.SUCCESS, mStandIn.awaitResult());
        assertEquals("2", Config.getInstance(app).getProfileVersion());
    }
}

/*
 * Starts ClientProvisioning with a PROVISION intent whose data URI carries pid DLG01, pin 1234 and
 * test=N. It waits until the app broadcasts client_x.android.prov.result and checks that
 * EXTRA_RESULT is 0, with -1 as the default if the extra is missing. result() scans every
 * broadcast so far and returns the first with that action, or null, which is the condition
 * StandIn.await polls on.
 */
package lk.dialog.wifi.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import lk.dialog.wifi.Update.StandIn;
import lk.dialog.wifi.Update.StandInTestBase;
import lk.dialog.wifi.Util.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class ClientProvisioningTest extends StandInTestBase {

    @Test
    public void dataUriActivatesAndAnswersWithTheResultBroadcast() {
        App app = mStandIn.app();
        Intent intent = new Intent("lk.dialog.wifi.PROVISION",
                Uri.parse("dialogwifi://provision?pid=DLG01&pin=1234&test=N"), app, ClientProvisioning.class);
        Robolectric.buildService(ClientProvisioning.class, intent).create().startCommand(0, 1);

        StandIn.await(() -> result(app) != null);
        assertEquals(0, result(app).getIntExtra("EXTRA_RESULT", -1));
    }

    private static Intent result(App app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "client_x.android.prov.result".equals(i.getAction())).findFirst().orElse(null);
    }
}

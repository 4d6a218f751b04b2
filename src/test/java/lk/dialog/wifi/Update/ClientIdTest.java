/*
 * Checks that a successful activation leads to a client ID fetched from the server and stored in
 * UserPref. A receiver on the app context sets a flag when the ClientIDReceived broadcast arrives.
 * The test waits on that flag before reading the ID again.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Util.App;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class ClientIdTest extends StandInTestBase {

    @Test
    public void activatedClientGetsItsIdFromTheDialerIdServer() {
        App app = mStandIn.app();
        AtomicBoolean received = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        }, new IntentFilter("lk.dialog.wifi.ClientIDReceived"), Context.RECEIVER_EXPORTED);
        ProvisionManager.getInstance(app).doProvision("DLG01", "1234", false, null, false);
        assertEquals(ProvisionResult.SUCCESS, mStandIn.awaitResult());

        UserPref pref = UserPref.getInstance(app);
        // The value of this first read is not checked; the expected ID is read only after the
        // broadcast has arrived.
        pref.getClientID();
        StandIn.await(received::get);
        assertEquals("10001", pref.getClientID());
    }
}

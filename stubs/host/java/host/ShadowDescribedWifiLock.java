/*
 * Stand-in for the device's WifiLock, for every test and the start (robolectric.properties).
 * Robolectric's WifiLock has no binder, so WifiLock.toString(), which Wlan/WiFiManager logs when
 * ConnectionMgr takes or frees its lock after a provisioning run, throws. This keeps Robolectric's
 * lock and only describes it.
 */
package host;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.WifiLock.class)
public class ShadowDescribedWifiLock extends ShadowWifiManager.ShadowWifiLock {

    @Implementation
    @Override
    public String toString() {
        // Only the held state; Android's string also names the lock's tag.
        return "WifiLock held=" + isHeld();
    }
}

package lk.dialog.wifi.Usage;

import java.lang.reflect.Field;

import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.DB.UsageByAppHelper;
import lk.dialog.wifi.DB.UsageByNetworkTypeHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.UserPref;

/**
 * The app's singletons keep the first context they are given, and Robolectric keeps statics from
 * one test to the next while each test gets fresh files; tests call reset() before they start.
 */
public final class UsageTestSupport {

    public static void reset() {
        try {
            clear(UsageHelper.class, "mInstance");
            clear(UsageByAppHelper.class, "sInstance");
            clear(UsageByNetworkTypeHelper.class, "sInstance");
            clear(RecentConnectionHelper.class, "mInstance");
            clear(ApplicationPrefs.class, "mInstance");
            clear(UserPref.class, "mInstance");
            clear(Config.class, "mProfileDirHndl");
            Config.uninitialize();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}

/*
 * Serializable pair of an app name and a usage count, set once through the constructor and read
 * back through two getters.
 */
package lk.dialog.wifi.Usage;

import java.io.Serializable;

public class AppUsage implements Serializable {

    private String mAppName;
    private long mUsage;

    public AppUsage() {
    }

    public AppUsage(String name, long usage) {
        mAppName = name;
        mUsage = usage;
    }

    public String getName() {
        return mAppName;
    }

    public long getUsage() {
        return mUsage;
    }
}

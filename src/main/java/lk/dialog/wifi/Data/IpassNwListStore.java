package lk.dialog.wifi.Data;

import android.content.Context;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Wlan.WiFiNetwork;

/**
 * Singleton store class for managing access to the caches
 */
public class IpassNwListStore {

    private static String TAG = "OM.IPASSNwListStore";

    private static IpassNwListStore mInstance;
    private static Context mContext;

    private long mLastGC =  System.currentTimeMillis();
    private IpassNwList mNwCache;

    /**
     * Every call replaces the stored context, so database access uses the context from the most
     * recent caller.
     */
    public static synchronized IpassNwListStore getInstance(Context context) {
        mContext = context;
        if (mInstance == null) {
            Log.d(TAG, "new instance");
            mInstance = new IpassNwListStore();
        }
        return mInstance;
    }

    private IpassNwListStore() {
        mNwCache = new IpassNwList();

    }

    public int getRecordCount() {
        return WifiNetworkHelper.getInstance(mContext).getRecordCount();
    }

    public void clearCache() {
        synchronized (mNwCache) {
            mNwCache.clear();
        }
    }

    /**
     * Select a list of records matching the ssid and security mode
     *
     * @param ssid
     * @param androidSecMode
     * @return List of matching records
     */

    public IpassNwRecordList getNetworkRecord(String ssid, String androidSecMode) {
        // The cache and database are keyed by the iPass security mode, so the Android mode is
        // converted first.
        String iPassSecMode =  WiFiNetwork.android2ipassWifiEncryption(androidSecMode);

        // get list from cache or database
        IpassNwRecordList list = null;
        if (mNwCache != null) {
            synchronized(mNwCache) {
                list = mNwCache.get(makeKey(ssid, iPassSecMode));
                if (list != null) {
                    // Refreshing the access time keeps entries that are in use from being expired
                    // by garbageCollect.
                    list.updateAccessTime();
                }
            }
        }

        if (list == null) {
            // not in cache, get from the database
            list = WifiNetworkHelper.getInstance(mContext).select(ssid, iPassSecMode);

            if (list == null) {
                // A placeholder record with source UNKNOWN and priority 1000 is cached too.
                // Repeated lookups of an unknown network then skip the database.
                list = new IpassNwRecordList();
                // no records - add a dummy one
                list.add(new IpassNwRecord(ssid, "", "", "", "", iPassSecMode, "", IpassNwRecord.Source.UNKNOWN, 1000, ""));
            }

            // save into cache
            synchronized (mNwCache) {
                mNwCache.put(makeKey(ssid, iPassSecMode), list);
            }
        }

        // expire old cached records every two hours
        synchronized (mNwCache) {
            garbageCollect();
        }

        return list;
    }

    /**
     * Remove cached records that haven't been accessed within the
     * past two hours. The caller holds the mNwCache lock.
     */
    private void garbageCollect() {
        long now = System.currentTimeMillis();

        // 7200000 ms is two hours. The sweep runs at most once in that interval and removes
        // entries idle longer than that.
        if ((now - mLastGC) > 7200000L) {
            mLastGC = now;
            int count = 0;
            Collection<IpassNwRecordList> col = mNwCache.values();
            Iterator<IpassNwRecordList> itr = col.iterator();
            while (itr.hasNext()) {
                IpassNwRecordList rec = itr.next();
                if ((now - rec.getLastAccessTime()) > 7200000L) {
                    ++count;
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping over the map values.
                    itr.remove();
                }
            }

            Log.d(TAG, String.format("garbageCollect purged %d record, %d remaining in cache", count,
                    mNwCache.size()));
        }
    }

    /**
     * Create a single key from ssid and security mode
     *
     * @param ssid
     * @param secMode
     * @return ssid:secmode
     */
    private String makeKey(String ssid, String secMode) {
        // For example, ssid "Cafe" with mode "WPA" gives the key "Cafe:WPA".
        return ssid + ":" + secMode;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(200);

        Set<String> set = mNwCache.keySet();
        buf.append("### IpassNwList Cache\n");

        synchronized (mNwCache) {
            for (String str : set) {
                buf.append(str);
                IpassNwRecordList nr = mNwCache.get(str);
                buf.append(String.format(":%d ", nr.size()));
            }
        }

        buf.append("\n");

        return buf.toString();
    }
}

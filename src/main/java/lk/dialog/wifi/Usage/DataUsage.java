/*
 * Holds a pair of transmit and receive byte counts with an optional date string, and lets callers
 * overwrite, accumulate, copy or zero them, or reload them from the device-wide TrafficStats
 * totals. Subclasses build on these counters, and other callers read them through the getters.
 */
package lk.dialog.wifi.Usage;

import android.net.TrafficStats;
import android.os.Build;

import java.io.Serializable;

import lk.dialog.wifi.Util.Log;

public class DataUsage implements Serializable {
    private final String TAG = "OM.DataUsage";
    private String mDate = null;
    private long mBytesTx = 0;
    private long mBytesRx = 0;


    /**
     * Leaves the date null; the no-argument constructor routes here with zeros.
     */
    public DataUsage(long txBytes, long rxBytes) {
        mBytesTx = txBytes;
        mBytesRx = rxBytes;
    }

    public DataUsage(String date, long txBytes, long rxBytes) {
        mDate = date;
        mBytesTx = txBytes;
        mBytesRx = rxBytes;
    }

    public DataUsage(DataUsage copy) {
        mBytesTx = copy.mBytesTx;
        mBytesRx = copy.mBytesRx;
        mDate = copy.mDate;
    }

    public DataUsage() {
        this(0, 0);
    }

    /**
     * Overwrites both counts with the totals since device boot; on releases older than Froyo the
     * counts are left as they were.
     */
    public void updateFromOs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mBytesTx = TrafficStats.getTotalTxBytes();
            mBytesRx = TrafficStats.getTotalRxBytes();

            Log.v(TAG, String.format("updateFromOS: tx/rx %d/%d", mBytesTx, mBytesRx));
        }
    }

    public String getDate() {
        return mDate;
    }

    public long getBytesTx() {
        return mBytesTx;
    }

    public long getBytesRx() {
        return mBytesRx;
    }

    public long getTotalBytes() {
        return mBytesTx + mBytesRx;
    }

    public void addBytesTx(long txBytes) {
        mBytesTx += txBytes;
    }

    public void addBytesRx(long rxBytes) {
        mBytesRx += rxBytes;
    }

    /**
     * Copies only the two counts; this object's date is kept.
     */
    public void set(DataUsage copy) {
        setBytesTx(copy.mBytesTx);
        setBytesRx(copy.mBytesRx);
    }

    public void setBytesTx(long txBytes) {
        mBytesTx = txBytes;
    }

    public void setBytesRx(long rxBytes) {
        mBytesRx = rxBytes;
    }

    public void add(DataUsage add) {
        mBytesTx += add.mBytesTx;
        mBytesRx += add.mBytesRx;
    }

    public void reset() {
        mBytesTx = 0;
        mBytesRx = 0;
    }

    // for testing
    private static class TestTrafficStats {
        private static int index = 0;
        private static long[] data = {10000, 11000, 15000, 16000, 10000, 10100, 10200,
                10300, 10400, 10500, 5000, 5002,
                5003, 100, 200, 300, 500};

        /**
         * Returns the current sample without advancing, so for each sample a caller reads tx
         * before rx.
         */
        public static long getTotalTxBytes() {
            return data[index];
        }

        public static long getTotalRxBytes() {
            long val = data[index] * 2;

            // Rx is twice the tx sample, e.g. the first pair is 10000/20000; the index then
            // advances but stops at the last entry, so calls past the end keep returning 500/1000.
            if (index + 1 < data.length) {
                ++index;
            }
            return val;
        }
    }
}

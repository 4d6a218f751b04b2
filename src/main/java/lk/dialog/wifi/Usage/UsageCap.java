/*
 * Tracks data use against a byte cap and broadcasts an alert when use crosses 50, 75, 90 or 100
 * percent. setParameters loads the cap and a saved running total, and setLastCounters seeds the
 * baseline. Each process call then adds the counter growth since the previous call before checking
 * thresholds. Which thresholds have already fired is stored through ApplicationPrefs, so alerts
 * are not repeated after the object is rebuilt.
 */
package lk.dialog.wifi.Usage;

import android.content.Context;
import android.content.Intent;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Util.Log;

public class UsageCap {
    public static final String ACTION_USAGE_ALERT = "lk.dialog.wifi.Usage.Alert";
    public static final String EXTRA_THRESHOLD = "threshold";
    private static final String TAG = "OM.UsageCap";
    private int mStartDate;
    private long mCap;
    private boolean mWarn;
    private Context mContext;
    private TrafficCounter mRunningTotal;
    private Warning mWarningLevels[];

    public UsageCap(Context ctx) {
        mRunningTotal = new TrafficCounter(TrafficCounter.TYPE_MDS, "usage cap");

        mContext = ctx;
        // ordered highest to lowest; built after mContext, which each Warning reads its flag with
        mWarningLevels = new Warning[] {
            new Warning(100),
            new Warning(90),
            new Warning(75),
            new Warning(50)};
    }

    public void setParameters(boolean warn, long cap, long runningTotal, int startDate) {
        Log.i(TAG, String.format("warn=%s cap=%d runnningTotal=%d startDate=%d", Boolean.toString(warn),
                cap, runningTotal, startDate));

        mWarn = warn;
        mCap = cap;
        // The saved total goes into tx and rx is zeroed, so getTotalBytes starts at exactly
        // runningTotal.
        mRunningTotal.setBytesTx(runningTotal);
        mRunningTotal.setBytesRx(0);
        mStartDate = startDate;
    }

    public void resetWarnings() {
        for (int i = 0; i < mWarningLevels.length; ++i) {
            mWarningLevels[i].setWarned(false);
        }
    }

    public void setLastCounters(DataUsage usage) {
        mRunningTotal.setLastCounters(usage);
    }

    public int getStartDate() {
        return mStartDate;
    }

    public long getCap() {
        return mCap;
    }

    public boolean getWarn() {
        return mWarn;
    }

    public void process(DataUsage counter) {
        mRunningTotal.updateCounters(counter);

        long totalBytes = mRunningTotal.getTotalBytes();

        Log.v(TAG, "running total " + Long.toString(totalBytes));

        // A cap of zero or less skips the checks, which also avoids dividing by zero.
        if (mWarn && mCap > 0) {
            // Truncated integer percentage, e.g. 950 bytes used against a cap of 1000 gives 95.
            int currentUsage = (int) (100 * totalBytes / mCap);

            for (int i = 0; i < mWarningLevels.length; ++i) {
                if (!mWarningLevels[i].mWarned && currentUsage >= mWarningLevels[i].mThreshold) {
                    // mark all lower warnings as warned so we don't accidentally
                    // fire them, then send the intent
                    mWarningLevels[i].setWarned(true);

                    // Because the array runs from 100 down to 50, this marks the crossed level and
                    // every lower one, so one pass fires only the highest level reached, e.g. a
                    // jump to 92 percent sends 90 and silences 75 and 50.
                    for (int j = i; j < mWarningLevels.length; ++j) {
                        mWarningLevels[j].setWarned(true);
                    }

                    // fire the intent to show the usage alert
                    Intent intent = new Intent();
                    intent.setAction(ACTION_USAGE_ALERT);
                    intent.putExtra(EXTRA_THRESHOLD, mWarningLevels[i].mThreshold);
                    mContext.sendBroadcast(intent);

                    Log.i(TAG, String.format("sending intent %s %d%%", ACTION_USAGE_ALERT, currentUsage));
                }
            }
        }
    }

    private class Warning {
        public int mThreshold;
        public boolean mWarned;

        public Warning(int threshold) {
            mThreshold = threshold;
            // Reads the persisted flag, so a level warned before a restart stays silent.
            mWarned = ApplicationPrefs.getInstance(mContext).getWarned(threshold);
        }

        public void setWarned(boolean warned) {
            mWarned = warned;

            ApplicationPrefs.getInstance(mContext).setWarned(mThreshold, warned);
        }
    }
}

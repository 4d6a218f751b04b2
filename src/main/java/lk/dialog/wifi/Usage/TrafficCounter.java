package lk.dialog.wifi.Usage;

import lk.dialog.wifi.Util.Log;

/**
 * Adds up deltas of cumulative OS counters for one network session.
 */
public class TrafficCounter extends DataUsage {
    public static final int UNKNOWN_SIGNAL = 99;
    public static String TYPE_MDS = "MDS";
    public static String TYPE_WIFI = "WiFi";
    public static String MOBILE_DATA = "Mobile Data";
    public static String TAG = "OM.TrafficCounter";
    // variables for tracking deltas in counters
    private long mLastBytesTxCounter = -1;
    private long mLastBytesRxCounter = -1;
    // signal strength for the network
    private int mSignalStrength = -200;
    private int mSignalLevel = UNKNOWN_SIGNAL;
    // connection identifier to distinguish network sessions
    private int mConnectionId = 0;
    // network name
    private String mNetworkName = "";
    // network category, e.g. MDS, WiFi
    private String mNetworkType = "";

    public TrafficCounter(String type, String name) {
        mNetworkType = type;
        mNetworkName = name;
    }

    /**
     * Copies the accumulated counters and connection id only; the baseline, name, type and signal
     * stay this object's own.
     */
    public void setNewConnection(TrafficCounter source) {
        // copy counters and connection id from source
        set(source);

        mConnectionId = source.mConnectionId;
    }

    public void setSignalStrength(int strength) {
        mSignalStrength = strength;
    }

    public void setSignalLevel(int signalLevel) {
        mSignalLevel = signalLevel;
    }

    /**
     * Adds the change since the last call, e.g. a last tx of 1000 and a new tx of 1500 adds 500.
     */
    public void updateCounters(DataUsage usage) {
        // get full byte counters from OS
        long bytesTxCounter = usage.getBytesTx();
        long bytesRxCounter = usage.getBytesRx();

        if (mLastBytesTxCounter != -1) {
            long bytesTx = bytesTxCounter - mLastBytesTxCounter;
            long bytesRx = bytesRxCounter - mLastBytesRxCounter;

            if (bytesTx < 0 || bytesRx < 0) {
                // counters decreased, skip this delta
                Log.v(TAG, String.format("%s:%s counter DECREASED tx/rx %d/%d", mNetworkType,
                        mNetworkName, bytesTxCounter, bytesRxCounter));
            } else {
                addBytesTx(bytesTx);
                addBytesRx(bytesRx);

                Log.v(TAG, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d", mNetworkType,
                        mNetworkName, bytesTxCounter, bytesRxCounter, bytesTx, bytesRx, getBytesTx(), getBytesRx()));
            }
        } else {
            Log.v(TAG, String.format("%s:%s INITIAL counters tx/rx %d/%d", mNetworkType,
                    mNetworkName, bytesTxCounter, bytesRxCounter));
        }

        // The baseline advances even after a skipped delta, so counting resumes from the lower
        // value.
        mLastBytesTxCounter = bytesTxCounter;
        mLastBytesRxCounter = bytesRxCounter;
    }

    /**
     * Clears the baseline, so the first update after this only seeds it and adds nothing.
     */
    public void resetCounters(String name) {
        // zero the internal counters and increment the connection id
        reset();

        // new network name, no last counters yet
        mNetworkName = name;
        mLastBytesTxCounter = -1;
        mLastBytesRxCounter = -1;

        ++mConnectionId;
    }

    /**
     * Gives a baseline, so the next update adds a delta instead of only seeding.
     */
    public void setLastCounters(DataUsage usage) {
        // seed the last counters from the given usage
        mLastBytesTxCounter = usage.getBytesTx();
        mLastBytesRxCounter = usage.getBytesRx();

        Log.v(TAG, String.format("setLastCounters: tx/rx %d/%d",
                mLastBytesTxCounter, mLastBytesRxCounter));
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    /**
     * Converts asu to dBm, e.g. asu 20 gives -73, and stores the result in the strength field.
     */
    public int getSignalStrength() {
        if (mSignalLevel != UNKNOWN_SIGNAL) {
            // asu between 0 (-113dBm or less) and 31 (-51dBm or greater)
            // use formula (asu * 2 - 113) for dBm
            mSignalStrength = mSignalLevel * 2 - 113;
        }

        return mSignalStrength;
    }

    public int getMdsSignalPercentage() {
        // convert to a percentage by assuming an linear scale from -113dBm to
        // -51dBm. Assuming the linear scale makes the progress UI easier to understand
        // even though it does not represent the physical levels

        // checking if signal level has been set
        if (mSignalLevel != UNKNOWN_SIGNAL) {
            // asu between 0 (-113dBm or less) and 31 (-51dBm or greater)
            // use formula (asu * 2 - 113) for dBm
            mSignalStrength = mSignalLevel * 2 - 113;
        }

        if (mSignalStrength <= -113) {
            return 0;
        } else if (mSignalStrength >= -51) {
            return 100;
        } else {
            // Linear over 62 dB, e.g. -82 dBm gives 31 * 100 / 62 = 50.
            return (mSignalStrength + 113) * 100 / 62;
        }
    }

    public int getWiFiSignalPercentage() {
        // -100 dBm gives 0 and -50 or stronger gives 100. Only the top is clamped, so weaker
        // signals give negative values; the initial -200 gives -200.
        int perc = (mSignalStrength + 100) * 2;

        if (perc > 100) {
            perc = 100;
        }

        return perc;
    }


    public int getConnectionId() {
        return mConnectionId;
    }


}

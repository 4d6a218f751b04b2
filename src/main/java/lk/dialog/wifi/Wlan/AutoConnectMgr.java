/*
 * Decides after each Wi-Fi scan whether to connect automatically, and to which network.
 * updateScanList first feeds the scan into a per-SSID history. That history tracks how long each
 * network has stayed above two signal thresholds, and keeps a 0–3 rank that recordConnectionEvent
 * adjusts. If the screen state and the user preference allow it, and ConnectionMgr is neither
 * connected nor connecting, it filters the eligible networks and picks the best one. That network
 * is handed to ConnectionMgr along with the stored credentials. Screen events and the time since
 * the last scan choose between user-enabled mode and forced mode, and enabling Wi-Fi clears the
 * history.
 */
package lk.dialog.wifi.Wlan;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassDirectoryRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

/**
 * Auto-connect mode: picks a scanned network and connects to it.
 */
public class AutoConnectMgr {
    private ScreenTracker mScreenTracker;

    /**
     * Outcome of a connection attempt, reported through recordConnectionEvent; each value except
     * NONE sets or lowers the network's rank in NetworkInfo.
     */
    public enum Action {
        NONE, PROMOTE, DEMOTE, SUSPEND, DISABLE
    }

    private static String TAG = "OM.AutoConnectMgr";
    private NetworkHistory mNetHistory;
    private UserPref mUp;
    private Context mContext;
    private ConnectionMgr mCm;

    /**
     * In milliseconds; if a screen-on event comes more than this long after the last scan, the
     * following scans may use forced mode even with auto-connect turned off.
     */
    private final long mMaxInterScanInterval;		// after which take action on screen ON

    /**
     * Starts at construction time, so the first screen-on is measured from creation rather than
     * from epoch zero.
     */
    private long mLastScanTs = System.currentTimeMillis();

    public AutoConnectMgr(Context context, ConnectionMgr cm, UserPref up) {
        mContext = context;
        // The interval and dwell resources are in seconds and are converted to milliseconds here;
        // the signal levels are used unchanged.
        int relocationInterval = context.getResources().getInteger(R.integer.relocation_interval) * 1000;
        int suspendInterval = context.getResources().getInteger(R.integer.suspend_interval) * 1000;
        int facSignalLevel = context.getResources().getInteger(R.integer.min_fac_signal_level);
        int acSignalLevel = context.getResources().getInteger(R.integer.min_ac_signal_level);
        int facDwellDuration = context.getResources().getInteger(R.integer.min_fac_dwell) * 1000;
        int acDwellDuration = context.getResources().getInteger(R.integer.min_ac_dwell) * 1000;

        mCm = cm;
        mUp = up;
        // Argument order matters: relocation, suspend, then the Ac signal/dwell pair, then the Fac
        // pair.
        mNetHistory = new NetworkHistory(relocationInterval, suspendInterval,
                acSignalLevel, acDwellDuration, facSignalLevel, facDwellDuration);
        mScreenTracker = new ScreenTracker();

        mMaxInterScanInterval = context.getResources().getInteger(R.integer.max_interscan_interval) * 1000;
    }

    public void onWifiStateChange(boolean enabled) {
        if (enabled)
            mNetHistory.flush();        // always start with a clean slate;
    }

    public void onScreenStateChanged(boolean screenOn) {
        mScreenTracker.onScreenStateChanged(screenOn);
        if (screenOn) {
            // The flag is evaluated only at screen-on and stays until the next screen-on. For
            // example, with a 600 s maximum and a last scan 15 minutes ago, it becomes true.
            mScreenOnForcedAutoConnect = System.currentTimeMillis() - mLastScanTs > mMaxInterScanInterval;
            Log.i(TAG, "mScreenOnForcedAutoConnect: " + (mScreenOnForcedAutoConnect ? "enabled":"disabled"));
        }
    }

    public void recordConnectionEvent(WiFiNetwork net, Action act) {
        mNetHistory.recordConnectionEvent(net, act);
    }

    /**
     * Needs a non-empty user name and password plus either a prefix or a domain; it only matters
     * for networks that require credentials.
     */
    private boolean isCredAvailable() {
        return 	mUp.getUserName().length() > 0 &&
                mUp.getPassword().length() > 0 &&
                (mUp.getPrefix().length() > 0 || mUp.getDomain().length() > 0);
    }

    private boolean mScreenOnForcedAutoConnect;
    /**
     *  Scan result is available here; decides whether and where to auto-connect.
     *  @param scanList list of scanned networks
     */
    public void updateScanList(List<WiFiNetwork> scanList) {
        boolean credAvailable = isCredAvailable();
        boolean autoConnectEnabled = mUp.isAutoconnect();
        boolean autoConnect = false;
        boolean forcedAutoConnect = false;
        // The history is updated on every scan, even when no connection is attempted, so dwell
        // times and purging keep advancing.
        mNetHistory.onScanResultAvailable(scanList);

        // User-enabled mode needs the screen on and the preference set. Forced mode needs the
        // screen off for over two minutes, or the screen on with the preference off and the
        // screen-on flag set. Both modes are skipped while Wi-Fi is connected or connecting.
        if (mScreenTracker.isScreenOn() && autoConnectEnabled &&
                !mCm.isWifiConnectedOrConnecting()) {
            autoConnect = true;
            mCm.setConnectMode(ConnectionMgr.ConnMode.AUTO_CONN);
        } else if ((mScreenTracker.isDark() ||
                ((!autoConnectEnabled) && mScreenTracker.isScreenOn() && mScreenOnForcedAutoConnect)) &&
                !mCm.isWifiConnectedOrConnecting()) {
            forcedAutoConnect = true;
            mCm.setConnectMode(ConnectionMgr.ConnMode.FORCED_CONN);
        }

        if (autoConnect || forcedAutoConnect) {
            WiFiNetwork candidate = null;
            // Ties keep the earlier network in scan order, because isPreferred only replaces the
            // candidate when the new one is strictly better.
            for (WiFiNetwork net: scanList) {
                if (mNetHistory.isAutoConnectable(net, credAvailable, forcedAutoConnect)) {
                    // The history rank must be copied onto the network before isPreferred reads
                    // getRank.
                    mNetHistory.rankNetwork(net);
                    if (isPreferred(net, candidate)) {
                        String fmt = "candidate: %s rank=%d priority=%d sig=%d ";
                        Log.d(TAG, String.format(fmt, net.mSsid, net.getRank(), net.mNwRec.getPriority(),
                                        net.mSignalLevel));
                        candidate = net;
                    }
                }
            }

            // With no eligible candidate nothing is attempted, but the scan timestamp below is
            // still refreshed.
            if (candidate != null) {
                if (autoConnect)
                    Log.d(TAG, "mode: user-enabled");
                else
                    Log.d(TAG, "mode: offload");
                connect(candidate);
            }
        }
        // Read by onScreenStateChanged to decide whether the next screen-on enables forced mode.
        mLastScanTs = System.currentTimeMillis();
    }

    /**
     * Uses the user's prefix, or the configured customer prefix when that is empty. It passes the
     * network record's prefix and suffix along with the user's name, domain and password, then
     * asks ConnectionMgr to connect.
     */
    private void connect(WiFiNetwork net) {
        Log.d(TAG, String.format("initiating auto-connect to %s rank=%d", net, net.getRank()));

        // user credentials you entered in the log-in screen.
        UserPref uPref = UserPref.getInstance(mContext);
        String prefix = uPref.getPrefix();
        if (StringUtil.isNullOrEmpty(prefix)) {
            prefix = Config.getInstance(mContext).getCustomerAuthPrefix();
        }
        mCm.setUserCreds(net.mNwRec.getPrefix(), net.mNwRec.getSuffix(),
                prefix, uPref.getUserName(), uPref.getDomain(), uPref.getPassword());
        mCm.connect(net);
    }

    /**
     * Simple scheme for scoring a scanned network. A network must have a rank above 1;
     * it is then preferred by:
        1 - 	higher rank
        2 - 	lower nw priority value
        3 - 	stronger signal

     *  @param net network whose scoring is sought
     *  @param candidate the network to dethrone if and only if net is more preferred
     */
    private boolean isPreferred(WiFiNetwork net, WiFiNetwork candidate) {
        // A rank of 1 or 0 (suspended or disabled) is never chosen, even with no candidate. For
        // example, net rank 3, priority 2, signal 40 against candidate rank 3, priority 2, signal
        // 55 gives false; with net priority 1 it gives true.
        boolean result = false;

        if (net.getRank() > 1) {
            if (candidate==null)
                result = true;
            else if (net.getRank() > candidate.getRank() ||
                    (net.getRank() == candidate.getRank() && net.mNwRec.getPriority() < candidate.mNwRec.getPriority()) ||
                    (net.getRank() == candidate.getRank() && net.mNwRec.getPriority() == candidate.mNwRec.getPriority() && net.mSignalLevel > candidate.mSignalLevel))
                result = true;
        }
        return result;
    }

    public boolean isScreenOn() {
        return mScreenTracker.isScreenOn();
    }

    @Override
    public String toString() {
        return mNetHistory.toString() + String.format("mScreenOnForcedAutoConnect=%s\n", mScreenOnForcedAutoConnect);
    }

    /**
     * SSID-keyed history of every network seen. Entries are created lazily by getNetworkInfo, so
     * any lookup inserts one, and they are removed when unseen longer than the relocation
     * interval.
     */
    private class NetworkHistory {
        private HashMap<String, NetworkInfo> mNetworkHistory = new HashMap<String, NetworkInfo>();

        /**
         * Signal and dwell thresholds used when forcedAutoConnect is false; the Fac pair below is
         * used when it is true.
         */
        private int mAcSignalLevel;
        private long mAcDwellDuration;

        private int mFacSignalLevel;
        private long mFacDwellDuration;

        // relocation interval: any network that has not been sighted past this
        // interval is expunged.
        private long mRelocationInterval;
        /**
         * A network at rank 1 is raised to rank 2 once this long has passed since its last rank
         * change.
         */
        private long mSuspendInterval;

        public NetworkHistory(	long relocationInterval, long suspendInterval,
                                int minAcSignalLevel, long minAcDwellDuration,
                                int minFacSignalLevel, long minFacDwellDuration) {
            mAcSignalLevel = minAcSignalLevel;
            mAcDwellDuration = minAcDwellDuration;

            mFacSignalLevel = minFacSignalLevel;
            mFacDwellDuration = minFacDwellDuration;

            mRelocationInterval = relocationInterval;
            mSuspendInterval = suspendInterval;
        }

        public void recordConnectionEvent(WiFiNetwork net, Action act) {

            // Events for networks without an SSID are only logged.
            if (!net.ssidDefined())
                Log.w(TAG, "recordConnectionEvent: ssid not defined");
            else {
                // This inserts a missing entry, so even a NONE event for an unknown SSID adds it
                // at rank 3.
                NetworkInfo ni = getNetworkInfo(net.mSsid);
                if (act != Action.NONE) {
                    if (act == Action.PROMOTE)
                        ni.promote();
                    else if (act == Action.DEMOTE)
                        ni.demote();
                    else if (act == Action.SUSPEND)
                        ni.suspend();
                    else if (act == Action.DISABLE)
                        ni.disable();
                }
                Log.d(TAG, "Network:  " + net.mSsid + " Action:  " + act.toString() + " New Rank:  " + ni.mRanking);
            }
        }

        public void onScanResultAvailable(List<WiFiNetwork> netList) {

            long now = System.currentTimeMillis();

            // update the history
            for (WiFiNetwork net: netList) {
                NetworkInfo ni = getNetworkInfo(net.mSsid);
                // The comparison is strict; a signal equal to the threshold counts as too weak and
                // resets that dwell counter.
                ni.onScanResultAvailable(now, net.mSignalLevel > mAcSignalLevel, net.mSignalLevel > mFacSignalLevel);
            }

            // clean-up history
            Iterator<NetworkInfo> itr = mNetworkHistory.values().iterator();
            while (itr.hasNext()) {
                NetworkInfo ni = itr.next();
                if (ni.doMaintenance(now, mSuspendInterval, mRelocationInterval)) {
                    Log.d(TAG, "purging " + ni.mSsid);
                    itr.remove();
                }
            }
        }

        private boolean isDwelling(WiFiNetwork net, boolean fac) {

            NetworkInfo ni = getNetworkInfo(net.mSsid);
            // fac selects both the duration and the counter that is checked, so the two always
            // belong to the same mode.
            return fac ? ni.isDwelling(mFacDwellDuration, fac) : ni.isDwelling(mAcDwellDuration, fac);
        }

        /**
         * Checks whether a scanned network is eligible for auto-connect.
         * @param net network whose eligibility is being sought
         *  @param credsAvailable true if log-in credentials are available
         * @return true if a connection to the network should be established
         */
        public boolean isAutoConnectable(WiFiNetwork net, boolean credsAvailable, boolean forcedAutoConnect) {
            IpassDirectoryRecord dirRec = Config.getInstance(mContext).getDirectoryRecord(net.getDirID());
            // A missing directory record counts as not forced, so forced mode never selects such a
            // network.
            boolean dirForcedAutoConnect = dirRec == null ? false : dirRec.getForcedAutoConnect();
            boolean res;
            boolean isDwelling = isDwelling(net, forcedAutoConnect);
            // all criteria must be met to auto-connect
            if (forcedAutoConnect)
                res = isDwelling && net.isAutoConnectable() && (!net.requiresCredentials() || credsAvailable) && dirForcedAutoConnect;
            else
                res = isDwelling && net.isAutoConnectable() && (!net.requiresCredentials() || credsAvailable);
            Log.v(TAG, String.format("eval: %s %s isDwelling=%s AutoConnectable=%s sig=%d requiresAuth=%s forcedAC=%s DirForcedAC=%s",
                    res, net.mSsid, isDwelling, net.isAutoConnectable(), net.mSignalLevel,
                    net.requiresAuthentication(), forcedAutoConnect, dirForcedAutoConnect));
            return res;
        }

        public void rankNetwork(WiFiNetwork network) {
            NetworkInfo ni = getNetworkInfo(network.mSsid);
            // Copies the history rank onto the scanned object for isPreferred and for logging.
            network.setRank(ni.mRanking);
        }

        public void flush() {
            Log.d(TAG, "flushing NetworkInfo cache");
            mNetworkHistory.clear();
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer(512);
            sb.append("### AutoConnectMgr history\n");
            Collection<NetworkInfo> col = mNetworkHistory.values();
            Iterator<NetworkInfo> itr = col.iterator();
            while (itr.hasNext()) {
                NetworkInfo ni = itr.next();
                sb.append(ni.toString() + "\n");
            }

            return sb.toString();
        }

        private NetworkInfo getNetworkInfo(String ssid) {

            // New networks start with a ranking of 3 (which is reasonable)
            NetworkInfo ni = mNetworkHistory.get(ssid);
            if (ni == null) {
                // Unknown SSIDs start at rank 3, so they compete at the top rank immediately.
                ni = new NetworkInfo(ssid, 3);
                mNetworkHistory.put(ssid, ni);
            }
            return ni;
        }
    }

    /**
     * Tracks the rank and the two dwell counters for one SSID. promote sets rank 3, suspend sets
     * 1, disable sets 0, and demote lowers the rank by one but never below 1. Every change
     * restamps mRankingTs.
     */
    private class NetworkInfo {
        // the score' range is 0 [disabled], 1 [suspended], 2 [jury is still out], 3 [good enough]
        private int mRanking;
        private long mRankingTs;
        private long mLastScannedTs;

        private String mSsid;

        /**
         * Negative, so any non-negative minimum dwell rejects a network that has this value.
         */
        private final long NOT_DWELLING = -1000; 	// there was a break in signal or
        //	too much delta between sightings
        private long mAcDwell = NOT_DWELLING;
        private long mFacDwell = NOT_DWELLING;

        public NetworkInfo(String ssid, int ranking) {
            mSsid = ssid;
            mRanking = ranking;
            mRankingTs = System.currentTimeMillis();
        }

        public void demote() {
            mRankingTs = System.currentTimeMillis();
            // Demotion runs 3→2→1 and then stops; a disabled 0 stays 0. Reaching 1 this way is
            // treated as a suspension by doMaintenance.
            if (mRanking > 1)
                mRanking--;
            Log.d(TAG, "demote " + mSsid + " " + Integer.toString(mRanking));
        }

        public void promote() {
            mRankingTs = System.currentTimeMillis();
            mRanking = 3;
            Log.d(TAG, "promote " + mSsid + " " + Integer.toString(mRanking));
        }

        public void suspend() {
            mRankingTs = System.currentTimeMillis();
            mRanking = 1;
            Log.d(TAG, "suspend " + mSsid + " " + Integer.toString(mRanking));
        }

        public void disable() {
            mRankingTs = System.currentTimeMillis();
            mRanking = 0;
            Log.d(TAG, "disable " + mSsid + " " + Integer.toString(mRanking));
        }

        /**
         * The first sighting above a threshold sets that counter to 0, and each later consecutive
         * sighting adds the time since the previous scan. Scans at 0, 10 s and 25 s give 0, 10000
         * and 25000 ms.
         */
        public void onScanResultAvailable(long now, boolean exceedsAcMinSignal, boolean exceedsFacMinSignal) {
            if (exceedsAcMinSignal) {
                if (mAcDwell == NOT_DWELLING)
                    mAcDwell = 0;
                else
                    mAcDwell += now - mLastScannedTs;
            } else
                mAcDwell = NOT_DWELLING;

            if (exceedsFacMinSignal) {
                if (mFacDwell == NOT_DWELLING)
                    mFacDwell = 0;
                else
                    mFacDwell += now - mLastScannedTs;
            } else
                mFacDwell = NOT_DWELLING;

            // Must be written after the dwell updates, because they use the previous scan time.
            mLastScannedTs = now;
        }

        /**
         * The check is inclusive, so a minimum of 0 makes a network eligible on its first strong
         * sighting.
         */
        public boolean isDwelling(long minDwellDuration, boolean forcedAutoConnect) {
            boolean result = true;
            if (forcedAutoConnect) {
                if (mFacDwell < minDwellDuration)
                    result = false;
            } else if (mAcDwell < minDwellDuration)
                result = false;

            return result;
        }

        /**
         * @return true if history of this instance should be purged.
         *
         */
        public boolean doMaintenance(long now, long suspendDuration, long relocationInterval) {
            boolean result = true;

            // An entry absent from this scan keeps an older timestamp, so both of its dwell
            // counters restart.
            if (mLastScannedTs != now) {
                // I was not in the latest scan, so 'reset' the dwell times
                mAcDwell = NOT_DWELLING;
                mFacDwell = NOT_DWELLING;
            }

            // time to sunset my suspension
            if (mRanking == 1 && now - mRankingTs > suspendDuration) {
                Log.d(TAG, "unsuspending " + mSsid);
                mRanking++;
            }

            // time to forget this network
            result = now - mLastScannedTs > relocationInterval;

            return result;
        }

        @Override
        public String toString() {
            // Dwell times are shown in whole seconds, so NOT_DWELLING prints as -1.
            return String.format("%d s=%s r=%s dac=%d dfac=%d %s",
                    mRanking, ts(mLastScannedTs), ts(mRankingTs), mAcDwell/1000, mFacDwell/1000, mSsid);
        }

        private String ts(long ts) {
            // Formats only the minutes and seconds of an epoch-millisecond value in the default
            // time zone; a new formatter is made on each call.
            SimpleDateFormat df = new SimpleDateFormat("mm:ss");
            return df.format(ts);
        }
    }

    /**
     * This class attempts to track the last state of the screen so that one could diffrentiate
     * between user initiated intent (i.e. screen lit) vs a fairly mutually exclusive state (i.e.
     * previous state for screen had been off for some time).
     *
     */
    private class ScreenTracker {

        private boolean mScreenOn;
        /**
         * mScreenOn starts false, so before any screen event the screen counts as off and turns
         * dark two minutes after construction.
         */
        private long mLastScreenEventTs = System.currentTimeMillis();

        private final long DARK_PERIOD = 2 * 60 * 1000;  // 2 mins of screen off counts as dark

        private ScreenTracker() {
        }

        public void onScreenStateChanged(boolean screenOn) {
            mScreenOn = screenOn;
            mLastScreenEventTs = System.currentTimeMillis();
        }

        public boolean isDark() {
            // For example, with the screen turned off at t, a scan at t+90 s is not dark and a
            // scan at t+150 s is.
            return !mScreenOn && (System.currentTimeMillis() - mLastScreenEventTs > DARK_PERIOD);
        }

        public boolean isScreenOn() {
            return mScreenOn;
        }
    }
}

/*
 * Holds the state of one Wi-Fi network as scan data arrives, a directory lookup attaches records
 * and a connection is set up. The constructor or updateFromScanResult derives mSecurity from the
 * capabilities string. loadDirectoryRecord fetches the record list and resetNwRecords points at
 * its first entry, after which setNextNwRecord walks forward, optionally only through directories
 * that force auto-connect. The security mode and key then decide how matchesWifiConfiguration
 * compares this network with a saved Android configuration and how updateWifiConfiguration fills a
 * new one.
 */
package lk.dialog.wifi.Wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import lk.dialog.wifi.Data.CMPolicyXml;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassDirectoryRecord;
import lk.dialog.wifi.Data.IpassNwListStore;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Data.IpassNwRecordList;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

/**
 * One Wi-Fi network: scan data, the directory records that apply to it, the CM policy and the
 * user's key. Fields are public because the Wlan, Ui, SQM and Data packages read them directly.
 */
public class WiFiNetwork implements Cloneable {

    private static final String TAG = "OM.WiFiNetwork";

    // Security modes, as WiFiManager.getCapabilities() reports them
    private static final String OPEN = "Open";
    private static final String WEP = "WEP";
    private static final String WPA = "WPA";
    private static final String WPA2 = "WPA2";

    public String mSsid;            // bare SSID, without quotes
    public String mBssid;
    public String mCapabilities;    // ScanResult.capabilities or a getCapabilities() value
    public String mSecurity;        // Open, WEP, WPA or WPA2
    public int mSignalLevel;        // RSSI in dBm
    public int mUisignalLevel;      // 0..3
    public double mFrequency;
    public int mNetworkID;          // Android config id; -1 none, -2 saved but not found
    public boolean mConfigured;
    public int mPriority;
    public int mAccessType;         // ConnectionMgr.ACCESS_TYPE_*
    public int mAltAccessType;
    public IpassNwRecord mNwRec;    // current directory record
    public IpassNwRecordList mNwRecList;
    public CMPolicyXml.CMPolicy mCmPolicy;

    private String mPassword;       // key typed by the user
    private int mRank;              // copy of the auto-connect rank
    private int mNwRecIndex;        // index of mNwRec in mNwRecList; each clone walks its own

    public WiFiNetwork()
    {
        // Every field starts from clear(), so the five-argument constructor only overrides the
        // scan values.
        clear();
    }

    public WiFiNetwork(String ssid, String bssid, String capabilities, int signalLevel, double frequency)
    {
        this();
        mSsid = stripSsidQuotes(ssid);
        mBssid = bssid;
        mCapabilities = StringUtil.null2Empty(capabilities);
        // Derived after null2Empty, so getSecurity never sees null;
        // "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives WPA2.
        mSecurity = getSecurity(mCapabilities);
        mSignalLevel = signalLevel;
        mFrequency = frequency;
    }

    /**
     * Back to the empty placeholder state.
     */
    public void clear()
    {
        mSsid = "";
        mBssid = "";
        mCapabilities = "";
        // Open rather than empty, so hasSecurity() is false and isAutoConnectable asks no key of a
        // cleared network.
        mSecurity = OPEN;
        mSignalLevel = 0;
        mUisignalLevel = 0;
        mFrequency = 0;
        mNetworkID = -1;
        mConfigured = false;
        mPriority = 0;
        mAccessType = ConnectionMgr.ACCESS_TYPE_UNKNOWN;
        mAltAccessType = ConnectionMgr.ACCESS_TYPE_UNKNOWN;
        mNwRec = null;
        mNwRecList = null;
        mCmPolicy = null;
        mPassword = "";
        mRank = 0;
        mNwRecIndex = 0;
    }

    @Override
    public WiFiNetwork clone()
    {
        try {
            // Object.clone copies the fields one by one, so mNwRecList and mCmPolicy end up shared
            // between copies, while mNwRec and mNwRecIndex can then move apart.
            return (WiFiNetwork) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; the error keeps clone() free
            // of a checked exception.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString()
    {
        return String.format("%s [%s] %s rssi=%d accessType=%d dir=%s netId=%d",
                mSsid, mBssid, mSecurity, mSignalLevel, mAccessType, getDirID(), mNetworkID);
    }

    /**
     * The directory's Security vocabulary uses the same words as Android's: Open, WEP, WPA, WPA2.
     */
    public static String android2ipassWifiEncryption(String androidSecMode)
    {
        return androidSecMode;
    }

    /**
     * "\"Cafe\"" gives "Cafe"; a string without surrounding quotes is returned as it is, null as "".
     */
    public static String stripSsidQuotes(String ssid)
    {
        if (ssid == null)
            return "";
        // The length check keeps a single quote character, which both starts and ends with a
        // quote, from reaching substring(1, 0), which would throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * Security mode from capabilities: mixed WPA/WPA2 is WPA2, anything without WPA, RSN or WEP is
     * Open. Also maps the getCapabilities() values to themselves.
     */
    private static String getSecurity(String capabilities)
    {
        // WPA2 is tested first because "WPA2" also contains "WPA"; checked the other way round,
        // "[WPA2-PSK]" would read as WPA.
        if (capabilities.contains(WPA2) || capabilities.contains("RSN"))
            return WPA2;
        if (capabilities.contains(WPA))
            return WPA;
        if (capabilities.contains(WEP))
            return WEP;
        return OPEN;
    }

    public void updateFromScanResult(ScanResult result)
    {
        mSsid = StringUtil.null2Empty(result.SSID);
        mBssid = result.BSSID;
        mCapabilities = StringUtil.null2Empty(result.capabilities);
        mSecurity = getSecurity(mCapabilities);
        mSignalLevel = result.level;
        mFrequency = result.frequency;
    }

    public void setUISignalLevel(int level) { mUisignalLevel = level; }
    public void setNetworkId(int networkId) { mNetworkID = networkId; }
    public void setConfigured(boolean configured) { mConfigured = configured; }
    public void setPassword(String password) { mPassword = StringUtil.null2Empty(password); }
    public int getRank() { return mRank; }
    public void setRank(int rank) { mRank = rank; }

    /**
     * Loads the records for this SSID and security mode; the store always gives at least one.
     */
    public void loadDirectoryRecord(Context context)
    {
        mNwRecList = IpassNwListStore.getInstance(context).getNetworkRecord(mSsid, mSecurity);
        resetNwRecords();
    }

    public void resetNwRecords()
    {
        mNwRecIndex = 0;
        // An empty or missing list leaves mNwRec as it was, while the index still goes back to 0.
        if (mNwRecList != null && mNwRecList.size() > 0)
            mNwRec = mNwRecList.get(0);
    }

    public boolean moreNwRecords(Context context, boolean forced)
    {
        // Runs the same search as setNextNwRecord without moving, so true here means a
        // setNextNwRecord call with the same flag will advance.
        return nextNwRecordIndex(context, forced) != -1;
    }

    public void setNextNwRecord(Context context, boolean forced)
    {
        int next = nextNwRecordIndex(context, forced);
        // When no later record qualifies, the current record and index stay, so repeated calls
        // change nothing.
        if (next != -1) {
            mNwRecIndex = next;
            mNwRec = mNwRecList.get(next);
            Log.d(TAG, String.format("%s: record %d of %d, dir=%s auth=%s", mSsid, next + 1,
                    mNwRecList.size(), mNwRec.getDirectoryId(), mNwRec.getAuthMethod()));
        }
    }

    /**
     * Index of the next record after the current one, or -1. When forced, only records whose
     * directory has ForcedAutoConnect count.
     */
    private int nextNwRecordIndex(Context context, boolean forced)
    {
        if (mNwRecList == null)
            return -1;
        // Starts after the current index, so the current record is never returned, and with forced
        // false the first later record wins at once. Example: three records, index 0, forced, and
        // only record 2's directory has ForcedAutoConnect; record 1 is passed over and 2 is
        // returned.
        for (int i = mNwRecIndex + 1; i < mNwRecList.size(); i++) {
            if (!forced)
                return i;
            IpassDirectoryRecord dir = Config.getInstance(context).getDirectoryRecord(mNwRecList.get(i).getDirectoryId());
            // A directory id that Config does not know skips that record instead of ending the
            // search.
            if (dir != null && dir.getForcedAutoConnect())
                return i;
        }
        return -1;
    }

    public String getDirID()
    {
        return mNwRec == null ? "" : mNwRec.getDirectoryId();
    }

    public boolean ssidDefined()
    {
        // Rejects the empty SSID and the two placeholder values compared here, so none of them is
        // treated as a real network name.
        return mSsid.length() > 0 && !mSsid.equals("<unknown ssid>") && !mSsid.equals("0x");
    }

    public boolean requiresAuthentication()
    {
        // IXVIRIO needs authentication without a user name and password, so it counts here but not
        // in requiresCredentials.
        return requiresCredentials() || mAccessType == ConnectionMgr.ACCESS_TYPE_IXVIRIO;
    }

    /**
     * True when logging in needs a user name and password.
     */
    public boolean requiresCredentials()
    {
        return mAccessType == ConnectionMgr.ACCESS_TYPE_GIS || mAccessType == ConnectionMgr.ACCESS_TYPE_GC_CAPTCHA
                || mAccessType == ConnectionMgr.ACCESS_TYPE_CG_CAPTCHA;
    }

    /**
     * Only directory networks that the policy allows, and that are open or have a key.
     */
    public boolean isAutoConnectable()
    {
        // A WPA2 network with no typed key still qualifies when its directory record carries a
        // security key, because passwordDefined falls back to that key through getKey.
        return mNwRec != null && mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY
                && (mCmPolicy == null || !mCmPolicy.getDisableAutoConnect())
                && (!hasSecurity() || passwordDefined());
    }

    public boolean supportsWep() { return WEP.equals(mSecurity); }

    public boolean supportsEap() { return mCapabilities.contains("EAP"); }

    /**
     * WPA/WPA2 with a pre-shared key; a bare "WPA"/"WPA2" from getCapabilities() is PSK too.
     */
    public boolean supportsPsk()
    {
        // "[WPA2-EAP-CCMP]" fails both tests, having no PSK and passing supportsEap, so it is not
        // PSK; a bare "WPA2" has neither, so it passes.
        return mSecurity.startsWith(WPA) && (mCapabilities.contains("PSK") || !supportsEap());
    }

    public boolean hasSecurity() { return !OPEN.equals(mSecurity); }

    /**
     * The user's key, else the directory record's key.
     */
    private String getKey()
    {
        // A typed key always wins; with no typed key and no record the result is the empty
        // mPassword.
        if (mPassword.length() > 0 || mNwRec == null)
            return mPassword;
        return StringUtil.null2Empty(mNwRec.getSecurityKey());
    }

    public boolean passwordDefined() { return getKey().length() > 0; }

    public boolean isSsidSame(WifiConfiguration config)
    {
        // Android keeps configured SSIDs in quotes, so both sides are compared bare.
        return mSsid.equals(stripSsidQuotes(config.SSID));
    }

    /**
     * Same SSID, and key management that fits this network's security.
     */
    public boolean matchesWifiConfiguration(WifiConfiguration config)
    {
        if (!isSsidSame(config))
            return false;
        // A PSK config matches only PSK networks, NONE with SHARED auth matches only WEP, NONE
        // without it matches only open networks, and any other key management is taken as EAP.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            return supportsPsk();
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
            return config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED) ? supportsWep() : !hasSecurity();
        return supportsEap();
    }

    /**
     * Fills a new config so that WiFiManager.getCapabilities() reads it back as mSecurity: NONE
     * (+SHARED for WEP), or WPA_PSK with RSN for WPA2 and WPA for WPA. Then adds the key.
     */
    public void updateWifiConfiguration(WifiConfiguration config)
    {
        config.SSID = "\"" + mSsid + "\"";
        if (supportsPsk()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // WPA and WPA2 both use WPA_PSK, so only this protocol bit tells them apart on
            // read-back.
            config.allowedProtocols.set(WPA2.equals(mSecurity) ? WifiConfiguration.Protocol.RSN : WifiConfiguration.Protocol.WPA);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (supportsWep()) {
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        // Uses the same supportsWep and supportsPsk tests as above, so the key lands in the field
        // that matches the key management just set.
        updateWifiKey(config);
    }

    /**
     * WEP: wepKeys[0], raw when 10, 26 or 58 hex digits, else quoted. PSK: preSharedKey, raw when
     * 64 hex digits, else quoted. No key leaves the config as it is.
     */
    public void updateWifiKey(WifiConfiguration config)
    {
        String key = getKey();
        // An empty key returns early, so a key already in the config is not overwritten.
        if (key.length() == 0)
            return;
        // Examples: "0123456789" is 10 hex digits and goes in raw; "letmein" is not hex and is
        // stored as "\"letmein\""; a 10-character key containing 'g' is quoted even at a raw
        // length.
        boolean hex = key.matches("[0-9A-Fa-f]+");
        if (supportsWep()) {
            int len = key.length();
            config.wepKeys[0] = hex && (len == 10 || len == 26 || len == 58) ? key : "\"" + key + "\"";
            config.wepTxKeyIndex = 0;
        } else if (supportsPsk()) {
            // Only exactly 64 hex digits go in raw; every other key is quoted as a passphrase, so
            // 63 hex digits are quoted too.
            config.preSharedKey = hex && key.length() == 64 ? key : "\"" + key + "\"";
        }
    }

    public boolean showAsDisabled()
    {
        return mCmPolicy != null && mCmPolicy.getShowAsDisabled();
    }

    public String getDisplayName()
    {
        // No policy, or a policy without a rename, falls back to the bare SSID.
        return mCmPolicy != null && mCmPolicy.getRenamedNetwork() != null ? mCmPolicy.getRenamedNetwork() : mSsid;
    }

    public String getAnnotation()
    {
        return mCmPolicy != null && mCmPolicy.getAnnotation() != null ? mCmPolicy.getAnnotation() : "";
    }
}

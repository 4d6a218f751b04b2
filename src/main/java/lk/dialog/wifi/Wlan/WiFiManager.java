/*
 * Wraps Android's WifiManager to scan for, list, configure, connect to and forget Wi-Fi networks,
 * and reports Wi-Fi events to a single Callback. After initialize() registers the broadcast
 * receiver, system intents reach onReceive. It routes scan results into mApScanList, and network,
 * supplicant and Wi-Fi state changes into handlers that track the last detailed, supplicant and
 * Wi-Fi states and the last associated network, turning transitions into notification codes.
 * startScan() starts a Handler loop that requests a scan and reposts itself every 15 seconds until
 * stopScan() or uninitialize() removes the pending message. connect() and updatekey() find, add or
 * update a saved WifiConfiguration, then enable, prioritise and save it, while the disconnect
 * overloads remove saved configurations.
 */
package lk.dialog.wifi.Wlan;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

/**
 * Class for managing WiFi connections
 */
public class WiFiManager {

    /**
     * Tag for every log call in the outer class; WifiLockManager declares its own TAG that shadows
     * this one.
     */
    private static final String TAG = "OM.WiFiManager";

    // Priority above which all priorities are shifted back down
    private static final int HIGHEST_PRIORITY_MAX_VALUE = 99999;

    /** Number of RSSI levels that we use for drawing the AP list. */
    private static final int UI_SIGNAL_LEVELS = 4;

    /**
     * RSSI values are in dBm, so both bounds are negative and MAX_RSSI is the stronger signal.
     */
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;


    /**
     * Bit flags for the flags argument of addConfiguration and can be ORed: ENABLE | SAVE = 3
     * enables and saves, 0 only adds. updatekey passes ENABLE alone and connect passes 0.
     */
    private static final int ADD_CONFIGURATION_ENABLE = 0x0001;
    private static final int ADD_CONFIGURATION_SAVE = 0x0002;

    private static final int SCAN_MAX_RETRY = 5;
    private static final int SCAN_RETRY_DELAY_MS = 1000;

    /**
     * Gap in milliseconds between one scanLoop run and the next MESSAGE_ATTEMPT_SCAN; both
     * scanLoop and queuescan post with this delay.
     */
    private static final int CONTINUOUS_SCAN_DELAY_MS = 15 * 1000;  // How often to scan


    /**
     * Values for setComparator; any value other than SORT_BY_SIGNAL, not only SORT_BY_SSID,
     * selects SSID order.
     */
    public  static final int SORT_BY_SIGNAL = 0;
    public  static final int SORT_BY_SSID = 1;

    /**
     * Id passed to NotificationManager.cancel when Wi-Fi becomes disabled.
     */
    private final int WIFI_NOTIFICATION_ID = 0;

    /**
     * Last NetworkInfo.DetailedState recorded by onNetworkStateChanged. isConnecting reads it, and
     * resetLastDetailedState puts it back to IDLE when connect() starts or the SSID changes, so
     * states from an earlier network are not counted.
     */
    private NetworkInfo.DetailedState mLastDetailedState = NetworkInfo.DetailedState.IDLE;
    /**
     * Written only by onWifiStateChanged and read only by toString.
     */
    private int mLastWifiState = WifiManager.WIFI_STATE_UNKNOWN;
    /**
     * Previous supplicant state, kept so that a DISCONNECTED arriving straight after
     * FOUR_WAY_HANDSHAKE can be reported as WIFI_KEY_INVALID.
     */
    private SupplicantState mLastSupplicantState = SupplicantState.UNINITIALIZED;
    /**
     * Handler's no-argument constructor binds to the Looper of the constructing thread, so the
     * scan loop runs on the thread that built this object, which must have a Looper.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Wall-clock millis of the last connect() call; 0 until then. isConnectedOrConnecting treats
     * the 10 seconds after it as connecting.
     */
    private long mLastConnectTime = 0;

    // List of AccessPoint objects
    private List<WiFiNetwork> mApScanList = new ArrayList<WiFiNetwork>();

    /**
     * Used to register the receiver, get system services and load directory records.
     */
    private Context mContext;

    /**
     * System Wi-Fi service fetched in the constructor; every Wi-Fi query and change in this class
     * goes through it.
     */
    private WifiManager mWifiManager;

    /**
     * Built in initialize() with the six actions onReceive handles.
     */
    private IntentFilter mIntentFilter;

    private int mScanRetryCount = 0;

    /**
     * Network currently associated as seen by checkSsidChange. It starts as an empty-SSID
     * placeholder, so the first non-empty SSID counts as a change, and it is cleared on
     * disconnect, failure or Wi-Fi off.
     */
    private WiFiNetwork mLastAssociatedNetwork;
    
    /**
     * The only message code MyHandler acts on; each delivery runs scanLoop once.
     */
    static final int MESSAGE_ATTEMPT_SCAN = 1;
    
    /**
     * Both locks are null until initialize() creates them with WIFI_MODE_FULL and
     * WIFI_MODE_SCAN_ONLY; acquiring and releasing them is left to callers.
     */
    WifiLockManager mWifiFullPowerLock;
    WifiLockManager mWifiScanOnlyLock;

    public int getWifiState()
    {
        // Returns one of the WifiManager.WIFI_STATE_* constants directly from the system.
        return mWifiManager.getWifiState();
    }

    public static String getHumanReadableWifiState( int wifiState)
    {
        // Maps a WIFI_STATE_* value to its constant name for logs; any other value, for example
        // 42, yields "Some other state!".
        String s;
        switch ( wifiState )
        {
            case WifiManager.WIFI_STATE_DISABLED: s="WIFI_STATE_DISABLED"; break;
            case WifiManager.WIFI_STATE_DISABLING: s="WIFI_STATE_DISABLING"; break;
            case WifiManager.WIFI_STATE_ENABLED: s="WIFI_STATE_ENABLED"; break;
            case WifiManager.WIFI_STATE_ENABLING: s="WIFI_STATE_ENABLING"; break;
            case WifiManager.WIFI_STATE_UNKNOWN: s="WIFI_STATE_UNKNOWN"; break;
            default: s="Some other state!"; break;
        }
        return s;
    }

    /**
     * The code argument is a ConnMgrStatusNotification constant. The param depends on the code:
     * null, a WiFiNetwork, a Boolean or a ConnectionStatus.
     */
    interface Callback
    {
        void onWiFiNotification(int code, Object param);
    }

    /**
     * Set once in the constructor. The scan notifications and onWifiStateChanged check it for
     * null, but connect, the disconnect overloads and the network and supplicant handlers call it
     * directly, so it must be non-null whenever those run.
     */
    private Callback mCallback;

    /**
     * Constructor
     */
    public WiFiManager(Context context, Callback callback)
    {
        // The identity hash lets this log line be paired with the one written by finalize.
        Log.i(TAG, String.format("constructor %d", hashCode()));

        mContext = context;
        mCallback = callback;

        mWifiManager = (WifiManager)(mContext.getSystemService(Context.WIFI_SERVICE));
        // Placeholder with empty strings, so checkSsidChange can compare mSsid without a null
        // check.
        mLastAssociatedNetwork = new WiFiNetwork("", "", "", 0, 0.0);

    }

    /**
     * Inner rather than static class because its constructor reads the outer mWifiManager.
     * WifiLocks are reference-counted by default, so acquire and release test isHeld first to keep
     * a single hold.
     */
    class WifiLockManager
    {
        private final String TAG = "OM.WifiLockManager";

        private WifiManager.WifiLock mWifiLock;

        public WifiLockManager(int mode)
        {
            // mode is a WifiManager.WIFI_MODE_* value; the lock is tagged with this class's TAG.
            mWifiLock = mWifiManager.createWifiLock(mode, TAG);
        }


        public boolean acquire()
        {
            // Returns whether the lock is held after the call, which is also true when it was
            // already held; false when mWifiLock is null.
            boolean bHeld = false;

            if (mWifiLock != null)
            {
                Log.d(TAG, "Lock :" +mWifiLock.toString());
                
                if ( !mWifiLock.isHeld())
                {
                    Log.i(TAG, "Acquiring lock");
                    mWifiLock.acquire();
                }
                
                bHeld = mWifiLock.isHeld();
            }
            Log.i(TAG, "Lock Acquired? " + bHeld);
            return bHeld;
        }

        public boolean release()
        {
            // Returns true when the lock is not held afterwards, including when it was never held;
            // false when mWifiLock is null or still held.
            boolean bReleased = false;

            if (mWifiLock != null)
            {
                Log.d(TAG, "Lock :" +mWifiLock.toString());
                
                if (mWifiLock.isHeld())
                {
                    Log.i(TAG, "Releasing lock");

                    mWifiLock.release();
                }

                // Checks again rather than assuming release() worked, so the result reflects the
                // lock's actual state.
                if (!mWifiLock.isHeld())
                    bReleased = true;
                else
                    bReleased = false;

            }
            Log.i(TAG, "Lock Released? " + bReleased);
            return bReleased;
        }

    }

    /**
     * Creates the Wi-Fi locks and registers the Wi-Fi broadcast receiver.
     */
    public void initialize()
    {
        Log.i(TAG, "initialize");

        // The locks exist only from here on, so both fields are null before initialize().
        mWifiFullPowerLock = new WifiLockManager(WifiManager.WIFI_MODE_FULL);
        mWifiScanOnlyLock = new WifiLockManager(WifiManager.WIFI_MODE_SCAN_ONLY);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Action given by its literal string; onReceive matches it but takes no action for it.
        mIntentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");

        // From here on onReceive runs on the main thread for each registered action until
        // uninitialize().
        mContext.registerReceiver(mReceiver, mIntentFilter);

    }

    /**
     * Unregisters the receiver and cancels pending scans.
     */
    public void uninitialize()
    {
        Log.i(TAG, "uninitialize");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each uninitialize must follow exactly one initialize.
        mContext.unregisterReceiver(mReceiver);

        // Ends the scan loop; a scan already requested may still finish, but its broadcast no
        // longer reaches this receiver.
        mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
    }

    /**
     * Logs stuff
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Calls the superclass first and then logs the hash that pairs with the constructor's log.
        super.finalize();

        Log.i(TAG, String.format("finalize %d", hashCode()));

    }

    /**
     * Simple delegation to WifiManager
     * @return
     */
    public boolean isWifiEnabled()
    {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Starts scanning
     */
    public void startScan()
    {
        Log.d(TAG, "startScan");

        // Runs the first iteration at once instead of waiting the 15-second delay.
        scanLoop();
    }

    private void scanLoop()
    {
        // Clearing any queued scan first keeps at most one MESSAGE_ATTEMPT_SCAN pending, even when
        // startScan is called repeatedly.
        removeFutureScans();

        if (!mWifiManager.isWifiEnabled())
        {
            // Nothing is reposted on this path, so the loop stops while Wi-Fi is off and only a
            // later startScan restarts it.
            Log.d(TAG, "scanLoop ignored: WiFi is disabled");
        }
        else
        {
            onScanningStarted();

            // Only requests a scan; the results come back later through
            // SCAN_RESULTS_AVAILABLE_ACTION and onScanResultsAvailable.
            boolean bCmdResult = mWifiManager.startScan();

            if (!bCmdResult)
            {
                Log.e(TAG, "scanLoop FAILED");
            }
            else
            {
                Log.v(TAG, "scanLoop succeeded");
            }

            // Reposted whether or not the request succeeded, so a failed request is tried again 15
            // seconds later.
            mHandler.sendEmptyMessageDelayed(MESSAGE_ATTEMPT_SCAN, CONTINUOUS_SCAN_DELAY_MS);
        }
    }

    /**
     * Stop scanning
     */
    public void stopScan()
    {
        Log.d(TAG, "stopScan");

        // Cancels only the pending tick; a scan already in flight still delivers its results.
        removeFutureScans();
    }

    /**
     * Sets WiFi list comparator
     * @param type - list sorted by
     */

    public void setComparator(int type)
    {
        // Only swaps the comparator; mApScanList is re-sorted on the next getScanList call.
        if (type == SORT_BY_SIGNAL)
            mSortComparator = signalComparator;
        else
            mSortComparator = ssidComparator;
    }

    /**
     * Order is: networks whose policy sorts them to the top, then the others; within each group
     * higher mAccessType, then higher mSignalLevel. A negative result places p1 first.
     */
    private Comparator<WiFiNetwork> signalComparator = new Comparator<WiFiNetwork>(){
        @Override
        public int compare(WiFiNetwork p1, WiFiNetwork p2)
        {
            // Example with neither network sorted to top: p1 with mAccessType 2 and signal -70
            // against p2 with mAccessType 1 and signal -50 returns -1, so the weaker p1 comes
            // first.
            int ret = 0;
            // A null policy counts the same as a policy that does not sort to top.
            boolean top1 = p1.mCmPolicy != null && p1.mCmPolicy.getSortToTop();
            boolean top2 = p2.mCmPolicy != null && p2.mCmPolicy.getSortToTop();

            // return 1 for p1 less than p2
            if(top1 && !top2) {
                ret = -1;
            } else if(top2 && !top1) {
                ret = 1;
            } else if (p1.mAccessType < p2.mAccessType){
                ret  = 1;
            } else if(p1.mAccessType > p2.mAccessType){
                ret  = -1;
            } else if (p1.mSignalLevel < p2.mSignalLevel){
                ret  = 1;
            } else if(p1.mSignalLevel > p2.mSignalLevel){
                ret  = -1;
            }  else
                ret  = 0;

            return ret;
        }
    };


    private Comparator<WiFiNetwork> ssidComparator = new Comparator<WiFiNetwork>(){
        @Override
        public int compare(WiFiNetwork p1, WiFiNetwork p2)
        {
            // Case-insensitive, so "Cafe" and "CAFE" compare equal and keep their existing
            // relative order, because Collections.sort is stable; mSsid must be non-null.
            return p1.mSsid.compareToIgnoreCase(p2.mSsid);
        }
    };

    /**
     * Signal order is used until setComparator is called.
     */
    private Comparator<WiFiNetwork> mSortComparator  = signalComparator;

    /**
     * Returns the scan list sorted with the current comparator.
     */
    public List<WiFiNetwork> getScanList()
    {
        // Sorts the shared list in place under the same monitor that onScanResultsAvailable uses
        // to rebuild it.
        synchronized (this)
        {
            Collections.sort(mApScanList, mSortComparator);
        }

        // Returns mApScanList itself, so the next scan result clears and refills the object the
        // caller holds.
        return mApScanList;
    }

    /**
     * 
     * @param enable
     */
    public boolean enableWiFi(boolean enable)
    {
        // A true result only means the request was accepted; the actual change arrives later as
        // WIFI_STATE_CHANGED_ACTION.
        boolean result =  mWifiManager.setWifiEnabled(enable);

        Log.d(TAG, "enable Wi-Fi returned: " + result);

        return result;
    }

    /**
     * 
     * @return
     */
    public WifiInfo getConnectionInfo()
    {
        return mWifiManager.getConnectionInfo();
    }

    public DhcpInfo getDhcpInfo()
    {
        // Returns the DHCP lease details of the current Wi-Fi link, as reported by the system.
        return mWifiManager.getDhcpInfo();
    }
    
    /**
     * 
     * @return
     */
    public boolean isConnecting(String ssid)
    {
        // True only when Wi-Fi is enabled, the current SSID is non-empty and equal to ssid, and
        // the last detailed state is AUTHENTICATING, CONNECTING or OBTAINING_IPADDR.
        boolean bIsConnecting = false;

        if ( mWifiManager.isWifiEnabled())
        {
            WifiInfo info = mWifiManager.getConnectionInfo();
            
            // A null ssid is replaced by the current SSID, so the SSID test always passes and only
            // the state decides.
            String ssidToMatch = ssid;
            if(ssidToMatch == null) {
                ssidToMatch = info.getSSID();
            }

            if ( info != null)
            {
                if (info.getSSID() != null && info.getSSID().length() > 0)
                {
                    if ( info.getSSID().equals(ssidToMatch))
                    {
                        if (    mLastDetailedState == NetworkInfo.DetailedState.AUTHENTICATING ||
                                mLastDetailedState == NetworkInfo.DetailedState.CONNECTING     ||
                                mLastDetailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR )
                        {
                            bIsConnecting = true;
                        }
                    }
                }
            }
        }

        return bIsConnecting;
    }
    
    
    public boolean isConnecting() {
        // Asks about whatever network the device is on.
        return isConnecting(null);
    }

    /**
     * 
     * @return
     */
    public boolean isConnected(String ssid)
    {
        // Beyond the SSID match, it needs a non-zero IP address and a supplicant state of
        // ASSOCIATED or COMPLETED, so a link still waiting for DHCP counts as not connected.
        boolean bIsConnected = false;

        if ( mWifiManager.isWifiEnabled())
        {
            WifiInfo info = mWifiManager.getConnectionInfo();

            String ssidToMatch = ssid;
            if(ssidToMatch == null) {
                ssidToMatch = info.getSSID();
            }

            if ( info != null)
            {
                if (info.getSSID() != null && info.getSSID().length() > 0)
                {
                    if ( info.getSSID().equals(ssidToMatch))
                    {
                        // getIpAddress reports 0 while no address is assigned.
                        if ( info.getIpAddress() != 0 )
                        {
                            if (    info.getSupplicantState() == SupplicantState.ASSOCIATED ||
                                    info.getSupplicantState() == SupplicantState.COMPLETED )
                            {
                                bIsConnected = true;
                            }
                        }
                    }
                }
            }
        }

        return bIsConnected;
    }

    public boolean isConnectedOrConnecting()
    {
        // Combines the system's TYPE_WIFI NetworkInfo with a 10-second window after connect().
        // After connect() at time t, a query at t+4000 ms returns true even if the system says
        // disconnected, while at t+12000 ms only the system's answer counts. Disabled Wi-Fi always
        // gives false.
        boolean bIsConnectedOrConnecting = false;

        if ( mWifiManager.isWifiEnabled())
        {
            boolean connectOrConnectingStatus = false;

            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (ni != null) {
                    connectOrConnectingStatus = ni.isConnectedOrConnecting();
                }
            }

            // Before any connect() the stored time is 0, so the difference is huge and only the
            // system status matters.
            if ( connectOrConnectingStatus
                    || (System.currentTimeMillis() - mLastConnectTime < 10000 ))
            {
                bIsConnectedOrConnecting = true;
            }
        }

        return bIsConnectedOrConnecting;
    }

    
    /**
     * 
     * @return
     */
    public boolean isConnected() {
        return isConnected(null);
    }

    /**
     * 
     * @param rssi
     * @param numLevels
     * @return
     */
    public static int calculateSignalLevel(int rssi, int numLevels)
    {
        // Fixed thresholds give levels 0 to 3: -60 and above is 3, -66 to -61 is 2, -76 to -67 is
        // 1, and -77 and below is 0. For example, -67 fails "> -67" but passes "> -77", so it maps
        // to 1.
        int signalLevel = 0;

        if (rssi >= -60)
        {
            signalLevel = 3;
        }
        else if (rssi > -67)
        {
            signalLevel = 2;
        }
        else if (rssi > -77)
        {
            signalLevel = 1;
        }
        else
        {
            signalLevel = 0;
        }

        return signalLevel;
    }

    /**
     * 
     * @param accessPt
     * @return
     */
    public boolean updatekey(WiFiNetwork accessPt)
    {
        // Writes the key held in accessPt into a saved configuration. With no match it adds and
        // enables a new configuration; otherwise accessPt writes its key into the found one, which
        // is sent to updateNetwork. Both branches then save. The result is true only when the save
        // succeeds.
        boolean bResult = false;

        WifiConfiguration config = findWifiConfiguration(accessPt);

        if ( config == null )
        {
            // Only the ENABLE flag is passed, so addConfiguration does not save; the save below
            // covers both branches.
            if (addConfiguration(accessPt, ADD_CONFIGURATION_ENABLE) == null)
            {
                Log.e(TAG, "Could not save configuration, call to addConfiguration failed.");
                return bResult;
            }
        }
        else
        {
            accessPt.updateWifiKey(config);

            // Save the updated configuration.
            if (mWifiManager.updateNetwork(config) == -1)
            {
                Log.e(TAG, "Could not update configuration, call to WifiManager failed.");
                return bResult;
            }
        }

        if (!managerSaveConfiguration())
        {
            Log.e(TAG, "Could not save configuration, call to WifiManager failed.");
        }
        else
        {
            // The id is first set to -2 and then to the id of the configuration found again, so it
            // stays -2 when that lookup finds nothing. isConsideredForHighestPriority treats -2
            // like -1.
            accessPt.setNetworkId(-2);
            config = findWifiConfiguration(accessPt);
            if (config != null)
            {
                accessPt.setNetworkId(config.networkId);
            }

            bResult = true;
        }

        return bResult;
    }

    private void queuescan()
    {
        // Same repost as scanLoop's, but without a scan now; removing first keeps a single pending
        // message.
        mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);

        mHandler.sendEmptyMessageDelayed(MESSAGE_ATTEMPT_SCAN, CONTINUOUS_SCAN_DELAY_MS);
    }


    private void removeFutureScans()
    {	
        mHandler.removeMessages(MESSAGE_ATTEMPT_SCAN);
    }

    private void onScanningStarted()
    {
        // Sent from scanLoop just before each scan request.
        if (mCallback != null)
            mCallback.onWiFiNotification(ConnMgrStatusNotification.SCANNING_NETWORKS_START, null);
    }

    private void onScanningEnded()
    {
        // Sent only after onScanResultsAvailable has rebuilt the list; the path where
        // getScanResults returns null returns before reaching it.
        if (mCallback != null)
            mCallback.onWiFiNotification(ConnMgrStatusNotification.SCANNING_NETWORKS_END, null);
    }

    /**
     * Runs on the Looper thread of the Handler; any message other than MESSAGE_ATTEMPT_SCAN is
     * ignored.
     */
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage( final Message msg )
        {
            switch(msg.what)
            {
                case MESSAGE_ATTEMPT_SCAN:

                    scanLoop();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * 
     * @param wifiNetwork
     * @return
     */
    public boolean connect(WiFiNetwork wifiNetwork)
    {
        // Returns false only when adding the configuration or enabling the network fails. The
        // missing-key path returns true without attempting a connection.
        boolean result = false;
        Log.i(TAG, "Association to " + wifiNetwork.toString() + " started");

        // Starts the 10-second window that isConnectedOrConnecting treats as connecting.
        mLastConnectTime = System.currentTimeMillis();

        result = true;

        // Clears the old state so isConnecting does not report states from the previous attempt.
        resetLastDetailedState();

        WifiConfiguration wifiConfig = findWifiConfiguration(wifiNetwork);
        
        if ( wifiConfig != null)
        {
            Log.v(TAG, " WiFiManager::connectToNetwork. Found configured network " + toString(wifiConfig));
        }

        // Networks delivered by the directory drop their existing
        // configurations and are added again
        if ( wifiNetwork.mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY)
        {
            // delete removes every saved configuration with the same SSID and saves, so the
            // network is always added again below.
            delete(wifiNetwork);

            wifiConfig = null;
        }

        if ( wifiConfig == null)
        {
            // Try to add the network configuration

            if ( wifiNetwork.hasSecurity() && !wifiNetwork.passwordDefined() )
            {
                // A secured network without a password needs a key first; the caller hears of this
                // only through WIFI_KEY_NEEDED and must call connect again after supplying one.
                mCallback.onWiFiNotification(ConnMgrStatusNotification.WIFI_KEY_NEEDED, null);

                return result;
            }

            // Flags 0 mean the added configuration is neither enabled nor saved here, but
            // addConfiguration still stores the new id on wifiNetwork, which the enable call below
            // uses.
            wifiConfig = addConfiguration(wifiNetwork, 0);            

            if ( wifiConfig == null)
            {
                Log.e(TAG, "WiFiManager::connectToNetwork. Config is still null, even after attempting to add configuration.");
                result = false;
                return result;
            }

        }
        else
        {
            // Reuses the saved configuration's id so managerEnableAccessPt enables the right
            // entry.
            wifiNetwork.mNetworkID = wifiConfig.networkId;			
        }

        Log.d(TAG, "Configuration got : " + toString(wifiConfig));

        // Enable the selected network.
        if (!managerEnableAccessPt(wifiNetwork, false))
        {
            Log.e(TAG, "WiFiManager::connectToNetwork. Could not enable network ID " + wifiNetwork.mNetworkID);
            result = false;
        }
        else
        {
            // Give the selected wifi network the highest priority
            setHighestPriority(wifiNetwork);
            // Persists the enabled state and the raised priority.
            managerSaveConfiguration();

            Log.d(TAG, " Enabled network " + wifiNetwork.mNetworkID);

            // Dropping the link and reconnecting makes the supplicant choose again among enabled
            // networks, where this one now has the highest priority.
            mWifiManager.disconnect();
            mWifiManager.reconnect();
                                                
            // The param for OM_CONNECTING is the Boolean false.
            mCallback.onWiFiNotification(ConnMgrStatusNotification.OM_CONNECTING, false);
        }

        return result;
    }

    /**
     * 
     * @return
     */
    public boolean disconnect()
    {
        boolean res;
        
        // Uses the network id of the current connection; with no connection the id is -1, no
        // configuration matches and the result is false, although DISCONNECTING has already been
        // sent.
        WifiInfo info = mWifiManager.getConnectionInfo();
           
        if(info != null) {
            mCallback.onWiFiNotification(ConnMgrStatusNotification.DISCONNECTING, null);
            WifiConfiguration cfg = getWifiConfig(info.getNetworkId());
            res = disconnect(cfg);
        } else {
            Log.d(TAG, "disconnect: getConnectionInfo() returned null");
            res = false;
        }
        
        return res;
    }

    /**
     * Remove the configuration of the WiFi network
     * @param network
     * @return <code>true</code> if operation was successful otherwise <code>false</code>.
     */
    public boolean disconnect(WiFiNetwork network)
    {     
        boolean res;
        
        // DISCONNECTING is sent only when a matching saved configuration exists.
        WifiConfiguration cfg = findWifiConfiguration(network);
        
        if(cfg != null) {
            mCallback.onWiFiNotification(ConnMgrStatusNotification.DISCONNECTING, null);
            res = disconnect(cfg);
        } else {
            Log.d(TAG, "disconnect WiFiNetwork: findWifiConfiguration() returned null");
            res = false;
        }
        
        return res;
    }

    private boolean disconnect(WifiConfiguration cfg)
    {     
        boolean res = false;
        if(cfg != null) {
            // The removeNetwork result is only logged; the method returns the saveConfiguration
            // result that replaces it.
            res = mWifiManager.removeNetwork(cfg.networkId);
            Log.d(TAG, String.format("disconnect WiFiNetwork: removeNetwork returned %b %s (%d)", res, cfg.SSID, cfg.networkId));

            res = mWifiManager.saveConfiguration();
            Log.d(TAG, String.format("disconnect WiFiNetwork: saveConfiguration returned %b", res));
        }
        return res;
    }
    
    public WifiConfiguration getWifiConfig(int netid)
    {
        // Linear search by networkId that returns the first match.
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        WifiConfiguration c = null;

        // Returns null when no config has the given id, or when Android gives no list (Wi-Fi off).
        if (configs == null)
            return c;
        for (WifiConfiguration w : configs)
        {
            if (w.networkId == netid)
            {
                c = w;
                break;
            }
        }
        
        return c;
    }

    
    private void checkSsidChange()
    {
        // Called by both network-state and supplicant-state intents. Whichever arrives first
        // reports a new SSID; the other then sees the same SSID and does nothing. An empty SSID
        // never counts as a change.
        WiFiNetwork newWifi;

        WifiInfo currWifiInfo = mWifiManager.getConnectionInfo();
        Log.d(TAG, "Current Connection Info: " + currWifiInfo.toString());
        // null2Empty keeps both strings non-null, and the security text comes from the saved
        // configuration through getCapabilities.
        newWifi = new WiFiNetwork(StringUtil.null2Empty(currWifiInfo.getSSID()), StringUtil.null2Empty(currWifiInfo.getBSSID()), getCapabilities(), 0, 0.0);

        if(newWifi.ssidDefined() && !newWifi.mSsid.equals(mLastAssociatedNetwork.mSsid))
        {
            Log.d(TAG, "SSID changed from " + mLastAssociatedNetwork.mSsid  + " to " + currWifiInfo.getSSID());

            newWifi.mSecurity = newWifi.mCapabilities;

            mLastAssociatedNetwork = newWifi;

            // The directory record has to be loaded before the access types, which are derived
            // from mNwRec.
            mLastAssociatedNetwork.loadDirectoryRecord(mContext);

            mLastAssociatedNetwork.mAccessType = ConnectionMgr.getAccessType(mLastAssociatedNetwork.mNwRec);
            mLastAssociatedNetwork.mAltAccessType = ConnectionMgr.getAltAccessType(mLastAssociatedNetwork.mNwRec);

            // A new network starts with IDLE, so isConnecting ignores states recorded for the
            // previous one.
            resetLastDetailedState();

            mCallback.onWiFiNotification(ConnMgrStatusNotification.CONNECTING, mLastAssociatedNetwork.clone());
        }
    }
    private void onNetworkStateChanged(NetworkInfo info, String bssid)
    {
        // checkSsidChange runs before the switch so the notifications below carry the current
        // network.
        NetworkInfo.DetailedState detailedState = info.getDetailedState();

        Log.d(TAG, "onNetworkStateChanged" + info.toString() + " BSSID: " + bssid + " detailed state: " + detailedState);

        checkSsidChange();

        switch (detailedState)
        {
        case CONNECTED:
            mCallback.onWiFiNotification(ConnMgrStatusNotification.RECEIVED_IP_ADDRESS, mLastAssociatedNetwork.clone());
            break;

        case DISCONNECTING:
            mCallback.onWiFiNotification(ConnMgrStatusNotification.DISCONNECTING, mLastAssociatedNetwork.clone());
            break;

        case DISCONNECTED:
        case FAILED:
            mCallback.onWiFiNotification(ConnMgrStatusNotification.DISCONNECTED, mLastAssociatedNetwork.clone());
            
            // Runs after the DISCONNECTED notification, so the callback receives the network
            // before it is cleared.
            mLastAssociatedNetwork.clear();
            
            // FAILED right after OBTAINING_IPADDR is reported as a DHCP failure; the network
            // passed is the one just cleared.
            if ( detailedState == NetworkInfo.DetailedState.FAILED &&
                    mLastDetailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR )
            {
                mCallback.onWiFiNotification(ConnMgrStatusNotification.FAILED_TO_OBTAIN_IP_ADDRESS, mLastAssociatedNetwork.clone());
            }
            mLastDetailedState = NetworkInfo.DetailedState.IDLE;
            break;

        case OBTAINING_IPADDR:
            // Unlike the other cases, this passes mLastAssociatedNetwork itself rather than
            // clone().
            mCallback.onWiFiNotification(ConnMgrStatusNotification.OBTAINING_IP_ADDRESS, mLastAssociatedNetwork);
            break;

        default:
            break;
        }

        // Stored for every state, including those the switch ignores, so the next call can compare
        // FAILED with the state just before it.
        mLastDetailedState = detailedState;
    }

    private String getCapabilities()
    {
        // Maps the saved configuration to a label. KeyMgmt NONE gives "WEP" with SHARED auth and
        // "Open" without it. WPA_PSK gives "WPA2" when RSN is set and "WPA" when only WPA is set.
        // Anything else, such as no current network (id -1), no configuration or other key
        // management, gives "Open". With both RSN and WPA set the result is "WPA2", because RSN is
        // checked first.
        WifiInfo currWifiInfo = mWifiManager.getConnectionInfo();

        if(currWifiInfo != null && currWifiInfo.getNetworkId() != -1){
            // Look up the configuration of the current network
            WifiConfiguration cfg = getWifiConfig(currWifiInfo.getNetworkId());

            if(cfg != null) {
                if(cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                    return cfg.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)? "WEP" : "Open";
                } else if(cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                    if(cfg.allowedProtocols.get(WifiConfiguration.Protocol.RSN)){
                        return "WPA2";
                    } else if(cfg.allowedProtocols.get(WifiConfiguration.Protocol.WPA)){
                        return "WPA";
                    }
                }
            }
        }

        return "Open";
    }

    /**
     * Scan results have arrived.  Let's process them.
     */
    private void onScanResultsAvailable()
    {
        synchronized (this)
        {
            // The whole rebuild runs under the monitor that getScanList also takes.
            List<ScanResult> list = mWifiManager.getScanResults();

            if (list == null)
            {
                Log.e(TAG, "getScanResults returned null");
                // Returning here leaves the previous list untouched and sends no
                // SCANNING_NETWORKS_END.
                return;
            }
            else
            {   				

                mApScanList.clear();

                WiFiNetwork accessPoint = null;

                // Tracks kept SSIDs so only the first shown result per SSID, in system order and
                // not the strongest, enters the list. For example, three access points named
                // "Cafe" yield one entry with the first one's signal.
                List<String> ssidList = new ArrayList<String>(); 
                if (list.size() >= 0)
                {
                    for (ScanResult hotSpot : list)
                    {       
                        if(ssidList.contains(hotSpot.SSID)){ // we have already seen this SSID do not show it twice
                            continue;
                        }

                        // Create the accessPoint object
                        accessPoint = new WiFiNetwork();
                        
                        accessPoint.updateFromScanResult(hotSpot);
                        
                        // The result from calculateSignalLevel is always 0 to 3.
                        accessPoint.setUISignalLevel(calculateSignalLevel(accessPoint.mSignalLevel, UI_SIGNAL_LEVELS));
                        accessPoint.loadDirectoryRecord(mContext);

                        accessPoint.mAccessType = ConnectionMgr.getAccessType(accessPoint.mNwRec);
                        accessPoint.mAltAccessType = ConnectionMgr.getAltAccessType(accessPoint.mNwRec);
                        // The policy is looked up by SSID and later drives both hiding and the
                        // sort-to-top rule in signalComparator.
                        accessPoint.mCmPolicy = Config.getInstance(mContext).getCMPolicy(hotSpot.SSID);
                        
                        // Do not add this ssid into list if the policy does not want to show.
                        if(accessPoint.mCmPolicy == null || !accessPoint.mCmPolicy.getDoNotShow()) {
                            mApScanList.add(accessPoint);
                            // A hidden SSID is not recorded, so later results for it are checked
                            // again and hidden again by the same policy.
                            ssidList.add(hotSpot.SSID);
                        }
                    }
                }

                // Used only to choose the log format.
                boolean isAssociated = isConnected(null);
                if ( isAssociated )
                {
                    WifiInfo info = mWifiManager.getConnectionInfo();
                    Log.d(TAG, String.format("scanned %d/%d networks/unique - associated to [%s rssi=%d]",
                            list.size(),
                            mApScanList.size(),
                            info.getSSID(),
                            info.getRssi()));
                }
                else
                {
                    Log.d(TAG, String.format("scanned %d/%d networks/unique",
                            list.size(),
                            mApScanList.size()));
                }
            }

        }

        // Called after the monitor is released, so the callback runs without holding it.
        onScanningEnded();


    }

    /**
     * 
     * @param wifiState
     * @param prevWifiState
     */
    private void onWifiStateChanged(int wifiState, int prevWifiState)
    {
        // The callback is notified before mLastWifiState is updated, but toString is the only code
        // that reads it.
        Log.d(TAG, "Received Wi-Fi status changed from " + getHumanReadableWifiState(prevWifiState)  + " to " + getHumanReadableWifiState(wifiState));

        // Notify listeners of the new Wi-Fi state
        if ( mCallback != null )
            mCallback.onWiFiNotification(ConnMgrStatusNotification.WIFI_STATE_CHANGE, new ConnectionStatus(wifiState));

        mLastWifiState = wifiState; 

        if (wifiState == WifiManager.WIFI_STATE_DISABLED)
        {
            // Wi-Fi off ends any association, so the next SSID seen will count as a change.
            mLastAssociatedNetwork.clear();
            Log.d(TAG, "WIFI disabled");

            NotificationManager n = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any status notification posted under id 0.
            n.cancel(WIFI_NOTIFICATION_ID);
        }
        
    }

    /**
     * Runs on the main thread for each action registered in initialize().
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String ssid =  mWifiManager.getConnectionInfo().getSSID();

            // Scan-result intents arrive often, so they are logged only when the log level is 2;
            // all others are always logged.
            if (!action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) || Log.getLogLevel() == 2)
            {
                Log.d(TAG, "received Wi-Fi intent: " + action + " " +  ssid);
            }

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                onNetworkStateChanged(intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO),
                        intent.getStringExtra(WifiManager.EXTRA_BSSID));
            }
            else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                onScanResultsAvailable();
            }
            else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
            {
                // When the extra is missing the default true is logged; this branch only logs.
                Log.d(TAG, String.format("EXTRA_SUPPLICANT_CONNECTED=%s", Boolean.toString(intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true))));
            }
            else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
            {

                // Association changes are picked up here as well, since supplicant events can come
                // before the network-state broadcast.
                checkSsidChange();

                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.d(TAG, String.format("EXTRA_NEW_STATE=%s EXTRA_SUPPLICANT_ERROR=%d",
                        supplicantState.toString(),
                        intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)));

                if ( supplicantState == SupplicantState.DISCONNECTED )
                {
                    // A disconnect straight after the four-way handshake is reported as a rejected
                    // key.
                    if ( mLastSupplicantState == SupplicantState.FOUR_WAY_HANDSHAKE )
                    {
                        mCallback.onWiFiNotification(ConnMgrStatusNotification.WIFI_KEY_INVALID, null);
                    }

                }

                // Stored for every supplicant state so the next event can compare with it.
                mLastSupplicantState = supplicantState;
            }

            else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                // Missing extras default to WIFI_STATE_UNKNOWN.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                int prevWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                onWifiStateChanged(wifiState, prevWifiState);
            }

            else if (action.equals("android.net.wifi.NETWORK_IDS_CHANGED"))
            {
            }

        }
    };

    /**
     * 
     * @param ap
     */
    public void delete(WiFiNetwork ap)
    {
        // Removes every saved configuration whose SSID matches according to isSsidSame. A failed
        // removal is logged and the loop goes on, and the configuration is saved once at the end
        // in every case where a list exists.
        List<WifiConfiguration> APs = getConfiguredAccessPt();

        // Without a list (Wi-Fi off) there is nothing to remove.
        if (APs == null)
            return;
        for( WifiConfiguration wifiConfig : APs )
        {
            if ( ap.isSsidSame(wifiConfig) )
            {
                if ( mWifiManager.removeNetwork(wifiConfig.networkId))
                {
                    Log.d(TAG, String.format("Removed network ID %d %s", wifiConfig.networkId,  wifiConfig.SSID));

                }
                else
                {
                    Log.e(TAG, String.format("FAILED TO REMOVE NETWORK ID %d %s", wifiConfig.networkId,  wifiConfig.SSID));
                }
            }
        }
        mWifiManager.saveConfiguration();		
    }
	
	public boolean delete(int networkId) {
		
		// Unlike delete(WiFiNetwork), this does not call saveConfiguration.
		return mWifiManager.removeNetwork(networkId);
	}

    /**
     * 
     * @param accessPt
     * @return
     */
    private WifiConfiguration findWifiConfiguration(WiFiNetwork accessPt)
    {
        // Matching is decided by WiFiNetwork.matchesWifiConfiguration; the result is null when
        // nothing matches.
        WifiConfiguration bestmatch = null;
        List<WifiConfiguration> wifiConfigs = getConfiguredAccessPt();

        // Without a list (Wi-Fi off) no config is found.
        if (wifiConfigs == null)
            return bestmatch;
        // Search from the end so that the newest matching config is found.
        for (int i = wifiConfigs.size() - 1; i >= 0; i--)
        {
            WifiConfiguration wifiConfig = wifiConfigs.get(i);

            if (accessPt.matchesWifiConfiguration(wifiConfig))
            {
                bestmatch = wifiConfig;
                break; // Take the last (newest) match
            }
        }
        return bestmatch;
    }

    /**
     * 
     * @param wifiConfig
     * @return
     */
    private String toString(WifiConfiguration wifiConfig)
    {
        // Log-only formatting of the identifying fields of one configuration.
        StringBuffer sb = new StringBuffer(500);

        sb.append("ID: ");
        sb.append(wifiConfig.networkId);
        sb.append(" SSID: ");
        sb.append(wifiConfig.SSID);
        sb.append(" BSSID: ");
        sb.append(wifiConfig.BSSID);
        sb.append(" PRIO: ");
        sb.append(wifiConfig.priority);
        sb.append(" STATUS: "); 

        // status is used as an index into Status.strings when it is in range; otherwise the raw
        // number is printed.
        sb.append(wifiConfig.status < WifiConfiguration.Status.strings.length ? WifiConfiguration.Status.strings[wifiConfig.status] : wifiConfig.status);

        return sb.toString();
    }

    private String toString(List<WifiConfiguration> list)
    {
        StringBuffer sb = new StringBuffer(5000);

        // After the count line the entries follow one another with no separator.
        sb.append( "WifiConfigurations count=" + list.size() + "\n");
        
        for (WifiConfiguration wifiConfig : list)
        {
            sb.append(toString(wifiConfig));
        }

        return sb.toString();
    }



    /**
     * Get WifiConfigurations
     * @return
     */
    public List<WifiConfiguration> getConfiguredAccessPt()
    {
        // May return null, for example while Wi-Fi is off; every caller in this class checks for
        // that.
        return mWifiManager.getConfiguredNetworks();
    }

    private boolean setHighestPriority(WiFiNetwork wifiNetwork)
    {
        // Picks one more than the highest priority among configurations that are not DISABLED and
        // have a different SSID, starting from 0. For example, enabled other-SSID 3, disabled 7
        // and same-SSID 5 give 4.
        boolean result = false;
        int priority = 0;
        
        List<WifiConfiguration> netList = mWifiManager.getConfiguredNetworks();
        
        if (netList != null) {
            for (WifiConfiguration wc : netList) {
                if(wc.status != WifiConfiguration.Status.DISABLED && wc.priority >= priority
                        && !wifiNetwork.isSsidSame(wc)) {
                    priority = wc.priority + 1;
                }
            }
        } else {
            // Without a list there is nothing to compare against, and this counts as success.
            return true;
        }
        
        // Only networkId and priority are set on the update object.
        WifiConfiguration wc = new WifiConfiguration();
        wc.networkId = wifiNetwork.mNetworkID;
        wc.priority = priority;
        
        if (mWifiManager.updateNetwork(wc) == -1) {
            Log.e(TAG, String.format("FAILED TO UPDATE NETWORK ID %d TO WITH PRIORITY %d", wc.networkId, wc.priority));
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Set the Wifi configuration's priority to the highest and save the network.
     * @param accessPt
     * @param updatePriorityConfig A reusable configuration that is to be used to build the network update along with the current priority from the accessPt.
     * It will be either saved or thrown away depending on the success of this call.
     * @return Returns true if the save succeeded. False otherwise.
     */
    private boolean setHighestPriorityStateAndSave(WiFiNetwork accessPt, WifiConfiguration updatePriorityConfig)
    {
        // Takes the next value from the priority counter and writes it through updateNetwork and a
        // save. On either failure the old priority is put back on the update object and accessPt
        // is left as it was; on success accessPt.mPriority is set.
        boolean result = false;
        if (isConsideredForHighestPriority(accessPt) == false)
        {
            Log.e(TAG, "Could not set highest priority on state because state is not being considered.");
        }
        else
        {
            // shiftPriorities passes one reused object, so each call starts from the priority the
            // previous call stored on it.
            WifiConfiguration updateConfig = updatePriorityConfig;

            if (updateConfig == null)
            {
                updateConfig = new WifiConfiguration();
            }
            int oldPriority = updateConfig.priority;

            updateConfig.priority = getNextHighestPriority();
            updateConfig.networkId = accessPt.mNetworkID;
            Log.e(TAG, "Got new priority." + String.valueOf(accessPt.mNetworkID));

            if (mWifiManager.updateNetwork(updateConfig) == -1)
            {
                // Restore previous priority

                updateConfig.priority = oldPriority;
                Log.e(TAG, "Could not set highest priority on state because updating the supplicant network failed.");
            }
            else if (!managerSaveConfiguration())
            {
                updateConfig.priority = oldPriority;
                Log.e(TAG, "Could not set highest priority on state because saving config failed.");
            }
            else
            {
                accessPt.mPriority = updateConfig.priority;

                Log.d(TAG, " Set highest priority to " + accessPt.mPriority + " from " + oldPriority);

                result = true;
            }
        }

        return result;
    }

    /**
     * Save WifiConfigurations
     * @return
     */
    private boolean managerSaveConfiguration()
    {
        return mWifiManager.saveConfiguration();
    }

 
    /**
     * 
     * @param accessPt
     * @param disableOthers
     * @return
     */
    private boolean managerEnableAccessPt(WiFiNetwork accessPt, boolean disableOthers)
    {
            Log.d(TAG, "NEtwork Id"+ accessPt.mNetworkID);
        return mWifiManager.enableNetwork(accessPt.mNetworkID, disableOthers);

    }

    /**
     * Return true if the network's priority must be considered when setting priority
     * @param accessPt
     * @return
     */
    private boolean isConsideredForHighestPriority(WiFiNetwork accessPt)
    {
        // Only configured networks with a real id qualify; -1 and -2 mark networks without one.
        return accessPt.mConfigured && accessPt.mNetworkID != -2 && accessPt.mNetworkID != -1;
    }

    /**
     * Next priority handed out by getNextHighestPriority().
     */
    private int mNextHighestPriority;

    /**
     * Finds a priority which is higher than all the other ones.
     * @return The next highest priority.
     */
    private int getNextHighestPriority()
    {
        // The counter starts at 0 as the field default and is post-incremented. Once it exceeds
        // 99999, shiftPriorities resets it and reassigns scanned networks. With three qualifying
        // networks they get 0, 1 and 2, and this call returns 3. The nested calls see values at or
        // below the limit, so they do not shift again.
        if (mNextHighestPriority > HIGHEST_PRIORITY_MAX_VALUE)
        {
            shiftPriorities();
        }

        return mNextHighestPriority++;	
    }

    /**
     * Reassign the priorities of the scanned networks starting from 0.
     */
    private boolean shiftPriorities()
    {
        boolean result = false;

        synchronized (this)
        {
            // Ascending priority order, so the reassigned priorities keep the networks' relative
            // order.
            ArrayList<WiFiNetwork> allAps = getApsSortedByPrioritySync();

            WifiConfiguration updatePriorityConfig = new WifiConfiguration();
            // Reset before the loop so the first network reassigned gets 0.
            mNextHighestPriority = 0;
            for (int i = 0, size = allAps.size(); i < size; i++)
            {
                WiFiNetwork state = allAps.get(i);
                if (!isConsideredForHighestPriority(state))
                {
                    continue;
                }

                if (!setHighestPriorityStateAndSave(state, updatePriorityConfig))
                {
                    Log.e(TAG, "Could not shift priorities because setting the new priority failed.");
                    // Stops at the first failure; networks already reassigned keep their new
                    // values and the counter stays where it reached.
                    return result;
                }
            }

            result = true; // Succeeded all the way!
        }

        return result;
    }


    /**
     * 
     * @return
     */
    private ArrayList<WiFiNetwork> getApsSortedByPrioritySync()
    {
        // A copy, so sorting by priority leaves the order of mApScanList unchanged.
        ArrayList<WiFiNetwork> allAps = new ArrayList<WiFiNetwork>(mApScanList.size());

        allAps.addAll(mApScanList);

        // Sort the list by priority so the highest priority can be mapped.

        Collections.sort(allAps, new Comparator<WiFiNetwork>() {
            @Override
            public int compare(WiFiNetwork object1, WiFiNetwork object2)
            {
                return object1.mPriority - object2.mPriority;
            }
        });

        return allAps;
    }

    /**
     * 
     * @param accessPt
     * @param flags
     * @return
     */
    private WifiConfiguration addConfiguration(WiFiNetwork accessPt, int flags)
    {
        // Fills a new configuration from accessPt and adds it. A -1 id from addNetwork gives null.
        WifiConfiguration config = new WifiConfiguration();

        accessPt.updateWifiConfiguration(config);

        Log.d(TAG, "addConfiguration:Updated Configuration " + config);

        int netId = mWifiManager.addNetwork(config);

        if (netId == -1)
        {
            config = null;
        }
        else
        {
            config.networkId = netId;
            Log.d(TAG, "addConfiguration:Network Id from addNetwork" + String.valueOf(config.networkId) );
            // accessPt keeps the new id and configured flag even when a later enable or save
            // failure makes the method return null.
            accessPt.setNetworkId(netId);
            accessPt.setConfigured(true);

            if ((flags & ADD_CONFIGURATION_ENABLE) != 0)
            {
                // Enable the new network.

                if (!managerEnableAccessPt(accessPt, false))
                {
                    config = null;
                }
            }
            // The save is skipped when enabling has already failed.
            if (config != null && ((flags & ADD_CONFIGURATION_SAVE) != 0))
            {
                // Save the new configuration.

                if (!managerSaveConfiguration())
                {
                    config = null;
                }
            }
            if (config != null)
            {
                Log.d(TAG, "addConfiguration:Returned config " + config);
            }
        }

        return config;
    }

    /**
     * 
     */
    private void resetLastDetailedState()
    {
        // IDLE is not one of the states isConnecting accepts, so it reports false until a new
        // state arrives.
        mLastDetailedState = NetworkInfo.DetailedState.IDLE;
    }

 
    @Override
    public String toString()
    {
        // Combines the last recorded Wi-Fi, detailed and supplicant states with the live
        // connection info.
        return "### WiFiManager" +
        "\nwifiState=" + getHumanReadableWifiState(mLastWifiState) + 
        "\ndetailedState=" + mLastDetailedState.toString() + 
        "\nsupState=" + mLastSupplicantState.toString() + 
        "\n" + mWifiManager.getConnectionInfo().toString() + "\n";
    }

}

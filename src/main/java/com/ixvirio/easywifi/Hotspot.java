package com.ixvirio.easywifi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/* This class is intended to abstract the underlying libdsrc or x-calls */

public class Hotspot {

	/* These defines map to the libdsrc defines */
	public static final int DS_CONNECT_OK_NO_LOGIN = 52;
	/**
	 * Codes 50 to 54 are the ones hotspotLogin treats as a completed login and reflects in
	 * mLoginComplete.
	 */
	public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
	public static final int DS_CONNECT_NOTICE = 54;
	public static final int DS_CONNECT_OK_NOTICE = 51;
	public static final int DS_CONNECT_OK = 50;
	public static final int DS_CONNECT_LOGIN_FAILED = 100;
	public static final int DS_CONNECT_NO_CREDENTIALS = 102;
	public static final int DS_CONNECT_NEED_USERNAME = 103;
	public static final int DS_CONNECT_NEED_PASSWORD = 104;
	public static final int DS_CONNECT_NEED_BOTH = 105;
	public static final int DS_CONNECT_ERROR = 255;
	public static final int DS_CONNECT_REG_COMPLETE = 150;
	public static final int DS_CONNECT_REG_PENDING = 151;
	public static final int DS_CONNECT_REG_UNKNOWN = 153;
	public static final int DS_CONNECT_REG_ERROR = 152;
	public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
	public static final int DS_LOGOUT_OK = 20;

	public static final int DS_ACCOUNT_EXISTS = 0;
	public static final int DS_ACCOUNT_INVALID_PASSWORD = 204;
	public static final int DS_ACCOUNT_DOES_NOT_EXIST = 419;

	public static final String HOTSPOT_DO_NOTHING = "ixvirio.hotspot.HOTSPOT_DO_NOTHING";	
	public static final String HOTSPOT_DO_LOGOUT = "ixvirio.hotspot.HOTSPOT_DO_LOGOUT"; /** Intent to stimulate logout of hotspot */
	public static final String HOTSPOT_UPDATE_UI = "ixvirio.hotspot.HOTSPOT_UPDATE_UI"; /** Intent to update the UI */
	public static final String HOTSPOT_DO_LOGIN = "ixvirio.hotspot.HOTSPOT_DO_LOGIN"; /** Intent stimulate login to hotspot */
	public static final String HOTSPOT_LOGIN_SUCCESSFUL = "ixvirio.hotspot.HOTSPOT_LOGIN_SUCCESSFUL"; /** Intent after successful login of hotspot */
	public static final String HOTSPOT_LOGIN_COMPLETE = "ixvirio.hotspot.HOTSPOT_LOGIN_COMPLETE"; /** Intent after successful login or redirection of hotspot */
	public static final String HOTSPOT_LOGIN_NONE_REQUIRED = "ixvirio.hotspot.HOTSPOT_LOGIN_NONE_REQUIRED"; /** Intent when no login necessary for hotspot */
	public static final String HOTSPOT_LOGIN_STATUS = "HOTSPOT_LOGIN_STATUS";

	// Enable easywifi network
	public static boolean mEasywifiEnabled = false;

	// Enable auto connect to easywifi network
	public static boolean mAutoConnectEnabled = true;

	// If true, report location of device to Ixvirio
	public static boolean mReportLocationEnabled = false;

	// Enable the extended network (Those that require the Phone)
	public static boolean mExtendedEnabled = false;

	// Enable the community message
	public static boolean mCommunityMessageEnabled = false;

	// true when a login has succeeeded. false otherwise.
	public static boolean mLoginComplete = false;

	// true if a login is currently happening
	public static boolean mLoginInProgress = false;

	// mSyncObj to sync Hotspot-related native calls
	public static Object mSyncObj = new Object();

	public static boolean mShowMapDialog = false;

	/* Used for logging */
	private final static String TAG = "OM.Hotspot";

	/* Used to track the initial Ixvirio setup */
	private static boolean nativeInitDone = false;

	/* This is the Ixvirio domain used to store data in the app's file area */
	public static final String HOTSPOT_SERVER_DOMAIN = "ixvirio";

	/* This is true if the Ixvirio library is loaded */
	private static boolean mLibraryLoaded = false;

	static{
		// nativeHotspotLog runs before mLibraryLoaded is set. If that symbol cannot be linked, the
		// UnsatisfiedLinkError is caught as well and the flag stays false.
		try {
			System.loadLibrary ("ixvirio-jni");
			nativeHotspotLog("Ixvirio loaded successfully");
			mLibraryLoaded = true;
			Log.i(TAG, "IxviRio library loaded successfully");
		} catch (UnsatisfiedLinkError ex) {
			Log.e(TAG, "Unable to load IxviRio library - DS hotspots will not be supported");
			mLibraryLoaded = false;
		}
	}

	/**
	 * A native method that is implemented by the 'Ixvirio' native library,
	 * which is packaged with this application.
	 */
	public native String  stringFromJNI();

	/**
	 * Startup ixvirio, should be called once before any further calls to ixvirio
	 */
	public native void nativeHotspotInit(String license, String dataPath);

	/**
	 * Log a message in the ixvirio log
	 */
	public static native void nativeHotspotLog(String msg);

	/**
	 * Log a message if DSUnsatisfiedLinkError was encountered
	 */
	public static native String nativeUnsatisfiedLinkError();

	/**
	 * Enable the easywifi network
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotEasywifiNetworkEnable();

	/**
	 * Disable the easywifi network
	 * @return True if successful
	 */
	public native boolean nativeHotspotEasywifiNetworkDisable();

	/**
	 * This is the current setting of the easywifi network
	 * @return True if currently easywifi is enabled
	 */
	public native boolean nativeHotspotEasywifiNetworkIsEnabled();

	/**
	 * Enable auto connect to the easywifi network
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotAutoConnectEnable();

	/**
	 * Disable auto connect to the easywifi network
	 * @return True if successful
	 */
	public native boolean nativeHotspotAutoConnectDisable();

	/**
	 * This is the current setting of auto connect
	 * @return True if currently auto connect is enabled
	 */
	public native boolean nativeHotspotAutoConnectIsEnabled();

	/**
	 * Enable the Extended Networks
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotExtendedNetworkEnable();

	/**
	 * Disable the Extended Networks
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotExtendedNetworkDisable();

	/**
	 * Is the Extended networks enabled
	 * @return True if enabled, false otherwise
	 */
	public native boolean nativeHotspotExtendedNetworkIsEnabled();

	/**
	 * Enable the Community Networks - used to alert user of community service
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotCommunityMessageEnable();

	/**
	 * Disable the Community Networks - used to alert user of community service
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotCommunityMessageDisable();

	/**
	 * Is the Community Networks enabled - used to alert user of community service
	 * @return True if enabled, false otherwise
	 */
	public native boolean nativeHotspotCommunityMessageIsEnabled();

	/**
	 * Enable the Location Reporting 
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotReportLocationEnable();

	/**
	 * Disable the Location Reporting 
	 * @return True if successful, false otherwise
	 */
	public native boolean nativeHotspotReportLocationDisable();

	/**
	 * Is Location Reporting  enabled
	 * @return True if enabled, false otherwise
	 */
	public native boolean nativeHotspotReportLocationIsEnabled();

	/**
	 * Test the network
	 */
	public native boolean nativeHotspotTestNetwork();

	/**
	 * Report the current location
	 */
	public native void nativeHotspotLocationUpdate(double lat, double lon, double alt, float acc,
			String ssids, String current_ssid, String current_bssid);

	/**
	 * Login to hotspot
	 * @param ssid
	 * @param bssid
	 * @return login completion code
	 */
    public native int nativeHotspotLogin(String ssid, String bssid);

	/**
	 * Logout from hotspot
	 * @return logout completion code
	 */
	public native int nativeHotspotLogout();

	public native String nativeHotspotRegUrl();

	/**
	 * Is registration complete on the device
	 * @return true if complete, false otherwise
	 */
	public native boolean nativeHotspotRegistrationIsComplete();
	
	/**
	 * Check in credentials are valid
	 */
	public native int nativeHotspotAccountExists(String email,String password);

	/**
	 * @return true if success, false otherwise.
	 */
	public native boolean nativeHotspotAccountAddDevice();

	/**
	 * @return true if success, false otherwise.
	 */
	public native boolean nativeHotspotAccountCreate(String email, String password, boolean opt, boolean use_free_networks, 
			boolean use_email_only_networks, boolean collect_location_data,	boolean new_service_announce, boolean active);

	/**
	 * @return true if success, false otherwise.
	 */
	public native boolean nativeHotspotAccountEdit(int opt, int use_free_networks,
			int use_email_only_networks, int collect_location_data,
			int new_service_announce, int active);
	
	/**
	 * If the MAP UI is broken
	 * @return true if broken, false otherwise
	 */
	public native boolean nativeHotspotMapIsBroken();
	
	/**
	 * Check if this device can log out
	 */
	public native boolean nativeHotspotCanLogout();

	/**
	 * Get the hotspot message
	 */
	public native String nativeHotspotHotspotMessage();

	/**
	 * Get the Lat and Lon accuracy value, only do locations that are within this. 
	 */
	public native int nativeHotspotGetGpsMinAccuracy();

	/**
	 * Get the UUID
	 */
	public native String nativeHotspotUuid();
	
	/**
	 * Get the SIG
	 */
	public native String nativeHotspotGetSig();	

	/**
	 * Get the User Agent string
	 */
	public native String nativeHotspotGetUserAgent();	
	
	/**
	 * Get the version string
	 * @return null on error, else string
	 */
	public native String nativeHotspotVersion();
	
	/**
	 * Used to manage the credentials for the Hotspot account
	 */

	public native boolean nativeHotspotCredentialAdd(int index, String username, String password);
	public native boolean nativeHotspotCredentialDelete(int index);
	public native boolean nativeHotspotCredentialEdit(int index, String username, String password);

	/**
	 * Set the unique Device Id
	 */
	public native void nativeHotspotSetDeviceId(String deviceId);
	
	/**
	 * Native setup runs at most once per process, because nativeInitDone is static. Later
	 * instances skip it, and so do their context and license arguments. If the library is not
	 * loaded, nothing is initialized and the static flags keep their defaults.
	 */
	public Hotspot(Context context, String hotspot_license) {
		if (!libraryLoaded()) 
			Log.e(TAG,"aborting Hotspot constructor");
		else if (!nativeInitDone)
		{
			// The flag is set before any setup step, so a second construction never retries, even
			// if the first one threw part way through.
			nativeInitDone = true;

			// Read wifi info
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// The device ID is only set when Wi-Fi is on at construction time, and it is set
			// before nativeHotspotInit. With Wi-Fi off, no ID is set and nothing is logged.
			if (wm.isWifiEnabled()) {
				WifiInfo wifiinfo = wm.getConnectionInfo();
				if (wifiinfo != null && wifiinfo.getMacAddress() != null) {                    
					hotspotSetDeviceId(wifiinfo.getMacAddress());
				} else {
					hotspotLog("Hotspot","Failed to set device ID");
				}
			}
			// This resolves to a file named "ixvirio" inside the app's private files
			// directory, and nativeHotspotInit receives it as its data path.
			String strdir = context.getFileStreamPath(HOTSPOT_SERVER_DOMAIN).toString();
			// Init with the internal data area
			nativeHotspotInit(hotspot_license,strdir);

			// When the easywifi network is enabled, report-location is forced to true, whatever
			// the native report-location setting says.
			mEasywifiEnabled = hotspotEasywifiNetworkIsEnabled();
			if (mEasywifiEnabled)
				mReportLocationEnabled = true;
			else
				mReportLocationEnabled = hotspotReportLocationIsEnabled();
			mAutoConnectEnabled = hotspotAutoConnectIsEnabled();
			mExtendedEnabled = hotspotExtendedNetworkIsEnabled();
			mCommunityMessageEnabled = hotspotCommunityMessageIsEnabled();
		}
	}

	/**
	 * Login to Hotspot with the given ssid and bssid, holding mSyncObj during the native call
	 * @param ssid
	 * @param bssid
	 * @return login completion code
	 */
	public int hotspotLogin(String ssid, String bssid)
	{
		int ret = Hotspot.DS_CONNECT_ERROR;

		mLoginComplete = false;
		mLoginInProgress = true;
		// The native login blocks until it finishes, and mSyncObj is held for the whole call, so
		// every other wrapper that locks mSyncObj waits until the login returns. mLoginInProgress
		// is set before the lock is taken, so it also reads true while this thread is still
		// waiting for the lock.
		synchronized (mSyncObj) {
			ret = nativeHotspotLogin(ssid, bssid);
		}
		mLoginInProgress = false;
		/* Successful Ixvirio login is really a little more mushy, end successes with the following: */
		mLoginComplete = ((ret == Hotspot.DS_CONNECT_OK) || (ret == Hotspot.DS_CONNECT_OK_NOTICE) || (ret == Hotspot.DS_CONNECT_NOTICE) || 
				(ret == Hotspot.DS_CONNECT_OK_NO_LOGIN)  || (ret == Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE));


		return ret;
	}

	/**
	 * BSSID's used in Ixvirio have ':' stripped out
	 * some of these are already stripped, most are not.
	 * @param bssid
	 * @return the bssid without ':', or "" if bssid is null
	 */
	public static String stripBssid(String bssid) {	
		// Only ':' is removed, for example "00:1a:2b:3c:4d:5e" becomes "001a2b3c4d5e". An already
		// stripped value comes back unchanged, and null gives "".
		String stripped_bssid = "";
		if (bssid == null) return stripped_bssid;
		for (int i = 0; i < bssid.length(); i++) {
			if (bssid.charAt(i) != ':') {
				stripped_bssid = stripped_bssid + bssid.charAt(i);
			}
		}
		return stripped_bssid;
	}

	/**
	 * Login to Hotspot
	 *	 if the connection info or ssid isn't available, return error code
	 *	 else do the login call natively, holding mSyncObj
	 * @param wifiManager
	 * @return login completion code or an error contstant if there's an error here
	 */
	public int hotspotLogin(WifiManager wifiManager)
	{
		// Returns DS_CONNECT_ERROR without touching mLoginComplete or mLoginInProgress when there
		// is no connection info or no SSID. A null BSSID does not stop the login; it is stripped
		// to "" and passed on.
		int ret = Hotspot.DS_CONNECT_ERROR;
		// get bssid and ssid
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			hotspotLog("HotspotAPI", "hotspotLogin: getConnectionInfo returned null");
			return ret;
		}
		String bssid = wifiInfo.getBSSID();
		String ssid = wifiInfo.getSSID();
		// Hotspot MAC addresses are stored without colons
		String stripped_bssid = stripBssid(bssid);				

		if (ssid == null) {
			hotspotLog("HotspotAPI", "hotspotLogin: getSSID() returned null");
			return ret;
		}
		hotspotLog("HotspotAPI", "Calling nativeHotspotLogin("+ssid+", "+stripped_bssid+")");
		mLoginComplete = false;
		mLoginInProgress = true;
		synchronized (mSyncObj) {
			ret = nativeHotspotLogin(ssid, stripped_bssid);
		}
		mLoginInProgress = false;
		/* Successful Ixvirio login is really a little more mushy, end successes with the following: */
		mLoginComplete = ((ret == Hotspot.DS_CONNECT_OK) || (ret == Hotspot.DS_CONNECT_OK_NOTICE) || (ret == Hotspot.DS_CONNECT_NOTICE) || 
				(ret == Hotspot.DS_CONNECT_OK_NO_LOGIN)  || (ret == Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE));

		hotspotLog("HotspotAPI", "nativeHotspotLogin status = "+ret);

		return ret;
	}
	/**
	 * Overload hotspotLogin to accept ssid as parameter
	 * @param wifiManager
	 * @param ssid
	 * @return login completion code
	 */
	public int hotspotLogin(WifiManager wifiManager, String ssid)
	{
		int ret = 0;

		/* get bssid */
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			hotspotLog("HotspotAPI", "hotspotLogin: getConnectionInfo returned null");
			return Hotspot.DS_CONNECT_ERROR;
		}
		// Only the BSSID comes from the current connection; the SSID is whatever the caller passed
		// in.
		String bssid = wifiInfo.getBSSID();		
		// Hotspot MAC addresses are stored without colons
		String stripped_bssid = stripBssid(bssid);		

		hotspotLog("HotspotAPI","Calling nativeHotspotLogin("+ssid+", "+stripped_bssid+")");
		/* nativeHotspotLogin is synchronous (NON-ASYNC) */
		mLoginComplete = false;
		mLoginInProgress = true;
		synchronized (mSyncObj) {
			ret = nativeHotspotLogin(ssid, stripped_bssid);
		}
		mLoginInProgress = false;
		/* Successful Ixvirio login is really a little more mushy, end successes with the following: */
		mLoginComplete = ((ret == Hotspot.DS_CONNECT_OK) || (ret == Hotspot.DS_CONNECT_OK_NOTICE) || (ret == Hotspot.DS_CONNECT_NOTICE) || 
				(ret == Hotspot.DS_CONNECT_OK_NO_LOGIN)  || (ret == Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE));

		hotspotLog("HotspotAPI","nativeHotspotLogin ret = "+ret);

		return ret;
	}

	/**
	 * Logout of Hotspot, holding mSyncObj
	 * @return logout completion code
	 */
	public int hotspotLogout()
	{
		// Logout clears mLoginComplete but leaves mLoginInProgress alone. The native code is
		// returned unchanged; DS_LOGOUT_OK is the logout code defined above.
		synchronized (mSyncObj) {
			mLoginComplete = false;
			return nativeHotspotLogout();
		}
	}

	/**
	 * This calls into native without holding mSyncObj, unlike most wrappers here;
	 * hotspotGetUserAgent and hotspotGetGpsMinAccuracy are the same.
	 */
	public boolean hotspotCanLogout()
	{
		return nativeHotspotCanLogout();
	}

	public String hotspotUuid() {
		synchronized (mSyncObj) {
			return nativeHotspotUuid();
		}
	}

	public String hotspotHotspotMessage()
	{
		String ret;
		synchronized (mSyncObj) {
			ret = nativeHotspotHotspotMessage();
		}
		return ret;
	}

	/**
	 * @return the versionName of the com.ixvirio.easywifi package, or null
	 */
	public String hotspotVersion(Context c)
	{
		// This reports the versionName of the installed package, not nativeHotspotVersion. It
		// returns null when there is no PackageManager or the package lookup throws, because any
		// exception is swallowed.
		String ret = null;

		PackageManager pm = c.getPackageManager();	
		if (pm != null)
		{
			PackageInfo pi = null;
			try { pi = pm.getPackageInfo("com.ixvirio.easywifi",0); } catch (Exception e) {};
			if (pi != null)
			{
				ret = pi.versionName;
			}
		}


		return ret;
	}

	public String hotspotRegUrl()
	{
		String ret;
		synchronized (mSyncObj) {
			ret = nativeHotspotRegUrl();
		}
		return ret;
	}
	
	public boolean hotspotRegistrationIsComplete()
	{
		synchronized (mSyncObj) {
			return nativeHotspotRegistrationIsComplete();
		}
	}
    	
	public String hotspotGetSig()
	{
		String ret;
		synchronized (mSyncObj) {
			ret = nativeHotspotGetSig();
		}
		return ret;
	}
	
	public String hotspotGetUserAgent()
	{
		return nativeHotspotGetUserAgent();
	}

	/**
	 * These toggles do not update the static m...Enabled fields, which are read from native only
	 * in the constructor. A caller that relies on those fields must update the matching one
	 * itself.
	 */
	public boolean hotspotEasywifiNetworkEnable() {
		synchronized (mSyncObj) {
			return nativeHotspotEasywifiNetworkEnable();
		}
	}
	
	public boolean hotspotEasywifiNetworkDisable() {
		synchronized (mSyncObj) {
			return nativeHotspotEasywifiNetworkDisable();
		}
	}
	
	public boolean hotspotEasywifiNetworkIsEnabled() {
		synchronized (mSyncObj) {
			return nativeHotspotEasywifiNetworkIsEnabled();
		}
	}

	public boolean hotspotAutoConnectEnable() {
		synchronized (mSyncObj) {
			return nativeHotspotAutoConnectEnable();
		}
	}
	
	public boolean hotspotAutoConnectDisable() {
		synchronized (mSyncObj) {
			return nativeHotspotAutoConnectDisable();
		}
	}
	
	public boolean hotspotAutoConnectIsEnabled() {
		synchronized (mSyncObj) {
			return nativeHotspotAutoConnectIsEnabled();
		}
	}
	
	public boolean hotspotExtendedNetworkEnable() {
		synchronized (mSyncObj) {
			return nativeHotspotExtendedNetworkEnable();
		}
	}
	
	public boolean hotspotExtendedNetworkDisable() {
		synchronized (mSyncObj) {
			return nativeHotspotExtendedNetworkDisable();
		}
	}
	
	public boolean hotspotExtendedNetworkIsEnabled() {
		synchronized (mSyncObj) {
			return nativeHotspotExtendedNetworkIsEnabled();
		}
	}

	public boolean hotspotCommunityMessageEnable() {
		synchronized (mSyncObj) {
			return nativeHotspotCommunityMessageEnable();
		}
	}
	
	public boolean hotspotCommunityMessageDisable() {
		synchronized (mSyncObj) {
			return nativeHotspotCommunityMessageDisable();
		}
	}
	
	public boolean hotspotCommunityMessageIsEnabled() {
		synchronized (mSyncObj) {
			return nativeHotspotCommunityMessageIsEnabled();
		}
	}
	
	public boolean hotspotReportLocationEnable() {
		synchronized (mSyncObj) {
			return nativeHotspotReportLocationEnable();
		}
	}
	
	public boolean hotspotReportLocationDisable() {
		synchronized (mSyncObj) {
			return nativeHotspotReportLocationDisable();
		}
	}
	
	public boolean hotspotReportLocationIsEnabled() {
		synchronized (mSyncObj) {
			return nativeHotspotReportLocationIsEnabled();
		}
	}

	public void hotspotLocationUpdate(double lat, double lon, double alt, float acc,
			String ssids, String current_ssid, String current_bssid) {
		synchronized (mSyncObj) {
			nativeHotspotLocationUpdate(lat, lon, alt, acc, ssids, current_ssid, current_bssid);
		}
	}

	public int hotspotAccountExists(String username,String password) {
		synchronized (mSyncObj) {
			return nativeHotspotAccountExists(username,password);
		}
	}
	
	public boolean hotspotAccountAddDevice() {
		synchronized (mSyncObj) {
			return nativeHotspotAccountAddDevice();
		}
	}
	
	public boolean hotspotAccountCreate(String email, String password, boolean opt, boolean use_free_networks, 
	        boolean use_email_only_networks, boolean collect_location_data,	boolean new_service_announce, boolean active) {
		synchronized (mSyncObj) {
			return nativeHotspotAccountCreate(email, password, opt, use_free_networks, 
					use_email_only_networks, collect_location_data, new_service_announce, active);
		}
	}
	
	/**
	 * These flags are ints here, while hotspotAccountCreate takes booleans; both are passed
	 * through to native unchanged.
	 */
	public boolean hotspotAccountEdit(int opt, int use_free_networks,
			int use_email_only_networks, int collect_location_data,
			int new_service_announce, int active) {
		synchronized (mSyncObj) {
			return nativeHotspotAccountEdit(opt, use_free_networks,
					use_email_only_networks, collect_location_data,
					new_service_announce, active);
		}
	}
	
	public boolean hotspotTestNetwork() {
		synchronized (mSyncObj) {
			return nativeHotspotTestNetwork();
		}
	}
	
	public boolean hotspotMapIsBroken() {
		synchronized (mSyncObj) {
			return nativeHotspotMapIsBroken();
		}
	}
	
	/**
	 * Log to logcat and to the ixvirio log, tagged with the current time
	 */
	public static synchronized void hotspotLog(String label, String msg) {
		long theTime = System.currentTimeMillis();
		Log.e(label + "@" + theTime,msg);
		nativeHotspotLog(label + "[" + theTime + "]" + msg);
	}
	
	/**
	 * return gps minimum value 
	 */
	public int hotspotGetGpsMinAccuracy() {
		return nativeHotspotGetGpsMinAccuracy();
	}
	
	public boolean hotspotCredentialAdd(int index, String username, String password) {
		synchronized (mSyncObj) {
			return nativeHotspotCredentialAdd(index, username,password);
		}
	}
	
	public boolean hotspotCredentialDelete(int index) {
		synchronized (mSyncObj) {
			return nativeHotspotCredentialDelete(index);
		}
	}
	
	public boolean hotspotCredentialEdit(int index, String username, String password) {
		synchronized (mSyncObj) {
			return nativeHotspotCredentialEdit(index, username, password);
		}
	}

	public void hotspotSetDeviceId(String deviceId) {
		synchronized (mSyncObj) {
			// This logs while holding mSyncObj, so the lock order here is mSyncObj, then
			// Hotspot.class. Code that holds Hotspot.class must not then try to take mSyncObj.
			hotspotLog("Hotspot","Device id = "+deviceId);
			nativeHotspotSetDeviceId(deviceId);
		}
	}
	
	/**
	 * @return the mLibraryLoaded
	 */
	public static boolean libraryLoaded() {
		// When this is false, calling any native method throws UnsatisfiedLinkError, and the
		// constructor skips native setup entirely.
		return mLibraryLoaded;
	}
}

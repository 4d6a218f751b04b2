/*
 * Keeps general application state in the default SharedPreferences and exposes it through one
 * shared instance. getInstance builds the instance on first use, detecting Wi-Fi-only hardware and
 * the API level, then loads the simulation, activation, config-update and data-version values into
 * fields. The matching setters update both the field and the stored value with commit. Other
 * values, such as timestamps, the GUID, the base version and usage-cap warning flags, are read
 * from preferences on every call. Simulation flags can only add a Wi-Fi-only or pre-Froyo
 * condition, never remove a detected one.
 */
package lk.dialog.wifi.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

public class ApplicationPrefs {
	/**
	 *  This is a SINGLETON class handling general application preferences/data.
	 */

	private static final String TAG = "OM.ApplicationPrefs";

	// Activation states, as Constants names them
	public static final int ACTIVATED_NONE = Constants.NOT_ACTIVATED;
	public static final int ACTIVATED_DEFAULT = Constants.ACTIVATED_DEFAULT;
	public static final int ACTIVATED_COMPLETE = Constants.ACTIVATED_COMPLETE;

	// Preferences
	private static final String SIMULATE_WIFI_ONLY = "SimulateWifiOnly";
	private static final String SIMULATE_ECLAIR = "SimulateEclair";
	private static final String GUID = "GUID";
	private static final String APP_DATA_VERSION_CODE = "app_data_version";
	private static final String ACTIVATED_STATE = "activated_state";
	private static final String CLIENT_ACTIVATED = "client_activated";
	private static final String CONFIG_UPDATED = "config_updated";
	private static final String CLIENT_BASE_VERSION = "client_base_version";
	public static final String LAST_UPDATE = "lastupdate";
	private static final String LAST_BUNDLE_EXTRACTED = "last_bundle_extracted";
	private static final String LAST_DB_MAINTENANCE_TS = "last_db_maintenance_ts";

	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Set once in the constructor from the device; simulation flags live in separate fields, so
	 * these detected values are never overwritten.
	 */
	private boolean isPreFroyo;
	private boolean isWifiOnly;
	private boolean mSimulateWifiOnly;
	private boolean mSimulateEclair;
	private boolean mIsClientActive;
	private boolean mIsConfigUpdated;
	private int mAppDataVersion;
	private int mAppActivatedState;

	private static ApplicationPrefs mInstance; // SINGLETON instance
	private Context ctx;

	private ApplicationPrefs(Context ctx){
		this.ctx = ctx;
		// ctx must be assigned first because checkTelephonyState uses it to reach the telephony
		// service.
		checkTelephonyState();
		checkAndroidVersion();
	}

	/**
	 * The first call creates and caches the instance with the given Context; later calls return it
	 * and ignore their argument. The fields below are read from preferences only at this point, so
	 * values stored by other means afterwards are not seen through the cached getters.
	 */
	public static ApplicationPrefs getInstance(Context ctx){
		if (mInstance != null){
			return mInstance;
		} else {
			mInstance = new ApplicationPrefs(ctx);
			mInstance.mSimulateEclair = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(SIMULATE_ECLAIR, false);
			mInstance.mSimulateWifiOnly = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(SIMULATE_WIFI_ONLY, false);
			mInstance.mIsClientActive = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(CLIENT_ACTIVATED, false);
			mInstance.mIsConfigUpdated = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(CONFIG_UPDATED, false);
			mInstance.mAppDataVersion = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(APP_DATA_VERSION_CODE, 0);
			mInstance.mAppActivatedState = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(ACTIVATED_STATE, 0);
			return mInstance;
		}
	}

	/**
	 * The very first call (stored time 0) records the current time and returns false. After that
	 * it returns true once more than 24 hours (86,400,000 ms) have passed; for example, a stored
	 * time 25 hours ago gives true. It never updates the stored time itself, so it keeps returning
	 * true until setLastDbMaintenanceTs is called. A negative stored time always gives false.
	 */
	public boolean isDbMaintenanceRequired(){
		boolean isDue = false;
		long lasttime = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(LAST_DB_MAINTENANCE_TS, 0L);
		// Perform a once only initialization
		if (lasttime == 0l){
			setLastDbMaintenanceTs();
		} else {
			// After initialization, perform a check ...
			if (lasttime > 0l){
				long delta = System.currentTimeMillis() - lasttime;
				if (delta > (1000 * 60 * 60 * 24)) // 24 hours
					isDue = true;
			}
		}
		return isDue;
	}

	/**
	 * Stores the current time as the last db maintenance time
	 */
	public void setLastDbMaintenanceTs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(LAST_DB_MAINTENANCE_TS, System.currentTimeMillis());
		ed.commit();
	}
	
	public String getLastBundleExtracted() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(LAST_BUNDLE_EXTRACTED, "");
	}
	
	public void setLastBundleExtracted(String bundleInfo) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(LAST_BUNDLE_EXTRACTED, bundleInfo);
		ed.commit();
		Log.i(TAG, "setLastBundleExtracted: " + bundleInfo);
	}
	
	/**
	 *  Records whether the API level is below 8 (Froyo)
	 */
	private void checkAndroidVersion(){
		if (Build.VERSION.SDK_INT < 8)
			isPreFroyo = true;
		else
			isPreFroyo = false;
	}

	/**
	 * Wi-Fi-only needs all three conditions: unknown network type, no device id and no phone type.
	 * Any one present, such as a device id, marks the device as having telephony.
	 */
	private void checkTelephonyState(){
		TelephonyManager tMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = tMgr.getNetworkType();
		int phoneType = tMgr.getPhoneType();
		String deviceId = tMgr.getDeviceId();
		Log.i(TAG, String.format("networkType=%d phoneType=%d deviceId=%s", networkType, phoneType, deviceId));
		isWifiOnly = (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN &&
				StringUtil.isNullOrEmpty(deviceId) &&
				phoneType == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns true when the device was detected as Wi-Fi-only; otherwise the stored simulation
	 * flag decides, so simulate(true, ...) makes a phone report Wi-Fi-only.
	 */
	public boolean isWiFiOnly(){
		// Honour simulation flag if set
		if (isWifiOnly){ // Never allow simulation to set to false
			return isWifiOnly;
		} else {
			return mSimulateWifiOnly;
		}
	}

	public boolean isDualMode(){
		return !isWiFiOnly();
	}

	/**
	 *  Return true if API level is less than 2.2 or if simulating Eclair
	 */
	public boolean isPreFroyo(){
		if (isPreFroyo){
			return isPreFroyo;
		} else {
			return mSimulateEclair;
		}
	}

	/**
	 * Stores both flags in memory and in preferences, so they survive a restart and are reloaded
	 * by getInstance.
	 */
	public void simulate(boolean isWifiOnly, boolean isEclair){
		mSimulateWifiOnly = isWifiOnly;
		mSimulateEclair = isEclair;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(SIMULATE_WIFI_ONLY, isWifiOnly);
		ed.putBoolean(SIMULATE_ECLAIR, isEclair);
		ed.commit();
	}
	
	public void setConfigUpdated(boolean isUpdate) {
		mIsConfigUpdated = isUpdate;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(CONFIG_UPDATED, isUpdate);
		ed.commit();
	}
	
	public boolean isConfigUpdated() {
		return mIsConfigUpdated;
	}
	
	@Deprecated
	public void setClientActivated(boolean isActive){
		mIsClientActive = isActive;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(CLIENT_ACTIVATED, isActive);
		ed.commit();
	}

	public boolean isClientActivated(){
		return mIsClientActive;
	}

	@Deprecated
	public void setAppDataVersionCode(int versionCode){
		mAppDataVersion = versionCode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(APP_DATA_VERSION_CODE, versionCode);
		ed.commit();
	}

	@Deprecated
	public int getAppDataVersionCode(){
		return mAppDataVersion;
	}

	public void setActivatedState(int state){
		Log.i(TAG, "setActivatedState=" + getAppActivatedStateString(state));
		mAppActivatedState = state; 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(ACTIVATED_STATE, state);
		ed.commit();
	}

	public int getAppActivatedState(){
		return mAppActivatedState;
	}

	/**
	 * Maps a state to its name by array position: 0, 1 and 2 give the three names, so 1 gives
	 * ACTIVATED_DEFAULT. Negative values, or values of 3 or more, give "?".
	 */
	public static String getAppActivatedStateString(int state){
		String[] s = {
				"NOT_ACTIVATED",
				"ACTIVATED_DEFAULT",
				"ACTIVATED_COMPLETE"
		};
		if (state >= 0 && state < s.length){
			return s[state];
		} else {
			return "?";
		}
	}

	/**
	 * Generated on the first call and persisted, so later calls return the same value. After
	 * clearPrefs removes it, the next call generates a new one.
	 */
	public String getGuid(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String guid = prefs.getString(GUID, null);
		if (guid == null){
			// First time, generate random value
			guid = UUID.randomUUID().toString();
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(GUID, guid);
			ed.commit();
		}			
		return guid;
	}

	/**
	 *  Default bundle flag from the app resources
	 */
	public boolean isDefaultBundle(){
		return ctx.getResources().getBoolean(R.bool.default_bundle);
	}
	
	/**
	 * Removes every stored preference, including the GUID, timestamps and warning flags. The
	 * in-memory fields loaded by getInstance keep their values.
	 */
	public void clearPrefs(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();
		ed.commit();
	}

	public void setClientBaseVersion(int baseVersion){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(CLIENT_BASE_VERSION, baseVersion);
		ed.commit();
	}

	public int getClientBaseVersion(){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(CLIENT_BASE_VERSION, 0);
	}
	
	public long getLastUpdate(){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(LAST_UPDATE, 0); 
	}
	
	public void setLastUpdate(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(LAST_UPDATE, System.currentTimeMillis());
		ed.commit();
	}
	
	/**
	 * Returns an empty string when no update time is stored (value 0). Otherwise it formats the
	 * stored milliseconds with DATE_FORMAT in GMT, so the text does not depend on the device time
	 * zone.
	 */
	public String getLastProfileUpdate(){
		String profileUpdate = "";
		// Check if never updated
		if (getLastUpdate() == 0l) {
			profileUpdate = "";
		} else {
			// get last update date/time
			Date updateDateTime = new Date(getLastUpdate());
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			updateDateTime.toGMTString();
			profileUpdate = dateFormat.format(updateDateTime);
		}
		return profileUpdate;
	}

	/**
	 * Calling this can create and store a GUID as a side effect of getGuid.
	 */
	@Override
	public String toString() {
		return String.format("### ApplicationPrefs\n" +
				"ActivatedState=%s Guid=%s DefaultBundle=%s\n",
				getAppActivatedStateString(getAppActivatedState()), getGuid(), isDefaultBundle());
	}

	public boolean getWarned(int threshold){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getWarnedKey(threshold), false);
	}

	public void setWarned(int threshold, boolean isWarned){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor ed = prefs.edit();
		String key = getWarnedKey(threshold);
		ed.putBoolean(key, isWarned);
		ed.commit();
	}

	/**
	 * Gives each threshold its own boolean key, so 80 gives UsageCapWarned80. Warnings for
	 * different thresholds are tracked independently and default to false.
	 */
	private String getWarnedKey(int threshold){
		return String.format("UsageCapWarned%d", threshold);
	}
}

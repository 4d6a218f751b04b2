/*
 * Wraps the app's default SharedPreferences as one shared instance that stores login credentials,
 * usage limits, debug flags and a dialer ID. Getters for prefix, username, password and domain
 * first ask Config's accounts settings, which can force default values or clear stored ones that
 * are no longer allowed. The password is stored encrypted with SharedKeyCrypto, and its key is
 * kept Base16-encoded with two bytes swapped. When no dialer ID is stored, getClientID can start
 * an HTTP POST whose reply arrives in httpInterfaceCallback, which saves the ID and broadcasts an
 * intent. getInstance must get a non-null Context before any other member is used.
 */
package lk.dialog.wifi.Data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import lk.dialog.wifi.Http.HttpCallBack;
import lk.dialog.wifi.Http.HttpClientManager;
import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.Util.Base16;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.SharedKeyCrypto;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Util.Usid;

public class UserPref implements HttpCallBack {

	// User Preference Keys
	public static final String CONNECTED_SSID = "ConnectedSSID";
	public static final String CONNECTED_TIME = "Connecttime";

	public static final String REPORT_INTERVAL = "report_interval";
    public static final String LAST_UPDATE = "lastupdate";
    public static final String INTERNET_DETECTION = "internet_detection";

	public static final String PREFIX = "prefix";
	public static final String USER_NAME = "username";
	/**
	 * Holds the encrypted password; the plain USER_PWD entry is written only when encryption
	 * fails.
	 */
	private static final String ENC_USER_PWD = "counterValue";
	private static final String ENCRYPTION_KEY = "hashValue";
	public static final String USER_PWD = "passwd";
	public static final String USER_DOMAIN = "domain";

	private static final String DEBUG = "debugging";
	public static final String AUTO_CONNECT = "auto_connect";
	private static final String LOG_LEVEL = "log_level";
	public static final String SAVE_PWD = "savepwd";
	public static final String APPLICATION_VERSION = "app_version";
	public static final String PROFILE = "profile_id";
	private static final String TEST_PROFILE = "test_profile";
	private static final String USING_WIFI_A = "using wifi_a.db";

	// MDS usage limit
	public static final String MDS_USAGE_LIMIT = "mds_usage_limit";
	public static final String MDS_USAGE_UNIT = "mds_usage_unit";
	public static final String MDS_USAGE_WARNING = "mds_usage_warning";
	public static final String USAGE_START_DATE = "usage_start_date";

	//Profile id and Pin
	public static final String PIN = "pin";

	// Dialer ID specific variables
	public static final String CLIENT_ID_TIME_STAMP = "timestamp";
	public static final String DIALER_ID = "dialerId";
	public static final String DIALER_COUNTER = "dialerCounter";
	/**
	 * Stored value meaning no dialer ID has been retrieved yet; getClientID treats it as absent.
	 */
	public static final String DEFAULT_DIALER_ID = "00000";

	/**
	 * String sentinel written to mark the client ID timestamp as reset, since getString cannot
	 * store null here.
	 */
	private static final String NULL = "null";
	
	/**
	 * Static, so every caller shares one preferences handle and one context, both set through
	 * getInstance.
	 */
	private static SharedPreferences mPrefs;
	private static Context mContext;

	private static UserPref mInstance;
	private HttpClientManager mHttpMgr;

	/**
	 * Blocks a second dialer ID request while one is in flight; the HTTP callback clears it on
	 * every outcome.
	 */
	private boolean mGettingClientID = false;

	private boolean mDebug;
    private boolean mTest;
	private static final String TAG = "OM.UserPref";

	/**
	 * Reads mContext, so it runs only from getInstance after the context is set; AUTO_CONNECT is
	 * seeded false just once, when the key is missing.
	 */
	private UserPref() {

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// debug set - read from pref (default: false)
		mDebug = mPrefs.getBoolean(DEBUG, false);

		// test profile set - read from pref (default: false)
		mTest = mPrefs.getBoolean(TEST_PROFILE, false);

		if (!mPrefs.contains(AUTO_CONNECT)) {
			Editor ed = mPrefs.edit();
			ed.putBoolean(AUTO_CONNECT, false);
			ed.commit();
		}
	}

	/**
	 * Overwrites the shared context on every call, even with null; returns null only if no
	 * instance exists yet and the context is null.
	 */
	public static synchronized UserPref getInstance(final Context context) {
		mContext = context;
		if (mContext != null) {
			if (mInstance == null) {
				mInstance = new UserPref();
			}
		}

		return mInstance;
	}

	public int getMdsUsageStartDate() {

		return mPrefs.getInt(USAGE_START_DATE, 1);
	}

	public void setUsageStartDate(final int usageStartDate) {

        final Editor ed = getEditor();
        ed.putInt(USAGE_START_DATE, usageStartDate);

        ed.commit();
    }

	public boolean isMdsUsageWarningEnabled() {

		return mPrefs.getBoolean(MDS_USAGE_WARNING, false);
	}

	public void setMdsUsageWarningEnabled(final boolean usageWarningEnabled) {

        final Editor ed = getEditor();
        ed.putBoolean(MDS_USAGE_WARNING, usageWarningEnabled);

        ed.commit();
    }

	public int getMdsUsageLimit() {

		return mPrefs.getInt(MDS_USAGE_LIMIT, 1);
	}

	public long getMdsUsageLimitBytes() {

		// Multiplies an int by a long, so the result is a long; the defaults give 1 ×
		// 1,000,000,000 = 1,000,000,000 bytes, and a limit of 5 with unit 1,048,576 gives
		// 5,242,880.
		return getMdsUsageLimit() * getMdsUsageUnit();
	}

	public void setMdsUsageLimit(final int usageLimitInUnits) {

        final Editor ed = getEditor();
        ed.putInt(MDS_USAGE_LIMIT, usageLimitInUnits);

        ed.commit();
    }

	public long getMdsUsageUnit() {

		return mPrefs.getLong(MDS_USAGE_UNIT, 1000000000L);
	}

	public void setMdsUsageUnit(final long usageUnitInBytes) {

        final Editor ed = getEditor();
        ed.putLong(MDS_USAGE_UNIT, usageUnitInBytes);

        ed.commit();
    }

	public int getReportInterval() {

		return mPrefs.getInt(REPORT_INTERVAL, 0);
	}
	
	public void setReportInterval(final int reportInterval) {
		
        final Editor ed = getEditor();
        ed.putInt(REPORT_INTERVAL, reportInterval);

        ed.commit();
	}

	public boolean isDebugging() {

		// Cached at construction and changed only by setDebug, so direct edits to the DEBUG entry
		// are not seen.
		return mDebug;
	}

	public int getLogLevel() {

		return mPrefs.getInt(LOG_LEVEL, 3);
	}

	public void setLogLevel(final int logLevel) {

        final Editor ed = getEditor();
        ed.putInt(LOG_LEVEL, logLevel);

        ed.commit();
    }

	public void setDebug(final boolean debug) {

		final Editor ed = getEditor();
		ed.putBoolean(DEBUG, debug);

		ed.commit();

		mDebug = debug;
	}

    public void setTestProfileMode(final boolean testMode) {

        final Editor ed = getEditor();
        ed.putBoolean(TEST_PROFILE, testMode);

        ed.commit();

        mTest = testMode;
    }

    public boolean isTestMode() {
        return mTest;
    }

	public boolean isAutoconnect() {
		// Auto-connect is reported only while the password may be and is remembered, whatever
		// AUTO_CONNECT holds.
		if (getRememberpwd()) {
			return mPrefs.getBoolean(AUTO_CONNECT, false);
		}

		return false;
	}

	public void setAutoconnect(final boolean state) {

        final Editor ed = getEditor();
        ed.putBoolean(AUTO_CONNECT, state);

        ed.commit();
    }

	public String getPrefix() {
		final AccountsXml acct = Config.getInstance(mContext).getAccounts();
		final String savedPrefix = mPrefs.getString(PREFIX, "");
		final String defaultPrefix = Config.getInstance(mContext).getCustomerAuthPrefix();

		// With a fixed prefix, any saved prefix is wiped so the config default always wins.
		if (!acct.allowModifyPrefix()) {
			// prefix is not changeable
			if (!StringUtil.isNullOrEmpty(savedPrefix)) {
				Log.d(TAG, savedPrefix + "prefix cleared");
				clearPrefix();
			}
			// return customers default prefix value
			return defaultPrefix;
		}

		// return defaultPrefix if saved prefix is empty or null
		return StringUtil.isNullOrEmpty(savedPrefix)
				? defaultPrefix
				: savedPrefix;
	}

	public String getUserName() {
		final AccountsXml acct = Config.getInstance(mContext).getAccounts();
		// Without permission to edit, the stored username is ignored and the configured default is
		// returned.
		return (acct.allowModifyUsername()
				? mPrefs.getString(USER_NAME, "")
				: acct.usernameDefaultValue());
	}

	public String getPassword() {
		final AccountsXml acct = Config.getInstance(mContext).getAccounts();
		if (acct.allowModifyPassword()) {
			String encValue = mPrefs.getString(ENC_USER_PWD, null);
			String encKey = mPrefs.getString(ENCRYPTION_KEY, null);

			// Decryption needs both entries; otherwise, or when no key can be built, the plain
			// USER_PWD entry is read instead.
			if (encValue != null && encKey != null) {
				byte [] decodedKey = Base16.decode(encKey);

				// the stored key has bytes 0 and 5 swapped
				SharedKeyCrypto sCrypto = new SharedKeyCrypto(obfuscate(decodedKey));

				if(sCrypto.getSecretKey() != null)  {
					String plainText = sCrypto.decrypt(encValue);

					// A failed decryption yields an empty password rather than null.
					if (plainText == null)
						plainText = "";
					
					return plainText;
				}
			}

			return mPrefs.getString(USER_PWD, "");
		}

		return acct.passwordDefaultValue();
	}

	/**
	 * Stores everything but the password, which setPassword saves separately.
	 */
	public void setCredentials(final String prefix, final String name, final String domain, final boolean savePwd) {

		final Editor editor = getEditor();

		editor.putString(PREFIX, prefix);
		editor.putString(USER_NAME, name);
		editor.putString(USER_DOMAIN, domain);
		editor.putBoolean(SAVE_PWD, savePwd);

		editor.commit();
	}

	public void setPassword(final String password) {

		final AccountsXml acct = Config.getInstance(mContext).getAccounts();

		if (acct.allowModifyPassword()) {

			final String encKey = mPrefs.getString(ENCRYPTION_KEY, null);
			String encPassword = null;
			SharedKeyCrypto sCrypto = null;

			// A new key is created only when none is stored; otherwise the stored bytes are
			// decoded and used as they are.
			if (encKey == null) {
				sCrypto = new SharedKeyCrypto();
			} else {
				sCrypto = new SharedKeyCrypto(Base16.decode(encKey));
			}

			if (sCrypto.getSecretKey() != null) {
				encPassword = sCrypto.encrypt(password);
			}

			Editor ed = getEditor();

			if (encPassword != null) {

				// Swaps bytes 0 and 5 before encoding, which getPassword swaps back after
				// decoding.
				String encodedSecretKey = Base16.encode(obfuscate(sCrypto.getSecretKey()));

	            ed.putString(ENCRYPTION_KEY, encodedSecretKey);
	            ed.putString(ENC_USER_PWD, encPassword);
	            ed.commit();
			}
			else {
                // Without a usable key, the password is kept in plain text under USER_PWD.
                Log.e(TAG, "failed to generate encryption key");
                ed.putString(USER_PWD, password);
                ed.commit();
            }
		}
	}

	/**
	 * Swaps bytes 0 and 5 inside the array it is given and returns that array, so applying it
	 * twice restores the input; [a,b,c,d,e,f] becomes [f,b,c,d,e,a]. It needs at least six bytes.
	 */
	private byte[] obfuscate(final byte [] decodedKey) {
		byte temp;
		temp = decodedKey[5];
		decodedKey[5] = decodedKey[0];
		decodedKey[0] = temp;

		return decodedKey;
	}
	
	public void clearPassword() {
		// Writes an empty password through the normal path, so with encryption an encrypted empty
		// string is stored rather than the entry being removed.
		setPassword("");
	}

	public String getDomain() {
		final AccountsXml acct = Config.getInstance(mContext).getAccounts();
		String userDomain = "";
		
		// With the domain hidden, the first configured domain is always used, so the list must not
		// be empty.
		if (!acct.showDomain()) {
			userDomain = acct.getDomainList().get(0);
		}
		else {
			userDomain = mPrefs.getString(USER_DOMAIN, "");

			// A fixed domain list allows only a stored value matching an entry case-insensitively;
			// anything else is cleared and replaced by the first entry.
			if(!acct.allowModifyDomain()) {
				if (acct.getDomainList().size() > 1) {
					boolean isExists = false;
					
					for (String domain : acct.getDomainList()) {
						if (userDomain.compareToIgnoreCase(domain) == 0) {
							isExists = true;
							break;
						}
					}
	
					if (!isExists) {
						clearDomain();
						userDomain = acct.getDomainList().get(0);
					}
				}
				else if(acct.getDomainList().size() == 1) {
					if (userDomain.compareToIgnoreCase(acct.getDomainList().get(0)) != 0) {
						clearDomain();
						userDomain = acct.getDomainList().get(0);
					}
				}
			}
			else if (acct.getDomainList().size() >= 1) {
				if (StringUtil.isNullOrEmpty(userDomain)) {
					clearDomain();
					userDomain = acct.getDomainList().get(0);
				}
			}
		}
		
		return userDomain;
	}

	public boolean getRememberpwd() {

		final AccountsXml acct = Config.getInstance(mContext).getAccounts();

		// Saved-password state counts only when the config allows editing the cache.
		if (acct.allowEditCache()) {
			return mPrefs.getBoolean(SAVE_PWD, false);
		}
		return false;
	}

	public String getConnectedSSID() {
		return mPrefs.getString(CONNECTED_SSID, "");
	}
	
	public long getConnectedTime() {
		// Returns -1 when no connect time was ever stored.
		return mPrefs.getLong(CONNECTED_TIME, -1);
	}

	/**
	 * Each call returns a fresh editor; changes apply only after commit.
	 */
	public Editor getEditor() {

		return mPrefs.edit();
	}

	public void clearDomain() {

		final Editor ed = getEditor();

		ed.putString(USER_DOMAIN, "");
		ed.commit();
	}

	public void clearPrefix() {

		final Editor ed = getEditor();

		ed.putString(PREFIX, "");
		ed.commit();
	}

	public boolean isUsingWifiA() {
        return mPrefs.getBoolean(USING_WIFI_A, true);
    }

	public boolean isDbSelectorExists() {
        // True only when the entry exists: a missing key yields the two different defaults, true
        // and false.
        return mPrefs.getBoolean(USING_WIFI_A, true) == mPrefs.getBoolean(USING_WIFI_A, false);
	}

	public void setUsingWifiA(final boolean usingWifiA) {

        final Editor ed = getEditor();
        ed.putBoolean(USING_WIFI_A, usingWifiA);

        ed.commit();
    }

	// Dialer ID related preferences
	public String getClientID() {

		String clientId = mPrefs.getString(DIALER_ID, DEFAULT_DIALER_ID);
		// A request is made only when no ID is stored and the activation state is 2; this call
		// still returns the default, and the real ID is stored later by the callback.
		if (clientId.equals(DEFAULT_DIALER_ID)) {
			// retrieve the Dialer ID once the app is activated
			final int appActivatedState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
			if (appActivatedState == 2) {
				retrieveClientID();
			}
		}

		return clientId;
	}

	public void setClientID(final String clientID) {

        final Editor ed = getEditor();
        ed.putString(DIALER_ID, clientID);

        ed.commit();
    }

	public String getClientIDTimestamp() {

		String clientIdTimestamp = mPrefs.getString(CLIENT_ID_TIME_STAMP, NULL);

		// The first read stamps the current time in milliseconds and saves it, so later calls
		// return the same value until resetClientIDTimestamp.
		if (clientIdTimestamp.equals(NULL)) {
			clientIdTimestamp = String.valueOf(System.currentTimeMillis());
		}

		setClientIDTimestamp(clientIdTimestamp);

		return clientIdTimestamp;
	}

	public void setClientIDTimestamp(final String clientIDTimestamp) {

        final Editor ed = getEditor();
        ed.putString(CLIENT_ID_TIME_STAMP, clientIDTimestamp);

        ed.commit();
    }

	public void resetClientIDTimestamp() {
		setClientIDTimestamp(NULL);
	}

	public String getDialerCounter() {

		final long dialerCounter = mPrefs.getLong(DIALER_COUNTER, 0);
		return Usid.toString(dialerCounter);
	}

	/**
	 * Builds "0U" + client ID + formatted counter, for example "0U" + "00000" + Usid.toString(0)
	 * before any ID exists; with increment, the counter is raised before it is read.
	 */
	public String getUSID(final boolean increment) {
		if (increment)
			incrementDialerCounter();

		final String endCode = "0U";
		return endCode + getClientID() + getDialerCounter();
	}

	public void incrementDialerCounter() {

		// Read, add one, then commit, with no locking between the read and the write.
		final long dialerCounter = mPrefs.getLong(DIALER_COUNTER, 0);
        final Editor ed = getEditor();

        ed.putLong(DIALER_COUNTER, dialerCounter + 1);
        ed.commit();
    }

	private void retrieveClientID() {

		// Created on first use and reused, with this object as the callback.
		if (mHttpMgr == null)
			mHttpMgr = new HttpClientManager(this, "iPassDialerID");

		// Send a request to the web server to get a Dialer ID for this profile
		final String url = Config.getInstance(mContext).getDialerIdUrl();

		// The else branch also runs when a request is already pending, not only when the URL is
		// null.
		if (url != null && mGettingClientID == false) {
			mHttpMgr.setContentType("application/x-www-form-urlencoded");
			mHttpMgr.sendHttpRequest(url, UserRequest.HTTP_POST,
					String.format("profileid=%s", Config.getInstance(mContext).getProfileID()));
			mGettingClientID = true;
		} else {
			Log.e(TAG, "Dialer ID URL is null");
		}
	}

	@Override
	public void httpInterfaceCallback(final UserRequest userReq) {
		if (mHttpMgr.getStatusCode() == 200) {
			final String response = mHttpMgr.getResponseData();
			final String insertedString = "dialer_id=";
			final int index = response.indexOf(insertedString);
			if (index >= 0) {
				// Takes everything after "dialer_id=" and strips newlines, so
				// "ok\ndialer_id=12345\n" gives "12345".
				final String dialerId = response.substring(index + insertedString.length(), response.length())
						.replaceAll("\n", "");
				setClientID(dialerId);
				final Intent intent = new Intent();
				intent.setAction("lk.dialog.wifi.ClientIDReceived");
				mContext.sendBroadcast(intent);
				Log.d(TAG, String.format("Retrieved dialer ID [%s]", dialerId));
			} else {
				Log.e(TAG, String.format("Unexpected response from dialer ID server: %s", response));
			}
		} else {
			Log.e(TAG, String.format("Failed to get dialer ID HTTP status=%d", mHttpMgr.getStatusCode()));
			if (mHttpMgr.getResponseData() != null) {
				Log.e(TAG, mHttpMgr.getResponseData());
			}
		}
		// Cleared after success and failure alike, so a later getClientID can try again.
		mGettingClientID = false;
	}

	//Profile ID and pin
	public void setProfileID(final String profileID) {

		final Editor ed = getEditor();
		ed.putString(PROFILE, profileID);
		ed.commit();
	}

	public void setPin(final String pin) {

		final Editor ed = getEditor();
		ed.putString(PIN, pin);

		ed.commit();
	}

	public String getProfileID() {

		return mPrefs.getString(PROFILE, "");
	}

	public String getPin() {

		return mPrefs.getString(PIN, "");
	}

	public void clearPrefs() {
        // Removes every entry in the default preferences, including the key and dialer counter;
        // cached mDebug and mTest keep their values.
        getEditor().clear().commit();
	}

	@Override
	public String toString() {
		// Building this string may start a dialer ID request and may clear a stored prefix or
		// domain; the password shows only as empty or not empty.
		return "### UserPref\n" +
				"getClientID=" + getClientID() + "\n" +
				"getPrefix=" + getPrefix() + "\n" +
				"getUsername=" + getUserName() + "\n" +
				"getDomain=" + getDomain() + "\n" +
				"getPassword=" + (getPassword().length() > 0 ? "not empty" : "empty") + "\n" +
				"getRememberpwd=" + getRememberpwd() + "\n" +
				"getUSID=" + getUSID(false) + "\n" +
				"getprofileID=" + getProfileID() + "\n" +
				"getPin=" + getPin() +"\n";
	}
}

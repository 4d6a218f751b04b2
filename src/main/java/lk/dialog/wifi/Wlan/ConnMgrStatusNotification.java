package lk.dialog.wifi.Wlan;

/**
 * Provides a list of states that the ConnectionMgr can be in.
 * 
 */
public final class ConnMgrStatusNotification
{

	/**
	 * Outside the string table, so toString returns "-1".
	 */
	public final static int FATAL_ERROR = -1;

	/**
	 * Notification indicating the end of the scanning phase with list of
	 * available wi-fi networks
	 */
	public final static int SCANNING_NETWORKS_END = 0;

	/** Notification indicating the start of scanning for available networks */
	public final static int SCANNING_NETWORKS_START = 1;

	/**
	 * Notification indicating a new connection attempt is in progress.
	 */
	public final static int OM_CONNECTING = 2;
	/**
	 * Notification indicating a new connection attempt is in progress.
	 */
	public final static int CONNECTING = 3;

	/**
	 * Notification indicating a connection is completed. This implies full
	 * Internet access.
	 */
	public final static int LOGIN_COMPLETE = 4;

	/**
	 * Notification indicating the completion of logout attempt.
	 */
	public final static int LOGOUT_COMPLETE = 5;

	/**
	 * Value 6 has no constant; the table keeps "n/a" at index 6 to hold the alignment.
	 */
	public final static int GIS_PROGRESS = 7;

	public final static int WIFI_STATE_CHANGE = 8;

	/**
	 * The table holds "n/a/" at index 9, not this name.
	 */
	public final static int MDS_STATE_CHANGE = 9;

	/**
	 * To track states between CONNECTED and DISCONNECTED states.
	 */

	public final static int OBTAINING_IP_ADDRESS = 10;

	/**
	 * To track states between CONNECTED and DISCONNECTED states.
	 */

	public final static int DISCONNECTING = 11;

	public final static int RECEIVED_IP_ADDRESS = 12;

	public final static int WIFI_KEY_NEEDED = 13;

	public final static int LOGGING_IN = 14;

	public final static int LOGGING_OUT = 15;

	public final static int ASSOCIATION_FAILED = 16;

	public final static int FAILED_TO_OBTAIN_IP_ADDRESS = 17;

	public final static int AUTHENTICATION_FAILED = 18;
	/** Authentication success. */
	public final static int AUTHENTICATION_SUCCEEDED = 19;

	/** Connected to the Internet. */
	public final static int CONNECTED_TO_INTERNET = 20;

	/** Connected to the Walled Garden at the hotspot. */
	public final static int CONNECTED_TO_WALLED_GARDEN = 21;

	/** Connected to the hotspot but with no network access. */
	public final static int NO_NETWORK_ACCESS = 22;

	/** Connected to an unknown network. */
	public final static int CONNECTED_TO_UNKNOWN_NETWORK = 23;

	/** The device is disconnected from the hotspot. */
	public final static int DISCONNECTED = 24;

	public final static int EAP_8021X_NOT_SUPPORTED = 25;

	/** The CAPTCHA value needs to be entered. */
	public final static int CAPTCHA_URL_LAUNCH = 26;
	/** The CAPTCHA was accepted. */
	public final static int CAPTCHA_SUCCESS = 27;
	/** The CAPTCHA failed. */
	public final static int CAPTCHA_FAILED = 28;
	/** The Wi-Fi key is invalid. */
	public final static int WIFI_KEY_INVALID = 29;

	public static String toString(int status)
	{
		// Codes outside the table, negative or too large, are shown as plain numbers.
		if (status >= 0 && status < strings.length)
			return strings[status];
		else
			return Integer.toString(status);
	}

	/**
	 * The index must equal the code value. A new code needs its string at that exact index.
	 */
	private final static String[] strings = { "SCANNING_NETWORKS_END",
			"SCANNING_NETWORKS_START", "OM_CONNECTING", "CONNECTING",
			"LOGIN_COMPLETE", "LOGOUT_COMPLETE", "n/a", "GIS_PROGRESS",
			"WIFI_STATE_CHANGE", "n/a/", "OBTAINING_IP_ADDRESS",
			"DISCONNECTING", "RECEIVED_IP_ADDRESS", "WIFI_KEY_NEEDED",
			"LOGGING_IN", "LOGGING_OUT", "ASSOCIATION_FAILED",
			"FAILED_TO_OBTAIN_IP_ADDRESS", "AUTHENTICATION_FAILED",
			"AUTHENTICATION_SUCCEEDED", "CONNECTED_TO_INTERNET",
			"CONNECTED_TO_WALLED_GARDEN", "CONNECTED_NO_ACCESS",
			"CONNECTED_TO_UNKNOWN_NETWORK", "DISCONNECTED",
			"EAP_8021X_NOT_SUPPORTED", "CAPTCHA_URL_LAUNCH",
			"CAPTCHA_SUCCESS", "CAPTCHA_FAILED", "WIFI_KEY_INVALID"

	};
}

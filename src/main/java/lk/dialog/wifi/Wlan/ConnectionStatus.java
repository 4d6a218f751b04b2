package lk.dialog.wifi.Wlan;

/**
 * Holds a Wi-Fi connection status value.
 */
public class ConnectionStatus
{
	/**
	 * Set only in the constructor and has no setter.
	 */
	private int mConnectionStatus;

	public ConnectionStatus(int wifistatus)
	{
		mConnectionStatus = wifistatus;
	}

	public int getWifiStatus()
	{
		return mConnectionStatus;
	}

}

package lk.dialog.wifi.Data;

/*
 * LogoutInfo - Contains the information necessary for logging off from a
 *              given wireless network that requires authentication.
 */

public class LogoutInfo
{
	private String  mSSID;
	private String  mLogOffUrl;



	/**
	 * Both SSID and logout URL stay null; toString then prints them as "null".
	 */
	public LogoutInfo() { this(null, null); }

	public LogoutInfo(String ssid, String logoutURL) 
	{
		mSSID      = ssid;
		mLogOffUrl = logoutURL;
	}

	public String   getSSID()            { return mSSID; }
	public String   getLogoutURL()       { return mLogOffUrl; }
	
	@Override
	public String toString() 
	{
		return "SSID : " + mSSID + " LogoutURL : " + mLogOffUrl;
	}
}

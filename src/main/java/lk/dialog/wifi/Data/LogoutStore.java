/*
 * Persists logoff URLs per SSID in the app's default shared preferences, under the key SSID plus
 * .logoff, so Home maps to Home.logoff.
 */
package lk.dialog.wifi.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class LogoutStore {

	private static final String LOGOFF_KEY = ".logoff";
	/**
	 * Static and shared by all instances; load must run before add, getLogOffUrl, deleteLogoutInfo
	 * or toString, or they dereference null.
	 */
	private static SharedPreferences sPrefs = null;
	
	public void load(Context ctxt) {
		sPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
	}
	
	public void add(String ssid,String logoffURL)
	{
		SharedPreferences.Editor e = sPrefs.edit();
		e.putString(ssid+LOGOFF_KEY, logoffURL);
		e.commit();
	}
	
	public String getLogOffUrl(String ssid)
	{
		return sPrefs.getString(ssid+LOGOFF_KEY,"");	
	}
	public void deleteLogoutInfo(String ssid) 
	{
		SharedPreferences.Editor e = sPrefs.edit();
		e.remove(ssid+LOGOFF_KEY);
		e.commit();
	}	
	
	@Override
	public String toString()
	{
		Map<String,?> logoffstore = sPrefs.getAll();
		
		return logoffstore.toString();	
	}
}

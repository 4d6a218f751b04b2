/*
 * Keeps a process-wide, newest-first list of recent connections, built from SQM Wi-Fi connection
 * records through a lazily created singleton.
 */
package lk.dialog.wifi.Data;

import java.util.ArrayList;

import lk.dialog.wifi.SQM.SQMWifiConnectionRecord;

public class RecentConnectionHistory {

	private RecentConnectionRecord mConnRecord;
	private static RecentConnectionHistory mInstance = null;
	public ArrayList<RecentConnectionRecord> recentConnInfoList = new ArrayList<RecentConnectionRecord>();
	
	public static RecentConnectionHistory getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new RecentConnectionHistory();
			
		}
		return mInstance;
		
	}
	
	public void setRecentConnInfo(SQMWifiConnectionRecord wifiConnRecord)
	{
		mConnRecord = new RecentConnectionRecord();
		mConnRecord.setSsid(wifiConnRecord);
		mConnRecord.setTimeStamp(wifiConnRecord);
		// Index 0 puts the newest entry first; the directory id stays empty because only the ssid
		// and start time are copied.
		recentConnInfoList.add(0,mConnRecord);
	}

	public ArrayList<RecentConnectionRecord> getRecentConnInfo()
	{
		return recentConnInfoList;
	}
	
}

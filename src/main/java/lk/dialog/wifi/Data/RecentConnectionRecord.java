package lk.dialog.wifi.Data;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import lk.dialog.wifi.SQM.SQMWifiConnectionRecord;
import lk.dialog.wifi.Util.StringUtil;

public class RecentConnectionRecord implements Serializable{

	private String TAG = "Om.RecentConnectionRecord";
	private String ssid;
	private String timeStamp;
	private String dirId;
	
	/**
	 * Fields start as empty strings rather than null.
	 */
	public RecentConnectionRecord()
	{
		ssid = "";
		timeStamp = "";
		dirId = "";
	}
	
	public RecentConnectionRecord(String name,String ts,String id)
	{
		ssid = name;
		timeStamp = ts;
		dirId = id;
	}
	
	/**
	 * Unlike setTimeStamp, this takes the current time formatted by StringUtil, not the record's
	 * startTime.
	 */
	public RecentConnectionRecord(SQMWifiConnectionRecord mSQMConnRecord,Context ctx)
	{
		ssid = mSQMConnRecord.get("ssid");
		timeStamp = StringUtil.getDateTimeString(new Date(),ctx);
		dirId = mSQMConnRecord.get("directoryId");
	}

	public void setSsid(SQMWifiConnectionRecord _mSQMConnRecord){
		ssid = _mSQMConnRecord.get("ssid");
	}
	
	public void setTimeStamp(SQMWifiConnectionRecord _mSQMConnRecord){
		timeStamp = _mSQMConnRecord.get("startTime");
	}
	
	public void setDirId(SQMWifiConnectionRecord _mSQMConnRecord){
		dirId = _mSQMConnRecord.get("directoryId");
	}
	
	public String getSsid(){
		return ssid;
	}
	
	public String getTimeStamp(){
		return timeStamp;
	}
	
	public String getDirId(){
		return dirId;
	}
	
}

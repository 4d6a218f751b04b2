/*
 * Stores the SSID, a timestamp string and the directory id of one connection. They are filled
 * either directly or by reading the ssid, startTime and directoryId keys of an SQM connection
 * record.
 */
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
	 * Unlike setTimeStamp, this stamps the current time formatted by StringUtil instead of the
	 * record's startTime value.
	 */
	public RecentConnectionRecord(SQMWifiConnectionRecord sqmConnRecord,Context ctx)
	{
		ssid = sqmConnRecord.get("ssid");
		timeStamp = StringUtil.getDateTimeString(new Date(),ctx);
		dirId = sqmConnRecord.get("directoryId");
	}

	public void setSsid(SQMWifiConnectionRecord sqmConnRecord){
		ssid = sqmConnRecord.get("ssid");
	}
	
	public void setTimeStamp(SQMWifiConnectionRecord sqmConnRecord){
		timeStamp = sqmConnRecord.get("startTime");
	}
	
	public void setDirId(SQMWifiConnectionRecord sqmConnRecord){
		dirId = sqmConnRecord.get("directoryId");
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

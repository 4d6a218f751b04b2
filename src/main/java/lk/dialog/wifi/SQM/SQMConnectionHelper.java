/*
 * Builds service-quality records for Wi-Fi and mobile data (MDS) sessions and uploads them. Each
 * record object steps through a NextCall cycle: START_BEGIN, START_END, STOP_BEGIN, STOP_END, then
 * back to START_BEGIN. Each public create method checks the expected step, and most log and return
 * when the step does not match. handleWifiNotification turns connection-manager notifications into
 * these calls, and each finished stage goes to SQMDataCollector when sending is enabled. A
 * connectivity broadcast reporting ONLINE makes sendConnectionRecords POST the stored records, and
 * httpInterfaceCallback removes the sent file and retries a failed upload once. Record state and
 * session parameters are changed under synchronized(this).
 */
package lk.dialog.wifi.SQM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.RecentConnectionHistory;
import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Http.HttpCallBack;
import lk.dialog.wifi.Http.HttpClientManager;
import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.SQM.SQMConnectionRecord.NextCall;
import lk.dialog.wifi.Usage.DataUsage;
import lk.dialog.wifi.Usage.TrafficCounter;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.NaiString;
import lk.dialog.wifi.Wlan.ConnMgrStatusNotification;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.ConnectionStatus;
import lk.dialog.wifi.Wlan.WiFiNetwork;

public class SQMConnectionHelper implements HttpCallBack
{
	private final String TAG = "OM.SQMConnectionHelper"; 
	private NaiString   mNaiString;
	private TrafficCounter mWifiTrafficCounter;
	private TrafficCounter mMdsTrafficCounter;
	private Context mContext;
	/**
	 * Gates both writing records to the collector and uploading them; it starts false, so nothing
	 * is written until setSendSqm(true).
	 */
	private boolean mSendSqm;
	private SQMMdsConnectionRecord mSqmMdsRecord = new SQMMdsConnectionRecord();
	/**
	 * Set by setClientInitiatedConnection and cleared at the end of every Wi-Fi start-end. It
	 * selects status code "0" instead of the inherited code, and it lets failed connections be
	 * written.
	 */
	private boolean mClientInitiatedConnection = false;
	private SQMWifiConnectionRecord mSqmWifiRecord = new SQMWifiConnectionRecord();
	/**
	 * Passing this as the callback routes every upload response to httpInterfaceCallback.
	 */
	private HttpClientManager mHttpMgr = new HttpClientManager(this, "iPassSQM");
	private PhoneStateListener mSignalListener;
    private RecentConnectionHelper mRecConnHelper;
    /**
     * Compared with the request's retry count, so a failed upload is sent again once, for at most
     * two attempts.
     */
    private final int RETRY_COUNT = 1;

	public SQMConnectionHelper(Context c)
	{
		mContext = c;
		mWifiTrafficCounter = new TrafficCounter(TrafficCounter.TYPE_WIFI, "sqm");
		mMdsTrafficCounter = new TrafficCounter(TrafficCounter.TYPE_MDS, "sqm");
        
		// GSM readings are passed as a level through setSignalLevel, while CDMA readings are
		// passed in dBm through setSignalStrength. The listener only starts receiving once
		// setSQMInfo(SQMMdsSessionParams) registers it.
		mSignalListener = new PhoneStateListener(){
        	public void onSignalStrengthsChanged(SignalStrength signalStrength) 		
        	{
        		super.onSignalStrengthsChanged(signalStrength);
         		if(signalStrength.isGsm()) {      			
         			mMdsTrafficCounter.setSignalLevel(signalStrength.getGsmSignalStrength());
         		} else {
         			mMdsTrafficCounter.setSignalStrength(signalStrength.getCdmaDbm());
         		} 	         		
      	}};
      	
      	mRecConnHelper = RecentConnectionHelper.getInstance(c);

        IntentFilter filter = new IntentFilter();
        filter.addAction("lk.dialog.wifi.ConnectivityChange");
        // mBroadcastReceiver is a field initializer, so it is already built when the constructor
        // body registers it. From this point, uploads can start on connectivity broadcasts.
        c.registerReceiver(mBroadcastReceiver, filter);

	}
	
	public void setSendSqm(boolean send)
	{
		mSendSqm = send;
	}
	
	public void setNaiString(NaiString naiString)
	{
		mNaiString = naiString;
	}
	
	/**
	 * Fills the Wi-Fi session parameters from user preferences, the current Wi-Fi connection and
	 * the network being joined. With user name u and domain d the user name becomes "u@d", and
	 * with an empty domain it stays "u".
	 */
	public void setSQMInfo(WiFiNetwork wifi, int accessType, SQMWifiSessionParams param)
	{
		synchronized (this) {
			UserPref up = UserPref.getInstance(mContext);
			String uname = up.getUserName();
			String domain = up.getDomain();

			param.mUserName = uname;
			if (domain.length()>0) {
				param.mUserName += "@" + domain;
			}
			
			param.mDialerID = up.getClientID();
			param.mDialerIDTimestamp = up.getClientIDTimestamp();
			WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiMgr.getConnectionInfo();
			// The client MAC is lower-cased, or null when the connection info or its MAC is
			// missing.
			param.mClientMAC = (info != null && info.getMacAddress() != null) ? info.getMacAddress().toLowerCase() : null;
			param.mDirectoryId = wifi.getDirID();
			param.mSsid = wifi.mSsid;
			param.mAccessPointMAC = wifi.mBssid != null ? wifi.mBssid.toLowerCase() : null;
			param.mSecurityMode = WiFiNetwork.android2ipassWifiEncryption(wifi.mSecurity);
			param.mAccessType = accessType;
               		
			// A null or empty auth method becomes an empty access procedure rather than null.
			String authMethod = wifi.mNwRec.getAuthMethod();
			if (authMethod != null && authMethod.length() > 0)
				param.mAccessProcedure = wifi.mNwRec.getAuthMethod();
			else
				param.mAccessProcedure = "";
			
			param.mLocation = getLocationInfo(mContext);
			
			// Seeds the Wi-Fi counter, whose percentage later fills the start record's
			// signalStrength.
			mWifiTrafficCounter.setSignalStrength(wifi.mSignalLevel);	
		}
	}
		
	/**
	 * Fills the mobile session parameters from user preferences and TelephonyManager. Each call
	 * also registers mSignalListener, so the MDS counter keeps receiving signal updates.
	 */
	public void setSQMInfo(SQMMdsSessionParams param)
	{
		synchronized (this) {
			UserPref up = UserPref.getInstance(mContext);
			String uname = up.getUserName();
			String domain = up.getDomain();

			param.mUserName = uname;
			if (domain.length()>0) {
				param.mUserName += "@" + domain;
			}
			
			param.mDialerID = up.getClientID();
			param.mDialerIDTimestamp = up.getClientIDTimestamp();
			
			TelephonyManager telephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	
			//Set signal listener
			telephonyMgr.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			
			// getCellLocation may return null
			CellLocation cellLocation = telephonyMgr.getCellLocation();
			// getClass().equals matches only those exact classes. A null or any other location
			// type leaves mCellId as it was.
			if (cellLocation == null) {
					Log.d(TAG, "Failed to get the cell location");
			} else if (cellLocation.getClass().equals(GsmCellLocation.class)) {
				param.mCellId = Integer.toString(((GsmCellLocation)cellLocation).getCid());
			} else if (cellLocation.getClass().equals(CdmaCellLocation.class)) {
				param.mCellId = Integer.toString(((CdmaCellLocation)cellLocation).getBaseStationId());
			}
			// Mobile sessions are always recorded as successful inherited connections.
			param.mConnectionStatus = SQMConnectionRecord.SQM_SUCCESS_CODE;
			param.mConnectionStatusCode = SQMConnectionRecord.SQM_INHERITED_CONNECTION;
			param.mCountry = telephonyMgr.getNetworkCountryIso();
			param.mDeviceId = telephonyMgr.getDeviceId();
			param.mImei = telephonyMgr.getDeviceId();
			param.mImsi = telephonyMgr.getSubscriberId();
			param.mNetworkId = telephonyMgr.getSimOperator();
			param.mNetworkName = telephonyMgr.getSimOperatorName();
		
			
			param.mNetworkType = networkType2String(telephonyMgr.getNetworkType());
			param.mRoamingIndicator = Boolean.toString(telephonyMgr.isNetworkRoaming());
		}
	}
	
	
	public void setClientInitiatedConnection()
	{
		mClientInitiatedConnection = true;
	}
	
	
	/**
	 * Maps a TelephonyManager network type to a name by position in the array. For example, 13
	 * gives "LTE", while 20 or -1 falls back to index 0, "UNKNOWN".
	 */
	public String networkType2String(int type)
	{
		//We need to keep this array in sync with the TelephonyManager constants.
		String [] dataTypesStrings = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA","IDEN", "EVDO_B","LTE"};
		if(type < 0 || type >= dataTypesStrings.length){
			type = 0;
		}
		
		return dataTypesStrings[type];
	}

	
	/**
	 * Clears the record and sets the attributes shared by Wi-Fi and mobile start records.
	 * mNaiString must already be set through setNaiString, because the fresh session ID from
	 * getUSID(true) is also handed to it.
	 */
	private void createStartRecordBegin(SQMSessionParams param, SQMConnectionRecord connRecord)
	{
		connRecord.clear();
		connRecord.setAttribute("stage", "start");
		connRecord.setAttribute("startTime", getCurrentTime());
		connRecord.setAttribute("clientId", param.mDialerID);
		connRecord.setAttribute("timestamp", UserPref.getInstance(mContext).getClientIDTimestamp());
		connRecord.setAttribute("companyid", Config.getInstance(mContext).getCompanyID());
		connRecord.setAttribute("userId", param.mUserName);
		connRecord.setAttribute("profileId",Config.getInstance(mContext).getProfileID());

		String usid = UserPref.getInstance(mContext).getUSID(true);
		connRecord.setAttribute("sessionId", usid);
		mNaiString.setUniqueSID(usid);
		connRecord.setNextCall(NextCall.SQM_START_END);		
	}
	
	// access types whose start record carries the NAI login string
	private boolean isGISType(int accessType)
	{
		return accessType == ConnectionMgr.ACCESS_TYPE_GIS ||
		       accessType == ConnectionMgr.ACCESS_TYPE_GC_CAPTCHA ||
		       accessType == ConnectionMgr.ACCESS_TYPE_CG_CAPTCHA; 
	}
	
	
	/**
	 * A session still awaiting its stop (STOP_BEGIN) is closed first with a stop record using
	 * reason 1. A pending START_END is overwritten by the new start. A record in STOP_END is left
	 * alone and the call returns.
	 */
	public void createWifiStartRecordBegin(SQMWifiSessionParams param)
	{
		synchronized (this) {
			Log.d(TAG, String.format("Start Record for SSID  %s  ", param.mSsid));
			
			if (mSqmWifiRecord.getNextCall() == NextCall.SQM_STOP_BEGIN) {
				
				Log.w(TAG, "injecting createWifiStopRecordBegin/End");
				createWifiStopRecordBegin(1);
				createWifiStopRecordEnd();
			}
			else if(mSqmWifiRecord.getNextCall() == NextCall.SQM_START_END) {
				
				Log.w(TAG, String.format("createWifiStartRecordBegin called, discarding %s", 
												mSqmWifiRecord.getNextCall().toString()));
			} 
			else if (mSqmWifiRecord.getNextCall() != NextCall.SQM_START_BEGIN) {
				Log.w(TAG, String.format("createWifiStartRecordBegin called, but %s expected", 
												mSqmWifiRecord.getNextCall().toString()));
				return;
			}
			Log.d(TAG, "createWifiStartRecordBegin");
			Log.d(TAG, String.format("Signal level (dBM)= %d", mWifiTrafficCounter.getSignalStrength()));
			
			createStartRecordBegin(param, mSqmWifiRecord);
           
			// Added after createStartRecordBegin, which has already passed the new session ID to
			// mNaiString.
			if(isGISType(param.mAccessType)) {
				mSqmWifiRecord.setAttribute("loginString", mNaiString.naiString());
			}
			
			mSqmWifiRecord.setAttribute("clientMacAddress", param.mClientMAC);
			mSqmWifiRecord.setAttribute("accessPointMacAddress", param.mAccessPointMAC);
			mSqmWifiRecord.setAttribute("accessProcedure", param.mAccessProcedure);
			mSqmWifiRecord.setAttribute("securityMode", param.mSecurityMode);
			mSqmWifiRecord.setAttribute("ssid", param.mSsid);
			
			// Uses the level seeded by setSQMInfo, converted to a percentage by the counter.
			mSqmWifiRecord.setAttribute("signalStrength", Integer.toString(mWifiTrafficCounter.getWiFiSignalPercentage()));
			mSqmWifiRecord.setAttribute("directoryId", param.mDirectoryId);
			mSqmWifiRecord.setNextCall(NextCall.SQM_START_END);	
		}
	}
	
	/**
	 * Unlike the Wi-Fi path, no recovery is attempted: the start only proceeds from START_BEGIN.
	 */
	public void createMdsStartRecordBegin(SQMMdsSessionParams param)
	{
		synchronized (this) {
			
			if (mSqmMdsRecord.getNextCall() != NextCall.SQM_START_BEGIN) {
				Log.w(TAG, String.format("createMdsStartRecordBegin called, but %s expected", 
												mSqmMdsRecord.getNextCall().toString()));
				return;
			}
			Log.d(TAG, "createMdsStartRecordBegin");
			Log.d(TAG, String.format("Signal level (dBM)= %d", mMdsTrafficCounter.getSignalStrength()));
			
			createStartRecordBegin(param, mSqmMdsRecord);
			
			mSqmMdsRecord.setAttribute("cellId", param.mCellId);
			mSqmMdsRecord.setAttribute("country", param.mCountry);
			mSqmMdsRecord.setAttribute("deviceId", param.mDeviceId);
			mSqmMdsRecord.setAttribute("imei", param.mImei);
			mSqmMdsRecord.setAttribute("imsi", param.mImsi);
			mSqmMdsRecord.setAttribute("networkId", param.mNetworkId);
			mSqmMdsRecord.setAttribute("networkName", param.mNetworkName);
			mSqmMdsRecord.setAttribute("networkType", param.mNetworkType);
			mSqmMdsRecord.setAttribute("roamingIndicator", param.mRoamingIndicator);
						
			mSqmMdsRecord.setAttribute("signalStrength", Integer.toString(mMdsTrafficCounter.getMdsSignalPercentage()));
			mSqmMdsRecord.setNextCall(NextCall.SQM_START_END);	
		}
	}
		
	/**
	 * Completes the start record with status and end time, using index "0" for start records. A
	 * successful connection is also stored in recent-connection history and the database.
	 */
	public void createWifiStartRecordEnd(SQMWifiSessionParams sqmParam)
	{
		synchronized (this) {
			
			if (mSqmWifiRecord.getNextCall() != NextCall.SQM_START_END) {
				Log.w(TAG, String.format("createWifiStartRecordEnd called, but %s expected", 
												mSqmWifiRecord.getNextCall().toString()));
				return;
			}
			Log.d(TAG, "createWifiStartRecordEnd");
            mSqmWifiRecord.setAttribute("endTime",getCurrentTime());
			mSqmWifiRecord.setAttribute("index", "0");
			mSqmWifiRecord.setAttribute("connectionStatus", sqmParam.mConnectionStatus);
			mSqmWifiRecord.setAttribute("connectionStatusCode", sqmParam.mConnectionStatusCode);
			
			if(sqmParam.mConnectionStatus.equals(SQMConnectionRecord.SQM_SUCCESS_CODE)) {
                RecentConnectionHistory.getInstance().setRecentConnInfo(mSqmWifiRecord);
                
                RecentConnectionRecord recRecord = new RecentConnectionRecord(mSqmWifiRecord, mContext);
                mRecConnHelper.recordRecentConnection(recRecord);				
			}
			
			//if this is an unsuccessful connection not initiated by the client,
			//we don't send a SQM record
			boolean saveSqmData = true;
			// A failed connection that the client did not start is not written, though the
			// record's step still advances below.
			if(!mClientInitiatedConnection
					&& mSqmWifiRecord.getAttribute("connectionStatus").equals(SQMConnectionRecord.SQM_FAILURE_CODE)) { //not connected
				
				Log.i(TAG, "not sending failed inherited connection SQM record");
				saveSqmData = false;	
			}
			
			if (mSendSqm && saveSqmData) {
				SQMDataCollector dataCollector = SQMDataCollector.getInstance(mContext);
				dataCollector.WriteSQMRecord(mSqmWifiRecord);
			}

			// Success waits for a stop record, while failure returns to START_BEGIN so the next
			// connection can start a new record.
			if (sqmParam.mConnectionStatus.equals(SQMConnectionRecord.SQM_SUCCESS_CODE)) {
				mSqmWifiRecord.setNextCall(NextCall.SQM_STOP_BEGIN);	
			}
			else {
				mSqmWifiRecord.setNextCall(NextCall.SQM_START_BEGIN);	
			}
			
			mClientInitiatedConnection = false;
		}
	}
	
	/**
	 * Has no failure branch: the mobile record always moves on to STOP_BEGIN after it is written.
	 */
	public void createMdsStartRecordEnd(SQMMdsSessionParams sqmParam)
	{
		synchronized (this) {
			
			if (mSqmMdsRecord.getNextCall() != NextCall.SQM_START_END) {
				Log.w(TAG, String.format("createMdsStartRecordEnd called, but %s expected", 
												mSqmMdsRecord.getNextCall().toString()));
				return;
			}
			Log.d(TAG, "createMdsStartRecordEnd");
			mSqmMdsRecord.setAttribute("endTime", getCurrentTime());
			mSqmMdsRecord.setAttribute("index", "0");
			mSqmMdsRecord.setAttribute("connectionStatus", sqmParam.mConnectionStatus);
			mSqmMdsRecord.setAttribute("connectionStatusCode", sqmParam.mConnectionStatusCode);
			
			if (mSendSqm) {
				SQMDataCollector dataCollector = SQMDataCollector.getInstance(mContext);
				dataCollector.WriteSQMRecord(mSqmMdsRecord);
			}
			
			mSqmMdsRecord.setNextCall(NextCall.SQM_STOP_BEGIN);	
		}	
	}
		
	
	/**
	 * Reuses the start record, so session ID, SSID and MAC attributes carry into the stop record;
	 * only stage, start time and reason are overwritten.
	 */
	public void createWifiStopRecordBegin(int disconnectReason)
	{
		synchronized (this) {
			
			if (mSqmWifiRecord.getNextCall() != NextCall.SQM_STOP_BEGIN) {
				Log.w(TAG, String.format("createWifiStopRecordBegin called, but %s expected", 
												mSqmWifiRecord.getNextCall().toString()));
				return;
			}
			
			Log.d(TAG, "createWifiStopRecordBegin");
			mSqmWifiRecord.setAttribute("stage", "stop");
			mSqmWifiRecord.setAttribute("startTime", getCurrentTime());
			mSqmWifiRecord.setAttribute("disconnectReasonCode", String.format("%d", disconnectReason));
    		mSqmWifiRecord.setNextCall(NextCall.SQM_STOP_END);
		}
	}
	
	public void createMdsStopRecordBegin(int disconnectReason)
	{
		synchronized (this) {
			
			if (mSqmMdsRecord.getNextCall() != NextCall.SQM_STOP_BEGIN) {
				Log.w(TAG, String.format("createMdsStopRecordBegin called, but %s expected", 
												mSqmMdsRecord.getNextCall().toString()));
				return;
			}
			
			Log.d(TAG, "createMdsStopRecordBegin");
			mSqmMdsRecord.setAttribute("stage", "stop");
			mSqmMdsRecord.setAttribute("startTime", getCurrentTime());
			mSqmMdsRecord.setAttribute("disconnectReasonCode", String.format("%d", disconnectReason));
    		mSqmMdsRecord.setNextCall(NextCall.SQM_STOP_END);
		}
	}
	
	/**
	 * From STOP_BEGIN it first runs the stop-begin step with reason 1, so a stop record can be
	 * finished in one call. Byte totals come from the Wi-Fi counter, and index "1" marks stop
	 * records.
	 */
	public void createWifiStopRecordEnd()
	{
		synchronized (this) {
			
			if (mSqmWifiRecord.getNextCall() == NextCall.SQM_STOP_BEGIN) {
				createWifiStopRecordBegin(1);
			}
			else if (mSqmWifiRecord.getNextCall() != NextCall.SQM_STOP_END) {
				Log.w(TAG, String.format("createWifiStopRecordEnd called, but %s expected", 
												mSqmWifiRecord.getNextCall().toString()));
				return;
			}
			
			Log.d(TAG, "createWifiStopRecordEnd");
			Log.d(TAG, String.format("Signal level (dBM)= %d", mWifiTrafficCounter.getSignalStrength()));
			
			mSqmWifiRecord.setAttribute("signalStrength", Integer.toString(mWifiTrafficCounter.getWiFiSignalPercentage()));
			mSqmWifiRecord.setAttribute("uploadedBytes", Long.toString(mWifiTrafficCounter.getBytesTx()));
			mSqmWifiRecord.setAttribute("downloadedBytes", Long.toString(mWifiTrafficCounter.getBytesRx()));
			mSqmWifiRecord.setAttribute("endTime", getCurrentTime());
			mSqmWifiRecord.setAttribute("index", "1");
			
			if (mSendSqm) {
				SQMDataCollector dataCollector = SQMDataCollector.getInstance(mContext);
				dataCollector.WriteSQMRecord(mSqmWifiRecord);
			}
			
			// Returning to START_BEGIN lets the next CONNECTING start a new session record.
			mSqmWifiRecord.setNextCall(NextCall.SQM_START_BEGIN);	
		}
	}
	
	/**
	 * Requires STOP_END strictly; from STOP_BEGIN it logs and returns instead of supplying the
	 * begin step.
	 */
	public void createMdsStopRecordEnd()
	{
		synchronized (this) {
			
			if (mSqmMdsRecord.getNextCall() != NextCall.SQM_STOP_END) {
				Log.w(TAG, String.format("createMdsStopRecordEnd called, but %s expected", 
												mSqmMdsRecord.getNextCall().toString()));
				return;
			}
			
			Log.d(TAG, "createMdsStopRecordEnd");
			Log.d(TAG, String.format("Signal level (dBM)= %d", mMdsTrafficCounter.getSignalStrength()));
			
			mSqmMdsRecord.setAttribute("signalStrength", Integer.toString(mMdsTrafficCounter.getMdsSignalPercentage()));
			mSqmMdsRecord.setAttribute("uploadedBytes", Long.toString(mMdsTrafficCounter.getBytesTx()));
			mSqmMdsRecord.setAttribute("downloadedBytes", Long.toString(mMdsTrafficCounter.getBytesRx()));
			mSqmMdsRecord.setAttribute("endTime", getCurrentTime());
			mSqmMdsRecord.setAttribute("index", "1");
			
			if (mSendSqm) {
				SQMDataCollector dataCollector = SQMDataCollector.getInstance(mContext);
				dataCollector.WriteSQMRecord(mSqmMdsRecord);	
			}
		
			mSqmMdsRecord.setNextCall(NextCall.SQM_START_BEGIN);	
		}
	}
	
	
	/**
	 * These counters supply the byte totals and signal percentages that the stop-end methods read;
	 * none of these methods take the lock.
	 */
	public void updateWifiCounters(DataUsage counters)
	{
		mWifiTrafficCounter.updateCounters(counters);
	}
	
	public void updateMdsCounters(DataUsage counters)
	{
		mMdsTrafficCounter.updateCounters(counters);
	}
	
	public TrafficCounter getWifiCounters()
	{
		return mWifiTrafficCounter;	
	}
	
	public TrafficCounter getMdsCounters()
	{
		return mMdsTrafficCounter;
	}
	
	public void resetWifiCounters(String netif)	
	{
		mWifiTrafficCounter.resetCounters(netif);
	}
	
	public void resetMdsCounters(String netif)
	{
		mMdsTrafficCounter.resetCounters(netif);
	}
	

	
 	/**
 	 * Returns true only for CONNECTED_TO_INTERNET, CONNECTED_TO_WALLED_GARDEN and
 	 * CONNECTED_TO_UNKNOWN_NETWORK. The obj argument must be a WiFiNetwork for CONNECTING and a
 	 * ConnectionStatus for WIFI_STATE_CHANGE.
 	 */
 	public boolean handleWifiNotification(int id, SQMWifiSessionParams sqmParam, Context context, Object obj)
	{
		boolean connected = false;
		
 		switch (id)
 		{
  			case ConnMgrStatusNotification.CONNECTING:
  				
 				WiFiNetwork wiFiNwRecord = (WiFiNetwork)obj;
 				// A network without a defined SSID starts no record, so the later end
 				// notifications are ignored while the record sits in START_BEGIN.
 				if (wiFiNwRecord.ssidDefined()) {
 					setSQMInfo(wiFiNwRecord, wiFiNwRecord.mAccessType, sqmParam);
 					mSqmWifiRecord.setAttribute("accessPointMacAddress", wiFiNwRecord.mBssid);
                	createWifiStartRecordBegin(sqmParam);
 				}
 				break;
 				
 			case ConnMgrStatusNotification.WIFI_STATE_CHANGE:
 				
 				ConnectionStatus status = (ConnectionStatus)obj;
 				// Turning Wi-Fi off closes any open session. From START_BEGIN both calls just log
 				// and return.
 				if (status.getWifiStatus() == WifiManager.WIFI_STATE_DISABLED) {
            		
             		createWifiStopRecordBegin(1);
             		createWifiStopRecordEnd();
             	}
 				break;
 				
 			case ConnMgrStatusNotification.ASSOCIATION_FAILED:
 				sqmParam.mConnectionStatus = SQMConnectionRecord.SQM_FAILURE_CODE;	
 				sqmParam.mConnectionStatusCode = SQMWifiConnectionRecord.SQM_ASSOCIATION_FAILED;
				createWifiStartRecordEnd(sqmParam);
				break;
				
 			case ConnMgrStatusNotification.FAILED_TO_OBTAIN_IP_ADDRESS:
 				sqmParam.mConnectionStatus = SQMConnectionRecord.SQM_FAILURE_CODE;	
 				sqmParam.mConnectionStatusCode = SQMWifiConnectionRecord.SQM_GET_IPADDRESS_FAILED;
				createWifiStartRecordEnd(sqmParam);
 				break;
 			
 			case ConnMgrStatusNotification.CONNECTED_TO_INTERNET:
				sqmParam.mConnectionStatus = SQMConnectionRecord.SQM_SUCCESS_CODE;	
				
				// A connection the client started is reported with status code "0"; any other is
				// reported as inherited.
				if (mClientInitiatedConnection) {
					sqmParam.mConnectionStatusCode = "0";
				} else {
					sqmParam.mConnectionStatusCode = SQMConnectionRecord.SQM_INHERITED_CONNECTION;					
				}
				
				createWifiStartRecordEnd(sqmParam);
				connected = true;
				break;

			case ConnMgrStatusNotification.CONNECTED_TO_WALLED_GARDEN:
			case ConnMgrStatusNotification.CONNECTED_TO_UNKNOWN_NETWORK:
				sqmParam.mConnectionStatus = SQMConnectionRecord.SQM_SUCCESS_CODE;  
				if(mClientInitiatedConnection) {
					sqmParam.mConnectionStatusCode = "0";
				} else {
					sqmParam.mConnectionStatusCode = SQMConnectionRecord.SQM_INHERITED_CONNECTION;
				}
				createWifiStartRecordEnd(sqmParam);
				connected = true;
				break;
 				
 			case ConnMgrStatusNotification.NO_NETWORK_ACCESS:
  				sqmParam.mConnectionStatus = SQMConnectionRecord.SQM_FAILURE_CODE;	
 				// Records a failed start with code -2.
 				sqmParam.mConnectionStatusCode = String.valueOf(-2);
 				createWifiStartRecordEnd(sqmParam);	
				break; 
			
 			case ConnMgrStatusNotification.DISCONNECTED:
 				// From STOP_BEGIN this moves to STOP_END, and the next call writes the record and
 				// returns it to START_BEGIN.
 				createWifiStopRecordBegin(1);
 				createWifiStopRecordEnd();
 				break;
 				
 			default:
				break; 
		}
 		
 		return connected;
	}
	
	/**
	 * Does nothing unless sending is enabled and the previous request has completed. File names
	 * come from the Wi-Fi record.
	 */
	private void sendConnectionRecords()
	{
		if (!mSendSqm) {
			return;
			
		}
		if (mHttpMgr.getRequestState() != HttpClientManager.REQUEST_COMPLETE) {
			
			Log.w(TAG, "sendConnectionRecords ignored due to pending request");
			return;
		}
		
		File sqmFile = new File(mSqmWifiRecord.getFileName(mContext));
		File sqmSendFile = new File(mSqmWifiRecord.getSendFileName(mContext));
    
    	synchronized(this) {
    		
    		/*
    		 * If a send file is still present from a previous request, a new one
    		 * is not written, so records are not duplicated.
    		 */
	    	try{
	    		//rename only if not present
	    		if (!sqmSendFile.exists()) {
	    			
	    			sqmFile.renameTo(sqmSendFile);
	    		}
				
	    	} catch (SecurityException  e) {
	    		
    			String logMsg = String.format("sendSQMRecords: rename failed %s", e.getMessage());
	    		Log.e(TAG, logMsg); 
	    		return;
    		}
    	}
    	
    	// A send file over 40000 bytes is deleted without being sent, which drops those records.
    	if (sqmSendFile.length() > 40000L) { 
    		sqmSendFile.delete();
    		Log.e(TAG, "SQM file is too large, ignoring sendConnectionRecords() and deleting existing contents");
    		return;
    	}

    	// Sized to the file length plus 100 chars to leave room for the XML header and footer.
    	StringBuffer strBuf = new StringBuffer((int)sqmSendFile.length() + 100);
    	
    	strBuf.append(mSqmWifiRecord.getXMLHeader());
		try {
			// If no records file existed, the rename did not happen and the send file is missing.
			// Here FileReader throws FileNotFoundException, the catch below logs it, and no
			// request is sent.
			FileReader reader = new FileReader(sqmSendFile);
			char [] buffer = new char [1024];
			int count;
			
			try {
				// Reads 1024 chars at a time until read returns -1 at end of file.
				while ((count = reader.read(buffer)) > 0) {				
					strBuf.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			strBuf.append(mSqmWifiRecord.getXMLFooter());
			
			String sqmUrl = Config.getInstance(mContext).getSqmConnectionUrl();
			
			mHttpMgr.setContentType("text/xml");
			mHttpMgr.sendHttpRequest(sqmUrl, UserRequest.HTTP_POST, strBuf.toString());
			
		} catch (Exception  e) {
			
			String logMsg = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
			Log.e(TAG, logMsg);
		}
	}
	
		
	/**
	 * Any positive HTTP status deletes the send file, including non-200 responses, so a rejected
	 * batch is not sent again on a later ONLINE event. A retry resends the same request object
	 * rather than rereading the file.
	 */
	public void httpInterfaceCallback(UserRequest request)
	{
		if (mHttpMgr.getStatusCode() > 0) {
		
			try {
				File sendFile = new File (mSqmWifiRecord.getSendFileName(mContext));
				if (!sendFile.delete()) {
					
					String logMsg = String.format("Unable to delete %s", mSqmWifiRecord.getSendFileName(mContext));
					Log.e(TAG, logMsg);
				}
			} catch (SecurityException e) {
					
				String logMsg = String.format("SecurityException %s", e.getMessage());
				Log.e(TAG, logMsg);
			}
		}
		
		if (mHttpMgr.getStatusCode() != HttpURLConnection.HTTP_OK) {
			
			Log.e(TAG, String.format("Failed to upload SQM connection record: HTTP status=%d", mHttpMgr.getStatusCode()));
			if (mHttpMgr.getResponseData() != null) {
				Log.e(TAG, mHttpMgr.getResponseData());
			}
			// With RETRY_COUNT 1, the first failure has count 0 and is retried, while a second
			// failure has count 1 and stops.
			if (request.getRetryCount() < RETRY_COUNT) {
				Log.d(TAG, "Retrying...");
				request.incrementRetryCount();
				mHttpMgr.sendHttpRequest(request);
			}
		}		
		else { 
    		Log.d(TAG, "Successfully sent SQM connection records");
    	}
	}

	
	
	/**
	 * Formats the current time in GMT as month/day/year with 24-hour time. A new SimpleDateFormat
	 * is built on each call because that class is not thread-safe.
	 */
	private String getCurrentTime()
	{
	  Date now = new Date(); 
	  SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	  sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	  
	  return sdf.format(now);
	}
	private String getLocationInfo(Context context)
	{
		return "";
	}
	
    /**
     * Uploads only when a connectivity-change broadcast carries an event in the ONLINE state. The
     * CONNECTION_EVENT extra is read without a null check.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
               
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                Log.d(TAG, "Received intent: " + action);
                
                if (action.equals("lk.dialog.wifi.ConnectivityChange")) {
                    
                	ConnectionMgr.ConnectionEvent event = intent.getParcelableExtra("CONNECTION_EVENT");
                    if(event.mState == ConnectionMgr.ConnectionState.ONLINE) {
                    	
                    	sendConnectionRecords();
                    }
                }
            }
        };	

}

/*
 * Builds an XML client record and uploads it whenever a connectivity broadcast reports the ONLINE
 * state. The record describes the install, environment, product, profile, network directories and
 * device. The constructor registers the receiver. Each ONLINE event runs sendClientRecord, which
 * compares the fresh record with the copy SQMDataCollector last stored and stops if they match.
 * Otherwise it resets the client ID timestamp, rebuilds the record and POSTs it through one reused
 * HttpClientManager. The callback stores the record only on HTTP 200 and retries a failed upload
 * once. mContext is assigned in sendClientRecord, and the private getters read it.
 */
package lk.dialog.wifi.SQM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.DirectoryXml;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Http.HttpCallBack;
import lk.dialog.wifi.Http.HttpClientManager;
import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.App;
import lk.dialog.wifi.Util.DeviceInfo;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Wlan.ConnectionMgr;

public class SQMClientHelper implements HttpCallBack
{
	private Context mContext;
	private HttpClientManager mHttpMgr;
	
	private SQMClientRecord mSqmClientRecord;
	private String mSqmClientRecordStr;

	private final String TAG = "OM.SQMClientHelper";
	
	private String mProductBuildDate = "";
	private String mLastUpdated = "";

	/**
	 * Reacts only to the app's own connectivity action, and only when the parcelled event's state
	 * is ONLINE; other states are ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d(TAG, "Received intent: " + action);

			if (action.equals("lk.dialog.wifi.ConnectivityChange"))
			{
				ConnectionMgr.ConnectionEvent event = intent.getParcelableExtra("CONNECTION_EVENT");

				if ( event.mState == ConnectionMgr.ConnectionState.ONLINE)
				{
					sendClientRecord(context);
				}
			}
		}
	};

	/**
	 * Allows one extra attempt: after the first failure retryCount is 0 < 1, so it becomes 1 and
	 * the request is resent; after a second failure 1 < 1 is false and no further retry happens.
	 */
	private final int RETRY_COUNT = 1;
	
	public SQMClientHelper(Context context)
	{
		mSqmClientRecord = new SQMClientRecord();

		IntentFilter filter = new IntentFilter();
		filter.addAction("lk.dialog.wifi.ConnectivityChange");
		context.registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Fills the shared record's attributes and formats them. Product, component, profile,
	 * directory and device values are already XML fragments, which getFormattedRecord inserts
	 * unescaped; the scalar values are escaped there.
	 */
	public String getClientRecord(Context context)
	{
		mSqmClientRecord.setAttribute(SQMClientRecord.CLIENT_ID, getClientID());
		mSqmClientRecord.setAttribute(SQMClientRecord.CLIENT_ID_TIME_STAMP, getClientIDTimestamp());
		mSqmClientRecord.setAttribute(SQMClientRecord.COMPANY_ID, getCompanyID());
		mSqmClientRecord.setAttribute(SQMClientRecord.INSTALL_ID, getInstallId());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_LOCALE, getCurrentSystemLocale());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_OS, getOSName());
		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_OS_VERSION, getOSVersion());

		String productVersion = App.getProductVersion(context);
		mProductBuildDate = getProductBuildDate(context);
		
		mLastUpdated = ApplicationPrefs.getInstance(context).getLastProfileUpdate();
		Log.d(TAG, "Last updated profile "+mLastUpdated);

		// With no stored profile-update time, the profile's lastUpdated falls back to the build
		// date read from the raw resource.
		if(mLastUpdated.equals(""))
			mLastUpdated = mProductBuildDate;
			
		mSqmClientRecord.setAttribute(SQMClientRecord.PRODUCT_INFO, getProductInfo(productVersion, mProductBuildDate));
		mSqmClientRecord.setAttribute(SQMClientRecord.PRODUCT_COMPONENTS, getProductComponents(productVersion, mProductBuildDate));

		mSqmClientRecord.setAttribute(SQMClientRecord.PROFILES_LIST, getAllProfiles(mLastUpdated));

		mSqmClientRecord.setAttribute(SQMClientRecord.NETWORK_DIRECTORY_LIST, getNetworkDirectoryDetails());

		mSqmClientRecord.setAttribute(SQMClientRecord.HOST_DEVICE_TYPE, getHostDeviceType());	

		return mSqmClientRecord.getFormattedRecord(context);
	}
	
	private String getHostDeviceType()
	{
		String hostDevice = String.format("<manufacturer>%s</manufacturer><model>%s</model>"
									, StringUtil.xmlEscape(Build.MANUFACTURER)
									, StringUtil.xmlEscape(Build.MODEL));
		
		return hostDevice;
	}
	
	/**
	 * Returns the first line of the raw build resource, or "" when the context is null or reading
	 * throws; errors are logged, not rethrown.
	 */
	private String getProductBuildDate(Context context)
	{
		String productBuildDate = "";
		InputStream inStream = null;
		
		if( context != null) 
			inStream = context.getResources().openRawResource(R.raw.build);
		
		if( inStream != null)
		{
			try
			{
				BufferedReader buffreader=new BufferedReader(new InputStreamReader(inStream));
				productBuildDate = buffreader.readLine();
				buffreader.close();
				inStream.close();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(TAG, " build.txt file not found");
		}		
		
		return productBuildDate;		
	}
	
	/**
	 * The on-disk copy is written only after a successful upload, so a matching string means
	 * nothing changed since the last accepted send.
	 */
	private void sendClientRecord(Context context)
	{
		mContext = context;

		mSqmClientRecordStr = getClientRecord(context);	
		
		// The sqm file in directory should be compared with the mSqmClientRecordStr 
		SQMDataCollector dc = SQMDataCollector.getInstance(mContext);
		String lastSentClientRecord = dc.ReadFromDisk(mSqmClientRecord);
		
		if (mSqmClientRecordStr.equals(lastSentClientRecord)) 
			return;
		
		// The comparison above uses the stored timestamp, so unchanged data matches; once a change
		// is found, the timestamp is reset and the record rebuilt so the upload and the later
		// saved copy carry the new timestamp.
		UserPref.getInstance(mContext).resetClientIDTimestamp();
		
		mSqmClientRecordStr = getClientRecord(context);	
				
		// Created once and reused, because httpInterfaceCallback reads the status code and
		// response from this same manager.
		if (mHttpMgr == null) 
		{
			mHttpMgr = new HttpClientManager(this, "ExampleSQM");
		}
		String sqmUrl = Config.getInstance(mContext).getSqmClientUrl();
		if (sqmUrl != null)
		{
			mHttpMgr.setContentType("text/xml");
			// With no client URL configured nothing is sent, and the stored copy stays as before,
			// so the next ONLINE event compares again.
			mHttpMgr.sendHttpRequest(sqmUrl, UserRequest.HTTP_POST, mSqmClientRecordStr);
		}
		else
		{
			Log.e(TAG, "SQM client URL is null");
		}
	
		Log.d(TAG,mSqmClientRecordStr);
	
	}

	/**
	 * Runs when an upload finishes; it writes mSqmClientRecordStr, the string that was sent, so
	 * the next comparison sees it. On failure nothing is stored, so a later ONLINE event finds a
	 * difference and uploads again.
	 */
	@Override
	public void httpInterfaceCallback(UserRequest userReq)
	{
		if (mHttpMgr.getStatusCode() == HttpURLConnection.HTTP_OK) 
		{
			SQMDataCollector dc = SQMDataCollector.getInstance(mContext);
			dc.WriteSQMRecord(mSqmClientRecord, mSqmClientRecordStr);
			Log.d(TAG, String.format("Successfully sent SQM client record"));
		} 
		else 
		{
			Log.e(TAG, String.format("Failed to upload SQM client record: HTTP status=%d", mHttpMgr.getStatusCode()));
			if (mHttpMgr.getResponseData() != null) 
			{
				Log.e(TAG, mHttpMgr.getResponseData());
			}
			
			if (userReq.getRetryCount() < RETRY_COUNT) 
			{
				Log.d(TAG, "Retrying...");
				userReq.incrementRetryCount();
				mHttpMgr.sendHttpRequest(userReq);
			}
		}
	}

	/**
	 * One <networkDirectory> element per configured directory, in list order; an empty list gives
	 * "", which leaves <networkDirectories> empty.
	 */
	private String getNetworkDirectoryDetails()
	{
		StringBuffer buf = new StringBuffer(500);
		
		for (DirectoryXml dirXml : Config.getInstance(mContext).getDirectoryXmlList())
		{
			buf.append( String.format("<networkDirectory><id>%s</id><version>%s</version></networkDirectory>", dirXml.getId(), dirXml.getVersion()) );
		}
				
		return buf.toString();
	}
	
	private String getProductInfo(String productVersion, String productLastUpdate)
	{
		String productID = "Open Mobile Android";
		
		String xmlFormat = "<id>%s</id><version>%s</version><lastUpdated>%s</lastUpdated>";
		String productInfo = String.format(xmlFormat, productID, productVersion, productLastUpdate);

		return productInfo;
	}

	private String getProductComponents(String productVersion, String productLastUpdate)
	{		
		return String.format("<components><component><id>OpenMobile.apk</id><version>%s</version><lastUpdated>%s</lastUpdated></component></components>", productVersion, productLastUpdate);
	}

	private String getClientID()
	{
		ApplicationPrefs appPref = ApplicationPrefs.getInstance(mContext);

		// If we are fully activated, use the clientId provided.
		if (appPref.getAppActivatedState() == 2)
			return UserPref.getInstance(mContext).getClientID();

		// For all other states, use our internal GUID.
		return appPref.getGuid();
	}
	
	private String getClientIDTimestamp()
	{
		return UserPref.getInstance(mContext).getClientIDTimestamp();
	}
	
	private String getCurrentSystemLocale()
	{
		return Locale.getDefault().toString();
	}
	
	private String getOSName()
	{
		return "Android";
	}
	
	private String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	private String getDeviceInfo()
	{
		return DeviceInfo.getDescription();
	}
	
	/**
	 * Emits exactly one <profile> element for the configured profile ID and version, using the
	 * given lastUpdated value.
	 */
	private String getAllProfiles(String lastUpdated)
	{
		String allProfiles = "<profile>"
									+ "<id>" + Config.getInstance(mContext).getProfileID() + "</id>"
									+ "<version>" + Config.getInstance(mContext).getProfileVersion()+ "</version>"
									+ "<lastUpdated>" + lastUpdated + "</lastUpdated>"
								+ "</profile>";
		return allProfiles;
	}
	
	private String getCompanyID()
	{
		return Config.getInstance(mContext).getCompanyID();
	}
	
	/**
	 * Same GUID that getClientID returns before the activated state 2 is reached, so until then
	 * client ID and install ID are equal.
	 */
	private String getInstallId()
	{
		return ApplicationPrefs.getInstance(mContext).getGuid();
	}
}

package lk.dialog.wifi.Util;

import android.content.Context;

import java.util.ArrayList;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Http.HttpCallBack;
import lk.dialog.wifi.Http.HttpClientManager;
import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.Wlan.InternetStatusCallback;

/**
 * Logic for walled garden identification, internet status update thru HTTP request.
 */
public class TestAmIOn implements HttpCallBack{
	private static final String	TAG	= "OM.TestAmIOn";

	private HttpClientManager	mHttpMgr;
	private INTERNET_STATUS mStatus = INTERNET_STATUS.UNKNOWN;	
	private INTERNET_STATUS mOverrideStatus = INTERNET_STATUS.UNKNOWN;
	private AmIOnEntry mAmIOnEntry;
	/**
	 * Only getInstance is synchronized; the other state is shared without locking.
	 */
	private static TestAmIOn mInstance=null;
	private InternetStatusCallback mInternetStatusCallback;
	private long mLastTestTS = 0;
	/**
	 * Round-robin: with three URLs, successive tests use entries 0, 1, 2, 0.
	 */
	private int mIndex = 0;		// index into the list of test URLs

	public static synchronized TestAmIOn getInstance()
	{
		if (mInstance == null) mInstance = new TestAmIOn();
		return mInstance;
	}

	private TestAmIOn() 
	{
		mHttpMgr	= new HttpClientManager(this,Constants.USER_AGENT);
	}

	/**
	 * to register InternetStatusCallback
	 * @param cb
	 */
	public void registerCallback(InternetStatusCallback cb)
	{
		mInternetStatusCallback = cb;
	}

	/**
	 * Getting internet status from TestAmIonStatus
	 * @return
	 *    INTERNET_STATUS ->(UNKNOWN, CONNECTED, DISCONNECTED, WALLED_GARDEN)
	 */
	public INTERNET_STATUS getStatus()
	{
		return mStatus;
	}

	public void setStatus(INTERNET_STATUS status)
	{
		mStatus = status;
	}

	public long timeElapsedSinceLastTest()
	{
		// Result is in seconds. Before the first test the timestamp is 0, so this returns seconds
		// since the epoch.
		return (System.currentTimeMillis() - mLastTestTS)/1000;
	}

	/**
	 * Identification of Walled garden by hitting server Url
	 * @param context
	 * @param tag
	 */
	public void testConnection(Context context, int tag)
	{
		// Stamped before the list check, so an attempt with no URLs configured still counts as a
		// test.
		mLastTestTS = System.currentTimeMillis();
		ArrayList<AmIOnEntry> urlList = Config.getInstance(context).getAmIOnList();
		if (urlList.size() > 0) {
			// The chosen entry is kept for the callback; a second test before the reply changes
			// which expected text is checked.
			mAmIOnEntry = urlList.get(this.mIndex++ % urlList.size());
			mHttpMgr.sendHttpRequest(mAmIOnEntry.getUrl(),0,null, tag, true);
		} else {
			Log.e(TAG, "No AmIOn URL configured");
		}
	}
	/**
	 * Sets the internet status from the HttpClientManager response and reports it to the registered callback
	 * @param userReq
	 * 
	 * 1.if an override status is set, it is used instead
	 * 2.CONNECTED Status-> status code 200 and the response contains the expected text
	 * 3.WALLED GARDEN Status-> any other status code > 0 received from the server
	 * 4.NOT CONNECTED Status-> no status code received
	 */
	@Override
	public void httpInterfaceCallback(UserRequest userReq) 
	{
		// UNKNOWN means no override; any other value wins over the HTTP result.
		if (mOverrideStatus != INTERNET_STATUS.UNKNOWN) {
			Log.w(TAG, "TESTMODE: override with " + mOverrideStatus);
			mStatus = mOverrideStatus;
		} else if (mHttpMgr.getStatusCode() == 200 && mHttpMgr.getResponseData().contains(mAmIOnEntry.getResponse())) {
			this.mStatus = INTERNET_STATUS.CONNECTED;
		} else if (mHttpMgr.getStatusCode() > 0) {
			this.mStatus = INTERNET_STATUS.WALLED_GARDEN;
		} else {
			this.mStatus = INTERNET_STATUS.DISCONNECTED;
		}

		// Without a registered callback the status is only stored.
		if (mInternetStatusCallback != null)
			mInternetStatusCallback.onInternetStatusCallback(mStatus, userReq.getRequestId());
	}   

	/**
	 * Test mode only - subsequent testConnection calls return the set override value
	 * @param status
	 */
	public void setOverride(INTERNET_STATUS status)
	{
		mOverrideStatus = status;
	}

	/**
	 * Test mode - get the override status
	 * @return
	 */
	public INTERNET_STATUS getOverride()
	{
		return mOverrideStatus;
	}

	public static class InternetTestResult
	{
		public InternetTestResult(INTERNET_STATUS status, int id) { mInternetStatus = status; mId = id;}
		public INTERNET_STATUS mInternetStatus;
		public int mId;
	}
	
	public enum INTERNET_STATUS {UNKNOWN, CONNECTED, DISCONNECTED, WALLED_GARDEN}
}

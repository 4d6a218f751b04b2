/*
 * Coordinates a device's WiFi connection, hotspot authentication and usage reporting as a single
 * shared instance. WiFiManager events, system broadcasts, Internet probe results and authenticator
 * callbacks arrive here; probe results and GIS-style responses are reposted to MyHandler, and the
 * outcome updates AuthState, the auto-connect manager, SQM records and the one registered
 * ConnectionMgrCallBack. getInstance runs initialize, which listens only for connectivity and
 * provisioning; activate, triggered by a successful provision message or called directly, creates
 * the SQM helper, authenticators and AutoConnectMgr, and most other methods need those. A connect
 * flows from connect through the CONNECTING and RECEIVED_IP_ADDRESS events to a delayed Internet
 * test. A walled-garden result then starts login, and the authenticator reply ends in
 * processLoggedIn or processFailure, which may retry with the network's next record.
 */
package lk.dialog.wifi.Wlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.ixvirio.easywifi.Hotspot;

import lk.dialog.wifi.Auth.CGAuthenticator;
import lk.dialog.wifi.Auth.CaptchaCallback;
import lk.dialog.wifi.Auth.DSAuthenticator;
import lk.dialog.wifi.Auth.DSCallback;
import lk.dialog.wifi.Auth.GCAuthenticator;
import lk.dialog.wifi.Auth.GISAuthenticator;
import lk.dialog.wifi.Auth.GISCallback;
import lk.dialog.wifi.Auth.GisResponseCode;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwListStore;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Data.IpassNwRecordList;
import lk.dialog.wifi.Data.LogoutStore;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.SQM.SQMClientHelper;
import lk.dialog.wifi.SQM.SQMConnectionHelper;
import lk.dialog.wifi.SQM.SQMMdsSessionParams;
import lk.dialog.wifi.SQM.SQMWifiSessionParams;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionMessageParceable;
import lk.dialog.wifi.Usage.DataUsage;
import lk.dialog.wifi.Usage.TrafficCounter;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Util.AmIOnEntry;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.NaiString;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Util.TestAmIOn;

/**
 * Implements the WiFi, GIS, DS, Internet-status and captcha callback interfaces so each subsystem
 * reports back to this one object.
 */
public class ConnectionMgr implements WiFiManager.Callback, GISCallback, DSCallback, InternetStatusCallback, CaptchaCallback
{
	private static final String TAG = "OM." + ConnectionMgr.class.getSimpleName();
	
	/**
	 * Broadcast by sendConnectionStatusIntent with a ConnectionEvent stored under
	 * EXTRA_CONNECTION_EVENT.
	 */
	public static final String ACTION_CONNECTIVITY_CHANGE = "lk.dialog.wifi.ConnectivityChange";
	/**
	 * Broadcast once, at the end of the first activate call that actually creates the helpers.
	 */
	public static final String ACTION_ACTIVATED = "lk.dialog.wifi.ConnectMgr.ACTIVATED";
	
	public static final String EXTRA_CONNECTION_EVENT = "CONNECTION_EVENT";
	
	/**
	 * Access types come from the prefix of a record's auth method in getAccessType; login, logout
	 * and the Internet-test handling switch on them.
	 */
	public static final int ACCESS_TYPE_UNKNOWN = 0;
	public static final int ACCESS_TYPE_OTHER = 1;
	public static final int ACCESS_TYPE_GIS = 2;
	public static final int ACCESS_TYPE_IXVIRIO = 3;
	public static final int ACCESS_TYPE_GC_CAPTCHA = 4;
	public static final int ACCESS_TYPE_CG_CAPTCHA = 5;
	
	/**
	 * Public message code that gisAuthenticatorCallback posts to MyHandler; it shares that handler
	 * with the private HMSG_ codes below, so all values must stay distinct.
	 */
	public static final int HMSG_GIS_RESPONSE = 7;
	
	/**
	 * Compared against the lowercased NetworkInfo type name; any type other than wifi takes the
	 * mobile path, and wimax only adds a label there.
	 */
	public static final String NET_TYPE_MOBILE = "mobile";
	public static final String NET_TYPE_WIMAX = "wimax";
	public static final String NET_TYPE_WIFI = "wifi";
	
	/**
	 * Receives every event passed to sendNotification, including WiFi events, login results and
	 * synthesized test outcomes; one listener is held at a time.
	 */
	public interface ConnectionMgrCallBack
	{
		void onConnectionMgrStatusNotify(int event, Object data);
	}
	
	/**
	 * Receives captcha success and failure with a flag telling the browser UI whether to show
	 * itself.
	 */
	public interface BrowserCallback
	{
		void onNotify(int event, boolean show);
	}
	
	/**
	 * LOGGING_IN and LOGGING_OUT count as transitioning, and wake tests are skipped while either
	 * is set.
	 */
	public enum AuthState
	{ 
		UNKNOWN, // disconnected
		AUTHENTICATED,
		UNAUTHENTICATED_ASSOCIATED,
		UNAUTHENTICATED,
		LOGGING_IN,
		LOGGING_OUT,
	}
	
	/**
	 * FORCED_CONN makes doconnect acquire the full-power WiFi lock and makes processFailure ask
	 * for the next record in forced mode.
	 */
	public enum ConnMode
	{ 
	    UNINITIALIZED,
      	USER_CONN,
      	AUTO_CONN,
      	FORCED_CONN,      	
	}
	
	/**
	 * CONNECTED marks an Android-level association; ONLINE and DISCONNECTED are the only states
	 * this class broadcasts.
	 */
	public enum ConnectionState
	{
		CONNECTED, // Android Level3 WiFi connection
		ONLINE,
		DISCONNECTED
	}
	
	/**
	 * The state crosses the parcel as its ordinal, so reordering ConnectionState constants changes
	 * what a reader decodes from a writer built with another order.
	 */
	public static class ConnectionEvent implements Parcelable
	{
		public ConnectionState mState;
		public String mNetType;
		
		public ConnectionEvent(ConnectionState state, String type)
		{
			mState = state;
			mNetType = type;
		}
		
		private ConnectionEvent(Parcel in)
		{
			// Reads the fields in the same order writeToParcel writes them; an ordinal outside the
			// enum throws ArrayIndexOutOfBoundsException.
			mState = ConnectionState.values()[in.readInt()];
			mNetType = in.readString();
			
		}
		
		public int describeContents()
		{
			return 0;
		}
		
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeInt(mState.ordinal());
			parcel.writeString(mNetType);
		}
		
	    public static final Parcelable.Creator<ConnectionEvent> CREATOR = new Parcelable.Creator<ConnectionEvent>()
	    {
	        public ConnectionEvent createFromParcel(Parcel in) 
	        {
	            return new ConnectionEvent(in);
	        }
	        
	        public ConnectionEvent[] newArray(int size)
	        {
	        	return new ConnectionEvent[size];
	        }
	    };
	}
	
	/**
	 * Private handler codes; 7 is taken by the public HMSG_GIS_RESPONSE.
	 */
	private static final int HMSG_TEST_INTERNET = 2;
	private static final int HMSG_WAKE_TEST = 3;
	private static final int HMSG_LOGIN = 4;
	private static final int HMSG_POLLING_TRAFFIC_STATS = 5;
	private static final int HMSG_LAZY_REMOVAL = 6;
	private static final int HMSG_INTERNET_TEST_RESULT = 8;
	
	/**
	 * Static, replaced with empty networks whenever getInstance builds a new instance, then set by
	 * doconnect and by the CONNECTING event.
	 */
	private static WiFiNetwork mConnectedNetwork;
	private static WiFiNetwork mConnectingNetwork;
	private AuthState mAuthState;
	/**
	 * Reset on each activated WiFi CONNECTED broadcast; the connecting time is reset in
	 * WifiConnect.run.
	 */
	private Date mWifiConnectedTime = new Date();
	private Date mWifiConnectingTime = new Date();
	private WiFiManager mWiFiManager;
	private DSAuthenticator mDSMgr;
	private GISAuthenticator mGISMgr;
	private GCAuthenticator mGCMgr;
	private CGAuthenticator mCGMgr;
	private TestAmIOn mInternetTest;
	private Context mContext = null;
	private NaiString mNaiString;
	private String mPassword;
	/**
	 * Set from the connected network's record on CONNECTING and again in processFailure when the
	 * next record is tried.
	 */
	private int mAccessType = ACCESS_TYPE_UNKNOWN;
	/**
	 * Counts failed Internet probes in one cycle; wakeTestConnection and RECEIVED_IP_ADDRESS reset
	 * it to zero.
	 */
	private int mInternetTestCount = 0;
	private LogoutStore mGISLogoutStore;
	
	/**
	 * Cleared by doconnect and set once login is scheduled; a walled garden seen while it is true
	 * means no doconnect preceded this association, the case the logs attribute to Android's own
	 * auto-connect.
	 */
	private boolean mCredentialsSent;
	
	private static ConnectionMgr sConnectionMgr = null;
	private MyHandler mHandler;

	private SQMWifiSessionParams mWifiSessionParams;
	private SQMMdsSessionParams mMdsSessionParams;
	/**
	 * Its being non-null is what isActivated reports, so activate must run before any method that
	 * uses it.
	 */
	private SQMConnectionHelper mSQMConnectionHelper;
	
	private AutoConnectMgr mACM;
	
	private ConnectionMgrCallBack mConnectionMgrCallBack;
	private BrowserCallback mBrowserCallback;
	
	private DataUsage mCounter;
	private UsageHelper mUsageHelper;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, the delay before a disconnected auth network is removed from
	 * Android's saved list.
	 */
	private final int LAZY_REMOVAL_PERIOD = 10 * 60 * 1000; // ms
	/**
	 * 15 * 1000 = 15000 ms between traffic-counter polls.
	 */
	private final int TRAFFIC_STATS_POLL_INTERVAL = 15 * 1000;
	/**
	 * Refreshed both from connectivity broadcasts and from the active network on every traffic
	 * poll.
	 */
	private boolean mWifiConnected = false;
	private boolean mIsMdsConnected = false;
	
	private CookieSyncManager mCookieSyncMgr;
	
	/**
	 * Success needs both a PROVISION_COMPLETED operation state and a SUCCESS result; a completed
	 * provision with any other result is rejected.
	 */
	private boolean isProvisionSuccessful(Intent intent)
	{
		ProvisionMessageParceable parceableMessage = intent.getParcelableExtra(ProvisionManager.EXTRA_PROVISION_RESULT);
		ProvisionManager.ProvisionOperationState operationState = parceableMessage.getOperationState();
		
		return operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && parceableMessage.getResult() == ProvisionManager.ProvisionResult.SUCCESS;
	}
	
	/**
	 * On a successful provision it activates, loads credentials, registers the screen and shutdown
	 * receivers, syncs the auto-connect manager to the screen state and runs a wake test.
	 */
	private BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ProvisionManager.ACTION_PROVISION_MESSAGE))
			{
				if (isProvisionSuccessful(intent))
				{
					ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
					int appState = prefs.getAppActivatedState();
					// activate must come first because initAuthEnvironment calls
					// mSQMConnectionHelper, which is null until activation. Reports are enabled
					// only when the stored activated state equals 2.
					activate(appState == 2);
					
					initAuthEnvironment();
					registerBroadcastReceiver();
					
					// Screen broadcasts only arrive after registerBroadcastReceiver, so the
					// current state is read once here to seed the auto-connect manager.
					PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					mACM.onScreenStateChanged(pm.isScreenOn());
					wakeTestConnection();
				}
			}
		}
	};
	
	/**
	 * Loads the stored user credentials and auth format into the NAI string and gives that string
	 * to the SQM helper. It holds the scan-only lock when the config forces a directory
	 * auto-connect and releases it otherwise, then deletes stale directory entries.
	 */
	private void initAuthEnvironment()
	{
		UserPref up = UserPref.getInstance(mContext);
		setAuthInfo(up.getUserName(), up.getDomain(), up.getPassword(), 
					Config.getInstance(mContext).getAccounts().getAuthFormat());
		mSQMConnectionHelper.setNaiString(mNaiString);
		if(Config.getInstance(mContext).hasForceAutoConnectDir()) {
			mWiFiManager.mWifiScanOnlyLock.acquire();
		} else {
			mWiFiManager.mWifiScanOnlyLock.release();

		}
		
		removeiPassEntries();
	}
	
	/**
	 * Uses Context.sendBroadcast, so the event goes out system-wide rather than through
	 * LocalBroadcastManager.
	 */
	private void sendConnectionStatusIntent(ConnectionState connState, String netType)
	{
        Intent intent = new Intent(ACTION_CONNECTIVITY_CHANGE);
        ConnectionEvent event = new ConnectionEvent(connState, netType);
        
        intent.putExtra(EXTRA_CONNECTION_EVENT, event);
        mContext.sendBroadcast(intent);
	}
	
	/**
	 * One receiver serves two registrations: connectivity from initialize, and client ID, screen
	 * and shutdown from registerBroadcastReceiver.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(mContext);
			prefs.getAppActivatedState();
			
			Log.d(TAG, "Received intent " + action);
			
			// A newly received client ID re-initializes the DS authenticator with the stored
			// value.
			if ( action.equals("lk.dialog.wifi.ClientIDReceived"))
			{
				UserPref userPref = UserPref.getInstance(context);
				mDSMgr.initialize(userPref.getClientID());
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Lowercasing turns a type name such as "WIFI" into "wifi" for the comparison with
				// NET_TYPE_WIFI.
				String status = ni.getTypeName().toLowerCase();
				
				Log.d(TAG, "CONNECTIVITY_ACTION: " + status);
				
				if ( status.equals(NET_TYPE_WIFI))
				{
					// A link counts as connected if its state is CONNECTED or isConnected()
					// reports true. The same holds for mobile data below.
					mWifiConnected = (ni.getState() == NetworkInfo.State.CONNECTED);
					
					if(!mWifiConnected) {

						mWifiConnected = ni.isConnected();
						Log.d(TAG, "wifi connected:"+ Boolean.toString(mWifiConnected));
					}
					// Before activation only the status broadcast goes out; counters, SQM records,
					// auth state and lazy removal are skipped.
					if (!isActivated())
					{
						if(mWifiConnected) {
							
							sendConnectionStatusIntent(ConnectionState.ONLINE, NET_TYPE_WIFI);
						} else {
							sendConnectionStatusIntent(ConnectionState.DISCONNECTED, NET_TYPE_WIFI);

						}
						return;
					}

					
					// Counters are reset only on a true CONNECTED state, so a link that counts as
					// connected only through isConnected() does not reset them.
					if (ni.getState() == NetworkInfo.State.CONNECTED)
					{
						Log.d(TAG, "wifi CONNECTED, resetting wifi counters");
						mSQMConnectionHelper.resetWifiCounters(getConnectedSsid());
						mUsageHelper.setLastWifiCounters(mCounter);

					
						mWifiConnectedTime = new Date();						
					}
					else if (ni.getState() == NetworkInfo.State.DISCONNECTED)
					{
						Log.d(TAG, "wifi DISCONNECTED");
						
						// Losing WiFi clears the auth state and releases the full-power lock that
						// a forced connect may have taken.
						setAuthState(AuthState.UNKNOWN);
						
						sendConnectionStatusIntent(ConnectionState.DISCONNECTED, NET_TYPE_WIFI);
						
						mWiFiManager.mWifiFullPowerLock.release();


						// Only networks needing authentication are queued. Disconnecting at
						// 1000000 ms stores a due time of 1600000, and the delayed message runs
						// flushLazyEntries after 600000 ms. A second disconnect on the same SSID
						// overwrites the due time and posts another message; an earlier message
						// finding the entry not yet due leaves it in place.
						if(mConnectedNetwork != null && !StringUtil.isNullOrEmpty(mConnectedNetwork.mSsid) && mConnectedNetwork.requiresAuthentication()) {
							Log.d(TAG, "queue lazy removal for " + mConnectedNetwork.mSsid);
							mLazyFlushList.put(mConnectedNetwork.mSsid, System.currentTimeMillis() + LAZY_REMOVAL_PERIOD);
							mHandler.sendEmptyMessageDelayed(HMSG_LAZY_REMOVAL, LAZY_REMOVAL_PERIOD);
							
						}

					}
				}
				else
				{
					mIsMdsConnected = (ni.getState() == NetworkInfo.State.CONNECTED);
					
					if(!mIsMdsConnected ) {
						mIsMdsConnected = ni.isConnected();
						Log.d(TAG, "mobile connected:"+ Boolean.toString(mIsMdsConnected));
					}
					
					if (!isActivated())
					{
						if(mIsMdsConnected) {
							
							sendConnectionStatusIntent(ConnectionState.ONLINE, NET_TYPE_MOBILE);
						} else {
							sendConnectionStatusIntent(ConnectionState.DISCONNECTED, NET_TYPE_MOBILE);
						}
						return;
					}
					
					// A mobile connect resets the mobile counters, refreshes session parameters
					// and writes a full start record before broadcasting ONLINE.
					if (ni.getState() == NetworkInfo.State.CONNECTED)
					{
						mSQMConnectionHelper.resetMdsCounters(TrafficCounter.MOBILE_DATA);
						mUsageHelper.setLastMdsCounters(mCounter);
						
						mSQMConnectionHelper.setSQMInfo(mMdsSessionParams);

						// The WiMax label is appended after setSQMInfo has filled mNetworkType, so
						// the start record carries it.
						if(status.equals(NET_TYPE_WIMAX)) 
							mMdsSessionParams.mNetworkType += " (WiMax)";	
						mSQMConnectionHelper.createMdsStartRecordBegin(mMdsSessionParams);
						mSQMConnectionHelper.createMdsStartRecordEnd(mMdsSessionParams);
													
						Log.d(TAG, "mobile CONNECTED");
						
						sendConnectionStatusIntent(ConnectionState.ONLINE, NET_TYPE_MOBILE);
					}
					else if (ni.getState() == NetworkInfo.State.DISCONNECTED)
					{
						// A mobile disconnect writes a complete stop record, passing 1 to its
						// begin step as WiFi stops also do.
						mSQMConnectionHelper.createMdsStopRecordBegin(1);
						mSQMConnectionHelper.createMdsStopRecordEnd();
						
						Log.d(TAG, "mobile DISCONNECTED");
						
						sendConnectionStatusIntent(ConnectionState.DISCONNECTED, NET_TYPE_MOBILE);
					}
					
					// Sent for every mobile broadcast after activation, including states other
					// than CONNECTED and DISCONNECTED.
					sendNotification(ConnMgrStatusNotification.MDS_STATE_CHANGE, null);
				}
			}
			else if (action.equals(Intent.ACTION_SCREEN_ON))
			{
				// The wake test starts before the auto-connect manager hears about the screen.
				wakeTestConnection();
				mACM.onScreenStateChanged(true);
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF))
			{
				mACM.onScreenStateChanged(false);
			}
			else if (action.equals(Intent.ACTION_SHUTDOWN))
			{
				// Usage counters are written to storage before the device powers off.
				mUsageHelper.writeCounters();
			}
		}
	};
	
	/**
	 * Guards the second registration so a repeated provision success does not register the
	 * receiver twice.
	 */
	private boolean mIsRegistered = false;
	/**
	 * Maps SSID to the time in ms after which its Android config may be removed.
	 */
	private HashMap<String, Long> mLazyFlushList = new HashMap<String, Long>();
	/**
	 * Bound to the main looper, so DoConnect and WifiConnect run on the main thread in that order.
	 */
	private Handler mConnectionHandler = new Handler(Looper.getMainLooper());
	public ConnMode mConnMode = ConnMode.UNINITIALIZED; 
	
	/**
	 * Starts unauthenticated and not activated; mCredentialsSent starts true, as after a completed
	 * login.
	 */
	private ConnectionMgr()
	{ 
		mCredentialsSent = true;
		mAuthState = AuthState.UNKNOWN;
		mSQMConnectionHelper = null;
		mHandler = new MyHandler();
		mWifiSessionParams = new SQMWifiSessionParams();
		mMdsSessionParams = new SQMMdsSessionParams();
		mNaiString = new NaiString();
		mCookieSyncMgr= null;
		Log.i(TAG, String.format("constructor %d", hashCode()));
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		Log.i(TAG, String.format("finalize %d", hashCode()));
	}
	
	/**
	 * The context is used only when the instance is first built; later calls return the existing
	 * instance and ignore their argument.
	 */
	public static ConnectionMgr getInstance(Context context)
	{
		if (sConnectionMgr == null)
		{
			Log.d(TAG, "Created a new instance of Connection Manager");
			sConnectionMgr = new ConnectionMgr();
			sConnectionMgr.initialize(context);
			// The static network fields are set after initialize and before any event can replace
			// them, giving callers a non-null but empty network.
			mConnectedNetwork = new WiFiNetwork();
			mConnectingNetwork = new WiFiNetwork();
		}
		
		return sConnectionMgr;
	}
	
	public static boolean instanceCreated()
	{
		return (sConnectionMgr != null);
	}

	public UsageHelper getUsageHelper()
	{
		return mUsageHelper;
	}
	
	public void setAmIOnUrls(ArrayList<AmIOnEntry> urls)
	{
	}
	
	public boolean isMdsConnected()
	{
		return mIsMdsConnected;
	}
	
	/**
	 * Sets only auth format, user name, domain and password; provider prefixes and the unique SID
	 * are left as they were.
	 */
	public void setAuthInfo(String username, String domain, String password, String authFormat)
	{
		mNaiString.setAuthFormat(authFormat);
		mNaiString.setUserName(username);
		mNaiString.setDomain(domain);
		mPassword = password;
	}
	
	/**
	 * Registers only for connectivity changes and provisioning messages, reads the initial link
	 * state and takes a first OS counter reading; everything that needs the SQM helper waits for
	 * activate.
	 */
	private void initialize(Context context)
	{
		Log.d(TAG, "initialize: " + super.toString());
		
		mContext = context;
		mWiFiManager = new WiFiManager(mContext, this);
		mInternetTest = TestAmIOn.getInstance();
		setWifiMdsState();
		
		mCounter = new DataUsage();
		mCounter.updateFromOs();
		
		//
		// register for connectivity change monitor
		//
		IntentFilter intent = new IntentFilter();
		
		intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mBroadcastReceiver, intent);
		
		
		
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction(ProvisionManager.ACTION_PROVISION_MESSAGE);
		
		// Provisioning results come through LocalBroadcastManager, so only in-process senders
		// reach mLocalReceiver.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mLocalReceiver, intentFilter);
		
	}
	
	public boolean isActivated()
	{
		return (mSQMConnectionHelper != null);
	}
	
	/**
	 * Creates the helpers only on the first call; every call, including later ones, applies
	 * sendReports, so the reporting flag can change after activation.
	 */
	public void activate(boolean sendReports)
	{ 
		if (mSQMConnectionHelper == null)
		{
			Log.d(TAG, "activate");


			UserPref up = UserPref.getInstance(mContext);
			
			new SQMClientHelper(mContext);

			mSQMConnectionHelper = new SQMConnectionHelper(mContext);
			mSQMConnectionHelper.setSendSqm(sendReports);
			
			mWiFiManager.initialize();
			// From here on Internet probe results reach onInternetStatusCallback.
			mInternetTest.registerCallback(this);
			
			mUsageHelper = UsageHelper.getInstance(mContext);
			mUsageHelper.refreshData();
			
			mSQMConnectionHelper.setNaiString(mNaiString);
			// The stored prefix is passed as the customer prefix of the NAI string.
			setUserCreds(up.getPrefix(), up.getUserName(), up.getDomain(), up.getPassword());
			
			mGISLogoutStore = new LogoutStore();
			mACM = new AutoConnectMgr(mContext, this, UserPref.getInstance(mContext));

			
			mGISMgr = new GISAuthenticator(mContext);
			// GIS, GC and CG authenticators report through gisAuthenticatorCallback; DS reports
			// through dsAuthenticatorCallback.
			mGISMgr.initialize(this);

			
			mDSMgr = new DSAuthenticator(mContext, this);

			
			mGCMgr = new GCAuthenticator(mContext, this);
			mGCMgr.initialize(this);

			
			mCGMgr = new CGAuthenticator(mContext, this);
			mCGMgr.initialize(this);

			
			
			mDSMgr.initialize(up.getClientID());
			
			// Loads saved logoff URLs so logout can find them by SSID.
			mGISLogoutStore.load(mContext);
			
			mUsageHelper.setMdsCapParams(up.isMdsUsageWarningEnabled(), up.getMdsUsageLimitBytes(), up.getMdsUsageStartDate(), false);
			// Starts the self-rescheduling traffic poll; pollTrafficStats skips posting if one is
			// already queued.
			mHandler.pollTrafficStats();
			
			Intent intent = new Intent(ConnectionMgr.ACTION_ACTIVATED);
			mContext.sendBroadcast(intent);
		}
		else
			Log.i(TAG, "already activated");

		mSQMConnectionHelper.setSendSqm(sendReports);
	}
	
	/**
	 * Only the active network is read. With WiFi active the mobile flag is forced false; any other
	 * active type counts as mobile; with no active network both flags become false.
	 */
	private void setWifiMdsState()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if (ni != null)
		{
			switch (ni.getType())
			{
				case ConnectivityManager.TYPE_WIFI:
				{
					mWifiConnected = (ni.getState() == NetworkInfo.State.CONNECTED);						
					mIsMdsConnected = false;
					break;
				}
				
				default:
				{
					mIsMdsConnected = (ni.getState() == NetworkInfo.State.CONNECTED);
					mWifiConnected = false;
					break;
				}
			}
		}
		else
			mIsMdsConnected = mWifiConnected = false;
		
		Log.v(TAG, String.format("mWifiConnected=%s mMdsConnected=%s %s", 
				Boolean.toString(mWifiConnected), Boolean.toString(mIsMdsConnected),
				ni == null ? "" : ni.toString()));
	}
	
	/**
	 * Adds the client ID, screen and shutdown actions to mBroadcastReceiver once.
	 */
	private void registerBroadcastReceiver()
	{
		Log.d(TAG, "registerBroadcastReceiver");
		
		if(mIsRegistered)
		{
			Log.d(TAG, "Already registered");
		}
		else
		{
			IntentFilter intent = new IntentFilter();
			
			intent.addAction("lk.dialog.wifi.ClientIDReceived");
			intent.addAction(Intent.ACTION_SCREEN_ON);
			intent.addAction(Intent.ACTION_SCREEN_OFF);
			intent.addAction(Intent.ACTION_SHUTDOWN);
			mContext.registerReceiver(mBroadcastReceiver, intent);
			
			mIsRegistered = true;
		}
	}
	
	/**
	 * Unregistering mBroadcastReceiver removes both of its filters. The singleton reference is
	 * kept, so getInstance afterwards returns this instance with a null context.
	 */
	public void uninitialize()
	{
		mWiFiManager.uninitialize();
		mDSMgr.uninitialize();

		mContext.unregisterReceiver(mBroadcastReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalReceiver);
		mContext = null;
		mIsRegistered = false;
	}
	
	/**
	 * Resets the retry count; with WiFi connected and no login or logout in progress it starts a
	 * wake-priority probe, and without WiFi it sets the status to DISCONNECTED with no probe.
	 */
	public void wakeTestConnection()
	{
		mInternetTestCount = 0;
		
		if (isWifiConnected())
		{	
			if (!isAuthStateTransitioning())
				mInternetTest.testConnection(mContext, Constants.PRIORITY_WAKE_TEST);
			else
				Log.d(TAG, "auth state transitioning ... skipping WAKE_TEST");
		}
		else
			mInternetTest.setStatus(TestAmIOn.INTERNET_STATUS.DISCONNECTED);
	}
	
	/**
	 * A null record maps to ACCESS_TYPE_OTHER, as in getAccessType(IpassNwRecord).
	 */
	public static int getAltAccessType(IpassNwRecord rec)
	{
		return rec==null ? ACCESS_TYPE_OTHER : getAccessType(rec.getAltAuthMethod());
	}
	
	public static int getAccessType(IpassNwRecord rec)
	{
		return rec==null ? ACCESS_TYPE_OTHER : getAccessType(rec.getAuthMethod());
	}
	
	public Date getWifiConnectedTime() {
		return mWifiConnectedTime;	
	}
	
	public Date getWifiConnectingTime() {
		return mWifiConnectingTime;	
	}
	
	/**
	 * Case-sensitive prefix match: "GIS" gives ACCESS_TYPE_GIS, "DS" gives ACCESS_TYPE_IXVIRIO,
	 * "GC" and "CG" give the two captcha types, while "gis", an empty string or null give
	 * ACCESS_TYPE_OTHER.
	 */
	public static int getAccessType(String authMethod)
	{
		int ret;
		
		if (authMethod != null)
		{
			if (authMethod.startsWith("GI")) 
				ret = ACCESS_TYPE_GIS;
			else if (authMethod.startsWith("DS"))
				ret = ACCESS_TYPE_IXVIRIO;
			else if (authMethod.startsWith("GC"))
				ret = ACCESS_TYPE_GC_CAPTCHA;
			else if (authMethod.startsWith("CG"))
				ret = ACCESS_TYPE_CG_CAPTCHA;
			else 
				ret = ACCESS_TYPE_OTHER;
		}
		else
			ret = ACCESS_TYPE_OTHER;
		
		return ret;
	}
	
	public AuthState getAuthState()
	{
		return mAuthState;
	}
	
	public boolean isAuthStateTransitioning()
	{
		return (mAuthState == AuthState.LOGGING_IN || mAuthState == AuthState.LOGGING_OUT);
	}
	
	/**
	 * Speaks only when the state changes; UNAUTHENTICATED_ASSOCIATED and LOGGING_OUT change the
	 * state silently.
	 */
	public void setAuthState(AuthState authState)
	{
		Log.d(TAG, "setAuthState: " + authState.toString());
		
		if (mAuthState != authState)
		{
			mAuthState = authState;
			switch ( authState )
			{
				case AUTHENTICATED:
				{
					Log.speak("connected");
					break;
				}
				case UNAUTHENTICATED:
				case UNKNOWN:
				{
					Log.speak("disconnected");
					break;
				}
				case LOGGING_IN:
				{
					Log.speak("connecting to " + mConnectingNetwork.mSsid);
					break;
				}
			}
		}
	}
	
	public int getWifiState()
	{
		return mWiFiManager.getWifiState();
	}
	
	public boolean requiresUsernamePassword()
	{
		// IxviRio needs authentication but no user name or password, so it appears only in
		// requiresAuthentication.
		return (mAccessType == ACCESS_TYPE_GIS || mAccessType == ACCESS_TYPE_GC_CAPTCHA 
				|| mAccessType == ACCESS_TYPE_CG_CAPTCHA);
	}
	
	/**
	 * ACCESS_TYPE_OTHER and ACCESS_TYPE_UNKNOWN are the types that need no authentication.
	 */
	public boolean requiresAuthentication()
	{
		boolean rc = (mAccessType == ACCESS_TYPE_GIS || mAccessType == ACCESS_TYPE_IXVIRIO 
				|| mAccessType == ACCESS_TYPE_GC_CAPTCHA || mAccessType == ACCESS_TYPE_CG_CAPTCHA);
		Log.d(TAG, String.format("requiresAuth: mConnectedNetwork=%s mAccessType=%d", mConnectedNetwork.mSsid, mAccessType));
		return rc;
	}
	
	/**
	 * True only when the connected network has a record whose source is the directory.
	 */
	public boolean isDirectoryNetwork()
	{
		return (mConnectedNetwork.mNwRec != null && mConnectedNetwork.mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY);
	}
	
	/**
	 * The auth state is reset before the radio is switched, for both enable and disable.
	 */
	public boolean enableWiFi(boolean enable)
	{
		Log.i(TAG, "enableWiFi");
		
		setAuthState(AuthState.UNKNOWN);
		return mWiFiManager.enableWiFi(enable);
	}
	
	public List<WiFiNetwork> getScanList()
	{
		return mWiFiManager.getScanList();
	}
	
	public String getConnectedSsid()
	{
		return mConnectedNetwork.mSsid;
	}
	public WiFiNetwork getConnectedNetwork()
	{
		return mConnectedNetwork;
	}
	
	public String getConnectingSsid()
	{
		return mConnectingNetwork.mSsid;
	}
	
	public void connect(WiFiNetwork accessPt)
	{
		 // DoConnect extends Thread, but only its run() is used: it is posted to the main looper,
		 // so doconnect runs on the main thread and no new thread is started. WifiConnect
		 // works the same way.
		 mConnectionHandler.post(new DoConnect(accessPt));
	}
	 

	class DoConnect extends Thread
	{
		WiFiNetwork wfnet = null;
		public DoConnect(WiFiNetwork net)
		{
			wfnet = net;
		}
		public void run()
		{
			 doconnect(wfnet);
		}
	}
	
	/**
	 * Needs activation and a network record on accessPt. It sets the NAI options from that
	 * record's directory and opens an SQM start record; EAP-only networks stop here with a
	 * notification.
	 */
	private void doconnect(WiFiNetwork accessPt)
	{
		if(mConnMode == ConnMode.FORCED_CONN) {
			mWiFiManager.mWifiFullPowerLock.acquire();
		}
		mSQMConnectionHelper.setClientInitiatedConnection();
		mConnectingNetwork = accessPt;
		
		// Cleared so a walled garden on this new association goes straight to login instead of
		// being treated as an outside auto-connect.
		mCredentialsSent = false;
		
		mNaiString.setUsidEnabled(Config.getInstance(mContext).isUsidEnabled(accessPt.mNwRec.getDirectoryId()));
		mNaiString.setAuthFormat(Config.getInstance(mContext).getAuthFormat(accessPt.mNwRec.getDirectoryId()));
		mSQMConnectionHelper.setSQMInfo(accessPt, mAccessType, mWifiSessionParams);
		mSQMConnectionHelper.createWifiStartRecordBegin(mWifiSessionParams);
		
		// EAP-only networks are reported to the client instead of being connected
		if (accessPt.supportsEap()
				&& !accessPt.supportsPsk()
				&& !accessPt.supportsWep()) {
			sendNotification(ConnMgrStatusNotification.EAP_8021X_NOT_SUPPORTED, null);
		} else {
			 // Posted again, so the actual connect runs after the current message finishes.
			 WifiConnect wifiConnection  =  new WifiConnect(accessPt);
			 mConnectionHandler.post(wifiConnection);
		}
	}
	
	
	public boolean updateKey(WiFiNetwork accessPt)
	{
		Log.i(TAG, "updateKey: " + accessPt.mSsid);
		
		return mWiFiManager.updatekey(accessPt);
	}
	
	public void delete(WiFiNetwork network)
	{
		Log.i(TAG, "delete: " + network.mSsid);
		
		mWiFiManager.delete(network);
	}

	/**
	 * Drops the association, writes a full stop record and demotes the network in the auto-connect
	 * manager.
	 */
	public void disconnect(WiFiNetwork accessPt)
	{
		Log.i(TAG, "disconnect: " + accessPt.mSsid);
		
		mWiFiManager.disconnect(accessPt);
		mSQMConnectionHelper.createWifiStopRecordBegin(1);
		mSQMConnectionHelper.createWifiStopRecordEnd();
		
		mACM.recordConnectionEvent(accessPt, AutoConnectMgr.Action.DEMOTE);
	}
	
	/**
	 * Counters are refreshed first so the stop record carries final byte counts. For the
	 * authenticated types logout only starts a logoff; the WiFi disconnect happens later in
	 * processLoggedOut.
	 */
	public void disconnect(AutoConnectMgr.Action act)
	{
		Log.i(TAG, String.format("disconnect: %s %s", mConnectedNetwork.mSsid, act.toString()));
		
		mCounter.updateFromOs();
		mSQMConnectionHelper.updateWifiCounters(mCounter);
		mSQMConnectionHelper.createWifiStopRecordBegin(1);
		logout(mConnectedNetwork.mSsid);
		mSQMConnectionHelper.createWifiStopRecordEnd();
		
		mACM.recordConnectionEvent(mConnectedNetwork, act);
	}
	
	/**
	 * Sets the provider prefix and suffix, then fills the rest through the four-argument overload.
	 */
	public void setUserCreds(String prefix, String suffix, String customerPrefix, String username, String domain, String password)
	{
		mNaiString.setProviderPrefix(prefix);
		mNaiString.setProviderSuffix(suffix);
		setUserCreds(customerPrefix, username, domain, password);
	}
	
	public void setUserCreds(String customerPrefix, String username, String domain, String password)
	{
		mNaiString.setCustomerPrefix(customerPrefix);
		mNaiString.setUserName(username);
		mNaiString.setDomain(domain);
		mNaiString.setUniqueSID(UserPref.getInstance(mContext).getUSID(false));
		mPassword = password;
	}

	
	/**
	 * The NAI options are refreshed from the connected network's directory before login, since
	 * processFailure may have switched records. ACCESS_TYPE_OTHER and ACCESS_TYPE_UNKNOWN start
	 * nothing.
	 */
	public void login()
	{
		mNaiString.setUsidEnabled(Config.getInstance(mContext).isUsidEnabled(mConnectedNetwork.getDirID()));
		mNaiString.setAuthFormat(Config.getInstance(mContext).getAuthFormat(mConnectedNetwork.getDirID()));
		
		switch (mAccessType)
		{
			case ACCESS_TYPE_GIS:
			{
				mGISMgr.setUserName(mNaiString.naiString());
				mGISMgr.setPassword(mPassword);
				mGISMgr.login();
				
				break;
			}
			
			case ACCESS_TYPE_GC_CAPTCHA:
			{
				mGCMgr.setUserName(mNaiString.naiString());
				mGCMgr.setPassword(mPassword);
				mGCMgr.login();
				
				break;
			}
			
			case ACCESS_TYPE_CG_CAPTCHA:
			{
				mCGMgr.setUserName(mNaiString.naiString());
				mCGMgr.setPassword(mPassword);
				mCGMgr.login();
				
				break;
			}
			
			case ACCESS_TYPE_IXVIRIO:
			{
				mDSMgr.login();
				break;
			}
		}
	}
	
	/**
	 * ACCESS_TYPE_OTHER disconnects at once and reports LOGOUT_COMPLETE; the authenticated types
	 * enter LOGGING_OUT and the result arrives through a callback; ACCESS_TYPE_UNKNOWN does
	 * nothing.
	 */
	private void logout(String ssid)
	{
		switch (mAccessType)
		{
			case ACCESS_TYPE_OTHER:
			{
				sendNotification(ConnMgrStatusNotification.LOGOUT_COMPLETE, null);
				mWiFiManager.disconnect();
				setAuthState(AuthState.UNAUTHENTICATED);
				break;
			}
			
			case ACCESS_TYPE_GIS:
			{
				setAuthState(AuthState.LOGGING_OUT);
				
				// The logoff URL saved at login time is looked up by the connected SSID.
				String logOutUrl = mGISLogoutStore.getLogOffUrl(mConnectedNetwork.mSsid);
				mGISMgr.logoff(mConnectedNetwork.mSsid, logOutUrl);
				
				break;
			}
			
			case ACCESS_TYPE_GC_CAPTCHA:
			{
				setAuthState(AuthState.LOGGING_OUT);
				
				String logOutUrl = mGISLogoutStore.getLogOffUrl(mConnectedNetwork.mSsid);
				mGCMgr.logoff(mConnectedNetwork.mSsid, logOutUrl);
				
				break;
			}
			
			case ACCESS_TYPE_CG_CAPTCHA:
			{
				setAuthState(AuthState.LOGGING_OUT);
				
				String logOutUrl = mGISLogoutStore.getLogOffUrl(mConnectedNetwork.mSsid);
				mCGMgr.logoff(mConnectedNetwork.mSsid, logOutUrl);
				
				break;
			}
			
			case ACCESS_TYPE_IXVIRIO:
			{
				setAuthState(AuthState.LOGGING_OUT);
				mDSMgr.logout();
				
				break;
			}
		}
	}
	
	/**
	 * Events are dropped when no client callback is registered.
	 */
	private void sendNotification(int eventId, Object data)
	{
		if (mConnectionMgrCallBack != null)
		{
			mConnectionMgrCallBack.onConnectionMgrStatusNotify(eventId, data);
		}
	}
	
	/**
	 *  ConnectionMgr callbacks can only be registered by one caller
	 * 
	 * @param connMgrCallBack
	 */
	public void registerCallback(ConnectionMgrCallBack connMgrCallBack)
	{
		mConnectionMgrCallBack = connMgrCallBack;
	}
	
	public void unregisterCallback()
	{
		mConnectionMgrCallBack = null;
	}
	
	/**
	 * After the per-event handling, every event, handled or not, goes to the SQM helper and then
	 * to the client callback. Internal code also calls this to report events it creates itself.
	 */
	@Override
	public void onWiFiNotification(int event, Object data)
	{
		if (!ConnMgrStatusNotification.toString(event).contains("SCANNING_"))
			Log.d(TAG, "onWiFiNotification: " + ConnMgrStatusNotification.toString(event));
		
		switch ( event )
		{
			case ConnMgrStatusNotification.FATAL_ERROR:
			case ConnMgrStatusNotification.ASSOCIATION_FAILED:
			case ConnMgrStatusNotification.FAILED_TO_OBTAIN_IP_ADDRESS:
			{
				// The directory check reads mConnectedNetwork's record, then mConnectingNetwork is
				// disconnected and demoted.
				if ( isDirectoryNetwork())
				{
					disconnect(mConnectingNetwork);
				}
				break;
			}
			case ConnMgrStatusNotification.CONNECTING:
			{
				// connection completed
				WiFiNetwork wifiNet = (WiFiNetwork)data;
				// The event's network becomes the connected one; it must carry a record, since
				// prefix, suffix, directory and access type are all read from it.
				mConnectedNetwork = wifiNet;
				// The connecting network is rebuilt from the SSID, BSSID, capabilities, signal and
				// frequency rather than shared with the connected one.
				mConnectingNetwork = new WiFiNetwork(wifiNet.mSsid, wifiNet.mBssid, wifiNet.mCapabilities, wifiNet.mSignalLevel,wifiNet.mFrequency);
				mNaiString.setProviderPrefix(mConnectedNetwork.mNwRec.getPrefix());
				mNaiString.setProviderSuffix(mConnectedNetwork.mNwRec.getSuffix());
				mNaiString.setUsidEnabled(Config.getInstance(mContext).isUsidEnabled(mConnectedNetwork.mNwRec.getDirectoryId()));
				mNaiString.setAuthFormat(Config.getInstance(mContext).getAuthFormat(mConnectedNetwork.mNwRec.getDirectoryId()));
				
				mAccessType = getAccessType(mConnectedNetwork.mNwRec);
				Log.d(TAG, String.format("Setting mAccessType=%d", mAccessType));
				
				break;
			}
			case ConnMgrStatusNotification.WIFI_STATE_CHANGE:
			{
				// WiFi radio state change
				ConnectionStatus cs = (ConnectionStatus) data;
				
				// Disabled stops scanning and tells the ACM the radio is off; enabled does the reverse. Other
				// values change nothing here.
				if(cs.getWifiStatus() == WifiManager.WIFI_STATE_DISABLED) {
					
					mACM.onWifiStateChange(false);
					mWiFiManager.stopScan();
					
					
				}
				else if(cs.getWifiStatus() == WifiManager.WIFI_STATE_ENABLED) {
					mACM.onWifiStateChange(true);
					mWiFiManager.startScan();
				}
				break;
				
			}
			// The probe is delayed 3000 ms; HMSG_TEST_INTERNET then sets LOGGING_IN before
			// probing.
			case ConnMgrStatusNotification.RECEIVED_IP_ADDRESS:
			{
				Log.d(TAG, "RECEIVED_IP_ADDRESS: " + mWiFiManager.getDhcpInfo() 
						+ " SSID: " + mWiFiManager.getConnectionInfo().getSSID()
						+ " AccessType=" + Integer.toString(mAccessType));
				
				Log.d(TAG, "testing for Internet connection");
				
				mHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET, 3000);
				mInternetTestCount = 0;
				
				break;
			}
			
			// Only directory networks are dropped on a bad key, and that disconnect also demotes
			// them.
			case ConnMgrStatusNotification.WIFI_KEY_INVALID:
			{
				if (mConnectedNetwork.mNwRec != null && mConnectedNetwork.mNwRec.getSource() == IpassNwRecord.Source.DIRECTORY)
				{
					Log.d(TAG, "invalid WiFi key - disconnecting " + mConnectedNetwork.mSsid);
					disconnect(mConnectedNetwork);
				}
				break;
			}
			case ConnMgrStatusNotification.SCANNING_NETWORKS_END:
			{
				// scan results available
				mACM.updateScanList(mWiFiManager.getScanList());
				speakScanning();
				break;
			}
		}
		
		mSQMConnectionHelper.handleWifiNotification(event, mWifiSessionParams, mContext, data);
		sendNotification(event, data);
	}
	
	/**
	 * Counts completed scans for speakScanning.
	 */
	private int mScanCount = 0;
	
	/**
	 * Every fourth scan uses speakCrap: counts 1 to 3 speak "scanning", and count 4 takes the
	 * other path.
	 */
	private void speakScanning()
	{
		if ((++mScanCount % 4) == 0 ) 
			speakCrap("scanning");
		else
			Log.speak("scanning");
	}
	
	/**
	 * The map is filled on first use by speakCrap and keys on the stored user name.
	 */
	private Random mRan = new Random();
	private HashMap<String, String> mEmailToName;
	
	/**
	 * Templates with a single %s that speakCrap fills with the mapped name.
	 */
	private String[] messages = 
		{
			"%s is a Apple fanboy",
			"%s is a nerd, minus the brains",
			"%s is a shit head",
			"%s has hello kitty bed sheets",
			"%s is so ugly, when he was born, the doctor slapped his parents",
			"%s has more smart phones than underwears",
			"A 3 year old beat %s in tic tac toe"
		};

	
	/**
	 * Seeds the random generator and fills the map on first call. A user name missing from the map
	 * speaks msg unchanged; a mapped one speaks a randomly chosen template.
	 */
	private void speakCrap(String msg)
	{
		if (mEmailToName == null)
		{
			mRan.setSeed(System.currentTimeMillis());
			mEmailToName = new HashMap<String, String>();
			mEmailToName.put("asmith", "Alice");
			mEmailToName.put("bjones", "Bob");
			mEmailToName.put("cwhite", "Carol");
			mEmailToName.put("dbrown", "Dave");
			mEmailToName.put("egreen", "Eve");
			mEmailToName.put("fblack", "Frank");
			mEmailToName.put("gwood", "Grace");
			mEmailToName.put("hgray", "Heidi");
		}
		
		String name = UserPref.getInstance(mContext).getUserName();
	
		String firstName = mEmailToName.get(name);
		
		if (firstName == null)
			Log.speak(msg);
		else
			Log.speak(String.format(messages[ABS(mRan.nextInt() % messages.length)], firstName));
	}
	
	/**
	 * Negates zero and negatives: -3 gives 3 and 5 gives 5.
	 */
	private int ABS(int val)
	{
		return val <= 0 ? -val : val;
	}
	
	/**
	 * Handled directly on the caller's thread, unlike GIS-style responses. The four connect-OK
	 * statuses log in and DS_LOGOUT_OK logs out; any other status counts as a failure, and the raw
	 * status goes to the client as the event data.
	 */
	@Override
	public void dsAuthenticatorCallback(int status)
	{
		int event;
		
		switch (status)
		{
			case Hotspot.DS_CONNECT_OK:
			case Hotspot.DS_CONNECT_OK_NOTICE:
			case Hotspot.DS_CONNECT_OK_NO_LOGIN:
			case Hotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE:
			{
				event = processLoggedIn(status);
				break;
			}
			
			case Hotspot.DS_LOGOUT_OK:
			{
				event = processLoggedOut();
				break;
			}
			
			default:
			{
				event = processFailure(status);
				break;
			}
		}
		
		sendNotification(event, new Integer(status));
	}

	/**
	 * A launch URL goes to the client callback; success goes to the browser callback with show
	 * true except for GC captcha; failure always shows; other statuses are ignored.
	 */
	@Override
	public void notifyCaptchaStatus(int status, String url) {
		switch (status)
		{
			case ConnMgrStatusNotification.CAPTCHA_URL_LAUNCH:
			{
				sendNotification(status, url);
				break;
			}
			
			case ConnMgrStatusNotification.CAPTCHA_SUCCESS:
			{
				sendBrowserNotification(status, mAccessType != ACCESS_TYPE_GC_CAPTCHA);
				break;
			}
			
			case ConnMgrStatusNotification.CAPTCHA_FAILED:
			{
				sendBrowserNotification(status, true);
				break;
			}
		}		
	}
	
	/**
	 *  BrowserCallback callbacks can only be registered by one caller
	 * 
	 * @param browsMgrCallBack
	 */
	public void registerBrowserCallback(BrowserCallback browsMgrCallBack)
	{
		mBrowserCallback = browsMgrCallBack;
	}
	
	public void unregisterBrowserCallback()
	{
		mBrowserCallback = null;
	}		
	
	private void sendBrowserNotification(int eventId, boolean show)
	{
		if (mBrowserCallback != null)
		{
			mBrowserCallback.onNotify(eventId, show);
		}
	}
	
	/**
	 * Reads the response code from the authenticator matching the current access type, with 0 for
	 * other types. It then posts it so handling runs on MyHandler's looper, the looper of the
	 * thread that created this instance.
	 */
	@Override
	public void gisAuthenticatorCallback()
	{
		int response = 0;
		
		switch (mAccessType)
		{
			case ACCESS_TYPE_GIS:
				response = mGISMgr.getGisResponseCode();
				break;
				
			case ACCESS_TYPE_GC_CAPTCHA:
				response = mGCMgr.getGisResponseCode();
				break;
				
			case ACCESS_TYPE_CG_CAPTCHA:
				response = mCGMgr.getGisResponseCode();
				break;
				
			default:
				break;
		}
		
		Log.d("ConnMgr", "Got GIS response:" + String.valueOf(response));
		
		Message msg = Message.obtain(mHandler, HMSG_GIS_RESPONSE, new GisResponseCode(response));
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Promotes the network, closes the SQM start record as status "1" with the code, marks the
	 * session authenticated and broadcasts ONLINE.
	 */
	private int processLoggedIn(int rc)
	{
		mACM.recordConnectionEvent(mConnectedNetwork, AutoConnectMgr.Action.PROMOTE);
		mWifiSessionParams.mConnectionStatus = "1";
		mWifiSessionParams.mConnectionStatusCode = String.format("%d", rc);
		mSQMConnectionHelper.createWifiStartRecordEnd(mWifiSessionParams);
		
		setAuthState(AuthState.AUTHENTICATED);
		
		sendConnectionStatusIntent(ConnectionState.ONLINE, NET_TYPE_WIFI);
		
		//
		// notify the event for authentication completed
		//
		return ConnMgrStatusNotification.LOGIN_COMPLETE;
	}
	
	/**
	 * Disconnects WiFi and closes the stop record once a logoff has succeeded.
	 */
	private int processLoggedOut()
	{
		setAuthState(AuthState.UNAUTHENTICATED);		
		mWiFiManager.disconnect();
		mSQMConnectionHelper.createWifiStopRecordEnd();
		return ConnMgrStatusNotification.LOGOUT_COMPLETE;
	}
	
	private int processFailure(int rc)
	{
		int event;
		
		// The failed attempt's start record is closed with status "0" before any next attempt
		// opens a new one.
		mWifiSessionParams.mConnectionStatus = "0";
		mWifiSessionParams.mConnectionStatusCode = String.format("%d", rc);
		mSQMConnectionHelper.createWifiStartRecordEnd(mWifiSessionParams);
		
		boolean forcedConnect = false;
		ConnMode cm = getConnectMode();
		if(cm == ConnMode.FORCED_CONN) {
			forcedConnect=true;
		}
		
		// forcedConnect is passed along so the record lookup knows a forced connection is in
		// progress. login() starts at once with the next record's access type, and the caller
		// receives event 14.
		if (mConnectedNetwork.moreNwRecords(mContext, forcedConnect))
		{
			Log.d(TAG, "auth failed, trying next auth method");
			mConnectedNetwork.setNextNwRecord(mContext, forcedConnect);
			
			mNaiString.setProviderPrefix(mConnectedNetwork.mNwRec.getPrefix());
			mNaiString.setProviderSuffix(mConnectedNetwork.mNwRec.getSuffix());
			
			mAccessType = getAccessType(mConnectedNetwork.mNwRec);
			Log.d(TAG, String.format("next mAccessType=%d", mAccessType));
			mNaiString.setUsidEnabled(Config.getInstance(mContext).isUsidEnabled(mConnectedNetwork.mNwRec.getDirectoryId()));
			mNaiString.setAuthFormat(Config.getInstance(mContext).getAuthFormat(mConnectedNetwork.mNwRec.getDirectoryId()));
			mSQMConnectionHelper.setSQMInfo(mConnectedNetwork, mAccessType, mWifiSessionParams);
			mSQMConnectionHelper.createWifiStartRecordBegin(mWifiSessionParams);
			
			login();
			
			//
			// trying other authentication method
			//
			event = ConnMgrStatusNotification.LOGGING_IN; 
		}
		else
		{
			Log.d(TAG, "auth failed");
			
			// With no records left, the record position is reset for the next connect and the
			// network is demoted and dropped.
			mConnectedNetwork.resetNwRecords();
			mACM.recordConnectionEvent(mConnectedNetwork, AutoConnectMgr.Action.DEMOTE);
			setAuthState(AuthState.UNAUTHENTICATED);		
			mWiFiManager.disconnect();
			// LOGIN_COMPLETE is returned for a final failure as well; the UNAUTHENTICATED state is
			// what distinguishes it from success.
			event = ConnMgrStatusNotification.LOGIN_COMPLETE;
		}
		
		return event;
	}
	
	public WifiInfo getWifiConnectionInfo()
	{
		return mWiFiManager.getConnectionInfo();
	}

	public boolean isWifiConnected() 
	{
		return mWiFiManager.isConnected();
	}
	
	public boolean isWifiConnecting() 
	{
		return mWiFiManager.isConnecting();
	}
	
	public boolean isWifiEnabled()
	{
		return mWiFiManager.isWifiEnabled();
	}
	
	public boolean isWifiConnectedOrConnecting()
	{
		return mWiFiManager.isConnectedOrConnecting();
	}
	
	/**
	 * Probe results are posted to MyHandler so handleInternetTestResult runs on that handler's
	 * looper.
	 */
	@Override
	public void onInternetStatusCallback(TestAmIOn.INTERNET_STATUS status, int id)
	{
		Message msg = Message.obtain(mHandler, HMSG_INTERNET_TEST_RESULT, new TestAmIOn.InternetTestResult(status, id));
		mHandler.sendMessage(msg);
	}
	
	// id 1 is the wake test, id 2 the test after receiving an IP address
	private void handleInternetTestResult(TestAmIOn.INTERNET_STATUS status, int id)
	{
		// Non-auth networks stay associated. For auth networks the first failure sets the count to
		// 1, which is below 2, so the same kind of probe is retried after 5000 ms; a second
		// failure makes it 2 and WiFi is dropped.
		if ( status == TestAmIOn.INTERNET_STATUS.DISCONNECTED )
		{
			if (mAccessType == ACCESS_TYPE_OTHER)
			{
				Log.i(TAG, "Unable to contact sniff server, but not Roamlink network, so ignoring");
				setAuthState(AuthState.UNAUTHENTICATED_ASSOCIATED);
				// Routed through onWiFiNotification rather than sendNotification, so the SQM
				// helper also records it. The same applies to the calls below.
				onWiFiNotification(ConnMgrStatusNotification.CONNECTED_TO_UNKNOWN_NETWORK, null);
			}
			else if (++mInternetTestCount < 2)
			{
				Log.w(TAG, "Unable to contact sniff server, retrying in 5 seconds");
				mHandler.sendEmptyMessageDelayed(id == Constants.PRIORITY_INTERNET_TEST ? HMSG_TEST_INTERNET : HMSG_WAKE_TEST, 5000);
			}
			else
			{
				Log.i(TAG, "Cannot reach Internet ... taking down WiFi");
				
				// A network that had been authenticated keeps its rank, while one that never got
				// through is demoted.
				if ( getAuthState() == AuthState.AUTHENTICATED )
					mACM.recordConnectionEvent(mConnectedNetwork, AutoConnectMgr.Action.NONE);
				else
					mACM.recordConnectionEvent(mConnectedNetwork, AutoConnectMgr.Action.DEMOTE);
				
				setAuthState(AuthState.UNAUTHENTICATED);
				onWiFiNotification(ConnMgrStatusNotification.NO_NETWORK_ACCESS, null);
				mWiFiManager.disconnect();
			
			}
		}
		else if ( status == TestAmIOn.INTERNET_STATUS.WALLED_GARDEN )
		{
		
			// Only the post-IP probe starts a login; credentialed networks also need saved
			// passwords and auto-connect enabled, and open-access networks need auto-connect.
			if (id == Constants.PRIORITY_INTERNET_TEST)
			{
				if (requiresAuthentication())
				{
					// Example: a GIS network found with mCredentialsSent true and password saving
					// off is disconnected without demotion.
					if (mCredentialsSent && requiresUsernamePassword() && (!UserPref.getInstance(mContext).getRememberpwd() || !UserPref.getInstance(mContext).isAutoconnect())) {
						Log.d(TAG, "credentialed network: save password or auto-connect disabled - disconnecting from Android's auto-connect");
						disconnect(AutoConnectMgr.Action.NONE);
					} else if (mCredentialsSent && !requiresUsernamePassword() && !UserPref.getInstance(mContext).isAutoconnect()) {
						Log.d(TAG, "open access network: auto-connect disabled - disconnecting from Android's auto-connect");
						disconnect(AutoConnectMgr.Action.NONE);
					} else {
						Log.d(TAG, "starting auth");
						// Login runs 3000 ms later through HMSG_LOGIN, and mCredentialsSent marks
						// that it has been scheduled.
						mHandler.sendEmptyMessageDelayed(HMSG_LOGIN, 3000);
						mCredentialsSent = true;
					}
				}
				else
				{
					Log.i(TAG, String.format("Behind walled garden on %s... ask client for action", 
							mWiFiManager.getConnectionInfo().getSSID()));
						setAuthState(AuthState.UNAUTHENTICATED_ASSOCIATED);
						onWiFiNotification(ConnMgrStatusNotification.CONNECTED_TO_WALLED_GARDEN, null);
				}
			}
			else if (id == Constants.PRIORITY_WAKE_TEST)
			{
				Log.d(TAG, "WAKE_TEST => walled garden");
				setAuthState(AuthState.UNAUTHENTICATED_ASSOCIATED);
				
				if (mAccessType != ACCESS_TYPE_OTHER)
				{
					Log.i(TAG, "tearing down WiFi from Roamlink network");
					disconnect(AutoConnectMgr.Action.NONE);
				}
			}
		}
		else if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
		{
			// Success on either probe marks the session authenticated and promotes the network;
			// the post-IP probe also notifies the client and re-initializes the DS authenticator.
			setAuthState(AuthState.AUTHENTICATED);
			
			sendConnectionStatusIntent(ConnectionState.ONLINE, NET_TYPE_WIFI);
			mACM.recordConnectionEvent(mConnectedNetwork, AutoConnectMgr.Action.PROMOTE);
			
			if (id == Constants.PRIORITY_WAKE_TEST)
				Log.d(TAG, "WAKE TEST => succeeded");
			else if (id == Constants.PRIORITY_INTERNET_TEST)
			{
				Log.d(TAG, "INTERNET TEST => succeeded");
				onWiFiNotification(ConnMgrStatusNotification.CONNECTED_TO_INTERNET, null);				
				UserPref up = UserPref.getInstance(mContext);
				mDSMgr.initialize(up.getClientID());
			}
		}
	}
	
	public TestAmIOn.INTERNET_STATUS getInternetStatus()
	{
		return mInternetTest.getStatus();
	}
	
	public void stopPolling()
	{
		Log.d(TAG, "stopPolling");
		if(mGCMgr!=null)
			mGCMgr.reset();
	}
	
	/**
	 * Runs on the main looper. A false result or any exception is sent straight to the client as
	 * FATAL_ERROR, bypassing onWiFiNotification, so the SQM helper does not see it.
	 */
	class WifiConnect extends Thread
	{
		WiFiNetwork pt=null;
		public WifiConnect(WiFiNetwork accessPt)
		{
			pt = accessPt;
		}

		@Override
		public void run() {
			try {

			mWifiConnectingTime = new Date();
			if(!mWiFiManager.connect(pt))
				sendNotification(ConnMgrStatusNotification.FATAL_ERROR, null);

			}
			catch (Exception e) {
				Log.i(TAG, e.toString());
				sendNotification(ConnMgrStatusNotification.FATAL_ERROR, null);
			}
		}
	}
		 

	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			DataUsage du = null;
			
			switch ( msg.what )
			{
				// LOGGING_IN is set before probing, so wake tests are skipped until a result
				// changes the state.
				case HMSG_TEST_INTERNET: 
				{
					setAuthState(AuthState.LOGGING_IN);
					mInternetTest.testConnection(mContext, Constants.PRIORITY_INTERNET_TEST);
					break;
				}
				
				case HMSG_WAKE_TEST:
				{
					mInternetTest.testConnection(mContext, Constants.PRIORITY_WAKE_TEST);
					break;
				}
				
				case HMSG_LOGIN:
				{
					login();
					break;
				}
				
				case HMSG_INTERNET_TEST_RESULT:
				{
					TestAmIOn.InternetTestResult its = (TestAmIOn.InternetTestResult) msg.obj;
					handleInternetTestResult(its.mInternetStatus, its.mId);
					break;
				}
				
				// Refreshes the link flags and OS counters, updates SQM counters for each
				// connected link, gives the usage helper null for any link that is down, and
				// schedules the next poll.
				case HMSG_POLLING_TRAFFIC_STATS:
				{
					setWifiMdsState();
					
					Log.v(TAG, String.format("POLLING_TRAFFIC_STATS wifi=%s mds=%s",
							Boolean.toString(mWifiConnected), Boolean.toString(mIsMdsConnected)));
					
					mCounter.updateFromOs();
					if (mWifiConnected) mSQMConnectionHelper.updateWifiCounters(mCounter);
					if (mIsMdsConnected) mSQMConnectionHelper.updateMdsCounters(mCounter);
					mUsageHelper.process(mWifiConnected ? mCounter : null, mIsMdsConnected ? mCounter : du);
					
					pollTrafficStats();
					break;
				}
				
				case HMSG_LAZY_REMOVAL:
				{
					flushLazyEntries();
					break;
				}
				
				case HMSG_GIS_RESPONSE:
				{
					GisResponseCode response = (GisResponseCode)msg.obj;
					int rc = response.getResponseCode();
					// Codes that are neither success, logoff nor failure are passed on as
					// GIS_PROGRESS with no state change.
					int event = ConnMgrStatusNotification.GIS_PROGRESS;
					
					if (rc == GisResponseCode.GIS_ALREADY_LOGGED_IN || rc == GisResponseCode.GIS_RESP_LOGIN_SUCCESS)
					{
						// The logoff URL is stored under the SSID without Android's quotes, the
						// form logout later looks up.
						mGISLogoutStore.add(WiFiNetwork.stripSsidQuotes(mWiFiManager.getConnectionInfo().getSSID()), mGISMgr.getLogOffURL());
						event = processLoggedIn(rc);
					}
					else if (rc == GisResponseCode.GIS_RESP_LOGOFF_SUCCESS)
						event = processLoggedOut();
					else if (GisResponseCode.isFailure(rc))
						event = processFailure(rc);
					
					sendNotification(event, response);
					
					break;
				}
			}
		}
		
		/**
		 * Removes due entries and deletes every Android config with that SSID. A due entry for the
		 * network still connected or connecting is skipped and stays in the list until a later
		 * HMSG_LAZY_REMOVAL runs; entries not yet due stay too.
		 */
		private void flushLazyEntries()
		{
			long now = System.currentTimeMillis();
			List<WifiConfiguration> cal = mWiFiManager.getConfiguredAccessPt();
			Iterator<Map.Entry<String, Long>> ei = mLazyFlushList.entrySet().iterator();
			
			if (cal == null || ei == null) return;
			
			while (ei.hasNext()) 
			{
				Map.Entry<String, Long> entry = ei.next();
				String lazySsid = entry.getKey();
				Long lazyRemovalMs = entry.getValue();
				
				if (lazyRemovalMs <= now) 
				{
					if (mConnectedNetwork != null
							&& (!lazySsid.equals(mConnectedNetwork.mSsid)
							|| !isWifiConnectedOrConnecting())) 
						{
							Log.d(TAG, "flushing lazy entry " + lazySsid);
							ei.remove();
							for (WifiConfiguration wifi : cal) 
							{
								String androidSsid = WiFiNetwork.stripSsidQuotes(wifi.SSID);
								
								if (androidSsid.equals(lazySsid)) 
									{
										Log.d(TAG, "removing lazy network from Android " + wifi.SSID);
										mWiFiManager.delete(wifi.networkId);
									}
							}
						}
				}
			}
		}
		
		/**
		 * Does nothing below API level 8. The hasMessages check keeps a single poll loop even when
		 * this is called again, as activate does.
		 */
		public void pollTrafficStats()
		{
			if ( Build.VERSION.SDK_INT < 8) return;
			
			if (!hasMessages(HMSG_POLLING_TRAFFIC_STATS))
			{
				sendEmptyMessageDelayed(HMSG_POLLING_TRAFFIC_STATS, TRAFFIC_STATS_POLL_INTERVAL);
			}
		}
	}

	
	/**
	 * Deletes saved Android configs whose SSID has a directory record in the store under "Open",
	 * except the network currently connected or connecting. Only the first record for each SSID is
	 * checked, and a null config entry ends the whole pass.
	 */
	public void removeiPassEntries()
	{
		List<WifiConfiguration> cal = mWiFiManager.getConfiguredAccessPt();
		IpassNwListStore ss = IpassNwListStore.getInstance(mContext);
		String connectedSsid="";
		if(mWiFiManager.isConnectedOrConnecting()) {
		 connectedSsid = WiFiNetwork.stripSsidQuotes(mWiFiManager.getConnectionInfo().getSSID());
		} 
		
		if (cal != null )
		{
			Log.d(TAG, "removing stale Wifi network entries");
			for (WifiConfiguration wifi : cal)
			{
				if (wifi == null)
				{
					Log.d(TAG, "No valid Wifi configuration found");
					return;
				}
				
				IpassNwRecordList nwlist = ss.getNetworkRecord(WiFiNetwork.stripSsidQuotes(wifi.SSID), "Open");
				
				if(nwlist != null && nwlist.get(0).getSource() == IpassNwRecord.Source.DIRECTORY && !nwlist.get(0).getSsid().equals(connectedSsid)) {
						Log.i(TAG, String.format("flushing : %s (%d)", wifi.SSID, wifi.networkId));
						mWiFiManager.delete(wifi.networkId);
					
				}
		    }

			
		}
	}
	public void setConnectMode(ConnMode cm) {
		mConnMode = cm;
	}
	public ConnMode getConnectMode() {
		return mConnMode;
	}
	
	/**
	 * Created with the first context passed in; later contexts are ignored.
	 */
	private CookieSyncManager getCookieInstance(Context ctx)
	{
		if (mCookieSyncMgr == null) 
		{
			mCookieSyncMgr = CookieSyncManager.createInstance(ctx);
		}
		
		return mCookieSyncMgr;
	}
	
	public void startCookieSync(Context ctx)
	{
		getCookieInstance(ctx).startSync();
	}
	public void stopCookieSync(Context ctx)
	{
		getCookieInstance(ctx).stopSync();
	}
	
	public void instantCookieSync(Context ctx) {
		getCookieInstance(ctx).sync();
	}
	
	/**
	 * Debug dump that checks the fields that are null before initialization or activation.
	 */
	@Override
	public String toString()
	{
		return new StringBuilder().append("### ConnectionMgr").append("\n")
			.append("mConnectedNetwork=").append(mConnectedNetwork).append("\n")
			.append("mConnectingNetwork=").append(mConnectingNetwork).append("\n")
			.append("Internet=").append(mInternetTest != null ? mInternetTest.getStatus().toString() : "null").append("\n")
			.append("AuthState=").append(mAuthState.toString()).append("\n")
			.append("AccessType=").append(mAccessType).append("\n")
			.append("mNaiString= ").append(mNaiString.toString()).append("\n")
			.append(mWiFiManager != null ? mWiFiManager.toString() : "mWiFiManager==null\n")
			.append(mACM != null ? mACM.toString() : "mACM==null\n").append("mLazyFlushList: ")
			.append(mLazyFlushList.toString()).append("\n")
			.toString();
	}
}

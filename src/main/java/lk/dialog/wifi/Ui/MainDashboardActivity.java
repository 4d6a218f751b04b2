/*
 * Home dashboard showing connection status and data usage. onResume picks one of three screens
 * from the stored activation state: the WelcomeActivity activation flow, the normal view that
 * registers for ConnectionMgr callbacks and refreshes both panels, or a waiting view. The splash
 * screen is started only while mApp.splashDisplayed() is false. ConnectionMgr notifications reach
 * onConnectionMgrStatusNotify, are posted to mHandler and become refreshStatus calls, while usage
 * refreshes come from a broadcast receiver held between onResume and onPause. refreshStatus turns
 * getUiState's result into text, an action hint or connection info, and a network status icon.
 */
package lk.dialog.wifi.Ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Vector;

import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.BitmapCache;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.R;
import lk.dialog.wifi.SQM.SQMWifiConnectionRecord;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Ui.View.ConnectionStatusView;
import lk.dialog.wifi.Ui.View.DataUsageView;
import lk.dialog.wifi.Ui.View.ProgressDialogView;
import lk.dialog.wifi.Update.ProvisionUtil;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Util.App;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Util.UsageData;
import lk.dialog.wifi.Wlan.ConnMgrStatusNotification;
import lk.dialog.wifi.Wlan.ConnectionMgr;

public class MainDashboardActivity extends OmActivity implements ConnectionMgr.ConnectionMgrCallBack, View.OnClickListener
{	
	private static final String TAG = "OM.MainDashboardActivity";
	ArrayList<SQMWifiConnectionRecord> recentConnInfoList = new ArrayList<SQMWifiConnectionRecord>();
	private ConnectionStatusView 	mConnStatus;
	private DataUsageView 			mDataUsage;
	private ImageView 				mHotspotFinder;
	private ProgressDialogView 		mProgressDlg;
	private ConnectionMgr 			mConnMgr;
	private App mApp;
	
	/**
	 * Message "what" code used to route status notifications through mHandler.
	 */
	private static final int EVENT_MESSAGE_CONNECTION_STATUS= 4;
	/**
	 * USAGE_MODE_HISTORY = MDS only, USAGE_MODE_WIFI_ONLY = WiFi only, USAGE_MODE_FULL = both.
	 * Chosen once in onCreate; it decides what refreshUsage feeds to the usage view.
	 */
	private int mUsageViewMode;
	
	/**
	 * Screen states chosen by getUiState; the MDS_ variants are the Wi-Fi states reached while
	 * isMdsConnected() is true.
	 */
	private enum UiState
	{
		WIFI_DISABLED,
		WIFI_NO_NETWORKS,
		WIFI_NETWORKS_AVAILABLE,
		WIFI_CONNECTING,
		WIFI_CONNECTED_AUTHENTICATED,
		WIFI_CONNECTED_NOT_AUTHENTICATED,
		MDS_WIFI_DISABLED,
		MDS_WIFI_NO_NETWORKS,
		MDS_WIFI_NETWORKS_AVAILABLE
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_dashboard);
		mApp = (App)getApplicationContext();
		
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);
		mActionBar.showSettingsMenu(true);
		
		mConnStatus = (ConnectionStatusView) findViewById(R.id.k2connstatus);
		mConnStatus.setOnClickListener(this);
		mDataUsage = (DataUsageView) findViewById(R.id.data_usage);
		mDataUsage.setOnClickListener(this);
		mHotspotFinder = (ImageView) findViewById(R.id.find_hotspots);
		mHotspotFinder.setOnClickListener(this);
		
		mConnMgr = ConnectionMgr.getInstance(getApplicationContext());
		
		// Immediate sync at creation; startCookieSync and stopCookieSync are paired in onResume
		// and onPause.
		mConnMgr.instantCookieSync(mApp);
			
		ApplicationPrefs ap = ApplicationPrefs.getInstance(MainDashboardActivity.this);
		// Pre-Froyo wins over WiFi-only, so with both flags set the mode is USAGE_MODE_HISTORY.
		if(ap.isPreFroyo())
		{
			// mds only
			mUsageViewMode = DataUsageView.USAGE_MODE_HISTORY;
		}
		else if(ap.isWiFiOnly())
		{
			// wlan mode
			mUsageViewMode = DataUsageView.USAGE_MODE_WIFI_ONLY;
		}
		else
		{
			// wlan and mds modes
			mUsageViewMode = DataUsageView.USAGE_MODE_FULL;
		}
		// initView must get the final mode, since refreshUsage later branches on the same value.
		mDataUsage.initView(mUsageViewMode);
		
		mProgressDlg = new ProgressDialogView(this);
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        // Any progress dialog left from before is dismissed on each return to this screen.
        mProgressDlg.dismiss();
		Log.flush();
		
		mConnMgr.startCookieSync(mApp);
		
		// Registered on every resume, matching the unconditional unregister in onPause.
		IntentFilter filter = new IntentFilter(UsageHelper.ACTION_USAGE_DATA_REFRESHED);
        registerReceiver(mReceiver, filter);
        ApplicationPrefs ap = ApplicationPrefs.getInstance(MainDashboardActivity.this);
        int activatedState = ap.getAppActivatedState(); 

		// Reduces to: state is 0 and either the default bundle is in use or no non-empty profile
		// is present. Example: state 0, non-default bundle, a profile present, so this branch is
		// skipped, the next needs a non-zero state, and the waiting screen is shown.
		if (((activatedState == 0) && ap.isDefaultBundle())
				|| ((!ProvisionUtil.isNonEmptyProfilePresent(this)) && (!ap.isDefaultBundle()) && (activatedState == 0)))
		{
			Log.i(TAG, "onResume: show activation screen");
			Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			// NO_HISTORY keeps WelcomeActivity off the back stack once the user leaves it.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			
			if(!mApp.splashDisplayed())
			{
				// The flag is set before starting the splash, so a later resume in the same App
				// does not launch it again.
				mApp.setSplashDisplayed(true);
				Intent intent = new Intent(MainDashboardActivity.this, SplashActivity.class);
			    // REQUEST_CODE_SPLASH_SHOWN is the request code onActivityResult recognises.
			    startActivityForResult(intent, Constants.REQUEST_CODE_SPLASH_SHOWN);
			}
		}
		else if(ap.getAppActivatedState() != 0 && mConnMgr.isActivated())
		{
			// The normal screen needs both a non-zero stored state and isActivated(); if either
			// fails, the waiting screen below is shown.
			Log.i(TAG, "onResume: show normal screen");
			// The callback is registered only on this path, so the activation and waiting screens
			// get no status notifications.
			mConnMgr.registerCallback(this);
			mConnMgr.wakeTestConnection();
			
			refreshStatus();
			refreshUsage();
		}
		else
		{
			Log.i(TAG, String.format("onResume: show waiting screen %d/%s", ap.getAppActivatedState(), mConnMgr.isActivated()));
			
			if(!mApp.splashDisplayed())
			{
				mApp.setSplashDisplayed(true);
				Intent intent = new Intent(MainDashboardActivity.this, SplashActivity.class);
			    startActivityForResult(intent, Constants.REQUEST_CODE_SPLASH_SHOWN);
			}
		}
    }
	
	/**
	 * Only the usage-refresh action triggers work; the filter registered in onResume carries just
	 * that action.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if(action.equals(UsageHelper.ACTION_USAGE_DATA_REFRESHED))
            {
            	refreshUsage();
            }
        }
    };
	
    private void refreshUsage()
    {
    	// Each mode feeds a different setter: WiFi-only passes last and this month's Wi-Fi
    	// figures, full mode passes the Wi-Fi and MDS byte totals, and history mode passes the
    	// recent connections list.
    	UsageData data = UsageHelper.getInstance(this).getData();
    	

    	// USAGE_MODE_HISTORY shows the recent connections list instead of byte totals.
    	if(mUsageViewMode == DataUsageView.USAGE_MODE_HISTORY)
    	{
    		// mds only
    		Vector<RecentConnectionRecord> recentConnList = 
    			RecentConnectionHelper.getInstance(this).getRecentConnections();
    		
    		mDataUsage.setRecentConnections(recentConnList);
    	}
    	else if(mUsageViewMode == DataUsageView.USAGE_MODE_WIFI_ONLY)
    	{
    		// wlan mode 
    		mDataUsage.setWifiUsageData(DateHelper.getCurrentMonth(), data.wifiLastMonth, data.wifiThisMonth);
    	}
    	else if(mUsageViewMode == DataUsageView.USAGE_MODE_FULL)
    	{
    		// wlan and mds modes
    		mDataUsage.setUsageData(DateHelper.getCurrentMonth(), data.wifiUsage.getTotalBytes(), data.mdsUsage.getTotalBytes());
    	}
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
		Log.flush();
		
		mConnMgr.stopCookieSync(mApp);
        // onResume always registers mReceiver, so this unconditional unregister stays paired;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        ApplicationPrefs ap = ApplicationPrefs.getInstance(MainDashboardActivity.this);
        // Unregisters whenever the stored state is non-zero, while onResume registered only when
        // isActivated() also held.
        if(ap.getAppActivatedState() != 0)
        {
			mConnMgr.unregisterCallback();
        }		
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "Received result from subactivity with request code: " + requestCode + ",result code: " + resultCode);
		    
		// Only request code 15 gets its own log line; every result is already logged above.
		switch(requestCode)
		{
			case 15:
			{
				Log.d(TAG, "Splash screen returned");
				break;
			}
		}
	}
    
	private void refreshStatus()
	{
		UiState state = getUiState();
		// Offline states show an action hint, while connecting and connected states show the
		// network's bitmap looked up by directory id, the SSID and a since time; those two
		// branches rely on getConnectedNetwork() returning a network.
		switch(state)
		{
			case WIFI_DISABLED:
				mConnStatus.setStatus(getString(R.string.wifi_disabled));
				mConnStatus.showAction(getString(R.string.tap_to_turn_on_wifi));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.OFFLINE);
				break;
			
			case WIFI_NO_NETWORKS:
				mConnStatus.setStatus(getString(R.string.wifi_no_networks));
				mConnStatus.showAction(getString(R.string.tap_to_connect));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.OFFLINE);
				break;
			
			case WIFI_NETWORKS_AVAILABLE:
				mConnStatus.setStatus(getString(R.string.wifi_networks_available));
				mConnStatus.showAction(getString(R.string.tap_to_connect));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.OFFLINE);
				break;
			
			case WIFI_CONNECTING:
				mConnStatus.setStatus(getString(R.string.nl_connecting_to));
				mConnStatus.showConnectionInfo(
						BitmapCache.getInstance().getBitmap(getApplicationContext(), mConnMgr.getConnectedNetwork().getDirID()),
						mConnMgr.getConnectedSsid(),
						String.format(getString(R.string.nl_since),
								StringUtil.getTimeString(mConnMgr.getWifiConnectingTime(), this)));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.CONNECTING);
				break;

			case WIFI_CONNECTED_AUTHENTICATED:			
				mConnStatus.setStatus(getString(R.string.wifi_connected));
				mConnStatus.showConnectionInfo(
						BitmapCache.getInstance().getBitmap(getApplicationContext(), mConnMgr.getConnectedNetwork().getDirID()),
						mConnMgr.getConnectedSsid(),
						String.format(getString(R.string.connected_since),
								StringUtil.getTimeString(mConnMgr.getWifiConnectedTime(), this)));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.ONLINE);
				break;
			
			// Connected without authentication shows an action hint instead of network info.
			case WIFI_CONNECTED_NOT_AUTHENTICATED:
				mConnStatus.setStatus(getString(R.string.wifi_connected_no_internet));
				mConnStatus.showAction(getString(R.string.tap_for_more));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.ONLINE_NOT_AUTHENTICATED);
				break;
				
			// The MDS_ states report ONLINE even though Wi-Fi is off or idle, because getUiState
			// picks them only when isMdsConnected() is true.
			case MDS_WIFI_DISABLED:
				mConnStatus.setStatus(getString(R.string.mds_wifi_disabled));
				mConnStatus.showAction(getString(R.string.tap_to_turn_on_wifi));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.ONLINE);
				break;
			
			case MDS_WIFI_NO_NETWORKS:
				mConnStatus.setStatus(getString(R.string.mds_wifi_no_networks));
				mConnStatus.showAction(getString(R.string.tap_to_connect_wifi));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.ONLINE);
				break;
			
			case MDS_WIFI_NETWORKS_AVAILABLE:
				mConnStatus.setStatus(getString(R.string.mds_wifi_networks_available));
				mConnStatus.showAction(getString(R.string.tap_to_connect));
				mConnStatus.showNetworkStatus(ConnectionStatusView.NetworkStatus.ONLINE);
				break;
		}
	}
	
	private UiState getUiState()
	{
		// Checks run in priority order: Wi-Fi off, then connected or connecting, then scan
		// results, with MDS only choosing between paired variants. Example: Wi-Fi on and idle,
		// three scan results, MDS connected, giving MDS_WIFI_NETWORKS_AVAILABLE.
		if(mConnMgr.isWifiEnabled())
		{
			if(mConnMgr.isWifiConnected() || mConnMgr.isWifiConnecting())
			{
				// Any auth state other than these two yields WIFI_CONNECTING, even when
				// isWifiConnected() is true.
				if(mConnMgr.getAuthState() == ConnectionMgr.AuthState.UNAUTHENTICATED_ASSOCIATED)
				{
					return UiState.WIFI_CONNECTED_NOT_AUTHENTICATED;
				}
				else if (mConnMgr.getAuthState() == ConnectionMgr.AuthState.AUTHENTICATED) 
				{
					return UiState.WIFI_CONNECTED_AUTHENTICATED;
				}
				else
				{
					return UiState.WIFI_CONNECTING;
				}
			}
			else
			{
				// An empty scan list counts as no networks regardless of MDS; MDS only selects the
				// variant.
				if(mConnMgr.getScanList().size() == 0)
				{
					if(mConnMgr.isMdsConnected())
					{
						return UiState.MDS_WIFI_NO_NETWORKS;
					}
					else
					{
						return UiState.WIFI_NO_NETWORKS;
					}
				}
				else
				{
					if(mConnMgr.isMdsConnected())
					{
						return UiState.MDS_WIFI_NETWORKS_AVAILABLE;
					}
					else
					{
						return UiState.WIFI_NETWORKS_AVAILABLE;
					}
				}
			}
		}
		else
		{
		    if (mConnMgr.isMdsConnected())
		    {
		        return UiState.MDS_WIFI_DISABLED;
		    }
		    else
	        {
	            return UiState.WIFI_DISABLED;
	        }
		}
	}

	@Override
	public void onConnectionMgrStatusNotify(int event, Object obj)
	{
		// Posting through mHandler moves the refresh onto the thread whose Looper mHandler was
		// built on, the main thread that created this activity, whatever thread ConnectionMgr
		// calls from.
		Message msg = Message.obtain(mHandler, EVENT_MESSAGE_CONNECTION_STATUS, new AuthMessage(event, obj));
		msg.sendToTarget();
	}
	
	/**
	 * Built in a field initializer, so it binds to the Looper of the thread constructing the
	 * activity.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case EVENT_MESSAGE_CONNECTION_STATUS:
				handleMessage_connectionStatus(msg);
				break;
			}
		}
		
		private void handleMessage_connectionStatus(Message msg)
		{
			AuthMessage mesg = (AuthMessage) msg.obj;
			
			switch(mesg.mEvent)
			{
				// Only these three events refresh the status; all others are ignored.
				case ConnMgrStatusNotification.SCANNING_NETWORKS_END:
				case ConnMgrStatusNotification.WIFI_STATE_CHANGE:
				case ConnMgrStatusNotification.MDS_STATE_CHANGE:
					refreshStatus();
					break;
			}
			
		}
	};
	
	/**
	 * Holds only the event code; obj is accepted by the constructor but not stored.
	 */
	private class AuthMessage
	{
		public int mEvent;
		AuthMessage(int event, Object obj)
		{
			mEvent = event;
		}
	}

	///
	/// handle taps
	///
	@Override
	public void onClick(View v)
	{
		// The three checks are separate ifs; a tapped view matches at most one of them.
		if (v == mDataUsage)
		{
			Log.ui(TAG, "data usage");
			Intent i = new Intent(this, UsageDashboard.class);
			startActivity(i);
		}
		
		if(v == mConnStatus)
		{
			Log.ui(TAG, "network list");
			Intent i = new Intent(this, NetworksActivity.class);
			i.putExtra(NetworksActivity.ENABLE_WIFI, true);
			startActivity(i);
		}
		
		if(v == mHotspotFinder)
		{
			try
			{ 
				Log.ui(TAG, "hotspot finder");
				// The URL comes from Config and is opened by whatever app handles ACTION_VIEW for
				// it.
				String url = Config.getInstance(getApplicationContext()).getHotspotFinderUrl();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
			catch (ActivityNotFoundException ex)
			{
				// Thrown when no installed app can open the URL; it is only logged, so the tap
				// does nothing visible.
				Log.d(TAG, "Exception: " + ex.getMessage());
			}
		}
	}
}

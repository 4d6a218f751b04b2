/*
 * Runs in the background and keeps a single status-bar notification in step with Wi-Fi scan
 * results. onCreate registers a scan-results receiver on the application context and schedules
 * ServiceChecker's repeating alarm, which restarts this service through onStartCommand; onDestroy
 * unregisters the receiver. Each scan picks the first listed network that requires authentication
 * and passes its SSID, or null, to notifyNetworkAvailable. That method posts the notification at
 * most once per quiet period, or cancels it when there is no candidate. The last post time and the
 * displayed flag carry state between scans.
 */
package lk.dialog.wifi.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.List;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.NetworksActivity;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.WiFiNetwork;

/**
 * Alerts the user about available networks through a status bar notification.
 * Pulling down the notification launches the application.
 */
public class NotificationService extends Service {
	private static String TAG = "OM.NotificationService";
	private App mApp;

	private WifiManager mWifiMgr;
	private NotificationManager mNm;
	private final int WIFI_NOTIFICATION_ID = 0;
	/**
	 * Example: after a post at t=0, a scan at 45 s posts nothing and a scan at 61 s posts again,
	 * since the gap must exceed 60000 ms.
	 */
	private final int NOTIFICATION_QUIET_PERIOD = 60*1000;	// msec - minimum time between two notifications
	private long mLastNotification = 0;
	private Context mContext;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				// While the connection manager is not activated, the scan is ignored entirely, so
				// an existing notification is neither refreshed nor cancelled.
				if (!ConnectionMgr.getInstance(mContext).isActivated())
					return;

				String potentialNetwork = null;
				// While the app's GUI is shown, potentialNetwork stays null, so the notification
				// is cancelled instead of posted.
				if (!mApp.isGuiDisplayed()) {
					List<WiFiNetwork> wifiNetworkList = ConnectionMgr.getInstance(mContext).getScanList();
					if (wifiNetworkList != null) {
						for (WiFiNetwork net : wifiNetworkList) {
							if (net.requiresAuthentication()) {
								potentialNetwork = net.mSsid;
								break;
							}
						}
					}
				}
				notifyNetworkAvailable(potentialNetwork);
			}
		}		
	};

	private boolean notificationDisplayed = false;

	public NotificationService() {
		super();
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();

		mApp = (App)getApplicationContext();

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The receiver is registered and later unregistered on this same application context;
		// onDestroy relies on that pairing.
		mContext = getApplicationContext();
		mContext.registerReceiver(mReceiver, filter);
		mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		ConnectionMgr.getInstance(mApp);	//Instantiate connMgr
		
		//Launch alarm service:
		new ServiceChecker(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The alarm extra is only logged; both kinds of start return the superclass result
		// unchanged.
		int retVal = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			boolean fromAlarm = intent.getBooleanExtra("omc_alarm_service", false);
			if (fromAlarm)
			{
				Log.d(TAG, "NotificationService started from alarm service.");
				System.out.println("NotificationService from alarm.");
			}
			else
			{
				Log.d(TAG, "NotificationService NOT from alarm service.");
				System.out.println("NotificationService NOT from alarm.");
			}
		} else {
			Log.d(TAG, "NotificationService::onStartCommand - intent is null.");
			System.out.println("NotificationService::onStartCommand - intent is null.");
		}
		return retVal;
	}
	
	@Override
	public void onDestroy() {

		Log.d(TAG, "onDestroy");
		super.onDestroy();
		mContext.unregisterReceiver(mReceiver);
	}

	private PendingIntent launchOMIntent(int destinationUi)
	{
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras; "OM" carries the destination UI value.
		return  PendingIntent.getActivity(this, 0, new Intent(this, NetworksActivity.class)
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		.putExtra("OM", destinationUi)
		.putExtra(Constants.EXTRA_SUPPRESS_SPLASH, true)
		.putExtra(Constants.EXTRA_NOTIFICATION_LAUNCH, true), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void notifyNetworkAvailable(String ssid)
	{
		// Being connected to Wi-Fi turns any candidate into null, which cancels the notification.
		if (ConnectionMgr.getInstance(mContext).isWifiConnected())
			ssid = null;

		if (ssid != null) {
			if ((System.currentTimeMillis() - mLastNotification) > (NOTIFICATION_QUIET_PERIOD))
			{
				String message1 = String.format(getResources().getString(R.string.press_to_launch),
						getResources().getString(R.string.app_name));

				String message2 = (Config.getInstance(getApplicationContext())).getNetworkAlertMessage();
				if (message2 == null || message2.length() == 0) {
					message2 = String.format(getResources().getString(R.string.ipass_network_available),
							getResources().getString(R.string.entity_name));
				}

				Notification notification = new Notification(R.drawable.notification_icon, message2,
						System.currentTimeMillis());

				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.setLatestEventInfo(this, message2, message1, launchOMIntent(0));

				// Send the notification.
				mNm.notify(WIFI_NOTIFICATION_ID, notification);
				mLastNotification = System.currentTimeMillis();
				// The flag only makes the UI log fire once per show or hide transition, not on
				// every repost.
				if (!notificationDisplayed) {
					Log.ui(TAG, "displaying networks available notification");
					notificationDisplayed = true;
				}
			}
		} else {
			mNm.cancel(WIFI_NOTIFICATION_ID);
			if (notificationDisplayed) {
				Log.ui(TAG, "removing networks available notification");
				notificationDisplayed = false;
			}
		}
	}
}

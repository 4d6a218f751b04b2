/*
 * Shows the scanned Wi-Fi networks that have a matching record in IpassNwListStore, with a Wi-Fi
 * on/off slider, a status line and a panel for the network being connected or already connected,
 * and lets the user connect, disconnect and edit or clear Wi-Fi keys. ConnectionMgr reports events
 * on its own thread through onConnectionMgrStatusNotify. Each event is wrapped in an AuthMessage
 * and handled on the main thread by onConnectionMgrStatusNotifyHandler, which fills the one-shot
 * mToastMsg and mStatusMsg and calls refreshUI. A list tap takes this path: a connect
 * confirmation, then AttemptConnection, then a credential check, then DoConnection, which ends in
 * ConnectionMgr.connect. The callback is registered in onResume and removed in onPause. The static
 * mSSIDList, mRemovedNetwork and mRemovedNetworkIndex are shared by refreshUISync, the adapter and
 * the Wi-Fi state handlers.
 */
package lk.dialog.wifi.Ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lk.dialog.wifi.Auth.DSWrapper;
import lk.dialog.wifi.Auth.GisResponseCode;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.BitmapCache;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwListStore;
import lk.dialog.wifi.Data.IpassNwRecordList;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Ui.View.ConnectedNetworkView;
import lk.dialog.wifi.Ui.View.SlideSwitch;
import lk.dialog.wifi.Util.App;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.NotificationService;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Wlan.AutoConnectMgr;
import lk.dialog.wifi.Wlan.ConnMgrStatusNotification;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.ConnectionStatus;
import lk.dialog.wifi.Wlan.WiFiManager;
import lk.dialog.wifi.Wlan.WiFiNetwork;

public class NetworksActivity extends OmActivity
		implements ConnectionMgr.ConnectionMgrCallBack, WiFiKeyDlgListener, CompoundButton.OnCheckedChangeListener,
		View.OnKeyListener,
		View.OnLongClickListener,
		SlideSwitch.OnChangeListener,
		View.OnClickListener  {
	private static final String TAG = "OM.NetworksActivity";

	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on REQUEST_CODE_SPLASH
	 * and REQUEST_CODE_ACCOUNT; other codes fall through to default.
	 */
	private static final int REQUEST_CODE_ABOUT = 2;
	private static final int REQUEST_CODE_ACCOUNT = 3;
	private static final int REQUEST_CODE_HELP = 4;
	private static final int REQUEST_CODE_SPLASH = 5;
	private static final int REQUEST_CODE_HISTORY = 6;
	private static final int REQUEST_CODE_HOTSPOTFINDER = 7;

	/**
	 * Boolean intent extra read once in onResume. When it is true and Wi-Fi is off, Wi-Fi is
	 * switched on. The extra is removed after reading, so a later resume with the same intent does
	 * not switch it on again.
	 */
	public static final String ENABLE_WIFI = "EnableWifi";
	/**
	 * Extra key under which the URL from a CAPTCHA_URL_LAUNCH event is passed to BrowserActivity.
	 */
	private static final String CAPTCHA_URL = "CaptchaUrl";

	/**
	 * Holds the connected or connecting network that refreshUISync took out of mSSIDList, together
	 * with its former index. Once no connection is active it is put back at that index. Both are
	 * static, so they outlast this activity instance.
	 */
	private static WiFiNetwork mRemovedNetwork;
	private static int mRemovedNetworkIndex;

	private static final int DIALOG_ACCOUNT = 1;
	private static final int DIALOG_CONFIRM_CONNECT = 2;
	private static final int DIALOG_CONFIRM_DISCONNECT = 3;
	/**
	 * The three WiFi key ids share one WiFiKeyDialog. onPrepareDialog sets its SSID and whether OK
	 * should connect or only save the key.
	 */
	private static final int DIALOG_WIFI_KEY_CONNECT = 4;
	private static final int DIALOG_WIFI_KEY_EDIT = 5;
	private static final int DIALOG_WIFI_KEY_INVALID = 6;

	private App mApp;
	private Resources mAppResource;

	private ConnectedNetworkView mConnectedNetworkView;
	private SlideSwitch mWifiSlider;
	private TextView mWifiState;
	private TextView mScanState;

	/**
	 * Holds only the networks that have a store record, minus the one shown in the connected
	 * panel. The adapter reads this static field directly, so replacing the list in
	 * refreshSSIDList is enough for the list view to pick up the new list on its next update.
	 */
	private static List<WiFiNetwork> mSSIDList = new ArrayList<WiFiNetwork>();
	private SSIDListAdapter mSSIDListAdapter;
	/**
	 * True only between onResume and onPause. While it is false, refreshUISync shows no toast and
	 * leaves mToastMsg unread.
	 */
	private boolean mShowToasts;
	private WiFiKeyDialog mWiFiKeyDialog;
	private Dialog mDialog;
	private ProgressDialog mProgressDlg;
	private AlertDialog mBrowserLogonDialog;
	/**
	 * The network that the next connect, key or delete action applies to. It starts as an empty
	 * placeholder so reads of its fields have an object to act on before any selection. List taps,
	 * the context menu, CONNECTING events and doPendingConnection replace it.
	 */
	private WiFiNetwork mSelectedConnInfo;
	/**
	 * When non-null, a DISCONNECTED event or a GIS logoff or failure result starts a connection to
	 * this network through doPendingConnection, which then clears it.
	 */
	private WiFiNetwork mPendingConnInfo = null;
	/**
	 * One-shot texts that refreshUISync shows and then nulls. onConnectionMgrStatusNotifyHandler
	 * resets both at the start of every event.
	 */
	private String mToastMsg = null;
	private String mStatusMsg = null;
	/**
	 * List index of the selected network. It is set by confirmConnectDisconnect and
	 * doPendingConnection, only logged by attemptConnection, and reset to 0 on ASSOCIATION_FAILED.
	 */
	private int mSSIDpos = -1;
	private ConnectionMgr mConnMgr = null;
	private TextView mStatusTxtView = null;
	private ListView mSSIDListView = null;
	/**
	 * Both handlers use the main looper. The Thread subclasses posted to them run as plain
	 * Runnables on the main thread and are never started as threads.
	 */
	private  Handler mConnectionHandler;
	private  Handler mToastHandler;
	public static final String EXTRA_SEND_INTENT_ACTION = "com.iPass.SendLogActivity.extra.SEND_INTENT_ACTION";
	public static final String EXTRA_DATA = "com.iPass.SendLogActivity.intent.extra.DATA";
	public static final String EXTRA_ADDITIONAL_INFO = "com.iPass.SendLogActivity.intent.extra.ADDITIONAL_INFO";
	public static final String EXTRA_BUFFER = "com.iPass.SendLogActivity.intent.extra.BUFFER";
	public static final String EXTRA_FILTER_SPECS = "com.iPass.SendLogActivity.intent.extra.FILTER_SPECS";
	public static final String EXTRA_FORMAT = "com.iPass.SendLogActivity.intent.extra.FORMAT";
	public static final String EXTRA_SHOW_UI = "com.iPass.SendLogActivity.intent.extra.SHOW_UI";
	public static final String ACTION_SEND_LOG = "com.iPass.SendLogActivity.SEND_LOG";

	// HMSG_BROWSER_LOGON prompts for browser logon, HMSG_CONNECTION_STATUS carries a ConnectionMgr
	// status event
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.HMSG_BROWSER_LOGON:
				handleMessage_browserLogon(msg);
				break;
			case Constants.HMSG_CONNECTION_STATUS:
				handleMessage_connectionStatus(msg);
				break;
			default:
				break;
			}
		}

		private void handleMessage_connectionStatus(Message msg) {
			// For HMSG_CONNECTION_STATUS, msg.obj is the AuthMessage built in onConnectionMgrStatusNotify.
			AuthMessage mesg = (AuthMessage) msg.obj;
			onConnectionMgrStatusNotifyHandler(mesg.mEvent, mesg.mObject);
		}

		// The dialog is built once and reused; later prompts only refresh its title with the
		// connected SSID. It is shown only for arg1 HMSG_ARG1_SHOW, which is what promptBrowserLogon
		// sends. It is never shown twice at once or while the activity is finishing.
		private void handleMessage_browserLogon(Message msg) {
			// Example: the first walled-garden event builds the dialog titled with the connected
			// SSID. A later event for another SSID only changes the title on the same dialog.
			if (mBrowserLogonDialog == null) {
				mBrowserLogonDialog = new AlertDialog.Builder(NetworksActivity.this)
				.setTitle(mConnMgr.getConnectedSsid())
				.setMessage(R.string.PromptBrowserLogon)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.ui(TAG, "user OK'ed browser logon prompt");
						// Opens a fixed http page in the browser so the user can complete the
						// walled-garden logon there.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
						startActivity(i);
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.ui(TAG, "user cancelled browser logon prompt");
					}
				}).create();
			} else {
				mBrowserLogonDialog.setTitle(mConnMgr.getConnectedSsid());
			}
			if (msg.arg1 == Constants.HMSG_ARG1_SHOW) {
				if (!mBrowserLogonDialog.isShowing() && !isFinishing()) {
					Log.ui(TAG, "prompting browser logon");
					mBrowserLogonDialog.show();
				} else {
					Log.d(TAG, "browser logon already displayed");
				}
			} else {
				Log.e(TAG, "unexpected browser logon message" + msg.arg1);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Casting the application context requires the manifest's application class to be App.
		mApp = (App) getApplicationContext();
		mAppResource = getResources();
		setContentView(R.layout.networks_activity);
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);
		mActionBar.showSettingsMenu(true);	
		loadBranding();
		mStatusTxtView = (TextView)findViewById(R.id.connstatus);

		mConnectedNetworkView = (ConnectedNetworkView) findViewById(R.id.connected_network_view);
		// A tap on the connected-network panel reaches onClick, which asks whether to disconnect.
		mConnectedNetworkView.setOnClickListener(this);

		mWifiSlider = (SlideSwitch) findViewById(R.id.wifi_slider);
		mWifiSlider.setOnChangeListener(this);
		mWifiState = (TextView) findViewById(R.id.wifi_state);
		mScanState = (TextView) findViewById(R.id.scan_state);

		mSSIDListAdapter = new SSIDListAdapter(this);
		mSSIDListView = (ListView) findViewById(R.id.ssidlist);
		mSSIDListView.setAdapter(mSSIDListAdapter);
		mSSIDListView.setOnItemClickListener(mListItemClick);
		// Focus goes to the list so key navigation starts there.
		mSSIDListView.setFocusableInTouchMode(true);
		mSSIDListView.requestFocus();
		// A long press on a list row opens the menu built in onCreateContextMenu. That menu holds
		// entries only for PSK networks.
		registerForContextMenu(mSSIDListView);

		// ConnectionMgr is obtained as an application-wide instance, so its connection and auth
		// state outlive this activity.
		mConnMgr = ConnectionMgr.getInstance(getApplicationContext());
		// Empty placeholder so code that reads mSelectedConnInfo before any selection has an
		// object to work on.
		mSelectedConnInfo = new WiFiNetwork("", "", "", 0, 0.0);
		Intent intent = new Intent(this, NotificationService.class);
		// Starts NotificationService each time the activity is created.
		startService(intent);
		// The connection actions and toasts posted to these handlers run on the main thread, in
		// the order they were posted.
		mConnectionHandler = new Handler(getMainLooper());
		mToastHandler = new Handler(getMainLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The extra is removed so the notification launch is logged once per intent, not on every
		// resume.
		if (getIntent().getBooleanExtra(Constants.EXTRA_NOTIFICATION_LAUNCH, false)) {
            getIntent().removeExtra(Constants.EXTRA_NOTIFICATION_LAUNCH);
			Log.ui(TAG, "launching from notification bar");
		} 

		// Registering before reading Wi-Fi state means any change after the read still arrives as
		// an event.
		mConnMgr.registerCallback(this);
		mApp.onShowGui();
		mShowToasts = true;
		// Brings the slider and Wi-Fi label in line with the current state, since events sent
		// while paused were not delivered.
		onWiFiStateChange(mConnMgr.getWifiState());
		boolean enableWifi = getIntent().getBooleanExtra(ENABLE_WIFI, false);
        getIntent().removeExtra(ENABLE_WIFI);
        // Example: the extra is true and Wi-Fi is off, so Wi-Fi is switched on and the list fills
        // later on SCANNING_NETWORKS_END. If Wi-Fi is already on, whatever the extra says, the
        // list is rebuilt from the last scan results.
        if (enableWifi && !mConnMgr.isWifiEnabled()) {
        	mConnMgr.enableWiFi(true);
        } else if(mConnMgr.isWifiEnabled()) {
        	refreshSSIDList(mConnMgr.getScanList());
        }
		refreshUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Log output is flushed whenever the activity leaves the foreground.
		Log.flush();
		mApp.onCloseGui();
		mShowToasts = false;
		// Unregister
		mConnMgr.unregisterCallback();
	}

	private void loadBranding() {
		setTitle(Config.getInstance(getApplicationContext()).getAppName());
	}

	/**
	 * Runs after the splash activity returns. If Wi-Fi is off, it drops any networks and any
	 * held-back connected entry left from before.
	 */
	private void initialize(){
		boolean isWifiEnabled=mConnMgr.isWifiEnabled();
		if (!isWifiEnabled && mSSIDList != null) {
			// Clear any stale data if required.
			mSSIDList.clear();
			mRemovedNetwork = null;
			refreshUI();
		}
	}

	/**
	 * Builds a new list holding only scan results that have a store record for their SSID and
	 * security type, and attaches that record to each one. Example: five scan results with two
	 * known networks give a list of two. mRemovedNetwork is dropped because the rebuilt list may
	 * hold the connected network again; refreshUISync removes it again.
	 */
	private void refreshSSIDList(List<WiFiNetwork> ssidList){

		mSSIDList = new ArrayList<WiFiNetwork>();
        mRemovedNetwork = null;

        if(ssidList != null){
        	for (WiFiNetwork accessPt  : ssidList) {
				IpassNwRecordList nrl = IpassNwListStore.getInstance(getApplicationContext()).getNetworkRecord(accessPt.mSsid, accessPt.mSecurity);
				if (nrl != null) {
					accessPt.mNwRecList = nrl;
					mSSIDList.add(accessPt);
				}
			}
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "Received result from subactivity with request code: " +
				requestCode + ",result code: " + resultCode);

		switch (requestCode) {
			case REQUEST_CODE_SPLASH:
				initialize();
				break;

			case REQUEST_CODE_ACCOUNT:
				// A result other than RESULT_OK, such as the user backing out, does nothing. The
				// user must tap the network again.
				if (resultCode == RESULT_OK) {
					if (mSelectedConnInfo.mNwRec == null) {
						Log.d(TAG, "No Selected network");
						break;
					}
					UserPref up = UserPref.getInstance(getApplicationContext());

					// The connection resumes only with a user name, a password, and either a
					// domain or a prefix. Otherwise nothing further happens here.
					if (!StringUtil.isNullOrEmpty(up.getUserName())
							&& !StringUtil.isNullOrEmpty(up.getPassword())
							&& (!StringUtil.isNullOrEmpty(up.getDomain())||!StringUtil.isNullOrEmpty(up.getPrefix()))) {
						Log.i(TAG, "Credentails obtained.Proceed with the connection");
						mConnectionHandler.post(new DoConnection());
					}
				}
				break;

			default:
				break;
		}
	}

	private void showCredentialAlertDialog() {
		Log.ui(TAG, "prompt to enter credentials");
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.nl_enter_credentials))
		.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				showAccountsDialog(true);
			}
		}).create().show();
	}

	/**
	 * Returns true when the user was sent to a prompt, in which case the connection resumes from
	 * onActivityResult. Returns false when saved credentials were passed to ConnectionMgr, or when
	 * the activated state equals 1, which skips all checks. Example: user name "a", no password,
	 * GIS access type gives AccountActivity and true. The same credentials with another access
	 * type pass the user name alone on and give false.
	 */
	private boolean promptForCredentialsIfAbsent(){

		boolean bReturnvalue = false;
		Context cxt = getApplicationContext();
		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(cxt);
		if(appPrefs.getAppActivatedState() != 1){

			// Remember password not checked, clear out any stored credentials
			UserPref up = UserPref.getInstance(getApplicationContext());
			// With "remember password" off, the password is cleared here, so GIS and captcha
			// access types reach AccountActivity on every attempt.
			if (!up.getRememberpwd()) {
				up.clearPassword();
			}

			String username = up.getUserName();	//Get the saved user name
			String password = up.getPassword();	//get the saved password
			String domain = up.getDomain();		//get the domain value
			String usrprefix = up.getPrefix();

			boolean bShowLoginDialog = true;
			if (StringUtil.isNullOrEmpty(username) ){
				showCredentialAlertDialog();
				bReturnvalue = true;
			} else {
				if (!StringUtil.isNullOrEmpty(username) && !StringUtil.isNullOrEmpty(password)
						&& (!StringUtil.isNullOrEmpty(domain) ||  !StringUtil.isNullOrEmpty(usrprefix))) {
					bShowLoginDialog = false;
				} else if (mSelectedConnInfo.mAccessType != ConnectionMgr.ACCESS_TYPE_GIS
						&& mSelectedConnInfo.mAccessType != ConnectionMgr.ACCESS_TYPE_GC_CAPTCHA
						&& mSelectedConnInfo.mAccessType != ConnectionMgr.ACCESS_TYPE_CG_CAPTCHA
						&& !StringUtil.isNullOrEmpty(username)) {
					// Access types other than GIS and the captcha ones only need a saved user name.
					bShowLoginDialog = false;
				}

				if (bShowLoginDialog) {
					showAccountsDialog(true);
					bReturnvalue = true;
				} else {
					mConnMgr.setUserCreds(usrprefix,username,domain,password);
				}
			}
		}
		return bReturnvalue;
	}

	/**
	 * Opens AccountActivity for a result under REQUEST_CODE_ACCOUNT, where a complete credential
	 * set posts DoConnection.
	 */
	private void showAccountsDialog(boolean isConnecting) {
		Intent loginIntent = new Intent(this,
				AccountActivity.class);
		startActivityForResult(loginIntent,
				REQUEST_CODE_ACCOUNT);
	}

	private void showDialog(int id, boolean isConnecting) {
		showDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_WIFI_KEY_CONNECT:
        case DIALOG_WIFI_KEY_EDIT:
        case DIALOG_WIFI_KEY_INVALID:
                // The dialog is created once and shared by all three ids. The activity listens for
                // its OK and Cancel through onOkClick and onCancelClick.
                if (mWiFiKeyDialog == null) {
                        mWiFiKeyDialog = new WiFiKeyDialog(this, this);
                }
                return mWiFiKeyDialog;
        }

        return super.onCreateDialog(id);
	}
	
	/**
	 * Shows "connect to" for mSelectedConnInfo. OK starts the connection. Cancel only clears any
	 * pending network.
	 */
	private void showConfirmConnectDialog() {
		Log.ui(TAG, "prompt connect to " + mSelectedConnInfo.mSsid);
		new AlertDialog.Builder(this)
		.setTitle(String.format(getString(R.string.nl_confirm_connect_to), mSelectedConnInfo.mSsid))
		.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				Log.ui(TAG, "user OK'ed connection prompt");
				// USER_CONN mode gates the WiFi key prompts (WIFI_KEY_NEEDED and WIFI_KEY_INVALID) and the invalid
				// credential dialog (GIS_RESP_LOGIN_FAILED). In other modes those are only logged.
				mConnMgr.setConnectMode(ConnectionMgr.ConnMode.USER_CONN);
				// The 0 is only stored in AttemptConnection. attemptConnection works on
				// mSelectedConnInfo and logs mSSIDpos.
				mConnectionHandler.post(new AttemptConnection(0));
			}
		})
		.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				Log.ui(TAG, "user cancelled connection prompt");
				mPendingConnInfo = null;
			}
		}).create().show();
	}

	public void showInvalidCredentialsDialog() {
		Log.ui(TAG, "showing invalid credential prompt");
		new AlertDialog.Builder(this)
		.setTitle(R.string.nl_invalid_username_password_title)
		.setMessage(R.string.nl_username_password_incorrect)
		.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.ui(TAG, "user acknowledged invalid credential prompt");
				showAccountsDialog(true);
			}
		}).create().show();
	}

	public void showCustomInvalidCredentialsDialog () {

	     // Kept in a field so the OK button's listener can dismiss the dialog after opening
	     // AccountActivity.
	     mDialog = new Dialog(NetworksActivity.this);
	     mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     mDialog.setContentView(R.layout.custom_dialog);
	     TextView dialogTitle =(TextView) mDialog.findViewById(R.id.dialog_title);
	     TextView dialogText = (TextView) mDialog.findViewById(R.id.dialog_message);
	     Button okButton = (Button) mDialog.findViewById(R.id.btnOk);
	     okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showAccountsDialog(false);
				mDialog.dismiss();

			}
	     });
	     dialogTitle.setText(R.string.nl_invalid_username_password_title);
	     dialogText.setText(R.string.nl_username_password_incorrect);
	     mDialog.show();
	}

	/**
	 * Titled with the SSID that ConnectionMgr reports as connected, not with the list selection.
	 * OK disconnects with AutoConnectMgr.Action.DISABLE.
	 */
	public void showConfirmDisconnectDialog() {
		Log.ui(TAG, "prompt disconnect from " + mConnMgr.getConnectedSsid()); 
		new AlertDialog.Builder(this)
		.setTitle(String.format(getString(R.string.nl_disconnect_from), mConnMgr.getConnectedSsid()))
		.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				Log.ui(TAG, "user OK'ed disconnect prompt");
				mConnectionHandler.post(new DoDisconnect(AutoConnectMgr.Action.DISABLE));
			}
		})
		.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				Log.ui(TAG, "user cancelled disconnect prompt");
				mPendingConnInfo = null;
			}
		}).create().show();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_WIFI_KEY_CONNECT:
        case DIALOG_WIFI_KEY_EDIT:
        	// The key field is cleared before each showing, so a key typed earlier does not
        	// reappear. The flag set here is true for the connect id and false for the edit id,
        	// where OK only saves the key.
        	mWiFiKeyDialog.clearWiFiKey();
        	mWiFiKeyDialog.setInfo(mSelectedConnInfo.mSsid, (id == DIALOG_WIFI_KEY_CONNECT));
        	break;

        case DIALOG_WIFI_KEY_INVALID:
        	mWiFiKeyDialog.clearWiFiKey();
        	// For a rejected key the dialog names the SSID that ConnectionMgr reports, and OK
        	// reconnects.
        	mWiFiKeyDialog.setInfo(mConnMgr.getConnectedSsid(), true);
        	break;
	
		}
	}

	@Override
	public boolean onCancelClick() {
		 Log.ui(TAG, "cancelled WiFi key dialog");
         return true;
	}

	@Override
	public boolean onOkClick(String ssid, String wifiKey, boolean connecting) {
		// The key is stored on the selected network before ConnectionMgr validates it through
		// updateKey.
		mSelectedConnInfo.setPassword(wifiKey);

		// A rejected key shows an alert naming the SSID and returns false to the dialog. An
		// accepted key returns true, and in connect mode it also posts DoConnection.
		if (!mConnMgr.updateKey(mSelectedConnInfo)) {
			String msg = getString(R.string.nl_bad_wifi_password);
			new AlertDialog.Builder(this)
			.setTitle(ssid)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(msg)
			.setPositiveButton(R.string.Ok, null)
			.show();
			return false;
		} else {
			if (connecting) {
				Log.ui(TAG, "Key supplied, connecting");
				mConnectionHandler.post(new DoConnection());
			} else {
				Log.ui(TAG, "Key supplied, saving");
			}
			return true;
		}
	}

	private void confirmConnectDisconnect(int position) {
		mSSIDpos = position;
		// The position indexes the list currently shown, which excludes the network in the
		// connected panel.
		mSelectedConnInfo = mSSIDList.get(position);
		//first check  whether connected to selected WiFi
		WifiInfo wifiInfo = mConnMgr.getWifiConnectionInfo();
		// A tap on the network that Wi-Fi is associated with, compared with the quotes stripped
		// from the reported SSID, offers a disconnect. Any other row offers a connect.
		if (mConnMgr.isWifiConnected() && WiFiNetwork.stripSsidQuotes(wifiInfo.getSSID()).equals(mSelectedConnInfo.mSsid)) {
			showConfirmDisconnectDialog();
		} else {
			showConfirmConnectDialog();
		}       	    	

	}

	private void attemptConnection(int position) {

		int pos = mSSIDpos; 
		Log.i(TAG,"Starting connection to hotspot: " +
				mSelectedConnInfo.mSsid + " at Position: " + pos );

		//Prompt for user credentials
		if (promptForCredentialsIfAbsent()){
			Log.i(TAG, "User prompted for user credentials");
		} else {

			mConnectionHandler.post(new DoConnection());
		}

	}

	/**
	 * The prefix comes from UserPref, or from Config's customer auth prefix when the saved one is
	 * null or empty. The network record's prefix and suffix are passed with the user's credentials
	 * before connecting. This step reads mSelectedConnInfo.mNwRec.
	 */
	void doConnection() {

		UserPref uPref = UserPref.getInstance(getApplicationContext());
		String usrprefix = uPref.getPrefix();  //use prefix from UserPref
		if (StringUtil.isNullOrEmpty(usrprefix)) {
			//use prefix from Config
			Config cfg = Config.getInstance(getApplicationContext());
			usrprefix = cfg.getCustomerAuthPrefix();
		}

		mConnMgr.setUserCreds(mSelectedConnInfo.mNwRec.getPrefix(),mSelectedConnInfo.mNwRec.getSuffix(),
				usrprefix, uPref.getUserName(), uPref.getDomain(), uPref.getPassword());

		Log.d(TAG, "Current connection info:" + mSelectedConnInfo.toString());

		// Connect to the selected hotspot
		mConnMgr.connect(mSelectedConnInfo);
	}

	/**
	 * The action is passed to ConnectionMgr.disconnect unchanged. The confirm dialog passes
	 * DISABLE.
	 */
	private void doDisconnect(AutoConnectMgr.Action act) {
		Log.d(TAG,"Disconnect called");
		mConnMgr.disconnect(act);
	}

	@Override
	public void onConnectionMgrStatusNotify(int event, Object object) {
		// The event has come in on the connectionMgr thread ... it should be
        // executed on the main thread. Hence, send a message to do so.
        Message msg = Message.obtain(mHandler, Constants.HMSG_CONNECTION_STATUS,
        		new AuthMessage(event, object));
        msg.sendToTarget();
	}

	private void onConnectionMgrStatusNotifyHandler(int event, Object object) {
		// Both messages are reset so an event only shows the text it sets itself.
		mStatusMsg = null;
		mToastMsg = null;

		switch (event){
		case ConnMgrStatusNotification.FATAL_ERROR:
			mToastMsg = getString(R.string.device_error);
			refreshUI();
			break;
		case ConnMgrStatusNotification.SCANNING_NETWORKS_END:
			mScanState.setText("");
			// Scan results come from ConnectionMgr and are filtered by refreshSSIDList before the
			// list is redrawn.
			refreshSSIDList(mConnMgr.getScanList());
			refreshUI();
			break;
		// The scanning text appears only in debug mode; SCANNING_NETWORKS_END clears it when results arrive.
		case ConnMgrStatusNotification.SCANNING_NETWORKS_START:
			if (UserPref.getInstance(getApplicationContext()).isDebugging()) {
				mScanState.setText(R.string.nl_scanning);
			}
			break;
		case ConnMgrStatusNotification.OM_CONNECTING:
			// The toast names the SSID that ConnectionMgr is connecting to, not the list
			// selection.
			mToastMsg = String.format(getString(R.string.nl_connecting_to_network), mConnMgr.getConnectingSsid());
			refreshUI();
			break;
		case ConnMgrStatusNotification.CONNECTING:
			// CONNECTING carries the network being connected to. It replaces the selection, so later
			// prompts and messages name that network.
			mSelectedConnInfo = (WiFiNetwork) object;
			Log.d(TAG, "mSelectedConnInfo: " + mSelectedConnInfo.toString());
			break;

		case ConnMgrStatusNotification.LOGIN_COMPLETE:
		case ConnMgrStatusNotification.LOGOUT_COMPLETE:
		case ConnMgrStatusNotification.GIS_PROGRESS:
			// The object's exact class picks the handler. GisResponseCode goes to the GIS path and
			// Integer to the DS path. A null object is ignored, and any other class, including a
			// subclass, is only logged.
			if (object != null) {
				if (object.getClass().equals(GisResponseCode.class)) {
					GisResponseCode responseCode = (GisResponseCode) object;
					onGISAuthenticationResponse(responseCode.getResponseCode());
				} else if (object.getClass().equals(Integer.class)) {
					Integer status = (Integer) object;
					onDSAuthenticationResponse(status.intValue());
				}else { 
					Log.e(TAG,"onConnectionMgrStatusNotify: Unexpected object received" +
							object.getClass().toString());
				}
			}
			break;

		case ConnMgrStatusNotification.WIFI_STATE_CHANGE: {
			// For this event the object must be a ConnectionStatus.
			ConnectionStatus status = (ConnectionStatus) object;
			onWiFiStateChange(status.getWifiStatus());
			break;
		}

		case ConnMgrStatusNotification.OBTAINING_IP_ADDRESS:
			mStatusMsg = getString(R.string.nl_connecting_to);
			refreshUI();
			break;

		case ConnMgrStatusNotification.RECEIVED_IP_ADDRESS:
			mStatusMsg = getString(R.string.nl_connecting_to);
			refreshUI();
			break;

		// WiFi key needed or the supplied key did not match
        case ConnMgrStatusNotification.WIFI_KEY_NEEDED: 
        case ConnMgrStatusNotification.WIFI_KEY_INVALID:
                ConnectionMgr.ConnMode connMode = mConnMgr.getConnectMode();
                if (connMode == ConnectionMgr.ConnMode.USER_CONN) {
                        // The prompt is skipped while the activity is finishing or the key dialog
                        // is already up, so repeated key events do not stack dialogs.
                        if (isFinishing() || (mWiFiKeyDialog != null && mWiFiKeyDialog.isShowing())) {
                                Log.d(TAG, "activity not active, ignoring WIFI_KEY... message");
                        } else {
                                Log.ui(TAG, "prompt WiFi key for connecting to " + mSelectedConnInfo.mSsid);
                                showDialog((event == ConnMgrStatusNotification.WIFI_KEY_NEEDED)
                                                ? DIALOG_WIFI_KEY_CONNECT
                                                : DIALOG_WIFI_KEY_INVALID);
                        }
                }
                break;

		case ConnMgrStatusNotification.ASSOCIATION_FAILED:
			mToastMsg = String.format(getString(R.string.nl_failed_to_associate_to), mConnMgr.getConnectingSsid());
			// The selection index goes back to 0 after a failed association.
			mSSIDpos=0;
			refreshUI();
			break;

		case ConnMgrStatusNotification.FAILED_TO_OBTAIN_IP_ADDRESS:
			mToastMsg = String.format(getString(R.string.nl_failed_to_obtain_ip_from), mConnMgr.getConnectingSsid());
			refreshUI();
			break;

		case ConnMgrStatusNotification.CONNECTED_TO_INTERNET:
			refreshUI();
			break;

		case ConnMgrStatusNotification.CONNECTED_TO_WALLED_GARDEN:
			// Walled garden
			if (!isFinishing()) {
				promptBrowserLogon();
			} else {
				Log.d(TAG, "activity not active, ignoring CONNECTED_TO_WALLED_GARDEN");
			}
			break;

		case ConnMgrStatusNotification.NO_NETWORK_ACCESS:
			mToastMsg = getString(R.string.NoInternetConnection);
			refreshUI();
			break;

		case ConnMgrStatusNotification.DISCONNECTED:
            // DISCONNECTED starts any pending connection before refreshing.
            if (mPendingConnInfo != null) {
                   // This handler already runs on the main thread, so runOnUiThread runs
                   // doPendingConnection right away, before refreshUI.
                   runOnUiThread(new Runnable() {
                           public void run() {
                                   doPendingConnection();
                           }
                   });
            }
            refreshUI();            
            break;

		case ConnMgrStatusNotification.EAP_8021X_NOT_SUPPORTED: 
			mToastMsg = getString(R.string.eap8021x_not_supported);
			refreshUI();
			break;

		case ConnMgrStatusNotification.CAPTCHA_URL_LAUNCH:
			// For this event the object must be the captcha URL as a String.
			String url = (String) object;
			Intent browserActivityIntent = new Intent(this, BrowserActivity.class);
			browserActivityIntent.putExtra(CAPTCHA_URL, url);
			startActivity(browserActivityIntent);
			break;

		default:
			break;
		}
	}	

	/* Creates the context menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The long-pressed row becomes the selection, so the edit and clear actions apply to it.
		mSelectedConnInfo = mSSIDList.get(info.position);

		// Only PSK networks get the edit and clear entries. For any other network the menu stays
		// empty.
		if (mSelectedConnInfo.supportsPsk()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.network_menu, menu);
			menu.setHeaderTitle(mSelectedConnInfo.mSsid);	
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_wifi_password:
			Log.ui(TAG, "prompt WiFi key edit dialog for " + mSelectedConnInfo.mSsid);
			showDialog(DIALOG_WIFI_KEY_EDIT);
			break;
		case R.id.clear_wifi_password:
			showDeleteNetworkDialog();
			break;
		}
		return true;
	}

	private void showDeleteNetworkDialog() {
		Log.ui(TAG, "prompt clear WiFi key for " + mSelectedConnInfo.mSsid);
		new AlertDialog.Builder(this)
		.setTitle(mSelectedConnInfo.mSsid)
		.setMessage(R.string.clear_wifi_password)
		.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.ui(TAG, "WiFi key cleared");
				// The key is deleted through ConnectionMgr. The confirmation toast is posted to
				// the main-thread handler.
				mConnMgr.delete(mSelectedConnInfo);
				mToastHandler.post(new ShowToast(R.string.wifi_password_cleared, Toast.LENGTH_SHORT));
			}
		}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.ui(TAG, "cancel clear WiFi key prompt");
			}
		}).create().show();
	}

	/**
	 * Routed through mHandler so the prompt is shown on the main thread with arg1 HMSG_ARG1_SHOW.
	 */
	private void promptBrowserLogon() {
		mHandler.sendMessage(Message.obtain(mHandler, Constants.HMSG_BROWSER_LOGON, Constants.HMSG_ARG1_SHOW, 0));
	}

	private void onWiFiStateChange(int status) {
		Log.d(TAG, "onWiFiStateChange " + WiFiManager.getHumanReadableWifiState(status));
		// Only the fully enabled and disabled states change the UI. Transitional states leave the
		// slider and label as they were.
		switch (status) {
		case WifiManager.WIFI_STATE_ENABLED:
			mWifiSlider.setState(true);
			mWifiState.setText(R.string.nl_wifi_on);
			refreshUI();
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			mWifiSlider.setState(false);
			mWifiState.setText(R.string.nl_wifi_off);
			// Wi-Fi off means nothing to list, and there is no held-back connected entry to
			// restore.
			mSSIDList.clear();
			mRemovedNetwork = null;
			refreshUI();
			break;
		default:
			break;
		}
	}

	void refreshUI() {
		// Callable from any thread. When called on the main thread, runOnUiThread runs the refresh
		// at once.
		runOnUiThread(new Runnable() {
			public void run() {
				refreshUISync();
			}
		});
	}

	private void refreshUISync() {
		if (mShowToasts && mToastMsg != null) {
			Toast.makeText(this, mToastMsg, Toast.LENGTH_LONG).show();
			mToastMsg = null;
		}

		// The status line is chosen in this order: a pending mStatusMsg, then not-connected text
		// (select a network, no networks, or Wi-Fi disabled), then connected when authenticated or
		// associated without authentication, and otherwise connecting.
		if (mStatusMsg != null){
			mStatusTxtView.setText(mStatusMsg);
			mStatusMsg = null;
		} else if (!mConnMgr.isWifiConnected() && !mConnMgr.isWifiConnecting()) {
			if (mConnMgr.isWifiEnabled()) {
				mStatusTxtView.setText(mSSIDList.size() > 0
						? R.string.nl_select_network
								: R.string.nl_no_networks_available);
			} else {
				mStatusTxtView.setText(R.string.wifi_disabled);
			}
		} else if (mConnMgr.getAuthState() == ConnectionMgr.AuthState.AUTHENTICATED
				|| mConnMgr.getAuthState() == ConnectionMgr.AuthState.UNAUTHENTICATED_ASSOCIATED) {
			mStatusTxtView.setText(getString(R.string.nl_connected_to));
		} else{
			mStatusTxtView.setText(getString(R.string.nl_connecting_to));
		}

		boolean removeFromList = false;
		 if (mConnMgr.isWifiConnecting()) {
             mConnectedNetworkView.setVisibility(View.VISIBLE);
             mConnectedNetworkView.setNetworkName(mConnMgr.getConnectingSsid());
             // The panel icon comes from ConnectionMgr's connected network directory id, in both
             // the connecting and connected states.
             mConnectedNetworkView.setNetworkIcon(BitmapCache.getInstance().getBitmap(getApplicationContext(), mConnMgr.getConnectedNetwork().getDirID()));
             mConnectedNetworkView.setConnectedSince("");
             removeFromList = true;
		 } else if (mConnMgr.isWifiConnected()) {   
             mConnectedNetworkView.setVisibility(View.VISIBLE);
             mConnectedNetworkView.setNetworkName(mConnMgr.getConnectedSsid());
             mConnectedNetworkView.setNetworkIcon(BitmapCache.getInstance().getBitmap(getApplicationContext(), mConnMgr.getConnectedNetwork().getDirID()));
			 if (mConnMgr.getAuthState() == ConnectionMgr.AuthState.AUTHENTICATED
                                 || mConnMgr.getAuthState() == ConnectionMgr.AuthState.UNAUTHENTICATED_ASSOCIATED) {
                         // "Since" time is shown only when authenticated or associated without
                         // authentication. Otherwise it is blank.
                         mConnectedNetworkView.setConnectedSince(
                                         String.format(getString(R.string.nl_since),
                                         StringUtil.getTimeString(mConnMgr.getWifiConnectedTime(), this)));
             } else {
                     mConnectedNetworkView.setConnectedSince("");
			 }
			 
			 removeFromList = true;
		 } else {
			 mConnectedNetworkView.setVisibility(View.GONE);
		 }
		 
		 if (removeFromList) {
				// Entries whose SSID matches the connected or connecting SSID move from the list
				// to the panel, which takes their signal bars. Example: the connected SSID at
				// index 3 makes mRemovedNetwork that entry and mRemovedNetworkIndex 3.
				for (int i = 0; i < mSSIDList.size(); i++) {
					WiFiNetwork net = mSSIDList.get(i);
					if (net.mSsid.equals(mConnMgr.getConnectedSsid()) ||
							net.mSsid.equals(mConnMgr.getConnectingSsid())) {
						mRemovedNetwork = mSSIDList.remove(i);
                        mRemovedNetworkIndex = i;
                        
						mConnectedNetworkView.setSignalLevel(net.mUisignalLevel);
						// The log shows bars as the level plus one. Example: level 2 logs 3 bars.
						int signalnumber = net.mUisignalLevel + 1;
						Log.v(TAG, "Connected Network: " + mConnMgr.getConnectedSsid()+", " +
								"Signal Level: " + net.mSignalLevel + ", Signal Bars: " + signalnumber);
					}
				}
		 } else {
			 // The bound check keeps add within range. Example: a saved index of 3 with a list
			 // that shrank to 2 entries means the entry is not put back and is dropped.
			 if (mRemovedNetwork != null && mRemovedNetworkIndex <= mSSIDList.size()) {
				 mSSIDList.add(mRemovedNetworkIndex, mRemovedNetwork);
			 }
			 mRemovedNetwork = null;
		 }

		// The adapter reads mSSIDList directly, so notifying it is enough to redraw the rows.
		mSSIDListAdapter.update();
	}

	/* 
	 * Function to place the SSID at the given position at the top.
	 */
	public void moveSSIDtoTop(int pos) {
		// Moves the entry at pos to index 0 and selects the first row. pos must be a valid index
		// into mSSIDList.
		WiFiNetwork accessPt = mSSIDList.get(pos);
		mSSIDList.remove(pos);
		mSSIDList.add(0, accessPt);
		mSSIDListView.findFocus();
		mSSIDListView.setSelection(0);
	}

	private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The tap is handled later on the main thread through the posted
			// ConfirmConnectDisconnect, not inside the click callback.
			mConnectionHandler.post(new ConfirmConnectDisconnect(position));
		}
	};

	private void onDSAuthenticationResponse (int statuscode) {
		
		// DS status codes 20 and DS_CONNECT_OK to DS_CONNECT_NOTICE produce no toast. Every other
		// code shows a failure toast naming the selected SSID.
		switch (statuscode) { 
        case 20: 
        case DSWrapper.DS_CONNECT_OK:
        case DSWrapper.DS_CONNECT_OK_NOTICE: 
        case DSWrapper.DS_CONNECT_OK_NO_LOGIN:
        case DSWrapper.DS_CONNECT_OK_NO_LOGIN_NOTICE:
        case DSWrapper.DS_CONNECT_NOTICE:
        	break; 
        default:
        	mToastMsg = String.format(getString(R.string.nl_failed_to_connect_to),
        			mSelectedConnInfo.mSsid);
        }

		// The UI is refreshed for every DS code, including the silent ones.
		refreshUI();
	}

	private void onGISAuthenticationResponse(int gisresponsecode) {
		Calendar cal = Calendar.getInstance();

		Log.d(TAG, "handleAuthenticationResponse:GIS response code => " +
				String.valueOf(gisresponsecode));

		// Login success, logoff success and already logged in are silent. A login failure shows
		// the invalid credential dialog only for user-started connections. Any other failure code
		// gives a toast unless the auth state is LOGGING_OUT.
		switch (gisresponsecode) {
		case GisResponseCode.GIS_RESP_LOGIN_SUCCESS:
		case GisResponseCode.GIS_RESP_LOGOFF_SUCCESS:
		case GisResponseCode.GIS_ALREADY_LOGGED_IN:
			// Don't show anything for these cases.
			break;
		case GisResponseCode.GIS_RESP_LOGIN_FAILED:
			ConnectionMgr.ConnMode connMode = mConnMgr.getConnectMode();
			if (connMode == ConnectionMgr.ConnMode.USER_CONN) {
				showInvalidCredentialsDialog();
			} else {
				Log.i(TAG, "Authentication error");
			}
			break;
		default:
			// Handles the generic errors.
			if (GisResponseCode.isFailure(gisresponsecode)
					&& mConnMgr.getAuthState() != ConnectionMgr.AuthState.LOGGING_OUT) {
				mToastMsg =getString(R.string.nl_error_during_auth);
			}
			break;
		}
		// Refreshes for every GIS code, including the silent ones, so the status line tracks the
		// new auth state.
		refreshUI();

		// After a logoff or any failure code, a queued pending network is connected next.
		if (gisresponsecode == GisResponseCode.GIS_RESP_LOGOFF_SUCCESS
				|| GisResponseCode.isFailure(gisresponsecode)) {
			// Check for the pending connection
			if (mPendingConnInfo != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						doPendingConnection();
					}
				});
			}
		}
	}

	void doPendingConnection() {
		// Connect to the pending network.
		mSelectedConnInfo = mPendingConnInfo.clone();
		mPendingConnInfo = null;
		Log.d(TAG, "Started pending connection to: " + mSelectedConnInfo.mSsid);

        // The list index is looked up by SSID. If no row matches, mSSIDpos keeps its old value.
        for (int i = 0; i < mSSIDList.size(); i++) {
                WiFiNetwork accessPt = mSSIDList.get(i);
                if (mSelectedConnInfo.mSsid.equals(accessPt.mSsid)) {
                        mSSIDpos = i;
                        break;
                }
        }
        //Also Set user credentials to selected Network

        doConnection();
    }
	
 	void disableCancel(){
	}
	
	void updateMenu() {
	}
	
	public void showToast (int msg, int length) {
		// Must run on the main thread; ShowToast gets there through mToastHandler.
		Toast.makeText(this, msg,length).show();
	}
	
	/**
	 * Posted to mToastHandler as a Runnable, so run executes on the main thread.
	 */
	class ShowToast extends Thread {
		int msg;
		int time;
		public ShowToast(int message, int t) {
			msg = message;
			time = t;
		}
	
		public void run() {
			showToast(msg, time);
		}
	}
	
	/**
	 * Posted to mConnectionHandler, so the disconnect runs on the main thread with the stored
	 * action.
	 */
	class DoDisconnect extends Thread {
		private AutoConnectMgr.Action mAct;

		public DoDisconnect(AutoConnectMgr.Action act) {
			mAct = act;
		}

		public void run() {
			doDisconnect(mAct);
		}
	}

	/**
	 * Posted to mConnectionHandler after credentials or a key are in place. It runs doConnection
	 * on the main thread.
	 */
	class DoConnection extends Thread {
		public void run() {
			doConnection();
		}
	}
	
	/**
	 * Stores a position that attemptConnection receives; the main-thread handler runs it.
	 */
	class AttemptConnection extends Thread {
		int pos;
		public AttemptConnection(int position) {
			pos = position;
		}

		public void run() {
			attemptConnection(pos);
		}
	}
	
	/**
	 * Posted by the list click listener so the dialog choice runs on the main thread after the
	 * click returns.
	 */
	public class ConfirmConnectDisconnect extends Thread {
		int pos;
		public ConfirmConnectDisconnect(int i) {
			pos = i;
		}
		
		public void run() {
			confirmConnectDisconnect(pos);
		}
	}

	/**
	 * Draws rows straight from the activity's static mSSIDList. The row count is the list size at
	 * each call.
	 */
	private class SSIDListAdapter extends BaseAdapter {
		/**
		 * Drawable state applied to the signal icon for secured networks, so a state-aware
		 * drawable can show its encrypted variant.
		 */
		private final int[] STATE_ENCRYPTED = new int[] {
			R.attr.state_encrypted
		};
		private final int[] STATE_EMPTY = new int[] {};
		private LayoutInflater mInflater;

		class ViewHolder {
			TextView text;
			TextView summary;
			ImageView icon;
			ImageView signalicon;
		}

		public SSIDListAdapter(Context context) {
			mInflater = getLayoutInflater();
		}
		
		public void update() {
			notifyDataSetChanged();
		}

		public int getCount() {
			return mSSIDList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and keep their child views in a ViewHolder tag. Recycled
			// rows reuse those views, so every field below must be set on every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ssid_list_item,
						null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.ssidtext);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.signalicon = (ImageView) convertView
						.findViewById(R.id.signalicon);
				holder.summary = (TextView) convertView
						.findViewById(R.id.ssidsummary);
				// The summary is hidden when the row is created and not shown again here, so the
				// annotation set below stays invisible.
				holder.summary.setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			WiFiNetwork accessPt = mSSIDList.get(position);

			holder.text.setText(accessPt.getDisplayName());
			holder.summary.setText(accessPt.getAnnotation());

			// Rows the network marks as disabled are drawn disabled.
			if (accessPt.showAsDisabled()) {
				convertView.setEnabled(false);
			} else {
				convertView.setEnabled(true);
			}

			boolean isFirmwareConnected = false;
			
			// The connected signal icon is used only when authenticated and the row's SSID equals
			// the SSID of the current association with its quotes stripped.
			if (ConnectionMgr.AuthState.AUTHENTICATED == mConnMgr.getAuthState()) {
				if (mConnMgr.isWifiConnected()&&(accessPt.mSsid.equals(WiFiNetwork.stripSsidQuotes(mConnMgr
								.getWifiConnectionInfo().getSSID()))))
						isFirmwareConnected = true;
			}

			if (isFirmwareConnected) {
				holder.signalicon
				.setImageResource(R.drawable.wifi_connected_signal);
			} else {
				holder.signalicon
				.setImageResource(R.drawable.wifi_signal);
			}

				String dbdirID = accessPt.getDirID();
				holder.icon.setImageBitmap(BitmapCache.getInstance().getBitmap(getApplicationContext(), dbdirID));

			    //security type
			    holder.signalicon.setImageState(accessPt.hasSecurity() ? STATE_ENCRYPTED : STATE_EMPTY, true);

				//Signal strength
				holder.signalicon.setImageLevel(accessPt.mUisignalLevel);

				return convertView;
			}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void stateChanged(boolean state) {
		Log.ui(TAG, (state) ? "enable WiFi (slide left)" : "disable WiFi (slide right)");
		// The slider's new position is ignored; the action follows the real Wi-Fi state. Enabled
		// means disable and disabled means enable, and transitional states do nothing.
		switch (mConnMgr.getWifiState()) {
		case WifiManager.WIFI_STATE_ENABLED: {
			Log.d(TAG,"Disabling WiFi");
			// The list is emptied before Wi-Fi is switched off, so the UI clears before any
			// state-change event arrives.
			mSSIDList.clear();
			mRemovedNetwork = null;
			refreshUI();
			mConnMgr.enableWiFi(false);
			break;
		}
		case WifiManager.WIFI_STATE_DISABLED: {
			Log.d(TAG,"Enabling WiFi");
			mConnMgr.enableWiFi(true);
			break;
		}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Log.flush();
		// DebugActivity opens only when debugging is on in UserPref. The long press is consumed
		// either way.
		if (UserPref.getInstance(getApplicationContext()).isDebugging()) {
			Intent intent = new Intent().setClass(this, DebugActivity.class);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only clicks on the connected-network panel are handled here. They lead to the disconnect
		// prompt.
		if (v.equals(mConnectedNetworkView)) {
			Log.ui(TAG, "user selected network to disconnect");
			showConfirmDisconnectDialog();
		}
	}

	/**
	 * Carries one ConnectionMgr event and its object from the callback thread to mHandler.
	 */
	private class  AuthMessage {
        public int mEvent;
        public Object mObject;

        AuthMessage(int event, Object object) {
                mEvent = event;
                mObject = object;
        }
    }
}

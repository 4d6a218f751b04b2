/*
 * Collects a profile ID and PIN, typed in or taken from an activation link's pid and pin query
 * parameters, and passes them to ProvisionManager.doProvision, which answers at once with a status
 * and later with local broadcasts. mProvisionReceiver, registered in onResume and unregistered in
 * onPause, turns those broadcasts into dialogs. If a result arrives while the activity is paused,
 * onResume replays the last status through handleProvisionStatus. The flags mbIsActivationbyURL,
 * mbActivateLater, mIsProvisioning and mProvisionResult are shared by the receiver,
 * showActivationDialog and onClick, and they decide both the dialog wording and what its OK button
 * does.
 */
package lk.dialog.wifi.Ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionOperationState;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionStatus;
import lk.dialog.wifi.Update.ProvisionMessageParceable;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

public class ActivationActivity extends OmActivity implements
		View.OnClickListener, OmCustomDialog.OnOmDialogClick, View.OnTouchListener,
		AsyncTaskCompleteListener<Boolean>, TextWatcher {

	private final String TAG = "OM.ActivationActivity";
	private TextView mClientMsg;
	private TextView mProfileIDEdit;
	private TextView mPinEdit;
	private LinearLayout mMainLayout;
	private AlertDialog.Builder keyBuilder;
	private AlertDialog mAlertDialog;
	private Button mBtnOk;
	private Button mBtnCancel;
	private Button dlgButtonOK;
	private Button dlgButtonCancel;
	/**
	 * Static, set in onCreate to the application context, and used for prefs lookups and for the
	 * intent built in finishAndLaunchMainActivity.
	 */
	private static Context mContext;

	private static final String mEncoding = "UTF-16";

	/**
	 * Both start empty rather than null, because initLayout calls mProfileID.length(); onResume
	 * also maps missing query parameters to "".
	 */
	private String mProfileID = "";
	private String mPin = "";
	/**
	 * Set by the OK button; if it is still true when onResume runs, the last provision status is
	 * replayed. Cleared on SUCCESS or after the replay.
	 */
	private boolean mIsActivationInProgress = false;
	private boolean mbActivateLater = false;
	private boolean mbIsActivationbyURL = false;
	/**
	 * Set when doProvision answers STATUS_BUSY, so the OK of the dialog that follows sends the
	 * task to the back.
	 */
	private boolean mIsProvisioning = false;
	/**
	 * Last result from a broadcast; INVALID_PIN changes the dialog's buttons and what dialog
	 * Cancel does.
	 */
	private ProvisionResult mProvisionResult = ProvisionResult.NONE;
	/**
	 * These static tap-gesture fields outlive any single instance within the process;
	 * mIsTestEnabled is passed to every doProvision call.
	 */
	private static boolean mIsTestEnabled = false;
	private static long mlastClickTime = 0;
	private static int mClickCount = 0;

	OmCustomDialog mOmDialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

		// Must run before the findViewById below, because initLayout sets the content view.
		initLayout();
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);
		mActionBar.showSettingsMenu(true);

	}

	/**
	 * Decodes the link PIN, stores both values in UserPref and copies them into the fields,
	 * because activate reads the fields, not mProfileID or mPin. If decoding throws, the raw PIN
	 * is kept. An empty profile ID stops everything after the flag is set.
	 */
	private void activateByUrl() {
		mbIsActivationbyURL = true;
		try {
			mPin = URLDecoder.decode(mPin, mEncoding);
		} catch (Exception ex) {
			Log.e(TAG, "PIN URL decoding error: " + ex.toString());
		}
		if (mProfileID != null && mProfileID.length() > 0) {
			UserPref.getInstance(mContext).setProfileID(mProfileID);
			UserPref.getInstance(mContext).setPin(mPin);
			mProfileIDEdit.setText(mProfileID);
			mPinEdit.setText(mPin);
			activate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, paired with the unregister in onPause.
		registerProvisionReceiver();

		// Check if profile id is in by activation link
		Intent intent = getIntent();
		if (intent != null && intent.getData() != null) {
			// When getAppActivatedState returns 2, a link only produces a single-button dialog,
			// whose OK goes to the dashboard.
			if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2) {
				String strMessage = String.format(
						getResources().getString(
								R.string.client_already_activated), getResources().getString(
								R.string.app_name));
				showActivationDialog("", strMessage,
						false, true);
			} else {
				mProfileID = intent.getData().getQueryParameter("pid");
				mPin = intent.getData().getQueryParameter("pin");

				// check null
				if (mProfileID == null)
					mProfileID = "";

				if (mPin == null)
					mPin = "";

				activateByUrl();
				// A blank intent has no data, so a later onResume, for example after a dialog,
				// does not run the link activation again.
				Intent dummyIntent = new Intent();
				setIntent(dummyIntent);
			}

		} else if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2) {
			mbIsActivationbyURL = false;
			mIsActivationInProgress = false;
			finishAndLaunchMainActivity();

		} else if (mIsActivationInProgress) {
			// The receiver is unregistered while paused, so broadcasts sent then are missed;
			// polling the last status recovers the outcome.
			handleProvisionStatus(ProvisionManager.getInstance(mContext)
					.getLastProvisionStatus());
			mIsActivationInProgress = false;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume runs after onNewIntent, so storing the intent here lets it read the new link.
		setIntent(intent);
	}

	private void registerProvisionReceiver() {
		Log.d(TAG, "register provision BCR");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ProvisionManager.ACTION_PROVISION_MESSAGE);

		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mProvisionReceiver, intentFilter);
	}

	private void unregisterProvisionReceiver() {
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mProvisionReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dialogs are dropped on pause; if activation is still in progress, onResume rebuilds the
		// right one from the status.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}

		if (mOmDialog != null) {
			mOmDialog.dismiss();
			mOmDialog = null;
		}

		unregisterProvisionReceiver();
	}

	BroadcastReceiver mProvisionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			synchronized (ActivationActivity.this) {
				String action = intent.getAction();
				Log.d(TAG, "Received intent: " + action);

				// Every ACTION_PROVISION_MESSAGE broadcast must carry this extra, because it is
				// dereferenced straight away.
				ProvisionMessageParceable provisionMessageParceable = (ProvisionMessageParceable) intent
						.getParcelableExtra(ProvisionManager.EXTRA_PROVISION_RESULT);

				ProvisionOperationState provisionOpState = provisionMessageParceable
						.getOperationState();

				// Stored before the action check so that showActivationDialog and dialog Cancel
				// see the newest result.
				mProvisionResult = provisionMessageParceable.getResult();

				if (action.equals(ProvisionManager.ACTION_PROVISION_MESSAGE)) {
					if (provisionOpState == ProvisionOperationState.PROVISION_COMPLETED) {
						switch (mProvisionResult) {
						case SUCCESS:
							// Cleared so that a later onResume does not replay the status.
							mIsActivationInProgress = false;
							if (mAlertDialog != null
									&& mAlertDialog.isShowing()) {
								mAlertDialog.dismiss();
							}
							mbIsActivationbyURL = false;
							finishAndLaunchMainActivity();
							break;

						case SERVER_ERROR:
							showActivationDialog(
									getString(R.string.default_activation_err_title),
									getString(R.string.default_activation_err_msg),
									false, true);
							break;

						case NO_INTERNET_CONNECTION:
							showNoInternetDialog();
							break;

						case INVALID_PROFILEID:
						case INVALID_PROFILE_MODE:
						case INVALID_PIN:
							// Link errors get a single button whose OK closes the activity; manual
							// entry passes false so both buttons can stay, for retry or for the
							// INVALID_PIN choice.
							if (mbIsActivationbyURL) {
								showActivationDialog(
										getString(R.string.client_actv_error),
										getString(R.string.activation_link_err_msg),
										false, true);
							} else {
								showActivationDialog(
										getString(R.string.client_actv_error),
										getString(R.string.invalid_Profile_Pin),
										false, false);
							}

							break;

						default:
							showActivationDialog(
									getString(R.string.client_install_error),
									getString(R.string.ins_error_msg), false,
									true);
							break;

						}

					} else if (provisionOpState == ProvisionOperationState.DOWNLOADED_RESOURCES) {
						// Profile downloaded. Show the configuring message
						showActivationDialog(
								getString(R.string.client_configure_state),
								getString(R.string.client_configure_msg),
								true, false);
					}
				}

			}

		}
	};

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void handleProvisionStatus(ProvisionStatus provisionStatus) {
		switch (provisionStatus) {

		case STATUS_PROVISION_IN_PROGRESS:
			showActivationDialog(getString(R.string.client_activation),
					getString(R.string.client_auth_init_state), true, false);
			break;

		case STATUS_CONFIGURATION_IN_PROGRESS:
			showActivationDialog(getString(R.string.client_configure_state),
					getString(R.string.client_configure_msg), true, false);
			break;

		case STATUS_INVALID_PIN:
		case STATUS_INVALID_PROFILE:
		case STATUS_INVALID_PROFILE_MODE:
			if (mbIsActivationbyURL) {
				showActivationDialog(getString(R.string.client_actv_error),
						getString(R.string.activation_link_err_msg), false,
						true);
			} else {
				showActivationDialog(getString(R.string.client_actv_error),
						getString(R.string.invalid_Profile_Pin), false, false);
			}
			break;

		case STATUS_NOT_POSSIBLE:
			showNoInternetDialog();
			break;

		case STATUS_SERVER_ERROR:
			showActivationDialog(
					getString(R.string.default_activation_err_title),
					getString(R.string.default_activation_err_msg), false, true);
			break;

		case STATUS_ACTIVATION_ERROR:
		case STATUS_INTERNAL_ERROR:
		case STATUS_PROVISION_FAILED:
			showActivationDialog(getString(R.string.client_install_error),
					getString(R.string.ins_error_msg), false, true);
			break;

		default:
			// Unlisted statuses are only logged, so no dialog is shown.
			Log.d(TAG, provisionStatus.toString());
			break;

		}

	}

	/**
	 * Both getters also overwrite the backing fields with what is on screen, replacing any link
	 * values.
	 */
	public String getProfileID() {
		mProfileID = mProfileIDEdit.getText().toString();
		return mProfileID;
	}

	public String getPin() {
		mPin = mPinEdit.getText().toString();
		return mPin;
	}

	@SuppressWarnings("deprecation")
	private void initLayout() {

		setContentView(R.layout.client_auth_activity);

		mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
		mMainLayout.setOnTouchListener(this);

		mBtnOk = (Button) findViewById(R.id.btnOk);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);

		mClientMsg = (TextView) findViewById(R.id.client_message);
		mClientMsg.setText(R.string.client_auth_message);

		mProfileIDEdit = (TextView) findViewById(R.id.profileid_edit);
		mProfileIDEdit.setText(mProfileID);

		mPinEdit = (TextView) findViewById(R.id.pin_edit);
		mPinEdit.setText(mPin);

		// OK is enabled only for a non-empty profile ID, and onTextChanged keeps this in step
		// later. The PIN may be empty, and only the profile field is watched.
		if (mProfileID.length() > 0) {
			mBtnOk.setEnabled(true);
		} else {
			mBtnOk.setEnabled(false);
		}

		mProfileIDEdit.addTextChangedListener(this);

		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mClientMsg.setText(R.string.client_auth_message);
	}

	private void activate() {

		// The returned status is only the immediate answer; the final result arrives through
		// mProvisionReceiver. Any status other than the three handled here shows no dialog.
		ProvisionStatus provisionStatus = ProvisionManager.getInstance(
				getApplicationContext()).doProvision(getProfileID(), getPin(),
				mIsTestEnabled, null, false);

		if (provisionStatus == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS) {
			showActivationDialog(getString(R.string.client_activation),
					getString(R.string.client_auth_init_state), true, false);
		} else if (provisionStatus == ProvisionStatus.STATUS_BUSY) {
			mIsProvisioning = true;
			showActivationDialog(getString(R.string.client_configure_state),
					getString(R.string.client_configure_msg), false, true);
		} else if (provisionStatus == ProvisionStatus.STATUS_NOT_POSSIBLE) {
			showNoInternetDialog();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel: {
			Log.ui(TAG, "cancel");
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			finish();
			break;
		}

		case R.id.btnOk: {

			Log.ui(TAG, "ok");
			// Set before the call so that a pause and resume during provisioning replays the
			// status.
			mIsActivationInProgress = true;
			activate();
			break;
		}

		// Dialog OK: if activated, go to the dashboard; otherwise the branch depends on which flow
		// built the dialog. Activate-later takes precedence, then link failure, then busy. With
		// none of these set, as after "try again", the dialog is just dismissed and the form stays
		// for new input.
		case R.id.dlg_btnOk: {
			ApplicationPrefs appPrefs = ApplicationPrefs
					.getInstance(getApplicationContext());
			if (appPrefs.getAppActivatedState() == 2) {
				mAlertDialog.dismiss();
				finishAndLaunchMainActivity();
			} else {
				mAlertDialog.dismiss();
				if (mbActivateLater) {
					mOmDialog = new OmCustomDialog(ActivationActivity.this,
							this);
					mOmDialog.showProgressMessage(
							getString(R.string.client_configure_state),
							getString(R.string.client_configure_msg));
					// The result comes back in onTaskComplete while the OmCustomDialog shows
					// progress.
					new ProfileAsyncTask(ActivationActivity.this)
							.execute(ProvisionManager
									.getInstance(getApplicationContext()));
				} else if (mbIsActivationbyURL) {
					Log.d(TAG, "Activation link failed. Exiting");
					mbIsActivationbyURL = false;
					finish();
					moveTaskToBack(true);
				} else if (mIsProvisioning) {
					Log.d(TAG, "Provision in progress.Exiting");
					moveTaskToBack(true);
					mIsProvisioning = false;
				}
			}

			break;
		}

		case R.id.dlg_btnCancel: {
			// With INVALID_PIN, the second button leads to activate-later. The flag makes the next
			// dialog OK run ProfileAsyncTask. The relabelling affects the buttons of the dialog
			// about to be replaced; the new one keeps its default labels when this is not a link
			// activation.
			if (mProvisionResult == ProvisionResult.INVALID_PIN) {
				Log.ui(TAG, "activate later");
				mbActivateLater = true;
				dlgButtonOK.setText(getString(R.string.Ok));
				dlgButtonCancel.setText(getString(R.string.Cancel));

				String strMessage = String
						.format(getResources().getString(
								R.string.activation_notification),
								getResources().getString(R.string.app_name));

				showActivationDialog("", strMessage,
						false, true);

			} else {
				mAlertDialog.dismiss();
			}
			break;
		}

		default:
			break;
		}

	}

	@SuppressLint("NewApi")
	private void showActivationDialog(String title, String message,
			boolean bshowProgress, boolean bshowSingleButton) {
		// Only one dialog is kept; any previous one is dismissed first.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}

		keyBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.iPassAlertDialog));

		View viewTheme = getLayoutInflater().inflate(R.layout.dialog_theme,
				null);
		keyBuilder.setView(viewTheme);
		dlgButtonOK = (Button) viewTheme.findViewById(R.id.dlg_btnOk);
		dlgButtonCancel = (Button) viewTheme.findViewById(R.id.dlg_btnCancel);

		// For INVALID_PIN, before activate-later or for links: manual entry gets "try again" and
		// "no account" labels. Two buttons stay only for the default bundle on manual entry;
		// otherwise a single button is forced.
		if (mProvisionResult == ProvisionResult.INVALID_PIN) {

			if (!mbActivateLater || mbIsActivationbyURL) {
				if (!mbIsActivationbyURL) {
					dlgButtonOK.setText(getString(R.string.try_again));
					dlgButtonCancel.setText(getString(R.string.no_account_title));
				}
				ApplicationPrefs ap = ApplicationPrefs.getInstance(this);
				if (ap.isDefaultBundle() && !mbIsActivationbyURL) {
				} else {
					bshowSingleButton = true;
				}
			}
		}

		// A dialog without progress loses its spinner; a progress dialog loses its whole button
		// row instead.
		if (bshowProgress == false) {
			ProgressBar dlgProgressBar = (ProgressBar) viewTheme
					.findViewById(R.id.dialog_progressBar);
			ViewGroup viewProgressBar = (ViewGroup) dlgProgressBar.getParent();

			viewProgressBar.removeView(dlgProgressBar);

		} else {
			LinearLayout llayout = (LinearLayout) viewTheme
					.findViewById(R.id.dialog_button_layout);
			ViewGroup viewLayout = (ViewGroup) llayout.getParent();

			viewLayout.removeView(llayout);
		}

		if (bshowSingleButton == true) {
			ViewGroup viewLayout = (ViewGroup) dlgButtonCancel.getParent();
			viewLayout.indexOfChild(dlgButtonCancel);
			viewLayout.removeView(dlgButtonCancel);
		}

		// Both buttons route to onClick through their ids dlg_btnOk and dlg_btnCancel.
		dlgButtonOK.setOnClickListener(this);
		dlgButtonCancel.setOnClickListener(this);

		if (!StringUtil.isNullOrEmpty(title))
			keyBuilder.setTitle(title);

		keyBuilder.setMessage(message);
		// Not cancelable, so Back cannot close it; the key listener below also consumes the first
		// press of the search key, while repeats return false.
		keyBuilder.setCancelable(false);

		mAlertDialog = keyBuilder.create();
		mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true; // Don't do anything
				}
				return false;
			}
		});

		if (!mAlertDialog.isShowing()) {
			mAlertDialog.show();
		}

	}

	@SuppressLint("NewApi")
	private void showNoInternetDialog() {
		// Both variants are single-button; a link activation gets the link-specific connection
		// text.
		if (mbIsActivationbyURL) {
			showActivationDialog(getString(R.string.client_conn_error),
					getString(R.string.activation_link_connection_err_msg),
					false, true);
		} else {
			showActivationDialog(getString(R.string.client_conn_error),
					getString(R.string.conn_error_msg), false, true);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		Log.d("LOG", "On Text changed");
		// getProfileID also refreshes mProfileID from the field.
		boolean isEnabled = !StringUtil.isNullOrEmpty(getProfileID());

		mBtnOk.setEnabled(isEnabled);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * OmCustomDialog callbacks do nothing; the activate-later result is handled in onTaskComplete.
	 */
	@Override
	public void onClickCancel() {
	}

	@Override
	public void onClickOk() {
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent evt) {

		if (mIsTestEnabled) {
			return true;
		} else {
			double width, height;

			width = mMainLayout.getWidth();
			height = mMainLayout.getHeight();

			if (evt.getX() < (width * 0.3) && evt.getY() > (height * 0.9)) {

				int evtAction = evt.getAction();
				switch (evtAction) {
				case MotionEvent.ACTION_UP:
					mClickCount++;
					break;
				default:
					break;
				}

				// The times are taken as each tap ends, from that tap's down event.
				if (mClickCount == 1 && evtAction == MotionEvent.ACTION_UP) {
					// Remember the time of first click
					mlastClickTime = evt.getDownTime();
				}

				else if (mClickCount >= 2 && evtAction == MotionEvent.ACTION_UP) {

					// mlastClickTime briefly holds the gap between taps, then either the new down
					// time or a reset.
					mlastClickTime = evt.getDownTime() - mlastClickTime;

					Log.i(TAG, "Time Diff:" + String.valueOf(mlastClickTime));

					if (mlastClickTime < 500) {
						// update the last time for multiple clicks handling
						mlastClickTime = evt.getDownTime();
					} else {
						mClickCount = 0;
						Log.i(TAG, "reset back");
					}
				}

				if (mClickCount == 3) {
					boolean isTest = true;
					UserPref.getInstance(getApplicationContext()).setTestProfileMode(
							isTest);

					String testMode = isTest ? "test  enabled" : "test disabled";
					Toast.makeText(this, testMode, Toast.LENGTH_SHORT).show();
					mClickCount = 0;
					// From now on, onTouch returns early and later doProvision calls get true.
					mIsTestEnabled = true;
				}
			}

			return true;
		}
	}

	@Override
	public void onTaskComplete(Boolean result) {
		if (result) {
			finishAndLaunchMainActivity();
		} else {
			String strMessage = String.format(getResources().getString(
					R.string.client_package_corrupt),
					getResources().getString(R.string.app_name));
			new AlertDialog.Builder(ActivationActivity.this).setMessage(
					strMessage).setTitle(
					getResources().getString(R.string.install_failure)).setIcon(
					android.R.drawable.ic_dialog_alert).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
							moveTaskToBack(true);
						}
					}).show();
		}
	}

	/**
	 * The activity finishes itself, then starts the dashboard with CLEAR_TOP.
	 */
	private void finishAndLaunchMainActivity() {
		finish();
		Intent intent = new Intent(mContext, MainDashboardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}

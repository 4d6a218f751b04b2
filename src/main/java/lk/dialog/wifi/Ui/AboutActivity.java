/*
 * Shows the about screen with the app version and logo, plus buttons to check for an update, send
 * logs and open more info. An update started from the update button is tracked by
 * mIsUpdateinProgress. Its outcome arrives either as a local broadcast handled by
 * mUpdateBroadcastReceiver, or in onResume from ProvisionManager's last status if it finished
 * while the screen was paused. The receiver is registered in onResume and unregistered in onPause,
 * so broadcasts are handled only while the screen is in front. Dialogs go through the managed
 * showDialog path, and every status message is placed in mStatusMessage before showDialog runs.
 */
package lk.dialog.wifi.Ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionMessageParceable;
import lk.dialog.wifi.Util.DebugInfo;
import lk.dialog.wifi.Util.Log;

public class AboutActivity extends OmActivity implements View.OnClickListener {

	// UI controls
	private TextView mApplicationVersion;
	private ImageView mLogoImage;

	// Buttons
	private Button mUpdateBtn;
	private Button mSendLogsBtn;
	private Button mMoreInfoBtn;

	// Dialogs
	private Dialog mDialog;

	LayoutInflater mInflater;
	private TextView mDialogText;
	private ProgressBar mProgressBar;
	private LinearLayout mViewHolder;
	/**
	 * Set true only when doUpdateImmediate reports an update in progress. Cleared by the OK
	 * button, by a completed broadcast, or in onResume once the status is no longer in progress.
	 */
	private boolean mIsUpdateinProgress = false;
	/**
	 * Read by onCreateDialog for the status dialog, so it must be set before
	 * showDialog(DIALOG_UPDATE_STATUS_ID).
	 */
	private String mStatusMessage;

	/**
	 * The progress dialog keeps its progress bar; the status dialog hides the bar and adds an OK
	 * button.
	 */
	private static final int DIALOG_UPDATE_PROGRESS_ID = 0;
	private static final int DIALOG_UPDATE_STATUS_ID = 1;

	private static String TAG = "OM.AboutActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_activity);

		mActionBar = (ActionBarView) findViewById(R.id.action_bar);

		mLogoImage = (ImageView) findViewById(R.id.logoimage);

		mUpdateBtn = (Button) findViewById(R.id.update_btn);
		mSendLogsBtn = (Button) findViewById(R.id.seng_logsbtn);
		mMoreInfoBtn = (Button) findViewById(R.id.more_info_btn);

		mApplicationVersion = (TextView) findViewById(R.id.AboutActivity_appversion);

		mUpdateBtn.setOnClickListener(this);
		mSendLogsBtn.setOnClickListener(this);
		mMoreInfoBtn.setOnClickListener(this);

		// An activated state of 1 disables the update button, so onClick can never start an update
		// in that state.
		if (ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState() == 1) {
			Log.def(TAG, "Updates not allowed");
			mUpdateBtn.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Register receiver for update callbacks
		registerUpdateBroadcastReceiver();

		// Covers a result that arrived while the receiver was unregistered. For example, a user
		// who taps update and leaves before it finishes comes back to STATUS_NO_UPDATES and sees
		// the no-updates dialog.
		ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext())
				.getLastProvisionStatus();

		if (mIsUpdateinProgress) {
			if (status == ProvisionManager.ProvisionStatus.STATUS_UPDATE_IN_PROGRESS
					|| status == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS) {
				mStatusMessage = getString(R.string.about_checking_update);
				showDialog(DIALOG_UPDATE_PROGRESS_ID);

			} else if (status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL) {
				mStatusMessage = getString(R.string.about_update_success);
				showDialog(DIALOG_UPDATE_STATUS_ID);

			} else if (status == ProvisionManager.ProvisionStatus.STATUS_NO_UPDATES) {
				mStatusMessage = getString(R.string.no_updates_available);
				showDialog(DIALOG_UPDATE_STATUS_ID);

			} else {
				mStatusMessage = getString(R.string.about_update_fail);
				showDialog(DIALOG_UPDATE_STATUS_ID);
			}

			// Cleared so the outcome is shown once, not on every later resume; kept while the update
			// still runs, so that a later resume reports its outcome.
			mIsUpdateinProgress = status == ProvisionManager.ProvisionStatus.STATUS_UPDATE_IN_PROGRESS
					|| status == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS;
		}
		// Undoes the disabling done when logs are sent, so the button is usable again after
		// returning to this screen.
		mSendLogsBtn.setEnabled(true);

		refreshUI();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		unregisterUpdateBroadcastReceiver();
	}

	private void refreshUI() {
		try {
			String app_version = "";

			try {
				// On NameNotFoundException the version stays empty, and the label still shows with
				// a blank version.
				app_version = getApplicationContext().getPackageManager().getPackageInfo(
						getApplicationContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Name not found");
			}

			// A non-empty logo name is decoded from the "Profile" app directory. If decoding
			// returns null, the previous image stays; an empty name falls back to the launcher
			// icon.
			if (Config.getInstance(this).getLogoImage().length() > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bm = BitmapFactory.decodeFile(getDir("Profile", 0) + "/"
						+ Config.getInstance(this).getLogoImage(), options);
				if (bm != null) {
					mLogoImage.setImageBitmap(bm);
				}
			} else {
				mLogoImage.setImageResource(R.drawable.launcher_icon);
			}

			// Produces text of the form "<version label> <versionName> [ <internal version> ]".
			mApplicationVersion.setText(getString(R.string.moreinfo_app_version) + " " + app_version + " [ "
					+ getResources().getString(R.string.ipass_internal_version_number) + " ]");

		} catch (Exception ex) {
			// Any failure while refreshing is only logged, which can leave the logo or version
			// text partly updated.
			Log.e(TAG, "Exception: " + ex.getMessage());
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		// A new Dialog is built on each call, replacing the earlier reference in mDialog.
		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Button okButton = new Button(this);
		okButton.setText(getString(R.string.Ok));

		switch (id) {
		case DIALOG_UPDATE_PROGRESS_ID:
			mDialog.setContentView(R.layout.about_updatedlg);
			mDialogText = (TextView) mDialog.findViewById(R.id.dialog_message);
			mDialogText.setText(getString(R.string.about_checking_update));
			break;

		case DIALOG_UPDATE_STATUS_ID:
			mDialog.setContentView(R.layout.about_updatedlg);
			mDialogText = (TextView) mDialog.findViewById(R.id.dialog_message);
			mDialogText.setText(mStatusMessage);

			mViewHolder = (LinearLayout) mDialog.findViewById(R.id.view_holder);
			mProgressBar = (ProgressBar) mDialog.findViewById(R.id.progressbar);
			mProgressBar.setVisibility(View.INVISIBLE);

			// The OK button is added only to the status dialog, so the progress dialog has no
			// button of its own to close it.
			mViewHolder.addView(okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the flag here stops onResume from showing the same outcome again.
					mIsUpdateinProgress = false;
					mDialog.dismiss();
				}
			});
			break;

		default:
			break;
		}

		return mDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Removing stored dialogs means the next showDialog runs onCreateDialog again. The status
		// dialog then picks up the current mStatusMessage instead of reusing an old one.
		switch (id) {
		case DIALOG_UPDATE_PROGRESS_ID:
			removeDialog(DIALOG_UPDATE_STATUS_ID);
			break;
		case DIALOG_UPDATE_STATUS_ID:
			removeDialog(DIALOG_UPDATE_PROGRESS_ID);
			removeDialog(DIALOG_UPDATE_STATUS_ID);
			break;

		default:
			break;
		}
	}

	private void loadBranding() {
		setTitle(Config.getInstance(getApplicationContext()).getAppName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_btn:
			Log.ui(TAG, "Check for update");

			// Only two statuses produce feedback here. Any other returned status shows no dialog
			// and leaves the flag unchanged.
			ProvisionManager.ProvisionStatus updateStatus = ProvisionManager.getInstance(getApplicationContext()).doUpdateImmediate();

			if (updateStatus == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE) {
				mStatusMessage = getString(R.string.about_update_no_connection);
				showDialog(DIALOG_UPDATE_STATUS_ID);
			} else if (updateStatus == ProvisionManager.ProvisionStatus.STATUS_UPDATE_IN_PROGRESS) {
				showDialog(DIALOG_UPDATE_PROGRESS_ID);
				mIsUpdateinProgress = true;
			}
			break;

		case R.id.seng_logsbtn:
			Log.d(TAG, "\n" + DebugInfo.getDebugInfo(getApplicationContext()));
			Log.ui(TAG, "Send Logs");
			// Stays disabled until the next onResume re-enables it.
			mSendLogsBtn.setEnabled(false);
			Log.send(AboutActivity.this);
			break;

		case R.id.more_info_btn:
			Log.ui(TAG, "More Info");
			Intent moreinfo = new Intent();
			moreinfo.setClass(this, MoreInfoActivity.class);
			startActivity(moreinfo);
			break;
		}
	}

	BroadcastReceiver mUpdateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "Received intent: " + action);

			// The extra is read before the action is checked. The registered filter admits only
			// ACTION_PROVISION_MESSAGE, so in practice the check always passes.
			ProvisionMessageParceable parceableMessage = (ProvisionMessageParceable) intent
					.getParcelableExtra(ProvisionManager.EXTRA_PROVISION_RESULT);

			ProvisionManager.ProvisionOperationState operationState = parceableMessage.getOperationState();
			ProvisionManager.ProvisionResult result = parceableMessage.getResult();

			if (action.equals(ProvisionManager.ACTION_PROVISION_MESSAGE)) {

				// Only a completed operation is acted on; other states are ignored, and any
				// progress dialog stays up.
				if (operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED) {
					// Shown here, so onResume does not show it again.
					mIsUpdateinProgress = false;

					switch (result) {

					case SUCCESS:
						// After a successful update, the title, logo and version are reloaded,
						// since the configuration they read from may have changed.
						loadBranding();
						refreshUI();
						mStatusMessage = getString(R.string.about_update_success);
						showDialog(DIALOG_UPDATE_STATUS_ID);
						break;

					case PROFILE_UP_TO_DATE:
						mStatusMessage = getString(R.string.about_no_updates);
						showDialog(DIALOG_UPDATE_STATUS_ID);
						break;

					default:
						mStatusMessage = getString(R.string.about_update_fail);
						showDialog(DIALOG_UPDATE_STATUS_ID);
						break;
					}
				}
			}

		}
	};

	private void registerUpdateBroadcastReceiver() {
		Log.d(TAG, "register update BCR");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ProvisionManager.ACTION_PROVISION_MESSAGE);
		// The local broadcast manager delivers only broadcasts sent within this app process.
		// Pairing this call with onPause's unregister keeps one registration per resume.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUpdateBroadcastReceiver, filter);
	}

	private void unregisterUpdateBroadcastReceiver() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUpdateBroadcastReceiver);
	}
}

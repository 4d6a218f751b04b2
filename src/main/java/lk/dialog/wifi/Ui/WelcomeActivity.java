/*
 * Shows the first-run welcome screen with a choice to activate now, which opens
 * ActivationActivity, or to activate later with the bundled profile. Activating later first checks
 * ProvisionManager: while provisioning or configuration is in progress it only shows a notice;
 * otherwise a confirmation dialog appears. Confirming switches that dialog to a progress message
 * and runs ProfileAsyncTask with this activity as its completion listener. onTaskComplete then
 * either opens the main dashboard or reports a corrupt package. mOmDialog is the single dialog
 * shared across these steps, and it is dropped in onPause.
 */
package lk.dialog.wifi.Ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionUtil;
import lk.dialog.wifi.Util.Log;

public class WelcomeActivity extends OmActivity implements View.OnClickListener, OmCustomDialog.OnOmDialogClick, 
AsyncTaskCompleteListener<Boolean>{

	private static final String TAG = "OM.WelcomeActivity";

	private Button mActivateButton;
	private Button mActivateLaterButton;
    private TextView mWelcomeMessage;
	private TextView mActivateLaterText;
	/**
	 * The activation confirm and progress dialog. It is null when none has been shown, or after
	 * onPause or onTaskComplete has dismissed it.
	 */
	OmCustomDialog mOmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_activity);
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);  
		mActivateButton = (Button) findViewById(R.id.activateLabel);
		mActivateLaterButton = (Button) findViewById(R.id.activateLaterLabel);		
		mWelcomeMessage = (TextView) findViewById(R.id.welcome_message);
		mActivateLaterText = (TextView) findViewById(R.id.activateLaterText);
		Context context     = getApplicationContext();
		// Consulted only when the default bundle flag is off.
		Boolean isBundlePresent = ProvisionUtil.isNonEmptyProfilePresent(context);

		// With the default bundle or a non-empty profile, the later button is wired up. Otherwise
		// the later button, its divider and its text are taken out of the layout.
		if(ApplicationPrefs.getInstance(this).isDefaultBundle()) {		
			mActivateLaterButton.setOnClickListener(this);
	} else {
			if(!isBundlePresent) {
				Log.i(TAG, "Default view not shown");
				ViewGroup viewParent = (ViewGroup)mActivateLaterButton.getParent();
				viewParent.removeView(mActivateLaterButton);
				
				ImageView imgView = (ImageView)findViewById(R.id.divider_line);
				ViewGroup dividerParent = (ViewGroup)imgView.getParent();
				dividerParent.removeView(imgView);
				
				// mActivateLaterText refers to this same view, so the setText near the end of
				// onCreate still runs, on a view no longer in the layout.
				TextView activateLaterText = (TextView)findViewById(R.id.activateLaterText);
				ViewGroup textParent = (ViewGroup)activateLaterText.getParent();
				textParent.removeView(activateLaterText);
			} else {
				mActivateLaterButton.setOnClickListener(this);
			}
		}
		
		mActivateButton.setOnClickListener(this);
		// The welcome screen offers no settings menu in its action bar.
		mActionBar.showSettingsMenu(false);
		
	 	TextView welcomeMsg = (TextView)findViewById(R.id.welcome_title);
		// Each of the three texts below is a format string with the app name filled in.
		String msg = String.format( getResources().getString(R.string.welcome_title), getResources().getString(R.string.app_name));
		welcomeMsg.setText(msg);
        msg = String.format( getResources().getString(R.string.welcome_message), getResources().getString(R.string.app_name));
        mWelcomeMessage.setText(msg);
		msg = String.format( getResources().getString(R.string.activate_later_message), getResources().getString(R.string.app_name));
        mActivateLaterText.setText(msg);

	}
	
	// Dismiss activation dialog
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the field lets onTaskComplete see that no dialog is left to dismiss.
		if(mOmDialog != null) {
			mOmDialog.dismiss();
			mOmDialog = null;
		}
	}
	@Override
	public void onClick(View v) {

		if (v.equals(mActivateButton)) {  // Activate
			Log.ui(TAG, "activate");
			Intent intent = new Intent(WelcomeActivity.this, ActivationActivity.class);
			startActivity(intent);
		} else if (v.equals(mActivateLaterButton)) {
			Log.ui(TAG, "activate later");
 
			// Only the two in-progress statuses block activation; any other status leads to
			// activateDefault.
			ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();

			if(status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS ||
			   status == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS) {
				Log.d(TAG, "Provisioning operation is in progress");
				
				// show dialog and move the app to the background
				new AlertDialog.Builder(WelcomeActivity.this).setMessage(R.string.client_configure_msg)
		                 .setTitle(getResources().getString(R.string.client_configure_state))
		                 .setPositiveButton(android.R.string.ok,
		                         new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int whichButton) {
		                    // Closes the activity and sends the app's task to the background
		                    // instead of starting activation.
		                    finish();
							moveTaskToBack(true);
		                 }
		             }).show();				
			} else {
				activateDefault();
			}		
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the task to the background, and the key event still goes on to the
			// default handling afterwards.
			boolean ret = moveTaskToBack(true);
			Log.d(TAG, "moveTaskToBack returned " + ret);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the confirmation. Its OK and Cancel buttons come back through onClickOk and
	 * onClickCancel because this activity is passed to the dialog as its listener.
	 */
	private void activateDefault() {
		mOmDialog = new OmCustomDialog(this, this);
		mOmDialog.showAlertDialog(getString(R.string.app_name),
				String.format(getResources().getString(R.string.activation_notification),
						getResources().getString(R.string.app_name)), true);

	}

	@Override
	public void onTaskComplete(Boolean result) {
		// The dialog may already be gone if onPause ran while the task was working.
		if(mOmDialog != null) {
			mOmDialog.dismiss();
			mOmDialog = null;
		}
		// A false result shows the install failure alert. Its OK button closes the activity and
		// sends the task to the background.
		if(!result) {
			String msg = String.format(getResources().getString(R.string.client_package_corrupt),
					getResources().getString(R.string.app_name));

			new AlertDialog.Builder(WelcomeActivity.this)
			.setMessage(msg)
			.setTitle(getResources().getString(R.string.install_failure))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
					moveTaskToBack(true);
				}
			})
			.show();
		} else {
			//launch app
			finishAndLaunchMainActivity();
		}
	}
	
    private void finishAndLaunchMainActivity() {
            finish();
            // The intent is started from the application context, which is not an Activity, so
            // Android requires FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(getApplicationContext(), MainDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);		
	}	
	
	@Override
	public void onClickCancel() {
		mOmDialog.dismiss();
	}

	@Override
	public void onClickOk() {
		ProvisionManager pManager = ProvisionManager.getInstance(getApplicationContext());
		// The same dialog switches to a progress message while the task runs, and onTaskComplete
		// dismisses it.
		mOmDialog.showProgressMessage(getString(R.string.client_configure_state),
				getString(R.string.client_configure_msg));
		// The activity is handed to the task as its AsyncTaskCompleteListener, which is how
		// onTaskComplete receives the Boolean result.
		new ProfileAsyncTask(this).execute(pManager);
	}
}

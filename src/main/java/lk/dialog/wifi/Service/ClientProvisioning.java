/*
 * Runs silent client provisioning for a start request whose data URI carries a profile id, PIN,
 * test flag and optional account settings as query parameters. The result goes out as a broadcast
 * with an integer code. onStartCommand checks the Y/N flags and passes the values to
 * ProvisionManager. It answers at once for statuses that are already settled and stops. Otherwise
 * the service keeps running until the local-broadcast receiver, registered in onCreate and removed
 * in onDestroy, gets the completion message, maps it to a code and stops the service.
 */
package lk.dialog.wifi.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import lk.dialog.wifi.Update.Configuration;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionMessageParceable;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

public class ClientProvisioning extends Service {

	private static String TAG = "OM.ClientProvisioning";
	/**
	 * Action and extra name of the broadcast that notifyProvisionResult sends; the int code
	 * travels under EXTRA_RESULT.
	 */
	private static String ACTION_PROVISION_RESULT = "client_x.android.prov.result";
	private static String EXTRA_RESULT = "EXTRA_RESULT";

	/**
	 * The only accepted values for the autologin and test parameters; equals() is case-sensitive,
	 * so "y" is rejected.
	 */
	private static final String NO = "N";
	private static final String YES = "Y";

	/**
	 * Codes sent in EXTRA_RESULT, grouped by tens: 0 to 2 general, 10s input problems, 20s
	 * incompatible settings, 30s server or connectivity.
	 */
	private static final int PROVISION_RESULT_SUCCESS = 0;
	private static final int PROVISION_RESULT_FAILED = 1;
	private static final int PROVISION_RESULT_INTERNAL_ERROR = 2;
	private static final int PROVISION_RESULT_INVALID_PROFILE = 10;
	private static final int PROVISION_RESULT_INVALID_PARAMETER = 11;
	private static final int PROVISION_RESULT_INCOMPATIBLE_DOMAIN = 20;
	private static final int PROVISION_RESULT_INCOMPATIBLE_PREFIX = 21;
	private static final int PROVISION_RESULT_INCOMPATIBLE_AUTOLOGIN = 22;
	private static final int PROVISION_RESULT_INCOMPATIBLE_USERNAME_PASSWORD = 23;
	private static final int PROVISION_RESULT_SERVER_ERROR = 30;
	private static final int PROVISION_RESULT_ACTIVATION_ERROR = 31;
	private static final int PROVISION_RESULT_NO_INTERNET = 32;
	private static final int PROVISION_RESULT_PROFILE_NOT_FOUND = 33;

	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ProvisionManager.ACTION_PROVISION_MESSAGE);

		// onCreate runs before any onStartCommand, so the receiver is in place before provisioning
		// can report completion.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mProvisioningReceiver, filter);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mProvisioningReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a URI with no data skips all work, and the service is not stopped here.
		if (intent != null) {
			Uri uriData = intent.getData();
			if (uriData != null) {
				String pid = uriData.getQueryParameter("pid");
				String pin = uriData.getQueryParameter("pin");
				String test = uriData.getQueryParameter("test");


				String username = uriData.getQueryParameter("username");
				String password = uriData.getQueryParameter("password");
				String domain = uriData.getQueryParameter("domain");
				String prefix = uriData.getQueryParameter("prefix");
				String autologin = uriData.getQueryParameter("autologin");


				boolean isInvalidParameter = false;
				// autologin may be absent, but if present it must be exactly Y or N; autologin=yes
				// ends here and sends code 11.
				if (autologin!= null && !autologin.equals(YES) && !autologin.equals(NO)) {
					Log.d(TAG, "invalid parameter");
					isInvalidParameter = true;
					notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
				} else if (!StringUtil.isNullOrEmpty(pid) && (test != null && !test.equals(ClientProvisioning.YES) && !test.equals(ClientProvisioning.NO))) {
					Log.d(TAG, "invalid parameter");
					isInvalidParameter = true;
					notifyProvisionResult(PROVISION_RESULT_INVALID_PARAMETER);
				}

				boolean stopSelf = true;
				if (!isInvalidParameter) {
					// Provisioning requested through this service always runs silently.
					boolean bSilent = true;

					// The fifth argument says whether autologin was given and the sixth whether it
					// was Y: autologin=N gives true, false, and no autologin gives false, false.
					Configuration configuration = new Configuration(prefix, username, domain, password, autologin != null, autologin == null ? false : autologin.equals(YES));
					// A missing pin becomes "" and a missing test becomes false; pid is passed as
					// received, possibly null.
					ProvisionManager.ProvisionStatus result = ProvisionManager.getInstance(getApplicationContext()).doProvision(pid, pin == null ? "" : pin, test == null ? false : test.equals(YES), configuration, bSilent);

					// Settled statuses are reported at once and the service then stops; busy maps
					// to the generic failure code 1.
					if (result == ProvisionManager.ProvisionStatus.STATUS_BUSY) {
						notifyProvisionResult(PROVISION_RESULT_FAILED);
					} else if (result == ProvisionManager.ProvisionStatus.STATUS_INVALID_PROFILE) {
						notifyProvisionResult(PROVISION_RESULT_INVALID_PROFILE);
					} else if (result == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE) {
						notifyProvisionResult(PROVISION_RESULT_NO_INTERNET);
					} else if (result == ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL) {
						notifyProvisionResult(PROVISION_RESULT_SUCCESS);
					} else {
						// Any other status means provisioning goes on asynchronously, so the
						// service stays alive until the receiver handles completion.
						stopSelf = false;
					}
				}

				if (stopSelf) {
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	BroadcastReceiver mProvisioningReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Serialises handling on the service instance's lock.
			synchronized (ClientProvisioning.this) {
				if (intent.getAction().equals(ProvisionManager.ACTION_PROVISION_MESSAGE)) {
					ProvisionMessageParceable provisionMessageParceable = intent
							.getParcelableExtra(ProvisionManager.EXTRA_PROVISION_RESULT);
					ProvisionManager.ProvisionOperationState operationState = provisionMessageParceable
							.getOperationState();
					ProvisionManager.ProvisionResult provisionResult = provisionMessageParceable.getResult();
					// Starts at the generic failure code, so any result not matched in the switch
					// is reported as 1.
					int nResult = PROVISION_RESULT_FAILED;
					Log.d(TAG, "Result = " + provisionResult);

					// Messages in any other operation state are ignored; only completion sends a
					// result and stops the service.
					if (operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED) {
						switch (provisionResult) {
							case SUCCESS:
								nResult = PROVISION_RESULT_SUCCESS;
								break;
							case FAILED:
								nResult = PROVISION_RESULT_FAILED;
								break;
							case INVALID_PROFILEID:
								nResult = PROVISION_RESULT_INVALID_PROFILE;
								break;
							case INTERNAL_ERROR:
								nResult = PROVISION_RESULT_INTERNAL_ERROR;
								break;
							case INVALID_PROFILE_MODE:
							// A wrong profile mode and a wrong PIN are both reported as code 33.
							case INVALID_PIN:
								nResult = PROVISION_RESULT_PROFILE_NOT_FOUND;
								break;
							case INCOMPATIBLE_PREFIX:
								nResult = PROVISION_RESULT_INCOMPATIBLE_PREFIX;
								break;
							case INCOMPATIBLE_DOMAIN:
								nResult = PROVISION_RESULT_INCOMPATIBLE_DOMAIN;
								break;
							case INCOMPATIBLE_PASSWORD:
							// Username and password mismatches share code 23.
							case INCOMPATIBLE_USERNAME:
								nResult = PROVISION_RESULT_INCOMPATIBLE_USERNAME_PASSWORD;
								break;
							case INCOMPATIBLE_AUTO_CONNECT:
								nResult = PROVISION_RESULT_INCOMPATIBLE_AUTOLOGIN;
								break;
							case SERVER_ERROR:
								nResult = PROVISION_RESULT_SERVER_ERROR;
								break;
							case ACTIVATION_ERROR:
								nResult = PROVISION_RESULT_ACTIVATION_ERROR;
								break;
							case NO_INTERNET_CONNECTION:
								nResult = PROVISION_RESULT_NO_INTERNET;
								break;
						}
						notifyProvisionResult(nResult);
						stopSelf();
					}
				}
			}
		}
	};

	/**
	 * Sent with the context's sendBroadcast, a system-wide broadcast rather than the
	 * LocalBroadcastManager channel the service listens on.
	 */
	private void notifyProvisionResult(int status) {
		Intent activationStatusIntent = new Intent(ACTION_PROVISION_RESULT);
		activationStatusIntent.putExtra(EXTRA_RESULT, status);
		sendBroadcast(activationStatusIntent);
	}
}

/*
 * Runs a DSService login through intents and reports the results to a DSCallback. The constructor
 * registers a receiver for the login-complete broadcast, so uninitialize must be called once to
 * unregister it. initialize derives credentials from the dialer id and sends them with a register
 * action. login only starts the service with the login action, and the result arrives later
 * through the receiver.
 */
package lk.dialog.wifi.Auth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvirio.easywifi.Hotspot;

import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.iPassThread;

public class DSAuthenticator implements ServiceConnection {
	private static String TAG = "OM.DSAuthenticator";
	public static final String AUTH_METHOD = "DS";
	
	private String mEmail;
	private String mPassword;
	private DSCallback mDsCallback;
	private Context mContext;
	private Hotspot mDsHotspot;
	private iPassThread mThread;


	public DSAuthenticator(Context context, DSCallback dsCallback) {
		mContext = context;
		mDsCallback = dsCallback;
		IntentFilter filter = new IntentFilter();
		filter.addAction(DSService.ACTION_LOGIN_COMPLETE);
		mContext.registerReceiver(_receiver, filter);
	}

	public boolean initialize(String dialerId) {
		Log.d(TAG, "initialize entry");

		// Both credentials come from normalize; the email adds a fixed domain to it.
		mEmail = normalize(dialerId) + "@dialer.example";
		mPassword = normalize(dialerId);

		Intent intent = new Intent(mContext, DSService.class);
		intent.setAction(DSService.ACTION_REGISTER);
		intent.putExtra(DSService.EXTRA_EMAIL, mEmail);
		intent.putExtra(DSService.EXTRA_PASSWORD, mPassword);
		mContext.startService(intent);

		Log.d(TAG, "initialize exit");
		return true;
	}
	
	public void uninitialize() {
		mContext.unregisterReceiver(_receiver);

	}

	private String normalize(String dialerId) {
		StringBuffer buf = new StringBuffer(20);
		// Example: 'ab1' gives 'ab1LLX': one L for each lowercase ASCII letter and an X for every
		// other character, appended after the id.
		for (int i = 0; i < dialerId.length(); i++) {
			if (dialerId.charAt(i) >= 'a' && dialerId.charAt(i) <= 'z') {
				buf.append('L');
			} else {
				buf.append('X');
			}
		}

		return dialerId + buf.toString();
	}

	public int login() {
		int retval = 0;
		Log.d(TAG, "login entry");

		Intent intent = new Intent(mContext, DSService.class);
		intent.setAction(DSService.ACTION_LOGIN);
		mContext.startService(intent);

		Log.d(TAG, "login exit");
		// Always 0; the real outcome comes later through the broadcast receiver and
		// dsAuthenticatorCallback.
		return retval;
	}

	public int logout() {
		// Reports a logout to the callback at once, without contacting the service.
		mDsCallback.dsAuthenticatorCallback(Hotspot.DS_LOGOUT_OK);

		return Hotspot.DS_CONNECT_OK;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "service connected");
	
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(TAG, "service disconnected");
	}

	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
	    	Log.d(TAG, this.hashCode()+ "onReceive: " + intent.getAction());

			if (action.equals(DSService.ACTION_LOGIN_COMPLETE)) {
				// Defaults to 0 when the broadcast has no result extra.
				int res = intent.getIntExtra(DSService.EXTRA_LOGIN_RESULT, 0);
				Log.d(TAG, "EXTRA_LOGIN_RESULT: " + res);
				mDsCallback.dsAuthenticatorCallback(res);

			} 
			
		}
	};
}

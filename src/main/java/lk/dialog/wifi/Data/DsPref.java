/*
 * Keeps a single registration flag in a private shared-preferences file, behind a process-wide
 * instance created from the first context passed in.
 */
package lk.dialog.wifi.Data;

import android.content.Context;
import android.content.SharedPreferences;

public class DsPref {

	static final String DS_REGISTERED = "ixvirio_registered";

	private static DsPref sInstance;
	private SharedPreferences mPref;

	private DsPref(Context context) {
		mPref = context.getSharedPreferences("DsPref", Context.MODE_PRIVATE);
	}

	public static synchronized DsPref getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DsPref(context);
		}
		return sInstance;
	}

	public void setDsRegistered(boolean enabled) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(DS_REGISTERED, enabled);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}

	public boolean isDsRegistered() {
		return mPref.getBoolean(DS_REGISTERED, false);
	}
}

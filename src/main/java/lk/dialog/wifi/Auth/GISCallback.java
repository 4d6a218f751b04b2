/*
 * Single no-argument completion hook; the listener reads results through the authenticator's
 * getters.
 */
package lk.dialog.wifi.Auth;

public interface GISCallback {
	void gisAuthenticatorCallback();
}

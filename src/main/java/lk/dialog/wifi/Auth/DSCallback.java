/*
 * Receives DSAuthenticator's login or logout result code.
 */
package lk.dialog.wifi.Auth;

public interface DSCallback {
	public void dsAuthenticatorCallback(int result);

}

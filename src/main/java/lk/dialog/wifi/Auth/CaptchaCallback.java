/*
 * Receives a ConnMgrStatusNotification type and a URL, empty when none applies.
 */
package lk.dialog.wifi.Auth;

public interface CaptchaCallback {
	
	public void notifyCaptchaStatus(int notificationType, String dialogUrl);

}

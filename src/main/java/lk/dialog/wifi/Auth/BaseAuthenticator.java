/*
 * Contract for authenticators: set a callback first, then credentials, then login, logoff or
 * abort.
 */
package lk.dialog.wifi.Auth;

public interface BaseAuthenticator 
{	
	public void  initialize(GISCallback callback);
	public boolean login();
	public boolean logoff(String ssid, String url);
	public boolean abort();
	public void setUserCreds(String username, String passwd);

}

package lk.dialog.wifi.Auth;

public interface BaseAuthenticator 
{	
	public void  initialize(GISCallback callback);
	public boolean login();
	public boolean logoff(String url, String hidden);
	public boolean abort();
	public void setUserCreds(String username, String passwd);

}

/*
 * Holds the prelogin captcha fields on top of GISInfo's message type and response code;
 * CGMessageParser fills it and CGAuthenticator reads it.
 */
package lk.dialog.wifi.Auth;

public class CGInfo extends GISInfo {
	
	private String mPreLoginMethod;
	private String mPreLoginUrl;
	private String mPreLoginResultsUrl;
	/**
	 * Zero until set, which makes a pending reply stop polling at once, since no retry count is
	 * below it.
	 */
	private int mPreLoginRetryLimit;
	private int mPreLoginRetryCount;

	/**
	 * Strings start empty rather than null, so callers can test them with isNullOrEmpty; the int
	 * fields start at zero.
	 */
	public CGInfo() {
		this.mPreLoginMethod = "";
		this.mPreLoginUrl = "";
		this.mPreLoginResultsUrl = "";
	}
	
	public void setPreLoginMethod(String authMethod) {
		this.mPreLoginMethod = authMethod;
	}
	
	public String getPreLoginMethod() {
		return this.mPreLoginMethod;
	}
	
	public void setPreLoginUrl(String LoginUrl) {
		this.mPreLoginUrl = LoginUrl;
	}

	public String getPreLoginUrl() {
		return this.mPreLoginUrl;
	}
	
	public void setPreLoginResultsUrl(String resultsUrl) {
		this.mPreLoginResultsUrl = resultsUrl;
	}

	public String getPreLoginResultsURL() {
		return this.mPreLoginResultsUrl;
	}
	
	public void setPreLoginRetryLimit(int retryLimit) {
		this.mPreLoginRetryLimit = retryLimit;
	}

	public int getPreLoginRetryLimit() {
		return this.mPreLoginRetryLimit;
	}
	
	public void setPreLoginRetryCount(int retryCount) {
		this.mPreLoginRetryCount = retryCount;
	}

	public int getPreLoginRetryCount() {
		return this.mPreLoginRetryCount;
	}
	
	@Override
	public String toString() 
	{
		// Multi-line dump for the debug log in processCaptchaInfo, including the inherited message
		// type and response code.
		StringBuffer buf = new StringBuffer();
		buf.append("\nCGInfo [");
		buf.append("\n PreLoginURL     \t\t =").append(mPreLoginUrl);
		buf.append("\n PreLoginMethod  \t\t =").append(mPreLoginMethod);
		buf.append("\n PreLoginResultsURL  \t =").append(mPreLoginResultsUrl);
		buf.append("\n RetryLimit\t\t\t =").append(mPreLoginRetryLimit);
		buf.append("\n MessageType\t\t\t =").append(getMessageType());
		buf.append("\n ResponseCode          =").append(getResponseCode());
		buf.append("\n RetryCount\t\t\t =").append(mPreLoginRetryCount);
		return buf.toString();
		
	}

}

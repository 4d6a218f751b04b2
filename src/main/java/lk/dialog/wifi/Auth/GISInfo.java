/*
 * Plain mutable holder with a getter and setter for each reply element, plus a toString that the
 * authenticator logs at the start of processGISInfo.
 */
package lk.dialog.wifi.Auth;

/**
 * Holds one parsed GIS reply. GISAuthenticator switches on getResponseCode(), reads getDelay() as
 * seconds and stores getLogoffURL() only on code 50. Unset strings stay null and ints stay 0.
 */
public class GISInfo
{
	// fields
    private String mAccessProcedure;
    private String mAccessLocation;
    private String mLocationName;
    private String mLoginURL;
    private String mAbortLoginURL;
    /**
     * Polled with a GET on an auth-pending reply; when null, that reply ends in a protocol error.
     */
    private String mLoginResultsURL;
    /**
     * Target of the next request on a proxy reply; when null, the authenticator reuses its last
     * URL.
     */
    private String mNextURL;
    private String mRedirectionURL;
    /**
     * Seconds to sleep before the next request on pending and proxy replies; it is multiplied by
     * 1000 for Thread.sleep, so 0 means no wait.
     */
    private int mDelay;
    private int mMessageType;
    private int mResponseCode;
    private String mLogOffURL;
    private String mReplyMessage;
    private int mRetry;

    // getters and setters

    
	public String getAccessProcedure() {
		return mAccessProcedure;
	}

	public void setAccessProcedure(String accessProcedure) {
		this.mAccessProcedure = accessProcedure;
	}

	public String getAccessLocation() {
		return mAccessLocation;
	}

	public void setAccessLocation(String accessLocation) {
		this.mAccessLocation = accessLocation;
	}

	public String getLocationName() {
		return mLocationName;
	}

	public void setLocationName(String locationName) {
		this.mLocationName = locationName;
	}

	public String getLoginURL() {
		return mLoginURL;
	}

	public void setLoginURL(String loginURL) {
		this.mLoginURL = loginURL;
	}

	public String getAbortLoginURL() {
		return mAbortLoginURL;
	}

	public void setAbortLoginURL(String abortLoginURL) {
		mAbortLoginURL = abortLoginURL;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public void setMessageType(int messageType) {
		this.mMessageType = messageType;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}

	public String getLoginResultsURL() {
		return mLoginResultsURL;
	}

	public void setLoginResultsURL(String loginResultsURL) {
		this.mLoginResultsURL = loginResultsURL;
	}

	public String getNextURL() {
		return mNextURL;
	}

	public void setNextURL(String nextURL) {
		this.mNextURL = nextURL;
	}

	public int getDelay() {
		return mDelay;
	}

	public void setDelay(int delay) {
		this.mDelay = delay;
	}
	
	public String getLogoffURL() {
		return mLogOffURL;
	}

	public void setLogoffURL(String logoffURL) {
		this.mLogOffURL = logoffURL;
	}

	public void setRedirectionURL(String redirectURL) {
		mRedirectionURL  = redirectURL;
	}
	
	public String getRedirectionURL() {
		return mRedirectionURL;
	}
	
	public String getReplyMessage() {
		return mReplyMessage;
	}

	public void setReplyMessage(String replyMesg) {
		mReplyMessage = replyMesg;
	}

	public int getRetryCount() {
		return mRetry;
	}
	
	public void setRetryCount(int retryCount) {
		mRetry = retryCount;
	}
	
	
	
	
	@Override
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("\nGISInfo [");
		buf.append("\n   LoginURL          = ").append(mLoginURL);
		buf.append("\n   AbortLoginURL     = ").append(mAbortLoginURL);
		buf.append("\n   LoginResultsURL   = ").append(mLoginResultsURL);
		buf.append("\n   NextURL           = ").append(mNextURL);
		buf.append("\n   Delay             = ").append(mDelay);
		buf.append("\n   MessageType       = ").append(mMessageType);
		buf.append("\n   ReponseCode       = ").append(mResponseCode);
		buf.append("\n   LogOffURL         = ").append(mLogOffURL);
		buf.append("\n   Retry\t\t       = ").append(mRetry);
		buf.append("\n   RedirectionURL\t   = ").append(mRedirectionURL);
		buf.append("\n]");
		
		return buf.toString();
	}

}

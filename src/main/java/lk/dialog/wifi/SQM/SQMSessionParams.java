/*
 * Holds the common session fields as public strings that callers read and write directly.
 */
package lk.dialog.wifi.SQM;

public class SQMSessionParams {

	public String mDialerIDTimestamp;
	public String mStartTime;
	public String mStopTime;
	public String mDisconnectReasonCode;
	public String mUserName;
	public String mDialerID;
	public String mConnectionStatus;
	public String mConnectionStatusCode;

	/**
	 * Empties the status, reason, user and dialer fields; the dialer timestamp and the start and
	 * stop times keep their values.
	 */
	public void clear() {
		mConnectionStatus = "";
		mConnectionStatusCode = "";
		mDisconnectReasonCode = "";
		mUserName = "";
		mDialerID = "";
	}
}

/*
 * Base for connection records. It provides the shared attribute table, the element names, the
 * success and failure status values and a four-step NextCall marker that callers read and set.
 * appendFile returns true, so each formatted record is added to the end of its file.
 * formatCommonConnectionFields writes the shared timing, identity, status, address and byte-count
 * fields, one element per line, skipping any that are empty.
 */
package lk.dialog.wifi.SQM;

public abstract class SQMConnectionRecord extends SQMHashtable implements SQMRecord{

	// Record index and stage markers; a stage is either "start" or "stop".
	public static final String INDEX = "index";
	public static final String STAGE = "stage";
	public static final String STAGE_START = "start";
	public static final String STAGE_STOP = "stop";
    public static final String SQMDIR = "SQM";
	public static final String CLIENT_ID = "clientId";
	public static final String CLIENT_ID_TIME_STAMP = "timestamp";
	public static final String COMPANY_ID = "companyid";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String SESSION_ID = "sessionId";
	public static final String USER_ID = "userId";
	public static final String PROFILE_ID = "profileId";
	public static final String CONNECTION_STATUS = "connectionStatus";  // Success = 1; Failure = 0
	public static final String CONNECTION_STATUS_CODE = "connectionStatusCode";
    public static final String DISCONNECT_REASON_CODE = "disconnectReasonCode";
    public static final String CLIENT_IP_ADDRESS = "clientIPAddress";
	public static final String BYTES_TX = "uploadedBytes";
	public static final String BYTES_RX = "downloadedBytes";
	public static final String SQM_SUCCESS_CODE = "1";
	public static final String SQM_FAILURE_CODE = "0";
	public static final String SQM_INHERITED_CONNECTION = "14407";


	//marker to identify the next SQM update
	public enum NextCall
	{
		SQM_START_BEGIN,
		SQM_START_END,
		SQM_STOP_BEGIN,
		SQM_STOP_END,
	}

	/**
	 * Starts at SQM_START_BEGIN; nothing in this class advances it, so callers must move it
	 * through the four steps themselves.
	 */
	private NextCall mNextCall = NextCall.SQM_START_BEGIN;
	
	public NextCall getNextCall()
	{
		return mNextCall;
	}
	
	public void setNextCall(NextCall nextCall)
	{
		this.mNextCall = nextCall;
	}

	@Override
	public boolean appendFile()
	{
		return true;
	}
	
	/**
	 * Fields appear in this fixed order; an unset or empty field produces no element at all,
	 * unlike the always-present elements in SQMClientRecord.
	 */
	public String formatCommonConnectionFields()
	{
		StringBuffer sb = new StringBuffer(1000);

		addAttribute(sb, START_TIME);
		addAttribute(sb, END_TIME);
		addAttribute(sb, SESSION_ID);
		addAttribute(sb, USER_ID);
		addAttribute(sb, PROFILE_ID);
		addAttribute(sb, CONNECTION_STATUS);
		addAttribute(sb, CONNECTION_STATUS_CODE);
        addAttribute(sb, DISCONNECT_REASON_CODE);
		addAttribute(sb, CLIENT_IP_ADDRESS);
		addAttribute(sb, BYTES_TX);
		addAttribute(sb, BYTES_RX);		

		return sb.toString();
	}

	/**
	 * Writes the escaped value as one element and line. For example, uploadedBytes "1024" gives
	 * "<uploadedBytes>1024</uploadedBytes>\n". A status of "0" is still written because only null
	 * or empty values are skipped.
	 */
	protected void addAttribute(StringBuffer sb, String xmlAttr)
	{
		String value = getAttribute(xmlAttr);
		
		if (value != null && value.length() > 0)
            sb.append(String.format("<%s>%s</%s>\n", xmlAttr, value, xmlAttr));
	}
}

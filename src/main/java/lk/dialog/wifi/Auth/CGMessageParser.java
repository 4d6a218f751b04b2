/*
 * Parses a prelogin or prelogin status reply into a CGInfo. parse cuts the WISPAccessGatewayParam
 * block out of the HTTP body and feeds it to the inherited pull-parser loop, which tracks the open
 * element path. processXml reacts to each closing tag whose path matches one of the three-level
 * paths below and passes its text to setGISTagValue, which converts it and stores it in cgInfo.
 * One parser instance fills one CGInfo.
 */
package lk.dialog.wifi.Auth;

import java.io.IOException;

import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CGMessageParser extends CaptchaMessageParser{

	private static final String TAG = "OM.CGMessageParser";
	
	/**
	 * Created once per parser; getCGInfo returns this same object, so fields missing from the
	 * reply keep CGInfo's defaults.
	 */
	private CGInfo cgInfo;
	
	private static final String GIS = "WISPAccessGatewayParam";
	private static final String PRELOGIN = "PreLogin";
	private static final String PRELOGINMETHOD = "PreLoginMethod";
	private static final String PRELOGINURL = "PreLoginURL";
	private static final String PRELOGINRESULTSURL = "PreLoginResultsURL";
	private static final String RETRYLIMIT = "RetryLimit";
	private static final String RETRYCOUNT = "RetryCount";
	private static final String PRELOGINSTATUSREPLY = "PreLoginStatusReply";

	/**
	 * Paths are exact, case-sensitive and rooted at WISPAccessGatewayParam, so a value counts only
	 * as a direct child of PreLogin or PreLoginStatusReply.
	 */
	private final String[] PRELOGIN_MESSAGE_TYPE_PATH = { GIS, PRELOGIN, MESSAGETYPE };
	private final String[] PRELOGIN_RESPONSE_CODE_PATH = { GIS, PRELOGIN, RESPONSECODE };
	private final String[] PRELOGIN_METHOD_PATH = {	GIS, PRELOGIN, PRELOGINMETHOD };
	private final String[] PRELOGIN_URL_PATH = { GIS, PRELOGIN, PRELOGINURL };
	private final String[] PRELOGIN_RETRY_LIMIT = {	GIS, PRELOGIN, RETRYLIMIT };
	private final String[] PRELOGIN_RESULTS_URL_PATH = { GIS, PRELOGIN, PRELOGINRESULTSURL };

	private final String[] PRELOGINSTATUS_MESSAGE_TYPE_PATH = { GIS, PRELOGINSTATUSREPLY, MESSAGETYPE };
	private final String[] PRELOGINSTATUS_RESPONSE_CODE_PATH = { GIS, PRELOGINSTATUSREPLY, RESPONSECODE };
	private final String[] PRELOGINSTATUS_RETRY_COUNT = { GIS, PRELOGINSTATUSREPLY, RETRYCOUNT };

	public CGMessageParser() {
		cgInfo = new CGInfo();
	}
	

	public CGInfo getCGInfo() {
		return cgInfo;
	}
	

	@Override
	public boolean parse(String gisResponse) {

		Log.i(TAG, "start parse");

		// check for a response
		if (StringUtil.isNullOrEmpty(gisResponse)) {
			Log.e(TAG, "no gis response found");
			return false;
		}

		String startTag = "<" + GIS;
		String endTag = "</" + GIS;

		// check for start tag
		if (gisResponse.contains(startTag) == false) {
			Log.e(TAG, "no start tag found");
			return false;
		}

		// check for end tag
		int endIndex = gisResponse.indexOf(endTag, gisResponse.indexOf(startTag));
		if (endIndex < 0) {
			Log.e(TAG, "no end tag found");
			return false;
		}

		 // The end tag string has no '>', hence the extra 1. Example: with the block at 10 and the
		 // closing tag at 100, the substring runs from 10 to 125, since the 24-character prefix
		 // plus 1 takes in the '>'.
		 String captchaResponse  = gisResponse.substring(gisResponse.indexOf(startTag),
				 endIndex+endTag.length()+1);		 
		 
		// get response string
		processXmlResponse(captchaResponse);
		
		// True means the block was found, not that any field was read; a parse error inside
		// processXmlResponse is only logged.
		return true;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Does not call the parent version, so CaptchaReply and CaptchaPollReply paths are not
		// recognised here.
		switch (parser.getEventType())
		{
			case XmlPullParser.END_TAG:
				if (isCurrentPath(PRELOGIN_MESSAGE_TYPE_PATH) ||
						isCurrentPath(PRELOGINSTATUS_MESSAGE_TYPE_PATH)) {
					setGISTagValue(MESSAGETYPE, getText());
				} else if (isCurrentPath(PRELOGIN_RESPONSE_CODE_PATH) ||
						isCurrentPath(PRELOGINSTATUS_RESPONSE_CODE_PATH)) {
					setGISTagValue(RESPONSECODE, getText());
				} else if (isCurrentPath(PRELOGIN_METHOD_PATH)) {
					setGISTagValue(PRELOGINMETHOD, getText());
				} else if (isCurrentPath(PRELOGIN_URL_PATH)) {
					setGISTagValue(PRELOGINURL, getText());
				} else if (isCurrentPath(PRELOGIN_RETRY_LIMIT)) {
					setGISTagValue(RETRYLIMIT, getText());
				} else if (isCurrentPath(PRELOGIN_RESULTS_URL_PATH)) {
					setGISTagValue(PRELOGINRESULTSURL, getText());
				} else if (isCurrentPath(PRELOGINSTATUS_RETRY_COUNT)) {
					setGISTagValue(RETRYCOUNT, getText());
				}
				break;
		}
		
		return true;
	}

	@Override
	protected void setGISTagValue(String tagname, String tagvalue) {

		Log.i(TAG, "GIS Tag Name: " + tagname + " GIS Tag value:" + tagvalue);
		
		if (tagname.equalsIgnoreCase(PRELOGINMETHOD)) {
			cgInfo.setPreLoginMethod(tagvalue);
		} else if (tagname.equalsIgnoreCase(PRELOGINURL)) {
			cgInfo.setPreLoginUrl(tagvalue);
		}  else if (tagname.equalsIgnoreCase(PRELOGINRESULTSURL)) {
			cgInfo.setPreLoginResultsUrl(tagvalue);
		} else if (tagname.equalsIgnoreCase(RETRYLIMIT)) {
			// Numeric fields are trimmed and then parsed; a non-number throws
			// NumberFormatException, which ends parsing in the caller's catch and leaves later
			// fields unset.
			tagvalue = tagvalue.trim();
			cgInfo.setPreLoginRetryLimit(Integer.parseInt(tagvalue));
		} else if (tagname.equals(RETRYCOUNT)) {
			tagvalue = tagvalue.trim();
			cgInfo.setPreLoginRetryCount(Integer.parseInt(tagvalue));
		} else if (tagname.equalsIgnoreCase(MESSAGETYPE)) {
			tagvalue = tagvalue.trim();
			cgInfo.setMessageType(Integer.parseInt(tagvalue));
		} else if (tagname.equalsIgnoreCase(RESPONSECODE)) {
			tagvalue = tagvalue.trim();
			cgInfo.setResponseCode(Integer.parseInt(tagvalue));
		}

	}


}

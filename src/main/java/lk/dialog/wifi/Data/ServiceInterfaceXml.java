/*
 * Parses ServiceInterface.XML, where each Service element carries a Name attribute and a URL
 * child, and keeps the URLs of four known services. The start tag records the current service
 * name, and the following URL end tag stores its text in the field matching that name. Services
 * with other names are ignored. getUpdateUrl then builds the update request from the stored update
 * service URL.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceInterfaceXml extends XmlConfig {

	public static final String FILENAME = "ServiceInterface.XML";
	
	private String		mServiceName;
	private String		mUpdateServiceUrl;
	private String		mUpdateStatusUrl;
	private String		mSqmClientUrl;
	private String		mSqmConnectionUrl;
	
	private final String SERVICE_INTERFACE  = "ServiceInterface";
	private final String SERVICE    		= "Service";
	private final String NAME				= "Name";
	private final String URL				= "URL";
	private final String UPDATE_SERVICE		= "UpdateService";
	private final String UPDATE_STATUS		= "UpdateStatus";
	private final String SQM_CLIENT			= "SQMClient";
	private final String SQM_CONNECTION		= "SQMConnection";
	
	private final String[] URL_PATH = { SERVICE_INTERFACE, SERVICE, URL };
	private final String[] SERVICE_PATH = { SERVICE_INTERFACE, SERVICE };  	
	
	public ServiceInterfaceXml() {
		
	}

	public String getUpdateServiceUrl() {
		return mUpdateServiceUrl;
	}

	public String getUpdateStatusUrl() {
		return mUpdateStatusUrl;
	}
	
	public String getSqmClientUrl() {
		return mSqmClientUrl;
	}
	public String getSqmConnectionUrl() {
		return mSqmConnectionUrl;
	}
	
	public String getUpdateUrl(String clientId, String profileId, String version, boolean test) {
		// Builds the update service URL followed by ?id=...&profileid=....V<version>&test=....
		// Client and profile ids are form-encoded and the version is appended as is, so id a b,
		// profile P1, version 3 and test false give ?id=a+b&profileid=P1.V3&test=false.
		String  url = mUpdateServiceUrl + "?" +
    			"id=" + URLEncoder.encode(clientId) + 
    			"&" +
    			"profileid=" + URLEncoder.encode(profileId) + ".V" + version + 
    			"&" +
    			"test=" + (test ? "true" : "false");
		return url;
	}
	
	@Override
	protected boolean processXml(
			XmlPullParser parser) 
	throws IOException, XmlPullParserException 
	{
		switch (parser.getEventType()) 
		{
		  case XmlPullParser.START_TAG:
		    if (isCurrentPath(SERVICE_PATH)) {
		    	// Remembered until the next Service start tag, so the URL end tag below is
		    	// attributed to the enclosing service.
		    	mServiceName = parser.getAttributeValue(null, NAME);
		    }
		    break;
		  case XmlPullParser.END_TAG:
		    if (isCurrentPath(URL_PATH)) {
		    	if( mServiceName.equals(UPDATE_SERVICE)) {
		    		mUpdateServiceUrl = getText();
		    	}
		    	else if( mServiceName.equals(UPDATE_STATUS)) {
		    		mUpdateStatusUrl = getText();
		    	}
		    	else if( mServiceName.equals(SQM_CLIENT)) {
		    		mSqmClientUrl = getText();
		    	}
		    	else if( mServiceName.equals(SQM_CONNECTION)) {
		    		mSqmConnectionUrl= getText();
		    	}
		    }
		}

		return true;
	}
}

/*
 * Fetches or accepts an update response XML and turns each Job Resource URL into a ResourceXml
 * carrying the resource's Name and Compressed attributes. The constructor does the whole load. It
 * downloads from the URL when one is given, otherwise parses the supplied response text, and marks
 * the object valid only when parsing finishes. hasDirectory and hasProfile then scan the collected
 * list by name.
 */
package lk.dialog.wifi.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lk.dialog.wifi.Http.HttpUtil;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateResponseXml extends XmlConfig {
	private static final String TAG = "OM.UpdateResponseXml";
		
	private static final String UPDATERESPONSE 	 	= "UpdateResponse";
	private static final String JOB              	= "Job";
	private static final String RESOURCE            = "Resource";
	private static final String URL                 = "URL";
	private static final String NAME                = "Name";
	private static final String COMPRESSED = "Compressed";
	
    // XMLStack paths to elements of interest
	private static final String[] RESOURCE_PATH  = { UPDATERESPONSE, JOB, RESOURCE };
	private static final String[] URL_PATH  = { UPDATERESPONSE, JOB, RESOURCE, URL };
	
	private String mName;
	private ArrayList<ResourceXml> mResourceList = new ArrayList<ResourceXml>();
	private boolean mValid;
	private boolean mCompressed;
	
	
	public UpdateResponseXml(String url, String respData) 
	{
		String  data;
		try {
			// Download the XML
			if( !StringUtil.isNullOrEmpty(url)) {
				   // A non-empty URL takes precedence; respData is used only when url is null or
				   // empty.
				   data = HttpUtil.HttpGet(url);
			}
			else {
				data = respData;
			}
				// Parse it
			if( data != null) {
				InputStream stream = new ByteArrayInputStream(data.getBytes("UTF-8"));
				readXML(stream);
				// Reached only when data was non-null and readXML returned without throwing; any
				// exception is logged and leaves mValid false.
				mValid = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override 
	public boolean isValid() {
		return mValid;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		switch (parser.getEventType()) 
		{
		  case XmlPullParser.START_TAG:
		    if (isCurrentPath(RESOURCE_PATH)) {
		    	// Name and Compressed stay in fields until the next Resource start tag, so each
		    	// URL end tag under this Resource reuses them.
		    	mName = parser.getAttributeValue(null, NAME);
		    	// Any value other than "true", in any case, or none means uncompressed.
		    	mCompressed = "true".equalsIgnoreCase(parser.getAttributeValue(null,COMPRESSED));
		    }
		    break;
		  case XmlPullParser.END_TAG:
		    if (isCurrentPath(URL_PATH)) {
		      mResourceList.add(new ResourceXml(mName, mCompressed,getText()));
		    }
		    break;
		}

		return true;
	}
	
	// Public interface
	
	public ArrayList<ResourceXml> getResourceList() {
		return mResourceList;
	}
	
	public boolean hasDirectory() {
		for( ResourceXml rxml : mResourceList ) {
			// Exact, case-sensitive match against Directory; hasProfile does the same for Profile.
			if( rxml.getName().equals(ResourceXml.DIRECTORY)) {
				return true; 
			}
		}
		return false;
	}
	public boolean hasProfile() {
		for( ResourceXml rxml : mResourceList ) {
			if( rxml.getName().equals(ResourceXml.PROFILE)) {
				return true; 
			}
		}
		return false;
	}
}

/*
 * Parses Profile.XML into profile id, account id, name, version, test flag and target platform
 * name and version. processXml overrides the XmlConfig hook and handles the parser's current
 * event. It compares the current element path to fixed paths and copies text or an attribute into
 * fields, which the getters expose afterwards.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * ProfileXml - Contains the information from Profile.XML downloaded 
 *              to the phone.  Includes:
 *              - Profile ID
 *              - Account ID
 *              - Profile Name
 *              - Profile version
 *              - Test status
 *              - Platform name and version
 */

public class ProfileXml extends XmlConfig
{
	public static final String FILENAME = "Profile.XML";
	
	private String    mProfileId;
	private String    mAccountId;
	private String    mProfileName;
	private String    mVersion;
	private String    mPlatform;
	private String    mPlatformVersion;
	private boolean   mTestProfile;
	
	private final String  PROFILE="Profile";
	private final String  ID="id";
	private final String  ACCOUNTID="AccountID";
	private final String  NAME="Name";
	private final String  VERSION="Version";
	private final String  STATUS="Status";
	private final String  PLATFORM="Platform";
	private final String  TARGETBUNDLE="TargetBundle";

	// XMLStack paths to elements of interest
	private final String[] PROFILE_PATH  = { PROFILE };
	private final String[] ACCOUNTID_PATH = { PROFILE, ACCOUNTID };
	private final String[] NAME_PATH      = { PROFILE, NAME };
	private final String[] VERSION_PATH   = { PROFILE, VERSION };
	private final String[] STATUS_PATH    = { PROFILE, STATUS };
	/**
	 * Version appears twice, directly under Profile for the profile version and under TargetBundle
	 * for the platform version; the full paths keep them apart.
	 */
	private final String[] PLATFORM_PATH      = { PROFILE, TARGETBUNDLE, PLATFORM };
	private final String[] PLATFORM_VERSION   = { PROFILE, TARGETBUNDLE, VERSION };
	
    public ProfileXml() 
    {
    }

    public String getProfileId() { return mProfileId; }
    public String getAccountId() { return mAccountId; }
    public String getProfileName() { return mProfileName; }
    public String getVersion() { return mVersion; }
    public String getPlatform() { return mPlatform; }
    public String getPlatformVersion() { return mPlatformVersion; }
    public boolean  isTestProfile() { return mTestProfile; }
    
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		switch (parser.getEventType()) 
		{
		  // The id comes from the Profile start tag's attribute; XmlPullParser returns null when
		  // that attribute is absent.
		  case XmlPullParser.START_TAG:
		    if (isCurrentPath(PROFILE_PATH)) {
		      mProfileId = parser.getAttributeValue(null, ID);
		    }
		    break;
		  // Element values are read at end tags, after their text has been seen.
		  case XmlPullParser.END_TAG:
			// </AccountID>
		    if (isCurrentPath(ACCOUNTID_PATH)) {
			      mAccountId = getText();
			}
		    // </Name>
		    else if (isCurrentPath(NAME_PATH)) {
			      mProfileName = getText();
			}
		    // </Version>
		    else if (isCurrentPath(VERSION_PATH)) {
			      mVersion= getText();
			}
		    else if (isCurrentPath(STATUS_PATH)) {
			      // Only Status text equal to test, ignoring case, marks a test profile; any other
			      // text clears the flag.
			      mTestProfile = getText().equalsIgnoreCase("test");
			}
		    else if (isCurrentPath(PLATFORM_PATH)) {
			      mPlatform = getText();
			}
		    else if (isCurrentPath(PLATFORM_VERSION)) {
			      mPlatformVersion= getText();
			}
		}

		return true;
	}


}

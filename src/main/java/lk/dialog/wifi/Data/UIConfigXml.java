/*
 * Reads rebranding values from UIConfig.XML: title text, splash image, network alert message and
 * logo image. Only end tags are handled. When the current path is one of the four UIConfig/ReBrand
 * paths, that element's text replaces the field's default.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * UIConfigXml - Contains the information from UIConfig.XML downloaded 
 *               to the phone.  Defines re-brand UI customizations.
 */

public class UIConfigXml extends XmlConfig
{		
	public static final String FILENAME = "UIConfig.XML";
	
	/**
	 * Defaults stand when the file lacks the element: the title falls back to Open Mobile and the
	 * others to empty strings.
	 */
	private String mTitle			= "Open Mobile";
	private String mSplashScreen	= "";
	private String mNetworkAlertMessage ="";
	private String mLogoImage = "";
	private static final String   UICONFIG = "UIConfig";
	private static final String   REBRAND = "ReBrand";
	private static final String   TITLETEXT = "TitleText";
	private static final String   SPLASHSCREENIMAGE = "SplashScreenImage";
	private static final String   NETWORKALERTMESG = "NetworkAlertMsg";
	private static final String	  LOGOIMAGE = "LogoImage";
	

	// XMLStack paths to elements of interest
	private static final String[] TITLETEXT_PATH   = { UICONFIG, REBRAND, TITLETEXT};
	/**
	 * Static because they are the same for every instance; each lists the full path from the root
	 * element.
	 */
	private static final String[] SPLASHSCREENIMAGE_PATH = { UICONFIG, REBRAND, SPLASHSCREENIMAGE};
	private static final String[] NETWORKALERTMESG_PATH   = { UICONFIG, REBRAND, NETWORKALERTMESG};
	private static final String[] LOGOIMAGE_PATH = {UICONFIG,REBRAND,LOGOIMAGE};
	
	public UIConfigXml() 
	{
	}
	
	public String getTitle() { return mTitle; }
	public String getNetworkAlertMessage() { return mNetworkAlertMessage; }
	public String getSplashScreen() { return mSplashScreen; }
	public String getLogoImage() {return mLogoImage;}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		switch (parser.getEventType()) 
		{
		  case XmlPullParser.END_TAG:
		    if (isCurrentPath(TITLETEXT_PATH)) {
		    	mTitle = getText();
		    }
		    else if (isCurrentPath(SPLASHSCREENIMAGE_PATH)) {
		    	mSplashScreen = getText();
		    }
		    else if (isCurrentPath(NETWORKALERTMESG_PATH)) {
			    mNetworkAlertMessage = getText();
			}
		    else if (isCurrentPath(LOGOIMAGE_PATH)) {
			    mLogoImage = getText();
			}
		}
		// Other events and paths pass through untouched; the method always returns true.
		return true;
	}
	
}

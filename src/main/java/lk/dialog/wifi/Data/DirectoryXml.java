/*
 * Reads the id and version attributes from the NetworkDirectory root element of one directory file
 * and keeps the file name it was built with; Config uses these to validate the profile and to
 * build update URLs.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DirectoryXml extends XmlConfig {
    //
    // XML tag names
    //
    private final String NETWORKDIRECTORY = "NetworkDirectory";

    //
    // XML attribute names
    //
    private final String ID = "id";
    private final String VERSION = "version";

    //
    // XML paths
    //
    private final String[] NETWORKDIRECTORY_PATH = { NETWORKDIRECTORY };
        
    //
    // static definitions
    //
    public static final String FILENAME = "Engine.XML";        
        
    private String mId;
    private String mVersion;
    private String mFilename;

    /**
     * constructor
     */
    public DirectoryXml( final String filename ) {
        mFilename = filename;
    }
        
    public String getFileName() {
        return mFilename;
    }

    public String getId() {
        return mId;
    }
        
    public String getVersion() {
        return mVersion;
    }
        
    @Override 
    protected boolean processXml( XmlPullParser parser ) throws IOException, XmlPullParserException {
        boolean valid = true;
        
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            // determine which element we are
            if (isCurrentPath(NETWORKDIRECTORY_PATH)) {
                // getAttributeValue returns null for an absent attribute, which isValid then
                // reports as invalid.
                mId = parser.getAttributeValue(null, ID);
                mVersion = parser.getAttributeValue(null, VERSION);
                // This element is the only event that returns false; every other event returns
                // true.
                valid = false;
            }
            break;
        }
        return valid;
    }

    @Override
    public boolean isValid() {
        // All three must be present; the filename comes from the constructor, so a null one also
        // fails.
        return (mId != null) && (mVersion != null) && (mFilename != null);
    }
}

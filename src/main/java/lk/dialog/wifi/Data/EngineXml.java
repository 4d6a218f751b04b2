/*
 * Builds the engine configuration from pull-parser events, one processXml call per event, reading
 * attributes on start tags and element text on end tags at fixed element paths under Engine.
 * Connectivity UrlEntry elements become AmIOnEntry objects. Each NetworkDirectory Directory
 * element is gathered field by field into shared member fields, turned into an
 * IpassDirectoryRecord when its own end tag arrives, and the fields are then reset for the next
 * Directory. Once parsing is done, the getters expose the dialer ID URL, the hotspot finder URL,
 * the AmIOn entries and the directory records, and getDirInfo looks a record up by its directory
 * ID.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;
import java.util.ArrayList;

import lk.dialog.wifi.Util.AmIOnEntry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for dealing with the Engine.XML file
 */

public class EngineXml extends XmlConfig {


    public static final String FILENAME = "Engine.XML";

    private final String ENGINE = "Engine";
    private final String IPASSSERVERINTERFACE = "iPassServerInterface";
    private final String CONNECTIVITY = "Connectivity";
    private final String AMION = "AmIOn";
    private final String URLLIST = "UrlList";
    private final String URLENTRY = "UrlEntry";
    private final String RESPONSESUBSTRING = "ResponseSubstring";
    private final String URL = "URL";
    /**
     * Attribute name read on UrlEntry; it differs in case from the URL element name used in
     * DIALERIDURL_PATH.
     */
    private final String lcURL = "Url";
    private final String USERAGENT = "UserAgent";
    private final String NETWORKDIRECTORY = "NetworkDirectory";
    private final String DIALERIDSERVER = "DialerIdServer";
    private final String DIRECTORY = "Directory";
    private final String DIRECTORYFILENAME = "DirectoryFileName";
    private final String PLATFORMS = "Platforms";
    private final String ANDROID = "Android";
    private final String HOTSPOTFINDERURL = "HotspotFinderURL";
    private final String DIRECTORYID = "DirectoryID";
    private final String MEDIA = "Media";
    private final String ACCOUNT = "Account";
    private final String AUTHFORMAT = "AuthFormat";
    private final String ICON = "Icon";
    private final String USID = "USID";
    private final String ENABLED = "Enabled";
    private final String FORCEDAUTOCONNECT = "ForcedAutoConnect";


    /**
     * Each path lists element names from the root Engine down to the target element and is passed
     * to isCurrentPath to recognise where the parser is.
     */
    private final String[] DIALERIDURL_PATH =
            {ENGINE, IPASSSERVERINTERFACE, DIALERIDSERVER, URL};


    private final String[] DIRECTORYFILENAME_PATH=
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, DIRECTORYFILENAME};

    private final String[] URLENTRY_PATH=
            {ENGINE, CONNECTIVITY, AMION, URLLIST, URLENTRY};


    /**
     * Two locations are accepted for the hotspot finder URL, and both write the same field, so the
     * one later in the document wins; if neither is present, the default URL stays.
     */
    private final String[] HOTSPOTFINDERURL_V1_PATH=
            {ENGINE, PLATFORMS, ANDROID, HOTSPOTFINDERURL};

    private final String[] HOTSPOTFINDERURL_PATH=
            {ENGINE, HOTSPOTFINDERURL};

    private final String[] DIRECTORYID_PATH=
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, DIRECTORYID};

    private final String[] MEDIA_PATH=
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, MEDIA};

    private final String[] ACCOUNT_PATH=
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, ACCOUNT};

    private final String[] ICON_PATH=
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, ICON};

    private final String[] USID_PATH =
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, USID};

    private final String[] FORCED_AC_PATH=
            {ENGINE, NETWORKDIRECTORY, DIRECTORY, FORCEDAUTOCONNECT};

    /**
     * Matches the end of a whole Directory element, which is when the accumulated directory fields
     * are stored.
     */
    private final String[] DIRECTORY_PATH =
            {ENGINE, NETWORKDIRECTORY, DIRECTORY};

    // member fields
    private String mHotspotFinderUrl = "http://hotspotfinder.example/mobilehotspot/";
    /**
     * Filled in document order, one entry per UrlEntry start tag.
     */
    private ArrayList<AmIOnEntry> mAmIOnList = new ArrayList<AmIOnEntry>();
    private ArrayList<IpassDirectoryRecord> mDirList = new ArrayList<IpassDirectoryRecord>();
    /**
     * Scratch values for the Directory element being parsed; setDirInfo copies them into a record
     * and resetDirectoryFields restores the defaults, so values never carry over from one
     * Directory to the next.
     */
    private String mDirID;
    private String mDirFileName;
    private String mMedia;
    private String mAccount;
    private String mIcon;
    private String mDialerIdUrl;
    /**
     * True unless a USID Enabled attribute says otherwise; resetDirectoryFields restores this same
     * default.
     */
    private boolean mUsidEnabled = true;
    private String mAuthFormat;
    private boolean mForcedAutoConnect;

    public EngineXml() {
    }

    /**
     * Get the Dialer ID URL
     * @return The Dialer ID URL
     */
    public String getDialerIdUrl()
    {
        return mDialerIdUrl;
    }

    /**
     * Get the list of IPASS Directory
     */
    public ArrayList<IpassDirectoryRecord> getDirectoryList()
    {
        // Returns the internal list itself, so changes made by the caller affect this object.
        return mDirList;
    }

    /**
     * Get the indication for availability of forced auto connect
     * directory
     * @return True is availability of forced auto connect is available
     */
    public boolean hasForceAutoConnectDirectory() {
        // True as soon as any stored directory has forced auto-connect set; an empty list gives
        // false.
        for (IpassDirectoryRecord dir : mDirList) {
            if (dir.getForcedAutoConnect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the list of AmIOn entries
     * @return The list of AmIOn entries
     */
    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return mAmIOnList;
    }

    /**
     * Get the hotspot finder URL to use
     * @return The URL to download whitelist file from
     */
    public String getHotspotFinderUrl() {
        return mHotspotFinderUrl;
    }

    /**
     * Process XML event
     */
    @Override
    protected boolean processXml(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Never changed, so every event returns true.
        boolean processed = true;
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                // attribute values are read when the element starts
                if (isCurrentPath(URLENTRY_PATH)) {
                    // Missing attributes come back as null and are passed into AmIOnEntry as they
                    // are.
                    String url = parser.getAttributeValue(null, lcURL);
                    String rs = parser.getAttributeValue(null, RESPONSESUBSTRING);
                    String ua = parser.getAttributeValue(null, USERAGENT);
                    mAmIOnList.add(new AmIOnEntry(url, rs, ua));
                } else if(isCurrentPath(USID_PATH)) {
                    String val = parser.getAttributeValue(null, ENABLED);
                    // With no Enabled attribute the directory is enabled; otherwise "yes" in any
                    // case enables it, so "YES" gives true and "no" or "1" gives false.
                    mUsidEnabled =  val  == null ? true : val.toLowerCase().equals("yes");
                } else if(isCurrentPath(ACCOUNT_PATH)) {
                    // Account carries both an AuthFormat attribute, read here, and text, read at
                    // its end tag.
                    mAuthFormat = parser.getAttributeValue(null, AUTHFORMAT);
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(DIALERIDURL_PATH)) {
                    // Text-valued elements are read at the end tag, after their content has been
                    // seen.
                    mDialerIdUrl = getText();
                } else if (isCurrentPath(FORCED_AC_PATH)) {
                    // Only "yes", in any case, turns forced auto-connect on; any other text leaves
                    // it false.
                    mForcedAutoConnect = getText().toLowerCase().equals("yes");
                }else if (isCurrentPath(DIRECTORYID_PATH)) {
                    mDirID = getText();
                }else if (isCurrentPath(DIRECTORYFILENAME_PATH)) {
                    mDirFileName = getText();
                 }else if (isCurrentPath(MEDIA_PATH)) {
                    mMedia = getText();
                 }else if (isCurrentPath(ACCOUNT_PATH)) {
                    mAccount = getText();
                }else if (isCurrentPath(ICON_PATH)) {
                    mIcon = getText();
                 }
                else if (isCurrentPath(HOTSPOTFINDERURL_PATH)) {
                    // hotspotfinderurl element directly under Engine
                    mHotspotFinderUrl = getText();
                } else if (isCurrentPath(HOTSPOTFINDERURL_V1_PATH)) {
                    // hotspotfinderurl element under Platforms/Android
                    mHotspotFinderUrl = getText();
                } else if (isCurrentPath(DIRECTORY_PATH)) {
                    // The Directory end tag arrives after the end tags of all its children, so
                    // every field gathered above is complete here; the record is built, then the
                    // fields are reset before the next Directory begins.
                    setDirInfo(mDirID, mDirFileName, mMedia, mAccount, mIcon, mUsidEnabled, mAuthFormat, mForcedAutoConnect);
                    resetDirectoryFields();
                }
                break;

        }

        return processed;
    }

    /**
     * Restores the per-Directory defaults: strings to null, USID enabled to true and forced
     * auto-connect to false.
     */
    private void resetDirectoryFields() {
        mDirID = null;
        mDirFileName = null;
        mMedia = null;
        mAccount = null;
        mIcon = null;
        mUsidEnabled = true;
        mAuthFormat = null;
        mForcedAutoConnect = false;

    }

    private void setDirInfo(String dirId, String dirFileName,
            String media, String account,String icon,
            boolean usidEnabled, String authFormat, boolean forcedAutoConnect) {
        // Builds one record from the scratch values and appends it, so records keep document
        // order.
        IpassDirectoryRecord nwDirInstance = new IpassDirectoryRecord(dirId,
                dirFileName, media, account, icon, usidEnabled,
                authFormat, forcedAutoConnect);
        mDirList.add(nwDirInstance);
    }

    /**
     * Scans records in list order and returns the first whose directory ID equals dbdirID, or null
     * when none match, including when the list is empty. For example, with IDs "a" and "b", asking
     * for "b" returns the second record.
     */
    public IpassDirectoryRecord getDirInfo(String dbdirID) {
        IpassDirectoryRecord dirInstance =null;
        int size = mDirList.size();
        boolean isValid = false;
        for ( int i =0; i<size;++i ) {
            dirInstance =  mDirList.get(i);
            if ( dirInstance.getDirectoryId().equals(dbdirID)){
                isValid = true;
                break;
            }
        }
        // Without this reset, a failed search would return the last record examined.
        if ( !isValid) {
            dirInstance =  null;
        }
        return dirInstance;
    }
}

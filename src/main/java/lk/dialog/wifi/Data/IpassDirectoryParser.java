/*
 * Streams a directory XML file and inserts one network row per WifiEntryPoint element through
 * WifiNetworkHelper, all inside a single database transaction. processXML tracks the latest start
 * tag, end tag and text. collectRecData runs on every end tag and files the latest text under the
 * matching child element. At the WifiEntryPoint end tag it writes the gathered SSID, prefix,
 * suffix, auth method, security mode and key value, together with the directory ID set beforehand
 * by setDirectoryID.
 */
package lk.dialog.wifi.Data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IpassDirectoryParser {

    private static final String TAG = "OM.DirectoryParser";

    private final String WIFIENTRYPOINT = "WifiEntryPoint";
    private final String SECURITY = "Security";
    private final String KEYVALUE = "KeyValue";
    private final String PREFIX = "Prefix";
    private final String SUFFIX = "Suffix";
    private final String SSID = "ssid";
    private final String AUTH_METHOD = "AuthenticationMethod";

    private WifiNetworkHelper mWifiNetworkHelper;
    private Context mContext;
    private String mStartTag = null;
    private String mEndTag = null;
    private String mPrefix = null;
    private String mSuffix = null;
    private String mSSID = null;
    private String mKeyValue = null;
    private String mSecMode = null;
    private String mXMLValue = null;
    private String mAuthMethod = null;
    private IpassNwRecord mIPASSRecord;
    /**
     * Incremented at the start of each readXML call, so records from the first file read get
     * priority 1, those from the second get 2, and so on.
     */
    private int mPriority = 0;
    /**
     * Counts the rows inserted by the current readXML call; it is used only in the log line.
     */
    private int mRecCount = 0;
    private boolean mUpdate;

    private String mDirectoryId = null;

    public IpassDirectoryParser(Context context, WifiNetworkHelper dbHelper) {
        mWifiNetworkHelper = dbHelper;
        mContext = context;
    }

    public void setDirectoryID(String id) {
        mDirectoryId = id;
    }

    public void readXML(InputStream xmlData) {
        mPriority++;
        mRecCount = 0;

        // Wrap reads to writes using a transaction for batching speed gains
        mWifiNetworkHelper.beginTransaction();

        try {
            XmlPullParserFactory parserCreator = XmlPullParserFactory
                    .newInstance();
            XmlPullParser xmlParser = parserCreator.newPullParser();
            xmlParser.setInput(xmlData, null);
            // Handles the current event before advancing, so START_DOCUMENT is seen first and
            // END_DOCUMENT is never processed.
            while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                processXML(xmlParser);
                xmlParser.next();
            }

        } catch (Exception e) {
            // Parsing errors are only logged; control falls through, so the transaction is still
            // marked successful and ended on both paths.
            Log.d(TAG, "readXML exception: " + e.getMessage());
        }

        Log.d(TAG, String.format("loaded %d records", mRecCount));

        mWifiNetworkHelper.setTransactionSuccessful();
        mWifiNetworkHelper.endTransaction();
    }

    /*
     * processXML - Process XML. Processes the event that is identified by the
     * type. :param: parser - Xml parser.
     */

    private void processXML(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                mStartTag = parser.getName();
                // An element without text keeps it empty instead of taking the text before it.
                mXMLValue = "";
                if (mStartTag.equals(WIFIENTRYPOINT)) {
                    // Clears the previous entry's children so that a missing child is stored as
                    // null rather than inherited. The SSID is instead overwritten from the ssid
                    // attribute and becomes null if that attribute is absent.
                    mPrefix = null;
                    mSuffix = null;
                    mKeyValue = null;
                    mSecMode = null;
                    mAuthMethod = null;

                    int attributes = parser.getAttributeCount();
                    if (attributes >= 0)
                        mSSID = parser.getAttributeValue(null, SSID);

                }
                break;
            case XmlPullParser.END_TAG:
                mEndTag = parser.getName();
                collectRecData();
                break;
            case XmlPullParser.TEXT:
                // Whitespace between elements also arrives as TEXT and replaces the value; this
                // does not matter for a child holding only text, because its end tag follows its
                // text directly.
                mXMLValue = parser.getText();
                break;
        }
    }

    /* -------------------------------Internal Methods------------------------ */

    void collectRecData() {
        // Each end tag takes the most recent text. For example, <Prefix>abc</Prefix> sets mPrefix
        // to "abc", while <Prefix/> sets it to the empty string reset at the start tag.
        if (mEndTag != null && mXMLValue != null) {
            if (mEndTag.equals(PREFIX)) {
                mPrefix = mXMLValue;
            } else if (mEndTag.equals(SUFFIX)) {
                mSuffix = mXMLValue;
            } else if (mEndTag.equals(KEYVALUE)) {
                mKeyValue = mXMLValue;
            } else if (mEndTag.equals(SECURITY)) {
                mSecMode = mXMLValue;
            } else if (mEndTag.equals(AUTH_METHOD)) {
                mAuthMethod = mXMLValue;
            } else if (mEndTag.equals(WIFIENTRYPOINT)) {
                // The entry is written with whatever children were seen; any child not seen stays
                // null from the reset at its start tag.
                mWifiNetworkHelper.insert(mPriority, mSSID, mPrefix, mSuffix,
                        mAuthMethod, mSecMode, mKeyValue, mDirectoryId);
                mRecCount++;
            }
        }
    }
}

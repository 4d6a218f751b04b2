/*
 * Builds a lookup from Wi-Fi network name to display and connection rules by reacting to
 * pull-parser events from a policy XML document. The base class feeds processXml one event at a
 * time and supplies the current element path and element text. The fields mPolicy, mOperator,
 * mMethodName and mParameterName carry state between those calls. A Condition's Operator attribute
 * decides whether the NetworkName that closes next creates a CMPolicy, and Method and Parameter
 * elements later in the same Policy then set flags and strings on it. Callers read the result
 * through getCMPolicy once parsing is done.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMPolicyXml extends XmlConfig {
    //
    // XML tag names
    //
    private final String CMPOLICY     = "CMPolicy";
    private final String EVENT        = "Event";
    private final String POLICY       = "Policy";
    private final String CRITERIA     = "Criteria";
    private final String CONDITION    = "Condition";
    private final String OPERATOR     = "Operator";
    private final String NETWORK_NAME = "Network.Name";
    private final String ACTION_LIST  = "ActionList";
    private final String METHOD       = "Method";
    private final String NAME         = "Name";
    private final String PARAMETER    = "Parameter";

    //
    // XML paths
    //
    private final String[] POLICY_PATH = { CMPOLICY, POLICY };
    private final String[] EVENT_PATH = { CMPOLICY, POLICY, EVENT };
    private final String[] CONDITION_PATH = { CMPOLICY, POLICY, CRITERIA, CONDITION };
    private final String[] NETWORK_NAME_PATH = { CMPOLICY, POLICY, CRITERIA, CONDITION, NETWORK_NAME };
    private final String[] METHOD_PATH = { CMPOLICY, POLICY, ACTION_LIST, METHOD };
    private final String[] PARAMETER_PATH = { CMPOLICY, POLICY, ACTION_LIST, METHOD, PARAMETER };

    //
    // values
    //
    private final String SORT_TO_TOP           = "SortToTop";
    private final String DISABLE_OTHERS        = "DisableAllOtherConnections";
    private final String RENAME                = "Rename";
    private final String NETWORKNAME           = "NetworkName";
    private final String DISABLE_AUTO_CONNECT  = "DisableAutoConnect";
    private final String DO_NOT_SHOW           = "DoNotShow";
    private final String SHOW_AS_DISABLED      = "ShowAsDisabled";
    private final String IN_LIST               = "InList";
    private final String NETWORK_SCAN          = "NetworkScan";
    private final String ANNOTATE              = "Annotate";
    private final String ANNOTATION            = "Annotation";

    //
    // static definitions
    //
    public static final String FILENAME = "CMPolicy.XML";        

    //
    // member variables
    //
    private CMPolicy mPolicy = null;              // current policy
    private String mEvent = "";                   // current event
    private String mOperator = "";                // operator
    private String mMethodName = "";              // action
    private String mParameterName = "";           // parameter name
    
    /**
     * Keyed by the exact NetworkName text; a later policy for the same name replaces the earlier
     * one.
     */
    private HashMap<String, CMPolicy> mPolicies = new HashMap<String, CMPolicy>();

    /**
     * constructor
     */
    public CMPolicyXml() {
    }

    /**
     * process the CMPolicy.XML file
     */
    @Override 
    boolean processXml( XmlPullParser parser ) throws IOException, XmlPullParserException {
        // Every event returns true; nothing in this parser rejects the document.
        boolean valid = true;
        
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            // determine which element we are
            if (isCurrentPath(POLICY_PATH)) {
                // a Policy without an InList condition acts on no network
                mPolicy = null;
            } else if (isCurrentPath(CONDITION_PATH)) {
                // get operator
                mOperator = parser.getAttributeValue(null, OPERATOR);
            } else if (isCurrentPath(METHOD_PATH)) {
                // get method name
                if ( mPolicy != null ) {
                    // Kept in a field because the matching Parameter end tag, handled on a later
                    // call, needs to know which method it belongs to.
                    mMethodName = parser.getAttributeValue(null, NAME);
                    // Flags are only ever set to true here, so repeating a Method changes nothing
                    // and no flag is cleared during a parse.
                    if (mMethodName.equals(SORT_TO_TOP)) {
                        mPolicy.setSortToTop(true);
                    }
                    else if (mMethodName.equals(DO_NOT_SHOW)) {
                        mPolicy.setDoNotShow(true);
                    }
                    else if (mMethodName.equals(DISABLE_AUTO_CONNECT)) {
                        mPolicy.setDisableAutoConnect(true);
                    }
                    else if (mMethodName.equals(SHOW_AS_DISABLED)) {
                        mPolicy.setShowAsDisabled(true);
                    }
                    else if (mMethodName.equals(DISABLE_OTHERS)) {
                        mPolicy.setDisableOthers( true );
                    }
                }
            } else if (isCurrentPath(PARAMETER_PATH)) {
                // get parameter name
                mParameterName = parser.getAttributeValue(null, NAME);
            }
            break;
   
        case XmlPullParser.END_TAG:
            // determine which element we are
            if (isCurrentPath(EVENT_PATH)) {
                // event
                mEvent = getText();
            } else if (isCurrentPath(NETWORK_NAME_PATH)) {
                // only InList conditions create a policy
                if ( mOperator.equals(IN_LIST) ) {
                    // A new policy becomes the target of the following Methods and Parameters
                    // of its Policy element.
                    mPolicy = new CMPolicy(getText());
                    // If one condition lists several names, each gets its own policy, but only the
                    // last stays in mPolicy and receives the actions that follow.
                    mPolicies.put(mPolicy.mNetworkName, mPolicy);
                }
            } else if (isCurrentPath(PARAMETER_PATH) ) {
                // Only two method/parameter pairs carry text; e.g. Method Name "Rename" with
                // Parameter Name "NetworkName" and text Guest sets the renamed network to Guest,
                // and Annotate with Annotation sets the annotation.
                String arg = getText();
                if ( mPolicy != null ) {
                    if (mMethodName.equals(RENAME) && mParameterName.equals(NETWORKNAME)) {
                        mPolicy.setRenamedNetwork(arg);
                    }
                    else if (mMethodName.equals(ANNOTATE) && mParameterName.equals(ANNOTATION) ) {
                        mPolicy.setAnnotation( arg );
                    }
                }
            }
            break;
        default:
            break;
        }
        return valid;
    }

    /**
     * get the policy associated with a network
     * @param ssid a configured Wi-Fi SSID
     * @return the policy
     */
    CMPolicy getCMPolicy( final String ssid ) {
        // Returns null for an SSID that had no InList policy; matching is exact and
        // case-sensitive.
        return mPolicies.get(ssid);
    }

    /**
     * consolidate the policy data associated with an SSID
     */
    public class CMPolicy {
        /**
         * Being a non-static inner class, each CMPolicy holds a reference to the CMPolicyXml that
         * created it. The boolean rules default to false and the strings stay null until the
         * parser sets them.
         */
        private boolean mSortToTop       = false;
        private boolean mDisableAutoConnect = false;
        private boolean mDoNotShow       = false;
        private boolean mShowAsDisabled  = false;
        private boolean mDisableOthers;
        private String  mNetworkName;
        private String  mRenamedNetwork;
        private String  mAnnotation;

        /**
         * constructor
         * @param networkName the ssid of this policy
         */
        public CMPolicy( final String networkName ) {
            mNetworkName = networkName;
        }
        public String getNetworkName() { return mNetworkName; }
        public void setSortToTop( final boolean set ) { mSortToTop = set; }
        public boolean getSortToTop() { return mSortToTop; }
        public void setDisableAutoConnect( final boolean set ) { mDisableAutoConnect = set; }
        public boolean getDisableAutoConnect() { return mDisableAutoConnect; }
        public void setDoNotShow( final boolean set ) { mDoNotShow = set; }
        public boolean getDoNotShow() { return mDoNotShow; }
        public void setShowAsDisabled( final boolean set ) { mShowAsDisabled = set; }
        public boolean getShowAsDisabled() { return mShowAsDisabled; }
        public void setDisableOthers( final boolean set ) { mDisableOthers = set; }
        public boolean getDisableOthers() { return mDisableOthers; }
        public void setAnnotation( final String annotation ) {
            mAnnotation = annotation;
        }
        public String getAnnotation() {
            return mAnnotation;
        }
                
        public void setRenamedNetwork( final String renamed ) {
            mRenamedNetwork = renamed;
        }
        public String getRenamedNetwork() {
            return mRenamedNetwork;
        }
    }
        
}

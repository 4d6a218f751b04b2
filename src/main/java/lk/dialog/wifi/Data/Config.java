/*
 * Holds one parsed copy of the application's profile settings, read from a private app directory,
 * and answers settings queries by delegating to the per-file parser objects. Two static instances
 * exist: the live one loaded from Profile and an update one loaded from Profile_update.
 * swapInstances promotes the update copy and moves its directory into place, and uninitialize
 * drops both so the next get call reloads. loadConfig must run before any getter, since it creates
 * the parser objects the getters dereference; isValid reports whether every required file and each
 * directory file loaded.
 */
package lk.dialog.wifi.Data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import lk.dialog.wifi.Util.AmIOnEntry;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.iPassFile;

/**
 * The Configuration of the application
 *
 * There is 2 major categories of configurations.
 * 1. The configuration which can be changed per profile.
 * 2. The configuration which is individual to a directory.
 *
 * Every directory in the directories list has the same format.
 * As a result the same class is used to store the
 * configuration of every directory.
 *
 * The profile configuration and the directory configuration classes
 * have separate classes.
 */
public class Config
{

    private static final String TAG = "OM.Config";

    private static Config mInstance = null;

    /**
     * Instance of Config class used while updating profile
     */
    private static Config mUpdateInstance = null;
    /**
     * Overwritten on every getInstance call; swapInstances uses the context passed to it instead.
     */
    private static Context mContext;

    /**
     * handle for the update directory
     */
    static File mUpdateDirHndl = null;

    /**
     * handle of the profile directory
     */
    static File mProfileDirHndl = null;

    private EngineXml mEngineXml;
    private ProfileXml mProfileXml;
    private ServiceInterfaceXml mServiceInterfaceXml;
    private AccountsXml mAccountsXml;
    private UIConfigXml mUiconfigXml;
    private CMPolicyXml mCmPolicyXml;

    /**
     * path used to read the files (consists only of profile directory)
     */
    private String mConfigPath;
    /**
     * Filled by loadConfig in the order Engine.XML lists the directories; if an entry is invalid
     * the list keeps only those read before it.
     */
    private ArrayList<DirectoryXml> mDirectoryXmlList;

    /**
     * The path is used as a plain prefix for file names, so it must end with a separator, which
     * the instance factories ensure by appending '/'.
     */
    public void setConfigPath(String configPath) {
        mConfigPath = configPath;
    }

    /**
     * Flag which tells whether this profile has all the necessary information.
     */
    private boolean mValid;

    /**
     * Get the singleton instance of Config class
     *
     * @return The singleton instance of Config class
     */
    public static synchronized Config getInstance(Context context)
    {

        mContext = context;

        // Only the first call creates and loads the instance; later calls return it unchanged even
        // if loading failed, so callers check isValid.
        if (mInstance == null)
        {
            mInstance = new Config();

            if (mProfileDirHndl == null) {
                mProfileDirHndl = context.getDir("Profile", Context.MODE_PRIVATE);
            }

            // A directory D yields files read as D/Engine.XML, D/Profile.XML and so on.
            mInstance.mConfigPath = mProfileDirHndl.toString() + "/";
            mInstance.loadConfig();
        }

        return mInstance;
    }

    /**
     * Both are rebuilt and reloaded on their next get call; the directory handles are kept.
     */
    public static synchronized void uninitialize() {
        mInstance = null;
        mUpdateInstance = null;
    }

    /**
     * Loads from Profile_update the same way getInstance loads from Profile, so an updated profile
     * can be checked with isValid before it is promoted.
     */
    public static synchronized Config getUpdateInstance(Context context)
    {

        if (mUpdateInstance == null)
        {
            mUpdateInstance = new Config();
            if (mUpdateDirHndl == null) {
                mUpdateDirHndl = context.getDir("Profile_update", Context.MODE_PRIVATE);
            }

            mUpdateInstance.mConfigPath = mUpdateDirHndl.toString() + "/";
            mUpdateInstance.loadConfig();
        }

        return mUpdateInstance;
    }

    /**
     * The promoted object keeps the data already parsed from Profile_update but is repointed at
     * Profile, because after the rename that is where its files live.
     */
    public static synchronized void swapInstances(Context context) {

        try {
            mInstance = mUpdateInstance;
            mInstance.mConfigPath = mProfileDirHndl.toString() + "/";

            // now swap directories
            File tempProfileUpdateDir = context.getDir("Profile_update", Context.MODE_PRIVATE);
            iPassFile profileDir = new iPassFile(context.getDir("Profile", Context.MODE_PRIVATE).toString());

            // The old directory is removed first so the update directory can take its name; any
            // exception in these steps is only logged.
            profileDir.delete();
            tempProfileUpdateDir.renameTo(profileDir);

            // Cleared so a later getUpdateInstance builds a new object rather than handing back
            // the promoted one.
            mUpdateInstance = null;

        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }


    public void loadConfig()
    {
        // Starts false and is set true only at the very end, so any early return or exception
        // leaves the profile invalid.
        mValid = false;
        String xmlFile;

        // Fresh parser objects on each call, so a reload discards previously parsed values even
        // when reading then fails.
        mEngineXml = new EngineXml();
        mProfileXml = new ProfileXml();
        mServiceInterfaceXml = new ServiceInterfaceXml();
        mAccountsXml = new AccountsXml();
        mUiconfigXml = new UIConfigXml();
        mCmPolicyXml = new CMPolicyXml();
        mDirectoryXmlList = new ArrayList<DirectoryXml>();

        try
        {
            // Engine, Profile, ServiceInterface and Accounts are required: a missing or unreadable
            // one throws to the outer catch and skips everything after it.
            xmlFile = mConfigPath + "Engine.XML";
            FileInputStream in = new FileInputStream( xmlFile );
            mEngineXml.readXML( in );

            xmlFile = mConfigPath + "Profile.XML";
            in = new FileInputStream( xmlFile );
            mProfileXml.readXML( in );

            xmlFile = mConfigPath + "ServiceInterface.XML";
            in = new FileInputStream( xmlFile );
            mServiceInterfaceXml.readXML( in );

            xmlFile = mConfigPath + "Accounts.XML";
            in = new FileInputStream( xmlFile );
            mAccountsXml.readXML( in );
                        
            // 
            // CMPolicy.XML might not exist
            //
            try {
                // Has its own try block, so without this file the profile can still be valid and
                // getCMPolicy returns null for every SSID.
                xmlFile = mConfigPath + CMPolicyXml.FILENAME;
                in = new FileInputStream( xmlFile );
                mCmPolicyXml.readXML(in);
            } catch (Exception ex ) {
                Log.w(TAG, String.format("%s not included in profile", CMPolicyXml.FILENAME));
            }

            try {
                // Optional as well; when missing, the UI getters answer from a UIConfigXml that
                // read nothing.
                xmlFile = mConfigPath + "UIConfig.XML";
                in = new FileInputStream(xmlFile);
                mUiconfigXml.readXML(in);
            } catch (Exception ex) {
                Log.w(TAG, String.format("%s does not exist", "UIConfig.XML"));
            }

            // Engine.XML has to be read before this loop because it names the per-directory files
            // read here.
            ArrayList<IpassDirectoryRecord> directoryFileList = mEngineXml.getDirectoryList();
            Iterator<IpassDirectoryRecord> itr = directoryFileList.iterator();
            while (itr.hasNext()) {
                IpassDirectoryRecord dirInfo = itr.next();

                String dir = dirInfo.getDirFileName();
                DirectoryXml dirXml = new DirectoryXml(dir);
                xmlFile = mConfigPath + dirXml.getFileName();
                in = new FileInputStream(xmlFile);
                dirXml.readXML(in);

                // isValid needs id, version and filename, so a directory file lacking those
                // attributes on its root element fails the whole profile.
                if (dirXml.isValid()) {
                    mDirectoryXmlList.add(dirXml);
                }
                else {
                    Log.e(TAG, "Invalid directory entry " + dirXml.getFileName());
                    // Returns without setting mValid, so one bad directory invalidates the
                    // profile.
                    return;
                }
            }

            // if we get here then we have a valid profile
            mValid = true;
        }
        catch( Exception e )
        {
            Log.e( TAG, "failed to load XML configuration files: " + e.getMessage() );
        }
    }

    public boolean isValid()
    {
        return mValid;
    }

    public String getTitle()
    {
        return mUiconfigXml.getTitle();
    }

    public String getNetworkAlertMessage()
    {
        return mUiconfigXml.getNetworkAlertMessage();
    }

    public String getSqmConnectionUrl()
    {
        return mServiceInterfaceXml.getSqmConnectionUrl();
    }

    public String getSqmClientUrl()
    {
        return mServiceInterfaceXml.getSqmClientUrl();
    }

    public boolean isUsidEnabled(String dirId)
    {
        IpassDirectoryRecord rec = mEngineXml.getDirInfo(dirId);
        return (rec != null) ? rec.isUsidEnabled() : false;
    }

    /**
     * Falls back to the account-wide format when the directory is unknown or its own format is
     * null or empty; e.g. a record whose format is "" yields mAccountsXml.getAuthFormat().
     */
    public String getAuthFormat(String dirId)
    {
        IpassDirectoryRecord rec = mEngineXml.getDirInfo(dirId);
        return (rec != null && (rec.getAuthFormat() != null && rec.getAuthFormat().length() > 0))
                ? rec.getAuthFormat()
                : mAccountsXml.getAuthFormat();
    }

    public IpassDirectoryRecord getDirectoryRecord(String dirId)
    {
        return mEngineXml.getDirInfo(dirId);
    }

    public String getDialerIdUrl()
    {
        return mEngineXml.getDialerIdUrl();
    }

    public String getProfileID()
    {
        return mProfileXml.getProfileId();
    }

    public String getProfileVersion()
    {
        return mProfileXml.getVersion();
    }

    public String getCompanyID()
    {
        return mProfileXml.getAccountId();
    }

    public ArrayList<IpassDirectoryRecord> getDirectoryList()
    {
        return mEngineXml.getDirectoryList();
    }

    public ArrayList<DirectoryXml> getDirectoryXmlList()
    {
        return mDirectoryXmlList;
    }

    /**
     * Appends one phonebookid parameter per loaded directory; e.g. directories with id 12 version
     * 3 and id 40 version 1 add "&phonebookid=12.V3&phonebookid=40.V1" after the service URL.
     */
    public String getUpdateUrl(String clientID)
    {
        String directoryList = "";
        for (DirectoryXml dir : mDirectoryXmlList) {
            directoryList += ("&phonebookid=" + dir.getId() + ".V" + dir.getVersion());
        }
        return mServiceInterfaceXml.getUpdateUrl( clientID,
                                                  mProfileXml.getProfileId(),
                                                  mProfileXml.getVersion(),
                                                  mProfileXml.isTestProfile() ) + directoryList;
    }

    public boolean isTestProfile()
    {
        return mProfileXml.isTestProfile();
    }

    public String getCustomerAuthPrefix()
    {
        return mAccountsXml.getPrefix();
    }

    public String getSplashScreen()
    {
        return mUiconfigXml.getSplashScreen();
    }

    public String getiPassNetworkIcon()
    {
        return ("ipass.png");
    }

    /**
     * Same value as getTitle, both taken from the UI configuration.
     */
    public String getAppName()
    {
        return mUiconfigXml.getTitle();
    }

    public String getLogoImage()
    {
        return mUiconfigXml.getLogoImage();
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return mEngineXml.getAmIOnList();
    }

    public String getHotspotFinderUrl()
    {
        return mEngineXml.getHotspotFinderUrl();
    }
        
    public AccountsXml getAccounts() {
        return mAccountsXml;
    }
        
    public CMPolicyXml.CMPolicy getCMPolicy(final String ssid) {
        return mCmPolicyXml.getCMPolicy(ssid);
    }
        
    /**
     * Takes effect only while no accounts object is held; loadConfig always creates one.
     */
    public void setAccounts(AccountsXml acctXml) {

        if (mAccountsXml == null) {
            mAccountsXml = new AccountsXml();
            mAccountsXml = acctXml;
        }
    }

    public String getPlatformVersion() {
        return mProfileXml.getPlatformVersion();
    }

    public boolean hasForceAutoConnectDir() {
        return mEngineXml.hasForceAutoConnectDirectory();
    }
        
    @Override
    public String toString() {
        String s;
            
        // see if we have a valid config
        if (!mValid) {
            s = "### Config (not valid)\n";
        } 
        else {
            s =
                "### Config\n" +
                "getCompanyID=" + getCompanyID().toString() + "\n" +
                "getAmIOnList=" + getAmIOnList().toString() + "\n" +
                "getAppName=" + getAppName() + "\n" +
                "getCustomerAuthPrefix=" + getCustomerAuthPrefix() + "\n" +
                "getDialerIdUrl=" + getDialerIdUrl() + "\n" +
                "getHotspotFinderUrl=" + getHotspotFinderUrl() + "\n" +
                "getiPassNetworkIcon=" + getiPassNetworkIcon() + "\n" +
                "getSplashScreen=" + getSplashScreen() + "\n" +
                "getSqmClientUrl=" + getSqmClientUrl() + "\n" +
                "getSqmConnectionUrl=" + getSqmConnectionUrl() + "\n" +
                "getTitle=" + getTitle() + "\n" +
                "isTestProfie=" + ((isTestProfile()) ? "true" : "false") + "\n" +
                "isValid=" + ((isValid()) ? "true" : "false") + "\n";
        }

        return s;
    }

}

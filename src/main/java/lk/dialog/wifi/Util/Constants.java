/*
 * Holds app-wide constants: handler message codes with their arg1 values, intent extra keys,
 * request codes, activation states, storage names and paths, and three service URLs. The URLs are
 * the only state that changes: they start as built-in defaults, App replaces all three at once
 * through setTestEnvironment on non-production builds, and other code reads them through the
 * getters. getSdAppDirPath picks a folder under external storage that depends on the package name.
 */
package lk.dialog.wifi.Util;

import android.content.Context;
import android.os.Environment;

// provisioning status constants
public class Constants {

    // message to the view to show a status string
    public final static int HMSG_BOOTSTRAP_STATUS = 1;

    // message to the view to indicate bootstrap has completed
    // arg1: status code. 1 = completed, 0 = failed
    public final static int HMSG_BOOTSTRAP_COMPLETED = 2;

    // message arg1 values used for HMSG_BOOTSTRAP_COMPLETED
    public final static int HMSG_ARG1_ERROR = 0;
    /**
     * arg1 values overlap across message types, for example OK and TIMEOUT are both 1, so arg1
     * means something only together with the message code.
     */
    public final static int HMSG_ARG1_OK = 1;

    // message to the view to start/stop a browser
    public final static int HMSG_BROWSER_LOGON = 3;

    // message to the view to start the update process
    public final static int HMSG_UPDATE = 0;

    // message to clients to indicate a status update
    public final static int HMSG_CONNECTION_STATUS = 4;

    // message arg1 value used for HMSG_BROWSER_LOGON
    public final static int HMSG_ARG1_SHOW = 0;
    /**
     * SHOW and START are both 0, so a handler of HMSG_BROWSER_LOGON gets the same arg1 for either.
     */
    public final static int HMSG_ARG1_START = 0;
    public final static int HMSG_ARG1_STOP = 1;
    public final static int HMSG_ARG1_DISMISS = 2;

    // message arg1 value used for HMSG_BOOTSTRAP_STATUS
    public final static int HMSG_ARG1_TIMEOUT = 1;

    // the user agent string
    public static String USER_AGENT = "iPassConnect";

    /**
     * Extra keys start with the package name, the usual Android way to keep them apart from other
     * apps' extras.
     */
    public final static String EXTRA_AUTHORIZATION = "lk.dialog.wifi.AUTHORIZATION";

    public final static String EXTRA_SHOW_ACCOUNT_DIALOG = "lk.dialog.wifi.ACCOUNT_DIALOG";

    public final static String EXTRA_SUPPRESS_SPLASH = "lk.dialog.wifi.EXTRA_SUPPRESS_SPLASH";

    public final static String COOKIE_HEADER = "Set-Cookie";

    // notification launch extra
    public final static String EXTRA_NOTIFICATION_LAUNCH = "lk.dialog.wifi.NOTIFICATION_LAUNCH";

    public final static String EXTRA_PROFILE_ID = "lk.dialog.wifi.EXTRA_PROFILE_ID";

    public final static String EXTRA_DIRECTORY_ID = "lk.dialog.wifi.EXTRA_DIRECTORY_ID";

    public final static String EXTRA_STATUS = "lk.dialog.wifi.EXTRA_STATUS";

    public final static String EXTRA_HOTPSOT_FINDER_URL = "lk.dialog.wifi.EXTRA_HOTPSOT_FINDER_URL";

    public final static String INTENT_CLIENTID_RECEIVED = "lk.dialog.wifi.ClientIDReceived";

    /**
     * A result code of 100 is well above the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public final static int RESULT_TASK_COMPLETED = 100;


    public final static int RESP_ERROR = -10;

    // registration activity request code
    public final static int REQUEST_CODE_CLIENT_STATUS = 11;

    public final static int REQUEST_CODE_ACTIVATE_DEFAULT = 12;

    public final static int REQUEST_CODE_SPLASH_SHOWN = 15;

    public final static int NOT_ACTIVATED = 0;

    /**
     * Activation states form the rising sequence 0, 1, 2, each built from the one before.
     */
    public final static int ACTIVATED_DEFAULT = NOT_ACTIVATED + 1;

    public final static int ACTIVATED_COMPLETE = ACTIVATED_DEFAULT + 1;

    public final static int TYPE_IPASS = 0;
    public final static int TYPE_PERSONAL = 1;

    /**
     * A fixed two-character prefix, kept as a string.
     */
    public final static String USID_PREFIX = "0U";

    // default service URLs
    private final static String LOGIN_URL = "https://updater.example/moupdates/login?";
    private final static String UPDATE_REQUEST_URL = "https://updater.example/moupdates/rest/api/provider/102/mo/updateservice/update/?";
    private final static String PROFILE_FINDER_REQUEST_URL = "https://updater.example/moupdates/rest/api/provider/102/mo/updateservice/findprofile?";

    // login is completed by portal.  This is a url we submit to get the "hand off"
    private static String mLoginUrl = "https://updater.example/moupdates/login?";

    // The URL that a directory list can be retrieved via hotspot finder request
    private static String mUpdateUrl = "https://updater.example/moupdates/rest/api/provider/102/mo/updateservice/update/?";

    // The URL that a directory list can be retrieved via profile request
    private static String mProfileFinderUrl = "https://updater.example/moupdates/rest/api/provider/102/mo/updateservice/findprofile?";

    // priority for start up, APK/GUI has been woken
    public final static int PRIORITY_WAKE_TEST = 1;

    // priority for start up, time to make a connection
    public final static int PRIORITY_INTERNET_TEST = PRIORITY_WAKE_TEST + 1;

    // Constants with storage path info

    public final static String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    /**
     * These paths are fixed once, when the class loads, from the external storage directory at
     * that moment; SDCARD_DIR ends in "/", so names append directly.
     */
    public final static String RES_DIR = SDCARD_DIR + "res/";
    public final static String RAW_DIR = RES_DIR + "raw/";
    /**
     * Starts empty and keeps its last value between calls to getSdAppDirPath.
     */
    private static String mSdAppDirPath = "";

    /**
     * Compares the lower-cased package name with two fixed names; any other package leaves
     * mSdAppDirPath as it was, which is "" unless an earlier call set it, so "lk.dialog.wifi"
     * returns "".
     */
    public static String getSdAppDirPath(Context context) {
        // Return SD Card App directory path based on package name
        String packageName = context.getPackageName();
        if (packageName.toLowerCase().equals("com.ipass.openmobile")) {
            mSdAppDirPath = SDCARD_DIR + "iPass/";
        } else if (packageName.toLowerCase().equals("de.telekom.wifimobilize")) {
            mSdAppDirPath = SDCARD_DIR + "wifiMobilize/";
        }

        return mSdAppDirPath;
    }

    /**
     * Bare file names with no folder; the caller supplies the directory.
     */
    public final static String HISTORY_FILE = "history.bin";
    public final static String DIRECTORY_FILE = "directory.bin";

    // top level folder for updating profile files
    public final static String OM_DIR = SDCARD_DIR + "OM/";
    // top level folder for importing profile files
    public final static String IMPORT_DIR = OM_DIR + "Import/";
    // folder for storing existing profile data
    public final static String MEM_OM_DIR = "OM";
    /**
     * The MEM_ names are bare folder names, unlike OM_DIR and IMPORT_DIR, which are full paths
     * under SDCARD_DIR.
     */
    public final static String MEM_PROFILE_DIR = "Profile";
    // folder for download new profile data
    public final static String MEM_DOWNLOAD_DIR = "download";
    // folder for recoveing out-written update files
    public final static String MEM_PROFILE_UPDATE_DIR = "Profile_update";
    // folder for storing log files
    public final static String MEM_LOG_DIR = "LOG";
    // folder for SQM logs files
    public final static String MEM_SQM_DIR = "SQM";

    // file for storing logs
    public final static String MEM_EASYWIFI_LOG = "easywifi.txt";
    public final static String MEM_EASYWIFI_LOG_BAK = "easywifi_bak.txt";
    public final static String MEM_OM_PROFILE_ZIP = "Open_Mobile_Profile.zip";
    /**
     * OM_LOG_ZIP is this same file name placed at the root of external storage.
     */
    public final static String MEM_OM_LOG_ZIP = "OM.zip";
    public final static String OM_LOG_ZIP = SDCARD_DIR + MEM_OM_LOG_ZIP;

    // this are for debug logs
    public final static String STACK_TRACE_FILE_1 = OM_DIR + "stacktrace_1.txt";
    /**
     * Stack trace files live under OM_DIR, next to the import folder.
     */
    public final static String STACK_TRACE_FILE_2 = OM_DIR + "stacktrace_2.txt";

    /**
     * Replaces all three URLs at once with whatever is passed, with no check on the values; App
     * calls it only after parsing TestProfile.xml.
     */
    public static void setTestEnvironment(String loginUrl, String updateUrl, String profileFinderUrl) {
        mLoginUrl = loginUrl;
        mUpdateUrl = updateUrl;
        mProfileFinderUrl = profileFinderUrl;
    }

    /**
     * Each getter returns the current value: the built-in default until setTestEnvironment runs,
     * and the test value after it.
     */
    public static String getProfileFinderURL() {
        return mProfileFinderUrl;
    }

    public static String getLoginURL() {
        return mLoginUrl;
    }

    public static String getUpdateURL() {
        return mUpdateUrl;
    }
}

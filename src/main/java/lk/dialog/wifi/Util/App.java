/*
 * Application subclass that sets up process-wide state at startup: optional crash reporting, the
 * file log and its level, a chained default uncaught-exception handler, and the notification
 * manager. Work that belongs only to the main process runs there alone, found by matching this
 * package's process name and our own pid: it creates the provisioning and connection singletons,
 * runs data migration and, on non-production builds, reads TestProfile.xml to replace the service
 * URLs held in Constants. parseTestURLs keeps the stack of open elements in mElementPath, and
 * isCurrentPath compares that stack with fixed two-element paths to pick out URL text. The class
 * also holds GUI and splash flags for other components and offers version lookups.
 */
package lk.dialog.wifi.Util;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassDirectoryRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Wlan.ConnectionMgr;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.GoogleFormSender;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * onCreate builds the report sender with a key read from string resources; logcatArguments limit
 * the attached logcat output to the last 200 lines in long format, showing tag OM at verbose and
 * silencing every other tag.
 */
@ReportsCrashes(formKey = "actual key value is set from resource file",
        logcatArguments = {"-t", "200", "-v", "long", "OM:V", "*:S"}
        )

public class App extends Application {

    private static final String TAG = "OM.App";
    private NotificationManager mNm;
    private boolean mGuiDisplayed = false;
    private boolean mSplashDisplayed = false;
    // closeNotification cancels by this id, so any notification posted under it is removed by that
    // one call.
    private final int WIFI_NOTIFICATION_ID = 0;    // use the same id for all notifications from WiFi

    private String mTestLoginURL;
    private String mTestUpdateURL;
    private String mTestProfileFinderURL;
    // Built on SDCARD_DIR, so the file sits at the root of external storage.
    private final String TEST_XML_PATH = Constants.SDCARD_DIR + "TestProfile.xml";
    // Each path must equal the whole stack of open elements, so a text event inside
    // ServiceInterface then LoginURL, with ServiceInterface as the document root, is what matches.
    private final String[] LOGIN_URL_PATH = {"ServiceInterface", "LoginURL"};
    private final String[] UPDATE_URL_PATH = {"ServiceInterface", "UpdateURL"};
    private final String[] PROFILEFINDER_URL_PATH = {"ServiceInterface", "ProfileFinderURL"};
    // Names of the elements open during parseTestURLs: a start tag pushes its name and an end tag
    // pops the last one.
    private ArrayList<String> mElementPath = new ArrayList<String>();

    public App() {
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate");
    }

    @Override
    public void onCreate() {

        // Computed first because Log.createInstance and the main-process branch below both depend
        // on it.
        boolean isMain = isMainProcess();

        // Crash reporting is set up before super.onCreate and the logger when the resource flag
        // enables it; production builds send to the prod form key and all others to the dev key.
        if (getResources().getBoolean(R.bool.acra_enabled))
        {
            ACRA.init(this);
            String acraKey;
            if (getResources().getBoolean(R.bool.production_build))
            {
                acraKey = getString(R.string.acra_formkey_prod);
            }
            else
            {
                // logs it to the dev app.
                acraKey = getString(R.string.acra_formkey_dev);
            }
            ErrorReporter.getInstance().setReportSender(new GoogleFormSender(acraKey));
        }

        super.onCreate();

        Context context = getApplicationContext();

        // create a log instance for the file log
        Log.createInstance(context, isMain);

        Log.i(TAG, ">>> onCreate entry: " + super.toString());

        // redirect all unhandled exceptions to our handler, chaining the previous one
        Thread.setDefaultUncaughtExceptionHandler(new iPassExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

        // set the log level
        Log.setLogLevel(UserPref.getInstance(context).getLogLevel());

        // log the debug mode
        if (UserPref.getInstance(context).isDebugging())
        {
            Log.i(TAG, "debug mode=ON");
        }
        else
        {
            Log.i(TAG, "debug mode=OFF");
        }

        Log.i(TAG, String.format("isMainProcess=%s", isMain));

        // Secondary processes of the app skip singleton creation, migration and test URL loading.
        if (isMain)
        {
            Log.i(TAG, UserPref.getInstance(context).toString());

            initializeMainProcess();
        }

        // Get a handle to the NotificationManager system service
        mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        
        // log the application info
        logAppInfo();

        Log.d(TAG, "<<< onCreate exit");
    }

    private void handleDataMigration() {
        DataMigration.getInstance(getApplicationContext()).handleDataMigration();
    }

    // Scans the running processes for an entry whose name equals the package name and whose pid is
    // ours; a process named with a suffix, such as "lk.dialog.wifi:remote", fails the name test
    // and gives false.
    private boolean isMainProcess()
    {
        ActivityManager actmgr = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = actmgr.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info:appList)
        {
            if (info.processName.equals("lk.dialog.wifi") && info.pid == android.os.Process.myPid())
            {
                return true;
            }
        }

        return false;
    }

    // The provisioning and connection singletons are created before data migration runs, and the
    // test URL override comes last.
    private void initializeMainProcess()
    {

        Context context = getApplicationContext();

        ProvisionManager.getInstance(context);
        ConnectionMgr.getInstance(context);

        handleDataMigration();


        // TestProfile.xml lies in shared storage, where any app can write it: a production build
        // keeps its own links
        if (getResources().getBoolean(R.bool.production_build))
            return;

        // looks for a TestProfile.xml and uses those links for the test environment
        try (InputStream inputStream = new FileInputStream(TEST_XML_PATH))
        {
            parseTestURLs(inputStream);
            Constants.setTestEnvironment(mTestLoginURL, mTestUpdateURL, mTestProfileFinderURL);
        }
        catch (Exception ex)
        {
            // A missing TestProfile.xml surfaces here as FileNotFoundException, and
            // setTestEnvironment is never reached, so Constants keeps its default URLs.
            ex.printStackTrace();
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }



    // Logs the version name with the internal version resource and profile id, then one line per
    // directory record giving its id and file name.
    private void logAppInfo() {

        Log.i(TAG, "OM started " +
                "Version: " + getProductVersion(getApplicationContext()) + " [" + getString(R.string.ipass_internal_version_number) + "]; " +
                "Profile: " + Config.getInstance(getApplicationContext()).getProfileID());

        for (IpassDirectoryRecord dirInfo : Config.getInstance(getApplicationContext()).getDirectoryList()) {
            String dirFile = dirInfo.getDirFileName();
            String dirID = dirInfo.getDirectoryId();
            Log.i(TAG, " Directory ID: " + dirID + " Directory File Name" + dirFile);

        }

    }

    public void closeNotification() {
        mNm.cancel(WIFI_NOTIFICATION_ID);
    }


    // While the GUI is visible the WiFi notification is cancelled and the flag is set for
    // isGuiDisplayed.
    public void onShowGui() {
        mGuiDisplayed = true;
        closeNotification();
    }

    public void onCloseGui() {
        mGuiDisplayed = false;
    }

    public boolean isGuiDisplayed() {
        return mGuiDisplayed;
    }

    public boolean splashDisplayed() {
        return mSplashDisplayed;
    }

    public void setSplashDisplayed(boolean displayed) {
        mSplashDisplayed = displayed;
    }

    // Returns the package versionName, or "unknown" when the package lookup throws
    // NameNotFoundException.
    public static String getProductVersion(Context context) {
        String productVersion = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            productVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return productVersion;
    }

    // Returns the package versionCode; any exception is logged and leaves the result at 0.
    public int getVersionCode() {
        int v = 0;

        Context context = getApplicationContext();
        try {
            v = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }

        Log.d(TAG, "Application Data Version:" + v);
        return v;
    }
    // parses the test profile xml to obtain test login, update and profile finder URLs
    // errors are only logged
    private void parseTestURLs(InputStream xmlData) {
        // Parser errors are caught here, so a malformed file leaves whatever fields were already
        // assigned before the error.
        try {
            XmlPullParserFactory creator = XmlPullParserFactory.newInstance();
            XmlPullParser parser = creator.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(xmlData, null);


            // Example: for <ServiceInterface><LoginURL>x</LoginURL></ServiceInterface> the stack
            // grows to [ServiceInterface, LoginURL], the text "x" matches LOGIN_URL_PATH and goes
            // to mTestLoginURL, and the two end tags pop the stack back to empty.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    mElementPath.add(parser.getName());
                }
                else if (parser.getEventType() == XmlPullParser.TEXT) {
                    if (isCurrentPath(LOGIN_URL_PATH))
                        mTestLoginURL = parser.getText();
                    else if (isCurrentPath(UPDATE_URL_PATH))
                        mTestUpdateURL = parser.getText();
                    else if (isCurrentPath(PROFILEFINDER_URL_PATH))
                        mTestProfileFinderURL = parser.getText();
                }
                else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    // Each end tag in well-formed XML has a matching start tag, so the stack pops
                    // the name that tag pushed.
                    mElementPath.remove(mElementPath.size() - 1);
                }

                // nextToken also reports comments, whitespace and entity references, which fall
                // through the branches above untouched.
                parser.nextToken();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }

    // Matching needs the same depth as well as the same names, so a ServiceInterface nested under
    // some other root element gives depth 3 and never matches.
    private boolean isCurrentPath(String[] path) {
        if (path.length != mElementPath.size())
            return false;

        for (int i = 0; i < path.length; ++i) {
            if (!mElementPath.get(i).equals(path[i]))
                return false;
        }
        return true;
    }
}; // App

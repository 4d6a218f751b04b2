package lk.dialog.wifi.Util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Update.ProvisionUtil;

/**
 * Handle data migration and file move tasks when the base version of the client is changed
 */
public class DataMigration {
    private static final String TAG = "OM.DataMigration";
    private static DataMigration sInstance;
    private Context mContext;
    private boolean mLoadingBundle;
    /**
     * Names of the two local database files, checked only to detect an older client that never
     * stored a base version.
     */
    private static final String WIFI_A = "wifi_a.db"; // local database file names
    private static final String WIFI_B = "wifi_b.db";

    /**
     * Base version 0 means none was stored and none could be inferred, which handleDataMigration
     * treats as a fresh install.
     */
    private final int BASE_VERSION_NOT_EXISTS = 0;
    private final int BASE_VERSION_ONE = 1;
    private final int BASE_VERSION_TWO = 2;
    private final int BASE_VERSION_THREE = 3;

    /**
     * Change BASE_VERSION_CURRENT when data migration is required
     */
    private final int BASE_VERSION_CURRENT = BASE_VERSION_THREE;

    /**
     * Single shared instance. The context from the first call is kept, and contexts passed later
     * are ignored.
     */
    public static synchronized DataMigration getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataMigration(context);
        }
        return sInstance;
    }

    private DataMigration(Context context) {
        mContext = context;
    }

    /**
     * Check if a bundle load has been started.
     *
     * @return true if a bundle load has been started, false otherwise.
     */
    public boolean isLoadingBundle() {
        // Becomes true when loadBundle starts a background load. This class never sets it back to
        // false.
        return mLoadingBundle;
    }

    /**
     * Check if a data migration is required. If so proceed with the migration
     *
     */
    public void handleDataMigration() {
        ApplicationPrefs ap = ApplicationPrefs.getInstance(mContext);
        // 0 means fresh install, above BASE_VERSION_CURRENT means downgrade, below means upgrade.
        int clientBaseVersion = getClientBaseVersion();
        boolean isBundlePresent = ProvisionUtil.isNonEmptyProfilePresent(mContext);
        boolean isProfileBundle = isBundlePresent && !ap.isDefaultBundle();
        boolean isDefaultBundle = isBundlePresent && ap.isDefaultBundle();
        boolean sendProvisionComplete = false;

        // Must run before the branches below: it may swap the DB instances, and the record counts
        // it reads decide whether an older client counts as activated.
        int activatedState = getAppActivatedState();
        Log.i(TAG, String.format("handleDataMigration: isProfileBundle=%s isDefaultBundle=%s clientBaseVersion=%d",
                isProfileBundle, isDefaultBundle, clientBaseVersion));

        if (clientBaseVersion == BASE_VERSION_CURRENT) {
            // Passes the stored activated state, not the value inferred above.
            sendProvisionComplete = handleAlreadyMigrated(ap.getAppActivatedState(), isProfileBundle);
        } else {
            if (clientBaseVersion == BASE_VERSION_NOT_EXISTS) {
                sendProvisionComplete = handleFreshInstall(isProfileBundle);
            } else if (clientBaseVersion > BASE_VERSION_CURRENT) {
                sendProvisionComplete = handleDowngrade(isProfileBundle);
            } else if (clientBaseVersion < BASE_VERSION_CURRENT) {
                sendProvisionComplete =
                        handleUpgrade(clientBaseVersion, activatedState, isProfileBundle, isDefaultBundle);
            }
        }

        // Any version change, including a fresh install or a downgrade, clears the sd card app
        // directory and stores BASE_VERSION_CURRENT, so the next start takes the already-migrated
        // path.
        if (clientBaseVersion != BASE_VERSION_CURRENT) {
            cleanSdcard();
            /* Mandatory process to be done after finishing data migration */
            ap.setClientBaseVersion(BASE_VERSION_CURRENT);
        }

        /* data migration is done, so send PROVISION_COMPLETED */
        if (sendProvisionComplete) {
            Log.i(TAG, "sending PROVISION_COMPLETED");
            ProvisionManager.getInstance(mContext).sendProvisionIntent(
                    ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                    ProvisionManager.ProvisionResult.SUCCESS);
            // Persists the state from getAppActivatedState, so an older client found activated by
            // its records is now recorded as activated.
            ap.setActivatedState(activatedState);
        }
    }

    private boolean handleAlreadyMigrated(int activatedState, boolean isProfileBundle){
        boolean sendProvisionComplete = false;
        Log.i(TAG, "handleAlreadyMigrated");
        if (isProfileBundle) {
            loadBundle();
        } else {
            // Without a profile bundle, an already activated client only needs PROVISION_COMPLETED
            // sent again.
            if (activatedState != ApplicationPrefs.ACTIVATED_NONE)
                sendProvisionComplete = true;
        }
        return sendProvisionComplete;
    }

    private boolean handleFreshInstall(boolean isProfileBundle) {
        Log.i(TAG, "handleFreshInstall");
        cleanPreferences();
        if (isProfileBundle) {
         loadBundle();
        }
        // Never sends PROVISION_COMPLETED. A profile bundle, if present, is loaded in the
        // background instead.
        return false;
    }

    private boolean handleDowngrade(boolean isProfileBundle) {
        Log.i(TAG, "handleDowngrade");
        // A downgrade is treated like a fresh install, so all stored preferences are cleared.
        return handleFreshInstall(isProfileBundle);
    }

    private boolean handleUpgrade(int clientBaseVersion, int activatedState, boolean isProfileBundle, boolean
            isDefaultBundle) {
        // Stays true when the activated state matches none of the three known values.
        boolean sendProvisionComplete = true;
        Log.i(TAG, "handleUpgrade: getAppActivatedState=" + ApplicationPrefs.getAppActivatedStateString
                (activatedState));
        // Logs are copied from the sd card for base version 1 or lower, whatever the activation
        // state.
        if ( clientBaseVersion <= BASE_VERSION_ONE ) {
            Log.i(TAG, "copying logs to internal storage");
            copySdToInternal("LOG");
        }

        if ( activatedState == ApplicationPrefs.ACTIVATED_NONE ) {
            sendProvisionComplete  = upgradeFromNoActivation(isProfileBundle);
        } else if (activatedState == ApplicationPrefs.ACTIVATED_COMPLETE) {
            sendProvisionComplete = upgradeFromActivatedComplete(clientBaseVersion, isProfileBundle);
        } else if (activatedState == ApplicationPrefs.ACTIVATED_DEFAULT){
            sendProvisionComplete = upgradeFromActivatedDefault(isProfileBundle, isDefaultBundle);
        }
        return sendProvisionComplete;
    }

    /**
     * Returns the stored activated state. If none is stored, returns ACTIVATED_COMPLETE when the
     * client reports itself activated or the current DB has records. Preferences are not written
     * here.
     */
    private int getAppActivatedState() {
        ApplicationPrefs ap = ApplicationPrefs.getInstance(mContext);
        int activationState = ap.getAppActivatedState();
        if (activationState == ApplicationPrefs.ACTIVATED_NONE) {

            recoverDbSelector();

            /* Activation may have happened with an older client that did not record the activated state.
             * The DB selector instances are recovered first so the checks below see the right data.
             */
            if (ap.isClientActivated()) { // Check for a default bundled client
                Log.i(TAG,"isClientActivated()=true");
                activationState = ApplicationPrefs.ACTIVATED_COMPLETE;
            } else {
                int recCnt = WifiNetworkHelper.getInstance(mContext).getRecordCount();
                Log.i(TAG, String.format("recCnt=%d", recCnt));
                if (recCnt > 0) { // Check if the DB has records or not (downloaded profile)
                    Log.i(TAG, "non-empty db, setting to ACTIVATED_COMPLETE");
                    activationState = ApplicationPrefs.ACTIVATED_COMPLETE;
                }
            }
        }
        return activationState;
    }

    /** Older clients could switch the DB selector from instance A to B without recording it in the
     * preferences. If the current instance is empty but the update instance has records, the instances
     * are swapped before anything else is done.
     */
    private void recoverDbSelector() {
        int recCnt = WifiNetworkHelper.getInstance(mContext).getRecordCount();
        int updateRecCnt = WifiNetworkHelper.getUpdateInstance(mContext).getRecordCount();

        Log.i(TAG, String.format("recCnt=%d updateRecCnt=%d", recCnt, updateRecCnt));

        // Swaps only when the current instance is empty. If both have records, nothing changes.
        if (recCnt == 0 && updateRecCnt > 0) {
            /* We will swap the two Instances so that the current instance would have a higher value */
            Log.i(TAG, "swapInstances to patch lost preferences issue from pre " +
                    "2.2 clients");
            WifiNetworkHelper.swapInstances(mContext);
        }
    }

    private boolean upgradeFromNoActivation(boolean isProfileBundle){
        boolean sendProvisionComplete = false;

        Log.i(TAG, "upgradeFromNoActivation");
        cleanPreferences();
        if (isProfileBundle) {
            loadBundle();
        }
        return sendProvisionComplete;
    }

    /**
     * For base version 1 or lower, the profile is copied from the sd card, and an update starts
     * only if the loaded config is valid. If it is not valid, PROVISION_COMPLETED is still sent.
     */
    private boolean upgradeFromActivatedComplete(int clientBaseVersion,
            boolean isProfileBundle){
        boolean sendProvisionComplete = true;
        Log.i(TAG, "upgradeFromActivatedComplete");
        if (isProfileBundle) {
            loadBundle();
            sendProvisionComplete = false;
        } else if ( clientBaseVersion <= BASE_VERSION_ONE
                && copyProfileToInternalStorage()) {
            /* mark as activated and start an update with the migrated profile */
            ApplicationPrefs.getInstance(mContext).setActivatedState(ApplicationPrefs.ACTIVATED_COMPLETE);
            ProvisionManager.getInstance(mContext).doUpdate();
        }
        return sendProvisionComplete;
    }

    private boolean upgradeFromActivatedDefault(boolean isProfileBundle,
            boolean isDefaultBundle){
        boolean sendProvisionComplete = true;
        Log.i(TAG, "upgradeFromActivatedDefault");

        // With either kind of bundle present, the bundle is loaded and PROVISION_COMPLETED is not
        // sent from here.
        if (!isProfileBundle && !isDefaultBundle) {
            sendProvisionComplete = true;
        } else {
            loadBundle();
            sendProvisionComplete = false;
        }
        return sendProvisionComplete;
    }

    private void loadBundle() {
        /* load the bundle on a background thread */
        mLoadingBundle = true;
        // The load runs on its own thread, so handleDataMigration returns before it finishes.
        // isLoadingBundle only tells that one was started.
        Thread processBundle = new Thread(new Runnable() {
            @Override
            public void run() {
                ProvisionManager.getInstance(mContext).loadFromBundle();
            }
        });

        processBundle.start();
    }

    /**
     * Clean previous preference data
     */
    private void cleanPreferences() {
        Log.i(TAG, "cleanPreferences");
        ApplicationPrefs.getInstance(mContext).clearPrefs();
        UserPref.getInstance(mContext).clearPrefs();
    }

    private void cleanSdcard() {
        String appDirPath = Constants.getSdAppDirPath(mContext);
        Log.i(TAG, "cleanSdcard: " + appDirPath);

        // A failed delete or an exception is only logged. Migration goes on and the base version
        // is still stored.
        try {
            iPassFile sdiPassDir = new iPassFile(appDirPath);
            if (sdiPassDir.delete() == false) {
                Log.d(TAG, "Failed to clean up");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }

    /**
     * copy all of the profile from the sdcard to internal storage
     *
     * @return true if the copied configuration is valid, false otherwise
     *
     */
    private boolean copyProfileToInternalStorage()

    {
        Log.i(TAG, "copying profile to internal storage");
        boolean bMigrate = false;

        // from sd card Profile/, SQM/ and LOG/ directories
        copySdToInternal("Profile");
        copySdToInternal("SQM");
        copySdToInternal("LOG");

        Config.getInstance(mContext).loadConfig();
        // copySdToInternal only logs a missing directory, so the validity of the loaded config is
        // the only success check.
        bMigrate = Config.getInstance(mContext).isValid();
        Log.i(TAG, "copyProfileToInternalStorage: " + bMigrate);

        return bMigrate;
    }

    /**
     * Copy a directory from the sdcard to internal storage
     *
     * @param dir
     *            the directory
     *
     */
    private void copySdToInternal(String dir) {
        try {
            iPassFile destDir = new iPassFile(mContext.getDir(dir, Context.MODE_PRIVATE).toString());

            // The string from getSdAppDirPath is joined with "OM/" and the directory name, with no
            // separator added.
            iPassFile srcDir = new iPassFile(Constants.getSdAppDirPath(mContext) + "OM/" + dir);

            destDir.copyDir(srcDir);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, String.format("Failed to migrate %s directory: %s", dir, ex.getMessage()));
        } catch (Exception ex) {
            Log.e(TAG, String.format("Failed to migrate %s directory: %s", dir, ex.getMessage()));
        }
    }

    /**
     * True if either database file exists. A null context gives false.
     */
    private static boolean isDatabasePresent (Context context) {
        boolean result = false;
            if ( context == null)
                Log.e(TAG, "No valid context");
            else {
                // The path is built by hand from the package name under /data/data.
                String wifi_a = "/data/data/" + context.getPackageName() + "/databases/" + WIFI_A;
                String wifi_b = "/data/data/" + context.getPackageName() + "/databases/" + WIFI_B;

                File file_a = new File(wifi_a);
                File file_b = new File(wifi_b);

                Log.d(TAG,
                        String.format("existance: wifi_a.db=%s wifi_b.db=%s", file_a.exists(), file_b.exists()));

                if (file_a.exists() || file_b.exists())
                    result = true;
            }
        return result;
    }
    private int getClientBaseVersion () {
        ApplicationPrefs ap = ApplicationPrefs.getInstance(mContext);
        int clientBaseVersion = ap.getClientBaseVersion();
        // No stored base version: a stored data version code means base 2. Otherwise a database
        // file on disk means base 1. With neither, it stays 0 and counts as a fresh install.
        if (clientBaseVersion == BASE_VERSION_NOT_EXISTS) {
            if ( ap.getAppDataVersionCode() != 0 ) {
                clientBaseVersion = BASE_VERSION_TWO;
            } else if (isDatabasePresent(mContext)) {
                clientBaseVersion = BASE_VERSION_ONE;
           }
        }
        return clientBaseVersion;
    }
}

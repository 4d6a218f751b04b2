/*
 * Runs provisioning and periodic profile updates as a single shared instance. A public call
 * (doProvision, doUpdate, doUpdateImmediate), a connectivity or screen-on broadcast, or the
 * five-minute handler poll sends a login POST or a profile-finder GET through HttpClientManager.
 * httpInterfaceCallback then steps through the operation states REQUEST_AUTHORIZED and
 * JOB_REQUEST_SUCESS until the job response lists resources, which a background thread downloads
 * into the Profile_update directory. onDownloadStatusNotify validates and applies that profile and
 * posts a config/DB swap, and optionally a process restart, to ProvisionHandler. The internal
 * state machine, the expected next operation and the last result are shared by all paths and
 * mostly read and written under this object's monitor, and each outcome is announced by a local
 * broadcast.
 */
package lk.dialog.wifi.Update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.BitmapCache;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwListStore;
import lk.dialog.wifi.Data.ProfileXml;
import lk.dialog.wifi.Data.ResourceXml;
import lk.dialog.wifi.Data.UpdateResponseXml;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Http.HttpCallBack;
import lk.dialog.wifi.Http.HttpClientManager;
import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Util.ZipUtil;
import lk.dialog.wifi.Util.iPassFile;
import lk.dialog.wifi.Util.iPassThread;
import lk.dialog.wifi.Wlan.ConnectionMgr;

/**
 * Receives both HTTP completion callbacks and download-thread results; since those entry points,
 * the receivers and the handler messages synchronize on this instance, their state changes do not
 * interleave.
 */
public class ProvisionManager implements HttpCallBack, DownloadCallback {

    // broadcast message on provisioning state change
    public static final String ACTION_PROVISION_MESSAGE = "lk.dialog.wifi.intent.Provision";
    /**
     * Extra key on ACTION_PROVISION_MESSAGE broadcasts; the value is a ProvisionMessageParceable
     * holding the operation state and result passed to sendProvisionIntent.
     */
    public static final String EXTRA_PROVISION_RESULT = "lk.dialog.wifi.EXTRA_PROVISION_RESULT";

    // Provisioning status codes
    public enum ProvisionStatus {
        /** None */
        NONE,
        /** Update is in progress*/
        STATUS_UPDATE_IN_PROGRESS,
        /** Provision is in progress*/
        STATUS_PROVISION_IN_PROGRESS,
        /** Configuration download is in progress*/
        STATUS_CONFIGURATION_IN_PROGRESS,
        /** Busy */
        STATUS_BUSY,
        /** Provision successful*/
        STATUS_PROVISION_SUCCESSFUL,
        /** Provision failed */
        STATUS_PROVISION_FAILED,
        /** No update avaialbele*/
        STATUS_NO_UPDATES,
        /** The update encountered an internal error*/
        STATUS_UPDATE_INTERNAL_ERROR,
        /** The provision request may not be possible in current wlan state*/
        STATUS_NOT_POSSIBLE,
        /** Internal error encountered*/
        STATUS_INTERNAL_ERROR,
        /** Invalid profile supplied */
        STATUS_INVALID_PROFILE,
        /** Configuration is not valid for current domain configuration */
        STATUS_INCOMPATIBLE_DOMAIN,
        /** Configuration is not valid for current domain profile prefix*/
        STATUS_INCOMPATIBLE_PREFIX,
        /** Communication Error*/
        STATUS_SERVER_ERROR,
        /** Activation error */
        STATUS_ACTIVATION_ERROR,
        /** provision failed due to invalid Pin */
        STATUS_INVALID_PIN,
        /** invalid profile mode */
        STATUS_INVALID_PROFILE_MODE;
    }

    /**
     * Detailed result code 
     */
    public enum ProvisionResult {
        /** None */
        NONE,
        /** Provisioning was successful. */
        SUCCESS,
        /** Provisioning failed. */
        FAILED,
        /** Generic error. */
        INTERNAL_ERROR,
        /** The target platform did not match. */
        INVALID_PROFILEID,
        /** The username had invalid characters. */
        INCOMPATIBLE_USERNAME,
        /** The domain is not supported. */
        INCOMPATIBLE_DOMAIN,
        /** The password has invalid characters. */
        INCOMPATIBLE_PASSWORD,
        /** The username prefix is not supported. */
        INCOMPATIBLE_PREFIX,
        /** The auto-connect failed. */
        INCOMPATIBLE_AUTO_CONNECT,
        /** Network error. */
        SERVER_ERROR,
        /** Activation error. */
        ACTIVATION_ERROR,
        /** Could not connect to the Internet. */
        NO_INTERNET_CONNECTION,
        /** provision failed due to invalid Pin */
        INVALID_PIN,
        /** invalid profile mode */
        INVALID_PROFILE_MODE,
        /** profile is up to date  */
        PROFILE_UP_TO_DATE;
    }

    /**
     * Tracks which successful HTTP response is expected next; operationStateTransition drops a 200
     * whose expected state differs, and DOWNLOADED_RESOURCES and PROVISION_COMPLETED are set only
     * when reporting through sendProvisionIntent.
     */
    public enum ProvisionOperationState {        
        /** None */
        NONE,
        /** Authorization successful */
        REQUEST_AUTHORIZED,
        /** Job request successful */
        JOB_REQUEST_SUCESS,
        /** downloaded resources */
        DOWNLOADED_RESOURCES,
        /** updated previous provision results */
        PROVISION_COMPLETED;
    }

    // Internal state of provision manager
    private enum ProvisionState {
        IDLE, // connected and not updating
        UPDATE_PENDING, // connected and update is pending
        UPDATE_ACTIVE, // connected and update is active
        PROVISION_ACTIVE, // connected and provision is active
        /**
         * OFFLINE is sticky: ProvisionStateMachine.setState ignores every change while offline,
         * and only onConnectivityStateChange(true) leaves it.
         */
        OFFLINE; // waiting for network connection
    }

    
    /**
     * Used both as the targetplatform query value for the profile finder and, ignoring case, as
     * the platform a downloaded Profile.XML must declare.
     */
    private static final String PLATFORM_ANDROID = "Android";
    /**
     * 1000*60*60*24 = 86,400,000 ms; shouldUpdate compares time since the last successful update
     * against this.
     */
    private static final long DAILY_UPDATE_INTERVAL = 1000L * 60L * 60L * 24L; // 1 day
    /**
     * 3,600,000 ms, multiplied by mRetryHourCount in processPendingUpdate to get the retry delay.
     */
    private static final int ONE_HOUR_IN_MILLISECOND = 1000*60*60;
    /**
     * 1000*5*60 = 300,000 ms, the delay between periodic UpdateHandler checks.
     */
    private static final int FIVE_MINUTES_IN_MILLISECOND = 1000*5*60;
    private static final String TAG = "OM.ProvisionManager";
    
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ProvisionManager mInstance;

    /**
     * Only message code UpdateHandler acts on; sent by the constructor, by the handler itself and
     * by the time-change receiver.
     */
    private static final int HMSG_PERIODIC_UPDATE_MSG = 2;
    
    private Context mContext;
    private ProvisionStateMachine mProvisionStateMachine;
    private HttpClientManager mHttpManager;
    /**
     * Both handlers use the no-argument Handler constructor, so they bind to the Looper of the
     * thread that first calls getInstance; that thread must have a Looper.
     */
    private UpdateHandler mUpdateHandler = new UpdateHandler();
    /**
     * Posts the config/DB swap and the restart as runnables instead of running them inline in the
     * download or callback path.
     */
    private ProvisionHandler mProvisionHandler = new ProvisionHandler();
    
    /**
     * At most one download thread is started at a time; see downloadJobResources.
     */
    private iPassThread mDownloadThread = null;
    
    /**
     * Backoff multiplier in hours: reset to 1 by resetRetryUpdateHour, doubled on each failed
     * persistent update up to 8.
     */
    private int mRetryHourCount = 1;
    
	/**
	 * Credential/config parameters from doProvision; checkForUpdate sets it to null, so only
	 * provisioning runs apply parameters after a download.
	 */
	private Configuration mConfig;

    private boolean mIsRegistered = false;

    /**
     * Time of the last failed persistent update; 0 makes processPendingUpdate retry at once, and
     * doUpdate resets it to 0.
     */
    private long mLastRetryTimeMs = 0; 

    /**
     * Appended as test=true or test=false to the job URL when provisioning (not updating).
     */
    private boolean mIsTest = false;
    
    /**
     * Job response parsed by isUpdateResourceAvailable; the download thread iterates its resources
     * and onDownloadStatusNotify checks hasDirectory on it.
     */
    private UpdateResponseXml mUpdateXml = null;

    /**
     * True for an update run, false for provisioning; it picks the job URL and decides how an
     * empty resource list is reported.
     */
    private boolean mIsUpdating;

	/**
	 * Starts as the installed profile ID and is replaced by doProvision; the 403 retry and the
	 * provisioning job URL both use it.
	 */
	private String mProfileId;

    /**
     * PIN given to doProvision; a non-empty PIN lets a 403 retry as a login, and a successful
     * provisioning run stores it in UserPref.
     */
    private String mPin = "";

    /**
     * When true, an empty resource list ends with INVALID_PROFILE_MODE; when false, it triggers
     * one login retry instead.
     */
    private boolean mIsAuthRequest = false; // Provision authentication request or not

    /**
     * When true, a successful download run kills the process after the final broadcast;
     * checkForUpdate always clears it.
     */
    private boolean mRestart;

    /**
     * Expected next HTTP step while a run is active, and the last reported operation state
     * otherwise; getLastProvisionStatus reads it.
     */
    private ProvisionOperationState mNextProvisionOperation = ProvisionOperationState.NONE;

    /**
     * Last result passed to sendProvisionIntent; getLastProvisionStatus maps it when no run is
     * active.
     */
    private ProvisionResult mProvisionResult = ProvisionResult.NONE;

    private ProvisionManager(Context c) {
        mContext = c;
        //create update machine
        mProvisionStateMachine = new ProvisionStateMachine();
        // The machine starts OFFLINE and moves to IDLE (or UPDATE_PENDING) here only if mobile
        // data or Wi-Fi is connected right now.
        mProvisionStateMachine.onConnectivityStateChange(
                ConnectionMgr.getInstance(c).isMdsConnected() ||
                ConnectionMgr.getInstance(c).isWifiConnected());

        // allocate authenticator
        mHttpManager = new HttpClientManager(this, Constants.USER_AGENT);
        
        // Seeds the profile ID so a 403 with a stored PIN during an update can still retry the
        // login.
        mProfileId = Config.getInstance(mContext).getProfileID();
        
        //register for the update
        registerBroadcastReceiver();

        // Check for profile updates every 5 minutes 
        mUpdateHandler.sendEmptyMessageDelayed(HMSG_PERIODIC_UPDATE_MSG, FIVE_MINUTES_IN_MILLISECOND);
        
        // Initiate a timer for system time change
        new TimeUtility(mContext);
    }

    
    /**
     * Gets instance of ProvisionManager
     */
    public static synchronized ProvisionManager getInstance(Context c) {
        // The Context passed on the first call is the one kept; later callers' contexts are
        // ignored.
        if (mInstance == null) {
            Log.d(TAG, "new instance");
            mInstance = new ProvisionManager(c);
        }
        return mInstance;
    }
    
    /**
     *  callback function for handling http event.
     */
    @Override
    public void httpInterfaceCallback(UserRequest userReq) {
        // Serializes the callback against receivers, handler messages and the public entry points
        // that change state.
        synchronized (this) {
            int statusCode = mHttpManager.getStatusCode();
    
            // 200 advances the operation chain; 401, 404 and a 403 without a PIN end with
            // INVALID_PIN; a 403 with a PIN retries as a login; anything else fails the run.
            switch (statusCode) {
            case 200:
                // Passing the current expected state means the mismatch guard in
                // operationStateTransition always passes here; the branch taken depends on what
                // was last set.
                operationStateTransition(mNextProvisionOperation);
                break;
    
            case 401: // pin mismatch
                Log.d(TAG, "pin mismatch");
                mProvisionStateMachine.setState(ProvisionState.IDLE);
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                break;
    
            case 403:
                if (StringUtil.isNullOrEmpty(mPin) == false) {
                    Log.d(TAG, "Authorizing the request");
                    mProvisionStateMachine.setState(ProvisionState.IDLE);
                    // The state is reset to IDLE first because activate only starts from IDLE or
                    // UPDATE_PENDING; with the flag true it posts a login using version ".V0".
                    activate(mProfileId, mPin, true);
                } else {
                    Log.d(TAG, "no pin");
                    mProvisionStateMachine.setState(ProvisionState.IDLE);
                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                }
                break;
    
            case 404:    // Invalid Profile Id
                /**
                 * Server returns a status code of 404(Not Found) if the profile ID specified in the request is not 
                 * a valid profile id 
                 */
                Log.d(TAG, "not found");
                mProvisionStateMachine.setState(ProvisionState.IDLE);
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                break;
                
            default:
                ProvisionResult resultCode = ProvisionResult.ACTIVATION_ERROR;
    
                // A negative status means no HTTP response was received and is reported as
                // SERVER_ERROR; a real code such as 500 is reported as ACTIVATION_ERROR.
                if (statusCode < 0) {
                    resultCode = ProvisionResult.SERVER_ERROR;
                    Log.e(TAG, "socket exception: " + mHttpManager.getExceptionMessage());
                } else {
                    Log.e(TAG, "server error: " + mHttpManager.getStatusCode());
                }
    
                // A persistent update stays pending with a doubled retry delay; otherwise IDLE
                // also clears the pending flag.
                if (mProvisionStateMachine.isPersistentUpdatePending()) {
                    mProvisionStateMachine.setState(ProvisionState.UPDATE_PENDING);
                    setRetryUpdateHour();
                } else {
                    mProvisionStateMachine.setState(ProvisionState.IDLE);
                }
    
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, resultCode);
                break;
            }
        }
    }
    
    /**
     * Start resource download thread
     */
    private void downloadJobResources() {
        // A call while a download thread is still alive starts nothing, so one run never has two
        // downloaders.
        if (mDownloadThread == null || !mDownloadThread.isAlive()) {
            mDownloadThread = new iPassThread(downloadResourcesRunnable);
            mDownloadThread.start();
        }
    }
    
    /**
     * Runnable method for downloading resources
     * download resources into the profile update directory 
     */
    private Runnable downloadResourcesRunnable = new Runnable() {
        @Override
        public void run() {
            boolean foundProfileZip = false;

            // check whether the resource list contains a profile zip or not.

            iPassFile profileUpdateDir = new iPassFile(mContext.getDir("Profile_update", Context.MODE_PRIVATE).toString());
            // This first pass only checks whether any resource is a compressed "Profile", which
            // decides how the update directory is seeded.
            Iterator<ResourceXml> resources = mUpdateXml.getResourceList().iterator();
            while (resources.hasNext()) {
                ResourceXml res = resources.next();
                if (res.getName().equals("Profile") && res.isCompressed()) {
                    foundProfileZip = true;
                    break;
                }
            }

            
            try {
                Log.d(TAG, "Cleaning Profile_update directory");
                // The update directory is emptied first so files from an earlier run cannot mix
                // in; a failure is reported as DOWNLOAD_INTERNAL_ERROR, which
                // onDownloadStatusNotify turns into INTERNAL_ERROR.
                profileUpdateDir.delete(); // may throw exception 
                profileUpdateDir.mkdirs();
            } catch(Exception e) {
                Log.e(TAG, e.getMessage());
                onDownloadStatusNotify(DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                return;
            }
            
            if (foundProfileZip == false) {
                Log.i(TAG, "Update does not contain profile, copying Profile to Profile_update");
                // no profile zip present, copy current profile resources to update profile
                iPassFile profileDir = new iPassFile(mContext.getDir("Profile", Context.MODE_PRIVATE).toString());
                try {
                    // With no profile zip in the update, the installed profile is copied in so the
                    // downloaded resources land on top of a complete profile for
                    // Config.getUpdateInstance to load.
                    profileUpdateDir.copyDir(profileDir);
                } catch (Exception e) {
                    onDownloadStatusNotify(DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                    Log.e(TAG, e.getMessage());
                    return;
                }
            } else {
                Log.i(TAG, "Update contains profile");
            }
            
            // The second pass downloads resources in list order; the first failure reports
            // DOWNLOAD_FAILED and the remaining resources are skipped.
            resources = mUpdateXml.getResourceList().iterator();
            while (resources.hasNext()) {
                ResourceXml res = resources.next();
                
                if (res.downloadToInternalMemory(mContext, "Profile_update") == false) {
                    Log.e(TAG, String.format("download failed %s", res.getUrl()));
                    onDownloadStatusNotify(DownloadResult.DOWNLOAD_FAILED);
                    return;
                }
                
                if (res.getName().equals("Profile") && res.isCompressed()) {
                    // The profile zip is unpacked into the same directory right after its
                    // download, so later resources in the list can overwrite extracted files.
                    if (ZipUtil.extractZipFile(mContext, "Profile_update", res.getFilename(), "Profile_update") == false) {
                        Log.e(TAG, "Error while extracting the zip file");
                        onDownloadStatusNotify(DownloadResult.DOWNLOAD_FAILED);
                        return;
                    }
                }
            } 
            
            // Called from the download thread; because onDownloadStatusNotify is synchronized, it
            // waits for any callback that holds the lock.
            onDownloadStatusNotify(DownloadResult.DOWNLOAD_SUCCESSFUL);
        }
    };
    
    
    /**
     * Returns last provisioning status
     *
     */
    public ProvisionStatus getLastProvisionStatus() {
        ProvisionStatus status;

        // While a run is active, progress is reported; only an inactive machine maps the last
        // result.
        if(mProvisionStateMachine.getState() == ProvisionState.UPDATE_ACTIVE) {
            status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;           
        } else if(mProvisionStateMachine.getState() == ProvisionState.PROVISION_ACTIVE) {
            // DOWNLOADED_RESOURCES is set by onDownloadStatusNotify after the platform check
            // passes, so it marks the configuration-apply phase.
            if (mNextProvisionOperation == ProvisionOperationState.DOWNLOADED_RESOURCES)
                status = ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS;
            else
                status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
        } else {
            // Results without a case here (NONE, INCOMPATIBLE_USERNAME, INCOMPATIBLE_PASSWORD,
            // INCOMPATIBLE_AUTO_CONNECT) map to NONE.
            switch (mProvisionResult) {
            case SUCCESS:    
                status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                break;
            case ACTIVATION_ERROR:
                status = ProvisionStatus.STATUS_ACTIVATION_ERROR;
                break;
            case FAILED:
                status = ProvisionStatus.STATUS_PROVISION_FAILED;
                break;
            case INTERNAL_ERROR:
                status = ProvisionStatus.STATUS_INTERNAL_ERROR;
                break;
            case INVALID_PIN:
                status = ProvisionStatus.STATUS_INVALID_PIN;
                break;
            case INVALID_PROFILEID:
                status = ProvisionStatus.STATUS_INVALID_PROFILE;
                break;
            case INVALID_PROFILE_MODE:
                status = ProvisionStatus.STATUS_INVALID_PROFILE_MODE;
                break;
            case SERVER_ERROR:
                status =  ProvisionStatus.STATUS_SERVER_ERROR;
                break;
            case NO_INTERNET_CONNECTION:
                status =  ProvisionStatus.STATUS_NOT_POSSIBLE;
                break;
            case INCOMPATIBLE_DOMAIN:
                status =  ProvisionStatus.STATUS_INCOMPATIBLE_DOMAIN;
                break;
            case PROFILE_UP_TO_DATE:
                status = ProvisionStatus.STATUS_NO_UPDATES;
                break;
            case INCOMPATIBLE_PREFIX:
                status =  ProvisionStatus.STATUS_INCOMPATIBLE_PREFIX;
                break;
            default:
                status = ProvisionStatus.NONE;
                break;
            }
        }
        return status;
    }
    
    
    /**
     * Process the Job Request response data
     * @param responseData 
     * @return true if there are resources to be downloaded 
     */
    private boolean isUpdateResourceAvailable(String responseData) {
        // Returns true only for a valid response that lists resources; on every false path the
        // state has already been set and a result broadcast, or activate has been called again.
        boolean ret = false;     
        
        
        // Replaces the shared response field on every job response; the download thread started
        // afterward reads this object.
        mUpdateXml = new UpdateResponseXml("", responseData);
        
        // An invalid response fails the run: a persistent update stays pending, anything else
        // returns to IDLE.
        if(mUpdateXml.isValid() == false) {
            Log.e(TAG, "DOWNLOAD_FAILED");
            
            // If the request failed, then update persistence..
            if (mProvisionStateMachine.isPersistentUpdatePending()) {
                mProvisionStateMachine.setState(ProvisionState.UPDATE_PENDING);
                setRetryUpdateHour();
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.FAILED);
                
                return ret;
            }
            mProvisionStateMachine.setState(ProvisionState.IDLE);
            sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.FAILED);
            return ret;
        }
        
        // no resources listed means nothing to download
        if(mUpdateXml.getResourceList().size() == 0) {
            // Update last update time in the on every successfull request to server
            ApplicationPrefs.getInstance(mContext).setLastUpdate();

            // IDLE is set before the branch below so that activate accepts the state and can start
            // the login retry.
            mProvisionStateMachine.setState(ProvisionState.IDLE);
                
            // For an update, an empty list means the profile is current, and the last-update time
            // was just recorded, so shouldUpdate waits another day.
            if(mIsUpdating) {
                Log.d(TAG, "PROFILE_UP_TO_DATE");
                Log.d(TAG, "The next update is scheduled to run after "+ " 24 hours");
                
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.PROFILE_UP_TO_DATE);
            } else {
                // Example: doProvision with an ID goes through activate with a flag that selects
                // the profile-finder GET; an empty list then calls activate with true, which sets
                // mIsAuthRequest, so a second empty list ends with INVALID_PROFILE_MODE.
                if(mIsAuthRequest == false) { // If Provision is newly requested..
                    Log.d(TAG, "NO_RESOURCES");
                    activate(mProfileId, mPin, true);
                } else { // If Provision is sent with Autherization, the it is InValid mode ( since there are no data in server...)
                    Log.d(TAG, "INVALID_MODE");
                    sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PROFILE_MODE);
                }
            }
        } else {
            // there are resources to be downloaded 
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Performs the step after a 200, but only when the caller's state equals the expected one;
     * otherwise the response is logged and dropped.
     */
    private void operationStateTransition(ProvisionOperationState operationState) {
        if (mNextProvisionOperation != operationState) {
            Log.e(TAG, "State mismatch! Discarding state: " + operationState.toString());
            return;
        }
        
        // Read up front for the JOB_REQUEST_SUCESS branch, which hands the job response body to
        // isUpdateResourceAvailable.
        String responseData = mHttpManager.getResponseData();
        
        switch (operationState) {
        case REQUEST_AUTHORIZED:
            String url;
            Config config = Config.getInstance(mContext);
            UserPref uPref = UserPref.getInstance(mContext);
            
            // Updates use the configured update URL; provisioning builds one from the client ID,
            // the profile ID with ".V0" appended (for example "ABC" becomes ABC.V0, URL-encoded)
            // and the test flag.
            if (mIsUpdating) {
                url = config.getUpdateUrl(uPref.getClientID());
            } else {
                url = Constants.getUpdateURL() + "&id=" + URLEncoder.encode(uPref.getClientID())
                      + "&profileid=" + URLEncoder.encode(mProfileId + ".V0") + "&test=" + (mIsTest?"true":"false");
            }
            
            try {      
                // Copies the session cookie from the login response into the WebView CookieManager
                // under the job URL; any exception here ends the run with INVALID_PIN.
                CookieSyncManager.createInstance(mContext).sync(); 
                CookieManager cookieManager = CookieManager.getInstance();
                
                String cookie = mHttpManager.getResponseHeader("Set-Cookie");            
                cookieManager.setCookie(url, cookie);
            } catch (Exception e) {
                Log.e(TAG, "Exception occured :" +e.getMessage());
                mProvisionStateMachine.setState(ProvisionState.IDLE);
                sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                return;
            }
             
            // HTTP_GET is paired with no body here, while the login requests pass HTTP_POST with post
            // data.
            mHttpManager.sendHttpRequest(url, UserRequest.HTTP_GET, null);    

            // Set while this thread still holds the monitor, so a callback on another thread
            // blocks until this returns and then finds JOB_REQUEST_SUCESS expected.
            setNextOperationState(ProvisionOperationState.JOB_REQUEST_SUCESS);
            break;

        case JOB_REQUEST_SUCESS:
            // A false result means isUpdateResourceAvailable has already ended the run or
            // restarted it through activate.
            if(isUpdateResourceAvailable(responseData)) {
                Log.d(TAG,"Resources found");
                downloadJobResources();
            }
            break;

        // Reached for NONE, DOWNLOADED_RESOURCES or PROVISION_COMPLETED; the machine goes IDLE and
        // the stored state and result are broadcast again unchanged.
        default:
            Log.e(TAG, String.format("unknown detailed state %s", operationState.toString()));
            mProvisionStateMachine.setState(ProvisionState.IDLE);
            sendProvisionIntent(mNextProvisionOperation, mProvisionResult);
            break;
        }
    }
    
    /**
     * Records the pair first, so getLastProvisionStatus reflects it, then broadcasts it through
     * LocalBroadcastManager, which delivers only inside this app process.
     */
    public void sendProvisionIntent(ProvisionOperationState nextProvisionOperation, ProvisionResult provisionResult ) {

        mNextProvisionOperation = nextProvisionOperation;
        mProvisionResult = provisionResult;

        Intent intent = new Intent(ACTION_PROVISION_MESSAGE);
        intent.putExtra(EXTRA_PROVISION_RESULT, new ProvisionMessageParceable(mNextProvisionOperation, mProvisionResult));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);           
    }
    
    /**
     * Clearing the last retry time lets a pending retry run now instead of waiting for its
     * backoff; the request is persistent, so failures keep retrying.
     */
    public ProvisionStatus doUpdate() {
        synchronized (this) {
            // reset retry counter
            mLastRetryTimeMs = 0;
            return checkForUpdate(true);
        }
    }
    
    /**
     * Non-persistent: a failure returns to IDLE without scheduling retries, and when offline it
     * returns STATUS_NOT_POSSIBLE instead of queueing.
     */
    public ProvisionStatus doUpdateImmediate() {
    	synchronized (this) {
    		return checkForUpdate(false);
    	}
    }

    
    /**
     * Starts network provisioning when given a profile ID, or applies a Configuration locally when
     * not; the returned status is immediate, and the final outcome arrives by broadcast.
     */
    public ProvisionStatus doProvision(String profileId, String pin, boolean test, Configuration config, boolean restartOnProvisionComplete) {
        synchronized (this) {
            Log.i(TAG, String.format("doProvision: profileId=%s pin=%s test=%s config[%s] restart=%s", 
                    profileId, (pin == null ? "null" : "*"), test, (config == null ? "" : config.toString()), restartOnProvisionComplete));

            ProvisionStatus status = ProvisionStatus.NONE;

            // The code treats 2 as fully activated (loadFromBundle logs "Complete activated mode"
            // for it) and 1 as default mode.
            int appState = ApplicationPrefs.getInstance(mContext).getAppActivatedState();

            switch (mProvisionStateMachine.getState()) {
            case IDLE:
            case UPDATE_PENDING:
                mConfig = config;
                mRestart = restartOnProvisionComplete;

                mIsUpdating = false;

                // An empty or null ID skips this branch; otherwise ID, PIN and test flag are kept
                // for the HTTP callbacks and the returned status comes from activate.
                if (StringUtil.isNullOrEmpty(profileId) == false) {
                    mProfileId = profileId;
                    mPin = pin;
                    mIsTest = test;
                    status = activate(profileId, pin, test);
                    break;
                }

                // With no ID and a null config, nothing is started and the status stays NONE.
                if (mConfig != null) {
                    switch (appState) {
                    // An activated client with an unconfigured config returns
                    // STATUS_PROVISION_SUCCESSFUL at once, with no broadcast.
                    case 2:
                        if (mConfig.isConfigured() == false) {
                            Log.e(TAG, "No provision parameters supplied");
                            status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                            return status;
                        }

                        // Parameters go straight into the installed Config and UserPref with no
                        // download; only a SUCCESS result triggers the posted restart.
                        ProvisionResult res = mConfig.apply(Config.getInstance(mContext), UserPref.getInstance(mContext));
                        sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, res);
                        status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;

                        if (res == ProvisionResult.SUCCESS) {
                            mProvisionHandler.restart();
                        }
                        break;

                    // A client that is not activated cannot take parameters and gets
                    // STATUS_INVALID_PROFILE either way; only the log text differs.
                    default:
                        if (mConfig != null  && mConfig.isConfigured()) {
                            Log.e(TAG, "Cannot provision credentials to unactivated client");
                        } else {
                            Log.e(TAG, "Invalid profile id");
                        }
                        status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        break;
                    }
                } 
                break;

            // Any active run makes this call return STATUS_BUSY without touching state.
            case UPDATE_ACTIVE:
            case PROVISION_ACTIVE:
                status = ProvisionStatus.STATUS_BUSY;
                break;

            // Offline, only the local config-apply path can work, because starting a profile
            // download needs the network.
            case OFFLINE:   // provision requested while offline
            	mConfig = config;
            	mRestart = restartOnProvisionComplete;
            	mIsUpdating = false;
            	
                // Here only a null ID counts as absent, so an empty-string ID gives
                // STATUS_NOT_POSSIBLE, whereas the IDLE branch treats empty and null alike.
                if (profileId == null) {
                    if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2) {
                        if (mConfig != null && mConfig.isConfigured()) {
                            ProvisionResult res = mConfig.apply(Config.getInstance(mContext), UserPref.getInstance(mContext));
                            sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, res);
                            status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;

                            if (res == ProvisionResult.SUCCESS) {
                                mProvisionHandler.restart();
                            }
                        } else {
                            Log.e(TAG, "No provision parameters supplied");
                            status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                        }
                    } else {
                        Log.e(TAG, "Cannot provision credentials to unactivated client");
                        status = ProvisionStatus.STATUS_INVALID_PROFILE;                  
                    }
                } else {
                    Log.e(TAG, "Cannot provision profile in OFFLINE state");
                    status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                }
                break;

            default:
                status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                break;
            }
            Log.d(TAG, String.format("doProvision: state_machine=%s status=%s", mProvisionStateMachine.getState().toString(), status.toString()));

            return status;
        }
    }
    
    private void setNextOperationState(ProvisionOperationState operationState) {
        mNextProvisionOperation = operationState;
    }
    
    private ProvisionStatus checkForUpdate(boolean isPersistentRequest) {
        synchronized (this) {
            ProvisionStatus status =  ProvisionStatus.STATUS_NOT_POSSIBLE;
            
            // Updates run only in activated state 2; otherwise NONE is returned and nothing
            // changes.
            if(ApplicationPrefs.getInstance(mContext).getAppActivatedState() != 2) {
                Log.v(TAG,"Updates not allowed in default mode");
                status = ProvisionStatus.NONE;
                return status;
            }

            // An update run must not apply provisioning parameters in onDownloadStatusNotify, so
            // any earlier config is dropped.
            mConfig = null; // Update cannot have config, so erase the configuration if any
            
            Log.d(TAG, "checkForUpdate: entering with state: " + mProvisionStateMachine.getState());

            switch(mProvisionStateMachine.getState()) {
            // From IDLE the backoff restarts at 1 hour and the pending flag takes this request's
            // persistence.
            case IDLE:
                mRestart = false;
                mIsUpdating = true;
                resetRetryUpdateHour();
                mProvisionStateMachine.setPersistentUpdatePending(isPersistentRequest);
                
                Config cfg = Config.getInstance(mContext);
                UserPref uPref = UserPref.getInstance(mContext);

                // Logs in with the installed ID, version and stored PIN; for example ID "ABC" and
                // version 3 give the ID field ABC.V3.
                String postData = getPostData(cfg.getProfileID(), ".V" + cfg.getProfileVersion(), uPref.getPin());
                
                mHttpManager.clearCookies();
                String url = Constants.getLoginURL();

                // State and expected operation are both set before the request is sent, so the
                // callback finds an active update expecting REQUEST_AUTHORIZED.
                mProvisionStateMachine.setState(ProvisionState.UPDATE_ACTIVE);
                
                setNextOperationState(ProvisionOperationState.REQUEST_AUTHORIZED);
                mHttpManager.sendHttpRequest(url, UserRequest.HTTP_POST, postData);
                status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                break;
                
            case UPDATE_PENDING:
                mRestart = false;
                mIsUpdating = true;
                // A pending run keeps earlier persistence by OR and does not reset the backoff, so
                // repeated failures keep doubling the delay.
                mProvisionStateMachine.setPersistentUpdatePending(isPersistentRequest || mProvisionStateMachine.isPersistentUpdatePending());

                cfg = Config.getInstance(mContext);
                uPref = UserPref.getInstance(mContext);

                postData = getPostData(cfg.getProfileID(), ".V" + cfg.getProfileVersion(), uPref.getPin());
                
                mHttpManager.clearCookies();
                url = Constants.getLoginURL();

                mProvisionStateMachine.setState(ProvisionState.UPDATE_ACTIVE);
                
                setNextOperationState(ProvisionOperationState.REQUEST_AUTHORIZED);
                mHttpManager.sendHttpRequest(url, UserRequest.HTTP_POST, postData);
                status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                break;
                
            case UPDATE_ACTIVE:
                Log.d(TAG, "An update is already in progress");
                // ORing keeps a persistent request that arrives during a non-persistent update, so
                // a failure of the current run will still retry.
                mProvisionStateMachine.setPersistentUpdatePending(isPersistentRequest || mProvisionStateMachine.isPersistentUpdatePending());
                status =  ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                break;
        
            // No update starts during provisioning; the caller just sees an in-progress status.
            case PROVISION_ACTIVE:
                status = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                break;
                
            case OFFLINE:
                if (isPersistentRequest) {
                    // The flag makes onConnectivityStateChange move to UPDATE_PENDING instead of
                    // IDLE when the network returns.
                    mProvisionStateMachine.setPersistentUpdatePending(true);
                    if (mProvisionStateMachine.getState() == ProvisionState.IDLE) {
                        resetRetryUpdateHour();
                        mProvisionStateMachine.setState(ProvisionState.UPDATE_PENDING);
                    }
                    status =  ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                } else {
                    status =  ProvisionStatus.STATUS_NOT_POSSIBLE;
                }
                break;

            default:
                status =  ProvisionStatus.STATUS_NOT_POSSIBLE;
                break;
            }
            
            return status;
        }
    }
    
    /**
     * Builds the form body profileid=<id+version>&pin=<pin>, each part URL-encoded and only the ID
     * trimmed; for example " ABC ", ".V0", "12 34" gives profileid=ABC.V0&pin=12+34, and an empty
     * ID gives an empty body.
     */
    static public String getPostData(String profileId, String profileVersion, String pin) {
        StringBuffer postData = new StringBuffer();

        if (StringUtil.isNullOrEmpty(profileId)) {
            Log.e(TAG, "profile ID is empty!!");
        } else {
            String id = URLEncoder.encode(profileId.trim() + profileVersion);
            String storedPin = URLEncoder.encode(pin);
            postData.append("profileid="+id);
            postData.append("&pin="+storedPin);
        }

        return postData.toString();
    }

    /**
     * Starts a provisioning run only from IDLE or UPDATE_PENDING; in any other state it sends
     * nothing and returns STATUS_NOT_POSSIBLE.
     */
    private ProvisionStatus activate(String profileId, String pin, boolean isAuthRequest) {
        synchronized (this) {
            Log.d(TAG, "activate: entering with state: " + mProvisionStateMachine.getState());
            ProvisionStatus status = ProvisionStatus.STATUS_NOT_POSSIBLE;

            switch(mProvisionStateMachine.getState()) {
            case IDLE:
            case UPDATE_PENDING:
                mIsAuthRequest = isAuthRequest;
                // The login path POSTs with version ".V0" and expects REQUEST_AUTHORIZED, after
                // which the job request follows with the session cookie.
                if (isAuthRequest) {
                    String postData = getPostData(profileId, ".V0", pin);
                    mHttpManager.clearCookies();
                    String url = Constants.getLoginURL(); // Send the login request
                    mProvisionStateMachine.setState(ProvisionState.PROVISION_ACTIVE);
                    
                    mNextProvisionOperation = ProvisionOperationState.REQUEST_AUTHORIZED;      
                    mHttpManager.sendHttpRequest(url, UserRequest.HTTP_POST, postData);
                } else {
                    // The non-login path skips authorization: it GETs the profile finder with
                    // platform, target class and trimmed ID, and expects the job response
                    // directly.
                    String url = Constants.getProfileFinderURL() + "targetplatform=" + PLATFORM_ANDROID
                               + "&targetclass=" + mContext.getString(R.string.target_class)
                               + "&profileid=" + URLEncoder.encode(profileId.trim());
    
                    mProvisionStateMachine.setState(ProvisionState.PROVISION_ACTIVE);
    
                    mNextProvisionOperation = ProvisionOperationState.JOB_REQUEST_SUCESS;      
                    mHttpManager.sendHttpRequest(url, UserRequest.HTTP_GET, null);
                }
                
                status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                break;
    
             default:
                 break;           
            }                
            return status;
        }
    }
    
    /**
     * Called under the monitor from the receiver and the periodic handler; example: a failure at
     * time T with the multiplier at 2 allows the next attempt at T plus 2 hours or later.
     */
    private void processPendingUpdate() {    
        if (mLastRetryTimeMs != 0) {
            long nextRetryHour = mRetryHourCount;
            long nextUpdateTimeMs = mLastRetryTimeMs + (nextRetryHour * ONE_HOUR_IN_MILLISECOND); 

            if (System.currentTimeMillis() >= nextUpdateTimeMs) {
                Log.d(TAG, "Initiating pending retry updates ..");
                checkForUpdate(true);
            }          
        } else {
            Log.d(TAG, "Initiating pending updates ..");
            checkForUpdate(true);
        }
    }

    /** 
     * Reset the retry to its default value of 1 hour
     */
    private void resetRetryUpdateHour() {
        // Called when an update starts from IDLE, so a fresh run's first failure waits 2 hours.
        mRetryHourCount = 1;
    }

    /** 
     * Doubles the retry interval, capped at 8 hours
     */
    private void setRetryUpdateHour() {
        // The timestamp is taken before doubling; the multiplier runs 1, 2, 4, 8, 8, so successive
        // failures wait 2, 4, 8, then 8 hours.
        mLastRetryTimeMs = System.currentTimeMillis();

        mRetryHourCount *= 2;
        mRetryHourCount = (mRetryHourCount < 8) ? mRetryHourCount: 8;
        Log.d(TAG, "The next update retry will run after "+ mRetryHourCount + " hours");
    }


    /**
     * Register Broadcast Receiver
     * @return true for successful registration
     */
    private boolean registerBroadcastReceiver() {
        Log.d(TAG, "register BCR");

        // Registers at most once for this instance, for connectivity changes and screen-on.
        if (mIsRegistered == false) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(ConnectionMgr.ACTION_CONNECTIVITY_CHANGE);
            intent.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mUpdateBroadcastReceiver, intent); 
            mIsRegistered = true;
        }      

        return mIsRegistered;
    }

    /**
     * Both connectivity changes and screen-on wake the device check, so a missed periodic update
     * can start when the user turns the screen on.
     */
    private BroadcastReceiver mUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (ProvisionManager.this) {
                final String action = intent.getAction();
                Log.d(TAG, "Received intent: " + action);

                // get connectivity event
                if (action.equals(ConnectionMgr.ACTION_CONNECTIVITY_CHANGE)  || action.equals(Intent.ACTION_SCREEN_ON)) {
                    if(action.equals(ConnectionMgr.ACTION_CONNECTIVITY_CHANGE)) {
                        ConnectionMgr.ConnectionEvent connectionEvent = intent.getParcelableExtra(ConnectionMgr.EXTRA_CONNECTION_EVENT);
                        if (connectionEvent != null) { 
                            Log.d(TAG, "Status: " + connectionEvent.mState.toString() +  ", Network Type: " +
                                         connectionEvent.mNetType + ", State: " + mProvisionStateMachine.toString());
                            // ONLINE may take the machine out of OFFLINE; any other state forces
                            // OFFLINE.
                            mProvisionStateMachine.onConnectivityStateChange(connectionEvent.mState == ConnectionMgr.ConnectionState.ONLINE);
                        }
                    }
                    
                    // The connectivity state above is updated even when updates are not allowed,
                    // so the machine stays current in default mode.
                    if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() != 2) {
    	                Log.v(TAG, "Updates not allowed in default mode");
    	                return;
    		        }
                    
                    switch(mProvisionStateMachine.getState()) {
                    case IDLE:
                        // From IDLE, an update starts only when the last success was at least a
                        // day ago.
                        if (shouldUpdate()) {
                            Log.d(TAG, "Initiating auto-update");
                            // getInstance returns this same object; doUpdate is persistent, so a
                            // failure schedules retries.
                            ProvisionManager.getInstance(mContext).doUpdate();
                        }
                        break;
                        
                    case UPDATE_PENDING:
                        // Pending runs retry according to the backoff in processPendingUpdate.
                        processPendingUpdate();
                        break;
                        
                    case UPDATE_ACTIVE:
                        Log.d(TAG, "Active Update is in progress");
                        break;
                        
                    case OFFLINE: // do nothing
                        Log.d(TAG, "offline");
                        break;
                        
                    default:
                        Log.d(TAG, "unknown state");
                        break;
                    }
                }
            }
        }
    };

    /**
     * unregister the Broadcast Receiver
     */
    private void unregisterBroadcastReceiver() {
        Log.d(TAG, "unregister BCR");
        // Also sets the field to null, so a later registerBroadcastReceiver would register null.
        mContext.unregisterReceiver(mUpdateBroadcastReceiver);
        mUpdateBroadcastReceiver = null;
    }
    
    /**
     * @return true if last update was over a day ago.
     */
    private boolean shouldUpdate() {
        // Example: a last update 23 hours ago gives 82,800,000 ms, below the interval, so false;
        // 24 hours or more gives true.
        return (System.currentTimeMillis() - ApplicationPrefs.getInstance(mContext).getLastUpdate()) >= DAILY_UPDATE_INTERVAL;
    }   
    
    /**
     * Validate the platform field in the downloaded profile
     * @return true if the platform is one we support.
     */
    private boolean isValidPlatform() {
        boolean res = false;

        // Reads Profile.XML from the update directory, where the download thread has just placed
        // the new profile.
        iPassFile profileUpdateDir = new iPassFile(mContext.getDir("Profile_update", Context.MODE_PRIVATE).toString());
        ProfileXml prof = new ProfileXml();
        String platform = "";

        String fileName = profileUpdateDir + "/Profile.XML";

        // try-with-resources closes the stream; a read failure is only logged, and the platform
        // check below decides.
        try (FileInputStream fis = new FileInputStream(fileName)) {

            if (fis != null) {
                prof.readXML(fis);
            }
        } catch (Exception ioex) {
            Log.e(TAG, "Exception: " + ioex.getMessage());
        }


        if (prof != null) {
            platform = prof.getPlatform();
        }

        // Passes only for a non-empty platform equal to "Android" ignoring case; anything else is
        // logged and rejected.
        if (StringUtil.isNullOrEmpty(platform) == false && platform.equalsIgnoreCase(PLATFORM_ANDROID)) {
            res = true;
        } else {
            Log.d(TAG, platform + " profile request invalid");
        }
        return res;
    }

    /**
     * This runs on the download thread, under the ProvisionManager lock. Every "break" in the
     * success branch leaves provisionResult at INTERNAL_ERROR unless it was set first, so an
     * invalid config or a failed DB load reports INTERNAL_ERROR.
     */
    @Override
    public synchronized void onDownloadStatusNotify(DownloadResult status) {
        // Turns a download result into a final ProvisionResult, sets the state machine,
        // broadcasts, and optionally restarts the process.
        Log.d(TAG, "Download Status: " + status.toString());
        ProvisionResult provisionResult = ProvisionResult.INTERNAL_ERROR;

        switch (status) {
        case DOWNLOAD_SUCCESSFUL:
            // validate and load in Profile_update path
            if (!isValidPlatform()) {
                Log.e(TAG, "INVALID_PLATFORM");
                // A profile built for another platform is reported as INVALID_PROFILEID.
                provisionResult = ProvisionResult.INVALID_PROFILEID;
                break;
            }
            // Intermediate broadcast; it also sets mNextProvisionOperation to
            // DOWNLOADED_RESOURCES, so getLastProvisionStatus reports configuration in progress.
            sendProvisionIntent(ProvisionOperationState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS);

            //load profile information here and initialize values
            Config updateConfig = Config.getUpdateInstance(mContext);
            // Loads the update Config instance, which holds the profile just prepared in
            // Profile_update.
            updateConfig.loadConfig();

            // verify this is a valid configuration
            if (updateConfig.isValid() == false) {
                Log.e(TAG, "INVALID_CONFIG");
                break;
            }

            // Network records are swapped only when this response carried a directory and it
            // loaded.
            boolean swapDb = false;

            // Load Directory to DB
            if (mUpdateXml.hasDirectory()) {
                if (WifiNetworkHelper.loadWifiRecords(mContext) == false) {
                    Log.e(TAG,"failed to load into db");
                    break;
                }

                swapDb = true;
            }

            // If this is a provisioning operation with parameters then apply them
            if (mConfig != null) {
                // Parameters are applied to the update Config so they take effect together with
                // the swap; a non-SUCCESS result fails the run with that result.
                provisionResult = mConfig.apply(Config.getUpdateInstance(mContext), UserPref.getInstance(mContext));
                if (provisionResult != ProvisionResult.SUCCESS)
                    break;
            }

            // Posted to ProvisionHandler's looper rather than run here; it swaps Config and
            // optionally the Wi-Fi DB and clears caches.
            mProvisionHandler.swapDbConfig(swapDb);

            provisionResult = ProvisionResult.SUCCESS;

            // Mark app as Successfully activated flag
            ApplicationPrefs appPref = ApplicationPrefs.getInstance(mContext);

            // save the pin
            if (mProvisionStateMachine.getState() == ProvisionState.PROVISION_ACTIVE) {
                UserPref.getInstance(mContext).setPin(mPin);
            }

            // Update last update time in the on every successful request to server
            appPref.setLastUpdate();

            // Any successful download marks the app fully activated (2).
            if (appPref.getAppActivatedState() != 2) {
                appPref.setActivatedState(2);
            }                

            Log.d(TAG, "PROVISION_SUCCESSFUL");                

            break;

        case DOWNLOAD_FAILED:    
            // DOWNLOAD_FAILED while offline becomes NO_INTERNET_CONNECTION; any other failure,
            // including DOWNLOAD_INTERNAL_ERROR, stays INTERNAL_ERROR.
            if (mProvisionStateMachine.getState() == ProvisionState.OFFLINE) {
                provisionResult = ProvisionResult.NO_INTERNET_CONNECTION;
            }
            // fall through

        default:
            Log.e(TAG,"Failed to download");
            break;
        }

        
        // Success ends at IDLE, which clears the pending flag; failure keeps a persistent update
        // pending with a doubled delay.
        if (provisionResult == ProvisionResult.SUCCESS) {
            Log.d(TAG, "The next update will run after "+ " 24 hours");
            mProvisionStateMachine.setState(ProvisionState.IDLE);            
        } else {
            if(mProvisionStateMachine.isPersistentUpdatePending()) {
                mProvisionStateMachine.setState(ProvisionState.UPDATE_PENDING);
                setRetryUpdateHour();
            } else {
                mProvisionStateMachine.setState(ProvisionState.IDLE);
            }
        }

        // Final broadcast; it replaces DOWNLOADED_RESOURCES with PROVISION_COMPLETED.
        sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, provisionResult);

        // Restart happens only when doProvision asked for it; update runs always have mRestart
        // false.
        if (provisionResult == ProvisionResult.SUCCESS && mRestart) {
            mProvisionHandler.restart();
        }
    }


    /**
     * Prepares the app profile from the bundled profile and reports the outcome by broadcast and
     * return value; bValid drives the activated state set in finally.
     */
    public boolean loadFromBundle() {
        Log.d(TAG, "loadFromBundle entered");
        ApplicationPrefs ap = ApplicationPrefs.getInstance(mContext);

        boolean bValid = false;

        try {
            WifiNetworkHelper.logDbFileState(mContext);
    
            // With no non-empty bundled profile, nothing is extracted, bValid stays false and
            // FAILED is broadcast.
            if (ProvisionUtil.isNonEmptyProfilePresent(mContext)) {
                // remove update profile directory
                iPassFile profileUpdateDir = new iPassFile(mContext.getDir("Profile_update", Context.MODE_PRIVATE)
                        .toString());
                try {
                    profileUpdateDir.delete();
                } catch (Exception e) {
                    Log.e(TAG,
                            "failed to delete directory " + profileUpdateDir.getAbsolutePath());
                }
    
                // A failed zip creation is only logged; the extraction result below decides
                // validity.
                if (!ProvisionUtil.createProfileZip(mContext)) {
                    Log.e(TAG, "Bundle profile not found");
                }
    
                // loads into app profile dir
                bValid = ProvisionUtil.extractProfileZip(mContext);
    
                if (bValid) {
                    Config bundleConfig = Config.getUpdateInstance(mContext);
                    Config installedConfig = Config.getInstance(mContext);
                    bundleConfig.loadConfig();
    
                    String lastBundleExtracted = ap.getLastBundleExtracted();
    
                    Log.i(TAG, String.format("installed: %s %s bundle: %s %s lastBundleExtracted: %s",
                            installedConfig.getProfileID(), installedConfig.getProfileVersion(),
                            bundleConfig.getProfileID(), bundleConfig.getProfileVersion(),
                            lastBundleExtracted));
    
                    // Bundle records are loaded only if the bundle config is valid and its
                    // "id-version" differs from the last extracted one; otherwise bValid stays
                    // true from extraction and the existing data is kept.
                    if (bundleConfig.isValid()
                            && !lastBundleExtracted.equals(makeBundleInfo(
                                    bundleConfig.getProfileID(), bundleConfig.getProfileVersion()))) {
                        Log.i(TAG, "using data from bundle");
    
                        // Validity now depends on the DB load; on success the swap is posted and
                        // the bundle marker saved so the same bundle is not reloaded next start.
                        bValid = WifiNetworkHelper.loadWifiRecords(mContext);
    
                        if (bValid) {
                            mProvisionHandler.swapDbConfig(true);
                            ap.setLastBundleExtracted(makeBundleInfo(bundleConfig.getProfileID(),
                                    bundleConfig.getProfileVersion()));
                        }
                    } else {
                        Log.i(TAG, "using existing app data");
                    }
                } else {
                    Log.e(TAG, "Failed to unzip");
                }
            }
        } finally {
            if (bValid) {
                if (ap.isDefaultBundle()) {
                    Log.i(TAG, "Client in default activated mode");
                    ap.setActivatedState(1);
                } else {
                    Log.i(TAG, "Client in Complete activated mode");
                    ap.setActivatedState(2);
                    doUpdate();
                }
            }
            sendProvisionIntent(ProvisionOperationState.PROVISION_COMPLETED, bValid ? ProvisionResult.SUCCESS : ProvisionResult.FAILED );
        }

        // Record counts are read after the broadcast, for logging only.
        int dbRecCount = WifiNetworkHelper.getInstance(mContext).getRecordCount();
        int dbUpdateRecCount = WifiNetworkHelper.getUpdateInstance(mContext).getRecordCount();
        Log.d(TAG, String.format("valid config: %s record count = %d update record count = %d",
                Boolean.toString(bValid), dbRecCount, dbUpdateRecCount));

        Log.d(TAG, "loadFromBundle returned: " + bValid);
        return bValid;
    }

    private String makeBundleInfo(String id, String ver) {
        // Example: "ABC" and "3" give "ABC-3", the marker compared against the last extracted
        // bundle.
        return id + "-" + ver;
    }

    /**
     * Holds the run state and the persistent-pending flag; it has no locking of its own and relies
     * on callers holding the ProvisionManager monitor.
     */
    private class ProvisionStateMachine {
        /**
         * Starts OFFLINE until the constructor or a connectivity broadcast reports a connection.
         */
        private ProvisionState mState = ProvisionState.OFFLINE;
        private boolean mIsPersistentUpdatePending = false;

        ProvisionStateMachine() {
        }

        void setState(ProvisionState state) {
            // While OFFLINE every change is ignored; entering IDLE clears the pending flag, which
            // is why failure paths pick UPDATE_PENDING to keep retrying.
            if (mState != ProvisionState.OFFLINE) {
                mState = state;

                if (mState == ProvisionState.IDLE) {
                    setPersistentUpdatePending(false);
                }
            }
        }

        ProvisionState getState() {
            return mState;
        }

        void setPersistentUpdatePending(boolean val) {
            mIsPersistentUpdatePending = val;
        }

        boolean isPersistentUpdatePending() {
            return mIsPersistentUpdatePending;
        }

        public void onConnectivityStateChange(boolean connected) {
            // A connection leaves OFFLINE for UPDATE_PENDING when a persistent update is owed,
            // else IDLE; a connection in any other state changes nothing.
            if (connected) {
                if (mState == ProvisionState.OFFLINE) {
                    if (mIsPersistentUpdatePending) {
                        mState = ProvisionState.UPDATE_PENDING;
                    } else {
                        mState = ProvisionState.IDLE;
                    }
                }
            } else {
                // From a non-offline state this switches to OFFLINE and keeps the pending flag, so
                // an owed update resumes on reconnect.
                setState(ProvisionState.OFFLINE);
            }
        }
    }

    /**
     * Runs the periodic check on its looper under the ProvisionManager monitor, mirroring the
     * broadcast receiver's per-state handling.
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            synchronized (ProvisionManager.this) {
                super.handleMessage(message);

                switch (message.what) {

                case HMSG_PERIODIC_UPDATE_MSG:

                    Log.d(TAG, "Received PERIODIC_UPDATE_MSG");

                    // In this branch no next message is queued, so the five-minute poll stops
                    // until a time-change broadcast sends a new message.
                    if (ApplicationPrefs.getInstance(mContext).getAppActivatedState() != 2) {
                        Log.v(TAG, "Updates not allowed in default mode");
                    } else {
                        switch (mProvisionStateMachine.getState()) {
                        case IDLE:
                            if (shouldUpdate()) {
                                Log.d(TAG, "Initiating daily updates ..");
                                ProvisionManager.getInstance(mContext).doUpdate();
                            }
                            break;

                        case UPDATE_PENDING:
                            processPendingUpdate();
                            break;

                        case UPDATE_ACTIVE:
                            Log.d(TAG, "Active Update is in progress");
                            break;

                        case OFFLINE: // do nothing
                            break;

                        default:
                            Log.d(TAG, "unknown state");
                            break;
                        }

                        // The hasMessages check stops a time-change message from creating a second
                        // periodic chain alongside the one already queued.
                        if (!hasMessages(HMSG_PERIODIC_UPDATE_MSG)) {
                            sendEmptyMessageDelayed(HMSG_PERIODIC_UPDATE_MSG, FIVE_MINUTES_IN_MILLISECOND);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * TimeUtility implementation for detecting system time change 
     */
    private class TimeUtility {
        /**
         * Registration happens in the constructor; the constructor's caller keeps no reference to
         * this object.
         */
        public TimeUtility(Context context) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(Intent.ACTION_TIME_CHANGED);
            // Register the intent indicating time change
            context.registerReceiver(mTimeChangedBroadcastReceiver, intent);
        }

        /**
         * Implementation of Broadcast Receiver for detecting system time change
         * This is for initiating periodic updates of the app profile.
         **/
        BroadcastReceiver mTimeChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (ProvisionManager.this) {
                    final String action = intent.getAction();
                    Log.d(TAG, "Received intent: " + action);

                    // If the received intent is time change intent
                    if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                        Log.d(TAG, "Update State: " + mProvisionStateMachine.toString());
                        // A wall-clock change can move shouldUpdate and the retry deadline, so an
                        // immediate check is queued; the object argument 0 is not read by the
                        // handler.
                        Message msg = Message.obtain(mUpdateHandler, HMSG_PERIODIC_UPDATE_MSG, 0);
                        // Send a message for checking update
                        mUpdateHandler.sendMessage(msg);
                    }
                }
            }
        };
    }
    
    private class ProvisionHandler extends Handler {
        /**
         * Posted, so the swap runs on the handler's looper after the caller's current message
         * finishes.
         */
        public void swapDbConfig(boolean swapDb) {
        	post(new SwapDbConfig(swapDb));
        }
        
        private class SwapDbConfig implements Runnable {
        	private boolean mSwapDb;
        	
        	SwapDbConfig(boolean swapDb) {
        		mSwapDb = swapDb;
        	}
        	
            @Override
			public void run() {
            	Log.i(TAG, String.format("swapDbConfig: swapDb=%s", mSwapDb));
            	
                // The Wi-Fi network DB instances are swapped only when new records were loaded;
                // Config is always swapped.
                if (mSwapDb)
                    WifiNetworkHelper.swapInstances(mContext);

                Config.swapInstances(mContext);

                // Cached network lists and bitmaps are cleared so they reload from the swapped
                // data.
                IpassNwListStore.getInstance(mContext).clearCache();
                BitmapCache.getInstance().flush();
            }
        }
        
        public void restart() {
        	post(new Restart());
        }
        
        private class Restart implements Runnable {
            @Override
			public void run() {
            	Log.i(TAG, "RESTARTING...");
            	// Kills the app's own process at once, ending all threads and any work not yet
            	// persisted.
            	android.os.Process.killProcess(android.os.Process.myPid());		
            }
        }
    }
}

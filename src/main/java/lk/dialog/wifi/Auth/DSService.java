package lk.dialog.wifi.Auth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.ixvirio.easywifi.Hotspot;

import lk.dialog.wifi.Data.DsPref;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.NotificationService;
import lk.dialog.wifi.Util.TestAmIOn;
import lk.dialog.wifi.Util.iPassThread;
import lk.dialog.wifi.Wlan.InternetStatusCallback;

/**
 * Started service that runs Ixvirio login and registration on a worker thread and reports
 * login results by broadcasting ACTION_LOGIN_COMPLETE.
 */
public class DSService extends Service implements InternetStatusCallback {
  private static final String TAG = "OM.DSService";
  /**
   * 1000*60*30 = 1,800,000 ms between checks that restart NotificationService.
   */
  private static final long INTERVAL = 1000*60*30; // 30 minutes
  private Handler mHandler; 
  
  /** email being used for registration */
  private String mEmail;
  /** password being used for registration */
  private String mPassword;
  /** thread used for hotspotLogin, register */
  private iPassThread mThread;
  /** save application context */
  private Context mContext;
  /** reference to the DS object */
  private Hotspot mDsHotspot;

  /** keys for data within Bundle from callback */
  public static final String EXTRA_LOGIN_RESULT = "results";
  
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_PASSWORD = "password";

  /** Intent actions to perform DS methods */
  public static final String ACTION_LOGIN = "com.iPass.intent.DSLogin";
  public static final String ACTION_LOGOUT = "com.iPass.intent.DSLogout";
  public static final String ACTION_REGISTER = "com.iPass.intent.DSRegister";
  public static final String ACTION_FLUSHLOG = "com.iPass.intent.DSFlushLog";

  public static final String ACTION_LOGIN_COMPLETE = "com.iPass.intent.DSLoginComplete";

  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate");
    super.onCreate();
    mContext = getApplicationContext();
    mDsHotspot = new Hotspot(mContext, "YOUR_IXVIRIO_APP_ID");
    // Bound to the main looper, so the periodic check runs on the main thread.
    mHandler = new Handler(this.getMainLooper());
    // Starts a chain that reposts itself, so the first check comes one INTERVAL after creation,
    // not immediately.
    mHandler.postDelayed(new CheckNotificationService(), INTERVAL);
    
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    // A null intent gets a placeholder action that matches none of the actions below, so the call
    // only logs.
    String action = (intent==null)? "null intent" : intent.getAction();
    Log.d(TAG, "onStart: "+action);
    if (action.equals(ACTION_LOGIN)) {
      login();
   }
    else if (action.equals(ACTION_LOGOUT)) {
      logout();
   }
    else if (action.equals(ACTION_REGISTER)) {
      register(intent);
    }
    else if (action.equals(ACTION_FLUSHLOG))
      Log.flush();
  }

  /**
   * Method to logout from the DS services.
   */
  private void logout() {
  }

  /**
   * Method to initiate the DS registration.  This runs the registration
   * in it's own thread.
   * @param intent If the device is not registered yet, this should
   *               contain the credentials in extra fields of the intent.
   * @return 0 if the registration was started or is not needed, -1 otherwise
   */
  private int register(Intent intent) {
    int rv = -1;

    if (!Hotspot.libraryLoaded()) {
      Log.w(TAG, "register: native library was not loaded");
      rv = 0;
    }
    else if (!DsPref.getInstance(mContext).isDsRegistered()) {
      mEmail = intent.getStringExtra(EXTRA_EMAIL);
      mPassword = intent.getStringExtra(EXTRA_PASSWORD);

      if (mEmail.startsWith("00000")) {
        Log.e(TAG, "default dialer ID, skipping registration");
        return rv;
      }
      // mThread is shared with login(); a request while either job is still running is refused,
      // not queued.
      if (mThread!=null && mThread.isAlive()) {
        Log.e(TAG, "DSService thread in use, initialize aborted");
        return rv;
      }
      mThread = new iPassThread(new Runnable() {
        @Override
        public void run() {
          DSInit();
        }
      });
      mThread.start();
      rv = 0;
    }
    else {
      // Reached only when already registered, so this always prints "yes"; mEmail may be null if
      // no registration ran in this process.
      Log.d(TAG, String.format("isDSRegistered=%s %s",
          (DsPref.getInstance(mContext).isDsRegistered())? "yes" : "no",
          mEmail));
      rv = 0;
    }
    return rv;
  }
  
  /**
   * Method to create the account and add the device to the DS server
   */
  private void DSInit() {
    Log.i(TAG, "DSInit: email="+mEmail);
    if (mDsHotspot.hotspotAccountCreate(mEmail, mPassword, true, true, true, true, true, true)) {
      Log.d(TAG, "hotspotAccountCreate succeeded");
      if (mDsHotspot.hotspotAccountAddDevice()) {
        // The registered flag is set only after the device is added, so a failed add leaves
        // registration to be tried again on the next ACTION_REGISTER.
        DsPref.getInstance(mContext).setDsRegistered(true);
        Log.d(TAG, "hotspotAccountAddDevice succeeded");
      }
      else {
        Log.e(TAG, "hotspotAccountAddDevice FAILED");
      }
    }
    else {
      // A failed create is not final: only result 419 stops here, and any other result still tries
      // to add the device.
      int res = mDsHotspot.hotspotAccountExists(mEmail, mPassword);
      Log.d(TAG, String.format("hotspotAccountExists returned %d", res));
      if (res == Hotspot.DS_ACCOUNT_DOES_NOT_EXIST) {
        Log.e(TAG, "No account exists, and create failed");
      }
      else if (mDsHotspot.hotspotAccountAddDevice()) {
        Log.d(TAG, "hotspotAccountAddDevice succeeded");
        DsPref.getInstance(mContext).setDsRegistered(true);
      }
      else {
        Log.e(TAG, "hotspotAccountAddDevice FAILED");
      }
    }
  }
  
  /**
   * Method to initiate the login to DS services and the internet
   *
   * @return a DS_CONNECT_* value
   */
  private int login() {
    int rv = DSWrapper.DS_CONNECT_OK;

    if (!Hotspot.libraryLoaded()) {
      Log.w(TAG, "login: native library was not loaded");
      // Broadcasts a failure so receivers get an answer even without the native library; rv stays
      // DS_CONNECT_OK.
      sendResult(DSWrapper.DS_CONNECT_LOGIN_FAILED);
    }
    else if (mDsHotspot == null) {
      Log.e(TAG, "_dsHotspot not initialized");
      // This branch and the busy branch below report only through the return value; nothing is
      // broadcast.
      rv = DSWrapper.DS_CONNECT_REG_UNKNOWN;
    }
    else if (mThread!=null && mThread.isAlive()) {
      Log.e(TAG, "DSService thread in use, login aborted");
      rv = DSWrapper.DS_CONNECT_ERROR;
    }
    else {
      mThread = new iPassThread(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "hotspotLogin entry");
          int rv = mDsHotspot.hotspotLogin((WifiManager)
             mContext.getSystemService(Context.WIFI_SERVICE));
          Log.d(TAG, String.format("hotspotLogin exit %d", rv));
          // Runs on the worker thread; the hotspotLogin result is broadcast unchanged.
          sendResult(rv);
        }
      });
      mThread.start();
    }
    return rv;
  }
  
  /**
   * The system will call this to perform the bind operation. Required by subclasses.
   * Application components (clients) can use Context.bindService() 
   * to retrieve a persistent connection to a service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
 
  /**
   * Method to handle the DS login result and send a broadcast intent for
   * any registered receivers with an EXTRA_LOGIN_RESULT data field.
   * @param result the result from the DS login
   */
  private void sendResult(int result) {
    Intent intent = new Intent();
    intent.setAction(ACTION_LOGIN_COMPLETE);
    intent.putExtra(EXTRA_LOGIN_RESULT, result);
    mContext.sendBroadcast(intent);
  }

  @Override
  public void onInternetStatusCallback(TestAmIOn.INTERNET_STATUS status, int id) {
      // Any status other than CONNECTED is reported as DS_CONNECT_ERROR.
      Log.d(TAG, "OnInternetStatusCallback: "+status.toString()); 
      if(status==TestAmIOn.INTERNET_STATUS.CONNECTED)
          sendResult(DSWrapper.DS_CONNECT_OK);
      else
          sendResult(DSWrapper.DS_CONNECT_ERROR);
  }
  
  /**
   * Class to check Notification Service
   */
  class CheckNotificationService implements Runnable{

      @Override
      public void run() {
          Intent intent = new Intent(getApplicationContext(), NotificationService.class);
          startService(intent);                 //Start Notification Service
          // Posts a new instance each time, so the check repeats every INTERVAL while the
          // handler's looper runs.
          mHandler.postDelayed(new CheckNotificationService(), INTERVAL);
      }
  }
}

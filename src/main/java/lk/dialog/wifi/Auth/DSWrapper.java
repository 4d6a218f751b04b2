/*
 * Defines the integer result codes that the login flow reports, and declares the entry points into
 * the ixvirio-jni native library. The static initializer tries to load that library once, when the
 * class is first initialized. A load failure is only logged, so the class still initializes, and
 * each later call to one of the native methods then throws UnsatisfiedLinkError. Every method
 * except nativeHotspotLog needs a DSWrapper instance; the static one can be called directly, and
 * that call also triggers class initialization first.
 */
package lk.dialog.wifi.Auth;

import android.util.Log;

/**
 * Ixvirio logic
 * This class provides access to the native DS methods
 */
public class DSWrapper {
  /**
   * Used only by the android.util.Log calls in the static initializer below, not by the app's own
   * Log helper used in DSService.
   */
  private static final String TAG = "OM.DSWrapper";

  
  /** result codes for hotspotLogin */
  public static final int DS_CONNECT_OK = 50;
  /**
   * The codes sit in separate bands: 50 to 54, 100 to 105, 150 to 154, and 255.
   * DSService.sendResult broadcasts the raw int from hotspotLogin as the EXTRA_LOGIN_RESULT extra,
   * so receivers compare against these values. DSService also sends DS_CONNECT_LOGIN_FAILED itself
   * when the native library is not loaded.
   */
  public static final int DS_CONNECT_OK_NOTICE = 51;
  public static final int DS_CONNECT_OK_NO_LOGIN = 52;
  public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
  public static final int DS_CONNECT_NOTICE = 54;
  public static final int DS_CONNECT_LOGIN_FAILED = 100;
  public static final int DS_CONNECT_NO_CREDENTIALS = 102;
  public static final int DS_CONNECT_NEED_USERNAME = 103;
  public static final int DS_CONNECT_NEED_PASSWORD = 104;
  public static final int DS_CONNECT_NEED_BOTH = 105;
  public static final int DS_CONNECT_REG_COMPLETE = 150;
  public static final int DS_CONNECT_REG_PENDING = 151;
  public static final int DS_CONNECT_REG_ERROR = 152;
  /**
   * DSService.login returns this when its Hotspot field is null.
   */
  public static final int DS_CONNECT_REG_UNKNOWN = 153;
  public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
  /**
   * DSService returns this when its worker thread is still running. It also broadcasts this for
   * any internet status other than CONNECTED.
   */
  public static final int DS_CONNECT_ERROR = 255;
  
  static {
       // Runs once, when the class is first initialized; every native method below needs
       // "ixvirio-jni" loaded before its first call.
       try {
           // On Android the name maps to the platform file libixvirio-jni.so in the app's native
           // library directory.
           System.loadLibrary("ixvirio-jni");
       } catch (UnsatisfiedLinkError e) {
           Log.e(TAG, "loadLibrary failed for ixvirio-jni");
           Log.e(TAG, e.getMessage());
       }
  }
  
  /**
   * Because these are instance methods, a DSWrapper must be constructed first. Constructing it
   * forces the static load attempt to run before any native call.
   */
  public native String stringFromJNI();
  public native void nativeHotspotInit();
  public native boolean nativeHotspotMapIsBroken();
  public native void nativeHotspotSetDeviceId(String deviceId);
  public native int nativeHotspotAccountExists(String email, String pw);
  public native boolean nativeHotspotAccountCreate(
             String email, String pw, boolean holidays, boolean hotspotDeals,
             boolean optimaxUpdate, boolean termsConduct, boolean termsUse,
             boolean minimumAge);
  public native boolean nativeHotspotAccountAddDevice();
  public native boolean nativeHotspotAccountEdit(int holidays, int hotspotDeals,
             int optimaxUpdate, int termsConduct, int termsUse, int minimumAge);
  /**
   * SSID is passed as an int here, not as a network-name string; callers must supply whatever
   * identifier the native side expects.
   */
  public native boolean nativeHotspotCredentialEdit(int SSID, String username,
             String password);
  public native boolean nativeHotspotCredentialAdd(int SSID, String username,
             String password);
  public native boolean nativeHotspotCredentialDelete(int SSID);
  public native int nativeHotspotLogin(String devPath, String linkPath);
  public native int nativeHotspotLogout();
  public native void nativeHotspotLocationUpdate(double latitude,
             double longitude, double altitude, float accuracy,
             String networkId, String bssid, String ssid);
  public native int nativeHotspotGetGpsMinAccuracy();
  public native String nativeHotspotGetDot11uAp();
  public native boolean nativeHotspotUpdateDot11uAps();
  public native boolean nativeHotspotCommunityMessageEnable();
  public native boolean nativeHotspotCommunityMessageDisable();
  public native boolean nativeHotspotCommunityMessageIsEnabled();
  public native boolean nativeHotspotEasywifiNetworkEnable();
  public native boolean nativeHotspotEasywifiNetworkDisable();
  public native boolean nativeHotspotEasywifiNetworkIsEnabled();
  public native boolean nativeHotspotExtendedNetworkEnable();
  public native boolean nativeHotspotExtendedNetworkDisable();
  public native boolean nativeHotspotExtendedNetworkIsEnabled();
  public native boolean nativeHotspotReportLocationEnable();
  public native boolean nativeHotspotReportLocationDisable();
  public native boolean nativeHotspotReportLocationIsEnabled();
  public native boolean nativeHotspotAutoConnectEnable();
  public native boolean nativeHotspotAutoConnectDisable();
  public native boolean nativeHotspotAutoConnectIsEnabled();
  public native boolean nativeHotspotTestNetwork();
  public native String nativeHotspotUuid();
  public native String nativeHotspotVersion();
  public native String nativeHotspotToHex(String uuid);
  public native String nativeHotspotHotspotMessage();
  public native boolean nativeHotspotRegistrationIsComplete();
  public native String nativeHotspotGetUserAgent();
  public native boolean nativeHotspotCanLogout();
  public native String nativeHotspotRegUrl();
  public native String nativeHotspotGetSig();
  
  /** Debugging method to write to the native log */
  public static native void nativeHotspotLog(String log);

}

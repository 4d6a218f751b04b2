package lk.dialog.wifi.Auth;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.HttpURLConnection;

import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Wlan.ConnMgrStatusNotification;

/**
 * Authenticator class for Guest Login. Inheris the GISAuthenticator
 * class but overrides the functionality for authentication handled
 * during initial connection state
 */

public class GCAuthenticator extends GISAuthenticator {
    private static final String TAG = "OM.GCAuthenticator";

    /**
     * Static, so constructing another GCAuthenticator replaces the captcha callback used by every
     * instance.
     */
    private static CaptchaCallback mCaptchaCallback;
    private int mCaptchaPollCount = 0;

    /** Authentication method string for preferences */
    public static final String AUTH_METHOD = "GC";
    
    private static final int CAPTCHA_FAILED = 100;
    private static final int CAPTCHA_SUCCESS = 50;
    /**
     * Compared with '>', so the 16th counted failure triggers the logoff; the counter is reset
     * only then, not on success.
     */
    private static final int MAX_CAPTCHA_RETRY = 15;
    private int mCaptchaRetryCount = 0;
    
    /**
     * Counts polls, not seconds: up to 61 re-requests of mLastUrl are made before giving up, each
     * after the page's delay.
     */
    private static final int MAX_CAPTCHA_TIMEOUT = 60;
    private int mCaptchaState = 0;
    
    public GCAuthenticator(Context context, CaptchaCallback callback) {
        super(context);
        Log.d(TAG, "******** GCAuthenticator ********");
        mCaptchaCallback = callback;
        mContext = context;
    }   

    /**
     * Callback Method for the easywifi HTTP interface  
     * @param userReq The user request passed to the easywifi http interface
     */
    @Override
    public void httpInterfaceCallback(UserRequest userReq) {

        // 200 and 302 both go through GIS parsing; any other value ends the attempt with a
        // callback.
        int statusCode = mHTTPManager.getMappedStatusCode();
        GISInfo gisInfo = null;
        
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                if (mGISState == GIS_LOGGING_OFF) {
                    /*
                     ** Usually a redirect occurs during the logoff callback.
                     ** This is due to a MAC-address change at the access
                     ** router after logout.   This occurs with routers
                     ** using MAC address filtering.  If this happens then
                     ** just ignore the redirect and set state back to
                     ** DISCONNECTED.
                     */
                    Log.i(TAG, "Ignoring redirect during log off");
                    // 150 is the same response reset() reports after a logoff.
                    mGISState = GIS_LOGGED_OFF;
                    mGISResponse = GisResponseCode.GIS_RESP_LOGOFF_SUCCESS;
                    mGISCallback.gisAuthenticatorCallback();
                    break;
                }

                GISMessageParser gisMessageParser = new GISMessageParser();
                if (gisMessageParser.parse(mHTTPManager.getResponseData()) == true) {
                    gisInfo = gisMessageParser.getGISInfo();
                }

                // If we couldn't get a new GIS message
                if (gisInfo == null) {
                    handleNoGisTags(statusCode,
                            mHTTPManager.getResponseData());
                } else {
                    processGISnCaptchaInfo(gisInfo);
                }
                break;
            default:
                // Negative codes come from socket failures and map to -2; other unexpected HTTP
                // codes map to -1.
                if (statusCode < 0) {

                    Log.e(TAG, "socket exception: "
                            + mHTTPManager.getExceptionMessage());
                    mGISResponse = GisResponseCode.GIS_NETWORK_ERROR;
                } else {
                    Log.e(TAG, String.format(
                            "unexpected statusCode=%d", statusCode));
                    mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
                }
                mGISState = GIS_LOGGED_OFF;
                mGISCallback.gisAuthenticatorCallback();
                break;
        }
    }
    
    /**
     * Process the HTTP response when we couldn't locate any GIS message
     * in the response.
     * @param statusCode The status code of the HTTP response
     * @param responseData The data of the HTTP response
     */
    @Override
    protected void handleNoGisTags(int statusCode, String responseData) {

        if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // handle HTTP redirect without GIS message
            String locRedirect = mHTTPManager.getResponseHeader(LOCATION);

            if (locRedirect != null) {
                Log.d(TAG, "processing redirect URL: "
                                + locRedirect);
                // mLastUrl follows the redirect so later captcha polling re-requests the page
                // actually reached.
                mHTTPManager.sendHttpRequest(locRedirect,
                        0, null);
                mLastUrl = locRedirect;
            } else {
                Log.e(TAG, String.format(
                        "302 Location header not found"));
                // Without a Location header the attempt ends as disconnected with response -1.
                mGISState = GIS_LOGGED_OFF;
                mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
                mGISCallback.gisAuthenticatorCallback();
            }
        } else {
            super.handleNoGisTags(statusCode, responseData);
        }
    }
    
    private void processGISnCaptchaInfo(GISInfo gisInfo){

        /*
         * The following sections describe customizations for each state of the
         * authentication process, i.e. Capcha, kickoff connection....
         * getResponseCode isn't part of the SDP spec and is specific
         * to the site.
         */
        int responseCode = gisInfo.getResponseCode();
        
        Log.d(TAG, "processGISnCaptchaInfo started with GIS Message: " + gisInfo.toString());
        
        // case 201 sits after default but still matches by value; only 0, 100 and 201 get custom
        // handling.
        switch (responseCode) {
        
        case GisResponseCode.GIS_RESP_NO_ERROR:
            /*
             * Start the Captcha procedure. This is a non-standard response
             * which is used for kickstarting the captcha procedure. Old
             * cookies are cleared and the standard GIS procedure continues.
             */

            mGISState = GIS_LOGGING_IN;
            String loginURL = gisInfo.getLoginURL();

            
            // Both the HTTP manager's cookies and the WebView cookie store are cleared so the
            // captcha starts without an earlier session; createInstance runs before CookieManager
            // is used, and failures are only logged so the GIS step still runs.
            mHTTPManager.clearCookies();
            try {
                CookieSyncManager.createInstance(mContext).sync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeAllCookie();
                String getCookie = cookieManager.getCookie(loginURL);
                cookieManager.setCookie(loginURL, getCookie);
            } catch (Exception e) {
                Log.e(TAG, "Exception occured :" + e.getMessage());
            }

            super.processGISInfo(gisInfo);
        
            break;
        
        case GisResponseCode.GIS_RESP_LOGIN_FAILED:
            /*
             * Login failure. Trigger a disconnection connection state and
             * restart the GIS procedure.
             */
            reset();
            // fall through
        default:
            super.processGISInfo(gisInfo);
            // Treat all other labels as Error states
            break;

        case GisResponseCode.GIS_RESP_AUTH_PENDING:

            try {
              // Blocks the calling thread for getDelay() seconds before every poll, e.g. a delay
              // of 5 sleeps 5000 ms.
              Thread.sleep(gisInfo.getDelay() * 1000);
            } catch (InterruptedException ex) {
              Log.e(TAG, "processGISnCaptchaInfo Proxy Detect Sleep Interrupted");
            }
          
            CaptchaMessageParser captchaMessageParser = new CaptchaMessageParser();
            String response = mHTTPManager.getResponseData();
            if(captchaMessageParser.isCaptchaAvailable(response)){
              if (captchaMessageParser.parse(response) == true) {
                // Kept in a field because reset() checks it to decide whether a logoff is needed.
                mCaptchaState = captchaMessageParser.getGISInfo().getResponseCode();
                switch (mCaptchaState){
                  
                  case CAPTCHA_SUCCESS:
                    // Notify the captcha about the success
                    mCaptchaCallback.notifyCaptchaStatus(ConnMgrStatusNotification.CAPTCHA_SUCCESS, "");
                    Log.i(TAG, "Captcha Success");
                    break;
                    
                  case CAPTCHA_FAILED:
                    mCaptchaRetryCount ++;
                    Log.i(TAG, "Captcha Failed");
                    
                    if(mCaptchaRetryCount > MAX_CAPTCHA_RETRY){
                      /*Captcha failed after the max number of retry attempts:
                       *Reset the connection
                       *Change the GIS state
                       *Notify the callback (This will trigger re-connection)*/
                      
                      Log.i(TAG, "Max number of captcha attempts exceeded");

                      logoff("", "");
                      mGISState = GIS_LOGGED_OFF;
                      mCaptchaRetryCount = 0;
                      mGISCallback.gisAuthenticatorCallback();
                      // the session is torn down: no further poll
                      return;
                      
                    }
                    break;
                } 
                              
              }
            }
            
            String nextUrl;
            // A results URL appears only in the final success or failure response; without it the
            // captcha is still processing and the last URL is polled again.
            if ((nextUrl = gisInfo.getLoginResultsURL()) != null) {
          
              // Will get here occasionally, i.e loginSuccess and Failure
              // But not the Processing one since there is no url in the normal captcha
              // response.

            mGISState = GIS_POLLING;
            mLogOffURL = gisInfo.getLogoffURL();
            // Acknowledge the captcha status
            mCaptchaCallback.notifyCaptchaStatus(ConnMgrStatusNotification.CAPTCHA_URL_LAUNCH, gisInfo.getRedirectionURL());

            mHTTPManager.sendHttpRequest(nextUrl, 0, null);
            mLastUrl = gisInfo.getLoginResultsURL();
            
            } else {
              
              if (mCaptchaPollCount > MAX_CAPTCHA_TIMEOUT) {

                Log.e(TAG, "processGISnCaptchaInfo: exceeded maximum attempts");
                
                // Gives up after MAX_CAPTCHA_TIMEOUT polls and reports disconnected with -1.
                mGISState = GIS_LOGGED_OFF;
                mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
                mCaptchaPollCount = 0;
                mGISCallback.gisAuthenticatorCallback();

              } else {
                Log.e(TAG, "processGISnCaptchaInfo polling captcha url");
                mCaptchaPollCount++;
                mHTTPManager.sendHttpRequest(mLastUrl, 0, null);
              }
            }
            break;

        }

    }
    
    /* To handle connection drop and losing the real IP.
     * Ready for the next GIS login attempt.
     * Notify the callback.*/
    public void reset(){  
      // A drop after redirection or after captcha success logs off first and reports 150;
      // otherwise it reports -2 without a logoff.
      if(mGISState == GIS_LOGGED_IN || mCaptchaState == CAPTCHA_SUCCESS){
        /* Connection drop while in the redirection phase.
         * Disconnect the connection.
         * Set the connection state to  disconnected. 
         * Notify the disconnection.*/
        Log.e(TAG, "Login Failed. Disconnecting the connection.");
        logoff("", "");
        mGISState = GIS_LOGGED_OFF;
        mGISResponse = GisResponseCode.GIS_RESP_LOGOFF_SUCCESS;
      }
      else{
      
        mGISState = GIS_LOGGED_OFF;
        mGISResponse = GisResponseCode.GIS_NETWORK_ERROR;
      }
      // The callback fires before resetConnection runs.
      mGISCallback.gisAuthenticatorCallback();
      
      mHTTPManager.resetConnection();
      Log.d(TAG, "GISAuthenticator::reset : Sucess ");
    }
    
}

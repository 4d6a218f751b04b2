/*
 * Adds a captcha prelogin step to the GIS login flow. HTTP results arrive in
 * httpInterfaceCallback, where replies without prelogin tags go to the parent handler and the rest
 * are parsed into a CGInfo. A reply with a prelogin URL hands that URL to the CaptchaCallback and
 * starts polling the results URL. Each status reply then goes to processCaptchaInfo, which polls
 * again, retries the parent login, or ends with a GIS response code and a callback.
 */
package lk.dialog.wifi.Auth;

import android.content.Context;

import java.net.HttpURLConnection;

import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Wlan.ConnMgrStatusNotification;

public class CGAuthenticator extends GISAuthenticator{

	private static final String TAG = "OM.CGAuthenticator";

	public static final String AUTH_METHOD = "CG";

	private static final String CG_PRELOGIN_START_TAG = "<PreLogin>";

	// Captcha start and end tags
	private static final String CG_PRELOGIN_STATUS_REPLY_START_TAG = "<PreLoginStatusReply>";

	/**
	 * Static, so all instances share it, and each new CGAuthenticator replaces the callback that
	 * every instance uses.
	 */
	private static CaptchaCallback mCaptchaCallback;

	private String mLoginResultsUrl = "";
	private int mRetryLimit = 0;
	private long mCaptchaPollStartTime = 0L;
	/**
	 * Poll window in milliseconds, counted from mCaptchaPollStartTime.
	 */
	private int mCaptchaTimeout = 240000; // 240000milliseconds(4min) default
											// value
	private boolean mIsCaptchaPending = false;

	/**
	 * Captcha successes followed by a parent login since the last login(); capped at three.
	 */
	private int mRetryCount = 0;

	public CGAuthenticator(Context context, CaptchaCallback captchacallback) {
		super(context);
		Log.i(TAG, "********CGAuthenticator ********");
		mCaptchaCallback = captchacallback;
		mContext = context;
	}

	@Override
	public void httpInterfaceCallback(UserRequest userRequest) {
		// Parse the result of the last request to be serviced at the HTTP
		// Manager.

		// save the results from httpmanager
		int statusCode = mHTTPManager.getMappedStatusCode();
		String response = mHTTPManager.getResponseData();
		CGInfo cgInfo = null;

		// a response without prelogin tags is left to the GIS handler
		if (!StringUtil.isNullOrEmpty(response)
				&& !response.contains(CG_PRELOGIN_START_TAG)
				&& !response.contains(CG_PRELOGIN_STATUS_REPLY_START_TAG)) {
			super.httpInterfaceCallback(userRequest);
			return;
		}

		// A response that isNullOrEmpty accepts skips the delegation above; with status 200 or 302
		// the parser then rejects it and handleNoGisTags runs.
		switch (statusCode) {

		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_MOVED_TEMP: {
			CGMessageParser cgParser = new CGMessageParser();

			if (cgParser.parse(response)) {
				cgInfo = cgParser.getCGInfo();
			}

			if (cgInfo == null) {
				handleNoGisTags(statusCode, response);
				break;
			}

			// Captcha is available
			if (!StringUtil.isNullOrEmpty(cgInfo.getPreLoginUrl())) {
				mCaptchaCallback.notifyCaptchaStatus(ConnMgrStatusNotification.CAPTCHA_URL_LAUNCH,
						cgInfo.getPreLoginUrl());
				// save the results url and retrylimit
				mLoginResultsUrl = cgInfo.getPreLoginResultsURL();
				try {
					mRetryLimit = cgInfo.getPreLoginRetryLimit();
				} catch (NumberFormatException ex) {
					Log.e(TAG, "NumberFormatException: "
							+ ex.getMessage());
				}
				mCaptchaPollStartTime = System.currentTimeMillis();
				mIsCaptchaPending = true;
				mHTTPManager.sendHttpRequest(mLoginResultsUrl, 0, null);
			} else {
				processCaptchaInfo(cgInfo);
			}
			break; 
		}

		default:
			if (statusCode < 0) {
				Log.e(TAG, "socket exception: "
						+ mHTTPManager.getExceptionMessage());
				mGISResponse = GisResponseCode.GIS_NETWORK_ERROR;
			} else {
				Log.e(TAG, String.format(
						"unexpected statusCode=%d",
						statusCode));
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
			}
			mGISState = GIS_LOGGED_OFF;
			mGISCallback.gisAuthenticatorCallback();
			// The captcha UI hears about the failure only if a prelogin URL was shown and no
			// success has cleared the flag since.
			if (mIsCaptchaPending) {
				mCaptchaCallback.notifyCaptchaStatus(ConnMgrStatusNotification.CAPTCHA_FAILED, "");
			}
			break;
		}
	}

	// Handle specific captcha response codes
	private void processCaptchaInfo(CGInfo cgInfo) {
		Log.d(TAG, "processCaptchaInfo: " + cgInfo.toString());
		// Codes are matched against GisResponseCode values; any other code falls to default, so no
		// callback fires and no further poll is sent.
		int responseCode = cgInfo.getResponseCode();
		switch (responseCode) {
		case GisResponseCode.GIS_RESP_LOGIN_SUCCESS:
			mCaptchaCallback.notifyCaptchaStatus(ConnMgrStatusNotification.CAPTCHA_SUCCESS, "");
			// reset the pending flag
			mIsCaptchaPending = false;
			// retry the login, at most 3 times
			if (++mRetryCount <= 3) {
				// Example: the first three successful captchas after a login() each start a new
				// parent login, and the fourth ends with GIS_PROTOCOL_ERROR instead.
				super.login();
			} else {
				Log.e(TAG, "Exceeded captcha redirects");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
			}
			break;

		case GisResponseCode.GIS_RESP_LOGIN_FAILED:
			Log.e(TAG, "Captcha Failed");
			mGISState = GIS_LOGGED_OFF;
			mGISResponse = GisResponseCode.GIS_RESP_LOGIN_FAILED;
			mGISCallback.gisAuthenticatorCallback();
			break;

		case GisResponseCode.GIS_RESP_SERVER_TIMEOUT:
			Log.e(TAG, "Captcha Failed: Timeout.");
			mGISResponse = GisResponseCode.GIS_RESP_SERVER_TIMEOUT;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			break;

		case GisResponseCode.GIS_RESP_SERVER_DISABLED:
			Log.e(TAG, "Captcha Failed: Server Disabled");
			mGISResponse = GisResponseCode.GIS_RESP_SERVER_DISABLED;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			break;

		// pending Captcha. keep polling until the retry limit
		// is reached or the poll times out
		case GisResponseCode.GIS_RESP_AUTH_PENDING:
			Log.e(TAG, "Captcha Authentication: Pending");
			// Example: with RetryLimit 5, a reply with RetryCount 4 polls again and one with 5
			// stops, and with the default limit of 0 the first pending reply stops. Elapsed time
			// is checked too, so a poll at 239 seconds goes out but one at 240 seconds does not.
			if (cgInfo.getPreLoginRetryCount() < mRetryLimit
					&& System.currentTimeMillis() - mCaptchaPollStartTime < mCaptchaTimeout) {
				mHTTPManager.sendHttpRequest(mLoginResultsUrl, 0, null);
			} else {
				Log.e(TAG, "Exceeded max retry limit or has timed-out");
				mCaptchaCallback.notifyCaptchaStatus(ConnMgrStatusNotification.CAPTCHA_FAILED, "");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_RESP_LOGIN_ABORTED;
				mGISCallback.gisAuthenticatorCallback();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public boolean login() {
		// Resets the retry budget only for logins started from outside; the captcha success path
		// calls super.login() directly, so the count keeps growing there.
		mRetryCount = 0;
		return super.login();
	}
}

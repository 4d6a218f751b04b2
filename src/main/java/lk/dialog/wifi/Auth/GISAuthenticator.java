/*
 * Performs a web-portal login over HTTP as a state machine: login() requests a configured sniff
 * URL, and each reply comes back through httpInterfaceCallback. That method either parses GIS tags
 * into a GISInfo for processGISInfo or, when there are no tags, hands the reply to
 * handleNoGisTags, which follows a 302 Location or a meta refresh. Each reply ends one of two
 * ways. Either the next request is sent and the code waits for the next callback, or mGISState and
 * mGISResponse are set and the shared GISCallback is called, and its owner then reads
 * getGisResponseCode(). initialize() must run before login, logoff or abort, because all three
 * call that callback. The logoff URL from a successful login is kept in a static field shared by
 * all instances.
 */
package lk.dialog.wifi.Auth;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Http.HttpCallBack;
import lk.dialog.wifi.Http.HttpClientManager;
import lk.dialog.wifi.Http.UserRequest;
import lk.dialog.wifi.Util.AmIOnEntry;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;

public class GISAuthenticator implements HttpCallBack, BaseAuthenticator {
	private static final String TAG = "OM.GISAuthenticator";
	public static final String AUTH_METHOD = "GI";

	protected static final int GIS_LOGGED_OFF = 1;
	/**
	 * GIS_INIT has the same value as GIS_LOGGED_OFF, so the machine starts logged off and the two
	 * states cannot be told apart.
	 */
	protected static final int GIS_INIT = GIS_LOGGED_OFF;
	protected static final int GIS_INITIAL_LOGIN = 2;
	protected static final int GIS_LOGGING_IN = 3;
	protected static final int GIS_LOGGED_IN = 4;
	protected static final int GIS_LOGGING_OFF = 5;
	protected static final int GIS_ABORT = 6;
	protected static final int GIS_POLLING = 7;
	protected static final String LOCATION = "location";

	/**
	 * Static, so the context and callback set by the latest constructor or initialize() call are
	 * shared by every instance.
	 */
	protected static Context mContext;
	protected static GISCallback mGISCallback;

	/**
	 * Index into the configured sniff list; login() advances it before reading, so it names the
	 * entry used by the latest login.
	 */
	private int mAmIOnIndex = 0;
	protected int mGISState;
	/**
	 * Result for the callback owner, read through getGisResponseCode() because the callback
	 * carries no arguments.
	 */
	protected int mGISResponse;
	/**
	 * Counts 302 hops followed since login(); like mProxyCount and mAuthPendingCount, it is reset
	 * only in login() and capped by MAX_REDIRECT.
	 */
	private int mRedirectCount;
	protected HttpClientManager mHTTPManager;
	private int mProxyCount;
	private int mAuthPendingCount;
	/**
	 * Last URL requested by a redirect, meta refresh, login POST, poll or proxy step; a proxy
	 * reply without NextURL sends to it again.
	 */
	protected String mLastUrl;
	/**
	 * Marker text a plain 200 page must contain to count as already logged in; it is taken from
	 * the same sniff entry as the URL.
	 */
	private String mAmIOnResp;
	private String mUserName;
	private String mPassword;
	protected static String mLogOffURL = null;
	/**
	 * Sent as the OriginatingServer field of the login POST.
	 */
	private String SNIFF_URL = "http://sniff1.example/";

	public GISAuthenticator(Context context) {
		mContext = context;
		mHTTPManager = new HttpClientManager(this, Constants.USER_AGENT);
	}
	
	/**
	 * Leaves mHTTPManager null, so any method that sends, aborts or exits requests needs the
	 * Context constructor.
	 */
	public GISAuthenticator() {
	}

	@Override
	public void initialize(GISCallback gisCallback) {
		mGISState = GIS_LOGGED_OFF;
		mGISCallback = gisCallback;
	}

	/**
	 * Because GIS_INIT equals GIS_LOGGED_OFF, this is true only in the logged-off and logged-in
	 * states.
	 */
	public boolean isIdle() {
		return (mGISState == GIS_INIT || mGISState == GIS_LOGGED_IN ||
			mGISState == GIS_LOGGED_OFF);
	}

	@Override
	public boolean login() {
		boolean ret = false;

		// Each login attempt starts with fresh limits for redirects, proxy replies and pending
		// replies.
		mProxyCount = 0;
		mAuthPendingCount = 0;
		mRedirectCount = 0;

		Log.d(TAG, "******** LOGIN ********");
		Log.d(TAG, "login started with initial state " + mGISState);
			ArrayList<AmIOnEntry> amIOnList = Config.getInstance(mContext).getAmIOnList();

			// With nothing to probe, the attempt fails at once with a protocol error and login()
			// returns false, although the callback has already fired.
			if (amIOnList.size() == 0)
			{
				Log.e(TAG, "No sniff URL configured");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
			}
			else
			{
				// rotate through the configured sniff entries
				mAmIOnIndex = (mAmIOnIndex + 1) % amIOnList.size();
				// The index moves before it is read. With three entries, successive logins use
				// entries 1, 2, 0; with one entry, always 0.
				String url = amIOnList.get(mAmIOnIndex).getUrl();
				mAmIOnResp = amIOnList.get(mAmIOnIndex).getResponse(); 
	
				Log.d(TAG, "Initial URL: " + url);
				mGISState = GIS_INITIAL_LOGIN;
				// GET request
				mHTTPManager.sendHttpRequest(url,
						0, null,
						0);
				// True only means the first GET went out; the outcome arrives later through the
				// callback.
				ret = true;
			}
		return ret;

	}

	@Override
	public boolean logoff(String ssid, String url) {

		Log.d(TAG, "******** LOGOUT ********");
		// The URL kept for the SSID (LogoutStore) is used; the captcha authenticators pass none
		// and use the one of their last code 50. Without either, nothing is sent and the callback
		// reports 150 at once, as for a successful logoff.
		String logOffURL = (url != null && url.length() > 0) ? url : mLogOffURL;
		if (logOffURL != null && logOffURL.length() > 0) {
			mGISState = GIS_LOGGING_OFF;
			Log.d(TAG, "logoff LogOff URL: " + logOffURL
					+ "for SSID" + ssid);
			mHTTPManager.sendHttpRequest(logOffURL,
					0, null);
		} else {
			Log.d(TAG, "WARNING: logoff URL not available");
			mGISState = GIS_LOGGED_OFF;
			mGISResponse = GisResponseCode.GIS_RESP_LOGOFF_SUCCESS;
			mGISCallback.gisAuthenticatorCallback();
		}

		// Returns true on both paths; completion is reported through the callback.
		return true;
	}

	@Override
	public boolean abort() {
		boolean bresult = true;
		// The state is set to GIS_ABORT before asking the manager. If mHTTPManager.abort() returns
		// false, the callback fires at once with GIS_RESP_NO_ERROR and false is returned;
		// otherwise true is returned and the state stays GIS_ABORT.
		mGISState = GIS_ABORT;
		if (!mHTTPManager.abort()) {
			mGISState = GIS_LOGGED_OFF;
			Log.d(TAG, "GISAuthenticator::abort : Sucess ");
			mGISResponse = GisResponseCode.GIS_RESP_NO_ERROR; // return some non error value
			mGISCallback.gisAuthenticatorCallback();
			bresult = false;
		}
		return bresult;
	}

	/**
	 * Sets the state without firing the callback, then calls mHTTPManager.exit().
	 */
	public boolean exit() {
		mGISState = GIS_LOGGED_OFF;
		mHTTPManager.exit();
		return true;
	}

	@Override
	public void setUserCreds(String un, String pwd) {
		mUserName = un;
		mPassword = pwd;
	}

	public void setUserName(String un) {
		mUserName = un;
	}

	public void setPassword(String password) {
		mPassword = password;

	}

	public String getLogOffURL() {
		return mLogOffURL;
	}

	public int getGisResponseCode() {
		return mGISResponse;
	}

	@Override
	public void httpInterfaceCallback(UserRequest userReq) {
		// A negative mapped code stands for a socket failure and becomes GIS_NETWORK_ERROR in the
		// default branch; any code other than 200 and 302 becomes a protocol error.
		int statusCode = mHTTPManager.getMappedStatusCode();
		Log.d(TAG, "httpInterfaceCallback statusCode: " + statusCode
				+ " State: " + mGISState);

		switch (statusCode) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_MOVED_TEMP:
			GISMessageParser parser = new GISMessageParser();
			GISInfo gisInfo = null;

			// The body is parsed for GIS tags on both 200 and 302; redirect handling starts only
			// when no GISInfo comes out.
			if (parser.parse(mHTTPManager.getResponseData())) {
				gisInfo = parser.getGISInfo();
			}

			if (gisInfo == null) {
				handleNoGisTags(statusCode, mHTTPManager.getResponseData());
			} else {
				processGISInfo(gisInfo);
			}

			break;
		default:
			if (statusCode < 0) {
				Log.e(TAG, "socket exception: "
						+ mHTTPManager.getExceptionMessage());
				mGISResponse = GisResponseCode.GIS_NETWORK_ERROR;
			} else {
				Log.e(TAG,
						String.format("unexpected statusCode=%d", statusCode));
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
			}
			mGISState = GIS_LOGGED_OFF;
			mGISCallback.gisAuthenticatorCallback();
			break;
		}

	}

	/**
	 * httpInterfaceCallback calls this only with 200 or 302, so the final assert branch is not
	 * reached from there.
	 */
	protected void handleNoGisTags(int statusCode, String resp) {
		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			String locRedirect = mHTTPManager.getResponseHeader(LOCATION);
			if (locRedirect != null) {
				// Pre-increment: the first six Location hops are followed and the seventh since
				// login() fails. Meta-refresh hops do not touch this counter.
				if (++mRedirectCount > GISAuthenticator.MAX_REDIRECT) {
					Log.e(TAG, String.format("Exceeded %d redirects",
							GISAuthenticator.MAX_REDIRECT));
					mGISState = GIS_LOGGED_OFF;
					mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
					mGISCallback.gisAuthenticatorCallback();
				} else {
					Log.d(TAG, "processing redirect URL: "
							+ locRedirect);
					mHTTPManager.sendHttpRequest(locRedirect,
							0, null);
					mLastUrl = locRedirect;
				}
			} else {
				Log.e(TAG,
						String.format("302 Location header not found"));
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
			}
		} else if (statusCode == HttpURLConnection.HTTP_OK) {
			// The meta refresh is tried before the already-logged-in check, so a page that has
			// both is treated as a redirect.
			String metaUrl = getMetaRefreshUrl(resp);
			if (metaUrl != null) {
				Log.d(TAG, "processing meta refresh URL: " + metaUrl);
				mHTTPManager.sendHttpRequest(metaUrl,
						0, null);
				mLastUrl = metaUrl;
			} else if (resp.contains(mAmIOnResp)) {
				Log.d(TAG, "already logged in");
				mGISState = GIS_LOGGED_IN;
				mGISResponse = GisResponseCode.GIS_ALREADY_LOGGED_IN;
				mGISCallback.gisAuthenticatorCallback();
			} else {
				Log.e(TAG, "no GIS tags/meta refresh/302 found");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
			}
		} else {
			assert false;
		}
	}

	/**
	 * Shared cap for redirects, pending replies and proxy replies: each counter fails once it
	 * passes six.
	 */
	static private final int MAX_REDIRECT = 6;

	protected void processGISInfo(GISInfo gisInfo) {

		int responseCode = gisInfo.getResponseCode();

		Log.d(TAG, "processGISInfo started with GIS Message: "
				+ gisInfo.toString());

		switch (responseCode) {
		// Login Success
		case GisResponseCode.GIS_RESP_LOGIN_SUCCESS:
			Log.d(TAG, "processGISInfo Login Success.");
			mGISState = GIS_LOGGED_IN;
			mGISResponse = responseCode;
			// Stored in the static field, so a later logoff() without a URL can use it from this
			// or any other instance.
			mLogOffURL = gisInfo.getLogoffURL();
			mGISCallback.gisAuthenticatorCallback();
			break;
		// LogOff Success
		case GisResponseCode.GIS_RESP_LOGOFF_SUCCESS:
			Log.d(TAG, "processGISInfo LogOff Success");
			mGISState = GIS_LOGGED_OFF;
			mGISResponse = responseCode;
			mGISCallback.gisAuthenticatorCallback();
			break;
		// Redirection and Login
		case GisResponseCode.GIS_RESP_NO_ERROR:
			mGISState = GIS_LOGGING_IN;
			String url = gisInfo.getLoginURL();

			// The check ignores case; a login URL with any other scheme ends with
			// GIS_INSECURE_LOGIN_URL and no credentials are sent.
			if (url.toLowerCase(Locale.US).startsWith("https://")) {
				// Credentials come from setUserCreds or the setters; if either is empty, the POST
				// body is empty but is still sent.
				String postData = getPostData(mUserName, mPassword);
				// POST request
				mHTTPManager.sendHttpRequest(url,
						1, postData);
				mLastUrl = url;
			} else {
				// login URL is not https
				mGISResponse = GisResponseCode.GIS_INSECURE_LOGIN_URL;
				mGISState = GIS_LOGGED_OFF;
				mGISCallback.gisAuthenticatorCallback();
			}
			break;
		case GisResponseCode.GIS_RESP_SERVER_DISABLED:
			mGISResponse = responseCode;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			break;
		// Invalid credentials
		case GisResponseCode.GIS_RESP_LOGIN_FAILED:
			Log.e(TAG,
					"Login Failed. Error Desc: Invalid credentials.");
			mGISResponse = responseCode;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			break;
		// Access gateway internal error
		case GisResponseCode.GIS_RESP_GATEWAY_ERROR:
			Log.e(TAG,
					"GIS Failed. Error Code: 255. Error Desc: Access gateway internal error.");
			mGISResponse = responseCode;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			break;
		// Authentication server error/timeout
		case GisResponseCode.GIS_RESP_SERVER_TIMEOUT:
			Log.e(
					TAG,
					"GIS Failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
			mGISResponse = responseCode;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			break;
		// Authentication pending
		case GisResponseCode.GIS_RESP_AUTH_PENDING:
			try {
				// getDelay() is in seconds: a delay of 5 sleeps 5000 ms on the thread running this
				// callback, and 0 polls at once.
				Thread.sleep(gisInfo.getDelay() * 1000); // Poll after some sec
															// as per the
															// delay
			} catch (InterruptedException e) {
				Log.e(TAG,
						"processGISInfo Proxy Detect Sleep Interrupted");
			}
			// limit the number of authentication pending message
			if (++mAuthPendingCount > MAX_REDIRECT) {
				Log.e(TAG,
						"processGISInfo exceeded max number of Authentication Pending messages");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
				break;
			}

			// The poll is a GET of LoginResultsURL; its reply comes back through
			// httpInterfaceCallback like any other.
			if (gisInfo.getLoginResultsURL() != null) {
				mGISState = GIS_POLLING;
				mHTTPManager.sendHttpRequest(gisInfo.getLoginResultsURL(),
						0, null);
				mLastUrl = gisInfo.getLoginResultsURL();
			} else {
				Log.e(TAG,
						"processGISInfo: LoginResultsURL not found");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
			}
			break;
		// Proxy detected
		case GisResponseCode.GIS_RESP_PROXY_DETECTED:
			// Same sleep as for code 201 (pending), with its own counter; the seventh proxy reply
			// since login fails with -1.
			try {
				Thread.sleep(gisInfo.getDelay() * 1000); // Poll after some sec
															// as per the
															// delay
			} catch (InterruptedException e) {
				Log.e(TAG,
						"processGISInfo Proxy Detect Sleep Interrupted");
			}
			// limit the number of proxy message
			if (++mProxyCount > MAX_REDIRECT) {
				Log.e(TAG,
						"processGISInfo exceeded max number of <Proxy> messages");
				mGISState = GIS_LOGGED_OFF;
				mGISResponse = GisResponseCode.GIS_PROTOCOL_ERROR;
				mGISCallback.gisAuthenticatorCallback();
				break;
			}
			mGISState = GIS_POLLING;
			String nextURL;

			// Without NextURL the request repeats mLastUrl, which login() does not reset.
			if (gisInfo.getNextURL() != null) {
				nextURL = gisInfo.getNextURL();
			} else {
				nextURL = mLastUrl;
			}

			mHTTPManager.sendHttpRequest(nextURL,
					0, null);
			mLastUrl = nextURL;

			break;
		default:
			// Any code not handled above reaches the callback owner as GIS_RESP_SERVER_DISABLED;
			// the real code appears only in the log.
			mGISResponse = GisResponseCode.GIS_RESP_SERVER_DISABLED;
			mGISCallback.gisAuthenticatorCallback();
			mGISState = GIS_LOGGED_OFF;
			Log.e(TAG,
					String.format("GIS Failed. unkown error %d", responseCode));
			break;
		}
	}

	/**
	 * Returns the first meta element, in page order, that yields a refresh URL, or null if none
	 * does.
	 */
	private String getMetaRefreshUrl(String body) {
		ArrayList<String> metaElements = getMetaElements(body);

		for (String metaElement : metaElements) {
			String url = getUrl(metaElement);

			if (url != null) {
				return url;
			}
		}

		return null;
	}

	private ArrayList<String> getMetaElements(String body) {
		ArrayList<String> strList = new ArrayList<String>();
		int startIndex = 0;
		// The lowercased copy finds tags in any case, while substrings are cut from the original
		// body so the URL keeps its case.
		String lcBody = body.toLowerCase();

		for (;;) {
			startIndex = lcBody.indexOf("<meta", startIndex);

			if (startIndex == -1) {
				break;
			}

			int endIndex = lcBody.indexOf(">", startIndex);
			// A '<meta' with no later '>' is skipped, and the scan still moves on.
			if (endIndex != -1) {
				String meta = body.substring(startIndex, endIndex + 1);
				Log.d(TAG, "element: " + meta);
				strList.add(meta);
			}

			// Moving one past the match is what ends the loop; without it, indexOf would find the
			// same tag forever.
			startIndex += 1;
		}

		return strList;
	}

	private String getUrl(String metaElement) {
		String lcMetaElement = metaElement.toLowerCase();

		// All three words must appear somewhere in the element, in any case and any order.
		if (lcMetaElement.contains("http-equiv")
				&& lcMetaElement.contains("refresh")
				&& lcMetaElement.contains("content")) {
			int urlIndex = lcMetaElement.indexOf("url=");

			if (urlIndex != -1) {
				// The URL runs from after 'url=' to the next double quote, or else to '>'. For
				// content="0; url=abc" the quote after abc ends it, giving abc; an unquoted
				// url=abc> also gives abc.
				int end = lcMetaElement.indexOf("\"", urlIndex);
				if (end == -1) {
					end = lcMetaElement.indexOf(">", urlIndex);
				}
				if (end != -1) {
					String s = metaElement.substring(urlIndex + 4, end);
					Log.d(TAG, "found meta refresh url:" + s);
					return s;
				}
			}
		}

		return null;
	}

	private String getPostData(String userName, String password) {
		StringBuffer postData = new StringBuffer();

		// if password or user name is missing, empty post data is returned
		if (password == null || password.length() == 0) {
			Log.e(TAG, "Password is empty!!");
		} else if (userName == null || userName.length() == 0) {
			Log.e(TAG, "Username is empty!!");
		} else {
			// The one-argument encode uses the platform default charset; the user name is trimmed
			// before encoding and the password is not.
			String encodedUsername = URLEncoder.encode(mUserName.trim());
			String encodedPassword = URLEncoder.encode(password);

			postData.append("Password=" + encodedPassword);
			postData.append("&FNAME=0");

			postData.append("&button=Login");

			postData.append("&OriginatingServer=" + SNIFF_URL);

			postData.append("&UserName=" + encodedUsername);

			// mask the password before logging
			String logPostData = postData.toString().replace(encodedPassword,
					(password.length() > 10 ? "****" : "***"));

			// A 12-character password shows as **** and an 8-character one as ***; only the logged
			// copy is masked, and the returned body keeps the encoded password.
			Log.d(TAG, "Post data: " + logPostData);
		}

		// Returns an empty string when either credential is missing.
		return postData.toString();
	}
}

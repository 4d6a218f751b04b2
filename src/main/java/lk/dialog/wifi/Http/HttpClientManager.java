/*
 * Runs HTTP requests one at a time on its own worker thread: callers add UserRequest items to a
 * shared Vector that doubles as the lock, and the worker takes them in arrival order. For each
 * request event, sendRequest builds a GET or POST on a single Apache DefaultHttpClient, stores the
 * status, body and headers in fields, and then calls the HttpCallBack on the worker thread unless
 * the request was aborted. When the worker loops again, doCleanup clears those result fields, so
 * the values a callback reads through the getters are gone once it returns. Priority sends compare
 * ids against the running and queued requests. Stop, reset and exit calls put control events on
 * the same queue.
 */
package lk.dialog.wifi.Http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.iPassExceptionHandler;
import lk.dialog.wifi.Util.iPassThread;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientManager implements Runnable {
	private static String			TAG			= "OM.HttpClientManager";
	private static String			CONTENT_TYPE						= "Content-Type";
	private static String			FORM_URLENCODED  					= "application/x-www-form-urlencoded";
	/**
	 * Both limits are 20 seconds. A timeout surfaces as an IOException, and sendRequest maps it to
	 * HTTPINTERFACE_TIMEDOUT only when the message contains "timed out".
	 */
	private static final int CONNECTION_TIMEOUT = 20000;
	private static final int SOCKET_TIMEOUT = 20000;
	/**
	 * Indexed by the request's method number. sendRequest only tells POST apart from the other
	 * entries.
	 */
	private static String			requestMethods[] = { 
													"GET",
													"POST",
													"HEAD"
												};
	/**
	 * These negative codes go into mStatusCode in place of an HTTP status when a request fails or
	 * is aborted, so they cannot collide with real status codes.
	 */
	public static final int			HTTPINTERFACE_ABORTED			= -2;
	public static final int			HTTPINTERFACE_CONNERROR			= -1;
	public static final int			HTTPINTERFACE_TIMEDOUT			= -3;
	
	public static final int			REQUEST_IN_PROGRESS				= 0;
	public static final int			REQUEST_COMPLETE				= 1;

	/**
	 * The request the worker is handling. It is set under the queue lock in run and reset to null
	 * by doCleanup.
	 */
	private UserRequest				mCurrentRequest	= null;
	private int						mRequestState	= REQUEST_COMPLETE;
	private int						mStatusCode;
	private String					mResponseData;
	private String					mExceptionMessage;
	Header[]						mResponseHeader;
	DefaultHttpClient 				mClient			= null;
	HttpUriRequest					mHttpRequest;
	/**
	 * Set by abort or exit and consumed in sendRequest's finally block, where it turns the outcome
	 * into HTTPINTERFACE_ABORTED and suppresses the callback.
	 */
	private boolean					mIsAbortActive	= false;
	private boolean					mTimedOut			= false;
	private boolean					mConnReset		= false;

	private String					mContentType = FORM_URLENCODED;
	private boolean					mLogCookies = false;
	private boolean					mLogUrl = true;
	private boolean					mLogPostData = false;
	private HttpCallBack				mHttpCallback;
	/**
	 * Request queue and monitor. run waits on it, addUserRequest notifies it, and evaluateQueue
	 * relies on its caller holding it.
	 */
	private Vector<UserRequest>			mUserRequestList = new Vector<UserRequest>();
	private HttpsAllowAllUtil		mUtil;

	/**
	 * Starts the worker thread and configures the HTTP client.
	 * A request is retried when NoHttpResponseException occurs
	 * or when it is idempotent, up to the retry limit.
	 */
	public HttpClientManager(HttpCallBack callback, String userAgent){
		// The queue is created by a field initializer before this body runs, so the worker can
		// wait on it at once. The client and callback are assigned below and are first used only
		// after a request is queued.
		iPassThread t = new iPassThread(HttpClientManager.this);
		t.start();
		this.mHttpCallback = callback;
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// Stale checking is off and connections are never reused (see the reuse strategy below),
		// so each request opens a new connection.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Redirects are not followed. A 30x reaches the callback as is, and getMappedStatusCode
		// folds it into 302.
		HttpClientParams.setRedirecting(params, false);

		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		mClient = new DefaultHttpClient(params);
		// https goes through SSLSocketFactory.getSocketFactory() as a LayeredSocketFactory, as the
		// platform's DefaultHttpClient registers it: the platform's (android-all) SSLSocketFactory
		// overrides httpclient's and lacks the interface httpclient's default registration needs.
		mClient.getConnectionManager().getSchemeRegistry().register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		mClient.setReuseStrategy(new NoConnectionReuseStrategy());

		
		// executionCount counts attempts already made. After the third failed attempt it is 3, so
		// a request runs at most three times.
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (executionCount >= 3) {
					// Do not retry if over max retry count
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					// Retry if the server dropped connection on us
					return true;
				}
				if (exception instanceof SSLHandshakeException) {
					// Do not retry on SSL handshake exception
					return false;
				}
				HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				// GET and HEAD carry no entity and count as idempotent. A POST is retried only
				// after NoHttpResponseException, which is checked above.
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// Retry if the request is considered idempotent
					return true;
				}
				return false;
			}
		};
		mClient.setHttpRequestRetryHandler(myRetryHandler);
	}

	public int getRequestState() {
		return this.mRequestState;
	}
	
	public void setLogCookies(boolean logCookies) {
		this.mLogCookies = logCookies;
	}
	
	public void setLogUrl(boolean logUrl) {
		this.mLogUrl = logUrl;
	}
	
	public void setLogPostData(boolean logPostData) {
		this.mLogPostData = logPostData;
	}
	
	public void sendHttpRequest(String targetUrl,int withMethod,
			String postdata){
		sendHttpRequest(targetUrl,withMethod,postdata,0);
	}
	
	public void sendHttpRequest(String targetUrl,int withMethod,
			String postdata,int id) {

		Log.d(TAG, "HttpInterface::sendHttpInterface starting the thread...");
		// No priority is applied here. The id is only stored and the request goes to the back of
		// the queue.
		UserRequest userReq= new UserRequest(UserRequest.REQUEST_EVENT, targetUrl, withMethod, postdata,id);
		this.addUserRequest(userReq);
	}
	
	/*
	 * Removes queued requests whose priority is lower than id and returns
	 * whether the new request may be added to the queue.
	 */
	private boolean evaluateQueue(int id) {
		Iterator<UserRequest>iter = mUserRequestList.iterator();
		boolean bAdd = true;
		while(iter.hasNext())
		{
			UserRequest olderreq = iter.next();
			// A queued request whose id is at least the new one is kept, and any with a lower id
			// is removed. bAdd reflects only the last element visited. Example: with queue ids [5,
			// 1] and new id 3, id 5 stays (bAdd false), then 1 is removed (bAdd true), so the
			// method returns true.
			if(id <= olderreq.getRequestId())
			{
				Log.i(TAG, "Discarding the request "+ id);
				bAdd = false;
				continue;
			}
			iter.remove();
			bAdd = true;
		}
		return bAdd;
	}
	
	/* 
	 * Pass true in applyPriority to force the priority. Priority is active only when 
	 * it is true. 
	 */
	public void sendHttpRequest(String targetUrl,int withMethod,
			String postdata,int id, boolean applyPriority) {

		Log.d(TAG, "HttpInterface::sendHttpInterface starting the thread...");
		Log.d(TAG, "New request Priority " + id + "  Applied?: "+ applyPriority);
		// Without priority, the id has no effect on ordering.
		if(!applyPriority)
		{			
			UserRequest userReq= new UserRequest(UserRequest.REQUEST_EVENT, targetUrl, withMethod, postdata,id);
			this.addUserRequest(userReq);
		}
		else
		{
			// Holding the queue lock stops the worker from dequeuing between the checks and the
			// add. addUserRequest re-enters the same monitor.
			synchronized (mUserRequestList) {
				if(mCurrentRequest != null)
				{
					// An id strictly lower than the running request's is dropped. An equal or
					// higher id flags the running request for abort, then prunes the queue.
					Log.d(TAG, "Current request priority  " + mCurrentRequest.getRequestId());
					//Current HTTP task is running
					if(id < mCurrentRequest.getRequestId())
					{
						//Reject the Request
						Log.i(TAG, "Discarding the request "+ id);
					}
					else
					{
						//Abort the current task
						if(abort())
						{
							//Abort has been requested
							Log.i(TAG, "Abort: Success" );
						}
						
						//Now evaluate the existing queue
						if(evaluateQueue(id))
						{
							//Add the task
							Log.d(TAG, "New request");
							// Reached only when evaluateQueue allows it, so the new request may
							// sit behind kept requests with higher or equal ids.
							UserRequest userReq= new UserRequest(UserRequest.REQUEST_EVENT, targetUrl, withMethod, postdata,id);
							addUserRequest(userReq);
						}
					}
				}
				else
				{
					//No Current Task , evaluate the Queue
					if(evaluateQueue(id))
					{
						// With an empty queue, evaluateQueue returns true and the request is
						// always added.
						UserRequest userReq= new UserRequest(UserRequest.REQUEST_EVENT, targetUrl, withMethod, postdata,id);
						addUserRequest(userReq);
					}
				}
			}
		}
	}
	
	public void sendHttpRequest(UserRequest userReq) {
		Log.d(TAG, "HttpInterface::sendHttpInterface starting the thread...");
		this.addUserRequest(userReq);
	}	

	private void sendRequest() {
		Log.d(TAG, String.format("sendRequest started after %d ms", System.currentTimeMillis() - mCurrentRequest.getTS()));
		boolean hasException = false;
		// An abort flagged before this point is dropped, so abort affects only the request already
		// in flight. A timeout or reset seen by an earlier request is dropped too.
		mIsAbortActive = false;
		mTimedOut = false;
		mConnReset = false;
		mRequestState = REQUEST_IN_PROGRESS;
		HttpHost httpHost = null;
		String postParam = null;
		// An index into requestMethods. Every value other than the POST index, HEAD included, ends
		// up as an HttpGet below.
		String httpMethod = requestMethods[mCurrentRequest.getRequestMethod()];
		
		
		mExceptionMessage = "";
		try {
			// A malformed URL throws URISyntaxException, which is reported as
			// HTTPINTERFACE_CONNERROR.
			URI uri = new URI(mCurrentRequest.getRequestUrl());
			if (requestMethods[UserRequest.HTTP_POST].equals(httpMethod)) {
				HttpPost post = new HttpPost(uri);
				post.setHeader(CONTENT_TYPE, mContentType);
				postParam = mCurrentRequest.getPostData();
				if (postParam != null) {

					// The body is encoded with the platform default charset. A null postData sends
					// a POST with no entity.
					HttpEntity entity = new ByteArrayEntity(postParam.getBytes());
					post.setEntity(entity);
					if(mLogPostData) {
						Log.d(TAG, "POST data: " + postParam);
					}
				}
				mHttpRequest = post;
			} 
			else {
				mHttpRequest = new HttpGet(uri);
			}
			
			// The port is -1 when the URL has none, and the client then uses the registered
			// scheme's default, such as 443 for https.
			httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			if(mLogUrl) {
				Log.d(TAG, "sendRequest user-agent:" + mClient.getParams().getParameter(CoreProtocolPNames.USER_AGENT) + " " + mHttpRequest.getMethod() + " " + uri);
			}
			if(this.mLogCookies) {
				logCookies();
			}
			// Blocks the worker thread, including any retries, for up to the 20-second timeouts
			// per attempt.
			HttpResponse response = mClient.execute(httpHost, mHttpRequest);
			mResponseHeader = response.getAllHeaders();
			if (response != null) {
				mStatusCode = response.getStatusLine().getStatusCode();
			}
			// A 404 body is not read, so mResponseData stays null, as it does when the response
			// has no entity.
			if (mStatusCode != 404) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					mResponseData = EntityUtils.toString(entity, HTTP.UTF_8);
					entity.consumeContent();
				}
			}
		} catch (URISyntaxException ex) {
			mExceptionMessage = ex.getMessage();
			hasException = true;
			Log.e(TAG, "URISyntaxException in SendRequest: "+ ex.getMessage());
		} catch (ClientProtocolException ex) {
			mExceptionMessage = ex.getMessage();
			hasException = true;
			Log.e(TAG, "ClientProtocolException in SendRequest: "+ ex.getMessage());
		} catch (IOException ex) {
			mExceptionMessage = ex.getMessage();
			hasException = true;
			// Timeouts and resets are recognised only by the exception message text.
			if (ex.getMessage() != null && ex.getMessage().contains("timed out"))
				mTimedOut = true;
			if (ex.getMessage() != null
					&& (ex.getMessage().contains("The connection was reset")
							|| ex.getMessage().contains(
									"Connection reset by peer")))
				mConnReset = true;

			Log.e(TAG, "IOException in SendRequest: "+ ex.getMessage()+"\n"+ iPassExceptionHandler.getStackTrace(ex));
		}  catch (Exception ex) {
			mExceptionMessage = ex.getMessage();
			hasException = true;
			Log.e(TAG, "Exception in SendRequest: " + ex.getMessage()
					+ "\n" + iPassExceptionHandler.getStackTrace(ex));
		} finally {
			mRequestState = REQUEST_COMPLETE;
			if (mIsAbortActive) {
				mIsAbortActive = false;
				mStatusCode = HTTPINTERFACE_ABORTED;
				Log.e(TAG, "Http request aborted ");
		    	
			} else {
				// Abort takes precedence over everything else. Otherwise a timeout gives -3 and a
				// reset leaves mStatusCode as it was, normally 0 from doCleanup. Any other
				// exception gives -1. A request without an exception keeps its HTTP status.
				if (hasException) {
					Log.e(TAG, "Encountered exception");
					if (mTimedOut) {
						mTimedOut = false;
						mStatusCode = HTTPINTERFACE_TIMEDOUT;
					} else if (!mConnReset) {
						mStatusCode = HTTPINTERFACE_CONNERROR;
					}
				}
			}

			// Send callback on success or failure, unless aborted
			if (mStatusCode != HTTPINTERFACE_ABORTED) {
				// Runs on the worker thread before doCleanup. The getters return this request's
				// results only until the callback returns.
				mHttpCallback.httpInterfaceCallback(mCurrentRequest);
			}
		}
	    Log.d(TAG, String.format("sendRequest end after %d ms", (System.currentTimeMillis() - mCurrentRequest.getTS())));
		
	}

	@Override
	public void run() {
		// The worker loop ends only on EXIT_EVENT or on interruption while waiting.
		boolean bDone = false;
		while (bDone == false) {
			try {
				synchronized (mUserRequestList) {
					// Clears the previous request's results before waiting, so a request that
					// continues from REQUEST_EVENT is cleaned up here.
					doCleanup();
					while (mUserRequestList.isEmpty()) {
						mUserRequestList.wait();
					}
					// FIFO: the oldest queued request is taken from the head.
					mCurrentRequest = mUserRequestList.elementAt(0);
					mUserRequestList.removeElementAt(0);
				}
				switch (mCurrentRequest.getRequestType()) {
				// A stop event does nothing except wake the worker and pass through the cleanup
				// below.
				case UserRequest.STOP_EVENT: // no-op
					break;
				case UserRequest.REQUEST_EVENT: { // send HTTP request
					sendRequest();
				}
					// Jumps to the top of the loop, where doCleanup runs under the lock.
					continue;
				case UserRequest.EXIT_EVENT: { // shut down the manager
					// Requests queued before the exit event have already been handled, because the
					// queue is FIFO.
					bDone = true;
				}
					break;
				default:
					continue;
				}
				doCleanup();
			} catch (InterruptedException ie) {
				// Interruption ends the worker, and nothing processes requests queued after that.
				bDone = true;
				Log.d(TAG,"HttpInterface.run exception" + ie.getMessage());
				Log.d(TAG, "Unknown error. Probable Cause: " + ie.getMessage());
			}
		}
	}

	// Marks a request in progress as complete and queues a no-op request
	private boolean closeConnection() {
		// Acts only while a request is running. It marks the request complete and queues a stop
		// event behind any pending requests. The HTTP exchange itself continues.
		boolean result = false;
		if (mRequestState == REQUEST_IN_PROGRESS) {
			mRequestState = REQUEST_COMPLETE;
			Log.d(TAG, "Closing request in progress");
			UserRequest userReq = new UserRequest(UserRequest.STOP_EVENT, null, 0,
					null,0);
			this.addUserRequest(userReq);
			result = true;
		}
		return result;
	}
	
	// Resets the request state and queues a no-op request
	public void resetConnection() {
		// Unlike closeConnection, this resets the state and queues a stop event regardless of the
		// current state.
		mRequestState = REQUEST_COMPLETE;
		UserRequest userReq = new UserRequest(UserRequest.STOP_EVENT, null, 0, null,
				0);
		this.addUserRequest(userReq);
	}
	
	public String getExceptionMessage() {
		return mExceptionMessage;
	}

	public void setContentType(String type) {
		mContentType = type;
	}

	public boolean  abort(){		
		Log.d(TAG, "HttpInterface::abort starting");		
        try {
			// Only sets the flag and does not interrupt the exchange. Because sendRequest clears
			// the flag when it starts, the flag applies to a request whose mHttpRequest is already
			// built.
			if( !mIsAbortActive && mHttpRequest != null )
			{
				mIsAbortActive = true;
			}
		} catch (UnsupportedOperationException ex) {
			Log.e(TAG, ex.getMessage()); 
		}
		// Returns true if the flag is now set, including when it was already set.
		return mIsAbortActive;
	}
	
	private void logCookies() {
		// Reads the shared cookie store of the single client. Cookies persist across requests
		// until clearCookies is called.
		List<Cookie>cookies = mClient.getCookieStore().getCookies();
		Cookie cookie;
		if(cookies!= null) {
			for (int i=0; i<cookies.size(); i++) {
				cookie = cookies.get(i);
				Log.d(TAG, "cookie: " + cookie.toString());
			}
		}
	}

	/**
	 * Reset to 0 and null values, so after cleanup getStatusCode returns 0 and the response
	 * getters return null.
	 */
	private void doCleanup()
	{
		mCurrentRequest = null;
		mStatusCode = 0;
		mResponseData = null;
		mResponseHeader = null;
		mHttpRequest = null;
	}
	
	public void addUserRequest(UserRequest request)
	{
		try
		{
			Log.d(TAG, "HttpInterface.addUserRequest Adding a RequestType--" + request.getRequestType());
			synchronized (mUserRequestList) {
				mUserRequestList.addElement(request);
				// Wakes the single worker if it is waiting on an empty queue.
				mUserRequestList.notify();
			}
		}
		catch(IllegalMonitorStateException ime)
		{
			Log.d(TAG, "HttpInterface.addUserRequest exception" + ime.getMessage());
			Log.d(TAG, "Unknown error. Probable Cause: " + ime.getMessage());
		}
	}
	
	public void exit(){		
		// Unlike abort, this also cancels the in-flight exchange. The execute call then throws,
		// and the set flag makes sendRequest report an abort without calling back.
		mIsAbortActive = true;
		// The field is read once because the worker may set it to null between the check and the
		// call.
		HttpUriRequest request = mHttpRequest;
		if(request != null)
		{
			request.abort();
		}
		// The exit event is queued last, so pending requests still run before the worker stops.
		UserRequest userReq= new UserRequest(UserRequest.EXIT_EVENT, null, 0, null,0);
		this.addUserRequest(userReq);
	}
	public void clearCookies(){		
		mClient.getCookieStore().clear();		
	}
	public int getStatusCode(){
		Log.d(TAG, "got Http Response Code: " + String.valueOf(mStatusCode));
		return mStatusCode;
	}
	
	// map 30x redirect to 302 status code
	public int getMappedStatusCode() {
		// Example: 307 and 308 become 302. 304, 200 and the negative error codes pass through
		// unchanged.
		int code = mStatusCode;
		
		switch(mStatusCode) {
			case 301:
			case 302:
			case 303:
			case 307:
			case 308:
				code = 302;
			break;
		}
		
		return code;
	}

	public String getResponseData(){
		Log.d(TAG, "got Http Response Data: " + mResponseData);
		return mResponseData;
	}
	public String getResponseHeader(String headerName){
		String headerContent = null;
		if (mResponseHeader != null) {
			for (int i = 0; i < mResponseHeader.length; i++) {
				Header hdr = mResponseHeader[i];
				String headerKey = hdr.getName();
				// The match ignores case, and the last matching header wins. For example, with two
				// Set-Cookie headers, the second value is returned. The result is null when no
				// header matches or no response is stored.
				if (headerKey.compareToIgnoreCase(headerName) == 0) {
					headerContent = hdr.getValue();
				}
			}
			Log.d(TAG, "got Header name:" + headerName +"value:" + headerContent + " end");
		}		
		return headerContent;
	}
	
}

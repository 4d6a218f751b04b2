/*
 * Holds one HTTP request as a plain value: its type code, target URL, method code, optional POST
 * body and numeric id, plus the creation time and a retry counter. Callers raise the counter
 * before they resend the same object. remove() clears only the method and URL, leaving the id,
 * body and counters in place.
 */
package lk.dialog.wifi.Http;

public class UserRequest
{
	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	public static final int HTTP_HEAD = 2;
	public static final int HTTP_NONE = 3;
	
	public static final int SCHEME_NONE = 0;
	public static final int SCHEME_HTTP = 1;
	public static final int SCHEME_HTTPS = 2;
	
	public static final int STOP_EVENT = 0;
	public static final int REQUEST_EVENT = 1;
	public static final int EXIT_EVENT = 2;
	
	private String requestUrl = null;
	private int requestMethod = HTTP_NONE;
	private int requestId = 0;
	private String postData  = null;
	private long timeStamp;
	private int retryCount;
	private int	requestType;
	
	public UserRequest(int requesttype, String targetUrl, int withMethod, String postdata, int id)
	{
		requestType = requesttype;
		requestUrl = targetUrl;
		requestMethod = withMethod;
		postData= postdata;
		requestId = id;
		// Set once to the creation time in milliseconds; incrementRetryCount does not refresh it,
		// so a resent request keeps its first timestamp.
		timeStamp = System.currentTimeMillis();
		retryCount = 0;
	}

	public int getRequestType()
	{
		return requestType;
	}
	public String getRequestUrl()
	{
		return requestUrl;
	}

	public int getRequestMethod()
	{
		return requestMethod;
	}
	
	public int getRequestId()
	{
		return requestId;
	}
	
	public void remove()
	{
		requestMethod = HTTP_NONE;
		requestUrl = null;
	}
	
	public String getPostData()
	{
		return postData;
	}
	
	public long getTS()
	{
		return timeStamp;
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}
	
	public void incrementRetryCount()
	{
		retryCount++;
	}
}

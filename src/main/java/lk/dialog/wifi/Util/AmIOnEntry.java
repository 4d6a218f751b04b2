/*
 * Holds a URL, a response string and a user-agent string, all set once in the constructor and only
 * read back through getters, since no setters exist.
 */
package lk.dialog.wifi.Util;

public class AmIOnEntry
{

    private String mUrl;
    private String mResponse;
    private String mUserAgent;
    // this just serves as a fancy 3-tuple class.
    public AmIOnEntry(String url, String response, String userAgent)
    {
        mUrl = url;
        mResponse = response;
        mUserAgent = userAgent;
    }
    public String getUrl()
    {
        return mUrl;
    }
    public String getResponse()
    {
        return mResponse;
    }
    public String getUserAgent()
    {
        return mUserAgent;
    }
}

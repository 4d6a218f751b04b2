/*
 * Holds a GIS response code as an int and names the known values: negative codes for internal
 * errors, codes a gateway sends back, and two additional codes in the 14000 range. The constructor
 * stores the code and getResponseCode returns it unchanged. The static isFailure sorts any int
 * into failure or not, so it can be called without creating an instance.
 */
package lk.dialog.wifi.Auth;

/**
 * <br>Description: Object model of a GIS (Gateway Interface Specification) response code</br>
 */
public class GisResponseCode
{
    private int mGisResponse = 0;

    //
    // Internal error codes
    //    
    public static final int GIS_PROTOCOL_ERROR = -1;   
    public static final int GIS_NETWORK_ERROR = -2;   

    //
    // GIS response codes
    //
    public static final int GIS_RESP_NO_ERROR = 0;  
    public static final int GIS_RESP_LOGIN_SUCCESS = 50;  
    public static final int GIS_RESP_LOGIN_FAILED = 100;  
    public static final int GIS_RESP_SERVER_TIMEOUT = 102;
    public static final int GIS_RESP_SERVER_DISABLED = 105; 
    public static final int GIS_RESP_LOGOFF_SUCCESS = 150;  
    public static final int GIS_RESP_LOGIN_ABORTED = 151;  
    public static final int GIS_RESP_GATEWAY_ERROR = 255;
    public static final int GIS_RESP_PROXY_DETECTED = 200;
    public static final int GIS_RESP_AUTH_PENDING = 201;

    //
    // Additional codes
    //
    public static final int GIS_INSECURE_LOGIN_URL = 14421;
    public static final int GIS_ALREADY_LOGGED_IN = 14407;
    
    public GisResponseCode(int responseCode)
    {
        mGisResponse = responseCode;
    }
    
    /**
     * Returns true for exactly eight codes: login failed, server timeout, server disabled, login
     * aborted, gateway error, protocol error, insecure login URL and network error. Every other
     * value returns false, including GIS_ALREADY_LOGGED_IN, GIS_RESP_AUTH_PENDING,
     * GIS_RESP_PROXY_DETECTED and unknown numbers; for example, isFailure(201) is false and
     * isFailure(-2) is true.
     */
    public static boolean isFailure(int responseCode)
    {
        return (responseCode == GIS_RESP_LOGIN_FAILED)
            || (responseCode == GIS_RESP_SERVER_TIMEOUT)
                || (responseCode == GIS_RESP_SERVER_DISABLED)
                    || (responseCode == GIS_RESP_LOGIN_ABORTED)
                        || (responseCode == GIS_RESP_GATEWAY_ERROR)
                            || (responseCode == GIS_PROTOCOL_ERROR)
                                || (responseCode == GIS_INSECURE_LOGIN_URL)
                                    || (responseCode == GIS_NETWORK_ERROR);
    }


    public int getResponseCode()
    {
    	return mGisResponse;
    }
}

package lk.dialog.wifi.Http;

/**
 * Type of HttpClientManager's unused mUtil field; nothing calls any member of it.
 */
public class HttpsAllowAllUtil
{
}

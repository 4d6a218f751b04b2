package lk.dialog.wifi.Http;

/**
 * Helper for HTTPS connections, held by HttpClientManager.
 */
public class HttpsAllowAllUtil
{
}

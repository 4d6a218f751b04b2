/*
 * Callback receiving an internet reachability status with a Wi-Fi status code.
 */
package lk.dialog.wifi.Wlan;

import lk.dialog.wifi.Util.TestAmIOn;

public  interface InternetStatusCallback {
	void onInternetStatusCallback(TestAmIOn.INTERNET_STATUS status, int wifiStatus);
}

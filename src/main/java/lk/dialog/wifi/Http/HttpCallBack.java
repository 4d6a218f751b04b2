/*
 * Receives each finished, non-aborted request from the HTTP worker thread.
 */
package lk.dialog.wifi.Http;

public interface HttpCallBack{
	public void httpInterfaceCallback(UserRequest userReq);
}

/*
 * Callback through which a background task delivers its typed result.
 */
package lk.dialog.wifi.Ui;

public interface AsyncTaskCompleteListener<T> {
	void onTaskComplete(T result);
}

/*
 * Lets a download report one of three outcomes: success, failure or an internal error.
 */
package lk.dialog.wifi.Update;

public interface DownloadCallback
{
    enum DownloadResult
    {
        DOWNLOAD_SUCCESSFUL,
        DOWNLOAD_FAILED,
        DOWNLOAD_INTERNAL_ERROR
    }

    public void onDownloadStatusNotify(DownloadResult downloadStatus);
}

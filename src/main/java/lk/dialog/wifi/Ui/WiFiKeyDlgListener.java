package lk.dialog.wifi.Ui;

/**
 * Returning true from either callback closes the dialog. Returning false keeps it open.
 */
public interface WiFiKeyDlgListener {
    /**
     * Called to report back the key when user presses OK.
     */
    public boolean onOkClick(String ssid, String wiFiKey, boolean connecting);

    /**
     * Called when  user presses Cancel.
     */
    public boolean onCancelClick();
}

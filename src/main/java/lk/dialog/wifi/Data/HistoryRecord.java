/*
 * Holds one connection history entry (network name, result message, connect time and duration) and
 * is serializable so HistoryList can persist a list of them.
 */
package lk.dialog.wifi.Data;

import java.io.Serializable;

/**
 * Class for history entry
 */

public class HistoryRecord implements Serializable  {
    /**
     * Fixed version ID, so saved records stay readable as long as the class stays compatible.
     */
    private static final long serialVersionUID = 3114916800158169202L;
    private String mSSID = "";
    private String mConnResult = "";
    /**
     * -1 marks a time or duration that was never set; the constructor overwrites both.
     */
    private long mConnectedtime = -1;
    private long mConnDuration = -1;

    public HistoryRecord(String ssid, String msg, long connTime,
            long duration) {
        mSSID = ssid;
        mConnResult = msg;
        mConnectedtime = connTime;
        mConnDuration = duration;
    }

    // Getter, Setters
    public String getSSIDName() {
        return mSSID;
    }

    public void setSSIDName(String ssid) {
        this.mSSID = ssid;
    }

    public String getMsg() {
        return mConnResult;
    }

    public long getConnectTime() {
        return mConnectedtime;
    }

    /**
     * Writes the same field that getConnectTime returns.
     */
    public void setSaveTime(long saveTime) {
        this.mConnectedtime = saveTime;
    }

    public long getConnectionDuration() {
        return mConnDuration;
    }

    public void setConnectionDuration(long duration) {
        this.mConnDuration = duration;
    }

    @Override
    public String toString() {
        return mSSID + "   " + mConnResult + "  " + String.valueOf(mConnectedtime) +  " "
                + String.valueOf(mConnDuration);
    }
}

/*
 * Dated transmit and receive byte counts tagged with a network type string; the two constants give
 * the values WiFi and MDS.
 */
package lk.dialog.wifi.Usage;

public class ByNetworkType extends DataUsage {
    public static final String WIFI = "WiFi";
    public static final String MDS = "MDS";

    private String mNetworkType = null;

    public ByNetworkType(String date, String type, long bytesTx, long bytesRx) {
        super(date, bytesTx, bytesRx);

        mNetworkType = type;
    }

    public String getType() {
        return mNetworkType;
    }
}

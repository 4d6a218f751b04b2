/*
 * Immutable holder for one network's name, type and transmitted and received byte counts; the
 * constructor sets all four and only getters follow.
 */
package lk.dialog.wifi.Data;

/*
 * NetworkUsageRecord - Network name, type and amount transmitted/received.
 */

public class NetworkUsageRecord {

	private String mName;
	private String mType;
	private long   mBytesTx;
	private long   mBytesRx;

	/**
	 * Instance fields, not static, so they are read through an object.
	 */
	public final String Mds = "MDS";
	public final String Wifi = "WiFi";
	public final String WiMax = "WiMax";

	public NetworkUsageRecord(String name, String type, long bytesTx, long bytesRx) {
		mName = name;
		mType = type;
		mBytesTx = bytesTx;
		mBytesRx = bytesRx;
	}

	public String getName() {
		return mName;
	}
	public String getType() {
		return mType;
	}
	public long  getBytesTx() {
		return mBytesTx;
	}
	public long  getBytesRx() {
		return mBytesRx;
	}


}

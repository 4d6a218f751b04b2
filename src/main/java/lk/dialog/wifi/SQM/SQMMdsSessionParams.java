/*
 * Holds mobile-network session values (device, network, cell, signal and subscriber identifiers)
 * as public strings on top of the common session fields, and resets them all to empty strings in
 * clear().
 */
package lk.dialog.wifi.SQM;

public class SQMMdsSessionParams extends SQMSessionParams {

    public String mDeviceId;
    public String mNetworkId;
    public String mCellId;
	public String mNetworkName;
	public String mRoamingIndicator;
	public String mSignalStrength;
	public String mNetworkType;
	public String mCountry;
	public String mImei;
	public String mImsi;
	public String mRssi;

	@Override
	public void clear() {
		// Resets the shared fields that the base clear() covers before emptying the fields
		// declared here.
		super.clear();
		mDeviceId = "";
		mNetworkId = "";
		mCellId = "";
		mNetworkName = "";
		mRoamingIndicator = "";
		mSignalStrength = "";
		mNetworkType = "";
		mCountry = "";
		mImei = "";
		mImsi = "";
		mRssi = "";
	}
}

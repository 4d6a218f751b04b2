/*
 * Adds Wi-Fi connection details to the common session fields; clear() runs the base reset, empties
 * these strings and sets mAccessType to 0.
 */
package lk.dialog.wifi.SQM;

public class SQMWifiSessionParams extends SQMSessionParams {

	public String  mSecurityMode;
	public String  mSsid;
	public int     mAccessType;
	public String  mClientMAC;
	public String  mAccessPointMAC;
	public String  mAccessProcedure;
	public String  mLocation;
	public String  mDirectoryId;

	@Override
	public void clear() {
		super.clear();
		mSecurityMode = "";
		mSsid = "";
		mClientMAC = "";
		mAccessPointMAC = "";
		mAccessProcedure = "";
		mLocation = "";
		mDirectoryId = "";
		mAccessType = 0;
	}
}

/*
 * Renders a Wi-Fi connection record's attributes as an XML <connection> fragment and names the
 * files that hold such fragments in the app's private SQM directory. getFormattedRecord combines
 * several pieces into one element: the parent's common connection fields, the Wi-Fi fields listed
 * here, the client ID with its timestamp from UserPref, the company ID, and the stage and index.
 * getXMLHeader and getXMLFooter supply the <connectionList> tags that wrap a list of these
 * fragments.
 */
package lk.dialog.wifi.SQM;

import android.content.Context;

import java.io.File;

import lk.dialog.wifi.Data.UserPref;

public class SQMWifiConnectionRecord extends SQMConnectionRecord {

	public static final String ACCESS_PROCEDURE = "accessProcedure";
	public static final String DIRECTORY_ID = "directoryId";

	public static final String LOGIN_STRING = "loginString";
	public static final String CLIENT_MAC_ADDR = "clientMacAddress";
	public static final String ACCESS_POINT_MAC_ADDR = "accessPointMacAddress";
	public static final String SSID = "ssid";
	public static final String LOCATION_DESC = "locationDescription";
	public static final String LOCATION_GROUP_ID = "locationGroupId";
	public static final String LOCATION_ID = "locationId";
	public static final String SECURITY_MODE = "securityMode";
	public static final String SIGNAL_STRENGTH = "signalStrength";
	public static final String SQM_GET_IPADDRESS_FAILED = "717";
	public static final String SQM_ASSOCIATION_FAILED = "-105";

	@Override
	public String getFileName(Context context) {
		// getDir with mode 0 (private) creates the SQM directory when it is absent, so the parent
		// of the returned path exists.
		File sqmConnectionFile = new File(context.getDir(SQMDIR, 0), SQMFILE);
		return sqmConnectionFile.toString();
	}

	public String getSendFileName(Context context) {
		// Same directory as getFileName but a separate file name, so the two paths never collide.
		File sqmConnectionFile = new File(context.getDir(SQMDIR, 0), SQMSENDFILE);
		return sqmConnectionFile.toString();
	}

	public String getXMLHeader() {
		return "<connectionList>";
	}

	public String getXMLFooter() {
		return "</connectionList>";
	}

	@Override
	public String getFormattedRecord(Context context) {
		String commonConnectionFields = formatCommonConnectionFields();
		String wifiConnectionFields = formatWifiConnectionFields();
		// The common fields come first inside <wifi>; with both parts empty this yields "
		// <wifi>\n</wifi>\n".
		String wifiblob = String.format(" <wifi>\n%s%s</wifi>\n", commonConnectionFields, wifiConnectionFields);
		String clientidtag = String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", UserPref.getInstance(context).getClientIDTimestamp(), getAttribute("clientId"));
		String companyID = String.format(" <companyId>%s</companyId>\n", getAttribute("companyid"));
		String recordFragment = String.format(" <stage>%s</stage><index>%s</index>\n", getAttribute("stage"), getAttribute("index"));
		// The order inside <connection> is client ID, company ID, stage and index, then the wifi
		// block; the trailing blank line separates records written one after another.
		String connectionXML = String.format("<connection>%s%s%s%s</connection>\n\n", clientidtag, companyID, recordFragment, wifiblob);

		return connectionXML;
	}

	private String formatWifiConnectionFields() {

		// 1000 is only the initial capacity and the buffer grows as needed. The call order below
		// fixes the element order in the output.
		StringBuffer sb = new StringBuffer(1000);
		addAttribute(sb, LOGIN_STRING);
		addAttribute(sb, CLIENT_MAC_ADDR);
		addAttribute(sb, ACCESS_POINT_MAC_ADDR);
		addAttribute(sb, SSID);
		addAttribute(sb, LOCATION_DESC);
		addAttribute(sb, LOCATION_GROUP_ID);
		addAttribute(sb, LOCATION_ID);
		addAttribute(sb, SECURITY_MODE);
		addAttribute(sb, ACCESS_PROCEDURE);
		addAttribute(sb, DIRECTORY_ID);
		addAttribute(sb, SIGNAL_STRENGTH);

		return sb.toString();
	}

	private static final String SQMFILE = "sqm_connection.xml";
	private static final String SQMSENDFILE = "sending_sqm_connection.xml";
	private static final String SQMDIR = "SQM";
}

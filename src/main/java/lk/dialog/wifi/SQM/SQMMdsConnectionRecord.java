/*
 * Mobile data connection record: adds cellular fields to the common connection fields and formats
 * one <connection> element per call. Because appendFile is inherited as true, each write adds that
 * element to sqm_connection.xml. The header and footer methods supply the <connectionList> tags
 * that the file itself does not contain, and a separate "sending" file path is offered alongside
 * the main one.
 */
package lk.dialog.wifi.SQM;

import android.content.Context;

import java.io.File;

import lk.dialog.wifi.Data.UserPref;

public class SQMMdsConnectionRecord extends SQMConnectionRecord 
{
	public static final String ROAMING_INDICATOR = "roamingIndicator";
	public static final String COUNTRY = "country"; 
	public static final String IMEI = "imei";
	public static final String IMSI = "imsi";
	public static final String CELL_ID = "cellId";
	public static final String NETWORK_ID = "networkId";
	public static final String NETWORK_NAME = "networkName";
	public static final String DEVICE_ID = "deviceId"; 
	public static final String NETWORK_TYPE = "networkType";
	public static final String SIGNAL_STRENGTH = "signalStrength";
	
	private static final String SQMDIR = "SQM";
	private static final String SQMFILE= "sqm_connection.xml";
	private static final String SQMSENDFILE= "sending_sqm_connection.xml";
	
	@Override
	public String getFileName(Context context)
	{
		// To keep the sqm files in one private directory on the device
		File sqmConnectionFile = new File(context.getDir(SQMDIR, 0), SQMFILE);

		return sqmConnectionFile.toString();
	}

	public String getSendFileName(Context context)
	{
		// To keep the sqm files in one private directory on the device
		File sqmConnectionSendFile = new File(context.getDir(SQMDIR, 0), SQMSENDFILE);

		return sqmConnectionSendFile.toString();
	}
	
	public String getXMLHeader()
	{
		return "<connectionList>";
	}
	
	public String getXMLFooter()
	{
		return "</connectionList>";
	}
	
	/**
	 * The order is clientId, companyId, stage and index, then the <mobile> block with common
	 * fields before mobile fields. stage and index are always emitted, empty if unset, while empty
	 * fields inside <mobile> are dropped.
	 */
	@Override
	public String getFormattedRecord(Context context)
	{
		String commonConnectionFields = formatCommonConnectionFields();
		String mobileDataConnectionFields = formatMdsConnectionFields();
		String mobileDataBlob = String.format(" <mobile>\n%s%s</mobile>\n", commonConnectionFields, mobileDataConnectionFields);
		// The timestamp is read from UserPref when formatting, not from the attribute table, so it
		// reflects the current stored value rather than the value at the time the record was
		// filled.
		String clientidtag = String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", UserPref.getInstance(context).getClientIDTimestamp(), getAttribute(CLIENT_ID));
		String companyID = String.format(" <companyId>%s</companyId>\n", getAttribute(COMPANY_ID));			
        String recordFragment = String.format(" <stage>%s</stage><index>%s</index>\n", getAttribute(STAGE),getAttribute(INDEX));
		
		String connectionXML = String.format("<connection>%s%s%s%s</connection>\n\n",
				clientidtag,
				companyID,
				recordFragment,
				mobileDataBlob);
		
		return connectionXML;
	}

	/**
	 * Emits the cellular fields in this fixed order, using the same skip-if-empty rule as the
	 * common fields.
	 */
	private String formatMdsConnectionFields()
	{
		StringBuffer sb = new StringBuffer(1000);

		addAttribute(sb, CELL_ID);
		addAttribute(sb, DEVICE_ID);
		addAttribute(sb, IMEI);
		addAttribute(sb, IMSI);
		addAttribute(sb, NETWORK_ID);
		addAttribute(sb, NETWORK_NAME);
		addAttribute(sb, NETWORK_TYPE);
		addAttribute(sb, ROAMING_INDICATOR);
		addAttribute(sb, SIGNAL_STRENGTH);

		return sb.toString();
	}
}

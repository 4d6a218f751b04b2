/*
 * Client record: the attribute table is turned into one <clientList><client> XML string by
 * getFormattedRecord. Scalar attributes go through getAttribute and are escaped. The product,
 * profile, directory and device attributes go in raw because SQMClientHelper already built them as
 * XML fragments. appendFile returns false, so each write replaces sqm_client.xml, which then holds
 * only the last record written. SQMClientHelper reads it back to detect changes.
 */
package lk.dialog.wifi.SQM;

import android.content.Context;

import java.io.File;

public class SQMClientRecord extends SQMHashtable implements SQMRecord
{
	// XML attributes for client records
	public static final String CLIENT_ID = "clientid";
	public static final String CLIENT_ID_TIME_STAMP = "timestamp";
	public static final String PROFILE_ID = "profileid";
	public static final String COMPANY_ID = "companyid";
	public static final String INSTALL_ID = "installid";
	public static final String HOST_LOCALE = "hostlocale";
	public static final String HOST_OS = "hostos";
	public static final String HOST_OS_VERSION = "hostosversion";
	public static final String NETWORK_DIRECTORY_LIST = "networkdirectorylist";
	public static final String PRODUCT_INFO = "productinfo";
	public static final String PRODUCT_COMPONENTS = "productcomponents";
	public static final String BINARIES_LIST = "binarieslist";
	public static final String PROFILES_LIST = "profileslist";
	public static final String HOST_DEVICE_TYPE = "hostdevicetype";
	private static final String SQMDIR = "SQM";
	private static final String SQMFILE = "sqm_client.xml";

	/**
	 * False makes the collector overwrite the file, keeping a single client record on disk for
	 * comparison.
	 */
	@Override
	public boolean appendFile()
	{
		return false;
	}

	/**
	 * Compares the Hashtable toString forms of both objects, so two records with the same entries
	 * in the same iteration order are equal; a null argument becomes the string "null" and never
	 * matches.
	 */
	@Override
	public synchronized boolean equals(Object object)
	{
		String thisString = toString();
		String otherString = String.valueOf(object);
		return thisString.equals(otherString);
		
	}

	/**
	 * getDir with mode 0 (private) returns the app's SQM directory, creating it if needed; the
	 * file name is fixed, so every client record shares one path.
	 */
	@Override
	public String getFileName(Context context)
	{

		// To keep the sqm files in one private directory on the device
		File sqmConnectionFile = new File(context.getDir(SQMDIR, 0), SQMFILE);

		return sqmConnectionFile.toString();
	}

	/**
	 * Missing attributes yield empty elements, because getAttribute and getRawAttribute return ""
	 * for absent keys. The eight parts are joined with single spaces in a fixed order: clientId,
	 * companyId, environment, installId, products, profiles, networkDirectories and hostDevice.
	 */
	@Override
	public String getFormattedRecord(Context context)
	{
		// <clientId timestamp=""></clientId>
		String clientID = String.format("<clientId timestamp=\"%s\">%s</clientId>"
				, getAttribute(CLIENT_ID_TIME_STAMP)
				, getAttribute(CLIENT_ID));

		// <companyId></companyId>
		String companyID = String.format("<companyId>%s</companyId>"
				, getAttribute(COMPANY_ID));

		// <environment>
		// <locale></locale>
		// <os></os>
		// <osVersion></osVersion>
		// </environment>
		String environmentXMLStr = String
				.format("<environment><locale>%s</locale><os>%s</os><osVersion>%s</osVersion></environment>"
						, getAttribute(HOST_LOCALE)
						, getAttribute(HOST_OS)
						, getAttribute(HOST_OS_VERSION));

		// <installId></installId>
		String installID = String.format("<installId>%s</installId>"
						, getAttribute(INSTALL_ID));
		// <products>
		//	<product>
		//		<id></id> <version></version> <lastUpdated></lastUpdated>
		//	</product>
		// </products>
		String productXMLStr = 	String.format("<products><product>%s %s</product></products>"
						, getRawAttribute(PRODUCT_INFO)
						, getRawAttribute(PRODUCT_COMPONENTS));

		// <profiles>
		// <profile>
		// <id></id> <version></version> <lastUpdated></lastUpdated>
		// </profile>
		// </profiles>
		String profilesXMLStr = String.format("<profiles>%s</profiles>"
						, getRawAttribute(PROFILES_LIST));

		// <networkDirectories>
		// <networkDirectory>
		// <id></id> <version></version>
		// </networkDirectory>
		//</networkDirectories>
		String networkDirectoryXMLStr = String.format("<networkDirectories>%s</networkDirectories>"
						, getRawAttribute(NETWORK_DIRECTORY_LIST));
		
		// <hostDevice>
		// <manufacturer></manufacturer><model></model>
		// </hostDevice>
		String hostDeviceStr = String.format("<hostDevice>%s</hostDevice>"
				, getRawAttribute(HOST_DEVICE_TYPE));
		
		// <clientList><client>..</client></clientList>
		String clientRecord = String.format("<clientList><client>%s %s %s %s %s %s %s %s</client></clientList>"
								, clientID
								, companyID
								, environmentXMLStr
								, installID
								, productXMLStr
								, profilesXMLStr
								, networkDirectoryXMLStr
								, hostDeviceStr);

	return clientRecord;
	}
}

package lk.dialog.wifi.Util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Contains helper methods for string processing
 */
public class StringUtil {

	/**
	 * convert version string into an integer format
	 * @param version
	 *     string format version
	 * @return
	 *     integer format version
	 */
	public static int getVersionInt(String version)
	{
		// Gives -1 for null, non-numeric parts, or anything but exactly two parts. Example: "2.15"
		// gives 2015 and "2.1.3" gives -1. The minor part must stay below 1000 or values overlap:
		// "2.1000" and "3.0" both give 3000.
		int intVersion = -1;
		if (version != null) {
			try {
				String[] parts = version.split("[.]");
				if (parts.length == 2) {
					int major = Integer.parseInt(parts[0]);
					int minor = Integer.parseInt(parts[1]);
					intVersion = major*1000 + minor;
				}
			} catch (NumberFormatException e) {
				// nothing - leave intVersion as -1; 
			}
		}

		return intVersion;
	}

	/**
	 * replace given string to avoid null pointer exception in future
	 * @param string
	 *     source string
	 * @return
	 *     destination string exclude null
	 */
	public static String null2Empty(String string)
	{
		return (string == null) ? "" : string;
	}

	/**
	 * checking input string is null or not
	 * @param string
	 *     source string
	 * @return
	 *     true-> string is empty, false-> string is not empty
	 */
	public static boolean isNullOrEmpty(String string)
	{
		return string == null || string.length() == 0;
	}

	public static String xmlEscape(String s)
	{
		// "&" is replaced first so the ampersands in entities added by later replacements are not
		// escaped again.
		return s.replace("&","&amp;").replace("\"","&quot;").replace("'","&apos;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Return a string format for time based on 12 Hr or 24Hr formats
	 * @param date
	 *     source date
	 * @param context
	 * @return
	 *    time format(according to Manufacturer device time settings) string for given date
	 */
	public static String getTimeString(Date date, Context context) {
		SimpleDateFormat fmt;

		boolean is24Hr = DateFormat.is24HourFormat(context);

		if (is24Hr) {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe.
			// "HH:mm" gives "14:05" and "h:mm a" gives "2:05 PM" in the default locale.
			fmt = new SimpleDateFormat("HH:mm");
		} else {
			fmt = new SimpleDateFormat("h:mm a");
		}

		return fmt.format(date);
	}

	/**
	 * Return a string format for date
	 * @param date
	 *     source date
	 * @param context
	 * @return
	 *    time-date(according to Manufacturer device time settings) string for given date
	 */
	public static String getDateTimeString(Date date, Context context) {
		SimpleDateFormat fmt;

		boolean is24Hr = DateFormat.is24HourFormat(context);

		if (is24Hr) {
			fmt = new SimpleDateFormat("EEE MMM dd HH:mm");
		} else {
			fmt = new SimpleDateFormat("EEE MMM dd h:mm a");
		}

		return fmt.format(date);

	}
	
	/**
	 * convert 32-bit integer IP address to a String representation.
	 *   Assumes the first octet of the IP is in the low 8 bits of the int
	 *   i.e. ip address 203.0.113.1 is represented as 0x017100CB
	 */
	public static String ipAddressToString(int ipAddress)
	{
		StringBuffer sb = new StringBuffer();
		
		// Masking with 0xff keeps each octet in 0–255, so bytes above 127 print unsigned.
		sb.append(ipAddress & 0xff).append('.');
		ipAddress >>>= 8;
		sb.append(ipAddress & 0xff).append('.');
		ipAddress >>>= 8;
		sb.append(ipAddress & 0xff).append('.');
		ipAddress >>>= 8;
		sb.append(ipAddress & 0xff);
		
		return sb.toString();
	}

}

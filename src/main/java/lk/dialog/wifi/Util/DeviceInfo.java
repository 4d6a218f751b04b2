/*
 * Joins four static Build values, each with its label, in one String.format call; every call reads
 * them afresh and keeps no state.
 */
package lk.dialog.wifi.Util;

/**
 * One line describing the device, for crash traces and SQM. Reads only android.os.Build, so it
 * needs no Context and cannot fail inside the crash handler.
 */
public class DeviceInfo {
	public static String getDescription() {
		return String.format("Manufacturer: %s Model: %s OS version: %s Build: %s", android.os.Build.MANUFACTURER,
				android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, android.os.Build.DISPLAY);
	}
}

/*
 * Converts a counter to base 36 with upper-case digits; 35 gives "Z" and 36 gives "10".
 */
package lk.dialog.wifi.Util;

/**
 * Renders the per-session dialer counter that ends the USID ("0U" + client ID + counter).
 * Base 36 keeps it short and alphanumeric, so it is safe in a NAI and a URL.
 */
public class Usid {
	public static String toString(long counter) {
		return Long.toString(counter, 36).toUpperCase();
	}
}

/*
 * Counts whole days between two dates by dividing the millisecond difference; a from later than to
 * gives a negative count, truncated toward zero.
 */
package lk.dialog.wifi.Util;

import java.util.Date;

public class CalUtils {
	private static final long DAY_MS = 24 * 3600 * 1000;

	/**
	 * Whole days from one date to another. The division truncates, as in
	 * DateHelper.getDaysUntilEndOfBillingCycle, so 1.5 days gives 1.
	 */
	public static int daysBetween(Date from, Date to) {
		return (int) ((to.getTime() - from.getTime()) / DAY_MS);
	}
}

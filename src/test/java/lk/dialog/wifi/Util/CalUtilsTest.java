/*
 * Checks that CalUtils.daysBetween counts only whole 24-hour spans: 36 hours gives 1, 23 hours
 * gives 0, and exactly 31 days gives 31.
 */
package lk.dialog.wifi.Util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class CalUtilsTest {

    /** Whole days, truncated as DateHelper.getDaysUntilEndOfBillingCycle does. */
    @Test
    public void daysBetweenCountsWholeDays() {
        Date from = new Date(0);
        assertEquals(1, CalUtils.daysBetween(from, new Date(36 * 3600 * 1000L)));
        assertEquals(0, CalUtils.daysBetween(from, new Date(23 * 3600 * 1000L)));
        // The 31L keeps the product in long; as int, 31 × 86400000 would overflow.
        assertEquals(31, CalUtils.daysBetween(from, new Date(31L * 24 * 3600 * 1000)));
    }
}

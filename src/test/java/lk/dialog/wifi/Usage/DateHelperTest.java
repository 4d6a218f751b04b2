/*
 * Checks DateHelper's previous-month and billing-cycle dates against java.time values worked out
 * for today. setUp clears the singletons, so UserPref is built on this test's application before a
 * start day is stored in it.
 */
package lk.dialog.wifi.Usage;

import lk.dialog.wifi.Update.StandIn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lk.dialog.wifi.Data.UserPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DateHelper reads the clock through Calendar.getInstance(), which no shadow reaches, so the
 * windows are checked against java.time for today; java.time carries the year back in January
 * and knows each month's length.
 */
@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final LocalDate mToday = LocalDate.now();

    @Before
    public void setUp() {
        StandIn.newProcess();
    }

    @Test
    public void previousMonthWindowIsTheWholeMonthBefore() {
        // First day of this month taken one month back, e.g. on 15 March it is 1 February, and
        // lengthOfMonth makes the last day 28 or 29 February.
        LocalDate first = mToday.withDayOfMonth(1).minusMonths(1);
        assertEquals(first.toString(), DateHelper.getPreviousMonthFirstDay());
        assertEquals(first.withDayOfMonth(first.lengthOfMonth()).toString(),
                DateHelper.getPreviousMonthLastDay());
    }

    @Test
    public void billingCycleStartsOnTheLastStartDayAndEndsAMonthLater() {
        int day = mToday.getDayOfMonth();
        // a start day still to come this month falls in the month before
        LocalDate start = day < 28 ? mToday.withDayOfMonth(day + 1).minusMonths(1) : mToday.withDayOfMonth(28);
        // The two calls below that take the context are checked against this stored day.
        UserPref.getInstance(mContext).setUsageStartDate(start.getDayOfMonth());

        assertEquals(start.toString(), DateHelper.getStartBillingDateString(start.getDayOfMonth()));
        // Today's own day number gives today as the cycle start.
        assertEquals(mToday.toString(), DateHelper.getStartBillingDateString(day));
        // the M/dd/yyyy form that Date(String) parses
        DateTimeFormatter mdy = DateTimeFormatter.ofPattern("M/dd/yyyy");
        assertEquals(start.format(mdy), DateHelper.getBillingDate(mContext));
        // The cycle ends one month after it starts, e.g. a start on 16 February ends on 16 March,
        // in the M/dd/yyyy form.
        assertEquals(start.plusMonths(1).format(mdy), DateHelper.getCurrentMonthLastDay(mContext));
    }
}

/*
 * Builds date strings from the device clock with java.util.Calendar for usage queries and
 * billing-cycle display. Most methods format year, month and day as yyyy-MM-dd and add one to
 * Calendar's zero-based month. The billing methods instead work with a start day of month read
 * from UserPref and use M/dd/yyyy strings, which getCurrentMonthLastDay parses back from
 * getBillingDate.
 */
package lk.dialog.wifi.Usage;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import lk.dialog.wifi.Data.UserPref;

public class DateHelper {
    /**
     * When true, getDateString treats its argument as minutes and adds hour and minute to the
     * result.
     */
    private static boolean mDebug = false;

    public static String getDateString(int windowDays) {
        Calendar cal = Calendar.getInstance();
        String dateString;

        if (mDebug) {
            // for debugging, use minutes instead of days
            cal.add(Calendar.MINUTE, -windowDays);
            dateString = String.format("%d-%02d-%02d %02d:%02d", cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        } else {
            // Steps back in whole 24-hour blocks, e.g. windowDays 7 gives the calendar day a week
            // ago and zero gives today.
            cal.add(Calendar.HOUR, -windowDays * 24);
            dateString = String.format("%d-%02d-%02d", cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        }

        return dateString;
    }

    public static String getCurrentDateString() {
        return getDateString(0);
    }

    public static String getCurrentDateHourString() {
        Calendar cal = Calendar.getInstance();
        return String.format("%d-%02d-%02d %02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
    }

    public static String getFormattedString(Calendar cal) {
        return String.format("%d-%02d-%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static String getCurrentTimeString() {
        Calendar cal = Calendar.getInstance();
        return String.format("%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    // convert day of the month the MDS billing cycle starts on,
    // to full date string for the current cycle, e.g. 26 -> 2012-01-26
    public static String getStartBillingDateString(int day) {
        Calendar now = Calendar.getInstance();

        Calendar start = (Calendar) now.clone();
        start.set(Calendar.DAY_OF_MONTH, day);

        // use previous month if we haven't hit the day of month yet
        if (now.get(Calendar.DAY_OF_MONTH) < day) {
            start.add(Calendar.MONTH, -1);
        }

        return String.format("%d-%02d-%02d", start.get(Calendar.YEAR),
                start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));
    }

    public static int getDaysUntilEndOfBillingCycle(int day) {
        Calendar now = Calendar.getInstance();

        Calendar end = (Calendar) now.clone();

        // midnight at the start of the billing day
        end.set(Calendar.DAY_OF_MONTH, day);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        // use next month if we've passed the day of month
        if (now.get(Calendar.DAY_OF_MONTH) >= day) {
            end.add(Calendar.MONTH, 1);
        }

        // Truncating division by one day's milliseconds counts only whole days, e.g. day 26 at
        // noon on the 20th is five and a half days away and gives 5.
        return (int) ((end.getTimeInMillis() - now.getTimeInMillis()) / (24 * 3600 * 1000));
    }

    public static int getCurrentMonth() {
        final Calendar c = Calendar.getInstance();
        // Zero-based, so January is 0.
        return c.get(Calendar.MONTH);
    }

    public static String getFirstDayOfMonth() {
        int currentDate;
        final Calendar c = Calendar.getInstance();
        currentDate = c.get(Calendar.DAY_OF_MONTH);
        // Going back one day fewer than today's day of month lands on the 1st, e.g. on the 17th it
        // steps back 16 days.
        currentDate = currentDate - 1;
        return getDateString(currentDate);
    }

    /**
     * The first day of the previous month, e.g. in March this gives 02-01 and in January the
     * previous year's 12-01.
     */
    public static String getPreviousMonthFirstDay() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        return String.format("%d-%02d-%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.getMinimum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Takes the billing start from getBillingDate and moves it one month on, e.g. a start on the
     * 26th of December becomes the 26th of January of the next year, returned as M/dd/yyyy.
     */
    public static String getCurrentMonthLastDay(Context ctx) {
        Date startDate = new Date(getBillingDate(ctx));

        GregorianCalendar lastDate = new GregorianCalendar();

        lastDate.setTime(startDate);

        // roll changes only the month field and leaves the year alone, so the wrap into January is
        // handled by the year roll below.
        lastDate.roll(Calendar.MONTH, true);

        if (lastDate.get(Calendar.MONTH) == 0) {
            lastDate.roll(Calendar.YEAR, true);
        }

        return String.format("%d/%02d/%02d", lastDate.get(Calendar.MONTH) + 1,
                lastDate.get(Calendar.DAY_OF_MONTH), lastDate.get(Calendar.YEAR));
    }

    /**
     * The last day of the previous month, the actual maximum of that month.
     */
    public static String getPreviousMonthLastDay() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        return String.format("%d-%02d-%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public static String getBillingDate(Context ctx) {
        Calendar now = Calendar.getInstance();

        String monthStartDate = String.format("%d/%02d/%02d", now.get(Calendar.MONTH) + 1,
                UserPref.getInstance(ctx).getMdsUsageStartDate(), now.get(Calendar.YEAR));

        // The Date(String) constructor parses this month/day/year text as local midnight of that
        // day.
        Date startDate = new Date(monthStartDate);
        Date dnow = new Date();

        GregorianCalendar billStartDate = new GregorianCalendar();

        // Steps back one month at a time until the start lies strictly before now, e.g. with start
        // day 26, on the 20th it moves to last month's 26th, while on the 26th itself this month's
        // midnight already qualifies.
        while (!startDate.before(dnow)) {

            billStartDate.setTime(startDate);
            int billMonth = billStartDate.get(Calendar.MONTH);
            --billMonth;

            // Stepping back from January wraps to December and lowers the year.
            if (billMonth < 0) {
                billMonth = 11;
                int yr = billStartDate.get(Calendar.YEAR);
                --yr;
                billStartDate.set(Calendar.YEAR, yr);
            }

            billStartDate.set(Calendar.MONTH, billMonth);
            startDate = billStartDate.getTime();

        }

        // Rebuilt from the stored start day rather than the calendar's day field; if the loop
        // never ran, billStartDate still holds the current time, so this month and year are
        // printed.
        String lastBillingDate = String.format("%d/%02d/%02d", billStartDate.get(Calendar.MONTH) + 1,
                UserPref.getInstance(ctx).getMdsUsageStartDate(), billStartDate.get(Calendar.YEAR));

        return lastBillingDate;

    }

}

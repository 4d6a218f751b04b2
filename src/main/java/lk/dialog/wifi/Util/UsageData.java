/*
 * Holds a serializable snapshot of usage figures: Wi-Fi totals, per-day, per-week and per-month
 * value grids with their unit labels, per-network-type usage, per-app usage and recent
 * connections. Java serialization of an instance also writes the ByNetworkType objects and the
 * list elements, so those types must be serializable as well.
 */
package lk.dialog.wifi.Util;

import java.io.Serializable;
import java.util.ArrayList;

import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Usage.AppUsage;
import lk.dialog.wifi.Usage.ByNetworkType;

public class UsageData implements Serializable {
    public long wifiLastMonth;
    public long wifiThisMonth;
    public double[][] dayValues;
    public double[][] weekValues;
    public double[][] monthValues;
    public String dayUnit;
    public String weekUnit;
    public String monthUnit;
    public double lastMonthWifi;
    public ByNetworkType mdsUsage;
    public ByNetworkType wifiUsage;
    public ArrayList<AppUsage> appUsageList;
    public ArrayList<RecentConnectionRecord> recentConnList;

    public UsageData() {
        // Each grid has two rows of seven zeros, and every row of all three grids refers to this
        // one array, so a write through any row shows in all six rows.
        double[] defaultValues = new double[]{0,0,0,0,0,0,0};
        dayValues = new double[][]{defaultValues, defaultValues};
        weekValues = new double[][]{defaultValues, defaultValues};
        monthValues = new double[][]{defaultValues, defaultValues};
        dayUnit = "";
        weekUnit = "";
        monthUnit = "";
        lastMonthWifi = 0.0;
        mdsUsage = new ByNetworkType("", "", 0, 0);
        wifiUsage = new ByNetworkType("", "", 0, 0);
        // Lists start empty rather than null, so callers can iterate a default instance without
        // null checks.
        appUsageList = new ArrayList<>();
        recentConnList = new ArrayList<>();
    }

    /**
     * Arrays, lists and objects are stored by reference as given, not copied, so later changes by
     * the caller show through this instance.
     */
    public UsageData(long wifiLastMonth, long wifiThisMonth,
                     double[][] dayValues, double[][] weekValues, double[][] monthValues,
                     String dayUnit, String weekUnit, String monthUnit,
                     double lastMonthWifi,
                     ByNetworkType mdsUsage, ByNetworkType wifiUsage,
                     ArrayList<AppUsage> appUsageList, ArrayList<RecentConnectionRecord> recentConnList) {
        this.wifiLastMonth = wifiLastMonth;
        this.wifiThisMonth = wifiThisMonth;
        this.dayValues = dayValues;
        this.weekValues = weekValues;
        this.monthValues = monthValues;
        this.dayUnit = dayUnit;
        this.weekUnit = weekUnit;
        this.monthUnit = monthUnit;
        this.lastMonthWifi = lastMonthWifi;
        this.mdsUsage = mdsUsage;
        this.wifiUsage = wifiUsage;
        this.appUsageList = appUsageList;
        this.recentConnList = recentConnList;
    }
}

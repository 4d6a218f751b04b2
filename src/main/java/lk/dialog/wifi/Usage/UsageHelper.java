/*
 * Tracks data usage per app and per network type, stores it through the DB helpers, and builds a
 * cached UsageData snapshot for display. process() is called repeatedly with the latest Wi-Fi and
 * mobile counters. It feeds the usage cap, samples per-app traffic, and writes rows each time the
 * date-hour string changes; on those passes it may also start background purging and
 * consolidation. getData() returns the last snapshot and, when that snapshot is stale, starts
 * refreshData() on its own thread; refreshData() rebuilds day, week, billing-period and per-app
 * figures, swaps mData and broadcasts ACTION_USAGE_DATA_REFRESHED. The static formatting helpers
 * use unit strings that only the constructor loads, so getInstance must have run before they are
 * called.
 */
package lk.dialog.wifi.Usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.DB.UsageByAppHelper;
import lk.dialog.wifi.DB.UsageByNetworkTypeHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.UsageData;
import lk.dialog.wifi.Util.iPassThread;

/**
 * Shared instance obtained through getInstance; the Context first passed there is kept for the
 * life of the instance.
 */
public class UsageHelper {
    private static final String TAG = "OM.UsageHelper";
    private static UsageHelper mInstance = null;

    private final UsageByAppHelper mUsageByApp;
    private final UsageByNetworkTypeHelper mUsageByNetworkType;
    public static String ACTION_USAGE_DATA_REFRESHED = "lk.dialog.wifi.ACTION_USAGE_DATA_REFRESHED";
    private final RecentConnectionHelper mRecentConnectionHelper;
    private final Context mContext;

    /**
     * Wall-clock milliseconds of the last completed refresh; zero makes the next getData call
     * start a refresh.
     */
    private long mRefreshDataTs;
    /**
     * Last snapshot handed to callers; it starts as an empty UsageData and refreshData replaces it
     * under the instance lock.
     */
    private UsageData mData;
    /**
     * Refresh thread started by getData, checked so that a new refresh is not started while this
     * one is alive.
     */
    private iPassThread mRefreshDataThread;
    private final String UNDEFINED = "undefined";
    /**
     * Date of the last hour boundary seen by process; UNDEFINED until the first call, which blocks
     * flushing in process and writeCounters.
     */
    private String mLastRecordedDate = UNDEFINED;
    private String mLastRecordedDateHour = UNDEFINED;
    /**
     * Billing-period start last applied to the cap; a change on an hour boundary re-applies the
     * cap parameters.
     */
    private String mLastStartBillingDate = UNDEFINED;
    /**
     * Unit labels are static but loaded from resources by the constructor, so they stay null until
     * getInstance has run.
     */
    private static String byteUnit;
    private static String kilobyteUnit;
    private static String megabyteUnit;
    private static String gigabyteUnit;
    private static String terabyteUnit;
    private static String petabyteUnit;
    private static String exabyteUnit;
    private static String zettabyteUnit;
    
    private ScaleHelper mScaleHelper;
    private UsageCap mUsageCap;
    /**
     * Latest per-app sample from process; writeCounters flushes it again.
     */
    private ArrayList<ByApp> mLastAppList;
    /**
     * Formats: %02d and %03d pad whole numbers to two and three digits, %.1f and %.2f keep one or
     * two decimals, and %01d prints an unpadded whole number.
     */
    private static final String INT_TEN_FORMAT = "%02d%s" ;
    private static final String HUNDREDS_FORMAT = "%03d%s" ;
    private static final String ONES_FORMAT = "%.2f%s" ;
    private static final String ZERO_FORMAT = "%01d%s" ;
    private static final String TENS_FORMAT = "%.1f%s" ;
    private UsageHelper(Context context) {
        mContext = context;
        mScaleHelper = new ScaleHelper(context);
        mUsageByApp = UsageByAppHelper.getInstance(context);
        mUsageByNetworkType = UsageByNetworkTypeHelper.getInstance(context);
        mRecentConnectionHelper = RecentConnectionHelper.getInstance(context);
        mUsageCap = new UsageCap(context);

        byteUnit = mContext.getResources().getString(R.string.bite);
        kilobyteUnit = mContext.getResources().getString(R.string.kilobyte);
        megabyteUnit = mContext.getResources().getString(R.string.megabyte);
        gigabyteUnit = mContext.getResources().getString(R.string.gigabyte);
        terabyteUnit = mContext.getResources().getString(R.string.terabyte);
        petabyteUnit = mContext.getResources().getString(R.string.petabyte);
        exabyteUnit = mContext.getResources().getString(R.string.exabyte);
        zettabyteUnit = mContext.getResources().getString(R.string.zetabyte);

        mData = new UsageData();
    }

    /**
     * Creates the instance lazily; on later calls the context argument is ignored.
     */
    public static UsageHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UsageHelper(context);
        }
        return mInstance;
    }

    public void consolidate(String today) {
        mUsageByApp.consolidate(today);
        mUsageByNetworkType.consolidate(today);
    }
    
    /**
     * Sums mobile bytes from the billing-period start (from the startDate day) through today, so
     * the cap starts from usage already recorded in the period. Warnings are cleared only when
     * resetWarnings is true.
     */
    public void setMdsCapParams(boolean warn, long cap, int startDate, boolean resetWarnings) {
        Log.d(TAG, "setMdsCapParams");
        ByNetworkType mds = getNetworkUsage(DateHelper.getStartBillingDateString(startDate), DateHelper.getCurrentDateString(), ByNetworkType.MDS);
        mUsageCap.setParameters(warn, cap, mds.getTotalBytes(), startDate);
        if (resetWarnings)
            mUsageCap.resetWarnings();
    }

    /**
     * Scales each app's tx and rx so the app rows add up to the Wi-Fi plus mobile total for the
     * same range. Example: type total 1500 and app sum 1000 give scale 1.5, so an app with tx 200
     * and rx 400 becomes 300 and 600. The long cast truncates fractions.
     */
    public ArrayList<ByApp> getAppUsage(String startDate, String endDate) {
        ArrayList<ByApp> appUsage = mUsageByApp.getAppUsage(startDate, endDate);
        
        ByNetworkType mds = getNetworkUsage(startDate, endDate, ByNetworkType.MDS);
        ByNetworkType wifi = getNetworkUsage(startDate, endDate, ByNetworkType.WIFI);
        long totalByType = mds.getTotalBytes() + wifi.getTotalBytes();
        long totalByApp = 0;
        for (ByApp app : appUsage) {
            totalByApp += app.getTotalBytes();
        }
        // With no app bytes the rows are returned unscaled, which also avoids dividing by zero.
        if (totalByApp > 0) {
            float type2AppScale = (float)totalByType / (float)totalByApp;
            Log.i(TAG, String.format("type:app scale %f", type2AppScale));
            for (ByApp app : appUsage) {
                app.setBytesTx((long)(app.getBytesTx()*type2AppScale));
                app.setBytesRx((long)(app.getBytesRx()*type2AppScale));
            }
        }

        return appUsage;
    }

    public ByNetworkType getNetworkUsage(String startDate, String endDate, String type) {
        return mUsageByNetworkType.getNetworkUsage(startDate, endDate, type);
    }

    public ByNetworkType getNetworkUsageIncludeEndOnly(String startDate, String endDate, String type) {
        return mUsageByNetworkType.getNetworkUsageIncludeEndOnly(startDate, endDate, type);
    }

    public ByNetworkType getNetworkUsageIncludeStartOnly(String startDate, String endDate, String type) {
        return mUsageByNetworkType.getNetworkUsageIncludeStartOnly(startDate, endDate, type);
    }

    /**
     * Counts are returned in order: app table, then network-type table.
     */
    public int[] importDb() {
        int[] records = {mUsageByApp.importDb(), mUsageByNetworkType.importDb()};
        return records;
    }

    /**
     * Counts are returned in order: app, network type, recent connections.
     */
    public int[] dumpDb() {
        int[] records = {mUsageByApp.dumpDb(), mUsageByNetworkType.dumpDb(), mRecentConnectionHelper.dumpDb()};
        return records;
    }

    /**
     * Recent connection records are not cleared here; clearRecentConnectionRecords does that.
     */
    public void clearDb() {
        mUsageByApp.delete();
        mUsageByNetworkType.delete();
    }

    /**
     * The usage cap is fed on every call and app counters are refreshed on every call, but rows
     * are written only when the date-hour string changes, and not on the first call, when no date
     * has been recorded yet.
     */
    public void process(DataUsage wifiCounter, DataUsage mdsCounter) {
        // A null mobile counter only skips the cap; network-type counters still receive it below.
        if (mdsCounter != null)
            mUsageCap.process(mdsCounter);
        
        // App traffic is sampled on every call and kept so writeCounters can flush the same list
        // later.
        mLastAppList = getCurrentAppUsage();
        mUsageByApp.updateCounters(mLastAppList);

        mUsageByNetworkType.updateCounters(wifiCounter, mdsCounter);
        String currentDate = DateHelper.getCurrentDateString();
        String currentDateHour = DateHelper.getCurrentDateHourString();
        // True on the first call, because the field starts as UNDEFINED, and on each change of
        // hour.
        if (!mLastRecordedDateHour.equals(currentDateHour)) {
            Log.i(TAG, "writing usage records to DB");
            // Rows are written under the date saved at the previous boundary, so nothing is
            // written before a first date exists.
            if (!mLastRecordedDate.equals(UNDEFINED)) {
                mUsageByApp.handleTimeBoundary(mLastRecordedDate, mLastAppList);
                mUsageByNetworkType.handleTimeBoundary(mLastRecordedDate);
            }
            mLastRecordedDate = currentDate;
            mLastRecordedDateHour = currentDateHour;
            
            // The billing start is recomputed every hour. It differs on the first boundary and
            // when a new period begins; warnings are reset only in the second case.
            if (!mLastStartBillingDate.equals(DateHelper.getStartBillingDateString(mUsageCap.getStartDate()))) {
                setMdsCapParams(mUsageCap.getWarn(), mUsageCap.getCap(), mUsageCap.getStartDate(), !mLastStartBillingDate.equals(UNDEFINED));
                mLastStartBillingDate = DateHelper.getStartBillingDateString(mUsageCap.getStartDate());
            }

            checkDbMaintenance();
        }
    }

    /**
     * The work runs on a new iPassThread only when ApplicationPrefs reports maintenance is due. It
     * passes 20, 40 and 200 to the three purge calls, consolidates up to today, and then records
     * the maintenance timestamp.
     */
    private void checkDbMaintenance() {
        final ApplicationPrefs ap = ApplicationPrefs.getInstance(mContext);
        if (ap.isDbMaintenanceRequired()) {
            Runnable r = new Runnable() {
                public void run() {
                    Log.i(TAG, "checkDbMaintenance: purging/consolidating db");
                    mRecentConnectionHelper.purge(20);
                    mUsageByApp.purge(40);
                    mUsageByNetworkType.purge(200);
                    String today = DateHelper.getCurrentDateString();
                    mUsageByApp.consolidate(today);
                    mUsageByNetworkType.consolidate(today);
                    ap.setLastDbMaintenanceTs();
                }
            };
            (new iPassThread(r)).start();
        }
    }

    /**
     * Flushes current counters under the last recorded date without moving the hour boundary.
     * mLastRecordedDate leaves UNDEFINED only inside process, after mLastAppList has been set
     * there.
     */
    public void writeCounters() {
        if (!mLastRecordedDate.equals(UNDEFINED)) {
            mUsageByApp.handleTimeBoundary(mLastRecordedDate, mLastAppList);
            mUsageByNetworkType.handleTimeBoundary(mLastRecordedDate);
        }
    }

    public void setLastWifiCounters(DataUsage usage) {
        mUsageByNetworkType.setLastWifiCounters(usage);
    }

    /**
     * The cap receives the same starting mobile counters as the network-type helper.
     */
    public void setLastMdsCounters(DataUsage usage) {
        mUsageByNetworkType.setLastMdsCounters(usage);
        mUsageCap.setLastCounters(usage);
    }
    public static String getUnitString(long unit) {
        // Maps decimal multipliers to labels, e.g. 1000000 gives megabyteUnit; any other value,
        // including 1e15, gives "?".
        return (unit == 1) ? byteUnit : (unit == 1000) ? kilobyteUnit : (unit == 1000000) ? megabyteUnit : (unit == 1000000000) ? gigabyteUnit : (unit == 1000000000000l) ? terabyteUnit :"?";
    }
    /**
     * Matches the label against the loaded kilo, mega and giga strings; any other label divides by
     * 1. Integer division truncates, e.g. 2500000 bytes with megabyteUnit gives 2.
     */
    public static int getBytes(long rawBytes,String unit) {
        long divisor = 1;
        if (unit.equals(kilobyteUnit))
            divisor = 1000;
        else if (unit.equals(megabyteUnit))
            divisor = 1000000;
        else if (unit.equals(gigabyteUnit))
            divisor = 1000000000;

        return (int)(rawBytes / divisor);
    }
    /**
     * Formats a value already scaled to units; zero always prints with byteUnit, whatever units
     * is. From 100 up the value is truncated, so 123.7 prints as 123. From 10 to below 100 a whole
     * value prints with no decimals and others with one, so 45.67 prints as 45.7. Below 10 a whole
     * value prints bare; otherwise it gets one decimal when the remainder by 0.1 is exactly zero,
     * else two, so 3.456 prints as 3.46. String.format uses the default locale, so the decimal
     * separator can vary.
     */
    public static String getBytesString(double fBytes, String units){
    	String s;
        if (fBytes == 0) {
            s = String.format(ZERO_FORMAT, 0, byteUnit);
        }else{
        	if(fBytes >= 100.0){
        		int ibytes = (int)fBytes;
        		s = String.format(HUNDREDS_FORMAT, ibytes, units);
        	}else if(fBytes >= 10.0){
        		if( fBytes%1 == 0){
        			int ibytes = (int)fBytes;
            		s = String.format(INT_TEN_FORMAT, ibytes, units);
        		}else{
        			//one decimal place
            		s = String.format(TENS_FORMAT, fBytes, units);
        		}
        	}else {
        		if( fBytes%1 == 0){
        			int ibytes = (int)fBytes;
            		s = String.format(ZERO_FORMAT, ibytes, units);
        		}else{
        			if(fBytes%0.1 == 0){
        				//one decimal place
                		s = String.format(TENS_FORMAT, fBytes, units);
        			}else{
        				//2 decimal place
        				s = String.format(ONES_FORMAT, fBytes, units);
        			}
        		}
        	}
        }
        return s;
    }
    /**
     * Divides by 1000 while the value exceeds 1000, moving one unit up each time. For example
     * 123456 becomes 123.456 kilobytes and prints as 123. Exactly 1000 is not divided and prints
     * as 1000 bytes. A long allows at most six divisions, reaching exabyteUnit, so the index stays
     * inside the eight-entry array.
     */
    public static String getBytesString(long bytes) {
        String s;
        if (bytes == 0) {
            s = String.format(ZERO_FORMAT, 0, byteUnit);
        }
        else {
            String[] units = {byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit, zettabyteUnit};
            int unitIndex = 0;
            float fBytes = bytes;
            // The value is a float, so large counts lose precision before formatting.
            while (fBytes > 1000) {
                fBytes /= 1000;
                unitIndex++;
            }
            if(fBytes >= 100.0){
        		int ibytes = (int)fBytes;
        		s = String.format(HUNDREDS_FORMAT, ibytes, units[unitIndex]);
        	}else if(fBytes >= 10.0){
        		if( fBytes%1 == 0){
        			int ibytes = (int)fBytes;
            		s = String.format(INT_TEN_FORMAT, ibytes, units[unitIndex]);
        		}else{
        			//one decimal place
            		s = String.format(TENS_FORMAT, fBytes, units[unitIndex]);
        		}
        	}else {
        		if( fBytes%1 == 0){
        			int ibytes = (int)fBytes;
            		s = String.format(ZERO_FORMAT, ibytes, units[unitIndex]);
        		}else{
        			if(fBytes%0.1 == 0){
        				//one decimal place
                		s = String.format(TENS_FORMAT, fBytes, units[unitIndex]);
        			}else{
        				//2 decimal place
        				s = String.format(ONES_FORMAT, fBytes, units[unitIndex]);
        			}
        		}
        	}
        }
        return s;
    }
    

    /**
     * Prints value divided by unit with one decimal, e.g. 2500 and 1000 give 2.5; float division
     * by a zero unit gives Infinity or NaN rather than an exception.
     */
    public static String getValueString(long value, long unit) {
        return String.format ("%.1f", ((float)value / unit));
    }

    /**
     * Reads cumulative TrafficStats totals for each running process's uid and keeps those with any
     * traffic, tagged "now". Processes sharing a uid each get the same totals. Below API level 8
     * the list is always empty.
     */
    private ArrayList<ByApp> getCurrentAppUsage() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        ArrayList<ByApp> usageList = new ArrayList<ByApp>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { // Froyo (2.2)
            for (ActivityManager.RunningAppProcessInfo info : list) {
                long tx = TrafficStats.getUidTxBytes(info.uid);
                long rx = TrafficStats.getUidRxBytes(info.uid);
                if (tx > 0 || rx > 0) {
                    usageList.add(new ByApp("now", getAppName(info.processName), info.processName, info.pid, tx, rx));
                }
            }
        }
        return usageList;
    }

    /**
     * Treats the process name as a package name; if the package is unknown or has no label
     * resource, it derives a name from the process name instead.
     */
    private String getAppName(String processName) {
        ApplicationInfo appInfo = null;

        try {
            appInfo = mContext.getPackageManager().getApplicationInfo(processName, PackageManager.GET_META_DATA);
            if (appInfo.labelRes == 0) {
                appInfo = null;
            }
        }
        catch (final PackageManager.NameNotFoundException e) {
            Log.v(TAG, "Exception: " + e.getMessage());
        }
        String appName;
        if (appInfo == null) {
            // Keeps the text after the last '.' and before the last ':', so
            // "com.example.mynewapp:push" becomes "mynewapp". When the ':' comes before the last
            // '.', end is not past start and the whole name is used.
            int start = processName.lastIndexOf('.');
            if (start == -1)
                start = 0;
            else
                start++;
            int end = processName.lastIndexOf(':'); // in case the app name is something like 'mynewapp:push'
            if (end == -1)
                end = processName.length();

            if (end > start)
                appName = processName.substring(start, end);
            else
                appName = processName;
        }
        else {
            appName = appInfo.loadLabel(mContext.getPackageManager()).toString();
        }
            
        return appName;
    }
    
    /**
     * Totals one network type from DateHelper's first day of the month through today.
     */
    public long getCurrentMonthUsage(String networkType){
        String endDate = DateHelper.getCurrentDateString();        
        String startDate = DateHelper.getFirstDayOfMonth();
        ByNetworkType usage = getNetworkUsage(startDate, endDate, networkType);
        return usage.getTotalBytes();        
    }    
    
    public long getLastMonthUsage(String networkType){
        String startDate = DateHelper.getPreviousMonthFirstDay();
        String endDate = DateHelper.getPreviousMonthLastDay();
        
        ByNetworkType usage = getNetworkUsage(startDate, endDate, networkType);
        return usage.getTotalBytes();        
    }
    

    
    /**
     * Runs off the caller's thread when started by getData. Counters are flushed first so the
     * queries include traffic since the last hour boundary.
     */
    public void refreshData() {
        writeCounters();
        long wifiLastMonth = getLastMonthUsage(ByNetworkType.WIFI);
        long wifiThisMonth = getCurrentMonthUsage(ByNetworkType.WIFI);
        double[] monthValuesWiFi = getMonthUsage(ByNetworkType.WIFI);
        double[] monthValuesCell = getMonthUsage(ByNetworkType.MDS);
        double[] dayValuesWiFi = getLastWeekUsage(ByNetworkType.WIFI);
        double[] dayValuesCell = getLastWeekUsage(ByNetworkType.MDS);
        double[] weekValuesWiFi = getWeekUsage(ByNetworkType.WIFI);
        double[] weekValuesCell = getWeekUsage(ByNetworkType.MDS);
        double[][] dayValues = {dayValuesWiFi, dayValuesCell};
        double[][] weekValues = {weekValuesWiFi, weekValuesCell};
        double[][] monthValues = {monthValuesWiFi, monthValuesCell};
        // One scale is chosen per chart from the Wi-Fi and mobile series together, so both series
        // in a chart share a unit.
        String dayUnit = mScaleHelper.getScaleForData(dayValues);
        String weekUnit = mScaleHelper.getScaleForData(weekValues);
        String monthUnit = mScaleHelper.getScaleForData(monthValues);
        dayValues = mScaleHelper.doConversion(dayValues, dayUnit);
        weekValues = mScaleHelper.doConversion(weekValues, weekUnit);
        monthValues = mScaleHelper.doConversion(monthValues, monthUnit);
        ArrayList<RecentConnectionRecord> recentConnList = new ArrayList<RecentConnectionRecord>();
        
        Vector<RecentConnectionRecord> recents = mRecentConnectionHelper.getRecentConnections();
        for (RecentConnectionRecord recent : recents)
            recentConnList.add(recent);

        // The billing start comes from UserPref here, not from the cap's stored start date.
        String startBillingDate = DateHelper.getStartBillingDateString(UserPref.getInstance(mContext).getMdsUsageStartDate());
        String today = DateHelper.getCurrentDateString();
        ByNetworkType mdsUsage = getNetworkUsage(startBillingDate, today, ByNetworkType.MDS);
        ByNetworkType wifiUsage = getNetworkUsage(startBillingDate, today, ByNetworkType.WIFI);
        long totalUsage = mdsUsage.getTotalBytes() + wifiUsage.getTotalBytes();
        // The app list is cut to nine rows plus one Other row; see getModifiedAppUsage.
        ArrayList<ByApp> apps = getModifiedAppUsage(startBillingDate, today, totalUsage, mContext.getString(R.string.app_usage_other));
        
        ArrayList<AppUsage> appUsageList = new ArrayList<AppUsage>();
       
        // An exception stops the copy, and the rows copied so far are kept.
        try{
        	Iterator<ByApp> itr = apps.iterator();            
            while (itr.hasNext()) {
	            ByApp app = itr.next();
	            appUsageList.add(new AppUsage(app.getAppName(), app.getTotalBytes()));
	        }            
        }catch(Exception ex){
        	Log.e(TAG, "Exception" + ex.getMessage());
        }
        // Uses the same lock as getData, so a caller gets either the old snapshot or the complete
        // new one.
        synchronized (this) {
            mData = new UsageData(wifiLastMonth, wifiThisMonth, dayValues, weekValues, monthValues, dayUnit, weekUnit, monthUnit, 
                                  monthValuesWiFi[5], mdsUsage, wifiUsage, appUsageList, recentConnList);

            mRefreshDataTs = System.currentTimeMillis();
        }
        Intent intent = new Intent(ACTION_USAGE_DATA_REFRESHED);
        mContext.sendBroadcast(intent);
    }

    /**
     * Only marks the cache stale; the old snapshot is still returned until the refresh finishes.
     */
    public void clearDataCache(){
    	mRefreshDataTs = 0;
    }
    
    /**
     * Never waits for a refresh. For example, if the last refresh was 20 seconds ago and no
     * refresh thread is alive, it starts one and still returns the old snapshot; callers pick up
     * new data after the broadcast.
     */
    public synchronized UsageData getData() {
        Log.i(TAG, "getData");
        if (System.currentTimeMillis() - mRefreshDataTs > 15000 && (mRefreshDataThread == null || ! mRefreshDataThread.isAlive())) {
            Log.d(TAG, "getData: calling refreshData()");
            mRefreshDataThread = new iPassThread( 
                new Runnable() {
                    public void run() {
                        refreshData();
                    }
                }
            );
            mRefreshDataThread.start();
        }
        else {
            Log.d(TAG, "getData: returning cache");
        }
        return mData;
    }
               
    /**
     * Builds four back-to-back 7-day windows ending today; the newest goes to index 3. Each query
     * passes the earlier date first, and each window's earlier date is the next window's later
     * date.
     */
    private double[] getWeekUsage(String networkType) {
        Log.d(TAG, "last 4 weeks of " + networkType);
        Calendar cal;
        cal = Calendar.getInstance();
        int numWeeks = 4;
        int lastWeek = numWeeks;
        double[] weekValues = new double[ numWeeks ];
        for (int i = 0; i < numWeeks; i++) {
            lastWeek--;
            String start = DateHelper.getFormattedString(cal);
            cal.add(Calendar.DATE, -7);
            String end = DateHelper.getFormattedString(cal);
            ByNetworkType usage = getNetworkUsageIncludeEndOnly(end, start, networkType);
            weekValues[lastWeek] = usage.getTotalBytes();
        }
        return weekValues;
    }
    
    /**
     * Index 5 covers the current billing start through today; earlier indexes each cover one
     * billing period, ending where the next one starts. A parse failure leaves lastBillDate as the
     * current time.
     */
    private double[] getMonthUsage(String networkType) {
        Log.d(TAG, "last 6 billing periods of " + networkType);
        double[] monthValues = new double[6];
        int startDay = UserPref.getInstance(mContext).getMdsUsageStartDate();
        String lastBillingDate = DateHelper.getStartBillingDateString(startDay);
        String now  = DateHelper.getCurrentDateString();
        ByNetworkType usage = getNetworkUsage(lastBillingDate, now, networkType);
        int idx = monthValues.length-1;
        boolean onBillDate = false;
        if(lastBillingDate.equals(now))
        	onBillDate = true;
         monthValues[idx] = usage.getTotalBytes();
        Date lastBillDate = new Date();        
        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            lastBillDate = format.parse(lastBillingDate);           
        }catch (Exception ex){
        	Log.e(TAG, "Exception" + ex.getMessage());
        }
        Calendar cal = Calendar.getInstance();        
        cal.setTime(lastBillDate);
        for (idx -= 1; idx >= 0; idx--) {
            // roll(MONTH) wraps within the year, so in January the year is rolled back first to
            // reach December of the previous year.
            if (cal.get(Calendar.MONTH) == Calendar.JANUARY)
                cal.roll(Calendar.YEAR, false);
            cal.roll(Calendar.MONTH, false);
            String prevMonthStart = String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, startDay);
            // When today is the billing date, the period before it ends the day before. On the
            // first day of a year that is the last day of the previous year.
            if((idx == monthValues.length-2)&onBillDate){
	            Calendar calen = Calendar.getInstance();        
	            calen.setTime(lastBillDate);
	            if(calen.get(Calendar.DAY_OF_YEAR) == calen.getActualMinimum(Calendar.DAY_OF_YEAR)){
	            	calen.roll(Calendar.YEAR, false);
	            	calen.set(Calendar.DAY_OF_YEAR, calen.getActualMaximum(Calendar.DAY_OF_YEAR));
	            }else{
	            	calen.roll(Calendar.DAY_OF_YEAR, false);
	            }
	            lastBillingDate = DateHelper.getFormattedString(calen);
            }
            // Each period runs from its start string to the next period's start, which becomes the
            // end bound of the following iteration.
            usage = getNetworkUsageIncludeStartOnly(prevMonthStart, lastBillingDate, networkType);
            monthValues[idx] = usage.getTotalBytes();
            lastBillingDate = prevMonthStart;
        }
		return monthValues;
    }
  
    /**
     * Queries single days at offsets 0 to 6; offset 0 is stored at index 6 and offset 6 at index
     * 0.
     */
    private double[] getLastWeekUsage(String networkType) {
        Log.d(TAG, "last 7 days of " + networkType);
        double[] dayValues = new double[7];
        int start = 6;
        for (int day = 0; day < 7; day++) {
            ByNetworkType usage = getNetworkUsage(DateHelper.getDateString(day), DateHelper.getDateString(day), networkType);
            dayValues[start] = usage.getTotalBytes();
            --start;
        }
        return dayValues;
    }

    /**
     * Keeps the first nine rows in the order getAppUsage returns them. Later rows, plus any amount
     * by which totalByType exceeds the app sum, go into one Other row. Example: rows beyond nine
     * sum to 300, apps total 5000 and totalByType is 5200, so Other is 500. The result has at most
     * ten rows, sorted largest first.
     */
    public ArrayList<ByApp> getModifiedAppUsage(String startDate, String endDate, long totalByType, String otherString) {
        ArrayList<ByApp> appList =getAppUsage(startDate, endDate);
        long otherUsage = 0;
        long totalByApp = 0;

        for (int i = 0; i < appList.size(); i++) {
            totalByApp += appList.get(i).getTotalBytes();
        }

        for (int i = 9; i < appList.size(); i++) {
            otherUsage += appList.get(i).getTotalBytes();
        }
        while (appList.size() > 9) {
            appList.remove(9);
        }
        long diff = totalByType - totalByApp;
        if (diff > 0) {
            otherUsage += diff;
            Log.d(TAG, String.format("added %d bytes to Other", diff));
        }

        if (otherUsage > 0)
            appList.add(new ByApp("", otherString, "", 0, otherUsage, 0l));

        Collections.sort(appList, mUsageComparator);
        

        return appList;
    }
    /**
     * Orders by total bytes, largest first; equal totals compare as 0.
     */
    private Comparator<ByApp> mUsageComparator = new Comparator<ByApp>() {
        public int compare(ByApp o1, ByApp o2) {
            return (o1.getTotalBytes() > o2.getTotalBytes() ? -1 :
                    o1.getTotalBytes() < o2.getTotalBytes() ? 1 : 0);
        }
    };
    
   
    
    /**
     * Rounds an odd minute down to the even one below, e.g. 7 becomes 6.
     */
    private int getMinute(int minute){
        return ((minute %2 != 0) ? minute-1 : minute);
}
    /**
     * Clears the stored records and the list in the current snapshot; the refresh timestamp is
     * left unchanged.
     */
    public void clearRecentConnectionRecords() {
        mRecentConnectionHelper.clear();
        mData.recentConnList.clear();
    }

}

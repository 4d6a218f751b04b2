/*
 * Displays data usage: a graph of Wi-Fi alone, or Wi-Fi against cell when the device is not set to
 * Wi-Fi only; a meter of Mds usage against its limit; per-app usage; and recent connections. Each
 * redraw takes a UsageData snapshot, which comes from the launching intent's "data" extra or from
 * UsageHelper on resume and on its refresh broadcast. refreshData rebuilds the screen from that
 * snapshot; on pre-Froyo devices the graph, meter and app list are skipped, but recent connections
 * always update.
 */
package lk.dialog.wifi.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Ui.View.ApplicationUseAdapter;
import lk.dialog.wifi.Ui.View.RecentConnectionAdapter;
import lk.dialog.wifi.Ui.View.UsageGraphView;
import lk.dialog.wifi.Ui.View.UsageMeterView;
import lk.dialog.wifi.Ui.View.UsageViews;
import lk.dialog.wifi.Ui.View.ViewIndicator;
import lk.dialog.wifi.Usage.AppUsage;
import lk.dialog.wifi.Usage.ByNetworkType;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Util.CalUtils;
import lk.dialog.wifi.Util.UsageData;

public class UsageDashboard extends OmActivity {

    private static String TAG = "OM.UsageDashboard";
    /**
     * Rewritten by each refreshData from the Wi-Fi-only preference; when false the meter region is
     * hidden instead of filled in.
     */
    private boolean mShowUsageMeter = true;
    /**
     * Kept as a field because getUsagePercentage reads it; refreshData must store it before
     * calling that method.
     */
    private ByNetworkType mMdsUsage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_usage_main);

        mActionBar = (ActionBarView) findViewById(R.id.action_bar);
        mActionBar.showSettingsMenu(true);

        // set data received in the intent
        Intent intent = getIntent();
        // Intent data is shown first, then onResume refreshes from UsageHelper; if that returns
        // null, refreshData exits early and the intent's data stays on screen.
        if (intent != null) {
            UsageData data = (UsageData) intent.getSerializableExtra("data");
            if (data != null) {
                refreshData(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(UsageHelper.ACTION_USAGE_DATA_REFRESHED);
        // Registered here and removed in onPause, so updates are taken only while resumed and each
        // registration has one matching unregistration.
        registerReceiver(mReceiver, filter);
        // get the data and set
        refreshData(UsageHelper.getInstance(this).getData());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(UsageHelper.ACTION_USAGE_DATA_REFRESHED)) {
                refreshData(UsageHelper.getInstance(UsageDashboard.this).getData());
            }
        }

    };

    private void refreshData(UsageData data) {

        // A null snapshot leaves whatever is already displayed.
        if (data == null) {
            return;
        }
        final ApplicationPrefs prefs = ApplicationPrefs.getInstance(this);
        int usageGraphMode;
        // Wi-Fi only: GRAPH_MODE_WIFI_ONLY and no usage meter. Otherwise GRAPH_MODE_WIFI_VS_CELL
        // with the meter.
        if (prefs.isWiFiOnly()) {
            usageGraphMode = UsageGraphView.GRAPH_MODE_WIFI_ONLY;
            mShowUsageMeter = false;
        }
        else {
            usageGraphMode = UsageGraphView.GRAPH_MODE_WIFI_VS_CELL;
            mShowUsageMeter = true;
        }

        UsageViews usageViews = (UsageViews) findViewById(R.id.usage_views);
        // Clearing before setViews makes each refresh rebuild the views instead of adding to the
        // old ones.
        usageViews.removeAllViews();
        
        double[][] dayValues = new double[2][7];
        double[][] weekValues = new double[2][4];
        double[][] monthValues = new double[2][6];
        ArrayList<AppUsage> appUsageList = new ArrayList<AppUsage>();
        ArrayList<RecentConnectionRecord> recentConnList = new ArrayList<RecentConnectionRecord>();
        
        double lastMonthWifi = data.lastMonthWifi;
        dayValues = data.dayValues;
        weekValues = data.weekValues;
        monthValues = data.monthValues;
        recentConnList = data.recentConnList;
        String dayUnit = data.dayUnit;
        String weekUnit = data.weekUnit;
        String monthUnit = data.monthUnit;
        appUsageList = data.appUsageList;
        mMdsUsage=data.mdsUsage;
        ByNetworkType wifiUsage=data.wifiUsage;
                

        // set the graph caption and update the usage details with
        // the boolean values as prefs
        usageViews.setViews(prefs.isPreFroyo(),
                            prefs.isWiFiOnly(),
                            lastMonthWifi,
                            monthUnit);

        usageViews.setHorizontalScrollBarEnabled(false);
        usageViews.setVerticalScrollBarEnabled(false);

        final ViewIndicator viewIndicator
            = (ViewIndicator) findViewById(R.id.usage_view_indicator);
        if (isSmallScreen()) {
            viewIndicator.setVisibility(View.GONE);
        }

        // Pre-Froyo devices hide the indicator and skip graph setup entirely.
        if (prefs.isPreFroyo()) {
            viewIndicator.setVisibility(View.GONE);
        }
        else {
		/*
		 * On small screens the view indicator is hidden and not attached to the usage views.
		 */
            if (!isSmallScreen()) {
                usageViews.setViewIndicator(viewIndicator);
            }

            // setViews above inflated a new graph, so each graph is initialised once.
            final UsageGraphView usageGraph
                = (UsageGraphView) findViewById(R.id.usage_graph);
            usageGraph.initView(usageGraphMode);
        }

        
        if (!prefs.isPreFroyo()) {
        
        // Number and unit text are joined with no space between them.
        String mdsUsageLimit = Long.toString(UserPref.getInstance(getApplicationContext())
                .getMdsUsageLimit()) + UsageHelper.getUnitString(UserPref.getInstance(getApplicationContext())
                        .getMdsUsageUnit());
        
        String startDate = DateHelper.getStartBillingDateString(UserPref.getInstance(getApplicationContext())
                .getMdsUsageStartDate());
        String lastDate = DateHelper.getCurrentDateString();
                
        // Sum of Mds and Wi-Fi bytes, passed to setAppUsage, which shows it as the total and gives
        // it to the app list adapter.
        long totalUsage = mMdsUsage.getTotalBytes() + wifiUsage.getTotalBytes();
        
        String mdsUsage = UsageHelper.getBytesString(mMdsUsage.getTotalBytes());
        // The billing start date labels the meter and app-list sub-headings; the month's last day
        // sets the days remaining.
        Date startDateget=new Date(DateHelper.getBillingDate(getApplicationContext()));
        Date lastDateget=new Date(DateHelper.getCurrentMonthLastDay(getApplicationContext()));        
          
        if (mShowUsageMeter) {
           setUsageMeterValues(mdsUsage, 
                                mdsUsageLimit, 
                                getUsagePercentage(), 
                                startDateget,
                                lastDateget);
        }
        else {
             View usageMeterRegion
                         = findViewById(R.id.usage_meter_region);
             usageMeterRegion.setVisibility(View.GONE);
        }
        
        Date date=new Date();
        
        final UsageGraphView usageGraph
            = (UsageGraphView) findViewById(R.id.usage_graph);
        // Today's date is passed along with the day, week and month arrays and their units.
        usageGraph.setUsageData(date, dayValues, weekValues, monthValues, dayUnit, weekUnit, monthUnit);
        setAppUsage(startDateget,appUsageList,totalUsage);
        }

        // Outside the pre-Froyo check, so the connection list refreshes on every device.
        setUsageConnections(recentConnList);
    }

    private void setUsageMeterValues(String usage, String limit, double percentage,Date startDate, Date lastDate) {
        Resources res = getResources();
        
        Date d=new Date();
        // Whole days from now to the last day; the same count picks the plural form and fills it
        // in, so 5 gives the plural text for 5 with "5" inserted.
        int days=CalUtils.daysBetween(d,lastDate);
        
        TextView usageSubHeading = (TextView) findViewById(R.id.usage_meter_sub_heading_id);
        TextView usageMeterUsage = (TextView) findViewById(R.id.usage_meter_usage_id);
        TextView usageMeterLimit = (TextView) findViewById(R.id.usage_meter_limit_id);
        TextView usageRemaining = (TextView) findViewById(R.id.usage_meter_remaining_id);

        String subHeading = String.format(res.getString(R.string.usage_meter_sub_heading), 
				DateFormat.getDateInstance(DateFormat.MEDIUM).format(startDate));
        String daysRemaining = res.getQuantityString(R.plurals.usage_meter_days_remaining, days, days);
        usageSubHeading.setText(subHeading);

        usageMeterUsage.setText(usage);
        usageMeterLimit.setText(limit);
        usageRemaining.setText(daysRemaining);

        final UsageMeterView usageMeter
            = (UsageMeterView) findViewById(R.id.usage_meter);
        // The meter takes a fraction, so 75 percent is passed as 0.75.
        usageMeter.setPercentage(percentage/100, true);
    }
    
    private void setAppUsage(Date start, ArrayList<AppUsage> appUsage, long totalmb) {
        ListView usageAppList
        = (ListView) findViewById(R.id.usage_app_list);
        usageAppList.setAdapter(new ApplicationUseAdapter(appUsage,this,totalmb));
        
        // Same sub-heading format as the meter, built from the same start date.
        String subHeading = String.format(getResources().getString(R.string.usage_meter_sub_heading),DateFormat.getDateInstance(DateFormat.MEDIUM).format(start));
        
        TextView appTotalUsage = (TextView) findViewById(R.id.total_usage);
        appTotalUsage.setText(UsageHelper.getBytesString(totalmb));
        
        TextView appUsageSubHeading = (TextView) findViewById(R.id.app_usage_subheading);
        appUsageSubHeading.setText(subHeading);
    }

    /**
     * Returns if screen is small based on height
     * @return true if the display height is below 400 pixels
     */
    private boolean isSmallScreen() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Measured in pixels, so the result depends on the device's resolution, not its physical
		// size.
		return d.getHeight() < 400;
	}
    
    /**
     * Example: 300 MB used against a 1000 MB limit gives 30.0; a limit of zero returns 0.0 instead
     * of the infinite or NaN result of double division by zero.
     */
    private double getUsagePercentage() {
	double mdsusage = mMdsUsage.getTotalBytes();
	double mdslimit = UserPref.getInstance(getApplicationContext())
		.getMdsUsageLimitBytes();
	if (mdslimit != 0) {
	    return (mdsusage / mdslimit) * 100;
	} else {
	    return 0.0;
	}
    }
    
    private void setUsageConnections(ArrayList<RecentConnectionRecord> connectionList) {
        ListView usageConnectionList
        = (ListView) findViewById(R.id.usage_connection_list);
        usageConnectionList.setAdapter(new RecentConnectionAdapter(connectionList,this));        
    }
    
    public void setLimit(View view) {
        // A changed limit appears when this screen resumes, because onResume refreshes the data.
        Intent intent = new Intent(this, UsageLimitActivity.class);
        startActivity(intent);
    }
    
    public void clearRecentConnections(View v) {
    	// Stored records are cleared first, then the adapter is removed so the list empties at
    	// once without waiting for a refresh broadcast.
    	UsageHelper.getInstance(getApplicationContext()).clearRecentConnectionRecords();
    	
    	// empty the list view
        ListView usageConnectionList = (ListView) findViewById(R.id.usage_connection_list);
        usageConnectionList.setAdapter(null);
    }

}

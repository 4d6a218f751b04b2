/*
 * Renders one of three dashboard panels chosen by initView: recent connections, a two-month WiFi
 * comparison, or WiFi against cellular use measured against a user limit. initView inflates the
 * matching layout into this view. The setter for that panel must be called afterward, because each
 * setter looks its child views up by id in that layout. Bar fills are fractions passed to
 * UsageBarView, and UsageHelper turns byte counts into labels.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Vector;

import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Usage.ScaleHelper;
import lk.dialog.wifi.Usage.UsageHelper;

public class DataUsageView extends RelativeLayout
{
	private Context mContext;
	private ScaleHelper scaleHelper;
	public static final int USAGE_MODE_HISTORY = 1;
	public static final int USAGE_MODE_WIFI_ONLY = 2;
	public static final int USAGE_MODE_FULL = 3;

	public DataUsageView(Context context){
		super(context);
		this.mContext = context;
		this.scaleHelper = new ScaleHelper(mContext);
	}

	public DataUsageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		this.scaleHelper = new ScaleHelper(mContext);
	}
	
	public void initView(int type)
	{
		// Unknown types inflate nothing.
		switch (type)
		{
			case USAGE_MODE_HISTORY :
				initHistoryView();
				break;
			case USAGE_MODE_WIFI_ONLY:
				initWifiView();
				break;
			case USAGE_MODE_FULL:
				initUsageView();
				break;
			default:
				break;
		}
	}

	private void initHistoryView() 
	{
		// Clears earlier content first, so repeated calls do not stack copies of the history
		// layout.
		this.removeAllViews();
		inflate(mContext, R.layout.dashboard_history, this);
		setClickable(true);
	}

	public void setRecentConnections(Vector<RecentConnectionRecord> recentConnList) 
	{
		TextView name1 = (TextView) findViewById(R.id.name1);
		TextView date1 = (TextView) findViewById(R.id.date1);
		ImageView line1 = (ImageView) findViewById(R.id.line1);
		
		TextView name2 = (TextView) findViewById(R.id.name2);
		TextView date2 = (TextView) findViewById(R.id.date2);
		ImageView line2 = (ImageView) findViewById(R.id.line2);
		
		name1.setVisibility(View.INVISIBLE);
		date1.setVisibility(View.INVISIBLE);
		line1.setVisibility(View.INVISIBLE);
		name2.setVisibility(View.INVISIBLE);
		date2.setVisibility(View.INVISIBLE);
		line2.setVisibility(View.INVISIBLE);

		// An empty list shows only the first name field, with whatever text the layout gives it.
		// Otherwise the first two records fill the two rows, and a third or later record is
		// ignored.
		if (recentConnList.size() == 0)
			name1.setVisibility(View.VISIBLE);
		else
		{
			for (int i = 0; i < 2 && i < recentConnList.size(); i++)
			{
				switch (i)
				{
				case 0 :
					name1.setText(recentConnList.get(i).getSsid());
					date1.setText(recentConnList.get(i).getTimeStamp());
					
					name1.setVisibility(View.VISIBLE);
					date1.setVisibility(View.VISIBLE);
					line1.setVisibility(View.VISIBLE);
					break;
					
				case 1 :
					name2.setText(recentConnList.get(i).getSsid());
					date2.setText(recentConnList.get(i).getTimeStamp());
					
					name2.setVisibility(View.VISIBLE);
					date2.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		invalidate();
	}

	public void setWifiUsageData(int month, long value1, long value2){
		// month is 0-based, as in DateFormatSymbols, so the left bar is the previous month with
		// wraparound. For example, 0 (January) puts 11 (December) on the left.
		int month1 = (month == 0) ? 11 : month - 1;
		int month2 = month;
		TextView left = (TextView) findViewById(R.id.left_label);
		TextView right = (TextView) findViewById(R.id.right_label);

		UsageBarView leftBar = (UsageBarView) findViewById(R.id.left_block);
		UsageBarView rightBar = (UsageBarView) findViewById(R.id.right_block);

		left.setText(getShortMonth(month1));
		right.setText(getShortMonth(month2));

		left.setTextColor(getResources().getColor(R.color.white));
		right.setTextColor(getResources().getColor(R.color.white));

		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		
		leftBar.setBottomLabel(UsageHelper.getBytesString(value1));
		rightBar.setBottomLabel(UsageHelper.getBytesString(value2));

		double pct = 0.0;
		// The larger value fills its bar and the other is scaled to it. For example, 400 and 100
		// give 1.0 on the left and 0.25 on the right. Equal values both fill, and when both are 0
		// no percentage is set.
		if ((value1 > 0) | (value2 > 0))
		{
			if (value1 > value2) {
				leftBar.setPercentage(1.0);
				pct = (double) value2 / value1;
				rightBar.setPercentage(pct);
			}
			else{
				rightBar.setPercentage(1.0);
				
				//This will be highly unlikely though :)
				if(value2>0)
					pct = (double) value1 / value2;
				
				leftBar.setPercentage(pct);
			}
		}
		invalidate();
	}

	public void setUsageData(int month, long wifi, long cellular)
	{
		UsageBarView wifiBar = (UsageBarView) findViewById(R.id.left_block);
		UsageBarView cellBar = (UsageBarView) findViewById(R.id.right_block);

		double limit = UserPref.getInstance(mContext).getMdsUsageLimitBytes();

		// Both bars are fractions of the stored limit in bytes. For example, 250,000 cellular
		// bytes against a 1,000,000-byte limit fill a quarter. Values over the limit give
		// fractions above 1.
		double cellpct = (double) cellular / limit;
		double wifipct = (double) wifi / limit;

		cellBar.setPercentage(cellpct);
		wifiBar.setPercentage(wifipct);

		String wifiUse = UsageHelper.getBytesString(wifi);
		String cellUse = UsageHelper.getBytesString(cellular);

		wifiBar.setBottomLabel(wifiUse);
		cellBar.setBottomLabel(cellUse);
		
		String lunits = UsageHelper.getUnitString(UserPref.getInstance(mContext).getMdsUsageUnit());
		String limitString = UserPref.getInstance(mContext).getMdsUsageLimit() + lunits;
		
		// Only the cellular bar carries the limit, built from the stored amount and its unit
		// string.
		cellBar.setTopLabel(limitString);

		TextView left = (TextView) findViewById(R.id.left_label);
		TextView right = (TextView) findViewById(R.id.right_label);
		
		left.setText(getResources().getString(R.string.wifi_heading));
		right.setText(getResources().getString(R.string.cellular_heading));

		TextView mlabel = (TextView) findViewById(R.id.month_label);

		Date startDate = new Date(DateHelper.getBillingDate(mContext));
		// The subheading inserts the billing start date, formatted in the default locale's medium
		// style.
		String dateString = String.format(getResources().getString(R.string.usage_meter_sub_heading), DateFormat.getDateInstance(DateFormat.MEDIUM).format(startDate));

		mlabel.setText(dateString);
		invalidate();
	}
	
	private String getShortMonth(int month)
	{
		DateFormatSymbols dt = new DateFormatSymbols();
		String[] smonths = dt.getShortMonths();
		// Expects 0 for January through 11 for December.
		return smonths[month];
	}

	private void initUsageView()
	{
		inflate(mContext, R.layout.dual_usage_meter, this);
		// Only the left (WiFi) bar of the dual meter is put in WiFi mode. The right bar shows
		// cellular use.
		UsageBarView bar = (UsageBarView) findViewById(R.id.left_block);
		bar.setWifiMode(true);
	}

	private void initWifiView()
	{
		inflate(mContext, R.layout.wifi_usage_meter, this);
		UsageBarView leftBar = (UsageBarView) findViewById(R.id.left_block);
		leftBar.setWifiMode(true);
		UsageBarView rightBar = (UsageBarView) findViewById(R.id.right_block);
		rightBar.setWifiMode(true);
	}
}

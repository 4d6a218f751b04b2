/*
 * Supplies rows of per-application usage, each showing the app name, its share of a
 * caller-supplied total as a whole percent, and a meter scaled against the first row. The row
 * count is captured once at construction from the list size. getItem and getView read the list
 * itself at the given position. Observer registration does nothing.
 */
package lk.dialog.wifi.Ui.View;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.AppUsage;

public class ApplicationUseAdapter implements ListAdapter
{
	ArrayList<AppUsage> mAppList;
	long mTotalUsage;
	int   mAppItems;
	static final int MAX_APPS = 9;
	Activity mActivity;

	public ApplicationUseAdapter(ArrayList <AppUsage> appList, Activity act, long totalUsage)
	{
		mAppList = appList;
		mActivity = act;
		mTotalUsage = totalUsage;
		mAppItems = appList.size();
	}

	private long getTotalAppUsage()
	{
		long total = 0;

		for (int i=0; i<mAppItems; i++)
		{
			total += mAppList.get(i).getUsage();
		}
		return total;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public int getCount()
	{
		return mAppItems;
	}

	@Override
	public Object getItem(int idx)
	{
		return mAppList.get(idx);
	}

	@Override
	public long getItemId(int position)
	{
    	return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = mActivity.getLayoutInflater().inflate(R.layout.usage_activity_item, null);

		TextView tv = (TextView) v.findViewById(R.id.app_name);

		AppUsage au = mAppList.get(position);
		tv.setText(au.getName());

		TextView usageAmount = (TextView) v.findViewById(R.id.app_usage_amount);
		int percent = 0;

		// A zero or negative total leaves the percent at 0. Otherwise the division truncates: 250
		// of 1000 bytes gives 25, and 999 of 10000 gives 9.
		if (mTotalUsage > 0)
			percent = (int) ((au.getUsage() * 100)/ mTotalUsage);

		usageAmount.setText(String.format("%d%%", percent));

		UsageMeterView mv = (UsageMeterView) v.findViewById(R.id.app_usage);
		mv.setShowAlert(false);
		// The meter is relative to the first row, so the first row always shows full. For example,
		// 250 against a first row of 500 fills half.
		if (mAppList.size() > 0) 
		{
			AppUsage firstRow = mAppList.get(0);
			mv.setPercentage(((double) au.getUsage() / (double) firstRow.getUsage()), false);
		} 
		else 
		{
			mv.setPercentage(0.0, false);
		}

		return v;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

}

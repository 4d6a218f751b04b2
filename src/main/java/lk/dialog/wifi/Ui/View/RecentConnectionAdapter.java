/*
 * Adapts a list of recent connection records, owned by the caller, to a list view with one row per
 * record and the row id equal to its position. Each row shows a bitmap looked up in BitmapCache by
 * the record's directory id, the SSID and the timestamp string as given.
 */
package lk.dialog.wifi.Ui.View;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Data.BitmapCache;
import lk.dialog.wifi.Data.RecentConnectionRecord;

/**
 * Rows of recent connections: the directory icon, the SSID and the already formatted time.
 */
public class RecentConnectionAdapter extends BaseAdapter
{
	/**
	 * The caller's list is held by reference, so getCount and getView always read its current
	 * contents.
	 */
	ArrayList<RecentConnectionRecord> mConnList;
	Activity mActivity;

	public RecentConnectionAdapter(ArrayList<RecentConnectionRecord> connList, Activity act)
	{
		mConnList = connList;
		mActivity = act;
	}

	@Override
	public int getCount()
	{
		return mConnList.size();
	}

	@Override
	public Object getItem(int idx)
	{
		return mConnList.get(idx);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is not reused, so no state carries
		// over between positions.
		View v = mActivity.getLayoutInflater().inflate(R.layout.usage_connection_item, null);
		RecentConnectionRecord rec = mConnList.get(position);

		ImageView icon = (ImageView) v.findViewById(R.id.connection_icon);
		icon.setImageBitmap(BitmapCache.getInstance().getBitmap(mActivity, rec.getDirId()));
		((TextView) v.findViewById(R.id.connection_ssid)).setText(rec.getSsid());
		((TextView) v.findViewById(R.id.connection_timestamp)).setText(rec.getTimeStamp());
		return v;
	}
}

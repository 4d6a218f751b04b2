/*
 * Lets the user pick a day from 1 to 28 in a grid inside a dialog. The adapter draws each day and
 * highlights the one at mSelectedIdx. onItemClick and setSelectedItem recolor the grid's current
 * child views directly, so the highlight is right both before and after the grid is laid out. A
 * pick stores the 0-based index, reports it to the listener and closes the dialog, and
 * getSelectedDay turns it back into a day number.
 */
package lk.dialog.wifi.Ui.View;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import lk.dialog.wifi.R;

public class DayOfMonthPickerDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private GridView mGrid;
	/**
	 * 0-based grid position, so 0 is day 1. It stays 0 until a day is set or picked.
	 */
	private int		 mSelectedIdx;
	private Context  mContext;
	private OnSelectedListener mSelectListener;
	
	private static final int TEXT_HIGHLIGHT_COLOR = R.color.hilite_blue;
	/**
	 * Static, so every instance shares it. It is captured once from the first inflated item, and
	 * resetTextViews uses it to undo the highlight.
	 */
	private static int mDefaultTextColor = -1;

	public DayOfMonthPickerDialog(Context ctx)
	{
		super(ctx);
		mContext = ctx;
		mGrid = (GridView) getLayoutInflater().inflate(R.layout.day_of_month_grid_view, null);
		setContentView(mGrid);

		mGrid.setAdapter(new DayOfMonthAdapter());
		mGrid.setOnItemClickListener(this);
		setTitle(R.string.select_dom);
	}

	public int getSelectedDay()
	{
		return getSelectedItemPosition() + 1;
	}

	private int getSelectedItemPosition()
	{
		return mSelectedIdx;
	}
	
	public String getItemText(int idx)
	{
		// getChildAt indexes the grid's current child views, so an index with no child yields an
		// empty string.
		TextView  view = (TextView) mGrid.getChildAt(idx);
		return view != null ? view.getText().toString() : "";
	}
	
	public void setOnSelectedListener(OnSelectedListener selectListener)
	{
		mSelectListener = selectListener;
	}
	
	public void setSelectedDay(int day)
	{
		setSelectedItem(day - 1);
	}

	private void setSelectedItem(int idx)
	{
		// Negative indexes, meaning day 0 or less, are ignored. If the grid has no child at idx
		// yet, only the index is stored and getView applies the highlight later.
		if (idx >= 0) 
		{
			resetTextViews();
			TextView  view = (TextView) mGrid.getChildAt(idx);
			if (view != null)
				view.setTextColor(mContext.getResources().getColor(TEXT_HIGHLIGHT_COLOR));
			mSelectedIdx = idx;
		}
	}

	class DayOfMonthAdapter implements ListAdapter
	{
		/**
		 * Fixed at 28, so every day listed exists in every month.
		 */
		final static int DAYS_OF_MONTH = 28;

		public DayOfMonthAdapter()
		{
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
			return DAYS_OF_MONTH;
		}

		@Override
		public Object getItem(int idx)
		{
			return new Integer(idx);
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
			TextView tv = (TextView) getLayoutInflater().inflate(R.layout.day_of_month_item, null);
			
			if (mDefaultTextColor < 0) 
				mDefaultTextColor = tv.getCurrentTextColor();
			
			if (position == mSelectedIdx)
				tv.setTextColor(mContext.getResources().getColor(TEXT_HIGHLIGHT_COLOR));
			
			String s = "" + (position + 1);
			tv.setText(s);
			return tv;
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
	
	public interface OnSelectedListener
	{
		/**
		 * Receives the 0-based position, not the day number.
		 */
		public void onItemSelected(int position);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			resetTextViews();
			
			tv.setTextColor(mContext.getResources().getColor(TEXT_HIGHLIGHT_COLOR));
			mSelectedIdx = position;

			if (mSelectListener != null)
				mSelectListener.onItemSelected(position);
			dismiss();
		}
	}

	private void resetTextViews()
	{
		for (int i=0; i<mGrid.getChildCount(); i++)
		{
			TextView tv = (TextView) mGrid.getChildAt(i);
			tv.setTextColor(mDefaultTextColor);
		}
	}
}

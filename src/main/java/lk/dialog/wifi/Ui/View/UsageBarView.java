/*
 * Draws a vertical usage bar whose colored fill rises from the bottom in proportion to a fraction,
 * with text labels pinned to the top and bottom edges. initView adds the two labels and a swirly
 * image as children. setPercentage picks the fill and label colors from the fraction and the mode,
 * onLayout stores the bar's size, and onDraw paints the fill beneath the children. setWifiMode
 * should come before setPercentage, because the mode decides which branch sets the fill.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.dialog.wifi.R;

public class UsageBarView extends RelativeLayout {
	
	/**
	 * These are fractions of the quota, not percents: 0.9 means 90 percent used.
	 */
	private static final double ALERT_PERCENTAGE = 0.9;
	private static final double WARN_PERCENTAGE = 0.75;
	private static final double USE_THRESHOLD = 1.0;

	/**
	 * Used until setPercentage is called; on a 200 pixel bar it draws a 2 pixel fill.
	 */
	private double mPercentage = 0.01;
	private int mFillColor;
	/**
	 * This bar's own size, from its last layout.
	 */
	private int mHeight;
	private int mWidth;
	private TextView topLabel;
	private TextView bottomLabel;
	private ImageView swirlyBlock;
	private boolean mWifiMode = false;
	private Context mContext;
	private AttributeSet mAttrs;

	public UsageBarView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public UsageBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAttrs = attrs;
		initView();
	}

	/**
	 * Changes only the background; the fill color and swirly image are updated by the next
	 * setPercentage.
	 */
	public void setWifiMode(boolean wifiOnly) {
		mWifiMode = wifiOnly;

		if (mWifiMode)
			this.setBackgroundColor(mContext.getResources().getColor(
					R.color.ubv_background_wifi_mode));
		else
			this.setBackgroundColor(mContext.getResources().getColor(
					R.color.ubv_background_normal));
	}

	public boolean getMode() {
		return mWifiMode;
	}

	public void setTopLabel(String s) {
		topLabel.setText(s);
	}

	public void setBottomLabel(String s) {
		bottomLabel.setText(s);
	}

	public void setPercentage(double percent) {
		mPercentage = percent;

		if (!mWifiMode) {

			// In normal mode 0.95 gives the alert fill, 0.8 the warn fill and 0.5 the normal fill;
			// only the alert case gives the top label a different text color.
			if (mPercentage >= ALERT_PERCENTAGE) {
				mFillColor = getResources().getColor(
						R.color.ubv_fill_color_alert);
				topLabel.setTextColor(getResources().getColor(R.color.ubv_top_label_text_warn));
			} else if (mPercentage >= WARN_PERCENTAGE) {
				mFillColor = getResources().getColor(R.color.ubv_fill_color_warn);
				topLabel.setTextColor(getResources().getColor(R.color.ubv_label_text_default));
			} else {
				mFillColor = getResources().getColor(
						R.color.ubv_fill_color_normal);
				topLabel.setTextColor(getResources().getColor(R.color.ubv_label_text_default));
			}
		} else {
			mFillColor = getResources().getColor(R.color.ubv_fill_color_wifi);

			// Above 1.0 the swirly image shows and the fill is held at 0.8, so 1.3 draws the same
			// height as 0.8; exactly 1.0 hides the image.
			if (mPercentage > USE_THRESHOLD) {
				swirlyBlock.setVisibility(View.VISIBLE);
				mPercentage = 0.8;
			} else	{
				swirlyBlock.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * mWifiMode is still false during construction, so the normal background is always applied
	 * here.
	 */
	private void initView() {
		if (mWifiMode)
			this.setBackgroundColor(mContext.getResources().getColor(
					R.color.ubv_background_wifi_mode));
		else
			this.setBackgroundColor(mContext.getResources().getColor(
					R.color.ubv_background_normal));

		mFillColor = getResources().getColor(R.color.ubv_fill_color_normal);

		topLabel = (TextView) View.inflate(mContext,
				R.layout.usage_bar_text_view, null);
		// A bar made in code has no attributes, and its labels wrap their content.
		RelativeLayout.LayoutParams params = mAttrs == null ? (RelativeLayout.LayoutParams) generateDefaultLayoutParams()
				: new RelativeLayout.LayoutParams(mContext, mAttrs);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(topLabel, params);

		bottomLabel = (TextView) View.inflate(mContext,
				R.layout.usage_bar_text_view, null);
		// Each child gets its own params object, since addRule edits the object it is called on;
		// the copy keeps the generated size and margins.
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) (mAttrs == null ? generateDefaultLayoutParams() : this.generateLayoutParams(this.mAttrs)));
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(bottomLabel, bottomParams);
				
		swirlyBlock = (ImageView) View.inflate(mContext,
				R.layout.swirly_block, null);
		RelativeLayout.LayoutParams swirlyParams = mAttrs == null ? (RelativeLayout.LayoutParams) generateDefaultLayoutParams()
				: new RelativeLayout.LayoutParams(mContext, mAttrs);
		swirlyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		swirlyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(swirlyBlock, swirlyParams);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		// Truncated to whole pixels: a height of 200 at 0.5 gives 100, and at 0.004 gives 0, which
		// becomes 1 so a sliver always shows.
		int ht = (int) (mHeight * mPercentage);

		if (ht == 0)
			ht = 1;

		Paint paint = new Paint();
		paint.setColor(mFillColor);

		// Top edge is mHeight - ht, so the fill grows upward from the bottom.
		c.drawRect(0, mHeight - ht, mWidth, mHeight, paint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The size comes from the layout bounds, so the fill spans the full width; before the
		// first layout both are 0 and nothing visible is drawn.
		mHeight = b - t;
		mWidth = r - l;
		
	}
	
}

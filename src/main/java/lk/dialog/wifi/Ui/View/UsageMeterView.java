package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import lk.dialog.wifi.R;

// This implements a simple progress bar whose progression can be varied from
// 0-100%
public class UsageMeterView extends RelativeLayout {
        /**
         * A fraction of the full bar, from 0 to 1 (0.8 fills 80%), not a 0-100 value.
         */
        private double mPercentage;
        private int mFillColor;
        private int mAlertColor;
        private int mWarnColor;
        private static final double ALERT_PERCENTAGE = 0.90;
        private static final double WARN_PERCENTAGE = 0.75;
        private int mWidth;
        private boolean mShowAlert = true;

        public UsageMeterView(Context context) {
                super(context);
                initView();
        }

        public UsageMeterView(Context context, AttributeSet attrs) {
                super(context, attrs);
                initView();
        }

		// With colours, the fill reflects the alert/warn thresholds; otherwise the default fill is used
        public void setPercentage(double percentage, boolean withColors) {
                // The meter is redrawn with the new fill. The checks are strict, so exactly 0.90
                // still gets the warn colour.
                mPercentage = percentage;
                if (withColors) {
                        if (mPercentage > ALERT_PERCENTAGE && mShowAlert) {
                                mFillColor = mAlertColor;
                        } else if (mPercentage > WARN_PERCENTAGE && mShowAlert) {
                                mFillColor = mWarnColor;
                        } else {
                                mFillColor = getResources().getColor(
                                                R.color.umv_fill_color_normal);
                        }
                } else {
                        mFillColor = getResources().getColor(
                                        R.color.umv_fill_color_default);
                }
                invalidate();
        }

        public void setShowAlert(boolean showAlert) {
                // Takes effect only on the next setPercentage call.
                mShowAlert = showAlert;
        }

        private void initView() {
                mAlertColor = getResources().getColor(
                                R.color.umv_fill_color_alert);
                mWarnColor = getResources().getColor(
                                R.color.umv_fill_color_warn);
                mFillColor = getResources().getColor(
                                R.color.umv_fill_color_normal);
                // Setting a background also makes this ViewGroup run onDraw, which it would
                // otherwise skip.
                setBackgroundColor(getResources().getColor(
                                R.color.umv_background));
        }

        @Override
        protected void onDraw(Canvas c) {
                super.onDraw(c);
                // For example, a 200 px wide meter at 0.8 fills 160 px. Before the first layout
                // mWidth is 0, so nothing is filled.
                int wdth = (int) (mWidth * mPercentage);
                // Height comes from the layout params, not the measured size. It is a pixel height
                // only when the params give an exact value.
                int ht = getLayoutParams().height;
                Paint paint = new Paint();
                paint.setColor(mFillColor);
                c.drawRect(0, 0, wdth, ht, paint);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                mWidth = r - l;
        }
}

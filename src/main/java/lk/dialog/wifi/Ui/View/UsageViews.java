/*
 * Lays out a horizontal pager: setViews inflates up to three layouts side by side in one
 * LinearLayout, each as wide as the display, then pages between them by touch. A fling with enough
 * distance and speed moves one page left or right, clamped to the first and last page. Any other
 * release snaps to whichever page is more than half in view. Both paths update mActiveView, move
 * the dots of the attached ViewIndicator and scroll smoothly to the page's left edge, but only
 * once a ViewIndicator is set; without one, touches fall through to default scrolling.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.ScaleHelper;
import lk.dialog.wifi.Usage.UsageHelper;

public class UsageViews extends HorizontalScrollView
{
    // Constants
    private static final int VIEWS = 3;

    // Private
    private GestureDetector mGestureDetector;
    private ViewIndicator mViewIndicator;
    /**
     * Index of the page in view; the fling path steps from it, while the release path recomputes
     * it from the scroll offset.
     */
    private int mActiveView = 0;
    /**
     * Stays null until setViews runs; the fling path reads its size to clamp at the last page.
     */
    private ArrayList<ViewGroup> mViews = null;

    private ScaleHelper scaleHelper;

    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private static final int NO_SCROLL = 0;
    private static final int SCROLL_LEFT = 1;
    private static final int SCROLL_RIGHT = 2;

    public UsageViews(Context context)
    {
        super(context);
        scaleHelper = new ScaleHelper(context);
    }

    public UsageViews(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scaleHelper = new ScaleHelper(context);
    }

    public UsageViews(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scaleHelper = new ScaleHelper(context);
    }

    public void setViewIndicator(ViewIndicator viewIndicator)
    {
        mViewIndicator = viewIndicator;
    }

    /**
     * Meant to run once: HorizontalScrollView accepts a single direct child, so a second call
     * would try to add a second holder, which it rejects.
     */
    public void setViews(boolean preFroyo, boolean wifiOnly, double wifiMonthlyData, String monthUnit)
    {
        LinearLayout viewHolder = new LinearLayout(this.getContext());
        viewHolder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        viewHolder.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(viewHolder);

        // Each page takes the full display width, so with the pager spanning the screen one page
        // fills the viewport and page n starts at n times that width.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        mViews = new ArrayList<ViewGroup>();

        // Before Froyo only the connections page is added, so the pager holds one page instead of
        // three.
        if (!preFroyo)
        {
            addLayout(viewHolder, R.layout.data_usage_dashboard, displayWidth);
            addLayout(viewHolder, R.layout.usage_activity, displayWidth);
        }

        addLayout(viewHolder, R.layout.usage_connections, displayWidth);

        // The heading views are found through the pages just inflated, so both branches touch them
        // only when the first two layouts were added; in wifi-only mode the usage heading is
        // swapped for a header showing the monthly Wi-Fi total formatted with its unit.
        if(wifiOnly && !preFroyo)
        {
            View viewToHide = findViewById(R.id.usage_heading);
            viewToHide.setVisibility(View.GONE);
            View viewToDisplay = findViewById(R.id.wifi_only_header);
            viewToDisplay.setVisibility(View.VISIBLE);

            String displayString = UsageHelper.getBytesString(wifiMonthlyData, monthUnit);
            TextView tv = (TextView) findViewById(R.id.wifi_data);
            tv.setText(displayString);
        }
        else
        {
            if (!preFroyo)
            {
                View viewToHide = findViewById(R.id.usage_heading);
                viewToHide.setVisibility(View.VISIBLE);
                View viewToDisplay = findViewById(R.id.wifi_only_header);
                viewToDisplay.setVisibility(View.GONE);
            }
        }

        this.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mViewIndicator != null)
                {
                    // A fling handled by SwipeDetector consumes the event; when onFling returns
                    // false, the release still reaches the snap step below.
                    if (mGestureDetector.onTouchEvent(event))
                    {
                        return true;
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        int scrollX = getScrollX();
                        int featureWidth = v.getMeasuredWidth();
                        // Rounds to the nearest page: with a width of 480, an offset of 700 gives
                        // (700 + 240) / 480 = 1 and scrolls to 480, while an offset of 200 gives
                        // 440 / 480 = 0.
                        mActiveView = ((scrollX + (featureWidth / 2)) / featureWidth);
                        mViewIndicator.setCurrentView(mActiveView);
                        int scrollTo = mActiveView * featureWidth;
                        smoothScrollTo(scrollTo, 0);

                        return true;
                    }
                }

                return false;
            }
        });

        mGestureDetector = new GestureDetector(new SwipeDetector());
    }

    private void addLayout(LinearLayout viewHolder, int layout, int displayWidth)
    {
        // Inflated without a parent, then added with display width and full height, and recorded
        // in mViews so the page count follows what was actually added.
        ViewGroup view = (ViewGroup) View.inflate(this.getContext(), layout, null);
        mViews.add(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth, LinearLayout.LayoutParams.FILL_PARENT);
        viewHolder.addView(view, params);
    }

    class SwipeDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;

            if (mViewIndicator != null)
            {
                // Any exception leaves result false, so the release is then handled by the snap
                // step in the touch listener.
                try
                {
                    int scroll = NO_SCROLL;
                    // A finger moving more than 5 pixels leftwards at over 300 pixels per second
                    // counts as SCROLL_RIGHT and advances one page; the mirror case goes back one
                    // page.
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                            Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        scroll = SCROLL_RIGHT;
                    }
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
                            Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        scroll = SCROLL_LEFT;
                    }

                    if (scroll != NO_SCROLL)
                    {
                        int featureWidth = getMeasuredWidth();
                        if (scroll == SCROLL_LEFT)
                        {
                            // Clamped to the pages there are, so flinging past either end stays on
                            // the edge page.
                            mActiveView = (mActiveView > 0) ? (mActiveView - 1) : 0;
                        } else
                        {
                            mActiveView = (mActiveView < (mViews.size() - 1)) ? mActiveView + 1 : (mViews.size() - 1);
                        }

                        mViewIndicator.setCurrentView(mActiveView);
                        int scrollTo = mActiveView * featureWidth;
                        smoothScrollTo(scrollTo, 0);
                        result = true;
                    }
                }
                catch (Exception e)
                {
                }
            }

            return result;
        }
    }
}

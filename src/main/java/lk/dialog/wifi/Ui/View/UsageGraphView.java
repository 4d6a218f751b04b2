/*
 * Shows a usage history chart as a RelativeLayout: a stacked bar chart of wifi usage, or wifi
 * against cellular, over one of four ranges (one week, four weeks, three months or six months),
 * with a legend, a range label and two chevrons that step between ranges. initView(mode) must run
 * first, because it sets the mode, the display width and the starting range, and builds the
 * chevrons and label that refreshChart updates. setUsageData then builds one AChartEngine dataset
 * per range and calls refreshChart. refreshChart rebuilds the renderer, draws the chart off screen
 * to a bitmap and swaps it in as an ImageView. Each chevron click changes mView and calls
 * refreshChart again.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Util.Log;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation;

/**
 * This implements a graph with upto 4 views, for 7 days, 4 weeks, 3 months and
 * 6 months.
 */
public class UsageGraphView extends RelativeLayout {
	 	private static final String TAG= "OM.UsageGraphView";
        /**
         * Modes for mMode. GRAPH_MODE_WIFI_VS_CELL adds a second series, renderer and legend row;
         * any other value is drawn as wifi only.
         */
        public static final int GRAPH_MODE_WIFI_ONLY = 1;
        public static final int GRAPH_MODE_WIFI_VS_CELL = 2;

        /**
         * View ids the RelativeLayout rules refer to. CHART_ID is used in BELOW rules in initView
         * before any view carries it; refreshChart gives that id to each new chart image, so the
         * rules take effect once the chart is added.
         */
        private static final int CHART_ID = 1000;
        private static final int LEFT_CHEVRON_ID = 1001;
        private static final int RIGHT_CHEVRON_ID = 1002;
        private static final int WIFI_BOX_ID = 1003;
        private static final int CELL_BOX_ID = 1004;

        /**
         * Range indices for mView, in the order the chevrons step through them. They also index
         * mYTitle.
         */
        public static final int GRAPH_VIEW_ONE_WEEK = 0;
        public static final int GRAPH_VIEW_FOUR_WEEKS = 1;
        public static final int GRAPH_VIEW_THREE_MONTHS = 2;
        public static final int GRAPH_VIEW_SIX_MONTHS = 3;

        /**
         * Number of ranges, and so the number of datasets built in setUsageData and the length of
         * mYTitle.
         */
        private static final int DATASETS = 4; // number of views
        /**
         * Compared with the display width in pixels, not dp, in isLargeScreen.
         */
        private static final int LARGE_SCREEN_WIDTH = 480;

        /**
         * These sizes are static but not final. setTextSize overwrites them from resources in
         * every constructor, so all instances share the last values loaded.
         */
        private static int CHART_TITLE_TEXT_SIZE = 16;
        private static int CHART_LABELS_TEXT_SIZE = 10;
        private static int LEGEND_TEXT_SIZE = 11;
        private static int VIEW_MODE_TEXT_SIZE = 14;

        /**
         * Screen width in pixels, set in initView. The chart bitmap width, its height and the
         * chevron and label widths are all derived from it.
         */
        private int mDisplayWidth;
        /**
         * Index of the range on screen, from 0 to 3. initView starts it at
         * GRAPH_VIEW_THREE_MONTHS.
         */
        private int mView;
        private int mMode;
        private int mWifiColor;
        private int mCellColor;
        private int mForegroundColor;
        private int mBGColor;

        private XYMultipleSeriesRenderer mRenderer;
        private XYMultipleSeriesDataset mDatasetForWeek;
        private XYMultipleSeriesDataset mDatasetForFourWeeks;
        private XYMultipleSeriesDataset mDatasetForThreeMonths;
        private XYMultipleSeriesDataset mDatasetForSixMonths;
        private ImageView mLeftChevron;
        private ImageView mRightChevron;
        private ImageView mChartImageView;
        private TextView mViewModeLabel;
        /**
         * Date shown on the rightmost label of the one-week and four-weeks charts. Labels to its
         * left count back from it.
         */
        private Date mBaseDate;
        private Context mContext;

        /**
         * Y-axis title for each range, filled in setUsageData and read by setRenderer.
         */
        private String[] mYTitle;
        /**
         * Only the text sizes are set here. The caller must still call initView and then
         * setUsageData before the view shows a chart.
         */
        public UsageGraphView(Context context) {
                super(context);
                mContext = context;
                setTextSize();
        }

        public UsageGraphView(Context context, AttributeSet attrs) {
                super(context, attrs);
                mContext = context;
                setTextSize();
        }

        /**
         * Loads the four text sizes from integer resources. The legend and range-label sizes go to
         * TextView.setTextSize, which takes sp; the title and label sizes go through pxFromDip in
         * setRenderer.
         */
        private void setTextSize() {
                VIEW_MODE_TEXT_SIZE = getResources().
                        getInteger(R.integer.ugv_view_mode_text_size);
                LEGEND_TEXT_SIZE = getResources().
                        getInteger(R.integer.ugv_legend_text_size);
                CHART_LABELS_TEXT_SIZE = getResources().
                        getInteger(R.integer.ugv_label_text_size);
                CHART_TITLE_TEXT_SIZE = getResources().
                        getInteger(R.integer.ugv_title_text_size);
                // On screens wider than 480 px, the label size from resources is replaced with 14.
                if (isLargeScreen()) {
                        CHART_LABELS_TEXT_SIZE = 14;
                }
        }

        /**
         * Returns true when the default display is more than 480 pixels wide. For example, 720
         * gives true and 480 gives false.
         */
        private boolean isLargeScreen() {
                WindowManager wm = (WindowManager) mContext.getSystemService(
                        Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                return (display.getWidth() > LARGE_SCREEN_WIDTH);
        }

        /**
         * Each usage array is indexed [series][bucket]: row 0 is wifi, and row 1 is cellular,
         * which is read only in WIFI_VS_CELL mode. unit1 titles the week range, unit2 the
         * four-weeks range, and unit3 both month ranges, since both read sixMonths. mMode must
         * already be set by initView, because it decides how many series each dataset gets.
         */
        public void setUsageData(Date base, double[][] week, double[][] fourWeeks,
                double[][] sixMonths, String unit1, String unit2, String unit3) {
                mBaseDate = base;
                mDatasetForWeek = new XYMultipleSeriesDataset();
                mDatasetForFourWeeks = new XYMultipleSeriesDataset();
                mDatasetForThreeMonths = new XYMultipleSeriesDataset();
                mDatasetForSixMonths = new XYMultipleSeriesDataset();
                // Each range picks its source array and a start offset, then gets a dataset with
                // one series, or two in WIFI_VS_CELL mode.
                for (int view = 0; view < DATASETS; view++) {
                        double[][] usage = null;
                        XYMultipleSeriesDataset dataset = null;
                        int offset = 0;
                        switch(view) {
                                case GRAPH_VIEW_ONE_WEEK: {
                                        dataset = mDatasetForWeek;
                                        usage = week;
                                        break;
                                }
                                case GRAPH_VIEW_FOUR_WEEKS: {
                                        dataset = mDatasetForFourWeeks;
                                        usage = fourWeeks;
                                        break;
                                }
                                case GRAPH_VIEW_THREE_MONTHS: {
                                        dataset = mDatasetForThreeMonths;
                                        usage = sixMonths;
                                        // The three-month chart reuses the six-month data and
                                        // skips the first three buckets. With six buckets it keeps
                                        // indices 3, 4 and 5, the newest three if the array runs
                                        // oldest first, as the labels assume.
                                        offset = 3;
                                        break;
                                }
                                case GRAPH_VIEW_SIX_MONTHS: {
                                        dataset = mDatasetForSixMonths;
                                        usage = sixMonths;
                                        break;
                                }
                        }
                        // The first series holds wifi plus cell, and the second holds cell alone.
                        // The taller bar therefore spans total usage and the cell bar marks its
                        // share of it. For example, wifi 2 and cell 1 give bars of 3 and 1.
                        if (mMode == GRAPH_MODE_WIFI_VS_CELL) {
                                CategorySeries wifi = new CategorySeries("");
                                CategorySeries cell = new CategorySeries("");
                                for (int val = offset; val < usage[0].length;
                                        val++) {
                                        // Only usage[0]'s length bounds the loop, so usage[1] must
                                        // have at least as many buckets.
                                        wifi.add(usage[0][val] + usage[1][val]);
                                        cell.add(usage[1][val]);
                                }
                                dataset.addSeries(wifi.toXYSeries());
                                dataset.addSeries(cell.toXYSeries());

                        } else { // MODE_WIFI_ONLY
                                // In wifi-only mode only row 0 is read, so the array may have a
                                // single row.
                                CategorySeries wifi = new CategorySeries("");
                                for (int val = offset; val < usage[0].length;
                                        val++) {
                                        wifi.add(usage[0][val]);
                                }
                                dataset.addSeries(wifi.toXYSeries());
                        }
                }
                // Both month ranges get unit3 because they are built from the same sixMonths
                // array.
                mYTitle = new String[DATASETS] ;
                mYTitle[GRAPH_VIEW_ONE_WEEK] = unit1;
                mYTitle[GRAPH_VIEW_FOUR_WEEKS] = unit2;
                mYTitle[GRAPH_VIEW_THREE_MONTHS] = unit3;
                mYTitle[GRAPH_VIEW_SIX_MONTHS] = unit3;
                // Draws the chart for the current mView at once, with the new data.
                refreshChart();
        }

        /**
         * Rebuilds the chart for mView. It picks that range's dataset and label string, rebuilds
         * mRenderer to match, and replaces the old chart image with a new bitmap. It uses fields
         * set by initView and setUsageData.
         */
        private void refreshChart() {
                XYMultipleSeriesDataset dataset = null;
                int viewModeLabelResId = 0;
                switch (mView) {
                        case GRAPH_VIEW_ONE_WEEK: {
                                viewModeLabelResId =
                                        R.string.usage_chart_one_week_label;
                                dataset = mDatasetForWeek;
                                break;
                        }
                        case GRAPH_VIEW_FOUR_WEEKS: {
                                viewModeLabelResId =
                                        R.string.usage_chart_four_weeks_label;
                                dataset = mDatasetForFourWeeks;
                                break;
                        }
                        case GRAPH_VIEW_THREE_MONTHS: {
                                viewModeLabelResId =
                                        R.string.usage_chart_three_months_label;
                                dataset = mDatasetForThreeMonths;
                                break;
                        }
                        case GRAPH_VIEW_SIX_MONTHS: {
                                viewModeLabelResId =
                                        R.string.usage_chart_six_months_label;
                                dataset = mDatasetForSixMonths;
                                break;
                        }
                }
                // The renderer must be built before the chart, because its series renderers and
                // axis ranges are sized to this dataset.
                setRenderer(dataset);
                // Each refresh adds a new chart view, so the old one is removed first to keep only
                // one child with CHART_ID.
                if (mChartImageView != null) {
                        removeView(mChartImageView);
                }
                GraphicalView chartView = null;
				// If the factory throws, the stack trace is printed and chartView stays null,
				// which triggers the fallback below.
				try{
					  chartView = ChartFactory.getBarChartView(mContext,
																		dataset, mRenderer, Type.STACKED);
				}
				
				catch(Exception e){
					
					e.printStackTrace();
					
				}
				
                // With no chart, the view resets to one week and refreshChart runs again for that
                // dataset.
                if (chartView == null) {
                        mView = GRAPH_VIEW_ONE_WEEK;
                        refreshChart();
                } else {
                        // The negative top margin pulls the chart up into the border. The factor
                        // sets height as a fraction of width, so 0.60 gives the 5:3 shape.
                        int topMargin = -15;
                        double factor = 0.60; // w:h 5:3 (default)
                        int screenSize = getResources().getConfiguration().
                                screenLayout;
                        // Small screens get a flatter chart. For example, at 720 px wide the
                        // height is 432 px by default and 324 px here.
                        if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK)
                                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                                factor = 0.45;
                                topMargin = -5;
                        }
                        int h = (int) (factor * mDisplayWidth);
                        int w = mDisplayWidth;
                        // The chart view is never attached to the layout. Laying it out gives it a
                        // size, so toBitmap has pixels to draw at.
                        chartView.layout(0, 0, w, h);
                        mChartImageView = new ImageView(mContext);
                        // The layout shows a static bitmap, so nothing on the chart itself
                        // responds to touch. The chart is redrawn only through refreshChart.
                        mChartImageView.setImageBitmap(chartView.toBitmap());
                        // FIT_END scales the bitmap to fit, keeping its aspect ratio, and aligns
                        // it to the bottom-right of the image view.
                        mChartImageView.setScaleType(ScaleType.FIT_END);
                        mChartImageView.setId(CHART_ID);
                        LayoutParams chartViewLp = new LayoutParams(
                                LayoutParams.FILL_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        chartViewLp.addRule(ALIGN_PARENT_TOP);
                        chartViewLp.addRule(ALIGN_PARENT_LEFT);
                        // Margins are given in dip and turned into pixels. The top margin is
                        // negative, so the chart overlaps the area above it.
                        chartViewLp.topMargin = pxFromDip(topMargin);
                        chartViewLp.leftMargin = pxFromDip(15);
                        chartViewLp.rightMargin = pxFromDip(15);
                        chartViewLp.bottomMargin = pxFromDip(2);
                        addView(mChartImageView, chartViewLp);
                        mViewModeLabel.setText(
                                getResources().getString(viewModeLabelResId));
                        // Disabling the end chevrons keeps clicks from moving mView below 0 or
                        // above 3. A disabled view does not perform clicks.
                        mLeftChevron.setEnabled(mView != GRAPH_VIEW_ONE_WEEK);
                        mRightChevron.setEnabled(mView
                                != GRAPH_VIEW_SIX_MONTHS);
                }
        }

        /**
         * Rounds to the nearest pixel. For example, at density 1.5, 15 dip gives 22.5 + 0.5, which
         * truncates to 23.
         */
        private int pxFromDip(int dip) {
                final float scale = getResources().getDisplayMetrics().density;
                // The int cast truncates toward zero, so negative inputs round differently. For
                // example, -15 dip at density 1.5 gives -22.
                return (int) (dip * scale + 0.5f);
        }

        /**
         * The month is 0-based, as in Calendar.MONTH. The name comes from the default locale's
         * short month names.
         */
        private String getMonthAbbrev(int month) {
                DateFormatSymbols syms = new DateFormatSymbols();
                return syms.getShortMonths()[month]; // 0-based index
        }

        /**
         * One bar per bucket at x positions 1 to n, plus half a unit of padding. For example, one
         * week gives 7.5, which pairs with the 0.5 minimum set in setRenderer. An unknown view
         * gives 0.
         */
        private double deriveMaxXValue(int view) {
                double max = 0;
                switch (view) {
                        case GRAPH_VIEW_ONE_WEEK: {
                                max = 7 + 0.5;
                                break;
                        }
                        case GRAPH_VIEW_FOUR_WEEKS: {
                                max = 4 + 0.5;
                                break;
                        }
                        case GRAPH_VIEW_THREE_MONTHS: {
                                max = 3 + 0.5;
                                break;
                        }
                        case GRAPH_VIEW_SIX_MONTHS: {
                                max = 6 + 0.5;
                                break;
                        }
                }
                return max;
        }

        /**
         * Takes the highest value in any series and rounds it up to a clean axis top. A null
         * dataset gives 0.
         */
        private double deriveMaxYValue(XYMultipleSeriesDataset dataset) {
                double max = 0;
                if (dataset == null) {
                        return max;
                }
                for (int i = 0; i < dataset.getSeriesCount(); i++) {
                        XYSeries series = dataset.getSeriesAt(i);
                        max = Math.max(max, series.getMaxY());
                }
                // The step depends on the size of max. For example, 234 uses step 100 and becomes
                // 300, 7.2 becomes 8, and 0.37 becomes about 0.4. From 10000 up the step stays 1,
                // so 12345.6 becomes 12346.
                double gran = 1;
                if (max < 1) {
                        gran = 0.1;
                } else if (max < 10) {
                        gran = 1;
                } else if (max < 100) {
                        gran = 10;
                } else if (max < 1000) {
                        gran = 100;
                } else if (max < 10000) {
                        gran = 1000;
                }
                // A max of 0, as for an empty or all-zero dataset, gives a y-axis top of 0.
                return Math.ceil(max / gran) * gran;
        }

        /**
         * Adds text labels at x = labelCount down to 1, newest date on the right. It writes
         * through mRenderer; setRenderer passes that same object as renderer, so the two name one
         * object.
         */
        private void setXTextLabels(XYMultipleSeriesRenderer renderer, int view) {
                Calendar baseDate = Calendar.getInstance();
                // mBaseDate must be set by setUsageData before this runs, because Calendar.setTime
                // reads it.
                baseDate.setTime(mBaseDate);
                SimpleDateFormat sdf = new SimpleDateFormat(
                        getResources().getString(R.string.day_month_format));
                int labelCount = 0;
                switch (view) {
                        case GRAPH_VIEW_ONE_WEEK:
                        case GRAPH_VIEW_FOUR_WEEKS: {
                                labelCount = (view == GRAPH_VIEW_ONE_WEEK)
                                        ? 7 : 4;
                                int step = (view == GRAPH_VIEW_ONE_WEEK)
                                        ? -1 : -7;
                                // For one week, x=7 is mBaseDate and each label to the left is one
                                // day earlier, so x=1 is six days back. For four weeks, x=1 is 21
                                // days back.
                                for (int i = labelCount; i > 0; i--) {
                                        mRenderer.addXTextLabel(i, sdf.format(
                                                baseDate.getTime()));
                                        // Calendar.add changes larger fields as needed, so
                                        // stepping back across a month or year start works.
                                        baseDate.add(Calendar.DATE, step);
                                }
                                break;
                        }

                        case GRAPH_VIEW_THREE_MONTHS:
                        case GRAPH_VIEW_SIX_MONTHS:{
                                // Month ranges are labelled from the billing start date stored in
                                // UserPref. DateHelper returns it as text, which is parsed as
                                // yyyy-MM-dd.
                                int monthUsageStartDate = UserPref
								.getInstance(getContext().getApplicationContext()).getMdsUsageStartDate();
                                String time = DateHelper
										.getStartBillingDateString(monthUsageStartDate);
                                // If parsing fails, only a log line is written and startdate keeps
                                // the current time.
                                Date startdate = new Date();
                                try {
                                        SimpleDateFormat dfs = new SimpleDateFormat(
										"yyyy-MM-dd");
                                        startdate = dfs.parse(time);
                                } catch (Exception e) {
                                        Log.e(TAG, "Exception" + e.getMessage());
                                }
                                // A new calendar replaces the one built from mBaseDate, so month
                                // labels do not depend on the date passed to setUsageData.
                                baseDate = Calendar.getInstance();
                                baseDate.setTime(startdate);
                                labelCount = (view == GRAPH_VIEW_THREE_MONTHS)
                                        ? 3 : 6;
                                // The rightmost label is the billing start date, and each label to
                                // the left is one month earlier. For example, six months starting
                                // on March 5 label x=6 as March 5 and x=1 as October 5.
                                for (int i = labelCount; i > 0; i--) {
                                        mRenderer.addXTextLabel(i, sdf.format(
                                                baseDate.getTime()));
                                        // Calendar.roll changes only the month field. Stepping
                                        // back from January gives December of the same year, with
                                        // no change to the year.
                                        baseDate.roll(Calendar.MONTH,
                                                false);
                                }
                                break;
                        }
                }
        }

        /**
         * Builds a new renderer for each refresh, styled from the colours set in initView. The
         * series renderers must match the dataset's series count: one in wifi-only mode and two in
         * WIFI_VS_CELL mode.
         */
        private void setRenderer(XYMultipleSeriesDataset dataset) {
                // Grid on, legend off, and pan and zoom off. The chart becomes a bitmap, so the
                // legend is built as separate views in initView.
                mRenderer = new XYMultipleSeriesRenderer();
                mRenderer.setShowGrid(true);
                mRenderer.setShowLegend(false);
                mRenderer.setAxisTitleTextSize(pxFromDip(CHART_TITLE_TEXT_SIZE));
                mRenderer.setLabelsTextSize(pxFromDip(CHART_LABELS_TEXT_SIZE));
                mRenderer.setLabelsColor(mForegroundColor);
                mRenderer.setBackgroundColor(mBGColor);
                mRenderer.setMarginsColor(getResources().getColor(
                        R.color.ugv_margin_background_color));
                mRenderer.setAxesColor(mForegroundColor);
                mRenderer.setGridColor(Color.LTGRAY);
                mRenderer.setYLabelsAlign(Align.RIGHT);
                mRenderer.setApplyBackgroundColor(true);
                mRenderer.setPanEnabled(false, false);
                mRenderer.setZoomEnabled(false);
                mRenderer.setOrientation(Orientation.HORIZONTAL);

                SimpleSeriesRenderer xr = new SimpleSeriesRenderer();
                xr.setColor(mWifiColor);
                xr.setDisplayChartValues(false);
                // The first series renderer colours the total or wifi series. Its colour matches
                // the legend box made in initView.
                mRenderer.addSeriesRenderer(xr);

                // The cell renderer is added only when setUsageData also built a cell series,
                // since both read mMode.
                if (mMode == GRAPH_MODE_WIFI_VS_CELL) {
                        xr = new SimpleSeriesRenderer();
                        xr.setColor(mCellColor);
                        xr.setDisplayChartValues(false);
                        mRenderer.addSeriesRenderer(xr);
                }

                // The range check keeps an out-of-range mView from indexing past mYTitle. The y
                // title is then left unset.
                if (mView > -1 && mView < mYTitle.length) {
                        mRenderer.setYTitle(mYTitle[mView]);
                }
                // The x range from 0.5 to n + 0.5 leaves half a bar width free at each end.
                double maxX = deriveMaxXValue(mView);
                double maxY = deriveMaxYValue(dataset);
                // The y axis always starts at 0, so bars are drawn from the baseline.
                mRenderer.setXAxisMin(0.5);
                mRenderer.setXAxisMax(maxX);
                mRenderer.setYAxisMin(0);
                mRenderer.setYAxisMax(maxY);
                mRenderer.setBarSpacing(0.1);
                // Zero numeric x labels means only the date text labels from setXTextLabels
                // appear. About six numeric y labels are drawn.
                mRenderer.setXLabels(0);
                mRenderer.setYLabels(6);
                setXTextLabels(mRenderer, mView);
                // The margins are given in dip as top, left, bottom and right. The 50 dip left
                // margin leaves room for the right-aligned y labels and the y title.
                mRenderer.setMargins(new int[] { pxFromDip(10), pxFromDip(50),
                        pxFromDip(15), pxFromDip(5) });
        }

        /**
         * Sets up the layout and state before any data arrives. It records the mode and pixel
         * width, starts on the three-month range, loads colours, and adds the border, legend,
         * chevrons, divider and range label. It should be called once, because each call adds
         * another set of child views.
         */
        public void initView(int mode) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) mContext.getSystemService(
                        Context.WINDOW_SERVICE);
                // Width comes from the default display's metrics in pixels, not from this view's
                // measured width.
                wm.getDefaultDisplay().getMetrics(metrics);
                mDisplayWidth = metrics.widthPixels;
                mMode = mode;
                // Starts on three months. setUsageData builds that chart first, and both chevrons
                // stay enabled.
                mView = GRAPH_VIEW_THREE_MONTHS;
                mWifiColor = getResources().getColor(R.color.ugv_wifi_color);
                mCellColor = getResources().getColor(R.color.ugv_cell_color);
                mBGColor = getResources().getColor(R.color.ugv_background_color);
                mForegroundColor = getResources().getColor(
                        R.color.ugv_foreground_color);

                ImageView border = new ImageView(mContext);
                border.setImageDrawable(getResources().getDrawable(
                        R.drawable.bg_usage_data_hist_tbl));
                border.setScaleType(ScaleType.FIT_XY);
                LayoutParams borderLp = new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT);
                borderLp.addRule(ALIGN_PARENT_TOP);
                // The border runs from the top of the layout to the bottom of the right chevron,
                // framing the chart and controls.
                borderLp.addRule(ALIGN_BOTTOM, RIGHT_CHEVRON_ID);
                addView(border, borderLp);

                ImageView wifi = new ImageView(mContext);
                wifi.setBackgroundColor(mWifiColor);
                wifi.setId(WIFI_BOX_ID);
                LayoutParams wfLp = new LayoutParams(pxFromDip(12), pxFromDip(12));
                // The wifi legend box sits below the chart image, which gets CHART_ID later in
                // refreshChart.
                wfLp.addRule(BELOW, CHART_ID);
                wfLp.addRule(ALIGN_PARENT_LEFT);
                // The gap is smaller when a second legend row for cell follows, and 12 dip when
                // wifi is the only row.
                wfLp.topMargin = pxFromDip(
                        (mMode == GRAPH_MODE_WIFI_VS_CELL) ? 5 : 12);
                wfLp.leftMargin = pxFromDip(25);
                addView(wifi, wfLp);

                TextView wifiLabel = new TextView(mContext);
                wifiLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                wifiLabel.setTextColor(mForegroundColor);
                wifiLabel.setTextSize(LEGEND_TEXT_SIZE);
                wifiLabel.setText(getResources().getString(
                        R.string.usage_chart_wifi_label));
                LayoutParams labelLp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                labelLp.addRule(ALIGN_BOTTOM, wifi.getId());
                labelLp.addRule(RIGHT_OF, wifi.getId());
                labelLp.leftMargin = pxFromDip(5);
                labelLp.bottomMargin = pxFromDip(-3);
                addView(wifiLabel, labelLp);

                // The cell legend row is added only in WIFI_VS_CELL mode and stacks below the wifi
                // box.
                if (mMode == GRAPH_MODE_WIFI_VS_CELL) {
                        ImageView cell = new ImageView(mContext);
                        cell.setBackgroundColor(mCellColor);
                        cell.setId(CELL_BOX_ID);
                        LayoutParams clLp = new LayoutParams(pxFromDip(12), pxFromDip(12));
                        clLp.addRule(BELOW, WIFI_BOX_ID);
                        clLp.addRule(ALIGN_PARENT_LEFT);
                        clLp.leftMargin = pxFromDip(25);
                        clLp.topMargin = pxFromDip(5);
                        addView(cell, clLp);

                        TextView cellLabel = new TextView(mContext);
                        cellLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                        cellLabel.setTextColor(mForegroundColor);
                        cellLabel.setTextSize(LEGEND_TEXT_SIZE);
                        cellLabel.setText(getResources().getString(
                                R.string.usage_chart_cell_label));
                        LayoutParams cllabelLp = new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        cllabelLp.addRule(ALIGN_BOTTOM, cell.getId());
                        cllabelLp.addRule(RIGHT_OF, cell.getId());
                        cllabelLp.leftMargin = pxFromDip(5);
                        cllabelLp.bottomMargin = pxFromDip(-3);
                        addView(cellLabel, cllabelLp);
                }

                mRightChevron = new ImageView(mContext);
                mRightChevron.setImageDrawable(getResources().getDrawable(
                                R.drawable.chevron_up));
                mRightChevron.setId(RIGHT_CHEVRON_ID);
                mRightChevron.setClickable(true);
                mRightChevron.setScaleType(ScaleType.FIT_XY);
                // Both chevrons share updateChartType, which tells them apart by view id.
                mRightChevron.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						updateChartType(view);
					}
				});
                // Each chevron is a quarter of the screen width. The right chevron sits at the
                // right edge and the left chevron directly to its left.
                LayoutParams rightChevronLp = new LayoutParams(
                        (int) (mDisplayWidth / 4.0), pxFromDip(50));
                rightChevronLp.addRule(BELOW, CHART_ID);
                rightChevronLp.addRule(ALIGN_PARENT_RIGHT);
                rightChevronLp.rightMargin = pxFromDip(1);
                rightChevronLp.bottomMargin = pxFromDip(2);
                addView(mRightChevron, rightChevronLp);

                mLeftChevron = new ImageView(mContext);
                mLeftChevron.setImageDrawable(getResources().getDrawable(
                        R.drawable.chevron_down));
                mLeftChevron.setId(LEFT_CHEVRON_ID);
                mLeftChevron.setClickable(true);
                mLeftChevron.setScaleType(ScaleType.FIT_XY);
                mLeftChevron.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						updateChartType(view);
					}
				});
                LayoutParams leftChevronLp = new LayoutParams(
                        (int) (mDisplayWidth / 4.0), pxFromDip(50));
                leftChevronLp.addRule(BELOW, CHART_ID);
                // Placing this chevron by the right chevron's id needs that id set already. It was
                // set just above.
                leftChevronLp.addRule(LEFT_OF, mRightChevron.getId());
                leftChevronLp.leftMargin = pxFromDip(1);
                leftChevronLp.bottomMargin = pxFromDip(2);
                addView(mLeftChevron, leftChevronLp);

                ImageView headerSep = new ImageView(mContext);
                headerSep.setImageDrawable(getResources().getDrawable(
                        R.drawable.chart_divider));
                headerSep.setScaleType(ScaleType.FIT_XY);
                LayoutParams sepLp = new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        pxFromDip(2));
                // The divider line sits just above the chevron row, across the full width.
                sepLp.addRule(ABOVE, mLeftChevron.getId());
                sepLp.addRule(ALIGN_PARENT_LEFT);
                addView(headerSep, sepLp);

                mViewModeLabel = new TextView(mContext);
                mViewModeLabel.setGravity(Gravity.CENTER);
                mViewModeLabel.setTextColor(mForegroundColor);
                mViewModeLabel.setTextSize(VIEW_MODE_TEXT_SIZE);
                // The label is half the screen width and starts at the left chevron's left edge,
                // so it spans the width of both chevrons. refreshChart fills in its text.
                LayoutParams viewLp = new LayoutParams(
                        (int) (mDisplayWidth / 2.0), pxFromDip(40));
                viewLp.addRule(BELOW, CHART_ID);
                // This rule needs the left chevron's id, so the label must be added after the
                // chevron is created.
                viewLp.addRule(ALIGN_LEFT, mLeftChevron.getId());
                viewLp.bottomMargin = pxFromDip(10);
                addView(mViewModeLabel, viewLp);
        }
        // Click the UP or DOWN chevrons to change the chart
        private void updateChartType(View view) {
                // The left chevron moves to a shorter range and any other id to a longer one.
                // Bounds come only from refreshChart disabling the chevron at each end.
                if (view.getId() == LEFT_CHEVRON_ID) {
                        mView--;
                } else {
                        mView++;
                }
                refreshChart();
        }
		
}

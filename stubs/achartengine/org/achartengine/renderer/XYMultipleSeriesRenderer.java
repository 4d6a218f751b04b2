// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** Axes, colours, margins and labels of an XY chart, plus one renderer per series. */
public class XYMultipleSeriesRenderer {
    /** Only HORIZONTAL (bars standing up from the X axis) is drawn. */
    public enum Orientation { HORIZONTAL, VERTICAL }

    private final ArrayList<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private boolean mShowGrid;
    private boolean mApplyBackgroundColor;
    private float mAxisTitleTextSize = 12;
    private float mLabelsTextSize = 10;
    /**
     * These colours start at 0, which is transparent, so labels, axes or a grid left unset draw
     * nothing; achartengine starts labels and axes light grey.
     */
    private int mLabelsColor;
    private int mBackgroundColor;
    private int mMarginsColor;
    private int mAxesColor;
    private int mGridColor;
    private Align mYLabelsAlign = Align.CENTER;
    private String mYTitle = "";
    /**
     * The axis limits start at 0 and are only what the caller sets; achartengine works out any
     * limit left unset from the series data.
     */
    private double mXAxisMin;
    private double mXAxisMax;
    private double mYAxisMin;
    private double mYAxisMax;
    private double mBarSpacing;
    private int mYLabels = 5;
    /**
     * All margins start at 0 here, whereas achartengine starts with non-zero margins.
     */
    private int[] mMargins = { 0, 0, 0, 0 };

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { mRenderers.add(renderer); }
    public int getSeriesRendererCount() { return mRenderers.size(); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }

    public void setShowGrid(boolean show) { mShowGrid = show; }
    public boolean isShowGrid() { return mShowGrid; }
    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
    public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public float getLabelsTextSize() { return mLabelsTextSize; }
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public int getLabelsColor() { return mLabelsColor; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getBackgroundColor() { return mBackgroundColor; }
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public int getMarginsColor() { return mMarginsColor; }
    public void setAxesColor(int color) { mAxesColor = color; }
    public int getAxesColor() { return mAxesColor; }
    public void setGridColor(int color) { mGridColor = color; }
    public int getGridColor() { return mGridColor; }
    public void setYLabelsAlign(Align align) { mYLabelsAlign = align; }
    public Align getYLabelsAlign() { return mYLabelsAlign; }
    public void setYTitle(String title) { mYTitle = title; }
    public String getYTitle() { return mYTitle; }
    public void setXAxisMin(double min) { mXAxisMin = min; }
    public double getXAxisMin() { return mXAxisMin; }
    public void setXAxisMax(double max) { mXAxisMax = max; }
    public double getXAxisMax() { return mXAxisMax; }
    public void setYAxisMin(double min) { mYAxisMin = min; }
    public double getYAxisMin() { return mYAxisMin; }
    public void setYAxisMax(double max) { mYAxisMax = max; }
    public double getYAxisMax() { return mYAxisMax; }
    /** Gap between bars, as a fraction of a bar's width. */
    public void setBarSpacing(double spacing) { mBarSpacing = spacing; }
    public double getBarSpacing() { return mBarSpacing; }
    /** About this many numeric Y labels, each with a grid line. */
    public void setYLabels(int count) { mYLabels = count; }
    public int getYLabels() { return mYLabels; }
    /** Margins in px: top, left, bottom, right. */
    public void setMargins(int[] margins) { mMargins = margins; }
    public int[] getMargins() { return mMargins; }
    public void addXTextLabel(double x, String text) { mXTextLabels.put(x, text); }
    public Map<Double, String> getXTextLabels() { return mXTextLabels; }

    // The chart is drawn once into a bitmap with no legend, no numeric X labels and no touch
    // handling, so these settings change nothing.
    public void setShowLegend(boolean show) { }
    public void setXLabels(int count) { }
    public void setPanEnabled(boolean x, boolean y) { }
    public void setZoomEnabled(boolean enabled) { }
    public void setOrientation(Orientation orientation) { }
}

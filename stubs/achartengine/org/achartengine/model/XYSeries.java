// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine.model;

import java.util.ArrayList;

/** A titled list of (x, y) points. */
public class XYSeries {
    /**
     * Points stay in the order they were added, whereas achartengine's XYSeries keeps them sorted
     * by x.
     */
    private final ArrayList<double[]> mPoints = new ArrayList<double[]>();
    // With no points, the maximum is below any value, so callers taking max(0, ...) get 0.
    private double mMaxY = -Double.MAX_VALUE;

    /** The title is not drawn: the chart has no legend. */
    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        mPoints.add(new double[] { x, y });
        mMaxY = Math.max(mMaxY, y);
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }

    public double getMaxY() {
        return mMaxY;
    }
}

// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine.model;

import java.util.ArrayList;

/** A titled list of values, one per category. */
public class CategorySeries {
    private final String mTitle;
    private final ArrayList<Double> mValues = new ArrayList<Double>();

    public CategorySeries(String title) {
        mTitle = title;
    }

    public void add(double value) {
        mValues.add(value);
    }

    /** The k-th added value (k = 1..n) becomes the point (k, value). */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(mTitle);
        for (int k = 0; k < mValues.size(); k++) {
            series.add(k + 1, mValues.get(k));
        }
        return series;
    }
}

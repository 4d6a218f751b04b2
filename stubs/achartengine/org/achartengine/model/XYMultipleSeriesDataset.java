// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine.model;

import java.util.ArrayList;

/** The series of one chart, in the order they are drawn. */
public class XYMultipleSeriesDataset {
    private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}

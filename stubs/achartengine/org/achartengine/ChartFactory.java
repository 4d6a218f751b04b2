// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds chart views. */
public class ChartFactory {
    private ChartFactory() {
    }

    /** Each series of the dataset needs its own series renderer, paired by position. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // A null renderer fails here with NullPointerException, whereas achartengine's own check
        // throws IllegalArgumentException for it.
        if (dataset == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException(
                    "Dataset and renderer should be not null and have the same number of series");
        }
        return new GraphicalView(context, new BarChart(dataset, renderer, type));
    }
}

// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine.renderer;

/** How one series is drawn: its colour. */
public class SimpleSeriesRenderer {
    /**
     * Starts at 0, which is transparent; achartengine starts it at blue.
     */
    private int mColor;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /** Value text over the bars is never drawn; the view only turns it off. */
    public void setDisplayChartValues(boolean display) {
    }
}

// Stand-in for the achartengine chart library (org.achartengine), written for
// lk.dialog.wifi.Ui.View.UsageGraphView: only what that view and the bar chart use.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Draws the dataset as vertical bars inside the renderer's margins. */
public class BarChart {
    /**
     * STACKED draws every series from y = 0 at the same x, in series order, so later series
     * cover earlier ones; it does not add them up. Every chart is drawn this way.
     */
    public enum Type { DEFAULT, STACKED }

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private float mLeft, mBottom;
    private double mXMin, mYMin, mXScale, mYScale;

    /**
     * The type is ignored: achartengine's DEFAULT type sets the bars of several series side by
     * side at each x, but here they always overlap.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * achartengine draws a chart through draw(Canvas, x, y, width, height, Paint) into an offset
     * area with the caller's paint; this stub always draws from the canvas origin with a Paint of
     * its own.
     */
    public void draw(Canvas canvas, int width, int height) {
        XYMultipleSeriesRenderer r = mRenderer;
        int[] margins = r.getMargins();
        int top = margins[0];
        int left = margins[1];
        int bottom = height - margins[2];
        int right = width - margins[3];
        Paint paint = new Paint();
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        double yMax = r.getYAxisMax();
        mYMin = r.getYAxisMin();
        if (yMax <= mYMin) {
            // No data gives a zero range; show 0..1 rather than divide by zero.
            yMax = mYMin + 1;
        }
        mXMin = r.getXAxisMin();
        mLeft = left;
        mBottom = bottom;
        mXScale = (right - left) / (r.getXAxisMax() - mXMin);
        mYScale = (bottom - top) / (yMax - mYMin);

        // Numeric Y labels at round steps, each with a grid line.
        paint.setAntiAlias(true);
        paint.setTextSize(r.getLabelsTextSize());
        paint.setTextAlign(r.getYLabelsAlign());
        double step = roundStep((yMax - mYMin) / Math.max(1, r.getYLabels()));
        for (long i = (long) Math.ceil(mYMin / step - 1e-9); i * step <= yMax + step * 1e-9; i++) {
            float y = toY(i * step);
            if (r.isShowGrid()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(r.getLabelsColor());
            canvas.drawText(format(i * step, step), left - 4, y + r.getLabelsTextSize() / 3, paint);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setAntiAlias(false);
        double halfWidth = mXScale / (2 * (1 + r.getBarSpacing()));
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            paint.setColor(r.getSeriesRendererAt(s).getColor());
            for (int k = 0; k < series.getItemCount(); k++) {
                float x = toX(series.getX(k));
                canvas.drawRect((float) (x - halfWidth), toY(series.getY(k)),
                        (float) (x + halfWidth), toY(0), paint);
            }
        }
        canvas.restore();

        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        paint.setAntiAlias(true);
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), toX(label.getKey()), bottom + r.getLabelsTextSize(), paint);
        }

        // The Y title reads upwards, centred on the plot, in the left margin.
        float titleX = r.getAxisTitleTextSize();
        float titleY = (top + bottom) / 2f;
        paint.setTextSize(r.getAxisTitleTextSize());
        canvas.save();
        canvas.rotate(-90, titleX, titleY);
        canvas.drawText(r.getYTitle(), titleX, titleY, paint);
        canvas.restore();
    }

    private float toX(double x) {
        return (float) (mLeft + (x - mXMin) * mXScale);
    }

    private float toY(double y) {
        return (float) (mBottom - (y - mYMin) * mYScale);
    }

    /** 1, 2 or 5 times a power of ten, at least raw. */
    private static double roundStep(double raw) {
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / power;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
    }

    /** Whole numbers without decimals; below a step of 1, as many decimals as the step needs. */
    private static String format(double value, double step) {
        if (step >= 1) {
            return String.valueOf(Math.round(value));
        }
        int decimals = (int) Math.ceil(-Math.log10(step) - 1e-9);
        return String.format("%." + decimals + "f", value);
    }
}

/*
 * Draws UsageGraphView in its Wi-Fi-versus-cell mode with native graphics and reads pixels from
 * the chart's bitmap to check how a stacked column is painted. The test rebuilds the plot
 * rectangle from the view's dp margins and places column 1 on the axis. It then samples one pixel
 * inside the cell bar, one inside the Wi-Fi share and one above the column's total.
 */
package lk.dialog.wifi.Ui.View;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Date;

import lk.dialog.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsageGraphViewTest {

    @Test
    public void drawsStackedBarsEachFromTheAxis() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        UsageGraphView view = new UsageGraphView(context);
        view.initView(UsageGraphView.GRAPH_MODE_WIFI_VS_CELL);
        // The view opens on three months, the last three columns: Wi-Fi 3 + cell 2 at x=1,
        // Wi-Fi 8 at x=2, so the Y axis runs 0..8.
        double[][] sixMonths = { { 0, 0, 0, 3, 8, 0 }, { 0, 0, 0, 2, 0, 0 } };
        // The first two series are all zeros, so only the six-column series has values; its last
        // three columns are 3 and 2, 8 and 0, then 0 and 0.
        view.setUsageData(new Date(), new double[2][7], new double[2][4], sixMonths,
                "MB", "MB", "MB");

        // CHART_ID in UsageGraphView
        ImageView chart = (ImageView) view.findViewById(1000);
        Bitmap bitmap = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        // Margins as the view sets them: top 10, left 50, bottom 15, right 5 dp.
        float density = res.getDisplayMetrics().density;
        // Each margin is dp × density rounded to nearest, e.g. 50 dp at density 1.5 is (int) 75.5
        // = 75 px; bottom and right count back from the bitmap's edges.
        int top = (int) (10 * density + 0.5f);
        int left = (int) (50 * density + 0.5f);
        int bottom = bitmap.getHeight() - (int) (15 * density + 0.5f);
        int right = bitmap.getWidth() - (int) (5 * density + 0.5f);
        int x = left + (right - left) / 6; // x=1 on an axis from 0.5 to 3.5
        // The axis tops out at 8, so one unit is an eighth of the plot height, and the samples at
        // 1, 3.5 and 6.5 units fall mid-way in the bands 0–2, 2–5 and 5–8.
        double perUnit = (bottom - top) / 8.0;

        // The cell bar covers the total from 0 to 2, the Wi-Fi share shows from 2 to 5, and above
        // the total (where a summing stacker would put the cell bar) is the plot background.
        assertEquals(res.getColor(R.color.ugv_cell_color),
                bitmap.getPixel(x, (int) (bottom - 1 * perUnit)));
        assertEquals(res.getColor(R.color.ugv_wifi_color),
                bitmap.getPixel(x, (int) (bottom - 3.5 * perUnit)));
        assertEquals(res.getColor(R.color.ugv_background_color),
                bitmap.getPixel(x, (int) (bottom - 6.5 * perUnit)));
    }
}

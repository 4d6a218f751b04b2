/*
 * Checks UsageBarView's drawing with native graphics by laying out two bars made in code and
 * reading pixels from one of them drawn into a bitmap. layOut measures with EXACTLY specs so each
 * view takes the given size. draw then paints into a bitmap of that laid-out size.
 */
package lk.dialog.wifi.Ui.View;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import lk.dialog.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsageBarViewTest {

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so layOut must run first; createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Two bars made in code, a tall one and a short one, each half full of its own height. */
    @Test
    public void barsOfDifferentSizesFillToTheirOwnHeight() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        UsageBarView tall = new UsageBarView(context);
        UsageBarView small = new UsageBarView(context);
        tall.setPercentage(0.5);
        small.setPercentage(0.5);
        layOut(tall, 40, 200);
        // The tall bar is drawn after the small one is laid out, so its fill must follow its own
        // 200 px height: half is 100 px, rows 100 to 199 from the bottom up, so rows 110 and 190
        // are fill and row 90 is background.
        layOut(small, 20, 100);   // laid out last

        Bitmap bitmap = draw(tall);
        int fill = res.getColor(R.color.ubv_fill_color_normal);
        int background = res.getColor(R.color.ubv_background_normal);
        assertEquals(fill, bitmap.getPixel(2, 110));
        assertEquals(fill, bitmap.getPixel(2, 190));
        assertEquals(background, bitmap.getPixel(2, 90));
    }
}

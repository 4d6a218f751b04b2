/*
 * Shows a row of dot images, one per page, with the current page's dot switched on. The count
 * comes from the num_views attribute in the app's namespace, and stays 1 when built from code or
 * when the attribute is absent.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lk.dialog.wifi.R;

public class ViewIndicator extends LinearLayout
{
    // Statics
    private static final String OM_NAMESPACE = "http://schemas.android.com/apk/res/lk.dialog.wifi";
    private static final String NUM_VIEWS = "num_views";

    // Privates
    private Context mContext;
    private int mnNumViews = 1;
    private int mnCurrentView = 0;

    public ViewIndicator(Context context)
    {
        super(context);
        mContext = context;
        initView();
    }

    public ViewIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mnNumViews = attrs.getAttributeIntValue(OM_NAMESPACE, NUM_VIEWS, mnNumViews);
        initView();
    }

    private void initView()
    {
        for (int i = 0; i < mnNumViews; ++i)
        {
            ImageView dotView = new ImageView(mContext);
            // Each dot is tagged with its index, which is how setCurrentView finds it later.
            dotView.setTag(Integer.valueOf(i));
            if (i == mnCurrentView)
            {
                dotView.setImageDrawable(this.getResources().getDrawable(R.drawable.dot_on));
            }
            else
            {
                dotView.setImageDrawable(this.getResources().getDrawable(R.drawable.dot_off));
            }

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.addView(dotView, params);
        }
    }

    /**
     * Switches the old dot off and the new one on by tag lookup, so the index must be below the
     * dot count; passing the current index changes nothing.
     */
    public void setCurrentView(int view)
    {
        if (view != mnCurrentView)
        {
            ImageView dotView = (ImageView) findViewWithTag(mnCurrentView);
            dotView.setImageDrawable(this.getResources().getDrawable(R.drawable.dot_off));

            mnCurrentView = view;
            dotView = (ImageView) findViewWithTag(mnCurrentView);
            dotView.setImageDrawable(this.getResources().getDrawable(R.drawable.dot_on));
        }
    }
}

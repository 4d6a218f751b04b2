/*
 * Turns horizontal swipes on an image into on/off changes: the touch listener records X at
 * ACTION_DOWN, compares it with X at ACTION_UP, swaps the image, tells the listener and then
 * clears the stored positions. setState only swaps the image and never calls the listener.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import lk.dialog.wifi.R;

/**
 * Image-based on/off switch that flips when a horizontal swipe travels more than THRESHOLD
 * pixels and then notifies the listener.
 */
public class SlideSwitch extends ImageView implements View.OnTouchListener{

	float mDeltaX;
	float mDownX;
	float mUpX;
	/**
	 * Measured in pixels in the view's own coordinates, as returned by getX.
	 */
	static final float THRESHOLD = 50;
	boolean mState;
    private OnChangeListener listener;
    public void setOnChangeListener(OnChangeListener listener){
        this.listener = listener;
    }

    public SlideSwitch(Context ctx, AttributeSet atts)
    {
        super(ctx, atts);
        setImageResource(R.drawable.slider_on);
        this.setOnTouchListener(this);
    }

    public void setState(boolean state){
        if(state){
            setImageResource(R.drawable.slider_on);
        }else{
            setImageResource(R.drawable.slider_off);
        }
    }

    private void onRightSwipe() {
        //State change from on to off
        setImageResource(R.drawable.slider_off);
        if(listener!=null){
            listener.stateChanged(false);
        }
        reset();
    }

    private void onLeftSwipe() {
        //State change from off to on
        setImageResource(R.drawable.slider_on);
        if(listener!=null){
            listener.stateChanged(true);
        }
        reset();
    }

    void reset()
    {
        mDownX = 0;
        mUpX = 0;
        mDeltaX = 0;
    }
    
	public  interface OnChangeListener {
	    public void stateChanged(boolean newState);
	}
	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		if( view == this )
		{
			switch( motion.getAction() )
			{
			case MotionEvent.ACTION_DOWN:
				mDownX = motion.getX();
				break;
			case MotionEvent.ACTION_UP:
				mUpX = motion.getX();
				mDeltaX = mUpX - mDownX;

				// Down at 10 and up at 80 gives 70, a right swipe to off; down at 80 and up at 20
				// gives -60, a left swipe to on; a travel of 50 or less changes nothing. The
				// current state is not checked, so a second right swipe reports false again.
				if( mDeltaX > THRESHOLD )
				{
					onRightSwipe();
				}
				else if( mDeltaX < 0 && Math.abs( mDeltaX ) > THRESHOLD )
				{
					onLeftSwipe();
				}
			}
		}
		// Consuming every event keeps the up event coming to this listener.
		return true;
		
	}
}

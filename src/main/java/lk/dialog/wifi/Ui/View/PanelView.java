/*
 * Makes a clickable panel whose touch handling dims an optional view's background to half alpha
 * while pressed, restores it on release, then calls the stored listener.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PanelView extends RelativeLayout{
	
	private View mAlphaView;
	private Context mContext;
	private OnClickListener mListener;
	
	public PanelView( Context context, AttributeSet attrs ){
			super(context, attrs);

			// Clickable, so the base touch handling consumes ACTION_DOWN and the later ACTION_UP
			// still reaches this view.
			this.setClickable(true);
		
			mContext	= context;
	}
		
	public View inflate(int res){
			return View.inflate(mContext, res, this);
	}
	
	@Override
	public void setOnClickListener( OnClickListener l ){
			// The listener is kept here rather than passed to super, so onTouchEvent is its only
			// caller, once per ACTION_UP.
			mListener = l;
	}
	
	public void setAlphaView( View v ){
			mAlphaView = v;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
			
			if( mAlphaView != null ){
				
				if( e.getAction() == MotionEvent.ACTION_DOWN )	mAlphaView.getBackground().setAlpha(127);
				else if( e.getAction() == MotionEvent.ACTION_UP )		mAlphaView.getBackground().setAlpha(255);			
				this.invalidate();
			}
			
			if( mListener != null && e.getAction() == MotionEvent.ACTION_UP )	mListener.onClick(this);
			
			return super.onTouchEvent(e);
	}
	
}

/*
 * Shows the connected network as an icon, a name, a connected-since text and a signal image whose
 * drawable level comes from setSignalLevel. The whole view acts as one button. setOnClickListener
 * keeps the listener here instead of passing it to the base View, and onTouchEvent calls it when a
 * finger lifts.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.dialog.wifi.R;

public class ConnectedNetworkView extends RelativeLayout
{
	private ImageView mNetworkIcon;
	private TextView mNetworkName;
	private TextView mConnectedSince;
	private ImageView mWifiSignal;

	private View.OnClickListener mListener;

	public ConnectedNetworkView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, R.layout.connected_network_view, this);
		setClickable(true);

		mNetworkIcon = (ImageView) findViewById(R.id.network_icon);
		mNetworkName = (TextView) findViewById(R.id.network_name);
		mConnectedSince = (TextView) findViewById(R.id.connected_since);
		mWifiSignal = (ImageView) findViewById(R.id.wifi_connected_signal);
		
		mWifiSignal.setImageResource(R.drawable.wifi_connected_signal);
		final int[] STATE_EMPTY = new int[] {};
		// Applies an empty state set, merged with the view's own drawable state, to the signal
		// image.
		mWifiSignal.setImageState(STATE_EMPTY, true);
	}

	public void setNetworkIcon(Bitmap icon)
	{
		mNetworkIcon.setImageBitmap(icon);
	}

	public void setNetworkName(String name)
	{
		mNetworkName.setText(name);
	}

	public void setConnectedSince(String since)
	{
		mConnectedSince.setText(since);
	}

	public void setSignalLevel(int level)
	{
		mWifiSignal.setImageLevel(level);
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener listener)
	{
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent m)
	{
		int action = m.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_UP:
				// Fires on each ACTION_UP, before the event is passed to the base class.
				if (mListener != null)
					mListener.onClick(this);
				break;
		} 
		
		return super.onTouchEvent(m);
	}
}

/*
 * Displays the connection state as a status line, a status icon chosen from NetworkStatus, and a
 * region that holds either a details block or an action text. showAction and showConnectionInfo
 * switch between those two, so whichever was called last decides what is shown. Clicks work like a
 * custom button: the listener is stored here and called from onTouchEvent on each finger lift.
 */
package lk.dialog.wifi.Ui.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lk.dialog.wifi.R;

public class ConnectionStatusView extends LinearLayout
{
	private TextView mStatus;
	private TextView mNetworkName;
	private TextView mConnectedSince;
	private LinearLayout mDetails;
	private TextView mAction;
	private ImageView mNetworkIcon;
	private ImageView mNetworkStatusIcon;

	private View.OnClickListener mListener;

	public enum NetworkStatus 
	{
		CONNECTING,
		ONLINE,
		ONLINE_NOT_AUTHENTICATED,
		OFFLINE,
	}

	public ConnectionStatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, R.layout.connection_status_view, this);
		setClickable(true);

		mNetworkStatusIcon = (ImageView) findViewById(R.id.network_status_icon);
		mNetworkIcon = (ImageView) findViewById(R.id.network_icon);
		mStatus = (TextView) findViewById(R.id.status);
		mDetails = (LinearLayout) findViewById(R.id.details);
		mNetworkName = (TextView) findViewById(R.id.network_name);
		mConnectedSince = (TextView) findViewById(R.id.connected_since);
		mAction = (TextView) findViewById(R.id.action);
	}

	public void setStatus(String status)
	{
		mStatus.setText(status);
	}

	public void showAction(String info)
	{
		// GONE removes the details from the layout, so the action text takes their place.
		mDetails.setVisibility(View.GONE);
		mAction.setVisibility(View.VISIBLE);
		mAction.setText(info);
	}

	public void showConnectionInfo(Bitmap icon, String networkName, String connectedSince)
	{
		mNetworkIcon.setImageBitmap(icon);
		mNetworkName.setText(networkName);
		mConnectedSince.setText(connectedSince);
		mDetails.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the action text's space in the layout while the details
		// are shown.
		mAction.setVisibility(View.INVISIBLE);
	}

	public void showNetworkStatus(NetworkStatus st) 
	{
		// Each status maps to one icon. A null status matches no branch and leaves the previous
		// icon in place.
		if (NetworkStatus.ONLINE == st) 
		{
			mNetworkStatusIcon.setImageResource(R.drawable.online);
		}
		else if (NetworkStatus.OFFLINE == st) 
		{
			mNetworkStatusIcon.setImageResource(R.drawable.offline);
		}
		else if (NetworkStatus.ONLINE_NOT_AUTHENTICATED == st) 
		{
			mNetworkStatusIcon.setImageResource(R.drawable.connected_no_internet);
		}
		else if (NetworkStatus.CONNECTING == st)
		{
			mNetworkStatusIcon.setImageResource(R.drawable.wifi_icon_on);
		}
	}

	public void setOnClickListener(android.view.View.OnClickListener listener)
	{
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent m)
	{
		int action = m.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_UP:
				// Called on every ACTION_UP, before the base class sees the event.
				if (mListener != null)
					mListener.onClick(this);
				break;
		} 

		return super.onTouchEvent(m);
	}
}

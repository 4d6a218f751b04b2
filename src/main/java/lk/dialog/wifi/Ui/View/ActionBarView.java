/*
 * Builds the top bar from the action_bar layout, with a settings button, a debug icon and a hidden
 * swipe gesture. The settings button starts hidden, and onMenu acts only after showSettingsMenu
 * has made it visible. onMenu then reads ApplicationPrefs to choose an option list and opens it in
 * a dialog whose items start activities or send logs. onTouchEvent counts right swipes and, on the
 * third in a row, flips the debug flag in UserPref and updates the icon.
 */
package lk.dialog.wifi.Ui.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.AboutActivity;
import lk.dialog.wifi.Ui.AccountActivity;
import lk.dialog.wifi.Ui.ActivationActivity;
import lk.dialog.wifi.Ui.DebugActivity;
import lk.dialog.wifi.Ui.UsageLimitActivity;
import lk.dialog.wifi.Util.Log;

/**
 * Creates an action bar with an icon and optionally, a set of actions.
 */
public class ActionBarView extends FrameLayout
{
	/**
	 * Right swipes in the current streak. Any other lift resets it to 0, and so does each toggle.
	 */
	private int mRightSwipeCount = 0;
	private float mDownX;
	private float mUpX;
	private Button mMenu;
	private ImageView mDebugIcon;
	private Context mContext;

	private final String TAG = "OM.ActionBarView";

	public ActionBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		inflate(context, R.layout.action_bar, this);

		ImageView iv;
		iv = (ImageView) findViewById(R.id.divider);
		iv.setBackgroundColor(getResources().getColor(R.color.divider_background));
		
		mMenu = (Button) findViewById(R.id.settings_button);
		mMenu.setVisibility(View.INVISIBLE);
		mMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onMenu();
			}
		});

		mDebugIcon = (ImageView) findViewById(R.id.debug_indicator);
		mDebugIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, DebugActivity.class);
				mContext.startActivity(intent);
			}
		});
		// Matches the icon to the stored flag, so a debug mode turned on earlier shows as soon as
		// the bar is built.
		showDebugIndicator(UserPref.getInstance(getContext().getApplicationContext()).isDebugging());
	}

	public boolean onTouchEvent(MotionEvent m)
	{
		int action = m.getAction();
		boolean debugging = true;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = m.getX();
				// Returning true claims the gesture so the matching ACTION_UP reaches this view.
				// It also skips the toggle check below.
				return true;

			case MotionEvent.ACTION_UP:
				mUpX = m.getX();
				// Counts a lift more than 200 pixels right of the press. Down at 50 and up at 300
				// gives 250, which counts; up at 200 gives 150, which ends the streak.
				if (mUpX - mDownX > 200) // right swipe
					mRightSwipeCount++;
				else
					mRightSwipeCount = 0;
				break;
		}

		// The third qualifying swipe in a row inverts and saves the stored flag, then shows the
		// new state in the icon, a toast and the log.
		if (mRightSwipeCount == 3)
		{
			mRightSwipeCount = 0;
			debugging = !UserPref.getInstance(getContext().getApplicationContext()).isDebugging();
			UserPref.getInstance(getContext().getApplicationContext()).setDebug(debugging);
			showDebugIndicator(debugging);
			Toast.makeText(mContext, debugging ? "debug enabled" : "debug disabled", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "debug mode " + (debugging ? "enabled" : "disabled"));
		}

		return super.onTouchEvent(m);
	}

	public void showSettingsMenu(boolean visible)
	{
		if (visible)
			mMenu.setVisibility(View.VISIBLE);
		else
			mMenu.setVisibility(View.INVISIBLE);
	}

	public void showDebugIndicator(boolean ison)
	{
		mDebugIcon.setVisibility(ison ? View.VISIBLE : View.GONE);
	}

	public void onMenu()
	{
		if (mMenu.getVisibility() == View.VISIBLE)
		{
			ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(mContext);
			int menuArray = 0;
			int activationState = appPrefs.getAppActivatedState();

			// Pre-Froyo or WiFi-only devices get the lists without usage. In both branches, state
			// 0 gets only the send-logs list and state 1 gets a default-mode list.
			if ((appPrefs.isPreFroyo() || appPrefs.isWiFiOnly())) 
			{
				if (activationState == 0) //not activated
				{
					menuArray = R.array.option_send_logs;
				} 
				else if (activationState == 1) //Default mode
				{
					menuArray = R.array.option_no_usage_menu_default_mode;
				} 
				else
					menuArray = R.array.option_no_usage_menu;
			} 
			else 
			{
				if(activationState == 0){
					menuArray = R.array.option_send_logs;
				}
				else if (activationState == 1) //Default mode
				{
					menuArray = R.array.option_menu_default_mode;
				} 
				else
					menuArray = R.array.option_menu;
			}

			// Kept final so the listener knows which list it belongs to, since the same index
			// means different things in different lists.
			final int shownMenu = menuArray;
			AlertDialog.Builder bdr = new AlertDialog.Builder(mContext);
			bdr.setItems(menuArray, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case 0:
							// Index 0 sends logs in the send-logs list and opens About in every
							// other list.
							if (shownMenu == R.array.option_send_logs)
							{
								Log.send(mContext);
								break;
							}
							Intent aboutIntent = new Intent(mContext, AboutActivity.class);
							mContext.startActivity(aboutIntent);
							break;
						case 1:
							// Index 1 opens the account screen for the two full lists and the
							// activation screen for the default-mode lists. Index 2 opens the
							// usage-limit screen.
							if (shownMenu == R.array.option_menu || shownMenu == R.array.option_no_usage_menu)
							{
								Intent accIntent = new Intent(mContext, AccountActivity.class);
								mContext.startActivity(accIntent);
								break;
							}

							Intent activationIntent = new Intent(mContext, ActivationActivity.class);
							mContext.startActivity(activationIntent);
							break;
						case 2 :
							Intent usageLimitIntent = new Intent(mContext, UsageLimitActivity.class);
							mContext.startActivity(usageLimitIntent);
							break;
					}
				}
			});
			AlertDialog dialog = bdr.create();
			dialog.show();
		}
	}
}

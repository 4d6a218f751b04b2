/*
 * Shows a fullscreen splash and closes it once startup allows. Three seconds after each resume a
 * check finishes the activity if the connection manager reports activation or data migration is no
 * longer loading a bundle; otherwise it checks again every second. Checks run only while the
 * activity is resumed.
 */
package lk.dialog.wifi.Ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.DataMigration;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Wlan.ConnectionMgr;

public class SplashActivity extends OmActivity
{
	private static final String TAG = "OM.SplashActivity";
	
    /**
     * Every message uses what 0, so removeMessages(0) in onPause cancels both the first delayed
     * check and any pending repeat.
     */
    private Handler mHandler = new Handler()
    {
    
        public void handleMessage(Message msg)
        {
        	Log.d(TAG, "timeout elapsed");
        	
            super.handleMessage(msg);
            
            // Either condition is enough to leave, so an activated device never waits for bundle
            // loading to end.
            if (ConnectionMgr.getInstance(getApplicationContext()).isActivated() ||
            	!DataMigration.getInstance(getApplicationContext()).isLoadingBundle())
            {
                finish();
            }
            else 
            {
                // profile still being loaded; check every second
                mHandler.sendEmptyMessageDelayed(0, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) 
    {       
        // Both window requests come before super.onCreate and setContentView, the only point where
        // Android still accepts them.
        setFullscreen();
        setNoTitle();
        super.onCreate(icicle);

        setContentView(R.layout.splash_activity);        
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        mHandler.sendEmptyMessageDelayed(0, SPLASH_DELAY);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The checks stop while the splash is away; onResume starts them again.
        mHandler.removeMessages(0);
    }

    public void setFullscreen()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setNoTitle()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    

    final private long SPLASH_DELAY = 3000; //3 seconds 
}

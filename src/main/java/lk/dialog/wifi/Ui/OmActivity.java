/*
 * Base class for the app's screens: it fixes portrait orientation, hides the title bar and soft
 * keyboard, logs lifecycle calls, and records whether the activity is between onResume and
 * onPause. Subclasses set mActionBar after inflating their layout so that menu presses reach it.
 */
package lk.dialog.wifi.Ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Util.Log;

public abstract class OmActivity extends Activity 
{   
    public boolean isActive()
    {
        return (mIsResumed);
    } 

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {       
    	Log.ui(Log.getTag(this), "onCreate");

        // These window settings come before super.onCreate and before any subclass calls
        // setContentView, because Android accepts window feature requests only before content is
        // added.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        super.onCreate(savedInstanceState);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Screens that never set an action bar skip this and get the default menu handling.
		if (mActionBar != null)
		{
			mActionBar.onMenu();			
		}        
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onPause() 
    {       
		Log.ui(Log.getTag(this), "onPause");
		super.onPause();
		// Cleared after super.onPause, so isActive reports false from here until the next
		// onResume.
		mIsResumed = false;
    }

    @Override
    protected void onResume() 
    {       
		Log.ui(Log.getTag(this), "onResume");
		super.onResume();
		mIsResumed = true;
    }
    
    @Override
    protected void onStop() 
    {
    	Log.ui(Log.getTag(this), "onStop");
        super.onStop();
    }
    
    @Override
    protected void onDestroy() 
    {
    	Log.ui(Log.getTag(this), "onDestroy");
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {        
        Log.ui(Log.getTag(this), "onBackPressed");        
        super.onBackPressed();        
    }

    protected ActionBarView mActionBar;
    /**
     * True only while resumed; read through isActive.
     */
    private boolean mIsResumed = false;
}

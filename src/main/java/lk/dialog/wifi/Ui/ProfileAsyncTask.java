/*
 * Runs ProvisionManager.loadFromBundle off the UI thread and hands its Boolean result to the
 * optional callback, which AsyncTask calls on the UI thread.
 */
package lk.dialog.wifi.Ui;

import android.os.AsyncTask;

import lk.dialog.wifi.Update.ProvisionManager;
import lk.dialog.wifi.Util.Log;

public class ProfileAsyncTask extends AsyncTask<ProvisionManager, Integer, Boolean>
{
	private final String TAG = "OM.ProfileAsyncTask";
	
	private AsyncTaskCompleteListener<Boolean> mCallback;
	
	public ProfileAsyncTask(AsyncTaskCompleteListener<Boolean> cb)
    {
        super();
               
        mCallback = cb;
    }
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(ProvisionManager... params)
	{
		// Only the first argument passed to execute is used, so at least one is required.
		return params[0].loadFromBundle();
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		super.onPostExecute(result);
		
		Log.e(TAG, "Result: " + result.toString());
		
		if(mCallback != null)
			mCallback.onTaskComplete(result);
	}
}

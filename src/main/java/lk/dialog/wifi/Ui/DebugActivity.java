/*
 * Debug screen: a text view shows DebugInfo output, re-read on every resume and on a long press,
 * and the options menu sends each item to a handler that opens a dialog. The dialogs change the
 * log level, set simulated hardware/OS flags and restart the process, export, import, clear or
 * consolidate the usage database, force an internet-status override, or trigger a crash. The only
 * state shared between handlers is mAsyncTask, which stops a second import/export from starting
 * while one runs.
 */
package lk.dialog.wifi.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Util.DebugInfo;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.TestAmIOn;
import lk.dialog.wifi.Wlan.ConnectionMgr;

public class DebugActivity extends Activity
{
	private final String TAG = "OM.DebugActivity";
	private TextView mTv;
	private String mStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity);
		mTv = (TextView) findViewById(R.id.info);
		// A long press re-reads the debug info; returning false leaves the long press marked as
		// not handled.
		mTv.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v) 
			{
				refresh();
				return false;
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		refresh();
	}
	
	private void refresh()
	{
		mTv.setText(DebugInfo.getDebugInfo(getApplicationContext()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.debug_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		switch(item.getItemId())
		{
		case R.id.log_level:
			handleLogLevel();
			break;
			
		case R.id.simulate:
			handleSimulate();
			break;

		case R.id.usage_db_tools:
			handleDbUsageTools();
			break;
			
		case R.id.am_i_on:
			handleAmIOn();
			break;
			
		case R.id.crash:
			handleCrash();
			break;
		}
		// Returns true for every item, including ids not listed here, so the menu event counts as
		// handled.
		return true;
	}
	
	private void handleLogLevel()
	{
		// Log levels sit 2 above the list index: level 2 preselects index 0 (VERBOSE), level 6
		// preselects index 4 (ERROR), and tapping index 1 stores level 3, so the array order must
		// keep this offset.
		final String[] choices = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"};
		new AlertDialog.Builder(DebugActivity.this)
		.setTitle("Log Level")
		.setSingleChoiceItems(choices, Log.getLogLevel()-2, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
	            Log.setLogLevel(whichButton + 2);
	            // Persisted through UserPref as well as applied to the live level.
	            UserPref.getInstance(getApplicationContext()).setLogLevel(whichButton + 2);
	            Log.i(TAG, "set LOGLEVEL " + choices[whichButton]);
	            dialog.dismiss();
			}
		})
		.show();
	}
	
	private void handleSimulate()
	{
		final ApplicationPrefs ap = ApplicationPrefs.getInstance(DebugActivity.this);
		boolean wifiOnly  = ap.isWiFiOnly();
		boolean eclair = ap.isPreFroyo();

		// Packs the two flags into an index into modes: WiFi-only adds 1 and pre-Froyo adds 2, so
		// both set gives 3, "Wifi (no 3G)/Eclair".
		int which = (wifiOnly ? 1 : 0)  + (eclair ? 2 : 0);

		final String[] modes = new String[] {"As is", "WiFi (no 3G)",  "Eclair",  "Wifi (no 3G)/Eclair"};

		new AlertDialog.Builder(DebugActivity.this)
		.setTitle("Simulate Hardware/OS")
		.setSingleChoiceItems(modes, which, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Unpacks the index the same way: 1 and 3 set WiFi-only, 2 and 3 set pre-Froyo,
				// and 0 clears both.
				ApplicationPrefs.getInstance(DebugActivity.this).simulate(whichButton == 1 || whichButton == 3, whichButton == 2 || whichButton == 3);
				Log.i(TAG, "set SIMULATE: " + modes[whichButton]);
				dialog.dismiss();
				// Ends the app's own process right after saving, so values derived from the old
				// flags, such as the dashboard's usage mode chosen in onCreate, are rebuilt on the
				// next start.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.show();
	}
	
	/**
	 * Runs dumpDb off the UI thread and keeps its counts for the toast; onPostExecute reads
	 * indices 0 to 2, so dumpDb must return at least three counts.
	 */
	class ExportData extends AsyncTask
	{
		private int[] records;
		@Override
		protected Object doInBackground(Object... params) 
		{
			UsageHelper uh = ConnectionMgr.getInstance(getApplicationContext()).getUsageHelper();
			records = uh.dumpDb();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Toast.makeText(DebugActivity.this, String.format("Exported\n%d usage_by_app\n%d usage_by_network\n%d recent_connections", records[0], records[1], records[2]), Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Same pattern as ExportData, for importDb, whose result must hold at least two counts.
	 */
	class ImportData extends AsyncTask
	{
		private int[] records;
		@Override
		protected Object doInBackground(Object... params) 
		{
			UsageHelper uh = ConnectionMgr.getInstance(getApplicationContext()).getUsageHelper();
			records = uh.importDb();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Toast.makeText(DebugActivity.this, String.format("Imported\n%d usage_by_app\n%d usage_by_network", records[0], records[1]), Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Last import/export task started, kept only to check whether it is still RUNNING.
	 */
	private AsyncTask mAsyncTask;
	private void handleDbUsageTools()
	{
		new AlertDialog.Builder(DebugActivity.this)
		.setTitle("Usage DB")
		.setItems(R.array.db_tools_menu, new DialogInterface.OnClickListener() 
	    { 
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
				// A PENDING or FINISHED task does not block; while one is RUNNING, every option,
				// including clear and consolidate, is refused.
				if(mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					Toast.makeText(DebugActivity.this, "Import/export already in progress", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Cases follow the item order of R.array.db_tools_menu; clear and consolidate
					// run synchronously on the UI thread.
					switch(which)
					{
					case 0:
						mAsyncTask = new ExportData().execute();
						break;

					case 1:
						mAsyncTask = new ImportData().execute();
						break;

					case 2:
						UsageHelper uh1 = ConnectionMgr.getInstance(getApplicationContext()).getUsageHelper();
						uh1.clearDb();
						Toast.makeText(DebugActivity.this, "DB cleared", Toast.LENGTH_LONG).show();
						break;

					case 3:
						UsageHelper uh2 = ConnectionMgr.getInstance(getApplicationContext()).getUsageHelper();
						uh2.consolidate(DateHelper.getCurrentDateString());
						Toast.makeText(DebugActivity.this, "DB consolidated", Toast.LENGTH_LONG).show();
						break;
					}
		    	}
			}
		})
		.create()
		.show();
	}
	
	private void handleAmIOn()
	{
		String[] am_i_on_modes = new String[] {"As is", "Force connected", "Force disconnected", "Force walled garden"};
		// The override's ordinal preselects the row, and a tap maps the row back through
		// INTERNET_STATUS.values(), so the labels must stay in the enum's declaration order.
		int which = TestAmIOn.getInstance().getOverride().ordinal();
		new AlertDialog.Builder(DebugActivity.this)
		.setTitle("Am I On")
		.setSingleChoiceItems(am_i_on_modes, which, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				TestAmIOn.getInstance().setOverride(TestAmIOn.INTERNET_STATUS.values()[whichButton]);
				dialog.dismiss();
			}
		})
		.show();
	}
	
	private void handleCrash()
	{
		new AlertDialog.Builder(DebugActivity.this)
		.setTitle("Crash and burn?")
		.setMessage("Crash should generate stack trace captured in logs")
		.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// mStr is never set, so this deliberately throws
				mStr.length();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// User decided not to crash
			}
		})
		.create()
		.show();
	}
	
	private String toString(Debug.MemoryInfo memoryInfo)
	{
		return "### Memory Usage\n" + Integer.toString(memoryInfo.getTotalPss()) + "kb\n";
	}
}

/*
 * Edits the mobile data usage warning: whether it is on, a numeric limit with a unit, and the day
 * of the month the usage period starts. onResume loads all of these from UserPref into the views,
 * and the day picker dialog writes its choice into the start date button. Save reads the views
 * back, stores them in UserPref and then passes the stored values to the usage helper from
 * ConnectionMgr. The start date therefore travels between picker, screen and save only as the
 * button's text.
 */
package lk.dialog.wifi.Ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Ui.View.DayOfMonthPickerDialog;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Wlan.ConnectionMgr;

public class UsageLimitActivity extends OmActivity implements
		View.OnClickListener, DayOfMonthPickerDialog.OnSelectedListener {

	private Button mSaveButton;
	private Button mCancelButton;
	private Button mStartDateButton;

	private CheckBox mMdsCheckBox;
	private EditText mMdsLimit;
	private Spinner mMdsSpinner;
	
	private DayOfMonthPickerDialog dayPickDialog;
	private String TAG = "OM.UsageLimitActivity";
	/**
	 * Display names for the spinner, filled in onCreate; spinner position i is paired with
	 * mUnitValue[i].
	 */
	private static String[] mUnitName;
	/**
	 * Bytes per unit in decimal steps, indexed like the spinner positions: for example, 1 GB is
	 * 1,000,000,000 bytes.
	 */
	private final long[] mUnitValue = new long[] { 1000L * 1000, // MB
			1000L * 1000 * 1000, // GB
			1000L * 1000 * 1000 * 1000, // TB
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUnitName = new String[] { getResources().getString(R.string.megabyte), getResources().getString(R.string.gigabyte) };

		setContentView(R.layout.usage_limit_activity);
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);

		mStartDateButton = (Button) findViewById(R.id.start_date_button);
		mStartDateButton.setOnClickListener(this);

		dayPickDialog = new DayOfMonthPickerDialog(this);   		
		dayPickDialog.setOnSelectedListener(this);		
		
		ArrayList<String> unitList = new ArrayList<String>();
		for (int i = 0; i < mUnitName.length; i++) {
			unitList.add(mUnitName[i] + " ");
		}

        mMdsCheckBox = (CheckBox) findViewById(R.id.mds_limit_checkbox);
        mMdsLimit = (EditText) findViewById(R.id.mds_limit);
        mMdsSpinner = (Spinner) findViewById(R.id.mds_unit);

        ArrayAdapter<String> mdsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, unitList);
        
		mdsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMdsSpinner.setAdapter(mdsAdapter);

		mSaveButton = (Button) findViewById(R.id.btnLimitSave);
		mSaveButton.setOnClickListener(this);
		
		mCancelButton = (Button) findViewById(R.id.btnLimitCancel);
		mCancelButton.setOnClickListener(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		UserPref up = UserPref.getInstance(getApplicationContext());  

        // The day is shown as plain digits because saveDetails parses this button text back into
        // an integer.
        mStartDateButton.setText("" + up.getMdsUsageStartDate());                
		dayPickDialog.setSelectedDay(up.getMdsUsageStartDate());
	
        // Every resume reloads the stored values, so edits that were not saved before leaving the
        // screen are replaced.
        mMdsCheckBox.setChecked(up.isMdsUsageWarningEnabled());
        mMdsLimit.setText(Integer.toString(up.getMdsUsageLimit()));
        mMdsSpinner.setSelection(unitToIndex(up.getMdsUsageUnit()));
	}

	public void saveDetails() {  
		
		UserPref up = UserPref.getInstance(getApplicationContext());
		// The day is read from the button label rather than from the dialog, so whatever
		// onItemSelected or onResume last wrote is what gets stored.
		up.setUsageStartDate(new Integer((String)mStartDateButton.getText()));

        up.setMdsUsageWarningEnabled(mMdsCheckBox.isChecked());
        
        // An empty or non-numeric entry fails to parse, is only logged, and is stored as a limit
        // of 0.
        int limit = 0;
		try {
			limit = Integer.parseInt(mMdsLimit.getText().toString());
		} catch (NumberFormatException e) {
			Log.d(TAG, "Exception Occured :" + e.toString());
		}
        
        up.setMdsUsageLimit(limit);
        up.setMdsUsageUnit(indexToUnit(mMdsSpinner.getSelectedItemPosition()));

        // Reads the values back from UserPref after they are set, so this call must stay after the
        // setters above.
        ConnectionMgr.getInstance(getApplicationContext()).getUsageHelper().setMdsCapParams(
                up.isMdsUsageWarningEnabled(), up.getMdsUsageLimitBytes(),
                up.getMdsUsageStartDate(), true);

        Log.ui(TAG, String.format("save limit=%d warn=%s startDate=%d", up.getMdsUsageLimitBytes(),
                up.isMdsUsageWarningEnabled(), up.getMdsUsageStartDate()));   
	}	
	
	@Override
	public void onItemSelected(int index) {
		mStartDateButton.setText(dayPickDialog.getItemText(index));
	}
	
    /**
     * Finds the spinner position for a stored unit by exact match. A unit not in the table, such
     * as 0, falls back to position 0 (MB); for example, 1,000,000,000 gives 1.
     */
    private int unitToIndex(long unit) {
        for (int i = 0; i < mUnitValue.length; i++) {
            if (unit == mUnitValue[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps a spinner position to bytes per unit. A position outside the table, such as the -1 a
     * spinner reports with nothing selected, gives 0.
     */
    private long indexToUnit(int index) {
        if (index < 0 || index >= mUnitValue.length) {
            return 0;
        }
        return mUnitValue[index];
    }

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.start_date_button:   
			dayPickDialog.show();   
			break;			
			
		case R.id.btnLimitSave:
			// The new settings are stored and pushed to the usage helper before the cached usage
			// data is cleared.
			saveDetails();			
			finish();
			UsageHelper.getInstance(this).clearDataCache();
			break;

		case R.id.btnLimitCancel:
			Log.ui(TAG, "cancel");
			finish();
			break;

		default:
			break;
		}
	}
}

/*
 * An account form screen that loads login settings from the configured accounts (AccountsXml) and
 * the user's saved preferences (UserPref) on every resume, and writes them back on Save. Save
 * stores prefix, username, domain, password and auto-connect in UserPref and finishes with
 * RESULT_OK; Cancel finishes with RESULT_CANCELED. The domain input takes one of three forms,
 * chosen in setupDomainControl: a pick-only spinner, a text field paired with a spinner, or a text
 * field alone. The views not used are removed from the layout, and getDomain later checks which
 * spinner is still attached to decide where to read the domain. The listeners and the setup code
 * share mDomainSpinnerText, mLastSelectedPos and mIgnoreEvent.
 */
package lk.dialog.wifi.Ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lk.dialog.wifi.Data.AccountsXml;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.View.ActionBarView;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

public class AccountActivity extends OmActivity implements View.OnKeyListener, View.OnClickListener {

	private Button mBtnSave;
	private Button mBtnCancel;
	private EditText mEditPassword;
	private CheckBox mChkAutoConn;
	private EditText mEditPrefix;
	private EditText mEditUsername;
	private EditText mEditDomain;
	private Spinner mDomainSpinner;
	private Spinner mDomainSpinnerEdit;
	private RelativeLayout mRelSpinnerLayout;
	private LinearLayout mLinearLayout;
	private TextView mLblPrefix;
	private TextView mLblUsername;
	private TextView mLblDomain;
	private TextView mLblPassword;
	/**
	 * Domain chosen in the pick-only spinner; getDomain returns it only while that spinner is
	 * still in the layout.
	 */
	private String mDomainSpinnerText = "";
	/**
	 * Index last picked in either spinner, -1 before any pick; onTouch shifts it down by one when
	 * it drops a typed entry from the front of the list.
	 */
	private int mLastSelectedPos = -1;
	/**
	 * One-shot flag set when a saved domain outside the list goes into the text field, so the next
	 * selection callback from the edit spinner does not overwrite that text; every selection event
	 * clears it.
	 */
	private boolean mIgnoreEvent = false;
	private final String TAG = "OM.AccountActivity";
	
	private class DomainListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Records both text and index, so getDomain and later restores do not have to query
			// the spinner.
			mDomainSpinnerText = parent.getItemAtPosition(pos).toString();
			mLastSelectedPos = pos;
		}

		@Override
		public void onNothingSelected(AdapterView parent) {

		}
	}
	
	private class DomainEditListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener  {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The pick is copied into the text field unless this event was flagged to be skipped;
			// the flag is reset either way.
			if (!mIgnoreEvent){
				mEditDomain.setText(parent.getItemAtPosition(pos).toString());
				mLastSelectedPos = pos;
			}
			mIgnoreEvent = false;
		}

		@Override
		public void onNothingSelected(AdapterView parent) {

		
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Runs on every touch of the edit spinner, before its dropdown opens, so that a typed
			// domain not in the configured list appears as the first entry; returning false lets
			// the spinner still handle the touch.
			AccountsXml acct = Config.getInstance(getApplicationContext())
					.getAccounts();
			// Cloned so that adding the typed entry never changes the list held by the accounts
			// config.
			ArrayList<String> domainList = (ArrayList<String>) acct.getDomainList().clone();
			String userEditDomain = mEditDomain.getText().toString();
			
			ArrayAdapter<CharSequence> domainAdapter = new ArrayAdapter(
					AccountActivity.this, android.R.layout.simple_spinner_item,
					acct.getDomainList());
			domainAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			boolean isUserDomainInList = false;
			boolean bDomainPresent = false;
			
			// Matching ignores case: typing "Corp" when "corp" is listed counts as present, so no
			// extra entry is added.
			for (String domain: domainList){
				if (domain.compareToIgnoreCase(userEditDomain) == 0){
					bDomainPresent = true;
				}
			}

			// check if user entered item is not from the domain list
			// and add it to the domain list with new array adapter
			if (!bDomainPresent){
				// Example: list [a, b] with "x" typed gives the adapter [x, a, b], and
				// isUserDomainInList skips the restore step below.
				if (!StringUtil.isNullOrEmpty(userEditDomain)){
					ArrayList<String> userDomainList = (ArrayList<String>) domainList.clone();
					userDomainList.add(0, userEditDomain);
					ArrayAdapter<CharSequence> userDomainAdapter = new ArrayAdapter(AccountActivity.this, android.R.layout.simple_spinner_item, userDomainList);
					userDomainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mDomainSpinnerEdit.setAdapter(userDomainAdapter);
					isUserDomainInList = true;
				}
				else{
					// Empty field: an adapter longer than the configured list still holds an
					// earlier typed entry at index 0, so the plain list goes back. Example: [x, a,
					// b] with b at index 2 becomes [a, b], and b is selected at index 1.
					SpinnerAdapter adapter = mDomainSpinnerEdit.getAdapter();
					if (adapter != null && adapter.getCount() > domainList.size() ){
						mDomainSpinnerEdit.setAdapter(domainAdapter);
						// The typed entry at index 0 is gone, so the last selected entry is one up,
						// and stays selected unless it was the typed one.
						if (--mLastSelectedPos >= 0)
							mDomainSpinnerEdit.setSelection(mLastSelectedPos);
					}
				}
			}

			// restore selection with last selected pos, unless the field holds a listed domain
			if (!isUserDomainInList && !bDomainPresent){
				// Reached only when the field is empty, so the last pick is put back into it;
				// getItemAtPosition yields null when the index is -1 or there is no adapter.
				String domain = (String) mDomainSpinnerEdit.getItemAtPosition(mLastSelectedPos);
				if (!StringUtil.isNullOrEmpty(domain)){
					mEditDomain.setText(domain);
				}
				else{
					SpinnerAdapter adapter = mDomainSpinnerEdit.getAdapter(); 
					// Gives the spinner the configured list if it has no items yet.
					if (adapter == null || adapter.getCount() == 0){
						mDomainSpinnerEdit.setAdapter(domainAdapter);
					}
				}		
			}
			
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_activity);

		mLinearLayout = (LinearLayout) findViewById(R.id.client_layout);
		mRelSpinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
		mActionBar = (ActionBarView) findViewById(R.id.action_bar);
		mLblPrefix = (TextView) findViewById(R.id.lblPrefix);
		mEditPrefix = (EditText) findViewById(R.id.EditPrefix);
		mLblUsername = (TextView) findViewById(R.id.lblusername);
		mEditUsername = (EditText) findViewById(R.id.EditTextID);
		mLblPassword = (TextView) findViewById(R.id.lblPassword);
		mEditPassword = (EditText) findViewById(R.id.EditTextPass);
		mLblDomain = (TextView) findViewById(R.id.lblDomain);
		mEditDomain = (EditText) findViewById(R.id.EditTextDomain);
		mDomainSpinner = (Spinner) findViewById(R.id.spinner_domain_noedit);
		mDomainSpinnerEdit = (Spinner) findViewById(R.id.spinner_domain_edit);
		mChkAutoConn = (CheckBox) findViewById(R.id.cb_auto_connect);
		// A resource flag can hide the auto-connect box; INVISIBLE keeps its space in the layout.
		if (!getApplicationContext().getResources().getBoolean(
				R.bool.show_auto_connect_control)) {
			mChkAutoConn.setVisibility(View.INVISIBLE);
		}
		
		mBtnSave = (Button) findViewById(R.id.btnSave);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);

		mEditDomain.setOnKeyListener(this);
		DomainListener domainListener = new DomainListener();
		DomainEditListener domainEditListener = new DomainEditListener();
		mDomainSpinner.setOnItemSelectedListener(domainListener);
		mDomainSpinnerEdit.setOnItemSelectedListener(domainEditListener);
		// One DomainEditListener instance handles both selection and touch for the edit spinner.
		mDomainSpinnerEdit.setOnTouchListener(domainEditListener);

		
		mChkAutoConn.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mEditPrefix.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mEditUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so any unsaved edits are replaced by the config
		// and saved values.
		setupPrefixControl();
		setupUsernameControl();
		setupDomainControl();
		setupPasswordControl();
		setupAutoConnect();
	}

	private void setupPrefixControl() {
		AccountsXml acct = Config.getInstance(getApplicationContext())
				.getAccounts();
		// With no accounts config, the prefix controls keep their layout defaults.
		if (acct == null) {
			Log.e(TAG, "Accounts is null");
		} else {
			// show prefix
			if (!acct.showPrefix()) {
				mLinearLayout.removeView(mEditPrefix);
				mLinearLayout.removeView(mLblPrefix);
			}

			if (acct.usingPrefix()) {
				// When the prefix may be edited, a saved prefix wins over the config default.
				// Otherwise the config prefix is shown and the field is locked.
				if (acct.allowModifyPrefix()) {
					String prefix = UserPref.getInstance(
							getApplicationContext()).getPrefix();
					mEditPrefix.setEnabled(true);
					if (StringUtil.isNullOrEmpty(prefix)) {
						String acctPrefix = acct.getPrefix();
						mEditPrefix.setText(acctPrefix);
					} else {
						mEditPrefix.setText(prefix);
					}
				} else {
					mEditPrefix.setText(acct.getPrefix());
					mEditPrefix.setEnabled(false);
				}
			}
		}

	}

	private void setupUsernameControl() {
		AccountsXml acct = Config.getInstance(getApplicationContext())
				.getAccounts();
		if (acct == null) {
			Log.e(TAG, "Accounts is null");
		}
		else
		{
			// The username label changes only when the default label is disallowed and the config
			// gives non-empty text.
			mEditUsername.setEnabled(acct.allowModifyUsername());
			mEditUsername.setText(UserPref.getInstance(getApplicationContext()).getUserName());
			if (!acct.allowDefaultUserlabel()) {
				if (acct.usernameDisplayText().length() > 0) {
					mLblUsername.setText(acct.usernameDisplayText());
				}

			}
		}
	}

	private void setupPasswordControl() {
		UserPref up = UserPref.getInstance(getApplicationContext());
		AccountsXml acct = Config.getInstance(getApplicationContext()).getAccounts();
		mEditPassword.setEnabled(acct.allowModifyPassword());
		
		// The saved password is filled in only when the user chose to remember it; otherwise the
		// field is blank.
		mEditPassword.setText(up.getRememberpwd() ? up.getPassword() : "");
		if (!acct.allowDefaultPasswordlabel()) {
			if (acct.passwordDisplayText().length() > 0) {
				mLblPassword.setText(acct.passwordDisplayText());
			}

		}
	}

	private void setupDomainControl() {
		AccountsXml acct = Config.getInstance(getApplicationContext())
				.getAccounts();
		UserPref uPref = UserPref.getInstance(getApplicationContext());
		// More than one configured domain gives a spinner; zero or one gives only the text field.
		if (acct.getDomainList().size() > 1){
			ArrayAdapter<CharSequence> domainAdapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, acct.getDomainList());
			domainAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Pick-only mode drops the text field and the edit spinner. A saved domain that is not
			// in the list leaves mDomainSpinnerText unchanged.
			if (!acct.allowModifyDomain()){
				mRelSpinnerLayout.removeView(mEditDomain);
				mRelSpinnerLayout.removeView(mDomainSpinnerEdit);
				mDomainSpinner.setAdapter(domainAdapter);
				int position =  acct.getDomainList().indexOf(uPref.getDomain());
				if (position >= 0){
					mDomainSpinner.setSelection(position);	
					mDomainSpinnerText = mDomainSpinner.getItemAtPosition(position).toString();
				}
			}
			else{
				mRelSpinnerLayout.removeView(mDomainSpinner);
				mDomainSpinnerEdit.setAdapter(domainAdapter);
				String savedDomain = uPref.getDomain();
				int position =  acct.getDomainList().indexOf(savedDomain);
				if (position >= 0){
					mDomainSpinnerEdit.setSelection(position);	
					mDomainSpinnerText = mDomainSpinnerEdit.getItemAtPosition(position).toString();
				}
				else {
					// The saved domain is not in the list, so it goes into the text field.
					// mIgnoreEvent stops the spinner's pending selection from replacing it with
					// the first list entry.
					if (!StringUtil.isNullOrEmpty(savedDomain)){ 
						mEditDomain.setText(savedDomain);
						mIgnoreEvent = true;
					}
				}
			}
		}
		else{
			mRelSpinnerLayout.removeView(mDomainSpinnerEdit);
			mRelSpinnerLayout.removeView(mDomainSpinner);
			if (!acct.showDomain()) {
				
				// A hidden domain is still copied into the field before removal; getDomain reads
				// mEditDomain whenever the pick-only spinner is absent, so the single domain is
				// still saved.
				if (acct.getDomainList().size() == 1 ){
					mEditDomain.setText(acct.getDomainList().get(0));
				}
				
				mRelSpinnerLayout.removeView(mEditDomain);
				mLinearLayout.removeView(mLblDomain);
				
			}
			else if (!acct.allowModifyDomain() && acct.getDomainList().size() == 1 ){
					
				// A lone domain that may not be changed is shown but disabled.
				mEditDomain.setText(acct.getDomainList().get(0));
				mEditDomain.setEnabled(false);
			}
			else {
				
				String domain = UserPref.getInstance(getApplicationContext())
						.getDomain();
				
				// Otherwise the saved domain is used, else the first configured one; with an empty
				// list the field is left untouched.
				if (StringUtil.isNullOrEmpty(domain)) {
					// get the default hard coded value from the
					// configured-xml.
					if(!acct.getDomainList().isEmpty()){
						mEditDomain.setText(acct.getDomainList().get(0));
					}
					
				} else {
					mEditDomain.setText(domain);
				}
			}
		}
		if (!acct.allowDefaultDomainlabel()) {
			if (acct.domainDisplayText().length() > 0) {
				mLblDomain.setText(acct.domainDisplayText());
			}
		}
		
	}

	private void setupAutoConnect() {
		// Auto-connect is offered only when the config allows caching credentials.
		if (getRememberPassword()) {
			mChkAutoConn.setChecked(UserPref.getInstance(
					getApplicationContext()).isAutoconnect());
		} else {
			mChkAutoConn.setVisibility(View.INVISIBLE);
		}
	}

	public String getPrefix() {
		return mEditPrefix.getText().toString();
	}

	public String getUsername() {
		return mEditUsername.getText().toString();
	}
	
	public String getPassword() {
		return mEditPassword.getText().toString();
	}

	public String getDomain() {
		// The pick-only spinner is found only if setupDomainControl kept it, which happens in
		// multi-domain, non-editable mode.
		if (mRelSpinnerLayout.findViewById(R.id.spinner_domain_noedit) != null) {
						
			return mDomainSpinnerText;
		} else {
			return mEditDomain.getText().toString();
		}
	}

	public boolean getRememberPassword() {
		AccountsXml acct = Config.getInstance(getApplicationContext())
				.getAccounts();
		// Reflects the config's allowEditCache, not a checkbox; the Save handler passes it as the
		// remember-password flag.
		return acct.allowEditCache();
	} 

	public boolean getRememberAutoConnect() {
		return mChkAutoConn.isChecked();
	}

     void showErrorDialog(String errorMessage) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(errorMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {						
							}
						}).show();
		return;
	}

	private void clearFields() {
		mEditPrefix.setText("");
		mEditUsername.setText("");
		mEditPassword.setText("");
	}

	/**
	 * Fills the form from the arguments; a null prefix, username or password leaves that field
	 * cleared, and a null domain leaves the domain untouched. Focus goes to the last non-null
	 * field among password and domain, else to username. Example: password given, domain null
	 * gives password focus.
	 */
	public void setUserDetails(String prefix, String username, String pwd,
			String domain, boolean checked) {

		clearFields();

		int controlfocus = 1;
		if (prefix != null) {
			mEditPrefix.setText(prefix);
		}

		if (username != null) {
			mEditUsername.setText(username);
		}

		if (pwd != null) {
			mEditPassword.setText(pwd);
			controlfocus = 2;
		}

		if (domain != null) {
			if (mRelSpinnerLayout.findViewById(R.id.spinner_domain_noedit) != null) {
				int position = Config.getInstance(getApplicationContext()).getAccounts()
						.getDomainList().indexOf(domain);
				// A domain not in the list falls back to the first entry.
				if (position == -1) {
					position = 0;
				}
				mDomainSpinner.setSelection(position);
				mDomainSpinnerText = Config.getInstance(getApplicationContext()).getAccounts()
						.getDomainList().get(position);
			} else {
				mEditDomain.setText(domain);
			}
			controlfocus = 3;
		}

		switch (controlfocus) {
		case 1:
			mEditUsername.requestFocus();
			break;

		case 2:
			mEditPassword.requestFocus();
			break;

		case 3:
			mEditDomain.requestFocus();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The checkbox state is saved immediately, so it persists even if the user then cancels.
		case R.id.cb_auto_connect:
			UserPref.getInstance(getApplicationContext()).setAutoconnect(
					((CheckBox) v).isChecked());
			break;

		case R.id.btnSave:
			Log.ui(TAG, String.format("save %s:%s:%s savepwd=%s autoconnect=%s",
					this.getPrefix(), this.getUsername(), this.getDomain(),
					this.getRememberPassword(),
					this.getRememberAutoConnect()));
			
			UserPref up = UserPref.getInstance(getApplicationContext());

			// Credentials are stored before the password. Auto-connect is only ever set true here;
			// unchecking is saved by the checkbox handler above.
			up.setCredentials(this.getPrefix(), this.getUsername(),
					this.getDomain(), this.getRememberPassword());
			up.setPassword(this.getPassword());

			if (this.getRememberAutoConnect()) {
				up.setAutoconnect(true);
			}

			this.setResult(RESULT_OK);
			finish();
			break;

		case R.id.btnCancel:
			Log.ui(TAG, "cancel");
			this.setResult(RESULT_CANCELED);
			this.finish();
			break;
		}
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the currently focused view's window token to close the keyboard.
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
			// When this method is called, the user has already completed
			// typing, so close the soft keyboard if a domain was entered
			Log.d("Login", "got key code enter");
			if (mEditDomain.hasWindowFocus() && mEditDomain != null
					&& this.getDomain().length() > 0) {
				Log.d("Login", "has focus");
				this.hideSoftKeyboard();
			}
		}
		// Returning false lets the Enter key continue to its normal handling.
		return false;

	}
}

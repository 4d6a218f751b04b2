/*
 * Wraps one AlertDialog built from a themed layout, shown either as a progress spinner with no
 * buttons or as a message with OK, or OK and Cancel, and no spinner. Each show call first
 * dismisses any dialog still open and builds a new one, so this object shows at most one dialog at
 * a time. Button taps come back through onClick to the listener given to the constructor.
 */
package lk.dialog.wifi.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import lk.dialog.wifi.R;

public class OmCustomDialog implements View.OnClickListener
{
	private Activity  mActivityContext;
	private AlertDialog       mAlertDialog;
	private AlertDialog.Builder mKeyBuilder;
	private Button			mDlgButtonOK;
	private Button			mDlgButtonCancel;
	private OnOmDialogClick mOmDialogClick;
	
	public interface OnOmDialogClick
	{
		public void onClickOk();
		public void onClickCancel();
	}
	
	public OmCustomDialog(Activity activity, OnOmDialogClick omDialogclick)
	{
		mActivityContext = activity;
		mOmDialogClick = omDialogclick;
	}
	
	public void showProgressMessage(String title, String message)
	{
		if(mAlertDialog != null)
		{
			if(mAlertDialog.isShowing())
				mAlertDialog.dismiss();
		}
		
		// A new builder and a freshly inflated layout on every call mean views removed for one
		// variant never affect the next dialog.
		mKeyBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mActivityContext, R.style.iPassAlertDialog));		
		View viewTheme = mActivityContext.getLayoutInflater().inflate(R.layout.dialog_theme, null);
		mKeyBuilder.setView(viewTheme);
		LinearLayout llayout = (LinearLayout) viewTheme.findViewById(R.id.dialog_button_layout);
		ViewGroup parent = (ViewGroup) llayout.getParent();
		// The progress variant removes the whole button row, leaving spinner, title and message;
		// because it is not cancelable the back key won't close it, so the caller must call
		// dismiss.
		parent.removeView(llayout);

		mKeyBuilder.setTitle(title);
        mKeyBuilder.setMessage(message);
        mKeyBuilder.setCancelable(false);
        mAlertDialog = mKeyBuilder.create();
        
        if (mAlertDialog != null)
        	mAlertDialog.show();		
	}
	
	public void showAlertDialog(String title, String message, boolean bShowSinglebutton)
	{
		if(mAlertDialog != null)
		{
			if(mAlertDialog.isShowing())
				mAlertDialog.dismiss();
		}
		
		mKeyBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mActivityContext, R.style.iPassAlertDialog));		
		View viewTheme = mActivityContext.getLayoutInflater().inflate(R.layout.dialog_theme, null);
		mKeyBuilder.setView(viewTheme);
		ProgressBar  dlgProgressBar = (ProgressBar) viewTheme.findViewById(R.id.dialog_progressBar);
		ViewGroup parent = (ViewGroup) dlgProgressBar.getParent();
		// The alert variant removes the spinner instead.
		parent.removeView(dlgProgressBar);
				
		mDlgButtonOK = (Button) viewTheme.findViewById(R.id.dlg_btnOk);
		mDlgButtonCancel = (Button) viewTheme.findViewById(R.id.dlg_btnCancel);
		if(bShowSinglebutton)
		{
			// In single-button mode Cancel is removed from its row, so only onClickOk can ever be
			// reached.
			parent = (ViewGroup) mDlgButtonCancel.getParent();
			parent.indexOfChild(mDlgButtonCancel);
			parent.removeView(mDlgButtonCancel);			
			mDlgButtonOK.setOnClickListener(this);
		}
		else
		{			
			mDlgButtonOK.setOnClickListener(this);
			mDlgButtonCancel.setOnClickListener(this);			
		}

		mKeyBuilder.setTitle(title);
        mKeyBuilder.setMessage(message);
        mKeyBuilder.setCancelable(false);
        mAlertDialog = mKeyBuilder.create();
        
        if (mAlertDialog != null)
        	mAlertDialog.show();
	}
	
	public void dismiss()
	{
		if(mAlertDialog != null)
		{
			if(mAlertDialog.isShowing())
				mAlertDialog.dismiss();			
		}
		
		// Nulled even when already hidden, so a second dismiss does nothing.
		mAlertDialog = null;
	}
	
	public void onClick(View v)
	{
		// Taps are matched by view ID; the dialog stays open after a tap, so the listener decides
		// whether to call dismiss, and it must not be null once buttons are shown.
		switch(v.getId())
		{
			case R.id.dlg_btnOk:
				mOmDialogClick.onClickOk();
				break;
			case R.id.dlg_btnCancel:
				mOmDialogClick.onClickCancel();
				break;
		}	
	}
}

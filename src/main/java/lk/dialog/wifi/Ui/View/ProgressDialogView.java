package lk.dialog.wifi.Ui.View;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import lk.dialog.wifi.R;

/**
 * Dialog that lays the progress layout over the current screen in the ProgressDialog style.
 */
public class ProgressDialogView extends Dialog {

	private ProgressBar mProgressBar;

	public ProgressDialogView(Context context) {
		super(context, R.style.ProgressDialog);
		/**
		 * set the progress screen on the top of another screen
		 */
		setContentView(R.layout.progress);

		/*
		 * setting the progressbar element
		 */
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

	}

}

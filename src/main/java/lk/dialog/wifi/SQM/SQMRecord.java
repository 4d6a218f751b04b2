/*
 * Declares what a quality-measurement record must offer. Values are set as string key/value pairs
 * and each call reports an SQM_ERR_CODE. A record gives its storage path and its rendered text for
 * a given Android context, and says through appendFile whether it appends.
 */
package lk.dialog.wifi.SQM;

import android.content.Context;

public interface SQMRecord {

	public enum SQM_ERR_CODE {
		ERR_SUCCESS,                                /* All operations were successful.                   				*/
		ERR_FAIL,                                    /* Operation failed.                                 				*/
		ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,     /* Operation cannot be performed.                    				*/
		/* Data collector has not been initialized.          				*/
		ERR_FAIL_INVALID_INPUT_PARAMS,               /* Operation cannot be performed because the passed 				*/
		/* parameters are not valid.                         				*/
		ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE
	}

	public SQM_ERR_CODE setAttribute(String key, String value);

	/**
	 * Returns a path as a String built from the context, so a context is needed before the
	 * record's file can be located.
	 */
	public String getFileName(Context context);

	public String getFormattedRecord(Context context);

	public boolean appendFile();
}

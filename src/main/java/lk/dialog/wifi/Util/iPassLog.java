/*
 * Writes each message both to a file, with a timestamp and level, and to the platform log under
 * one tag. If the file cannot be opened, or after close, file writes are skipped but platform
 * logging goes on.
 */
package lk.dialog.wifi.Util;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class iPassLog {
	
	private PrintWriter mPr;
	private String mTag;
	
	public iPassLog(String filename, String tag) {
		try {
			mTag = tag;
			// PrintWriter(String) truncates an existing file.
			mPr = new PrintWriter(filename);
		} catch (Exception e) {
			android.util.Log.e(tag, "Error opening log file " + filename);
		}
	}

	public void close() {
		if (mPr != null) {
			mPr.close();
		}
		mPr = null;
	}

	public void d(String mesg) {
		log("debug", mesg);
		android.util.Log.d(mTag, mesg);
	}

	public void e(String mesg) {
		log("ERROR", mesg);
		android.util.Log.e(mTag, mesg);
	}

	/**
	 * Flushes after each line so that entries already logged survive a crash.
	 */
	private void log(String level, String mesg) {
		try {
			if (mPr != null) {
				Date d = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				mPr.println(df.format(d) + " " + level + " " + mesg);
				mPr.flush();
			}
		} catch (Exception e) {
		}
	}
}

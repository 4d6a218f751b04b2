/*
 * Records each uncaught exception in a crash file, then passes it on to the handler it wraps. It
 * closes Log first, then appends a timestamp, the process and thread ids, DeviceInfo's description
 * and the stack trace. Once the file grows past 50000 bytes it is renamed to the second name.
 * Exceptions while writing go to the platform log and do not stop the wrapped handler from
 * running.
 */
package lk.dialog.wifi.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class iPassExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Called after the crash is recorded; it must be non-null, since it is called unconditionally.
	 */
	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

	public iPassExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		mDefaultExceptionHandler = pDefaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			Log.close();

			String trace = getStackTrace(e);
			File omDir = new File(Constants.OM_DIR);

			if (!omDir.exists()) {
				omDir.mkdirs();
			}

			iPassFile stackTrace = new iPassFile(Constants.STACK_TRACE_FILE_1);

			FileWriter fw = new FileWriter(stackTrace, true);
			Date now = new Date();

			fw.write(now + "\n");
			// The id is that of the thread running this handler, which may differ from t.
			fw.write(String.format("pid=%d thread=%d\n", android.os.Process.myPid(), (Thread.currentThread()).getId()));
			fw.write(DeviceInfo.getDescription() + "\n");
			fw.write(trace);
			fw.close();

			if (stackTrace.length() > 50000) {
				stackTrace.renameTo(new File(Constants.STACK_TRACE_FILE_2));
			}
		} catch (Exception e1) {
			android.util.Log.e("OM.iPassExceptionhandler", e1.getMessage());
		}

		mDefaultExceptionHandler.uncaughtException(t, e);
		t.getThreadGroup().destroy();
	}

	/**
	 * Renders the printStackTrace output, including any causes, as one string.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);

		String trace = result.toString();
		printWriter.close();
		return trace;
	}
}

package lk.dialog.wifi.Util;

public class iPassThread extends Thread {

	public iPassThread(Runnable r) {
		super(r);

		// Installs the process-wide default handler, wrapping the current one, unless it is one
		// of these already, so the chain does not grow with each thread.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof iPassExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new iPassExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}
}

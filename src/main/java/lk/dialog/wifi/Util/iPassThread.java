package lk.dialog.wifi.Util;

public class iPassThread extends Thread {

	public iPassThread(Runnable r) {
		super(r);

		// Each construction installs a new process-wide default handler wrapping the current one,
		// so handlers chain.
		Thread.setDefaultUncaughtExceptionHandler(new iPassExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}
}

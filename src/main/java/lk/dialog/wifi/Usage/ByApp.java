/*
 * Usage record for one process: it adds an app name, package name and process id to the dated
 * transmit and receive byte counts it inherits, and it can be copied field by field.
 */
package lk.dialog.wifi.Usage;

import java.io.Serializable;

public class ByApp extends DataUsage implements Serializable {
    private String mAppName = null;
    private String mPackageName = null;
    private int mPid = 0;

    public ByApp(String date, String name, String packageName, int pid,
                 long bytesTx, long bytesRx) {
        super(date, bytesTx, bytesRx);
        mAppName = name;
        mPackageName = packageName;
        mPid = pid;
    }

    public ByApp(ByApp copy) {
        super(copy.getDate(), copy.getBytesTx(), copy.getBytesRx());

        mAppName = copy.mAppName;
        mPackageName = copy.mPackageName;
        mPid = copy.mPid;
    }

    /**
     * Joins the app name and pid with a colon, e.g. name "mail" and pid 42 give "mail:42", so the
     * same app under two pids yields two keys.
     */
    public String getKey() {
        return mAppName + ":" + Integer.toString(mPid);
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getPid() {
        return mPid;
    }

    @Override
    public String toString() {
        return String.format("%s:%s:%d tx=%d rx=%d", mAppName, mPackageName, mPid, getBytesTx(), getBytesRx());
    }
}

package lk.dialog.wifi.Data;

import java.util.ArrayList;

// IpassNwRecordList contains a list of IpassNwRecord
// Also, tracks the last access time

public class IpassNwRecordList extends ArrayList<IpassNwRecord>
{
    long  mLastAccessTime;

	public IpassNwRecordList() { super(); }
    
       
    /**
     * The constructor does not stamp the time, so it reads 0 until this is first called.
     */
    public void updateAccessTime()
    {
        mLastAccessTime = System.currentTimeMillis();
    }
    
    public long getLastAccessTime() { return mLastAccessTime; }
}

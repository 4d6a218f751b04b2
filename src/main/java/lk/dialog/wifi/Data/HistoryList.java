/*
 * Keeps a rolling list of the most recent history records, loaded from an object-stream file on
 * construction and written back only when save is called.
 */
package lk.dialog.wifi.Data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.wifi.Util.ObjectStreamUtil;

/**
 * Class for History storage
 */
public class HistoryList {

    /**
     * Capacity of the list; with ten items held, adding one first drops the oldest at index 0.
     */
    static final int HISTORY_RECORD = 10;

    private List<HistoryRecord> mHistoryList = new ArrayList<HistoryRecord>();
    private ObjectStreamUtil mObjStreamFile;

    public HistoryList(Context ctxt, String fileName) {
        mObjStreamFile = new ObjectStreamUtil(ctxt);
        mObjStreamFile.setFileName(fileName);
        // If the file yields nothing, or yields something other than a List, the empty list
        // created above is kept.
        Object obj = mObjStreamFile.fileToObject();
        if (obj != null && obj instanceof List<?>) {

            mHistoryList = (List<HistoryRecord>) obj;

        }
    }

    public boolean addItemtoList(HistoryRecord item) {
        if (mHistoryList != null) {
            if (mHistoryList.size() == HISTORY_RECORD) {
                mHistoryList.remove(0);
            }
        }
        return mHistoryList.add(item);
    }

    public void clear() {
        mHistoryList.clear();
    }

    public void save() {
        mObjStreamFile.saveToFile(mHistoryList);

    }

    public List<HistoryRecord> getList() {
        return mHistoryList;
    }
}

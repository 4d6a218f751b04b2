/*
 * Keeps recent Wi-Fi connection records (ssid, timestamp, dirId) in one SQLite table, reached
 * through a single shared instance. Each insert stamps its row with the current system time in
 * systime, and reading, exporting and purging all order rows by that column. getRecentConnections
 * returns the newest rows, purge trims the table to a given count, clear empties it, and dumpDb
 * writes every row as comma-separated text to a file in the SD card directory. close releases both
 * the cached insert statement and the open helper. Most SQLite errors are logged and turned into
 * empty lists, zero counts or false, not thrown.
 */
package lk.dialog.wifi.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Util.Log;

/**
 * <br>Title: RecentConnection</br>
 * <br>Description: CRUD on the recent connection storage DB</br>
 */
public class RecentConnectionHelper
{
    private static final String TAG = "OM.RecentConnectionHelper";

    private static final String DB_FILENAME = "recent_connections.db";
    private static final String TABLE_NAME = "recent_connections";
    private static final String IMPORT_EXPORT_FILE = "recent_connections.txt";
    /**
     * Caps how many rows getRecentConnections returns; it also sets that vector's initial
     * capacity.
     */
    private static final int MAX_ITEMS = 20;

    //
    // Database Interface
    //
    private static final int DATABASE_VERSION = 1;

    /**
     * Column order matters: getRecentConnections and dumpDb read cursor values by index, with 0 as
     * ssid and 3 as systime.
     */
    private static final String[] mColumns =
    {
        "ssid",
        "timestamp",
        "dirId",
        "systime"
    };

    //
    // Singleton design pattern
    //
    private static RecentConnectionHelper mInstance = null;
    
    /**
     * Creates the instance lazily on the first call and keeps that call's context; the context
     * passed on later calls is ignored. Synchronizing the method stops two threads that arrive
     * together from each building an instance.
     */
    public static synchronized RecentConnectionHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new RecentConnectionHelper(context);
        }
        
        return mInstance;
    }

    //
    // Instance attributes
    //
    private OpenHelper mOpenHelper;
    
    /**
     * Compiled on the first insert and reused for every later one; close() releases it.
     */
    private SQLiteStatement mInsert;

    /**
     * Constructor
     * 
     * @exclude
     */
    private RecentConnectionHelper(Context context)
    {
        mOpenHelper = new OpenHelper(context, DB_FILENAME, null, DATABASE_VERSION);
    }

    public Vector<RecentConnectionRecord> getRecentConnections() 
    {
        Vector<RecentConnectionRecord> recents = new Vector<RecentConnectionRecord>(MAX_ITEMS);

        int count = 0;
        
        try 
        {
            SQLiteDatabase database = mOpenHelper.getReadableDatabase();

            // The leading true requests DISTINCT over all four columns. Because systime is in
            // milliseconds, two rows merge only if they also share the same insert millisecond.
            // Rows come back newest first.
            Cursor cursor = database.query(true, TABLE_NAME, mColumns, null, null, null, null, "systime desc", null);

            if (cursor != null) 
            {
                // Stops once 20 records are collected, so older rows are never read even when the
                // table holds more.
                while (cursor.moveToNext() && count < MAX_ITEMS) 
                {
                    String ssid = cursor.getString(0);
                    String timestamp= cursor.getString(1);
                    String dirId= cursor.getString(2);
                    
                    RecentConnectionRecord rec = new RecentConnectionRecord(ssid, timestamp, dirId);
                    recents.add(rec);
                    count++;
                }
                
                cursor.close();
            }
        } 
        catch (SQLiteException e) 
        {
            Log.e(TAG, e.getMessage());
        }
        
        return recents;
    }

    public void recordRecentConnection(RecentConnectionRecord recent)
    {
        insert(recent);
    }
    
    /**
     * @exclude
     */
    public void delete(String s)
    {
    }

    /**
     * Writes all records to the export file on the SD card.
     * 
     * @return the number of records written
     */
    public int dumpDb()
    {
        int count=0;
        
        try
        {
            // Passing false to FileWriter overwrites any earlier export instead of appending to
            // it.
            PrintWriter pw=new PrintWriter(new FileWriter(lk.dialog.wifi.Util.Constants.SDCARD_DIR + IMPORT_EXPORT_FILE, false));
            
            pw.println ("ssid,timestamp,dirId,systime");
            
            // Sorted oldest first, the reverse of getRecentConnections.
            Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME, mColumns, null, null, null, null, "systime");
            
            while (cursor.moveToNext())
            {
                // Writes the three text columns and then systime as a long, in the same order as
                // the header line.
                pw.println(String.format("%s,%s,%s,%d", cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
                count++;
            }
            
            cursor.close();
            pw.close();
        }
        catch (SQLiteException e) 
        {
            Log.e(TAG, e.getMessage());
        } catch (IOException e)
        {
            // The count returned is the number of rows written before the failure.
            e.printStackTrace();
        }
        
        return count;
    }

    /**
     * Purge the database, if holding more than numRecordsToKeep entries, retaining the newest numRecordsToKeep, 
     * and purging all other records.
     * 
     * @param numRecordsToKeep
     */
    public void purge(int numRecordsToKeep)
    {
        int before = getRecordCount();

        if (before > numRecordsToKeep)
        {
            // Find the oldest systime among the records to keep
            String[] minSystime = new String[] {"systime"};
            // Takes the distinct systime values, newest first, limited to numRecordsToKeep, and
            // the last of these becomes the cutoff. For example, keeping 3 with systimes 50, 40,
            // 40, 30, 20 gives 50, 40, 30, so the cutoff is 30 and only the row at 20 is deleted,
            // leaving 4 rows. With numRecordsToKeep 0 the query returns no rows, so the else
            // branch logs the error. This query sits outside the try, so an exception here reaches
            // the caller.
            Cursor cursor = mOpenHelper.getReadableDatabase().query(true, TABLE_NAME, minSystime, null, null, null, null, "systime desc", Integer.toString(numRecordsToKeep));
            
            if (cursor != null && cursor.moveToLast())
            {
                long sysTime = cursor.getLong(0);
                cursor.close();
                
                // Now delete all systime entries < sysTime
                try
                {
                    // The strict less-than keeps the rows at the cutoff time itself.
                    mOpenHelper.getWritableDatabase().execSQL("delete from " + TABLE_NAME + " where systime < " + Long.toString(sysTime));
                    
                    // Compact
                    mOpenHelper.getWritableDatabase().execSQL("vacuum");
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
                
                int after = getRecordCount();
                Log.i(TAG, String.format("purge: records before/after %d/%d", before, after));
            }
            else
            {
                if (cursor != null)
                    cursor.close();
                Log.e(TAG, "Unable to purge records");
            }
        }
        else
        {
            Log.i(TAG, String.format("%d entries, skipping purge", before));
        }
    }
    
    //
    // Private business
    //
    private boolean insert(RecentConnectionRecord recent)
    {
        boolean res = false;
        
        try
        {
            if (mInsert == null)
            {
                // The four placeholders are bound by position, from 1 to 4, in the order the
                // columns are listed.
                mInsert = mOpenHelper.getWritableDatabase().compileStatement("insert into " + TABLE_NAME + " (ssid, timestamp, dirId, systime ) values (?,?,?,?)");
            }
            
            mInsert.bindString(1, recent.getSsid());
            mInsert.bindString(2, recent.getTimeStamp());
            mInsert.bindString(3, recent.getDirId());
            // systime is the moment of insertion, not the record's own timestamp string, and it
            // alone decides the order and what purge removes.
            mInsert.bindLong(4, System.currentTimeMillis());
    
            // executeInsert returns the new row id, or -1 when the insert fails.
            res = (-1 != mInsert.executeInsert());
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return res;
    }

    public void clear()
    {
        try
        {
            // An empty table skips both the delete and the vacuum.
            int count = getRecordCount();
            
            if (count > 0)
            {
                mOpenHelper.getWritableDatabase().execSQL("delete from " + TABLE_NAME);
                
                // Compact the db
                mOpenHelper.getWritableDatabase().execSQL("vacuum");
            }
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    public void close()
    {
        if (mInsert != null)
        {
            mInsert.close();
        }
        
        if (mOpenHelper != null)
        {
            mOpenHelper.close();
        }
    }

    public int getRecordCount()
    {
        int count = 0;
        
        try
        {
            // count(*) with no selection yields one row holding the total number of rows.
            Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME, new String[] {"count(*)"}, null, null, null, null, null);
            
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    count = cursor.getInt(0);
                }
            
                cursor.close();
            }
        }
        catch (SQLiteException e) 
        {
            Log.e(TAG, e.getMessage());
            count = 0;
        }
        
        return count;
    }
    
    /**
     * SQLiteOpenHelper
     */
    private static class OpenHelper extends SQLiteOpenHelper
    {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // The autoincrement id is never read by this class. Under SQLite's type affinity
            // rules, the declared type long gives systime numeric affinity.
            db.execSQL("create table  " + 
                TABLE_NAME + " (id integer primary key autoincrement," +
                " ssid text," + 
                " timestamp text," + 
                " dirId text," + 
                " systime long)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // On any version upgrade the table is dropped and rebuilt, which discards every stored
            // record.
            db.execSQL("drop table " + 
                TABLE_NAME);
                
            onCreate(db);
        }
    }

}

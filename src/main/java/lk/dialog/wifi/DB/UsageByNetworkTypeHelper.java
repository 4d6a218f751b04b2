package lk.dialog.wifi.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import lk.dialog.wifi.Usage.ByNetworkType;
import lk.dialog.wifi.Usage.DataUsage;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Usage.TrafficCounter;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;

/**
 * Data usage database helper class. This helper records traffic counters
 * {@link ByNetworkType} per date and network type (wifi or mobile data).
 */
public class UsageByNetworkTypeHelper {

	private static final String TAG = "OM.UsageByNetworkTypeHelper";
	private static final String DATABASE_FILE = "usage_by_network_type.db";
    /**
     * Changing this version runs onUpgrade, which drops the table and every stored record.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String IMPORT_EXPORT_FILE = "usage_by_network.txt";

	/**
	 * Dates are stored as text, and every range below compares them as strings. The ts column
	 * holds a timestamp for live rows, "IMPORTED" for imported rows, or "CONSOLIDATED" for
	 * rolled-up rows.
	 */
	public final static String createStatement = 
		"create table usage_by_network_type (id integer primary key autoincrement, " +
		" date text, " +
		" type text, " +
        " bytes_tx integer, " +
        " bytes_rx integer, " +
		" ts text" +
		")";
	
	public final static String dropStatement = 
		"drop table usage_by_network_type";

	public static UsageByNetworkTypeHelper sInstance;
    private final SQLiteOpenHelper mOpenHelper;
    private SQLiteStatement mInsert;
    private final TrafficCounter mIntervalWifiCounter; 
    private final TrafficCounter mIntervalMdsCounter;
	/**
	 * Kept as a field so the next getNetworkUsage call can close it. A cursor that produced a
	 * result stays open until that next call.
	 */
	Cursor mCursor;
    
    
	/**
	 * SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public UsageByNetworkTypeHelper(Context context) {
        mOpenHelper = new OpenHelper(context, DATABASE_FILE, null, DATABASE_VERSION);
        
        // interval counters for wifi and mobile data
        mIntervalWifiCounter = new TrafficCounter(TrafficCounter.TYPE_WIFI, "media");
        mIntervalMdsCounter  = new TrafficCounter(TrafficCounter.TYPE_MDS,  "media");
    }
    
	
	/**
	 * Get the only instance of this helper.
	 * @param context
	 * @return
	 */
    public static synchronized UsageByNetworkTypeHelper getInstance(Context context) {
    	// Only the first caller's context is used; later contexts are ignored.
    	if (sInstance == null) {
    		sInstance = new UsageByNetworkTypeHelper(context);
    	}
        return sInstance;
    }
    

    /**
     * Close the insert statement. 
     */
	public void close() {
        if (mInsert != null) {
            mInsert.close();
        }
	}

	
	/**
	 * Delete all records
	 */
	public void delete() {
		try {
	        // VACUUM cannot run inside an open transaction, so this fails if called during
	        // importDb or consolidate. The error is only logged.
	        mOpenHelper.getWritableDatabase().execSQL("delete from usage_by_network_type");
	        // truncate file
	        mOpenHelper.getWritableDatabase().execSQL("vacuum");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	
	/**
	 * Delete all records older than the number of days supplied.
	 * @param days
	 */
	public void purge(int days) {
    	// The two counts only feed the log line below.
    	int before = getRecordCount();
		String date = DateHelper.getDateString(days);
		delete(date);
    	int after = getRecordCount();
    	Log.i(TAG, String.format("purge: records before/after %d/%d", 
    			before, after));
	}
	
	
	/**
	 * Delete the traffic data before the date provided.
	 * @param date
	 */
	public void delete(String date) {
        try {
        	// Strict less-than, so records on the given date itself are kept.
        	String sql = String.format(
        		"delete from usage_by_network_type where date < '%s'",
        		date);
            mOpenHelper.getWritableDatabase().execSQL(sql);
	        // truncate file
	        mOpenHelper.getWritableDatabase().execSQL("vacuum");
        }
        catch (Exception e) {
        	Log.e(TAG, e.getMessage());
        }
	}
	
	
	/**
	 * Get the usage counters for a range of dates, both dates included.
	 * 
	 * @param startDate
	 * @param endDate
	 * @param type
	 * @return
	 */
	public ByNetworkType getNetworkUsage(String startDate, String endDate, String type) {
		String where;
		// Otherwise both bounds are inclusive: the range from day 2 to day 4 covers days 2, 3 and
		// 4.
		if (startDate.equals(endDate)) {
			where = String.format("date='%s' and type='%s'", startDate, type);
		}
		else {
			where = String.format("date>='%s' and date<='%s' and type='%s'", 
					startDate, endDate, type);
		}
		return getNetworkUsage(where, type);
	}
	
	
	/**
	 * Get the usage counters for a range of dates. The startDate is
	 * excluded, the endDate is included.
	 * 
	 * @param startDate
	 * @param endDate
	 * @param type
	 * @return
	 */
	public ByNetworkType getNetworkUsageIncludeEndOnly(String startDate, String endDate, String type) { 
		// Half-open (start, end]. Adjacent ranges that share a boundary date count that date once.
		String where = String.format("date>'%s' and date<='%s' and type='%s'", 
				startDate, endDate, type);
		return getNetworkUsage(where, type);
	}
	
	
	/**
	 * Get the usage counters for a range of dates. The startDate is
	 * included, the endDate is excluded.
	 * 
	 * @param startDate
	 * @param endDate
	 * @param type
	 * @return
	 */
	public ByNetworkType getNetworkUsageIncludeStartOnly(String startDate, String endDate, String type) {
		// Half-open [start, end), the mirror of getNetworkUsageIncludeEndOnly.
		String where = String.format("date>='%s' and date<'%s' and type='%s'", 
				startDate, endDate, type);
		return getNetworkUsage(where, type);
	}
	
	
	/**
	 * Sum up the transmitted and received bytes of the records matching
	 * the where clause.
	 * 
	 * @param where
	 * @param type the WiFi/NetworkType identifier
	 * @return
	 */
	synchronized public ByNetworkType getNetworkUsage(String where, String type) {
		try {
			final String columns[] = new String[] {
				"sum(bytes_tx)", "sum(bytes_rx)"
			};
			
    		Log.d(TAG, "getNetworkUsage: "+ where);
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			// An aggregate without GROUP BY always yields exactly one row, even when nothing
			// matches. A non-null result therefore does not mean records exist.
			mCursor = mOpenHelper.getReadableDatabase().query(true, "usage_by_network_type", 
					columns, where, null, null, null, null, null);
			if (mCursor != null) {
				if (mCursor.moveToNext()) {
					return new ByNetworkType("usage", type, 
						mCursor.getLong(0),
						mCursor.getLong(1));
				}
				mCursor.close();
			}
		}
		catch (SQLiteException se) {
			if (mCursor != null) {
				mCursor.close();
			}
			Log.e(TAG, se.getMessage());
		}
		// Null only after an SQLiteException or when no row comes back.
		return null;
	}
	

	
	/**
	 * Returns 0 on error, which looks the same as an empty table.
	 */
	public int getRecordCount() {
    	int count = 0;
		try {
	        Cursor cursor = mOpenHelper.getReadableDatabase().query("usage_by_network_type",
	        		new String[] {"count(*)"}, null, null, null, null, null);
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		// get count from first record, will be the only record
	        		count = cursor.getInt(0);
	        	}
	        	cursor.close();
	        }
		}
		catch (SQLiteException se) {
			Log.e(TAG, se.getMessage());
			count = 0;
		}
		return count;
    }
    
    
    /**
     * Import data from import file.
     * @return total records imported
     */
    public int importDb() {
    	int totalRecords = 0;
    	String line = "";
    	
    	BufferedReader br = null;
    	// All lines go into one transaction. Any exception other than NumberFormatException ends
    	// it unmarked, so nothing from the file is kept and 0 is returned.
    	beginTransaction();
		try {
			br = new BufferedReader(new FileReader(Constants.SDCARD_DIR+IMPORT_EXPORT_FILE));
			String elements[] = new String[4];
			while ((line = br.readLine()) != null) {
				// StringTokenizer merges consecutive commas. "d,t,,5" gives three tokens, and the
				// line is skipped.
				StringTokenizer st = new StringTokenizer(line, ",\n");
				int i = 0;
				// Only the first four fields are read. The ts written by dumpDb is replaced with
				// "IMPORTED".
				while (st.hasMoreTokens() && i < elements.length) {
					elements[i++] = st.nextToken();
				}
				// The dumpDb header reaches this point, but parseLong("bytes_tx") throws and the
				// line is skipped. The blank line after the header yields no tokens.
				if (i == elements.length) {
					try {
						if (insert(elements[0], elements[1], 
								Long.parseLong(elements[2].trim()), 
								Long.parseLong(elements[3].trim()),
								"IMPORTED")) {
							totalRecords++;
						}
					} catch (NumberFormatException nfe) {
					}
				}
			}
			setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
			totalRecords = 0;
		}
		finally {
			try { if (br != null) br.close(); } catch (IOException e) { }
		}
		endTransaction();
		
    	return totalRecords;
	}
    
    
    /**
     * Dump the database to the export file. The export directory must
     * exist on the sdcard.
     * @return total records exported
     */
    public int dumpDb() {
    	int totalRecords = 0;
		try {
			// false overwrites any earlier export.
			PrintWriter pw = new PrintWriter(new FileWriter(Constants.SDCARD_DIR+IMPORT_EXPORT_FILE, false));
			// The embedded "\n" adds a blank line after the header; importDb skips it.
			pw.println("date,type,bytes_tx,bytes_rx,ts\n");
			final String columns[] = new String[] {
				"date", "type", "bytes_tx", "bytes_rx", "ts"
			};
			final String where = null;
			final String sortBy = "date";
	        Cursor cursor = mOpenHelper.getReadableDatabase().query("usage_by_network_type", 
	        	columns, where, null, null, null, sortBy);
	        while (cursor.moveToNext()) {
			   	pw.println(String.format("%s,%s,%d,%d,%s", 
	        		cursor.getString(0),
	        		cursor.getString(1),
	        		cursor.getLong(2),
	        		cursor.getLong(3),
	        		cursor.getString(4)
	        	));
	        	totalRecords++;
	        }
	        cursor.close();
			pw.close();
		}
		catch (SQLiteException se) {
			Log.e(TAG, se.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalRecords;
    }
 
    
    /**
     * A null date discards the interval counts without recording them.
     */
    public void handleTimeBoundary(String date) {
    	synchronized (this) {
			if (date != null) {
				// write out counts that were previous measured
				insert(date, TrafficCounter.TYPE_WIFI, mIntervalWifiCounter); 
				insert(date, TrafficCounter.TYPE_MDS,  mIntervalMdsCounter);
			}
			
			// reset counts
			mIntervalWifiCounter.reset(); 
			mIntervalMdsCounter.reset();
		}
    }
    
    
    /**
     * A null argument leaves that network's counter unchanged.
     */
    public void updateCounters(DataUsage wifiUsage, DataUsage mdsUsage) {
    	synchronized (this) {
			if (wifiUsage != null) {
				mIntervalWifiCounter.updateCounters(wifiUsage);
				Log.v(TAG, String.format("updateCounters: mIntervalWifiCounter tx=%d rx=%d", 
						mIntervalWifiCounter.getBytesTx(),
						mIntervalWifiCounter.getBytesRx()
				));	
			}
			if (mdsUsage != null) {
				mIntervalMdsCounter.updateCounters(mdsUsage);
				Log.v(TAG, String.format("updateCounters: mIntervalMdsCounter tx=%d rx=%d", 
						mIntervalMdsCounter.getBytesTx(),
						mIntervalMdsCounter.getBytesRx()
				));	
			}
		}
    }
    
    
    public void resetWifiCounters() {
    	mIntervalWifiCounter.resetCounters(mIntervalWifiCounter.getNetworkName());
    }
    
    public void resetMdsCounters() {
    	mIntervalMdsCounter.resetCounters(mIntervalMdsCounter.getNetworkName());
    }
    
    
    public void setLastWifiCounters(DataUsage wifiUsage) {
    	mIntervalWifiCounter.setLastCounters(wifiUsage);
    }
    
    
    public void setLastMdsCounters(DataUsage mdsUsage) {    	
    	mIntervalMdsCounter.setLastCounters(mdsUsage);
    }
    
    
    /**
     * Use to improve performance when performing important batches of updates.
     * Any code that performs a batch update must call endTransaction in a
     * finally block.
     */
	public void beginTransaction() {
        mOpenHelper.getWritableDatabase().beginTransaction();
	}
	
	
	/**
	 * Set a successful transaction. 
	 */
	public void setTransactionSuccessful() {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
	}
	
	
	/**
	 * Ends a transaction. The updates are committed only if the
	 * transaction was marked successful.
	 */
	public void endTransaction() {
        mOpenHelper.getWritableDatabase().endTransaction();
	}
	
	
	/**
	 * Insert data usage data into database. Zero counters are skipped.
	 * 
	 * @param date 
	 * @param type
	 * @param usage
	 */
    private boolean insert(String date, String type, DataUsage usage) {    	
    	boolean res = false;
		// Skipped rows return false, the same result as a failed insert.
		if (usage.getBytesTx() > 0 || usage.getBytesRx() > 0) {
			res = insert(date, type, usage.getBytesTx(), usage.getBytesRx(), DateHelper.getCurrentTimeString());
		}
		else {
			Log.v(TAG, "insert: counters are zero, skipping db insert");
		}
    	return res;
    }
    
    
	/**
	 * Insert a row into the usage database directly.
	 */
	private boolean insert(String date, String type, long bytesTx, long bytesRx, String ts) {
		
		boolean res = true;
        try {
            // Compiled once and reused. Each call rebinds all five parameters.
            if (mInsert == null) {
                mInsert = mOpenHelper.getWritableDatabase().compileStatement(
        			"insert into usage_by_network_type" + 
            		" (date, type, bytes_tx, bytes_rx, ts)" + 
            		" values (?,?,?,?,?)");
            }
            mInsert.bindString(1, date);
            mInsert.bindString(2, type);
            mInsert.bindLong(3, bytesTx);
            mInsert.bindLong(4, bytesRx);
            mInsert.bindString(5, ts);
            // executeInsert returns -1 when the row was not inserted.
            res = (mInsert.executeInsert() != -1);
            Log.v(TAG, String.format("RECORDED: %s tx=%d rx=%d", type, bytesTx, bytesRx));
    		if (!res) {
    			Log.e(TAG, "DB INSERT FAILED");
    		}
        } catch (SQLiteException e) {
        	Log.e(TAG, e.getMessage());
            res = false;
        }
        return res;
	}

	
    /**
     * Roll up records before "today" and consolidate duplicates. 
     * 
     * @param today date as reference; older records are consolidated
     * @return the number of consolidated records inserted
     */
	public synchronized int consolidate(String today) {
		
		Log.i(TAG, String.format("consolidate: %s %d", today, getRecordCount()));
		
		int count = 0;
		 
		beginTransaction();
		
        try {
        	// Use group by to sum up duplicates. The "ts" field marks records
        	// that are already consolidated
        	final String columns[] = new String[] {
        		"date", "type", "sum(bytes_tx)", "sum(bytes_rx)"
        	};
    		// Excluding CONSOLIDATED rows lets consolidate run repeatedly. If day D holds
    		// CONSOLIDATED 100 and a later row of 20, a second CONSOLIDATED row of 20 is added,
    		// and sums for D stay 120.
    		String where = String.format("date<'%s' and ts<>'%s'", today, "CONSOLIDATED");
    		final String groupBy = "date, type";
            Cursor cursor = mOpenHelper.getReadableDatabase().query(true, "usage_by_network_type", 
            		columns, where, null, groupBy, null, null, null);
            if (cursor != null) {
            	while (cursor.moveToNext()) {
            		// insert into db
                	insert(cursor.getString(0),
                		cursor.getString(1), 
						cursor.getLong(2),
						cursor.getLong(3),
						"CONSOLIDATED");
					// Counts rows attempted; the insert result is not checked.
					count++;
				}
				cursor.close();
				
				// delete roll-up records
				int ndeletes = mOpenHelper.getWritableDatabase().delete("usage_by_network_type", where, null);
				// Marked only after the delete. An exception before this rolls back the inserts
				// and the delete together.
				setTransactionSuccessful();
				Log.i(TAG, String.format("consolidate: %d records consolidated to %d records", 
						ndeletes, count));
			}
		}
		catch (SQLiteException se) {
			Log.e(TAG, se.getMessage());
		}
		endTransaction();
		return count;
	}
	    
    
	
	private static class OpenHelper extends SQLiteOpenHelper {
		
    	public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
    	
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createStatement);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// An upgrade discards all recorded usage.
    		db.execSQL(dropStatement);
    		onCreate(db);
        }
    }
}

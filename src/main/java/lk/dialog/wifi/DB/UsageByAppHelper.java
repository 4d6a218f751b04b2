/*
 * Tracks cumulative per-app network byte counters in memory and stores each period's traffic as
 * rows in the SQLite table usage_by_app, with queries, purging, consolidation and a CSV
 * import/export file in Constants.SDCARD_DIR. updateCounters keeps the latest counters in
 * mUsageMap. handleTimeBoundary first writes the previous period's deltas (current minus baseline)
 * through recordUsage and the private insert methods, then loads a new baseline into mStartMap.
 * Both maps are read and changed only inside synchronized(this) blocks. recordUsage reads
 * mStartMap, which handleTimeBoundary creates, so a boundary must be handled before usage can be
 * recorded.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import lk.dialog.wifi.Usage.ByApp;
import lk.dialog.wifi.Usage.DateHelper;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.Log;

public class UsageByAppHelper{

	/**
	 * date is compared as text in range queries and deletes. ts holds the insert time, or the
	 * marker CONSOLIDATED for rows that consolidate wrote.
	 */
	public static final String createStatement = "create table usage_by_app ("
		+"id integer primary key autoincrement, "
		+" date text, "
		+" app text, "
		+" package text, "
		+" pid integer, "
		+" bytes_tx integer, "
		+" bytes_rx integer, "
		+" ts text)";

	public static final String dropStatement = "drop table usage_by_app";
	
	/**
	 * Raising this version runs onUpgrade, which drops the table and every stored row with it.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_FILE = "usage_by_app.db";
	private static final String IMPORT_EXPORT_FILE = "usage_by_app.txt";

	private static final String TAG = "OM.UsageByAppHelper";

	private SQLiteOpenHelper mOpenHelper;
	private SQLiteStatement mInsert;
	/**
	 * Set only by getInstance. Objects built with the public constructor are separate from this
	 * instance.
	 */
	public static UsageByAppHelper sInstance;
	
	/**
	 * Keyed by ByApp.getKey(). The values are copies that updateCounters owns and overwrites in
	 * place.
	 */
	private HashMap<String, ByApp> mUsageMap = new HashMap<String, ByApp>();	// current usage per app
	/**
	 * Null until the first handleTimeBoundary call. Until then updateCounters adds no baselines.
	 */
	private HashMap<String, ByApp> mStartMap;		// usage when the last time period started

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
			db.execSQL(dropStatement);
			onCreate(db);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. The context is used
	 * only by the call that creates it.
	 */
	public static synchronized UsageByAppHelper getInstance(Context context) {
		if ( sInstance == null ) {
			sInstance = new UsageByAppHelper(context);
		}
		return sInstance;
	}


	private UsageByAppHelper(Context context) {
		mOpenHelper = new OpenHelper(context, DATABASE_FILE, null, DATABASE_VERSION);
	}

	public UsageByAppHelper(SQLiteOpenHelper openHelper) {
		mOpenHelper = openHelper;
	}

	public ArrayList<ByApp> getAppUsage(String start, String end) {
		// Rows are grouped by app only, so SQLite takes date, package and pid from one row of each
		// group. The total column is selected but only its expression is used, for ordering.
		final String[] columns = {"date", "app", "package", "pid", "sum(bytes_tx)", "sum(bytes_rx)", "sum(bytes_tx+bytes_rx)"};
		ArrayList<ByApp> result = new ArrayList<ByApp>();

		try {
			// The bounds are inclusive and compared as text, so the text order of the date strings
			// decides which rows match.
			String where = "date>=? and date<=?";
			Log.d(TAG, String.format("getAppUsage: date>='%s' and date<='%s'", start, end));
			Cursor c = mOpenHelper.getReadableDatabase().query(true, "usage_by_app", columns, where,
					new String[] {String.valueOf(start), String.valueOf(end)}, "app", null, "sum(bytes_tx+bytes_rx) desc", null);

			if ( c != null ) {
				while ( c.moveToNext() ) {
					result.add(new ByApp(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5)));
				}
				c.close();
			}
		} catch ( SQLiteException e ) {
			// On a query error the rows already read are returned, or an empty list.
			Log.e(TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * For example, a baseline tx of 1000 and a current tx of 1500 commit 500 bytes under date
	 * before the baseline is replaced.
	 */
	public void handleTimeBoundary(String date, ArrayList<ByApp> startUsage) {
		// record start usage for a new time period
		synchronized(this) {
		
		// commit any usage for the previous time period
		if ( mStartMap != null && date != null) {
			// Skipped on the first call, when no baseline exists yet, or when date is null.
			recordUsage(date);
		}
		
		// now set a new start point
		Log.v(TAG, "=== handleTimeBoundary ===");
		mStartMap  = new HashMap<String, ByApp>();
		for ( ByApp b : startUsage ) {
			mStartMap.put(b.getKey(), b);
			Log.v(TAG, "new start: " + b);
		}

		// remove map entries which are no longer being tracked
		
		ByApp b = null;
		if ( mUsageMap.values() != null ) {
			Iterator<ByApp> itr = mUsageMap.values().iterator();
			while ( itr.hasNext() ) {
				b = itr.next();
				// An app missing from the new baseline is dropped from the usage map. Otherwise it
				// would stay there with no baseline and never be recorded.
				if ( !mStartMap.containsKey(b.getKey())) {
					Log.v(TAG, "purging: " + b.toString());
					itr.remove();
				}
			}
		}
		}
	}


	/**
	 * Writes one delta row per tracked app that has a baseline, all under the given date. It
	 * returns true whenever no exception is thrown, even if no rows were written.
	 */
	public boolean recordUsage(String date) {
		boolean result = false;
		ByApp startUsage;
		Log.v(TAG, "== recordUsage ==");
	
		synchronized(this) {
		if ( mUsageMap.values() != null ) {
			for ( ByApp b : mUsageMap.values() ) {
				startUsage = mStartMap.get(b.getKey());
				if ( startUsage != null ) {
					insert(date, b, startUsage);
				}
			}
		}
		result = true;
		}
		return result;
	}

	public boolean updateCounters(ArrayList<ByApp> currentUsage) {
		boolean result = false;
		ByApp mapUsage;		// mapped value for current usage entry

		synchronized(this) {

		for ( ByApp b : currentUsage ) {
			mapUsage = mUsageMap.get(b.getKey());

			// An app first seen mid-period takes its current counters as its baseline, so only
			// traffic from now on counts toward this period.
			if(mStartMap != null && mStartMap.get(b.getKey()) == null) {
				mStartMap.put(b.getKey(), new ByApp(b));
				Log.v(TAG, "recordUsage (new start): " + b.toString());
			}

			// create a new HashMap entry for a new app
			if ( mapUsage == null ) {
				mUsageMap.put(b.getKey(), new ByApp(b));
				Log.v(TAG, "recordUsage (new): " + b.toString());
			}
			// or store the current counter for an existing app
			else {
				// Only the counters are refreshed. Name, package and pid stay as they were when
				// the app was first seen.
				mapUsage.setBytesTx(b.getBytesTx());
				mapUsage.setBytesRx(b.getBytesRx());
				Log.v(TAG, "recordUsage (existing): " + mapUsage.toString());
			}
		}
		result = true;
		}
		return result;
	}

	public void delete() {
		try {
			mOpenHelper.getWritableDatabase().execSQL("delete from usage_by_app");
			// vacuum rebuilds the database file so that the space freed by the delete is
			// reclaimed.
			mOpenHelper.getWritableDatabase().execSQL("vacuum");
		}
		catch( Exception e ) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void purge(int daysToKeep) {
		int before = getRecordCount();
		// Rows dated strictly before the string returned here are removed. The date itself is
		// kept.
		String purgeDate = DateHelper.getDateString(daysToKeep);
		delete(purgeDate);
		int after = getRecordCount();
		Log.i(TAG, String.format("purge: records before/after %d/%d", before, after));
	}
	
	public void delete(String date) {
		try {
			mOpenHelper.getWritableDatabase().execSQL("delete from usage_by_app where date < ?", new Object[] {String.valueOf(date)});
			mOpenHelper.getWritableDatabase().execSQL("vacuum");
		}
		catch( Exception e ) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Each line needs at least seven comma-separated fields, and any beyond seven are ignored. The
	 * header line that dumpDb writes fails the number parse and is skipped, and blank lines have
	 * no tokens and are skipped too.
	 */
	public int importDb() {
		int tokens, records = 0;
		BufferedReader br = null;
		StringTokenizer st;
		String line;
		String[] entry = new String[7];

		beginTransaction();
		try {
			br = new BufferedReader(new FileReader(Constants.SDCARD_DIR + IMPORT_EXPORT_FILE));
			
			while( (line = br.readLine()) != null ) {
				st = new StringTokenizer(line, ",\n");
				for ( tokens=0 ; st.hasMoreTokens() && tokens<entry.length; tokens++ ) {
					entry[tokens] = st.nextToken();
				}
				if ( tokens == entry.length) {
					try {
					insert(entry[0], entry[1], entry[2], Long.parseLong(entry[3]), Long.parseLong(entry[4]), Long.parseLong(entry[5]), entry[6]);
					// Counts every line that parsed, whether or not insert wrote a row.
					// Zero-traffic lines and failed inserts are counted as well.
					records++;
					}
					catch(NumberFormatException e) {
						// ignore
					}
				}
			}
			// The commit happens only if the whole file was read. An I/O error leaves every
			// imported row uncommitted, and 0 is returned.
			setTransactionSuccessful();
		}
		catch( Exception e ) {
			Log.e(TAG, e.getMessage());
			records = 0;
		}
		finally {
			try { if ( br != null ) br.close(); } catch( IOException e ) { }
		}

		// Runs on every path. Without the successful mark, every row inserted here is rolled back.
		endTransaction();
		return records;
	}


	/**
	 * Overwrites the file and writes rows in date order. The header string ends with its own
	 * newline and println adds another, so a blank second line follows it.
	 */
	public int dumpDb() {
		int records = 0;
		final String date = "date";
		final String app = "app";
		final String pkg = "package";
		final String pid = "pid";
		final String tx = "bytes_tx";
		final String rx = "bytes_rx";
		final String ts = "ts";

		try {
			PrintWriter pw = new PrintWriter(new FileWriter(Constants.SDCARD_DIR + IMPORT_EXPORT_FILE, false));
			pw.println(String.format("%s,%s,%s,%s,%s,%s,%s\n", date, app, pkg, pid, tx, rx, ts));

			String[] columns = new String[] {date, app, pkg, pid, tx, rx, ts};
			Cursor c = mOpenHelper.getReadableDatabase().query("usage_by_app", columns, null, null, null, null, date);
			while ( c.moveToNext() ) {
				pw.println(String.format("%s,%s,%s,%d,%d,%d,%s", c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4), c.getLong(5), c.getString(6)));
				records++;
			}
			c.close();
			pw.close();
		}
		catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			// On an I/O error the count of rows written so far is returned.
			e.printStackTrace();
		}

		return records;
	}

	/**
	 * These three wrappers act on the same writable database and must be used as begin, optionally
	 * mark successful, then end.
	 */
	public void beginTransaction() {
		mOpenHelper.getWritableDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		mOpenHelper.getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		mOpenHelper.getWritableDatabase().endTransaction();
	}

	private boolean insert(String date, ByApp usage, ByApp startUsage) {
		boolean result = false;
		
		// A negative delta means a current counter is below its baseline. That row is dropped, and
		// false is returned.
		long bytesTx = usage.getBytesTx() - startUsage.getBytesTx();
		long bytesRx = usage.getBytesRx() - startUsage.getBytesRx();
		
		if ( bytesTx < 0 || bytesRx < 0 ) {
			Log.w(TAG, String.format("ignoring negative values lastTx=%d lastRx%d startTx=%d startRx=%d",
						usage.getBytesTx(), usage.getBytesRx(), startUsage.getBytesTx(), startUsage.getBytesRx()));
		}
		else {
			result = insert(date, usage.getAppName(), usage.getPackageName(), usage.getPid(), bytesTx, bytesRx, DateHelper.getCurrentTimeString());
		}
		return result;
	}


	private boolean insert(String date, String app, String packageName, long pid, long tx, long rx, String timestamp) {
		// a row with no traffic is skipped but still counts as success
		boolean result = true;

		try {
			// Compiled once and reused. Each call rebinds all seven parameters, so no value from
			// an earlier row carries over.
			if (mInsert == null) {
				mInsert = mOpenHelper.getWritableDatabase().compileStatement("insert into usage_by_app (date, app, package, pid, bytes_tx, bytes_rx, ts) values (?,?,?,?,?,?,?)");
			}
			mInsert.bindString(1, date);
			mInsert.bindString(2, app);
			mInsert.bindString(3, packageName);
			mInsert.bindLong(4, pid);
			mInsert.bindLong(5, tx);
			mInsert.bindLong(6, rx);
			mInsert.bindString(7, timestamp);

			if ( tx != 0 || rx != 0 ) {
				// executeInsert returns -1 when the row could not be inserted.
				result = (mInsert.executeInsert() != -1);
				Log.v(TAG, String.format("RECORDED: %s:%d %s tx=%d rx=%d", app, pid, date, tx, rx));
				if ( !result ) {
					Log.e(TAG, "DB INSERT FAILED");
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Releases only the compiled insert statement. The database helper stays open, and mInsert
	 * keeps its reference.
	 */
	public void close() {
		if (mInsert != null) {
			mInsert.close();
		}
	}

	public int getRecordCount() {
		final String[] COLUMNS = {"count(*)"};
		int count = 0;

		try {
			Cursor c = mOpenHelper.getReadableDatabase().query("usage_by_app", COLUMNS, null, null, null, null, null);
			if ( c != null ) {
				if ( c.moveToFirst() ) {
					count = c.getInt(0);
				}
				c.close();
			}
		}
		catch ( SQLiteException e ) {
			Log.e(TAG, e.getMessage());
			// Query errors report zero rows.
			count = 0;
		}
		return count;
	}


	/**
	 * Replaces every row dated before date that is not yet consolidated with one row per date, app
	 * and package holding the summed traffic. For example, tx values of 10, 20 and 30 for one app
	 * on one day become a single row with tx 60. The result counts groups, including zero-traffic
	 * groups that insert skips.
	 */
	public synchronized int consolidate(String date) {
		Log.i(TAG, String.format("consolidate: %s %d", date, getRecordCount()));
		final String[] columns = {"date", "app", "package", "pid", "sum(bytes_tx)", "sum(bytes_rx)"};
		int result = 0;

		beginTransaction();
		try {

			// The marker is written into the SQL as a literal. The same where clause also guides
			// the delete, so the rows just inserted with this marker survive it.
			String where = String.format("date<? and ts<>'%s'", "CONSOLIDATED");
			String[] whereArgs = new String[] {String.valueOf(date)};
			Cursor c = mOpenHelper.getReadableDatabase().query(true, "usage_by_app", columns, where, whereArgs, "date, app, package", null, null, null);
			
			if ( c != null ) {
				while ( c.moveToNext() ) {
					insert(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4), c.getLong(5), "CONSOLIDATED");
					result++;
				}
				c.close();
			}
			// Runs after the inserts, inside the same transaction. If an error occurs, the sums
			// and the deletion are rolled back together.
			int count = mOpenHelper.getWritableDatabase().delete("usage_by_app", where, whereArgs);
			setTransactionSuccessful();
			Log.i(TAG, String.format("consolidate: %d records consolidated to %d records", count, result));
		} catch ( SQLiteException e ) {
			Log.e(TAG, e.getMessage());
		}
		endTransaction();
		return result;
	}

}

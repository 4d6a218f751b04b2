/*
 * Keeps the access-point network directory in two SQLite files, wifi_a.db and wifi_b.db, chosen
 * through a UserPref flag. The query instance reads one file while the update instance writes the
 * other. loadWifiRecords clears the update file and hands it to the directory parser for each
 * directory XML of the profile update. swapInstances then closes both instances and flips the
 * flag, so the next getInstance reads the freshly loaded file. select turns matching rows into
 * IpassNwRecord objects, ordered by priority and de-duplicated by authentication details.
 */
package lk.dialog.wifi.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.DirectoryXml;
import lk.dialog.wifi.Data.IpassDirectoryParser;
import lk.dialog.wifi.Data.IpassDirectoryRecord;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Data.IpassNwRecordList;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Util.Log;

public class WifiNetworkHelper{
	private static final String TAG = "OM.WifiNetworkHelper";
	/**
	 * Column order here fixes the cursor indexes 0 to 7 that select reads, so a reordering must be
	 * matched there.
	 */
	private String[] mColumns = { "ssid", "prefix", "suffix", "auth_method", "security_mode", "security_key", "priority", "dir_id" };
	static private WifiNetworkHelper mInstance = null;
	static private WifiNetworkHelper mUpdateInstance = null;
	private OpenHelper mOpenHelper;

	/**
	 * Shared by both instances and overwritten by every getInstance or getUpdateInstance call;
	 * select and loadWifiRecords read it.
	 */
	private static Context mContext;

	private SQLiteStatement mInsert;
	private static final int DATABASE_VERSION = 2;
	private static final String WIFI_A = "wifi_a.db";
	private static final String WIFI_B = "wifi_b.db";

	/**
	 * Get the query instance of the access point network object.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized WifiNetworkHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WifiNetworkHelper(context, false);
		}
		// The context is stored even when the cached instance is reused, so the last caller's
		// context is the one used afterwards.
		mContext = context;
		return mInstance;
	}

	/**
	 * Get the update instance of the access point network object for loading
	 * records.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized WifiNetworkHelper getUpdateInstance(Context context) {
		if (mUpdateInstance == null) {
			mUpdateInstance = new WifiNetworkHelper(context, true);
		}
		mContext = context;
		return mUpdateInstance;
	}

	/**
	 * Force insert to use the other database. Closes the existing instances.
	 * 
	 * @param context
	 */
	public static synchronized void swapInstances(Context context) {
		if (mInstance != null) {
			mInstance.close();
		}
		if (mUpdateInstance != null) {
			mUpdateInstance.close();
		}
		// Nulling the references makes the next getInstance and getUpdateInstance build new
		// helpers, which pick their files from the toggled flag.
		mInstance = null;
		mUpdateInstance = null;

		// toggle flag
		UserPref.getInstance(context).setUsingWifiA(!UserPref.getInstance(context).isUsingWifiA());
		// Example: with the flag true, queries use wifi_a.db and updates use wifi_b.db; after the
		// swap the flag is false, so queries read wifi_b.db and the next load writes into
		// wifi_a.db.
		Log.d(TAG, "swapInstances: isUsingWifiA=" + UserPref.getInstance(context).isUsingWifiA());
	}

	private WifiNetworkHelper(Context context, boolean writable) {
		String queryDbFilename;
		String updateDbFilename;
		if (UserPref.getInstance(context).isUsingWifiA()) {
			queryDbFilename = WIFI_A;
			updateDbFilename = WIFI_B;
		} else {
			queryDbFilename = WIFI_B;
			updateDbFilename = WIFI_A;
		}
		Log.d(TAG, String.format("query=%s update=%s", queryDbFilename, updateDbFilename));
		// save the xml file in the update file specified.
		String dbFilename = writable ? updateDbFilename : queryDbFilename;
		mOpenHelper = new OpenHelper(context, dbFilename, null, DATABASE_VERSION);
	}

	/**
	 * The three transaction methods let a caller batch many inserts; endTransaction commits only
	 * if setTransactionSuccessful was called first.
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

	public boolean insert(int priority, String ssid, String prefix, String suffix, String authMethod,
			String securityMode, String securityKey, String dirID) {
		boolean res = true;
		try {
			// The insert statement is compiled once and reused, with its parameters rebound on
			// each call.
			if (mInsert == null) {

				mInsert = mOpenHelper
						.getWritableDatabase()
						.compileStatement(
								"insert into wifi_network "
										+ "(priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id) "
										+ "values (?, ?,?,?,?,?,?,?)");
			}
			// Each null string is bound as an empty string, because SQLiteStatement.bindString
			// rejects null.
			mInsert.bindLong(1, priority);
			mInsert.bindString(2, nullToEmpty(ssid));
			mInsert.bindString(3, nullToEmpty(prefix));
			mInsert.bindString(4, nullToEmpty(suffix));
			mInsert.bindString(5, nullToEmpty(authMethod));
			mInsert.bindString(6, nullToEmpty(securityMode));
			mInsert.bindString(7, nullToEmpty(securityKey));
			mInsert.bindString(8, nullToEmpty(dirID));
			mInsert.executeInsert();
		} catch (SQLiteException se) {
			Log.e(TAG, se.getMessage());
			res = false;
		}
		// The result is false only when a SQLiteException was caught.
		return res;

	}

	/**
	 * Delete all records
	 */
	public void delete() {
		try {
			// Any failure, including a failed vacuum, is only logged, so callers cannot tell if
			// the table was cleared.
			mOpenHelper.getWritableDatabase().execSQL("delete from wifi_network");
			// re-mmap file
			mOpenHelper.getWritableDatabase().execSQL("vacuum");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private String nullToEmpty(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * Select records with matching ssid and security mode. Returns null if no
	 * records available.
	 * 
	 * @param ssid
	 * @param secMode
	 * @return
	 */
	public IpassNwRecordList select(String ssid, String secMode) {
		// With no directories configured in Config, no lookup is made and the caller gets null,
		// the same as for no match.
		if (Config.getInstance(mContext).getDirectoryList().size() == 0) {
			Log.d(TAG, "Direcory list is empty!!");
			return null;
		}
		IpassNwRecordList recList = null;
		try {
			// sqlEscapeString quotes the value and doubles inner quotes, so an SSID such as O'Net
			// becomes 'O''Net' in the where clause.
			String escSSID = DatabaseUtils.sqlEscapeString(ssid);
			String escSECMode = DatabaseUtils.sqlEscapeString(secMode);
			String where = String.format("ssid= %s and security_mode=%s", escSSID, escSECMode);
			HashSet<String> uniqueRecords = new HashSet<String>();
			final String groupBy = null;
			final String having = null;
			final String orderBy = "priority";
			// select records for given SSID and security mode
			Cursor cursor = mOpenHelper.getReadableDatabase().query(true, "wifi_network", mColumns, where, null,
					groupBy, having, orderBy, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					IpassNwRecord nr = new IpassNwRecord();

					nr.setSsid(cursor.getString(0));
					nr.setPrefix(cursor.getString(1));
					nr.setSuffix(cursor.getString(2));
					nr.setAuthMethod(cursor.getString(3));
					nr.setSecurityMode(cursor.getString(4));
					nr.setSecurityKey(cursor.getString(5));
					nr.setPriority(cursor.getInt(6));
					nr.setDirectoryId(cursor.getString(7));
					nr.setSource(IpassNwRecord.Source.DIRECTORY);

					// Auth format and directory record come from the current Config for the row's
					// directory id; rows whose directory is unknown there are dropped.
					String authFormat = Config.getInstance(mContext).getAuthFormat(nr.getDirectoryId());

					IpassDirectoryRecord drec = Config.getInstance(mContext).getDirectoryRecord(nr.getDirectoryId());
					if (drec != null) {
						// Rows that share auth info, auth format and the usid flag count as one;
						// because rows arrive by priority, only the lowest priority value of each
						// group is kept.
						String key = nr.getAuthInfo() + authFormat + drec.isUsidEnabled();
						if (!uniqueRecords.contains(key)) {
							Log.d(TAG, ssid + " " + key);
							Log.d(TAG, String.format("selection: %s >> %s", where, nr.toString()));
							if (recList == null) {
								recList = new IpassNwRecordList();
							}
							recList.add(nr);
							uniqueRecords.add(key);
						}
					}

				}
				cursor.close();
			}
			// recList stays null unless at least one row passes the filters, so callers must check
			// for null rather than an empty list.
			if (recList == null) {
				Log.d(TAG, String.format("selection: %s returned no records", where));
			}
		} catch (SQLiteException se) {
			Log.e(TAG, se.getMessage());
		}
		return recList;
	}

	public void close() {
		if (mInsert != null) {
			mInsert.close();
		}

		// After close the helper is not reopened by this class; swapInstances discards closed
		// instances so new ones are created.
		if (mOpenHelper != null) mOpenHelper.close();

	}

	private static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("create table wifi_network (id integer primary key autoincrement, "
				+ " priority integer, " + " ssid text, " + " prefix text, " + " suffix text, " + " auth_method text, "
				+ " security_mode text, " + " security_key text, " + " dir_id text" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
			// Upgrading drops the table with all its rows and recreates it empty, so the data must
			// be loaded again.
			db.execSQL("drop table wifi_network");
			onCreate(db);
		}
	}

	public int getRecordCount() {
		int count = 0;
		// swapInstances holds the same lock, so it cannot close the database during the query.
		synchronized (WifiNetworkHelper.class) {
			try {
				Cursor cursor = mOpenHelper.getReadableDatabase().query("wifi_network", new String[] { "count(*)" },
						null, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// get count from first record, will be the only record
						count = cursor.getInt(0);
					}
					cursor.close();
				}
			} catch (SQLiteException se) {
				Log.e(TAG, se.getMessage());
				count = 0;
			}
		}
		return count;
	}

	/**
	 * Print out to the logcat whether the databases (wifi_a.db and wifi_b.db)
	 * exist for the application.
	 */
	public static void logDbFileState(Context context) {
		try {
			// The paths assume the default databases directory under /data/data for this package;
			// only existence is logged.
			String databaseNameA = "/data/data/" + context.getPackageName() + "/databases/" + WIFI_A;
			String databaseNameB = "/data/data/" + context.getPackageName() + "/databases/" + WIFI_B;
			File dbFileA = new File(databaseNameA);
			File dbFileB = new File(databaseNameB);
			Log.d(TAG,
					String.format("existance: wifi_a.db=%s wifi_b.db=%s", dbFileA.exists(), dbFileB.exists()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public static boolean loadWifiRecords(Context context) {
		boolean recordsLoaded = true;
		// read and parse the directory xml files of the profile update.
		String dirfile = "";
		try {

			// The update Config describes the downloaded profile, not the one currently in use.
			Config config = Config.getUpdateInstance(context);
			if (config.isValid()) {
				// This call also sets mContext, which the parser and the directory path below rely
				// on, so it must come before them.
				WifiNetworkHelper wh = WifiNetworkHelper.getUpdateInstance(context);
				// The update file is cleared first, so a load that fails part way leaves only the
				// directories parsed before the failure.
				wh.delete();
				IpassDirectoryParser idp = new IpassDirectoryParser(mContext, wh);
				// parse each authentication file
				for (DirectoryXml dirXml : config.getDirectoryXmlList()) {
					// this is the file that has per directory authentication
					// methods
					dirfile = mContext.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + dirXml.getFileName();
					InputStream is = new FileInputStream(dirfile);
					idp.setDirectoryID(dirXml.getId());
					idp.readXML(is);
					is.close();
					Log.d(TAG, String.format("directory %s loaded", dirfile));
				}
			} else {
				Log.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				recordsLoaded = false;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, String.format("XML file not found %s %s", dirfile, e.getMessage()));
			// A missing directory file stops the loop, so later directories are not loaded and
			// false is returned.
			recordsLoaded = false;

		} catch (Exception e) {
			Log.e(TAG, String.format("error reading directory XML %s %s", dirfile, e.getMessage()));
			recordsLoaded = false;
		}
		return recordsLoaded;
	}

}

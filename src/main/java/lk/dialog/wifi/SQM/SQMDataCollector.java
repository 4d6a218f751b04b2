/*
 * Singleton that writes SQM records under the app-private SQM directory and reads them back. Each
 * write goes to the file the record names, appending or overwriting as the record's appendFile
 * says. It is then also appended to a size-capped ".txt" debug copy. ReadFromDisk returns the
 * whole file, or "" on any failure. getInstance replaces the static context on every call, and all
 * paths are resolved against the latest one.
 */
package lk.dialog.wifi.SQM;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import lk.dialog.wifi.SQM.SQMRecord.SQM_ERR_CODE;
import lk.dialog.wifi.Util.Log;

//	SQM Data Collection is a singleton class that records the SQM
//  attributes to the disk
public class SQMDataCollector
{
	static SQMDataCollector mSqmDataCollectorInstance = null;
	static Object mSqmDataCollectorLock = new Object();
	private static Context mContext;
	private static final String TAG = "OM.SQMDataCollector";

	/**
	 * A failure to create the directory is only logged; later writes then fail inside WriteToDisk
	 * and return ERR_FAIL.
	 */
	private SQMDataCollector(Context context)
	{
		File dir = context.getDir(SQMConnectionRecord.SQMDIR, 0);

		try
		{
			if (!dir.exists())
			{
				if (!dir.mkdirs())
				{
					Log.e(TAG, "unable to create SQM directory");
				}
			}
		}
		catch (Exception e)
		{
			String msg = String.format("unable to create SQM direcotry %s", e.getMessage());
			Log.e(TAG, msg);
		}
	}
	
	
	/**
	 * Synchronized so concurrent first calls build only one instance; the context is still
	 * replaced on every call, including calls that return the existing instance.
	 */
	public static synchronized SQMDataCollector getInstance(Context context)
	{
		mContext = context;
		if (mSqmDataCollectorInstance == null)
		{
			mSqmDataCollectorInstance = new SQMDataCollector(context);
		}

		return mSqmDataCollectorInstance;
	}

	public SQM_ERR_CODE WriteSQMRecord(SQMRecord sqmRecord, String formattedRecord)
	{
		return WriteToDisk(sqmRecord, formattedRecord);
	}
	
	/**
	 * Formats the record with the shared context: a null record gives
	 * ERR_FAIL_INVALID_INPUT_PARAMS, and a null string or any exception during formatting or
	 * writing gives ERR_FAIL.
	 */
	public SQM_ERR_CODE WriteSQMRecord(SQMRecord sqmRecord)
	{
		SQM_ERR_CODE status = SQM_ERR_CODE.ERR_SUCCESS;

		if (sqmRecord == null)
		{
			status = SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
		}
		else
		{
			try
			{
				String formattedRecord = sqmRecord.getFormattedRecord(mContext);

				if (formattedRecord == null)
					status = SQM_ERR_CODE.ERR_FAIL;
				else
				{
					status = WriteToDisk(sqmRecord,formattedRecord);
					Log.d(TAG, formattedRecord);
				}

			}
			catch (Exception e)
			{
				status = SQM_ERR_CODE.ERR_FAIL;
			}
		}
		return status;
	}

	/**
	 * Reads in 1024-char chunks until read returns -1 at end of file. A missing file throws, is
	 * logged, and yields "", which never equals a formatted client record, so the caller treats it
	 * as changed.
	 */
	public String ReadFromDisk(SQMRecord sqmRecord)
	{
		try
		{
			StringBuffer sbuffer = new StringBuffer(1024);
			char[] buf = new char[1024];

	        BufferedReader reader = new BufferedReader(new FileReader(sqmRecord.getFileName(mContext)));
	        int size;
			try
			{
				while ( (size = reader.read(buf)) > 0)
				{
					sbuffer.append(buf, 0, size);
				}
			}
			finally
			{
				reader.close();
			}
	        return sbuffer.toString();
		}
		catch (Exception ex)
		{
			String msg = String.format("SQM Data Collector: Exception in ReadFromDisk %s", ex.getMessage());
			Log.e(TAG, msg);
		}

		return "";
	}
	
	/**
	 * appendFile chooses append or overwrite. The debug copy is written only after the main file
	 * closes. An exception in either write is logged; ERR_FAIL is returned unless the record
	 * file was written and closed.
	 */
	private SQM_ERR_CODE WriteToDisk(SQMRecord sqmRecord, String formattedRecord)
	{
		SQM_ERR_CODE status = SQM_ERR_CODE.ERR_FAIL;

		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(sqmRecord.getFileName(mContext), sqmRecord.appendFile()));
			try
			{
				writer.write(formattedRecord);
			}
			finally
			{
				writer.close();
			}
			status = SQM_ERR_CODE.ERR_SUCCESS;

			// also append the record to a debug log
			writeDebugLog(formattedRecord,sqmRecord.getFileName(mContext)+".txt");			
		}
		catch (Exception ex)
		{
			String msg = String.format("SQM Data Collector: Exception in WriteToDisk %s", ex.getMessage());
			Log.e(TAG, msg);
		}
		
		return status;
	}
	
	/**
	 * Deletion happens only before a write, so the file can pass 50000 bytes by one record. For
	 * example, 49,900 bytes plus a 300-byte record gives 50,200, and the next call deletes it and
	 * starts a new file. A missing file has length 0 and is simply created.
	 */
	private void writeDebugLog(String record,String filename) throws IOException
	{
		File file = new File(filename);
		//max size for this 50KB
		if (file.length() > 50000L)
		{
			file.delete();
		}
		BufferedWriter writer = new BufferedWriter(new FileWriter(filename, true));
		try
		{
			writer.write(record);
		}
		finally
		{
			writer.close();
		}
		
	}	
}

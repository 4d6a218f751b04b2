/*
 * Handles the profile zip bundled as a raw resource: createProfileZip copies it into the
 * app-private download directory as Open_Mobile_Profile.zip, and extractProfileZip unzips that
 * file into Profile_update through ZipUtil. extractProfileZip acts only when the copied file
 * exists, so the copy has to happen first. isNonEmptyProfilePresent checks the raw resource itself
 * for at least one byte without writing anything. Each helper returns true only when its step
 * succeeded and logs the reason otherwise.
 */
package lk.dialog.wifi.Update;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;
import lk.dialog.wifi.Util.ZipUtil;

public class ProvisionUtil
{
    private static String TAG = "OM.ProvisionUtil";

    /**
     * Extracts the downloaded profile zip when present
     * @param context App Context
     * @return success/fail
     */
    public static boolean extractProfileZip(Context context)
    {
        boolean res = false;

        // GET FILE NAME OF THE PROFILE ZIP FILE
        String fileName = "";
        File downloadedZipCompatible = new File(context.getDir("download", Context.MODE_PRIVATE),
                "Open_Mobile_Profile.zip");

        // fileName stays empty unless the copied zip exists, and the empty name is what selects
        // the not-found branch.
        if (downloadedZipCompatible.exists())
        {
            fileName = "Open_Mobile_Profile.zip";
        }

        // EXTRACT PROFILE ZIP
        if (StringUtil.isNullOrEmpty(fileName))
        {
            Log.d(TAG, "profile zip not found");
        }
        else
        {
            Log.i(TAG, String.format("extracting file %s", fileName));

            if (!ZipUtil.extractZipFile(context,
                    "download",
                    "Open_Mobile_Profile.zip",
                    "Profile_update"))
            {
                Log.d(TAG, String.format("failed to extract %s", fileName));
            }
            else
            {
                res = true;
            }
        }

        return res;
    }


    public static boolean isNonEmptyProfilePresent(Context context)
    {
        boolean res = false;

        if (context == null )
        {
            Log.e(TAG, "Application context is null");
            return res;
        }

        Resources resources = context.getResources();
        try (InputStream inStream = resources.openRawResource(R.raw.open_mobile_profile))
        {

            if (inStream != null)
            {
                byte[] buffer = new byte[4096];
                // A single read is enough: it returns -1 for an empty resource and a positive
                // count once any byte exists, so only the first block is read.
                res = (inStream.read(buffer) > 0) ;

                if (res == true )
                    Log.i(TAG, "profile found");
                else Log.i(TAG, "profile NOT found");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "isNonEmptyProfilePresent " + e.getMessage());
        }
     
        return res;
    }

    public static boolean createProfileZip(Context context)
    {
        boolean res = false;
        Resources resources = context.getResources();
        FileOutputStream fos = null;
        InputStream inStream = null;

        try
        {

            File downloadDir = context.getDir("download", Context.MODE_PRIVATE);

            // getDir creates the directory when missing, so this only catches a failed creation.
            if (!downloadDir.exists())
            {
                Log.e(TAG, "FAILED to create directory " + downloadDir.getAbsolutePath());
                return res;
            }

            inStream = resources.openRawResource(R.raw.open_mobile_profile);
            int fileSize = 0;

            if (inStream != null)
            {
                byte[] buffer = new byte[4096];
                int count;

                while ((count = inStream.read(buffer)) > 0)
                {
                    // The output file is opened on the first non-empty chunk, so an empty resource
                    // creates no file and leaves any earlier copy untouched.
                    if ( fos == null )
                    	fos = new FileOutputStream(downloadDir + "/Open_Mobile_Profile.zip");

                    fileSize += count;
                    fos.write(buffer, 0 , count);
                } 

                if ( fos != null) 
                	fos.close();

                // Success means at least one byte was copied; with the 4096-byte buffer a
                // 10000-byte resource takes three reads of 4096, 4096 and 1808.
                res = (fileSize > 0);

                if (res == true)
                    Log.i(TAG, "extracted bundled profile");
                else  Log.i(TAG, "bundle profile not found");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "createProfileZip " + e.getMessage());
        }
        finally
        {
            // Closes both streams on every path, including the early return and a failure
            // mid-copy; closing the output again after the close above has no effect.
            try
            {
                if (inStream != null)
                    inStream.close();
                if (fos != null)
                    fos.close();
            }
            catch (Exception e)
            {
                // the result stands
            }
        }

        return res;
    }
}

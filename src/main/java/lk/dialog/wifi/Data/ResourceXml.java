/*
 * Describes one downloadable XML resource by name, URL and compression flag. It fetches the
 * resource to a file named after the URL's last path segment, either under a given directory
 * prefix or inside an app-private directory.
 */
package lk.dialog.wifi.Data;

import android.content.Context;

import java.io.File;

import lk.dialog.wifi.Http.HttpUtil;
import lk.dialog.wifi.Util.Log;

/*
 * ResourceXml - Specifies information for a downloadable resource.  This
 *               is typically a Directory.XML or a Profile.XML.
 */

public class ResourceXml
{
    private final static String    TAG = "OM.ResourceXml";
    
    public static final String     PROFILE = "Profile";
    public static final String     DIRECTORY = "Directory";
    
    private String     mName;
    private String     mUrl;
    private String     mFilename;
    private boolean    mCompressed;
    
    public ResourceXml(String name, boolean compressed, String url)
    {
        mName = name;
        mCompressed=compressed;
        int index = url.lastIndexOf('/');
        if( index >= 0 ) {
           mFilename = url.substring(index+1);
        }
        else {
            mFilename = url;
        }
        
        // Only spaces are escaped, to %20; other characters pass through unchanged.
        mUrl  = url.replace(" ", "%20");
    }
    
    // Download xml file into the given directory
    public boolean download(String destDir) 
    {
        // destDir is joined without a separator, so it must already end with one.
        String filepath = destDir + mFilename;
        boolean res = HttpUtil.HttpGetToFile(mUrl, filepath);
        if (res) {
            Log.i(TAG, "Downloaded " + filepath);
        }
        else {
           Log.e(TAG,  "FAILED TO DOWNLOAD " + filepath);
        }
        
        return res;
     }
    
    // Download xml file to internal memory
    public boolean downloadToInternalMemory(Context context, String dirName) 
    {
    	boolean res = false;    
    	// getDir creates the private directory if needed; if it still does not exist, nothing is
    	// downloaded and false is returned.
    	File directory = new File(context.getDir(dirName, Context.MODE_PRIVATE), "");
    	
    	if(!directory.exists()){
    		Log.e(TAG,  "Failed to create directory");
        }
    	else{
	        String path = directory.getAbsolutePath()+"/"+mFilename;
	        res = HttpUtil.HttpGetToFile(mUrl, path);
	        if (res) {
	            Log.i(TAG, "Downloaded " + path);
	        }
	        else {
	           Log.e(TAG,  "FAILED TO DOWNLOAD " + path);
	        }
    	}
        return res;
     }
    
    public String getUrl() { return mUrl; }
    public String getFilename() { return mFilename; }
    public boolean isCompressed() { return mCompressed; }
    public String getName() { return mName; }
    
}

package lk.dialog.wifi.Util;

import android.os.Environment;

import java.io.File;

/**
 * Searches the sdcard for a file; the name is also tried with SPACE swapped to
 * UNDERSCORE and vice versa
 */
public class SearchUtil {
	
	private static final String	TAG	= "OM.SearchUtil";
	/**
	 * Set to 1 by findFileOnSdCard; every findFile call, nested ones too, then builds the
	 * alternate name.
	 */
	static int iCount = 0; 
	/**
	 * look for a file on the sdcard
	 * @param fileName
	 *     file name 
	 * @param fileExt
	 *     file extension 
	 * @return
	 *     the full path of the file, or null if not found
	 */
	public static String findFileOnSdCard(String fileName, String fileExt)
	{
		String fileLocation = null;
		// Check state of SDCard
		String state = Environment.getExternalStorageState();
		
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// Get SDCard Dir.
			File sdDir = Environment.getExternalStorageDirectory();
			iCount = 1; 
			fileLocation = findFile(sdDir.getAbsolutePath(), fileName, fileExt);
		} else {
			Log.e(TAG, String.format("unexpected sdcard state: %s", state));
		}
		
		return fileLocation;
	}
	
	// look for the named file on the sdcard and return the fully qualified file name if found
	private static String findFile(String dir, String name, String ext)
	{
		File path = new File(dir);
		File[] files = path.listFiles();
		String altName = "";
		if(iCount == 1 ) {
			// A space at index 0 is not counted, so a leading space swaps underscores instead.
			// Example: "my file" also tries "my_file"; "my_file" also tries "my file".
			int spaceIndex = name.indexOf(" ");
			if (spaceIndex > 0)
				altName = name.replace(" ", "_"); 
			else
				altName = name.replace("_", " "); 
		}
		
		// listFiles returns null for unreadable paths; those are skipped.
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					// Only the file name is lowercased, so name and ext must be passed in
					// lowercase to match. The search is depth-first and the first match in listing
					// order wins.
					if (((file.getName().toLowerCase().startsWith(name)) ||
						(file.getName().toLowerCase().startsWith(altName))) && 
						(file.getName().toLowerCase().endsWith(ext))) {
						return file.getAbsolutePath();
					}
				} else if (file.isDirectory()) {
					String result = findFile(file.getAbsolutePath(), name, ext);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}

}

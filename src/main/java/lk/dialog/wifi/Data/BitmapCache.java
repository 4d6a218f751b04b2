/*
 * Caches directory icons as bitmaps in memory, keyed by directory id, behind one lazily created
 * instance. getBitmap looks up the directory record in Config and decodes the icon file from the
 * private Profile directory. It stores the result even when it is null, because there is no record
 * or decoding failed, so a miss is not retried until flush empties the cache.
 */
package lk.dialog.wifi.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

public class BitmapCache {
	private static BitmapCache mInstance = null;
	private HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	
	public static BitmapCache getInstance() {
		if (mInstance == null)
			mInstance = new BitmapCache();
		return mInstance;
	}
	
	private BitmapCache() {
	}
	
	public Bitmap getBitmap(Context context, String dirId) {
		Bitmap icon = null;
		if (mCache.containsKey(dirId)) {
			icon = mCache.get(dirId);
		}
		else {
			Config config = Config.getInstance(context);
			IpassDirectoryRecord dirRecord = config.getDirectoryRecord(dirId);
			if (dirRecord != null) {
				File profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
				String fileName = profileDir + "/" + dirRecord.getIcon();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				icon = BitmapFactory.decodeFile(fileName, options);
			}
			mCache.put(dirId, icon);
		}
		return icon;
	}
	
	public void flush() {
		mCache.clear();
	}
}

/*
 * Stores one object per file in private app storage using Java serialization. setFileName must be
 * called before saveToFile or fileToObject. saveToFile overwrites the file and returns false on an
 * IOException. fileToObject returns null when the file is missing, unreadable or holds an unknown
 * class, which looks the same as a stored null.
 */
package lk.dialog.wifi.Util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStreamUtil {
	private ObjectOutputStream mObjectOutputStream = null;
	private ObjectInputStream  mObjectInputStream = null;
	private Context mCtxt;
	private String mFileName;
	
	public ObjectStreamUtil(Context ctxt) 
	{
		mCtxt = ctxt;
	}
	
	public void setFileName(String fileName) 
	{
		mFileName = fileName; 
	}
	
	public boolean saveToFile(Object object) 
	{
		boolean result = true;
		try {
			// Write the data to a binary file
			mObjectOutputStream = new ObjectOutputStream(mCtxt.openFileOutput(mFileName, Context.MODE_PRIVATE) );
			mObjectOutputStream.writeObject(object);
			mObjectOutputStream.flush();
			mObjectOutputStream.close();
		} catch(IOException ioe) {
			Log.d("Error", "got error: " + ioe.getMessage());
			ioe.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	public Object fileToObject() 
	{
		Object result = null;
		try {
			mObjectInputStream = new ObjectInputStream(mCtxt.openFileInput(mFileName));
			result = mObjectInputStream.readObject(); 
			mObjectInputStream.close();
		} catch(IOException e) {
			result = null;
		} catch (ClassNotFoundException cnfe) {
			result = null;
		}
		return result;
	}
}

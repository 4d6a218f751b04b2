/*
 * Extends File with recursive copy and delete. copyDir creates this folder, walks the source, and
 * for each child makes an iPassFile at the matching path and calls copyDir or copyFile on it.
 * delete empties a folder bottom-up before removing it.
 */
package lk.dialog.wifi.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class iPassFile extends File {	
	
	public iPassFile(String path) {
		super(path);
	}
	/**
	 * Overwrites this file with the bytes of src. The finally closes both streams even when the
	 * copy throws, and the exception still reaches the caller.
	 */
	public boolean copyFile(File src) throws Exception {
		boolean res = false;
		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(this);

			byte[] buf = new byte[4096];
			int count;

			while ((count = is.read(buf)) > 0) {
				os.write(buf, 0, count);
			}
			res = true;
		} finally {
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
		}

		return res;
	}

	/**
	 * Returns true whenever it finishes; failures reach the caller only as exceptions from
	 * copyFile.
	 */
	public boolean copyDir(File srcDir) throws Exception {
		this.mkdirs();
		File[] srcFileList = srcDir.listFiles();

		for (File srcFile: srcFileList) {
			if (srcFile.isDirectory()) {
				iPassFile destDir = new iPassFile(this.getAbsolutePath() + "/" + srcFile.getName());
				destDir.copyDir(srcFile);
			} else {
				iPassFile destFile = new iPassFile(this.getAbsolutePath() + "/" + srcFile.getName());
				destFile.copyFile(srcFile);
			}
		}

		return true;
	}

	/**
	 * The result covers only the delete of this path; results for its children are ignored. A path
	 * that does not exist returns true.
	 */
	public boolean delete()
	{
		boolean res = true;

		if (this.isFile()) {
			res = super.delete();
		} else if (this.isDirectory()) {
			for (File f: this.listFiles()) {
				if (f.isFile()) {
					f.delete();
				} else if (f.isDirectory()) {
					iPassFile dir = new iPassFile(f.getAbsolutePath());

					dir.delete();
				}
			}

			res = super.delete();
		}

		return res;
	}
}

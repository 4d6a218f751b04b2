/*
 * Builds zip archives from files and folder trees, and extracts archives into a folder, rejecting
 * any entry whose resolved path would land outside it. zip opens the output and passes each input
 * path to addFileToZip, which recurses through folders and writes each file not excluded by
 * suffix. Both unzip variants pass each entry name through entryFile, make the parent folders,
 * then copy the bytes with copyInputStream, which closes both streams. extractZipFile finds an
 * archive in one app-private directory and unpacks it into another through the file-based unzip.
 */
package lk.dialog.wifi.Util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static final String TAG = "OM.ZipUtil";

	/**
	 * Only exceptions thrown in this method make it return false; addFileToZip catches its own and
	 * returns false, and that result is not checked here.
	 */
	public static boolean zip(String[] inputDirs, String outputFile, String[] exclude)
	{
		boolean res = true;

		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile));

			for (String dir: inputDirs) {
				File f = new File(dir);

				addFileToZip(f, zos, exclude);
			}

			// Closing writes the archive's central directory, without which the output is not a
			// readable zip.
			zos.close();
		} catch (Exception e) {
			Log.e(TAG, "Error creating zip: " + e.getMessage());
			res = false;
		}

		return res;
	}

	/**
	 * Anything that is neither a file nor a folder, such as a missing path, is skipped and still
	 * gives true.
	 */
	public static boolean addFileToZip(File f, ZipOutputStream zos, String[] exclude)
	{
		boolean res = true;
		int cnt;
		byte[] buffer = new byte[4096];

		try {
			if (f.isFile()) {
				// An excluded file counts as success.
				if (excludeFile(f, exclude)) {
					return res;
				}
				FileInputStream fis = new FileInputStream(f.getAbsolutePath());

				String entryName = f.getAbsolutePath();
				// Dropping the leading "/" turns "/data/a/log.txt" into entry "data/a/log.txt", so
				// the archive keeps the full folder structure.
				entryName = entryName.substring(1, entryName.length());

				zos.putNextEntry(new ZipEntry(entryName));
				while ((cnt = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, cnt);
				}
				fis.close();
				zos.closeEntry();
			} else if (f.isDirectory()) {
				for (String file: f.list()) {
					// Each child's exceptions are caught inside its own call, so one failing file
					// does not stop its siblings.
					addFileToZip(new File(f.getAbsoluteFile() + "/" + file), zos, exclude);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "addFileToZip failed " + e.getMessage());
			res = false;
		}

		return res;
	}

	private static boolean excludeFile(File f, String[] exclude)
	{
		// Suffixes are matched against the lowercased name, so "app.LOG" matches ".log" but not
		// ".LOG"; a null array excludes nothing.
		String lcFileName = f.getName().toLowerCase();

		if (exclude != null) {
			for (String ext: exclude) {
				if (lcFileName.endsWith(ext)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reads entries in order from a stream, so no random access is needed. Any exception gives
	 * false with nothing logged, and entries already written stay on disk.
	 */
	public static boolean unzip(InputStream input, String destDir)
	{
		boolean result = false;
		try {
			ZipInputStream zipIs = new ZipInputStream(input);
			ZipEntry ze;

			while ((ze = zipIs.getNextEntry()) != null) {
				// A folder's entry makes the folder; a file's entry makes its folders first.
				File out = entryFile(destDir, ze.getName());
				if (ze.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Makes the parent folders even when the archive has no folder entry for them.
				out.getParentFile().mkdirs();
				// copyInputStream closes its input: here that closes only the entry, and the
				// stream goes on to the next one.
				copyInputStream(new FilterInputStream(zipIs) {
					public void close() throws IOException {
						zipIs.closeEntry();
					}
				}, new BufferedOutputStream(new FileOutputStream(out)));
			}

			result = true;
		} catch (Exception e) {
		}

		return result;	
	}

	public static boolean unzip(String filename, String destDir)
	{
		boolean result = true;
		// try-with-resources closes the archive on success and on failure.
		try (ZipFile zip = new ZipFile(filename)) {
			Enumeration  < ? extends ZipEntry > e = zip.entries();

			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				// A folder's entry makes the folder; a file's entry makes its folders first.
				File out = entryFile(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();

				copyInputStream(zip.getInputStream(entry), 
						new BufferedOutputStream(new FileOutputStream(out)));
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("unzip failed %s", e.getMessage()));
			result = false;
		}
		return result;
	}

	/**
	 * getCanonicalPath folds "..", "." and symbolic links before the check. With destDir
	 * "/data/w", entry "../x" resolves to "/data/x", which lacks the prefix "/data/w/", so the
	 * IOException aborts the whole unzip.
	 */
	private static File entryFile(String destDir, String entryName) throws IOException
	{
		String basePath = new File(destDir + "/").getCanonicalPath();
		File out = new File(destDir + "/" + entryName);
		String outPath = out.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/wx" from counting as inside
		// "/data/w".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		if (!outPath.equals(basePath) && !outPath.startsWith(prefix)) {
			throw new IOException("zip entry outside target directory: " + entryName);
		}
		return out;
	}

	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		// Loops until read returns -1; a read of zero bytes writes nothing and continues.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		in.close();
		out.close();
	}

	/**
	 * dirName and workDir are names passed to getDir, not paths; profileZip is a file name inside
	 * the dirName directory.
	 */
	public static boolean extractZipFile(Context context, String dirName, String profileZip, String workDir) {
		boolean result = false;

		try {
	    	// getDir with MODE_PRIVATE gives an app-private directory and creates it if absent.
	    	File zipFile = new File(context.getDir(dirName, Context.MODE_PRIVATE), profileZip);    

	    	if (!zipFile.exists()) {
	    		Log.e(TAG, String.format("%s not found", profileZip));
	    	} else {
	    		File destDir = context.getDir(workDir, Context.MODE_PRIVATE);

	    		// getDir has already created the folder, so mkdirs runs only if it has gone
	    		// missing since.
	    		if (destDir.exists() || destDir.mkdirs()) {
	    			if (!ZipUtil.unzip(zipFile.toString(), destDir.toString())) {
	    				Log.e(TAG, String.format("failed to unzip %s to %s", profileZip, workDir));
	    			} else {
	    				Log.d(TAG, "extractZipFile succeeded");
	    				result = true;
	    			}
	    		} else {
	    			Log.e(TAG, String.format("mkdirs failed for %s", workDir));
	    		}
	    	}
		} catch (Exception e) {
			Log.e(TAG, String.format("extractZipFile failed: %s", e.getMessage()));
		}

		return result;
	}
}

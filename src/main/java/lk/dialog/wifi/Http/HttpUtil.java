/*
 * Blocking one-shot GET helpers over HttpURLConnection with 20-second connect and read timeouts:
 * HttpGet returns the body as text and HttpGetToFile copies it into a file.
 */
package lk.dialog.wifi.Http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import lk.dialog.wifi.Util.Log;

public class HttpUtil {
	private static final String TAG = "OM.HttpGet";
	private static final int SOCKET_TIMEOUT = 20 * 1000;			// 20 seconds
	public static String HttpGet(String url) {
		Log.d(TAG, "HttpGet: " + url);
		StringBuilder sb = new StringBuilder();
		HttpURLConnection con = null;
		try {
			URL obj = new URL(url);

			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(SOCKET_TIMEOUT);
			con.setReadTimeout(SOCKET_TIMEOUT);
			con.connect();
			
			// Decoded with the platform default charset. For a 4xx or 5xx status, getInputStream
			// throws, so the method returns null.
			BufferedReader rd = new BufferedReader( new InputStreamReader(con.getInputStream()));
			char[] buffer = new char[4096];
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop.
			while(0 < (bytesRead = rd.read(buffer))) {
			    sb.append(buffer, 0, bytesRead);
			}
			rd.close();
			
			con.disconnect();
		} catch (Exception e) {
			Log.e(TAG, String.format("HttpGet url exception %s", e.getMessage()));
			// Any failure returns null, so callers cannot tell an error apart from other outcomes
			// except through the log.
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}

		return sb.toString();
    }
	// return success status
	public static boolean HttpGetToFile(String url, String path) {
		Log.d(TAG, "HttpGetToFile: " + url + " " + path);
		
		boolean status = true;
		HttpURLConnection con = null;
		FileOutputStream fos = null;
		try {
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(SOCKET_TIMEOUT);
			con.setReadTimeout(SOCKET_TIMEOUT);
			con.connect();
			
			BufferedInputStream in;
			// The file is truncated and written before the body arrives, so a failed download can
			// leave a partial or empty file while returning false.
			fos = new FileOutputStream(path, false);
			in = new BufferedInputStream(con.getInputStream());
			byte[] buffer = new byte[4096];
			int bytesRead;
			// Copies in 4 KB chunks until read returns -1.
			while(0 < (bytesRead = in.read(buffer))) {
				fos.write(buffer, 0, bytesRead);
			}
			fos.close();
			in.close();
			
		} catch (Exception e) {
			// Any exception, including an HTTP error status or a file error, makes the method
			// return false.
			status = false;
			Log.e(TAG, String.format("HttpGet url exception %s", e.getMessage()));
		}
		finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				// the status stands; the file is closed as far as it can be
			}
			if(con != null)
				con.disconnect();
		}
		
		return status;
    }
	
}

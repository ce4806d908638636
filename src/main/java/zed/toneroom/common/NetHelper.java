package zed.toneroom.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Network helpers: the phone's connection state and file downloads.
 */
public class NetHelper {

	private static NetHelper instance = null;

	public static NetHelper getInstance() {
		if (instance == null) {
			instance = new NetHelper();
		}
		return instance;
	}

	protected NetHelper() { }

	/**
	 * True when the phone has a connected network.
	 */
	public boolean isNetworkReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Downloads url into destPath, a full path, or with appStorage a file name in the app's own
	 * storage. The progress moves from 5 towards 90 as the bytes arrive. A failure is logged.
	 */
	public void downloadFile(Context context, String url, String destPath, boolean appStorage, ProgressDialog progressDialog) {
		try {
			URLConnection connection = new URL(url).openConnection();
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = appStorage ? context.openFileOutput(destPath, Context.MODE_PRIVATE) : new FileOutputStream(destPath);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					if (length > 0 && progressDialog != null) {
						progressDialog.setProgress(5 + (int) (85 * total / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			Log.e("NetHelper.downloadFile", "Unable to download " + url + ": " + e);
		}
	}
}

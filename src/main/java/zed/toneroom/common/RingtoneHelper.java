package zed.toneroom.common;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Registers downloaded audio files in the media store as ringtones.
 */
public class RingtoneHelper {

	private static RingtoneHelper instance = null;

	public static RingtoneHelper getInstance() {
		if (instance == null) {
			instance = new RingtoneHelper();
		}
		return instance;
	}

	protected RingtoneHelper() { }

	/**
	 * Registers fullPath (with appStorage, a file name in the app's own storage) as a ringtone
	 * titled fileName, replacing an earlier row for the same file.
	 */
	public void registerRingTone(Context context, String fileName, String fullPath, boolean appStorage, ProgressDialog progressDialog) throws Exception {
		File file = appStorage ? context.getFileStreamPath(fullPath) : new File(fullPath);
		if (!file.isFile()) {
			throw new Exception("Ringtone file not found: " + file);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		context.getContentResolver().insert(contentUri, values);
		if (progressDialog != null) {
			progressDialog.setProgress(95);
		}
	}
}

/*
 * Returns a cache directory: a fixed folder when external storage is mounted, otherwise the app's
 * internal cache. It creates a missing folder and falls back to the internal cache if mkdirs
 * fails.
 */
package tv.dalbenia.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

@Deprecated
public class DirUtil {
	
	public static File getCacheDir(Context context) {
		File cacheDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),"/Android/data/cz.atomsoft.android.tvprogram/cache/");
		} else {
			cacheDir = context.getCacheDir();
		}
		if(!cacheDir.exists()) {
			boolean result = cacheDir.mkdirs();
			if (result == false) {
				cacheDir =  context.getCacheDir();
				cacheDir.mkdirs();
			}

		}
		return cacheDir;
	}

}

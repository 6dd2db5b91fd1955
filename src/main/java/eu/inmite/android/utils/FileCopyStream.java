/*
 * A single static helper. The target's directory must be writable, because the temporary file is
 * created next to the target.
 */
package eu.inmite.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyStream {

	/**
	 * Writes the whole stream to the target file, replacing it only once all data arrived (a temporary
	 * file is renamed), so a broken download leaves the old file in place. The input is not closed.
	 */
	public static void copy(InputStream in, File target) throws IOException {
		File tmp = new File(target.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			IO.close(out);
			// On a read or write failure, the partial temporary file is removed and the original
			// exception is rethrown.
			tmp.delete();
			throw e;
		}
		out.close();
		// A failed rename also discards the temporary file, so no ".tmp" file is left behind.
		if (!tmp.renameTo(target)) {
			tmp.delete();
			throw new IOException("Cannot replace " + target);
		}
	}
}

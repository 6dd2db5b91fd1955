/*
 * Stream-closing helper for finally blocks and error paths, where a second exception would hide
 * the first.
 */
package eu.inmite.android.utils;

import java.io.Closeable;
import java.io.IOException;

public class IO {

	/**
	 * Closes quietly: null is ignored and a failure to close is swallowed.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}

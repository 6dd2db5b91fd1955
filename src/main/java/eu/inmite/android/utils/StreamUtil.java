/*
 * Reads character or byte streams into a String or a byte array, or copies one stream to another,
 * in fixed-size chunks. The String readers decode UTF-8 and close their input, while the byte
 * helpers leave both streams open.
 */
package eu.inmite.android.utils;

import eu.inmite.android.fw.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamUtil {

	/**
	 * The reader overload already closes the wrapped stream; closing it again here also covers the
	 * case where building the reader fails.
	 */
	public static String streamToString(InputStream inputStream) {
		String text = "";
		try {
			InputStreamReader in = new InputStreamReader(inputStream, "UTF-8");
			text = streamToString(in);

		} catch (UnsupportedEncodingException e) {
			text = "";
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text;
	}

	public static String streamToString(InputStreamReader inputStream) {
		if (inputStream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[128];
			try {
				Reader reader = new BufferedReader(inputStream);
				int n;
				// A read error is printed and the text gathered so far is still returned, so a
				// partial result can look complete.
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
			}

			return writer.toString();
		}
		return "";
	}

	public static void copyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				// Read byte from input stream
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;

				// Write byte from output stream
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			// Any failure, including a null stream, is only logged, so the caller cannot tell a
			// partial copy from a full one.
			DebugLog.e("StreamUtil: decodeFile failed - " + ex.getClass() + ": " + ex.getMessage());
		}
	}

	/**
	 * Unlike the other helpers, read errors propagate to the caller.
	 */
	public static byte[] readStreamToByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len;

		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		return byteBuffer.toByteArray();
	}

}

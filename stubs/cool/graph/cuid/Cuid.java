// Stand-in for the copy of a CUID generator the app used (cool.graph.cuid.Cuid, built with a Context, which the
// served cuid-java is not): each createCuid() gives a new collision-resistant id: "c", the time in ms, a counter, a
// fingerprint of this app install and random digits, all in base 36.
package cool.graph.cuid;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Locale;

public class Cuid {

	private static final int BLOCK = 4;
	private static final long BLOCK_RANGE = 36L * 36 * 36 * 36;

	private final String mFingerprint;
	private final SecureRandom mRandom = new SecureRandom();
	private int mCounter;

	public Cuid(Context context) {
		String source = context.getPackageName() + context.getApplicationInfo().dataDir;
		mFingerprint = pad(Long.toString(source.hashCode() & 0xffffffffL, 36), BLOCK);
	}

	public synchronized String createCuid() {
		mCounter = (int) ((mCounter + 1) % BLOCK_RANGE);
		return "c" + Long.toString(System.currentTimeMillis(), 36) + pad(Integer.toString(mCounter, 36), BLOCK)
				+ mFingerprint + randomBlock() + randomBlock();
	}

	private String randomBlock() {
		return pad(Long.toString((long) (mRandom.nextDouble() * BLOCK_RANGE), 36), BLOCK);
	}

	/** The last {@code size} characters of {@code text}, left-padded with zeros. */
	private static String pad(String text, int size) {
		String padded = "000000000" + text.toLowerCase(Locale.US);
		return padded.substring(padded.length() - size);
	}
}

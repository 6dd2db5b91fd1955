/*
 * Mutable cookie value object. The name is checked once in the constructor and the creation time
 * is fixed then. The store relies on equals and hashCode, which ignore the value, the age and the
 * secure flag.
 */
package eu.inmite.android.fw.http.compat;

import java.util.Locale;

/**
 * An HTTP cookie (name, value and the attributes the store matches on). Version 0 cookies are
 * sent as plain name=value.
 */
public class HttpCookie {

	private final String mName;
	private final String mValue;
	private final long mWhenCreated = System.currentTimeMillis();
	private long mMaxAge = -1; // negative: a session cookie that never expires
	private String mPath;
	private String mDomain;
	private boolean mSecure;
	private int mVersion = 0;

	public HttpCookie(String name, String value) {
		// a name is a non-empty HTTP token (no spaces or separators) and does not start with '$'
		if (name == null || name.startsWith("$") || !name.matches("[!#-'*+\\-.0-9A-Z^-z|~]+")) {
			throw new IllegalArgumentException("Illegal cookie name: " + name);
		}
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * @param maxAge seconds from creation; 0 expires the cookie at once, negative means no expiry
	 */
	public void setMaxAge(long maxAge) {
		mMaxAge = maxAge;
	}

	public long getMaxAge() {
		return mMaxAge;
	}

	public boolean hasExpired() {
		// Example: with max age 60, the cookie counts as expired once more than 60 000 ms have
		// passed since construction.
		return mMaxAge == 0 || (mMaxAge > 0 && System.currentTimeMillis() - mWhenCreated > mMaxAge * 1000);
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setDomain(String domain) {
		// Lowercasing here keeps hashCode, which hashes the domain as stored, in step with the
		// case-blind compare in equals.
		mDomain = domain == null ? null : domain.toLowerCase(Locale.US);
	}

	public String getDomain() {
		return mDomain;
	}

	public void setSecure(boolean secure) {
		mSecure = secure;
	}

	public boolean getSecure() {
		return mSecure;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public int getVersion() {
		return mVersion;
	}

	/**
	 * True if the host is the domain itself or lies within it (a leading dot is ignored).
	 */
	public static boolean domainMatches(String domain, String host) {
		if (domain == null || host == null) {
			return false;
		}
		String d = domain.startsWith(".") ? domain.substring(1) : domain;
		return host.equalsIgnoreCase(d) || host.toLowerCase(Locale.US).endsWith("." + d.toLowerCase(Locale.US));
	}

	/**
	 * The form sent in a Cookie request header.
	 */
	@Override
	public String toString() {
		// Example: name "sid" and value "42" give sid=42 for version 0, and sid="42" for any other
		// version.
		return mVersion == 0 ? mName + "=" + mValue : mName + "=\"" + mValue + "\"";
	}

	/**
	 * Equal if name and domain (both ignoring case) and path are equal, so re-adding replaces a cookie.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HttpCookie)) {
			return false;
		}
		HttpCookie other = (HttpCookie) o;
		return mName.equalsIgnoreCase(other.mName)
				&& (mDomain == null ? other.mDomain == null : mDomain.equalsIgnoreCase(other.mDomain))
				&& (mPath == null ? other.mPath == null : mPath.equals(other.mPath));
	}

	@Override
	public int hashCode() {
		// The name is lowercased before hashing, so names that differ only in case, which equals
		// treats as equal, hash the same. The path is case-sensitive in both methods.
		return mName.toLowerCase(Locale.US).hashCode() + (mDomain == null ? 0 : mDomain.hashCode())
				+ (mPath == null ? 0 : mPath.hashCode());
	}
}

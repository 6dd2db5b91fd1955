/*
 * Holds every cookie with the URI it came from in one insertion-ordered map, guarded by the
 * instance lock. get and getCookies also purge cookies they find expired on the way; getURIs does
 * not.
 */
package eu.inmite.android.fw.http.compat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe in-memory cookie store. A cookie goes to every request whose host matches its domain
 * (or, without a domain, the host it was added for) and whose path starts with its path; secure
 * cookies only over https. Expired cookies are dropped.
 */
public class CookieStoreImpl implements CookieStore {

	/** cookie -> the URI it was added for */
	private final Map<HttpCookie, URI> mCookies = new LinkedHashMap<>();

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		// remove first: put() would keep the old (equal) key object
		mCookies.remove(cookie);
		// A cookie that has already expired, such as one with max age 0, only removes the stored
		// equal cookie; this is how a server deletes a cookie.
		if (!cookie.hasExpired()) {
			mCookies.put(cookie, uri);
		}
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> result = new ArrayList<>();
		String host = uri.getHost();
		// An empty or missing request path counts as "/" for the prefix test.
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		boolean https = "https".equalsIgnoreCase(uri.getScheme());
		Iterator<Map.Entry<HttpCookie, URI>> it = mCookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<HttpCookie, URI> entry = it.next();
			HttpCookie c = entry.getKey();
			if (c.hasExpired()) {
				it.remove();
				continue;
			}
			boolean hostOk = c.getDomain() != null ? HttpCookie.domainMatches(c.getDomain(), host)
					: entry.getValue() != null && host != null && host.equalsIgnoreCase(entry.getValue().getHost());
			// The path test is a plain prefix: "/a" matches "/a/b" and also "/ab".
			if (hostOk && (c.getPath() == null || path.startsWith(c.getPath())) && (https || !c.getSecure())) {
				result.add(c);
			}
		}
		// The lists are copies wrapped as unmodifiable, so callers may iterate them while the
		// store changes.
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		List<HttpCookie> result = new ArrayList<>();
		Iterator<HttpCookie> it = mCookies.keySet().iterator();
		while (it.hasNext()) {
			HttpCookie c = it.next();
			if (c.hasExpired()) {
				it.remove();
			} else {
				result.add(c);
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized List<URI> getURIs() {
		List<URI> result = new ArrayList<>();
		for (URI uri : mCookies.values()) {
			// Each URI appears once, even when several cookies came from it. Cookies stored
			// without a URI are left out.
			if (uri != null && !result.contains(uri)) {
				result.add(uri);
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		// The uri argument plays no part: a cookie equal by name, domain and path is removed
		// whatever URI it was added for.
		if (cookie == null) {
			throw new NullPointerException("cookie is null");
		}
		boolean contained = mCookies.containsKey(cookie);
		mCookies.remove(cookie);
		return contained;
	}

	@Override
	public synchronized boolean removeAll() {
		boolean hadCookies = !mCookies.isEmpty();
		mCookies.clear();
		return hadCookies;
	}
}

/*
 * The HTTP stack calls put with each response's headers and get before each request. Both go
 * through the CookieStore, and put converts java.net.HttpCookie values into this package's
 * HttpCookie through toCookie.
 */
package eu.inmite.android.fw.http.compat;

import eu.inmite.android.fw.DebugLog;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * CookieHandler (install it with CookieHandler.setDefault) that keeps the cookies servers set in a
 * {@link CookieStore} and sends the store's matching cookies with every request.
 */
public class CookieManager extends CookieHandler {

	private final CookieStore mStore;

	public CookieManager() {
		this(new CookieStoreImpl(), null);
	}

	/**
	 * @param policy ignored: every cookie is accepted
	 */
	public CookieManager(CookieStore store, CookiePolicy policy) {
		mStore = store;
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		List<String> cookies = new ArrayList<>();
		for (HttpCookie cookie : mStore.get(uri)) {
			cookies.add(cookie.toString());
		}
		// With no matching cookies an empty map is returned, so no Cookie header is added at all.
		if (cookies.isEmpty()) {
			return Collections.emptyMap();
		}
		return Collections.singletonMap("Cookie", cookies);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			String name = header.getKey();
			// Header names are compared ignoring case. The null key that HttpURLConnection uses
			// for the status line is skipped.
			if (name == null || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
				continue;
			}
			for (String value : header.getValue()) {
				try {
					for (java.net.HttpCookie parsed : java.net.HttpCookie.parse(value)) {
						mStore.add(uri, toCookie(parsed, uri));
					}
				} catch (IllegalArgumentException e) {
					// The exception may come from parse or from this package's HttpCookie name
					// check. Either way the rest of that header value is dropped, and cookies
					// already added from it stay.
					DebugLog.w("CookieManager: invalid cookie header ignored: " + value);
				}
			}
		}
	}

	/**
	 * A missing domain becomes the request host, a missing path the request path's directory.
	 */
	private static HttpCookie toCookie(java.net.HttpCookie parsed, URI uri) {
		// Only name, value, max age, secure, domain and path are copied. The version stays 0, so
		// the cookie is always sent as name=value, and its max age counts from now, when this
		// cookie is built.
		HttpCookie cookie = new HttpCookie(parsed.getName(), parsed.getValue());
		cookie.setMaxAge(parsed.getMaxAge());
		cookie.setSecure(parsed.getSecure());
		cookie.setDomain(parsed.getDomain() != null ? parsed.getDomain() : uri.getHost());
		String path = parsed.getPath();
		if (path == null) {
			path = uri.getPath() == null ? "" : uri.getPath();
			// Example: "/shop/cart/view" gives "/shop/cart/". A path with no slash gives "", which
			// then becomes "/".
			path = path.substring(0, path.lastIndexOf('/') + 1);
			if (path.isEmpty()) {
				path = "/";
			}
		}
		cookie.setPath(path);
		return cookie;
	}
}

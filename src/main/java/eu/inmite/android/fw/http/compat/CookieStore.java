package eu.inmite.android.fw.http.compat;

import java.net.URI;
import java.util.List;

/**
 * A CookieStore object represents a storage for cookie. Can store and retrieve
 * cookies.
 */
public interface CookieStore
{

	/**
	 * Adds one HTTP cookie to the store. This is called for every incoming HTTP
	 * response. The decision to add the cookie or not is entirely up to the
	 * object. This is called no matter whether the cookie's already in the
	 * store. Implementations for this interface should call
	 * {@link HttpCookie#hasExpired HttpCookie.hasExpired} to filter out
	 * expired cookies
	 *
	 * @param uri
	 *            the uri this cookie is associated with
	 * @param cookie
	 *            the HttpCookie to be added
	 */
	void add(URI uri, HttpCookie cookie);

	/**
	 * Retrieve the cookies for the given URI. This is called for every outgoing
	 * HTTP request. The implementation should find all the possible cookies
	 * that are associated with the URI
	 * <p>
	 * For more information on URI, see <a href=
	 * "http://www.ietf.org/rfc/rfc2396.txt">http://www.ietf.org/rfc/rfc2396.txt
	 * </a>
	 *
	 *
	 * @param uri
	 *            the URI associated with the cookie to be returned
	 * @return an immutable list of HttpCookie, return empty list if no cookies
	 *         match the given URI
	 */
	List<HttpCookie> get(URI uri);

	/**
	 * Get all the cookies
	 *
	 * @return a immutable list of http cookie, empty if there's none
	 */
	List<HttpCookie> getCookies();

	/**
	 * Get all the URIs
	 *
	 * @return a immutable list of all uris, empty if there's none
	 */
	List<URI> getURIs();

	/**
	 * Remove a cookie from store
	 *
	 * @param uri
	 *            the uri this cookie associated with. if <tt>null</tt>, the
	 *            cookie to be removed is not associated with a URI when added;
	 *            if not <tt>null</tt>, the cookie to be removed is associated
	 *            with a URI
	 * @param cookie
	 *            the cookie to remove
	 * @return true if this store contained the specified cookie, or it's
	 *         associated uri is null, false if there's no match
	 *
	 * @throws NullPointerException
	 *             if cookie is null
	 */
	boolean remove(URI uri, HttpCookie cookie);

	/**
	 * Remove all cookies
	 *
	 * @return true if any cookie were removed
	 */
	boolean removeAll();
}

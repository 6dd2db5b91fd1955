/*
 * Holds an OAuth token reply: access token, refresh token and expires_in.
 */
package tv.dalbenia.android.api.model;

public class OAuthTokenResponse {

    public String access_token;
    public String refresh_token;
    public long expires_in; 

}

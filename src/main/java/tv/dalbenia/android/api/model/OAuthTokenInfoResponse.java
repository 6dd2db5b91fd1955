/*
 * Maps a token info JSON reply whose snake_case field names match its keys, ignoring any other
 * keys.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenInfoResponse {

    public String id;
    public String[] scopes;
    public String user_id;
    public String isp_id;
    public long expires_in;
    public String audience;
    public String platform_id;

}

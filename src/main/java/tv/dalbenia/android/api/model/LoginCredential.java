package tv.dalbenia.android.api.model;

/**
 * Mutable holder for one username and password pair.
 */
public class LoginCredential {
    public String username;
    public String password;
}

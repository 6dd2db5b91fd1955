package tv.dalbenia.android.fragments.pin;

/**
 * Container class for the master password protection settings
 * 
 */
public class PasswordProtector {

    /**
     * Minimal length of the password in characters.
     */
    public static final int MASTER_PASSWORD_MIN_LENGTH = 4;

    /**
     * Maximal length of the password in characters.
     */
    public static final int MASTER_PASSWORD_MAX_LENGTH = 4;
}

package tv.dalbenia.android.core.secureclient;

/**
 * Interface defining all methods expected to be in a SecureClient wrapper.
 *
 */

public interface ISecureClient {

    /**
     * Plays authorized content
     *
     */

    public void play(boolean killPlayback, boolean showErrorsToUser) throws SecureClientException;

    /**
     * Get the version number of the Secureclient
     *
     */

    public int getVersion();


    /**
     * Checking if the phone is rooted or not.
     *
     */

    public boolean isPhoneRooted();

    /* EXCEPTIONS DEFINITION */

    /**
     * Master class for all Exceptions that are thrown by SecureClient wrapper
     *
     */

    public static class SecureClientException extends Exception {
        /**
         * Base of the wrapper's exception tree; callers can catch this one type to handle every
         * subtype below. The cause is kept for the stack trace.
         */
        public SecureClientException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Exception thrown when a certain method is possibly not supported by the Secureclient running on the phone
     *
     */

    public static class PossiblyNotSupportedException extends SecureClientException {
        /**
         * Signals that the installed client may lack the called method, so callers can degrade
         * rather than fail outright.
         */
        public PossiblyNotSupportedException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Exception thrown when a certain communication with the server is formatted wrong
     *
     */

    public static class FormatException extends SecureClientException {
        /**
         * Raised when a server exchange is malformed, as distinct from one that simply failed.
         */
        public FormatException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Exception thrown when a certain communication with the server fails for some reason
     *
     */

    public static class FailureException extends SecureClientException {
        /**
         * Raised when a server exchange fails, as distinct from a reply that is malformed.
         */
        public FailureException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Exception thrown when something goes wrong we can't even guess what it is
     *
     */
    public static class UnknownException extends SecureClientException {
        /**
         * Catch-all for errors that fit no other subtype.
         */
        public UnknownException(String message, Exception e) {
            super(message, e);
        }
    }

}

/*
 * Loads three native libraries in a fixed order when constructed and exposes JNI entry points,
 * chiefly one that returns a native DRM pointer as a long. Construction must succeed before any
 * native method can link. get_DRMPointer wraps the raw native call so that a missing symbol yields
 * 0 instead of an error.
 */
package com.calbevel;

import com.calbevel.dtcpiprm.VersionNumber;
import com.calbevel.utils.Logging;

public class DrmPointerAPI {

    private static final String TAG = DrmPointerAPI.class.getSimpleName();

    public native long getDRMPointer();

    public native String structPointer(int pointer);

    public native String getMsg();

    /**
     * A failure while loading any library is rethrown as a plain Exception holding only the
     * original's toString text, with no cause attached. This covers Errors such as
     * UnsatisfiedLinkError and OutOfMemoryError as well as exceptions.
     */
    public DrmPointerAPI() throws Exception {
        VersionNumber.logVersion();
        String theLib = "iprmCryptoInterface";
        try {
            Logging.v(TAG, "BEFORE loading lib : " + theLib);
        System.loadLibrary(theLib);
            Logging.v(TAG, "DONE loading library NEW:::: " + theLib);

            theLib = "IPRM_AndroidAgent";
            Logging.v(TAG, "BEFORE loading lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG, "DONE loading library NEW:::: " + theLib);

            theLib = "ARRIS_DRMPlugIn";
            Logging.v(TAG, "BEFORE loading lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG, "DONE loading library NEW:::: " + theLib);
        } catch (UnsatisfiedLinkError e) {
            throw new Exception(e.toString());
        } catch (SecurityException e) {
            throw new Exception(e.toString());
        } catch (Exception egen) {
            throw new Exception(egen.toString());
        } catch (OutOfMemoryError e) {
            throw new Exception(e.toString());
        }
    }

    /**
     * Returns 0 when the native symbol cannot be linked, after logging the error, so callers see
     * the same value as a native zero pointer.
     */
    public long get_DRMPointer(){
        long drmPointer = 0;
        try {
            drmPointer = getDRMPointer();
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return drmPointer;
    }

}

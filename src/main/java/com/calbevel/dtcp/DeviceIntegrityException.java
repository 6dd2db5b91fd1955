/*
 * Logs a verbose error message, optionally with detail text, whenever constructed; it extends no
 * exception type, so it cannot be thrown.
 */
package com.calbevel.dtcp;

import com.calbevel.utils.Logging;

public class DeviceIntegrityException {
    private final String TAG = DeviceIntegrityException.class.getSimpleName();

    public DeviceIntegrityException() {
        Logging.v(TAG," ERROR DeviceIntegrityException() ");
    }

    public DeviceIntegrityException(String error) {
        Logging.v(TAG," ERROR DeviceIntegrityException() " + error);
    }
}

package eu.inmite.android.fw;

import android.content.Context;

import eu.inmite.android.fw.interfaces.IGetInstanceInit;

/**
 * "Singleton locator" for application and system services.
 * <p/>
 * Services are looked up by class name through the application context.
 * Only those services, that have custom getInstanceInit() method are initialized here.
 * <p/>
 * TODO: last constructor with scope.
 * <p/>
 * TODO: review complete functionality
 *
 * @see IGetInstanceInit
 */
public class SL {

    /**
     * Static singleton locator method for application and system services<br/>
     * TODO Autocreating class?
     * TODO ApplicationContext service?
     *
     * @param context required context
     * @param tClass names as tClass.toString()
     * @param <T> generic class to return
     * @return service instance
     */
    public static <T> T get(Context context, Class<T> tClass) {
        if (context == null) {
            throw new IllegalArgumentException("Argumernt context must not be null!");
        }

        // The key is tClass.toString(), e.g. "class
        // eu.inmite.android.fw.services.GlobalHandlerService", which App.getSystemService matches
        // exactly; the unchecked cast fails only when the caller assigns the result.
        T service = (T) context.getApplicationContext().getSystemService(tClass.toString());
        // getInstanceInit() runs on every lookup, not only the first, so implementations must
        // tolerate repeated calls.
        if (service instanceof IGetInstanceInit) {
            ((IGetInstanceInit) service).getInstanceInit();
        }

        return service;
    }

}

package tv.dalbenia.android.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	/**
	 * NO_CONNECTION also serves as the offline marker when deciding whether to send online/offline
	 * messages.
	 */
	public enum ConnectionType {
		NO_CONNECTION,
		MOBILE,
		WIFI,
		WIMAX,
		ETHERNET;
	}
	
	/**
	 * The state is static and shared by all callers. It starts as MOBILE, so the first offline
	 * check sends the offline message but no mobile warning.
	 */
	private static ConnectionType lastKnownConnectionType = ConnectionType.MOBILE;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			updateCurrentConnectionType(context);
		}
	}

	/**
	 * Enable or disable receiving connectivity change events
	 * 
	 * @param context Context
	 * @param enabled True - enable, False - disable
	 */
	public static void enable(Context context, boolean enabled) {
		final PackageManager pm = context.getPackageManager();
	    final ComponentName cn = new ComponentName(context, ConnectivityChangeReceiver.class);
	    // DONT_KILL_APP lets the receiver be toggled without stopping the running process.
	    pm.setComponentEnabledSetting(cn, 
	        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	        PackageManager.DONT_KILL_APP);
	    
	    if (enabled) {
	    	// The state is refreshed on enable, because changes missed while the receiver was
	    	// disabled produced no broadcast.
	    	updateCurrentConnectionType(context);
	    }
	}
	
	/**
	 * Get current network connection type.
	 * If connection is available default (global) rules for used HTTP cache will be reset, otherwise only cached HTTP requests will be processed.
	 * Global message notifications will be sent (if needed).
	 * 
	 * @param context	Context
	 * @return Type of currently available connection
	 */
	public static ConnectionType updateCurrentConnectionType(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        // SUSPENDED counts as connected.
        final boolean connected = ((ni != null) && ((ni.getState() == NetworkInfo.State.CONNECTED) || (ni.getState() == NetworkInfo.State.SUSPENDED)));

        if (!connected) {
		 	// While offline, HTTP requests are served only from cache; the global cache rule is
		 	// restored once a connection exists.
		 	SimpleHTTP.setDefaultCacheControlType(SimpleHTTP.CACHE_CONTROL_ONLY_IF_CACHED);
			// Messages go out only on transitions, so repeated broadcasts in the same state stay
			// quiet.
			if (lastKnownConnectionType != ConnectionType.NO_CONNECTION) {
				SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.message_connectivity_offline);
			}
			lastKnownConnectionType = ConnectionType.NO_CONNECTION;
			return lastKnownConnectionType;

        } else {
		 	SimpleHTTP.setDefaultCacheControlType(null);
    		
			if (lastKnownConnectionType == ConnectionType.NO_CONNECTION) {
				SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.message_connectivity_online);
			}

        	// Other network types leave the last type unchanged, and it may still read
        	// NO_CONNECTION even though online was signalled.
        	switch (ni.getType()) {
        		case ConnectivityManager.TYPE_MOBILE:
					// The warning fires only on a switch into mobile from another state, and only
					// if the user setting allows it.
					if ((lastKnownConnectionType == ConnectionType.NO_CONNECTION) || (lastKnownConnectionType != ConnectionType.MOBILE)) {
						// send message only if we didn't already uses mobile connection
						final AppSettingsService settingsService = SL.get(context, AppSettingsService.class);
						if (settingsService.getConnectionChangedWarning()) {
							SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.message_connection_change);
						}
					}
					lastKnownConnectionType = ConnectionType.MOBILE;
    				break;
        		case ConnectivityManager.TYPE_WIFI:
        			lastKnownConnectionType = ConnectionType.WIFI;
    				break;
        		case ConnectivityManager.TYPE_WIMAX:
        			lastKnownConnectionType = ConnectionType.WIMAX;
    				break;
        		case ConnectivityManager.TYPE_ETHERNET:
        			lastKnownConnectionType = ConnectionType.ETHERNET;
    				break;
        	}
			return lastKnownConnectionType;
        }
	}

	/**
	 * Returns true if there should be any connection available, otherwise false.
	 * 
	 * @param context	Context
	 * @return True if connection SHOULD be available, otherwise false
	 */
	public static boolean isConnectionAvailable(Context context) {
		// This has a side effect: it updates the cache rule and may send connectivity messages.
		return (updateCurrentConnectionType(context) != ConnectionType.NO_CONNECTION);
	}
	
}

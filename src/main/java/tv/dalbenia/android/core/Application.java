/*
 * The application object, which hands out the app's services as lazily created singletons through
 * getSystemService, keyed by each service class's toString(). On start it may try to raise the
 * Dalvik minimum heap size by reflection, and it sets the parental lock status in the settings
 * service. reset() drops or clears the services that hold state so the next lookup builds new
 * ones, and the memory callbacks clear the image cache and request garbage collection.
 */
package tv.dalbenia.android.core;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import eu.inmite.android.fw.App;
import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.VersionUtil;

public class Application extends App {
        
    //========================== Singletons =========================

    private AppSettingsService appSettingsService;
    private ChannelInfoService channelInfoService;
    private ConfigService configService;
    private ServerApiService serverApiService;
    private DbService dbService;
    private ImageLoaderService imageLoaderService;

    //========================== Services =========================

    private PlayVideoService mPlayVideoService;
    private SectionsConfigService mSectionsConfigService;

    //===================== Services registration =========================

    @Override
    public void onCreate() {
        super.onCreate();

        // try to increase the heap size when it is small
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Runs on Honeycomb or later, or on releases 2.3.6 and 2.3.7, and only when the heap limit
        // is under 47 MB.
        if ((VersionUtil.hasHoneycomb() || Build.VERSION.RELEASE.equals("2.3.6")
                || Build.VERSION.RELEASE.equals("2.3.7")) && maxMemory < 47 * 1024 * 1024) {
            // Asks for half again the current limit, capped at 48 MB; e.g. 32 MB gives min(48, 48)
            // = 48 MB, and 24 MB gives 36 MB.
            final long desiredMemory = (long) Math.min(maxMemory * 1.5, 48 * 1024 * 1024);
            DebugLog.d(maxMemory + " heap memory found - attempting to increase it to " + desiredMemory);
            try {
                // VMRuntime is reached by reflection, and any failure, such as the class or method
                // not existing on the runtime, is caught and only logged.
                Class vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
                Object vmRuntime = vmRuntimeClass.getMethod("getRuntime").invoke(null);
                vmRuntimeClass.getMethod("setMinimumHeapSize", long.class).invoke(vmRuntime, desiredMemory);
            } catch (Exception ignore) {
                DebugLog.d("Heap memory could not be increased (" + ignore.getMessage() + ")");
            }
        }

        final AppSettingsService mAppSettingsService  = SL.get(this, AppSettingsService.class);
        // Runs on every process start, so the parental lock status is set anew each time the app
        // starts.
        mAppSettingsService.setParentLockStatus(true, false);
    }

    @Override
    public synchronized Object getSystemService(String name) {
        Object service;
        if (AppSettingsService.class.toString().equals(name)) {
            if (appSettingsService == null) {
                appSettingsService = new AppSettingsService(getApplicationContext());
            }
            service = appSettingsService;

        } else if (ConfigService.class.toString().equals(name)) {
            if (configService == null) {
                configService = new ConfigService(getApplicationContext());
            }
            service = configService;

        } else if (ServerApiService.class.toString().equals(name)) {
            if (serverApiService == null) {
                serverApiService = new ServerApiService(getApplicationContext());
            }
            service = serverApiService;

        } else if (DbService.class.toString().equals(name)) {
            // re-create the DB service if its connection has been closed
            if ((dbService != null) && (!dbService.isOpen())) {
                dbService = null;
            }
            if (dbService == null) {
                dbService = new DbService(getApplicationContext());
            }
            service = dbService;

        } else if (ImageLoaderService.class.toString().equals(name)) {
            if (imageLoaderService == null) {
                imageLoaderService = new ImageLoaderService(getApplicationContext());
            }
            service = imageLoaderService;

        } else if (ChannelInfoService.class.toString().equals(name)) {
            if (channelInfoService == null) {
                channelInfoService = new ChannelInfoService(getApplicationContext());
            }
            service = channelInfoService;

        } else if (SectionsConfigService.class.toString().equals(name)) {
            if (mSectionsConfigService == null) {
                mSectionsConfigService = new SectionsConfigService(getApplicationContext());
            }
            service = mSectionsConfigService;

        } else if (PlayVideoService.class.toString().equals(name)) {
            if (mPlayVideoService == null) {
                mPlayVideoService = new PlayVideoService(getApplicationContext());
            }
            service = mPlayVideoService;

        } else {
            service = super.getSystemService(name);
        }
        return service;
    }

    public static String getDeviceID(Context context){
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    /**
     * Resets the application by re-creating and resetting all services that hold application state.
     */
    public synchronized void reset() {
        // Fields set to null are rebuilt on the next getSystemService call. Settings are cleared,
        // the database is closed and deleted, and image work is cancelled and its cache cleared
        // before their references are dropped. The play-video and sections-config services are
        // kept.
        serverApiService = null;
        if (appSettingsService != null) {
            appSettingsService.clearAll();
            appSettingsService = null;
        }
        if (dbService != null) {
            dbService.close();
            dbService.delete();
            dbService = null;
        }
        if (imageLoaderService != null) {
            imageLoaderService.cancelWork();
            imageLoaderService.clearCache();
            imageLoaderService = null;
        }
        configService = null;
        channelInfoService = null;

        System.gc();
        return;
    }

    @Override
    public void onTrimMemory(int level) {
        String levelName = "";
        // Only the three TRIM_MEMORY_RUNNING levels clear the image cache; any other level returns
        // before super.onTrimMemory is called.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                levelName = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                levelName = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                levelName = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            default:
                return; // other levels are ignored
        }
        // Only an image loader that already exists is cleared; no new one is built here.
        if (imageLoaderService != null){
            imageLoaderService.clearCache();
        }
        System.gc();
        DebugLog.wtf("Application.onTrimMemory() - level:" +levelName);
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        DebugLog.wtf( "Application.onLoweMemory()");
        if (imageLoaderService != null){
            imageLoaderService.clearCache();
        }
        System.gc();
        super.onLowMemory();
    }
}

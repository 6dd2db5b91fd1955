/*
 * Application subclass that, at startup, reads version and debug state from the package manager
 * into static fields, configures DebugLog and optionally Flurry, and exposes these through static
 * getters. It also intercepts getSystemService so that names formed as Class.toString() resolve to
 * a lazily created GlobalHandlerService or to the matching platform manager, which is the lookup
 * SL.get relies on. The static getters return meaningful values only after onCreate has run.
 */
package eu.inmite.android.fw;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.io.File;

import tv.dalbenia.android.R;

public class App extends MultiDexApplication {

    private static boolean isAntBuild;
    private static boolean isDebugBuild;

    private static Context context;
    private static int appVersionCode;
    private static String appVersionName;

    private GlobalHandlerService globalHandlerService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so getContext() works from code that has no Context of its own; it is
        // null until onCreate runs.
        context = getApplicationContext();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // True for any positive versionCode, e.g. 12 gives true and 0 gives false.
            isAntBuild = pInfo.versionCode > 0;
            appVersionCode = pInfo.versionCode;
            appVersionName = pInfo.versionName;
            isDebugBuild = (0 != (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version fields keep their defaults: false, 0 and null.
            DebugLog.e(e.getMessage(), e);
        }

        // Runs after the package flags are read, so a "debug" folder on external storage can
        // switch debug mode on for a non-debuggable package; any error reading storage leaves the
        // flag as it was.
        try {
            // enable debugging when debug folder exists
            File f = new File(Environment.getExternalStorageDirectory(), "debug");
            if (f.exists()) {
                isDebugBuild = true;
            }
        } catch (Exception e) {
            // ignored
        }

        // Configured only after both checks so that logging follows the final debug flag.
        DebugLog.setDebugLoggingEnabled(isDebugBuild());
        String logTag = getPackageName();
        if (!TextUtils.isEmpty(logTag)) {
            DebugLog.setDefaultLogTag(logTag);
        }

        DebugLog.i("App started, debug build: " + isDebugBuild() + ", maven/ant: " + isMavenBuild());

        // Flurry and its crash capture are switched on only when the API key string resource is
        // non-empty.
        if (!TextUtils.isEmpty(getString(R.string.application_flurryApiKey))) {
            FlurryHelper.enable(getString(R.string.application_flurryApiKey));
            FlurryAgent.setCaptureUncaughtExceptions(true);
        }
    }

    public static boolean isMavenBuild() {
        return isAntBuild;
    }

    public static int getAppVersionCode() { return appVersionCode; }

    public static String getAppVersionName() { return appVersionName; }

    public static boolean isDebugBuild() {
        return isDebugBuild;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public synchronized Object getSystemService(String name) {
        Object systemService;
        if (GlobalHandlerService.class.toString().equals(name)) {
            if (globalHandlerService == null) {
                globalHandlerService = new GlobalHandlerService(context);
            }
            systemService = globalHandlerService;
        } else if (AlarmManager.class.toString().equals(name)) {
            systemService = super.getSystemService(Context.ALARM_SERVICE);
        } else if (NotificationManager.class.toString().equals(name)) {
            systemService = super.getSystemService(Context.NOTIFICATION_SERVICE);
        } else if (TelephonyManager.class.toString().equals(name)) {
            systemService = super.getSystemService(Context.TELEPHONY_SERVICE);
        } else {
            systemService = super.getSystemService(name);
        }
        return systemService;
    }

    public static boolean isExpired() {
        return false;
    }

    /**
     * Opens this package's listing through the market scheme; NEW_TASK lets callers start it from
     * a non-Activity context such as the application.
     */
    public static Intent getOpenMarketIntent(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Same listing, opened through a web URL.
     */
    public static Intent getOpenPlayIntent(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}

/*
 * Supplies OAuth, API, anonymous-access and AMQP settings read from the app's string and boolean
 * resources. When the migration setting from AppSettingsService is on, most getters first look up
 * a resource named with the migration_ prefix and fall back to the default one if that is missing.
 * getConfigByName resolves resources by name at run time and signals absence by throwing
 * NotFoundException. Each getter swallows that exception and returns either a default resource or
 * null. The migration flag is read in the constructor and again only when initConfig is called.
 */
package tv.dalbenia.android.services;

import android.content.Context;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.exception.NotFoundException;

public class ConfigService implements IService {

    private static final String AMQP_VHOST = "/";

    private static final String AMQP_USER = "oauth";
    private static final String MIGRATION_PREFIX = "migration_";
    private final Context mContext;
    private boolean useMigrationConfig;

    public ConfigService(final Context context) {
        mContext = context;

        initConfig();
    }

    /**
     * Call again after the migration setting changes; the getters use the cached flag, not the
     * current setting.
     */
    public void initConfig() {
        useMigrationConfig = SL.get(mContext, AppSettingsService.class).useMigrationConfig();
    }

    public String getOauthApplicationUris() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_applicationUris", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing application uris so we eat this exception
            }
        }

        // Reached when migration is off or the migration_ resource is missing; this R.string entry
        // is compiled in, so it exists.
        return mContext.getString(R.string.oauth_applicationUris);
    }

    /**
     * Unlike the OAuth getters, the two static API URL getters ignore the migration setting.
     */
    public String getStaticApiUrl() {
        String staticApiUrl = null;

        try {
            // Not required, so a missing resource logs nothing and the method returns null; there
            // is no fallback.
            staticApiUrl = getConfigByName("config_dalbenia_images_url", false);
        } catch (NotFoundException nfe) {
            // We do not care for missing uris so we eat this exception
        }

        return staticApiUrl;
    }

    public String getStaticApiUrlSecured() {
        String staticApiUrlSecured = null;

        try {
            // Required: a missing resource logs an error, yet the method still returns null.
            staticApiUrlSecured = getConfigByName("config_dalbenia_api_url", true);
        } catch (NotFoundException nfe) {
            // We do not care for missing uris so we eat this exception
        }

        return staticApiUrlSecured;
    }

    public String getOAuthUrl() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_url", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return mContext.getString(R.string.oauth_url);
    }

    public String getOAuthClientId() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_clientId", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return mContext.getString(R.string.oauth_clientId);
    }

    public String getOAuthClientSecret() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_clientSecret", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return mContext.getString(R.string.oauth_clientSecret);
    }

    public String getPlatformId() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_platformId", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return mContext.getString(R.string.oauth_platformId);
    }

    public String getIspId() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_ispId", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return mContext.getString(R.string.oauth_ispId);
    }

    public String getOAuthCustomName() {
        if (useMigrationConfig) {
            try {
                return getConfigByName(MIGRATION_PREFIX + "oauth_customId", true);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return mContext.getString(R.string.oauth_customId);
    }

    /**
     * Tries migration_anonym_credentialsUriSuffix when migration is on, then
     * anonym_credentialsUriSuffix if the result is still null, and returns null when neither
     * resource exists. No lookup here is required, so nothing is logged.
     */
    public String getAnonymCredentialSuffix() {
        String result = null;
        if (useMigrationConfig) {
            try {
                result = getConfigByName(MIGRATION_PREFIX + "anonym_credentialsUriSuffix", false);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        // Also covers migration being off, since result is still null then.
        if (result == null) {
            try {
                result = getConfigByName("anonym_credentialsUriSuffix", false);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        return result;
    }

    public String getAnonymTokenUrl() {
        String result = null;
        if (useMigrationConfig) {
            try {
                result = getConfigByName(MIGRATION_PREFIX + "anonym_tokenUri", false);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }

        if (result == null) {
            try {
                result = getConfigByName("anonym_tokenUri", false);
            } catch (NotFoundException nfe) {
                // We do not care for missing stuff
            }
        }
        return result;
    }

    /**
     * Read from resources on every call, not cached.
     */
    public boolean isAnonymEnabled() {
        return mContext.getResources().getBoolean(R.bool.anonym_enabled);
    }

    public String getStaticAnonymousApiUrl() {
        String result = null;
        // With anonymous access disabled, no lookup runs and null is returned even if the URL
        // resources exist.
        if (isAnonymEnabled()) {
            if (useMigrationConfig) {
                try {
                    result = getConfigByName(MIGRATION_PREFIX + "anonym_apiUrl", false);
                } catch (NotFoundException nfe) {
                    // We do not care for missing stuff
                }
            }

            if (result == null) {
                try {
                    result = getConfigByName("anonym_apiUrl", false);
                } catch (NotFoundException nfe) {
                    // We do not care for missing stuff
                }
            }
        }

        return result;
    }

    public String getStaticAnonymousApiUrlSecured() {
        String result = null;
        if (isAnonymEnabled()) {
            if (useMigrationConfig) {
                try {
                    result = getConfigByName(MIGRATION_PREFIX + "anonym_apiUrlSecured", false);
                } catch (NotFoundException nfe) {
                    // We do not care for missing stuff
                }
            }

            if (result == null) {
                try {
                    result = getConfigByName("anonym_apiUrlSecured", false);
                } catch (NotFoundException nfe) {
                    // We do not care for missing stuff
                }
            }
        }

        return result;
    }

    /**
     * Fixed constants, not affected by the migration setting.
     */
    public String getAmqpUser() {
        return AMQP_USER;
    }

    public String getAmqpVhost() {
        return AMQP_VHOST;
    }


    /**
     * getIdentifier returns 0 when no string resource of that name exists in the app package, so
     * any positive id means the resource was found. For example, with migration on, getOAuthUrl
     * asks for migration_oauth_url; if that name is absent, the required flag logs an error here
     * and the caller falls back to R.string.oauth_url. isRequired only controls the log; the
     * exception is thrown either way.
     */
    private String getConfigByName(String configKey, boolean isRequired) throws NotFoundException {
        int resourceId = mContext.getResources().getIdentifier(configKey, "string",
                mContext.getPackageName());

        if (resourceId > 0) {
            return mContext.getString(resourceId);
        } else {
            if (isRequired) {
                DebugLog.e("ConfigService", "Resource with id " + configKey + " was not found!");
            }
            throw new NotFoundException();
        }
    }
}

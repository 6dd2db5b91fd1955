/*
 * Reads and writes app settings in one private SharedPreferences file, prefixing each key with
 * "cfg_", and commits every write at once. A second file per identity is named from the stored
 * identity id, so that id must be set before user preferences are read if they are to land in the
 * right file; clearAll wipes only the shared file.
 */
package eu.inmite.android.fw.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import eu.inmite.android.fw.interfaces.IService;

import java.util.UUID;

/**
 * Standard service for storing application settings to SharedPreferences.
 */
public class BasicSettingsService implements IService
{
	public static final String SHARED_CONFIG_PREFIX = "cfg_";
	public static final String SHARED_CONFIG = "config";
	public static final String SHARED_USER_CONFIG = "user_config";

	protected Context mContext;

	public BasicSettingsService(Context context)
	{
		mContext = context;
	}

	public String getAppLanguage()
	{
		return getPrefs().getString(SHARED_CONFIG_PREFIX + "language", null);
	}

	public void storeAppLanguage(String lang)
	{
		getPrefs().edit().putString(SHARED_CONFIG_PREFIX + "language", lang).commit();
	}

	public boolean isSoundAllowed()
	{
		return getPrefs().getBoolean(SHARED_CONFIG_PREFIX + "sound", true);
	}

	public void setSoundAllow(boolean soundState)
	{
		getPrefs().edit().putBoolean(SHARED_CONFIG_PREFIX + "sound", soundState).commit();
	}

	public void setIdentityId(int identityId)
	{
		getPrefs().edit().putInt(SHARED_CONFIG_PREFIX + "identityId", identityId).commit();
	}

	public int getIdentityId()
	{
		return getPrefs().getInt(SHARED_CONFIG_PREFIX + "identityId", 0);
	}

	/**
	 * Generated on the first call and saved, so later calls return the same value until clearAll
	 * removes it.
	 */
	public String getInstallationUUID()
	{
		String uuid = getPrefs().getString(SHARED_CONFIG_PREFIX + "installation_uuid", null);
		if (uuid == null)
		{
			uuid = UUID.randomUUID().toString();
			getPrefs().edit().putString(SHARED_CONFIG_PREFIX + "installation_uuid", uuid).commit();
		}
		return uuid;
	}

	public void clearAll()
	{
		getPrefs().edit().clear().commit();
	}

	protected SharedPreferences getPrefs()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(SHARED_CONFIG,
			Activity.MODE_PRIVATE);
		return prefs;
	}

	protected SharedPreferences getUserPrefs()
	{
		// The file name is the user prefix plus the id, e.g. identity 7 gives "user_config7"; with
		// no id stored it is "user_config0".
		SharedPreferences prefs = mContext.getSharedPreferences(SHARED_USER_CONFIG + getIdentityId(),
				Activity.MODE_PRIVATE);
		return prefs;
	}

}

/*
 * Turns a three-letter ISO 639-2 language code into a Locale, looking first in a small fixed table
 * and then in a table built from the JVM's known languages. Each table is built lazily on first
 * need and kept in a static field.
 */
package eu.inmite.android.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Locale mapping and IETR tag mapping
 */
public class LocaleUtils {

	private static Map<String, String> countriesMap;
	private static Map<String, String> localesMap;
    private static Map<String, String> localesMapMostUsed;

	/**
	 * Init ISO-3166-alpha-3 country codes and their Java counterparts
	 */
	private static void initCountryCodeMapping() {
		String[] countries = Locale.getISOCountries();
		countriesMap = new HashMap<String, String>(countries.length);

		for (String country : countries) {
			Locale locale = new Locale("", country);
			// Keys are three-letter country codes and values are two-letter ones, e.g. "CZE" maps
			// to "CZ".
			countriesMap.put(locale.getISO3Country(), locale.getCountry());
		}
	}

	/**
	 * Init ISO-639-2 language codes and their Java counterparts
	 */
	private static void initLanguageCodeMapping() {
		String[] languages = Locale.getISOLanguages();
		localesMap = new HashMap<String, String>(languages.length);

		for (String language : languages) {
			Locale locale = new Locale(language);
            localesMap.put(locale.getISO3Language(), locale.getLanguage());
		}
	}

    private static void initMostUsedLanguageCodeMapping() {
        localesMapMostUsed = new HashMap<String, String>();
        // These entries are checked before the generated table, so they win for any key found in
        // both.
        localesMapMostUsed.put("cze", "cs");
        localesMapMostUsed.put("slo", "sk");
        localesMapMostUsed.put("eng", "en");
        localesMapMostUsed.put("rum", "ro");
    }


	/**
	 * Try to find IETR by locale ISO3 tag
	 */
	public static Locale findLanguageByISO3Code(String ISO3CountryCode) {
        if (localesMapMostUsed == null) {
            initMostUsedLanguageCodeMapping();
        }

        String l = localesMapMostUsed.get(ISO3CountryCode);
        // Returns null when neither table has the code; the input is used as a map key exactly as
        // given, so its case must match.
        Locale locale = null;
        if (l != null ) {
            locale = new Locale(l);
        } else {

            if (localesMap == null) {
                initLanguageCodeMapping();
            }
            l = localesMap.get(ISO3CountryCode);
            if (l != null) {
                locale = new Locale(l);
            }
        }
        return locale;
	}
}

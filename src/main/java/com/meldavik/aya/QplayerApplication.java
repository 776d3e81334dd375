/*
 * Reads the stored language code from the default shared preferences and, when one is set, makes
 * it both the JVM default locale and the locale of the given context's resource configuration.
 */
package com.meldavik.aya;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in Welcome or QplayerPreferences to the app's resources.
 */
public class QplayerApplication extends Application {

	/**
	 * Preference key of the app language, one of languages_values ("en", "ar").
	 */
	public static final String LANG_SETTING = "lang_setting";

	/**
	 * Sets the stored language on the context's resources, so views inflated afterwards use it.
	 * With nothing stored the system language stays.
	 */
	@SuppressWarnings("deprecation")
	public static void updateLanguage(Context ctx) {
		String lang = PreferenceManager.getDefaultSharedPreferences(ctx).getString(LANG_SETTING, "");
		if (lang.equals(""))
			return;
		Locale locale = new Locale(lang);
		// Setting the default as well means locale-sensitive formatting elsewhere in the process
		// follows the chosen language, not only resource lookups.
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		// The current configuration is copied, so only the locale changes and every other field is
		// kept.
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}

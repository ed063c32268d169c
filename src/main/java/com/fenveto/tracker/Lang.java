package com.fenveto.tracker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * App-Sprache unabhaengig von der Systemsprache. "system" folgt dem Geraet,
 * "de"/"en" erzwingt die App-Sprache.
 */
final class Lang {

    static final String SYSTEM = "system";
    static final String DE = "de";
    static final String EN = "en";
    private static final String KEY = "lang";

    private Lang() {}

    static String get(Context c) {
        // Falls back to SYSTEM when nothing has been stored yet.
        return c.getSharedPreferences(TrackingService.PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM);
    }

    static void set(Context c, String v) {
        c.getSharedPreferences(TrackingService.PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply();
    }

    /** Liefert einen Context mit der gewaehlten Sprache (oder den Base-Context bei "system"). */
    static Context wrap(Context base) {
        String l = get(base);
        if (SYSTEM.equals(l)) return base;
        Locale loc = new Locale(l);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(loc);
        // Sets both the primary locale and the locale list, so resource lookup sees only the
        // chosen language.
        cfg.setLocales(new LocaleList(loc));
        return base.createConfigurationContext(cfg);
    }

    /** Aktuelle App-Locale: Deutschland bei Deutsch, sonst UK. */
    static Locale locale(Context ctx) {
        // Any language other than German maps to UK, so English and every system language fall
        // back to the UK locale.
        Locale l = ctx.getResources().getConfiguration().getLocales().get(0);
        return DE.equals(l.getLanguage()) ? Locale.GERMANY : Locale.UK;
    }
}

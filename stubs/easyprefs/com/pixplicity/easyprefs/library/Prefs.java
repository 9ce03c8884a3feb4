// Stand-in for EasyPrefs (com.pixplicity.easyprefs:library). The newest release that Maven Central
// serves (1.7) lacks the ordered string sets the app calls, so this small replacement keeps the
// members the app uses, over one SharedPreferences file.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Prefs {
    private static final String LENGTH = "#LENGTH";
    private static SharedPreferences prefs;

    public static SharedPreferences getPreferences() {
        if (prefs == null) throw new RuntimeException("Prefs.Builder().build() was not called");
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /** Keeps the set's order: each element under key#i, the count under key#LENGTH. */
    public static void putOrderedStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        int old = getPreferences().getInt(key + LENGTH, -1);
        for (int i = 0; i < old; i++) editor.remove(key + "[" + i + "]");
        int i = 0;
        for (String s : value) editor.putString(key + "[" + i++ + "]", s);
        editor.putInt(key + LENGTH, i).apply();
    }

    public static Set<String> getOrderedStringSet(String key, Set<String> defValue) {
        int n = getPreferences().getInt(key + LENGTH, -1);
        if (n < 0) return defValue;
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) out.add(getPreferences().getString(key + "[" + i + "]", null));
        return out;
    }

    public static SharedPreferences.Editor clear() {
        SharedPreferences.Editor editor = getPreferences().edit().clear();
        editor.apply();
        return editor;
    }

    public static final class Builder {
        private Context context;
        private String name;
        private int mode = Context.MODE_PRIVATE;
        private boolean useDefault;

        public Builder setContext(Context context) { this.context = context; return this; }
        public Builder setMode(int mode) { this.mode = mode; return this; }
        public Builder setPrefsName(String name) { this.name = name; return this; }
        public Builder setUseDefaultSharedPreference(boolean useDefault) { this.useDefault = useDefault; return this; }

        public void build() {
            if (context == null) throw new RuntimeException("Context not set");
            // With no name set, this stub uses the default shared preferences file. EasyPrefs
            // instead names its file after the package and keeps the default file for
            // setUseDefaultSharedPreference(true) only.
            if (useDefault || TextUtils.isEmpty(name)) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                prefs = context.getSharedPreferences(name, mode);
            }
        }
    }
}

/*
 * Routes string settings to an installed SettingsProvider, or to the Flutter shared preferences
 * when none is set.
 */
package app.talmevik.session.settings;

import app.prefs.FlutterPrefs;

public class SettingsBridge {

    public interface SettingsProvider {
        String get(String key);
        boolean put(String key, String value);
        boolean remove(String key);
    }

    public static SettingsProvider provider;

    public static void setProvider(SettingsProvider p) {
        provider = p;
    }

    public static String getString(String key) {
        if (provider != null) {
            // The provider's answer is returned as is; the fallback reads with an empty-string
            // default.
            return provider.get(key);
        }
        // Fall back to the Flutter shared preferences
        return FlutterPrefs.getInstance().getString(key, "");
    }

    public static boolean putString(String key, String value) {
        if (provider != null) {
            return provider.put(key, value);
        }
        // Fall back to the Flutter shared preferences
        FlutterPrefs.getInstance().putString(key, value);
        // The fallback reports true whatever the write does.
        return true;
    }
}

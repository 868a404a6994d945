/*
 * Keeps the FlutterPrefs cache in step with the underlying SharedPreferences. Each change
 * notification is queued on the FlutterPrefs executor, where the key's current value is copied
 * into the cache, or the key is removed from the cache if the preferences no longer contain it.
 * The key is used as given, so it matches cache entries only when it carries the same "flutter."
 * prefix.
 */
package app.prefs;

import android.content.SharedPreferences;

import com.aliyun.wuying.sdlog.Log;

import java.util.Objects;

public class SharedPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final FlutterPrefs manager;

    public SharedPrefsListener(FlutterPrefs manager) {
        this.manager = manager;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        try {
            // Running on the same single thread as commitAsync keeps cache updates and commits
            // from interleaving.
            FlutterPrefs.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (sharedPreferences.contains(key)) {
                        Object value = sharedPreferences.getAll().get(key);
                        synchronized (manager.cache) {
                            Object cacheValue = manager.cache.get(key);
                            if (!Objects.equals(value, cacheValue))
                                manager.cache.put(key, value);
                        }
                    } else {
                        synchronized (manager.cache) {
                            manager.cache.remove(key);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("WySharedPreferences", "SP exception " + e);
        }
    }
}

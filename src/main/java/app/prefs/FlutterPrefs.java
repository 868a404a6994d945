/*
 * Wraps SharedPreferences with an in-memory cache under keys prefixed "flutter.". Getters read
 * only the cache and return the default when the key is absent. Setters update the cache at once,
 * then commit the same key to preferences on a single background thread. SharedPrefsListener
 * writes preference changes back into the cache on that same thread.
 */
package app.prefs;

import android.content.SharedPreferences;

import com.aliyun.wuying.sdlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlutterPrefs {
    public static volatile FlutterPrefs instance;
    public SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    public SharedPreferences preferences = null;
    public final Map cache = new HashMap();
    /**
     * A single thread shared with SharedPrefsListener, so commits and cache refreshes run one at a
     * time in submission order; it is assigned by the constructor.
     */
    public static ExecutorService executor;
    public final Map pending = new HashMap();

    public FlutterPrefs() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static FlutterPrefs getInstance() {
        if (instance == null) {
            synchronized (FlutterPrefs.class) {
                if (instance == null) {
                    instance = new FlutterPrefs();
                }
            }
        }
        return instance;
    }

    /**
     * The key is looked up with the "flutter." prefix, and a cached value of another type makes
     * the cast throw ClassCastException. getString and getBoolean work the same way.
     */
    public int getInt(String key, int defVal) {
        synchronized (cache) {
            Integer localVal = (Integer) cache.get("flutter." + key);
            if (localVal != null) {
                return localVal;
            }
            return defVal;
        }
    }

    public String getString(String key, String defVal) {
        synchronized (cache) {
            String localVal = (String) cache.get("flutter." + key);
            if (localVal != null) {
                return localVal;
            }
            return defVal;
        }
    }

    /**
     * The commit runs later on the executor and its result is ignored; only a failure to queue the
     * task is caught and logged.
     */
    public final void commitAsync(final SharedPreferences.Editor editor) {
        try {
            executor.submit(new Runnable() {
                public void run() {
                    editor.commit();
                }
            });
        } catch (Exception e) {
            Log.e("WySharedPreferences", "SP exception " + e);
        }
    }

    public boolean getBoolean(String key, boolean defVal) {
        synchronized (cache) {
            Boolean localVal = (Boolean) cache.get("flutter." + key);
            if (localVal != null) {
                return localVal;
            }
            return defVal;
        }
    }

    /**
     * The cache is updated before the commit is queued, so a read right after this returns val
     * even if the commit has not run yet. preferences must already be set.
     */
    public void putInt(String key, int val) {
        synchronized (cache) {
            pending.put("flutter." + key, val);
            cache.putAll(pending); // Updating cache immediately.
            pending.clear(); // Clearing pending writes.
        }
        commitAsync(preferences.edit().putInt("flutter." + key, val));
    }

    public void putString(String key, String val) {
        synchronized (cache) {
            pending.put("flutter." + key, val);
            cache.putAll(pending); // Updating cache immediately.
            pending.clear(); // Clearing pending writes.
        }
        commitAsync(preferences.edit().putString("flutter." + key, val));
    }

    public void putBoolean(String key, boolean val) {
        synchronized (cache) {
            pending.put("flutter." + key, val);
            cache.putAll(pending); // Updating cache immediately.
            pending.clear(); // Clearing pending writes.
        }
        commitAsync(preferences.edit().putBoolean("flutter." + key, val));
    }

}

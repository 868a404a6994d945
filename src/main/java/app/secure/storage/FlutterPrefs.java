package app.secure.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.aliyun.wuying.sdlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory mirror of the preferences file used by Flutter's preferences plugin. Keys get the
 * "flutter." prefix, so setBool("dark", true) writes "flutter.dark". Reads use only the cache.
 * Writes update the cache at once and commit on the executor. The listener copies changes made
 * elsewhere into the cache.
 */
public class FlutterPrefs {
    /** Singleton instance. */
    public static volatile FlutterPrefs instance = null;
    /**
     * Double-checked locking, which relies on instance being volatile so other threads see a fully
     * built object.
     */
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

    // Single-threaded executor for commits and cache updates; created by the constructor.
    public static ExecutorService executor;

    /** Returns the executor. */
    public static ExecutorService getExecutor() {
        return FlutterPrefs.executor;
    }

    /** Key prefix used by Flutter. */
    public final String keyPrefix = "flutter.";
    /** Name of the shared preferences used by Flutter. */
    public final String prefsName = "FlutterSharedPreferences";

    /** Shared preferences. */
    public SharedPreferences prefs = null;

    /** Preference change listener. */
    public SharedPreferences.OnSharedPreferenceChangeListener listener;

    /** Enables or disables the Flutter preference plugin logging. */
    public boolean logEnabled = false;

    /**
     * Each new instance replaces the static executor shared by all instances. getInstance creates
     * at most one.
     */
    public FlutterPrefs() {
        // One worker thread runs tasks in submission order. Commits land in the order of the set
        // calls, and listener updates apply in the order of the changes.
        executor = Executors.newSingleThreadExecutor();
    }

    /** Returns true if logging is enabled. */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    /** Turns plugin logging on and off. */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /** Cached shared preferences as a map. */
    public final Map cache = new HashMap();
    /** Pending changes to be pushed to the cache. */
    public final Map pendingWrites = new HashMap();

    /** Initializes shared preferences storage. */
    public void init(Context context) {
        // Must run before setBool or setString, which dereference prefs. Until then the getters
        // return the default, because the cache starts empty.
        synchronized (cache) {
            // The listener is registered only on the first call. Later calls just reload the
            // cache.
            if (prefs == null) {
                // Get a reference to the Flutter shared preference.
                prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

                // Create shared preference listener.
                listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                   @Override
                                   public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                                       // submit can throw if the executor rejects the task, and
                                       // that is caught and logged.
                                       try {
                                           // Update the cache whenever a shared preference changes.
                                           FlutterPrefs.getExecutor().submit(new Runnable() {
                                               @Override
                                               public void run() {
                                                   // A key that is no longer present was removed, so it
                                                   // is dropped from the cache. Reading through getAll
                                                   // gets the value without knowing its type.
                                                   if (sharedPreferences.contains(key)) {
                                                       // Get the new key value.
                                                       Object value = sharedPreferences.getAll().get(key);

                                                       // Detect a change in the values of the shared preference to update the cache.
                                                       synchronized (cache) {
                                                           // Previous shared preference value in the cache.
                                                           Object cacheValue = cache.get(key);

                                                           // Check the difference between the shared preference and the cache.
                                                           if (isLogEnabled()) {
                                                               Log.i("Talmevik", "SP Change key " + key + " (s) from {" + cacheValue + "} to {" + value + "}");
                                                           }

                                                           // Sync the prefs to the cache.
                                                           if (!Objects.equals(value, cacheValue)) {
                                                               cache.put(key, value);
                                                           }
                                                       }
                                                   }
                                                   else {
                                                       if (isLogEnabled()) {
                                                           Log.i("Talmevik", "SP Remove key " + key);
                                                       }

                                                       synchronized (cache) {
                                                           // Remove the key.
                                                           cache.remove(key);
                                                       }
                                                   }
                                               }
                                           });
                                       }
                                       catch (Exception e) {
                                           Log.e("Talmevik", "SP exception " + e);
                                       }
                                   }
                               };

                // Attach listener to preferences.
                prefs.registerOnSharedPreferenceChangeListener(listener);
            }

            // Load all existing shared preferences in the cache.
            cache.clear();
            cache.putAll(prefs.getAll());
        }
    }

    /** Commits the editor asynchronously. */
    public final void commitAsync(final SharedPreferences.Editor editor) {
        // The commit result is only logged, so callers get no success signal.
        try {
            // Run the commit in the background thread.
            final FlutterPrefs parent = this;

            FlutterPrefs.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    if (editor.commit()) {
                        if (parent.isLogEnabled()) {
                            Log.i("Talmevik", "SP Save commit success");
                        }
                    }
                    else if (parent.isLogEnabled()) {
                        Log.i("Talmevik", "SP Save commit failed");
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e("Talmevik", "SP exception " + e);
        }
    }


    /**
     * Throws ClassCastException if the key holds a non-Boolean value. Absent keys return def.
     */
    public boolean getBool(String key, boolean def) {
        synchronized (cache) {
            Boolean value = (Boolean) cache.get(keyPrefix + key);

            if (isLogEnabled()) {
                Log.i("Talmevik", "SP Load key " + key + " (b) = {" + (value != null ? value : def) + "}");
            }

            return value != null ? value : def;
        }
    }

    /**
     * Same rule for strings: a non-String value throws ClassCastException.
     */
    public String getString(String key, String def) {
        synchronized (cache) {
            String value = (String) cache.get(keyPrefix + key);

            if (isLogEnabled()) {
                Log.i("Talmevik", "SP Load key " + key + " (s) = {" + (value != null ? value : def) + "}");
            }

            return value != null ? value : def;
        }
    }

    /**
     * The cache is updated before the asynchronous commit, so an immediate getBool already sees
     * the new value. Each set call fills and clears pendingWrites inside one locked block.
     */
    public void setBool(String key, boolean value) {
        if (isLogEnabled()) {
            Log.i("Talmevik", "SP Save key " + key + " (b) = {" + value + "}");
        }

        // Update the cache first.
        synchronized (cache) {
            // Put change in the pending writes.
            pendingWrites.put(keyPrefix + key, value);

            // Update cache with the new value.
            cache.putAll(pendingWrites);

            // Clear the pending list with changes.
            pendingWrites.clear();
        }

        // Get the shared preferences editor.
        SharedPreferences.Editor editor = prefs.edit();

        // Queue the change.
        editor.putBoolean(keyPrefix + key, value);

        // Commit the changes.
        commitAsync(editor);
    }

    /**
     * A null value passed to putString removes the key from the file when the commit runs.
     */
    public void setString(String key, String value) {
        if (isLogEnabled()) {
            Log.i("Talmevik", "SP Save key " + key + " (s) = {" + value + "}");
        }

        // Update the cache first.
        synchronized (cache) {
            // Put change in the pending writes.
            pendingWrites.put(keyPrefix + key, value);

            // Update cache with the new value.
            cache.putAll(pendingWrites);

            // Clear the pending list with changes.
            pendingWrites.clear();
        }

        // Get the shared preferences editor.
        SharedPreferences.Editor editor = prefs.edit();

        // Queue the change.
        editor.putString(keyPrefix + key, value);

        // Commit the changes.
        commitAsync(editor);
    }

}

package app.secure.storage;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.aliyun.wuying.sdlog.Log;

/**
 * Static wrapper over SecurityGuardManager. Reads try the static data store first, then the
 * dynamic one. Writes and removals touch only the dynamic store. setAppContext must run first,
 * because every call passes appContext to getInstance.
 */
public class SecureKeyStore {

    /** Debug logging. */
    public static boolean debugEnabled = false;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean isDebugEnabled) {
        SecureKeyStore.debugEnabled = isDebugEnabled;
    }

    /** Application context. */
    public static Context appContext = null;

    public static void setAppContext(Context appContext) {
        SecureKeyStore.appContext = appContext;
    }

    /** Returns true for tracer keys. */
    public static boolean isTracerKey(String key) {
        // Keeps the values of these two keys out of the static-store read log.
        return "tracer_key".equals(key) || "tracer_scr".equals(key);
    }

    /** Reads a string from the secure store. Returns an empty string when the key is not found. */
    public static String readString(String key) {
        // A non-empty static value wins. An empty or null result, or a SecException from
        // getExtraData, falls through to the dynamic store.
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(appContext);

            // Look in the static data store.
            if (securityGuardManager != null) {
                IStaticDataStoreComponent staticDataStoreComponent = securityGuardManager.getStaticDataStoreComp();

                if (staticDataStoreComponent != null) {
                    try {
                        // With "" as the default, a missing key and a stored empty value look the
                        // same, so both fall through.
                        String value = staticDataStoreComponent.getExtraData(key, "");

                        if (value != null && !value.isEmpty()) {
                            if (isDebugEnabled() && !isTracerKey(key)) {
                                Log.i("Talmevik", "SG Read key(S) " + key + " = {" + value + "}");
                            }

                            return value;
                        }
                    }
                    catch (SecException e) {
                        // Keep trying.
                    }
                }
            }

            // Try to use dynamic data store. Only used as fallback.
            if (securityGuardManager != null) {
                IDynamicDataStoreComponent dynamicDataStoreComponent = securityGuardManager.getDynamicDataStoreComp();

                if (dynamicDataStoreComponent != null) {
                    try {
                        String value = dynamicDataStoreComponent.getStringDDpEx(key, 0);

                        if (value != null && !value.isEmpty()) {
                            if (isDebugEnabled()) {
                                Log.i("Talmevik", "SG Read key(D) " + key + " = {" + value + "}");
                            }

                            return value;
                        }
                    }
                    catch (SecException e) {
                        // Keep trying.
                    }
                }
            }
        }
        catch (SecException e) {
            // Error accessing the store, return empty.
        }

        if (isDebugEnabled()) {
            Log.i("Talmevik", "SG Read key " + key + " = {}");
        }

        // Reached when the key is not found, when values are empty, when the manager or components
        // are null, and on SecException. Callers cannot tell these cases apart.
        return "";
    }

    /** Writes a string to the dynamic data store of the secure store. */
    public static boolean writeKey(String key, String value) {
        if (isDebugEnabled()) {
            Log.i("Talmevik", "SG Write key(D) " + key + " = {" + value + "}");
        }

        // Catches any Exception, not only SecException, and every failure yields false.
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(appContext);

            // Write a value in the dynamic data store.
            if (securityGuardManager != null) {
                IDynamicDataStoreComponent dynamicDataStoreComponent = securityGuardManager.getDynamicDataStoreComp();

                if (dynamicDataStoreComponent != null) {
                    // Write the new value.
                    return dynamicDataStoreComponent.putStringDDpEx(key, value, 0);
                }
            }
        }
        catch (Exception e) {
            // Error accessing the store
        }

        return false;
    }

    /** Removes a key from the dynamic data store of the secure store. */
    public static boolean removeKey(String key) {
        if (isDebugEnabled()) {
            Log.i("Talmevik", "SG Remove key(D) " + key);
        }

        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(appContext);

            // Look up the dynamic data store.
            if (securityGuardManager != null) {
                IDynamicDataStoreComponent dynamicDataStoreComponent = securityGuardManager.getDynamicDataStoreComp();

                // Returns true whether or not the key existed. True means the store was reachable,
                // not that a value was removed.
                if (dynamicDataStoreComponent != null) {
                    // Remove the value.
                    if (dynamicDataStoreComponent.getStringDDpEx(key, 0) != null) {
                        dynamicDataStoreComponent.removeStringDDpEx(key, 0);
                    }

                    return true;
                }
            }
        }
        catch (Exception e) {
            // Error accessing the store
        }

        return false;
    }
}

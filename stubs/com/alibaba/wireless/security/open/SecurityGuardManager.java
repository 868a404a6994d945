// Stand-in for the security store SDK. The dynamic store works, kept unencrypted in the
// SharedPreferences file "security_dynamic_store" of the app; the static store holds nothing
// (its encrypted file is not in the tree). initialize() only logs.
package com.alibaba.wireless.security.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;

/**
 * getInstance keeps one manager per application context and builds a new one when it is given a
 * different context. The dynamic store maps get, put and remove onto SharedPreferences, and each
 * edit is committed synchronously, so put returns whether that write succeeded.
 */
public class SecurityGuardManager {
    private static final String TAG = "SecurityStoreStandIn";
    private static SecurityGuardManager instance;

    private final IStaticDataStoreComponent staticStore;
    private final IDynamicDataStoreComponent dynamicStore;

    public static class Initializer {
        public void initialize(Context context) throws SecException {
            if (context == null) {
                throw new SecException("no context");
            }
            Log.i(TAG, "initialize");
        }
    }

    public static Initializer getInitializer() {
        return new Initializer();
    }

    public static synchronized SecurityGuardManager getInstance(Context context) throws SecException {
        if (context == null) {
            throw new SecException("no context");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SecurityGuardManager(app);
        }
        return instance;
    }

    private final Context context;

    private SecurityGuardManager(Context context) {
        this.context = context;
        staticStore = (key, defaultValue) -> defaultValue;
        final SharedPreferences prefs = context.getSharedPreferences("security_dynamic_store", Context.MODE_PRIVATE);
        dynamicStore = new IDynamicDataStoreComponent() {
            @Override
            public String getStringDDpEx(String key, int flag) {
                return prefs.getString(key, null);
            }

            @Override
            public boolean putStringDDpEx(String key, String value, int flag) {
                return prefs.edit().putString(key, value).commit();
            }

            @Override
            public void removeStringDDpEx(String key, int flag) {
                prefs.edit().remove(key).commit();
            }
        };
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return staticStore;
    }

    public IDynamicDataStoreComponent getDynamicDataStoreComp() {
        return dynamicStore;
    }
}

// Stand-in for the analytics SDK's device id: a random id made once and kept in a
// SharedPreferences file of the app.
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class UTDevice {
    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).commit();
            Log.i("AnalyticsStandIn", "new device id " + id);
        }
        return id;
    }
}

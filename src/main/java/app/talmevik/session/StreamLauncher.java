/*
 * Starts the streaming activity from a host activity. launch() first syncs an in-memory copy of
 * the Flutter shared preferences, publishes functionality, application context and callback
 * through AppContext, registers a shared lifecycle tracker and updates screen size state, then
 * packs the session settings into an Intent bundle for StreamViewActivity and starts it.
 * SessionBuilder.build() fills these fields. Empty strings, a null lockResolution and
 * Integer.MAX_VALUE timer values count as unset and leave their keys out of the bundle.
 */
package app.talmevik.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.ActivityLifecycleTracker;
import app.core.AppContext;
import app.device.ScreenSizeUtil;
import app.prefs.FlutterPrefs;
import app.prefs.SharedPrefsListener;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.func.WyFunctionality;

import java.lang.ref.WeakReference;

public class StreamLauncher {
    public String uuid;
    public SessionCallback callback;
    public String ticket;
    public WeakReference<Activity> activityRef;
    public WyFunctionality.WyResourceType resourceType;
    public boolean vpcEnabled;
    public String user;
    public String instanceId;
    public boolean supportHibernate;
    public String guestOsType;
    public int connectTimerType;
    public int connectTimerInterval;
    public String connectTimerOperation;
    public String connectCpdConfig;
    public WyFunctionality functionality;
    public boolean launched;
    public String userLoginToken;
    public String regionId;
    public String sessionId;
    public String httpUrl;
    public String androidInstanceId;
    public String createTime;
    public boolean preferRtc;
    public Boolean lockResolution;
    /**
     * Static and shared by every launcher, so all launches register the same tracker object.
     */
    public static final ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker();

    //~--------------------------------------------------------------------------------------------

    public StreamLauncher() {
        resourceType = WyFunctionality.WyResourceType.WyCloudDesktop;
        vpcEnabled = false;
        user = "";
        instanceId = "";
        supportHibernate = false;
        guestOsType = "";
        connectTimerType = Integer.MAX_VALUE;
        connectTimerInterval = Integer.MAX_VALUE;
        connectTimerOperation = "";
        connectCpdConfig = "";
        functionality = null;
        launched = false;
        userLoginToken = "";
        regionId = "";
        sessionId = "";
        httpUrl = "";
        androidInstanceId = "";
        createTime = "";
        preferRtc = false;
        lockResolution = false;
    }

    //~--------------------------------------------------------------------------------------------

    public void launch(Integer requestCode) {
        FlutterPrefs flutterPrefs = FlutterPrefs.getInstance();
        // activityRef and the activity it points to must be non-null for the whole call; each
        // get() result is used without a check.
        Context appContext = activityRef.get().getApplicationContext();
        // Load the Flutter shared preferences once and keep them in sync afterwards
        synchronized (flutterPrefs.cache) {
            // Preferences and the change listener are set up only on the first launch; later calls
            // reuse them.
            if (flutterPrefs.preferences == null) {
                flutterPrefs.preferences = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                flutterPrefs.changeListener = new SharedPrefsListener(flutterPrefs);
                flutterPrefs.preferences.registerOnSharedPreferenceChangeListener(flutterPrefs.changeListener);
            }
            // The cache is rebuilt from a full snapshot while holding its monitor, so keys removed
            // since the last launch disappear too.
            flutterPrefs.cache.clear();
            flutterPrefs.cache.putAll(flutterPrefs.preferences.getAll());
        }
        Application app = activityRef.get().getApplication();
        // These are static and overwritten by every launch.
        AppContext.functionality = functionality;
        AppContext.context = app.getApplicationContext();
        AppContext.bridge = callback;
        // Unregistering first keeps repeated launches from adding the tracker more than once.
        app.unregisterActivityLifecycleCallbacks(lifecycleTracker);
        app.registerActivityLifecycleCallbacks(lifecycleTracker);
        // The last argument is true only for a cloud phone.
        if (resourceType == WyFunctionality.WyResourceType.WyCloudPhone) {
            ScreenSizeUtil.update(activityRef.get().getApplicationContext(), preferRtc, true);
        } else {
            ScreenSizeUtil.update(activityRef.get().getApplicationContext(), preferRtc, false);
        }
        Intent intent = new Intent(activityRef.get(), StreamViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("vpc", vpcEnabled);
        if (!TextUtils.isEmpty(ticket)) {
            bundle.putString("ticket", ticket);
        }
        if (!TextUtils.isEmpty(user)) {
            bundle.putString("user", user);
        }
        if (!TextUtils.isEmpty(instanceId)) {
            bundle.putString("id", instanceId);
        }
        // The hibernate flag goes to the preferences, not the bundle, and is written even when
        // false.
        FlutterPrefs.getInstance().putBoolean("desktop_support_hibernate", supportHibernate);
        if (!TextUtils.isEmpty(guestOsType)) {
            bundle.putString("guestOSType", guestOsType);
        }
        if (!TextUtils.isEmpty(createTime)) {
            bundle.putString("create_time", createTime);
        }
        // Integer.MAX_VALUE is the unset marker set by the constructor and the builder.
        if (connectTimerType != Integer.MAX_VALUE) {
            bundle.putInt("connectTimerType", connectTimerType);
        }
        if (connectTimerInterval != Integer.MAX_VALUE) {
            bundle.putInt("connectTimerInterval", connectTimerInterval);
        }
        if (!TextUtils.isEmpty(connectTimerOperation)) {
            bundle.putString("connectTimerOperation", connectTimerOperation);
        }
        if (!TextUtils.isEmpty(connectCpdConfig)) {
            bundle.putString("connectCpdConfig", connectCpdConfig);
        }
        if (!TextUtils.isEmpty(regionId)) {
            bundle.putString("Region_Id", regionId);
        }
        if (!TextUtils.isEmpty(userLoginToken)) {
            bundle.putString("User_Login_Token", userLoginToken);
        }
        if (!TextUtils.isEmpty(sessionId)) {
            bundle.putString("Session_Id", sessionId);
        }
        if (!TextUtils.isEmpty(httpUrl)) {
            bundle.putString("Http_Url", httpUrl);
        }
        // lockResolution defaults to false, so this key is present unless the field was set to
        // null.
        if (lockResolution != null) {
            bundle.putBoolean("config_lock_resolution", lockResolution);
        }
        if (!TextUtils.isEmpty(androidInstanceId)) {
            bundle.putString("Android_Instance_Id", androidInstanceId);
        }
        if (!TextUtils.isEmpty(uuid)) {
            bundle.putString("uuid", uuid);
        }
        // These three flags are fixed whatever the fields hold; preferRtc only reaches
        // ScreenSizeUtil.update() above.
        bundle.putBoolean("rtc", true);
        bundle.putBoolean("vdagent", true);
        bundle.putBoolean("takePermissionReq", false);

        intent.putExtras(bundle);
        // With a request code the result returns to the host activity's onActivityResult.
        if (requestCode != null) {
            activityRef.get().startActivityForResult(intent, requestCode);
        } else {
            activityRef.get().startActivity(intent);
        }
        // Set only after the start call returns, so an exception from it leaves launched false.
        launched = true;
    }
}

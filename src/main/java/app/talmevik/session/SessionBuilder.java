/*
 * Collects session settings through chained setters, each storing one value and returning the
 * builder, and build() copies them into a new StreamLauncher. from() must be called first; without
 * a host activity build() logs an error and returns null. Defaults are empty strings, false, and
 * Integer.MAX_VALUE for the two timer integers, which StreamLauncher.launch() treats as unset. A
 * functionality passed to setFunctionality() is used as is; otherwise build() derives one from the
 * resource type.
 */
package app.talmevik.session;

import android.app.Activity;

import app.functionality.CloudPhoneFunctionality;

import com.aliyun.wuying.cloudphonecore.func.WyFunctionality;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;

public class SessionBuilder {
    /**
     * Holds the launcher from the most recent build(); each call replaces it.
     */
    public StreamLauncher session;
    public SessionCallback callback;
    public String ticket;
    /**
     * Weak, so the builder does not keep the host activity alive; build() checks only that the
     * reference exists, not that it still points to an activity.
     */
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
    public String cpdConfig;
    public String loginToken;
    public String regionId;
    public String sessionId;
    public String httpUrl;
    public String androidInstanceId;
    public String createTime;
    public WyFunctionality functionality;
    public Boolean preferRtc;
    public Boolean lockResolution;
    public String uuid;

    //~--------------------------------------------------------------------------------------------

    public SessionBuilder() {
        session = null;
        callback = null;
        ticket = "";
        activityRef = null;
        resourceType = WyFunctionality.WyResourceType.WyCloudDesktop;
        vpcEnabled = false;
        user = "";
        instanceId = "";
        supportHibernate = false;
        guestOsType = "";
        // Integer.MAX_VALUE marks the timer settings as unset.
        connectTimerType = Integer.MAX_VALUE;
        connectTimerInterval = Integer.MAX_VALUE;
        connectTimerOperation = "";
        cpdConfig = "";
        loginToken = "";
        regionId = "";
        sessionId = "";
        httpUrl = "";
        androidInstanceId = "";
        createTime = "";
        functionality = null;
        preferRtc = false;
        lockResolution = false;
        uuid = "";
    }

    //~--------------------------------------------------------------------------------------------

    public StreamLauncher build() {
        if (activityRef == null) {
            Log.e("WyMobileCore::Builder", "Please set a host activity by 'public void from(Activity act);'");
            return null;
        }
        // Each build() makes a fresh launcher from the current values, so setter calls after this
        // do not change fields of an already built one.
        session = new StreamLauncher();
        session.launched = false;
        session.callback = callback;
        session.activityRef = activityRef;
        session.ticket = ticket;
        session.resourceType = resourceType;
        session.vpcEnabled = vpcEnabled;
        session.user = user;
        session.instanceId = instanceId;
        session.supportHibernate = supportHibernate;
        session.guestOsType = guestOsType;
        session.connectTimerType = connectTimerType;
        session.connectTimerInterval = connectTimerInterval;
        session.connectTimerOperation = connectTimerOperation;
        // Two fields are renamed on the way: cpdConfig becomes connectCpdConfig and loginToken
        // becomes userLoginToken.
        session.connectCpdConfig = cpdConfig;
        session.regionId = regionId;
        session.userLoginToken = loginToken;
        session.sessionId = sessionId;
        session.httpUrl = httpUrl;
        session.androidInstanceId = androidInstanceId;
        // preferRtc must not be null here, as it is unboxed into the launcher's primitive boolean
        // field.
        session.preferRtc = preferRtc;
        session.createTime = createTime;
        session.lockResolution = lockResolution;
        session.uuid = uuid;
        if (functionality != null) {
            session.functionality = functionality;
        } else {
            // resourceType must not be null, since switching on a null enum throws
            // NullPointerException; WyCloudDesktop leaves functionality null.
            switch (resourceType) {
                case WyCloudDesktop:
                    break;
                case WyCloudPhone:
                    // A cloud phone gets a new CloudPhoneFunctionality on every build().
                    session.functionality = new CloudPhoneFunctionality();
                    break;
            }
        }
        return session;
    }

    //~--------------------------------------------------------------------------------------------

    public SessionBuilder setSupportHibernate(boolean supportHibernate) {
        this.supportHibernate = supportHibernate;
        return this;
    }

    public SessionBuilder setVpcEnabled(boolean enabled) {
        vpcEnabled = enabled;
        return this;
    }

    /**
     * Calling again replaces the stored activity.
     */
    public SessionBuilder from(Activity activity) {
        activityRef = new WeakReference<>(activity);
        return this;
    }

    public SessionBuilder setAndroidInstanceId(String androidInstanceId) {
        this.androidInstanceId = androidInstanceId;
        return this;
    }

    /**
     * Also picks the default functionality in build() when none was set.
     */
    public SessionBuilder setResourceType(WyFunctionality.WyResourceType resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    /**
     * Passing Integer.MAX_VALUE is the same as leaving the interval unset.
     */
    public SessionBuilder setConnectTimerInterval(int connectTimerInterval) {
        this.connectTimerInterval = connectTimerInterval;
        return this;
    }

    public SessionBuilder setConnectTimerOperation(String connectTimerOperation) {
        this.connectTimerOperation = connectTimerOperation;
        return this;
    }

    /**
     * As with the interval, Integer.MAX_VALUE keeps the type out of the launch bundle.
     */
    public SessionBuilder setConnectTimerType(int connectTimerType) {
        this.connectTimerType = connectTimerType;
        return this;
    }

    public SessionBuilder setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public SessionBuilder setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    /**
     * A non-null value here overrides the resource-type default in build(); null restores that
     * default.
     */
    public SessionBuilder setFunctionality(WyFunctionality functionality) {
        this.functionality = functionality;
        return this;
    }

    public SessionBuilder setGuestOsType(String guestOsType) {
        this.guestOsType = guestOsType;
        return this;
    }

    public SessionBuilder setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
        return this;
    }

    public SessionBuilder setCallback(SessionCallback cb) {
        this.callback = cb;
        return this;
    }

    /**
     * Default false; the launcher forwards it under config_lock_resolution.
     */
    public SessionBuilder setLockResolution(boolean lock) {
        lockResolution = lock;
        return this;
    }

    /**
     * Stored on the launcher as userLoginToken.
     */
    public SessionBuilder setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        return this;
    }

    /**
     * Forwarded to the launcher as connectCpdConfig and left out of the bundle when empty.
     */
    public SessionBuilder setCpdConfig(String cpdConfig) {
        this.cpdConfig = cpdConfig;
        return this;
    }
    public SessionBuilder setRegionId(String regionId) {
        this.regionId = regionId;
        return this;
    }

    public SessionBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public SessionBuilder setTicket(String value) {
        this.ticket = value;
        return this;
    }

    public SessionBuilder setUser(String value) {
        this.user = value;
        return this;
    }

    public SessionBuilder setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}

/*
 * Sets up the application process and the services started after the privacy agreement. onCreate
 * initialises logging, display info, Flutter lifecycle hooks and preferences, and on first launch
 * records whether the system language is English. start3rdPartyServices then runs security
 * storage, analytics, uuid loading, crash reporting and tracing in an order where storage setup
 * comes first. startFlutterBoost opens the Flutter login page once the engine starts. The uuid is
 * shared through synchronized accessors, and onConfigurationChanged forces the stored language
 * onto the resources.
 */
package com.aliyun.wuying.cloudphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.content.FileProvider;

import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.aliyun.wuying.cloudphonecore.utils.WyTraceMgr;
import com.aliyun.wuying.enterprise.flutterboost.MyFlutterBoostActivity;
import com.aliyun.wuying.sdlog.Log;
import com.aliyun.wuying.tracer.DeviceConfig;
import com.aliyun.wuying.tracer.KeyConfig;
import com.aliyun.wuying.tracer.LinkSymbol;
import com.aliyun.wuying.tracer.ProductConfig;
import com.aliyun.wuying.tracer.Tracer;
import com.aliyun.wuying.tracer.TracerConfig;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostSetupOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;
import com.ut.device.UTDevice;
import com.ut.mini.UTAnalytics;

import android.app.Application;

import app.bridge.FlutterRouteDelegate;
import app.bridge.UuidChannelPlugin;
import app.talmevik.display.DisplayInfo;
import app.secure.storage.FlutterPrefs;
import app.secure.storage.SecureKeyStore;
import app.talmevik.session.settings.SettingsBridge;

import g.l.a.t.c.d_2;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyApplication extends Application {
  public final String appKey = "YOUR_APP_KEY";
  public static List<String> cachedNames = new ArrayList<>();
  public static List<String> pendingNames = new ArrayList<>();
  /**
   * Set to this application in onCreate; null before that.
   */
  public static Context instance = null;
  public String version = "";
  public String uuid = "";
  /**
   * Read from the "ttid" string resource in start3rdPartyServices and handed to the crash reporter
   * and the analytics callbacks.
   */
  public String ttid = "";

  public final String getStringByName(String key) {
    String pkg = this.getPackageName();
    // A name with no matching resource gives id 0, and getString(0) then throws
    // Resources.NotFoundException.
    int resId = this.getResources().getIdentifier(key, "string", pkg);
    return this.getString(resId);
  }

  /**
   * Both accessors lock on this instance, so a uuid written on one thread is seen by a later read
   * on another.
   */
  public synchronized String getUuid() {
    return uuid;
  }

  public final void loadUuidFromSystem() {
    // Runs after startSecurityGuard has set the store's context; an empty result leaves the
    // current uuid unchanged.
    String systemUuid = SecureKeyStore.readString("ro.sd.uuid");
    if (!systemUuid.isEmpty()) {
      this.setUuid(systemUuid);
    }
  }

  public void installApk(final String filePath) {
    Log.i("Talmevik", "upgrade");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    File file = new File(filePath);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", file);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
    } else {
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    }
    try {
      // The installer is started from the activity FlutterBoost reports as current; any failure is
      // only logged.
      FlutterBoost.instance().currentActivity().startActivity(intent);
    } catch (Exception e) {
      Log.i("Talmevik", "upgrade Exception " + e);
    }
  }

  public void initUser(String uuid) {
    // A uuid binds only once: if one is already set, from the system store or an earlier call, the
    // new value is ignored and the tracer is not started again.
    boolean needBind = (getUuid().length() == 0);
    if (needBind) {
      // start tracer
      startTracer(uuid);
      MotuCrashReporter.getInstance().setUserNick(uuid);
      // bind to user
      setUuid(uuid);
    }
  }

  public synchronized void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void start3rdPartyServices() {
    // load ttid
    ttid = getStringByName("ttid");
    Log.i("Talmevik", "start3rdPartyFunction " + ttid);
    // start security guard
    startSecurityGuard(this);
    // init utdid
    startUserTrack();
    // get uuid from system
    loadUuidFromSystem();
    String uuid = getUuid();
    // start mobile crash reporting
    startCrashReporter(uuid);
    // start tracer
    if (uuid.length() > 0) {
      // start tracer immediately if a uuid is known
      startTracer(uuid);
    }
  }

  public boolean startCrashReporter(String uuid) {
    Log.i("Talmevik", "startCrashReporter " + this.version);
    String appVersion = this.version;
    boolean isDebug = false;
    ReporterConfigure cfg = new ReporterConfigure();
    cfg.setEnableDebug(isDebug);
    cfg.setEnableDumpSysLog(true);
    cfg.setEnableDumpRadioLog(true);
    cfg.setEnableDumpEventsLog(true);
    cfg.setEnableCatchANRException(true);
    cfg.setEnableANRMainThreadOnly(true);
    cfg.setEnableDumpAllThread(true);
    cfg.enableDeduplication = false;

    cfg.enableExternalLinster = true;
    // The uuid may still be empty here when no system uuid was found.
    MotuCrashReporter.getInstance().enable(this, appKey + "@android", appKey, appVersion, this.ttid, uuid, cfg);
    return true;
  }

  public boolean startFlutterBoost(Activity activity, int requestCode) {
    Log.i("Talmevik", "startFlutterBoost " + this.version);
    FlutterRouteDelegate delegate = new FlutterRouteDelegate();
    FlutterBoostSetupOptions options = new FlutterBoostSetupOptions.Builder()
      .isDebugLoggingEnabled(false)
      .build();
    // The lambda runs when the engine starts: it adds the uuid plugin, routes four event names to
    // the same delegate, and opens /login with the screen spec. The engine is kept after that
    // activity is destroyed.
    FlutterBoost.instance().setup(this, delegate, engine -> {
      Log.i("Talmevik", "startFlutterBoost onStart: " + engine);
      engine.getPlugins().add(new UuidChannelPlugin());

      FlutterBoost.instance().addEventListener("TicketResponse", delegate);
      FlutterBoost.instance().addEventListener("installPackage", delegate);
      FlutterBoost.instance().addEventListener("setAppLanguage", delegate);
      FlutterBoost.instance().addEventListener("CollaborationResponse", delegate);

      Map<String, Object> params = new HashMap<>();
      params.put("screen", DisplayInfo.getInstance().getFlutterSpec());

      Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class)
      .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
      .destroyEngineWithActivity(false)
      .url("/login")
      .urlParams(params)
      .build(activity);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      // Started for a result from the given activity with the caller's request code.
      activity.startActivityForResult(intent, requestCode);
    }, options);
    return true;
  }

  public final boolean setupFlutterLifecycle() {
    // Called from onCreate, so the callbacks are registered before MainActivity is created.
    FlutterBoost.instance().setupActivityLifecycleCallback(this, false);
    return true;
  }

  public boolean startSecurityGuard(Context context) {
    Log.i("Talmevik", "startSecurityGuard " + this.version);
    try {
      // initialize SDK first
      SecurityGuardManager.getInitializer().initialize(context);
    } catch (Exception ex) {
      // An initialisation failure is only logged; the key store and settings provider are still
      // set up.
      Log.e("Talmevik", "startSecurityGuard with exception " + ex);
    }
    // set app context
    SecureKeyStore.setAppContext(context);
    SecureKeyStore.setDebugEnabled(false);

    // Routes settings reads, writes and removals to SecureKeyStore.
    SettingsBridge.setProvider(new SettingsBridge.SettingsProvider() {
      @Override
      public boolean put(String key, String value) {
        return SecureKeyStore.writeKey(key, value);
      }

      @Override
      public boolean remove(String key) {
        return SecureKeyStore.removeKey(key);
      }

      @Override
      public String get(String key) {
        return SecureKeyStore.readString(key);
      }
    });

    return true;
  }

  public final void startTracer(String userId) {
    Log.i("Talmevik", "startTracer " + this.version + ", uuid " + userId);
    final String appKey = SecureKeyStore.readString("tracer_key");
    final String appSecret = SecureKeyStore.readString("tracer_scr");
    final String uuid = userId;
    // The tracer is configured only when the uuid, key and secret are all non-empty, but the trace
    // handler below is installed in every case.
    if ((uuid.length() > 0) && (appKey.length() > 0) && (appSecret.length() > 0)) {
      // setup device tracer
      Tracer.setup(new TracerConfig() {
        public String environment = "release";
        @Override
        public KeyConfig getKeyConfig() {
          return new KeyConfig(appKey, appSecret);
        }

        @Override
        public DeviceConfig getDeviceConfig() {
          return new DeviceConfig(getApplicationContext(), uuid);
        }

        @Override
        public ProductConfig getProductConfig() {
          return new ProductConfig(
            "mobile",
            environment.equals("release") ? "release" : "developer",
            "cloudphone",
            "1.4.0",
            String.valueOf(2025121216)
          );
        }
      });
    }

    WyTraceMgr.setTraceHandler(new WyTraceMgr.TraceHandler() {
      @Override
      public boolean addTimedTrace(String trace, String attachment, int duration) {
        Tracer.addTraceWithTiming(trace, attachment, duration);
        return false;
      }

      @Override
      public boolean addLinkTimedTrace(String trace, String attachment, int duration, int symbolType, String symbolId, String symbolName, boolean isLinkTrace) {
        LinkSymbol symbol = new LinkSymbol(symbolType, symbolId, symbolName, isLinkTrace);
        Tracer.addLinkTraceWithTiming(trace, symbol, attachment, duration);
        return false;
      }

      @Override
      public boolean addTrace(String value) {
        Tracer.add(value);
        return true;
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.i("Talmevik", "#onConfigurationChanged: " + this + " config = " + newConfig);
    Locale myLocale;
    // The stored choice overrides the system locale: English if set, otherwise Simplified Chinese.
    // Below API 24 only the single locale field exists.
    if (FlutterPrefs.getInstance().getBool("current_is_english", false)) {
      myLocale = Locale.ENGLISH;
    } else {
      myLocale = Locale.SIMPLIFIED_CHINESE;
    }
    Locale.setDefault(myLocale);
    final Resources res = getResources();
    Configuration conf = new Configuration(res.getConfiguration());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList localeList = new LocaleList(myLocale);
      LocaleList.setDefault(localeList);
      conf.setLocales(localeList);
    } else {
      conf.locale = myLocale;
    }
    res.updateConfiguration(conf, res.getDisplayMetrics());
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Logging is initialised before the first log call, under the cache directory's "Logs" folder.
    Log.init(this.getCacheDir().getPath() + File.separatorChar + "Logs");
    version = "1.4.0-R-2025121216";
    Log.i("Talmevik", "#onCreate: " + this);
    DisplayInfo.getInstance().refresh(this, false);
    this.setupFlutterLifecycle();
    // init prefs
    FlutterPrefs pref = FlutterPrefs.getInstance();
    pref.setLogEnabled(false);
    // Preferences are initialised before any getBool or setBool call below.
    pref.init(this);
    // init locale variable
    if (pref.getBool("firstLaunch", true)) {
      boolean isEnglish;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        LocaleList ll = LocaleList.getDefault();
        String lang = ll.get(0).getLanguage();
        isEnglish = lang.equals(new Locale("en").getLanguage());
      } else {
        Locale l = Locale.getDefault();
        isEnglish = l.getLanguage().equals(new Locale("en").getLanguage());
      }
      pref.setBool("current_is_english", isEnglish);
      pref.setBool("firstLaunch", false);
    }
  }

  public final void initUTAnalytics(boolean isDebug) {
    // The callback object returns the ttid, version, a d_2 built from appKey and the isDebug
    // argument.
    UTAnalytics.getInstance().h(this, new g.l.a.a_2() {
      @Override
      public String a() {
        return ttid;
      }

      @Override
      public String b() {
        return version;
      }

      @Override
      public g.l.a.u.a_2 c() {
        return null;
      }

      @Override
      public g.l.a.t.c.a_2 d() {
        return new d_2(appKey);
      }

      @Override
      public boolean g() {
        return isDebug;
      }

      @Override
      public boolean f() {
        return false;
      }

      @Override
      public boolean e() {
        return true;
      }
    });
  }

  public void startUserTrack() {
    Context cxt = this;
    // The utdid is fetched on a background thread and only logged; initUTAnalytics runs at once
    // without waiting for it.
    new Thread(new Runnable() {
      public final Context context = cxt;
      @Override
      public void run() {
        String utdid = UTDevice.getUtdid(this.context);
        Log.i("Talmevik", "startUserTrack " + version + ", utdid " + utdid);
      }
    }).start();

    initUTAnalytics(false);
  }
}

/*
 * Connects FlutterBoost navigation and events to the native streaming session. Flutter page pushes
 * open MyFlutterBoostActivity on a cached engine, while a native push to StreamViewActivity reads
 * the route arguments, builds a session with SessionBuilder and launches it. Named events from
 * Flutter are dispatched in onEvent, and session callbacks travel back to Flutter as events sent
 * through FlutterBoost. The functionality field links the two directions: pushNativeRoute creates
 * it and onEvent later hands collaboration responses to it.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.wuying.cloudphone.MyApplication;
import com.aliyun.wuying.cloudphonecore.func.WyFunctionality;
import com.aliyun.wuying.enterprise.flutterboost.MyFlutterBoostActivity;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import app.device.RemoteControlDialogHelper;
import app.secure.storage.FlutterPrefs;
import app.talmevik.session.SessionBuilder;
import app.talmevik.session.SessionCallback;
import app.talmevik.session.SessionConfigListener;
import app.talmevik.session.SessionEventListener;
import app.talmevik.session.SessionRegistry;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.HashMap;
import java.util.Map;

public class FlutterRouteDelegate  implements FlutterBoostDelegate , EventListener , SessionCallback , SessionEventListener {
    private static final String TAG = "Talmevik";
    /**
     * Replaced on every pushNativeRoute call and null before the first one, so a
     * CollaborationResponse event needs a prior native push.
     */
    public WyFunctionality functionality;
    @Override
    public void onEvent (String name, Map<String, Object> arguments) {
        // arguments is used unconditionally in the log, so callers must send a non-null map;
        // unknown event names are only logged.
        Log.i(TAG, "onEvent: " + name + ", " + arguments.toString());
        if (name.equals("installPackage") && arguments.containsKey("path")) {
            MyApplication app = (MyApplication)FlutterBoost.instance().currentActivity().getApplication();
            app.installApk((String) arguments.get("path"));
        } else if (name.equals("setAppLanguage") && arguments.containsKey("language")) {
            String lang = (String) arguments.get("language");
            FlutterPrefs prefs = FlutterPrefs.getInstance();
            // Stores true only for the exact value lan_en; any other language stores false.
            prefs.setBool("current_is_english",lang.equals("lan_en"));
        }else if (name.equals("CollaborationResponse"))  {
            this.functionality.handleMessage(arguments);
        }else if (name.equals("TicketResponse")) {
            // A TicketResponse is forwarded only if a config listener is registered; ticket and
            // desktopId must be strings or absent for these casts.
            SessionConfigListener listener = SessionRegistry.getInstance().getConfigListener();
            if (listener != null) {
                listener.onConfigChanged((String)arguments.get("ticket"),(String)arguments.get("desktopId"));
            }
        }
    }

    @Override
    public boolean popRoute (FlutterBoostRouteOptions options) {
        // Only logs the options and returns false.
        Log.i(TAG, "popRoute:" + options.toString());
        return false;
    }

    @Override
    public void pushFlutterRoute (FlutterBoostRouteOptions options) {
        Activity activity = FlutterBoost.instance ().currentActivity ();
        // With no current activity there is nothing to start the intent from, so the push is
        // skipped.
        if (activity == null) {
            Log.i(TAG, "pushFlutterRoute : invalid activity");
            return;
        }
        Log.i(TAG, "pushFlutterRoute page " + options.pageName() + " with arguments " +
                    options.arguments().toString() + " Activity = " + activity);
        // Opens the page in a new MyFlutterBoostActivity over a cached engine with a transparent
        // background; destroyEngineWithActivity(false) keeps that engine alive when the activity
        // closes, and uniqueId, url and urlParams carry the route identity, page name and
        // arguments.
        Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(
                                MyFlutterBoostActivity.class)
                                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                                .destroyEngineWithActivity(false)
                                .uniqueId(options.uniqueId())
                                .url(options.pageName())
                                .urlParams(options.arguments())
                                .build(activity);
        activity.startActivity(intent);
    }

    @Override
    public void pushNativeRoute (FlutterBoostRouteOptions options) {
        Activity activity = FlutterBoost.instance ().currentActivity ();
        // A new functionality object with fixed state answers is built on every native push,
        // whatever the page, and becomes the field that onEvent uses.
        functionality = new WyFunctionality() {
            @Override
            public boolean isSwitchable() {
                return true;
            }

            @Override
            public boolean isDraggable() {
                return true;
            }

            @Override
            public boolean isVisibleOnScreen() {
                return true;
            }

            @Override
            public boolean isStarted() {
                return false;
            }

            @Override
            public boolean isPaused() {
                return true;
            }

            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public boolean isFullscreen() {
                return false;
            }
        };

        // Callbacks from the functionality go to the RemoteControlDialogHelper singleton.
        functionality.setCallback(RemoteControlDialogHelper.getInstance());
        Log.i(TAG, "pushNativeRoute page " + options.pageName() + " with arguments " +
                options.arguments().toString() + " Activity = " + activity);
        // Only StreamViewActivity launches a session; any other native page name is logged and
        // otherwise ignored.
        if (options.pageName().equals("StreamViewActivity")) {
            // Registers this delegate as the session event listener in SessionRegistry.
            SessionRegistry.getInstance().setEventListener(this);
            WyFunctionality.WyResourceType type;
            // clientType must be present as an Integer, since the unboxing cast fails otherwise; 0
            // maps to desktop, 1 to app, 2 to phone, and any other value falls back to desktop.
            int clientType =  (int) options.arguments ().get("clientType");
            switch(clientType){
                case 0:
                    type = WyFunctionality.WyResourceType.WyCloudDesktop;
                    break;
                case 1:
                    type = WyFunctionality.WyResourceType.WyCloudApp;
                    break;
                case 2:
                    type = WyFunctionality.WyResourceType.WyCloudPhone;
                    break;
                default:
                    type = WyFunctionality.WyResourceType.WyCloudDesktop;
            }
            // isDesktopGroup only upgrades a desktop: clientType 0 with true gives
            // WyCloudDesktopGroup, while clientType 1 with true stays WyCloudApp; a non-Boolean
            // value is ignored.
            if (options.arguments ().containsKey("isDesktopGroup")) {
                Object value = options.arguments ().get("isDesktopGroup");
                if (value instanceof Boolean && (Boolean)value && type == WyFunctionality.WyResourceType.WyCloudDesktop) {
                    type = WyFunctionality.WyResourceType.WyCloudDesktopGroup;
                }
            }
            // 通过SessionBuilder构建Session
            SessionBuilder builder = new SessionBuilder()
                    .setCallback(this)
                    .from(activity)
                    .setResourceType(type)
                    .setSessionId((String) options.arguments ().get("sessionId"))
                    .setRegionId((String) options.arguments ().get("regionId"))
                    .setLoginToken((String) options.arguments ().get("loginToken"))
                    .setHttpUrl((String) options.arguments ().get("httpUrl"))
                    .setAndroidInstanceId((String) options.arguments ().get("androidInstanceId"))
                    .setTicket((String) options.arguments ().get("ticket"))
                    .setVpcEnabled(((String)options.arguments ().get("vpc")).equals("true"))
                    .setUser((String) options.arguments ().get("username"))
                    .setInstanceId((String) options.arguments ().get("desktopId"))
                    .setCreateTime((String) options.arguments ().get("create_time"))
                    .setLockResolution("ON".equals(options.arguments ().get("lockResolution")))
                    .setUuid((String) options.arguments ().get("uuid"))
                    .setFunctionality(functionality);
            // The required arguments above are read without checks: vpc must be a String and
            // counts only when it equals "true", lockResolution is true only for "ON" and
            // tolerates absence; the optional keys from here on are each applied only when present
            // with the expected type and skipped otherwise.
            if (options.arguments ().containsKey("isSupportHibernation")) {
                Object value = options.arguments ().get("isSupportHibernation");
                if (value instanceof Boolean) {
                    Boolean isSupportHibernation = (Boolean) value;
                    builder.setSupportHibernate(isSupportHibernation);
                    FlutterPrefs prefs = FlutterPrefs.getInstance();
                    // The hibernation flag is also written to FlutterPrefs under
                    // desktop_support_hibernate besides going to the builder.
                    prefs.setBool("desktop_support_hibernate",isSupportHibernation);
                }
            }
            if (options.arguments ().containsKey("guestOSType")) {
                Object value = options.arguments ().get("guestOSType");
                if (value instanceof String) {
                    builder.setGuestOsType((String) value);
                }
            }

            if (options.arguments ().containsKey("connectTimerType")) {
                Object value = options.arguments ().get("connectTimerType");
                // Only an Integer is accepted here and for the interval below; a number arriving
                // as another boxed type such as Long is skipped.
                if (value instanceof Integer) {
                    builder.setConnectTimerType((Integer) value);
                }
            }
            if (options.arguments ().containsKey("connectTimerInterval")) {
                Object value = options.arguments ().get("connectTimerInterval");
                if (value instanceof Integer) {
                    builder.setConnectTimerInterval((Integer) value);
                }
            }
            if (options.arguments ().containsKey("connectTimerOperation")) {
                Object value = options.arguments ().get("connectTimerOperation");
                if (value instanceof String) {
                    builder.setConnectTimerOperation((String) value);
                }
            }
            if (options.arguments ().containsKey("peripherals")) {
                Object value = options.arguments ().get("peripherals");
                if (value instanceof String) {
                    // The peripherals string is passed to setCpdConfig unchanged.
                    builder.setCpdConfig((String) value);
                }
            }
            // The route's requestCode is passed through to launch.
            builder.build().launch(options.requestCode());
        }
    }

    @Override
    public void onReconnect(String desktopId, int reason) {
        Log.i(TAG, "onReconnect:"+desktopId+",reason:"+reason);
        Map<String, Object> args = new HashMap<>();
        args.put("reason",reason);
        args.put("desktopId",desktopId);
        FlutterBoost.instance().sendEventToFlutter("StreamViewReconnect", args);
    }

    @Override
    public void onStatusChanged(Map<String, Object> data) {
        // Forwards the status map unchanged to Flutter as RequestCollaboration.
        FlutterBoost.instance().sendEventToFlutter("RequestCollaboration",data);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onError(String reason) {
        // Reports session errors to Flutter as a StreamViewEvent whose only entry is the reason
        // string.
        Map<String, Object> args = new HashMap<>();
        args.put("reason",reason);
        FlutterBoost.instance().sendEventToFlutter("StreamViewEvent", args);
    }


}

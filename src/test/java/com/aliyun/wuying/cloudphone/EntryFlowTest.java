/*
 * Covers the app's entry path under Robolectric. Each test starts from a fresh FlutterPrefs
 * singleton and cleared FlutterBoost events, launches MainActivity as the launcher would, and
 * reads the agreement fragment by its tag. Consent is stored in prefs and leads to the Flutter
 * login route. The Flutter side is imitated through FlutterBoost calls for events, the uuid method
 * channel and a native route push, and the stream activity built from that route is checked as
 * connected. SessionBuilder's choice of functionality and the stored language setting are tested
 * on their own.
 */
package com.aliyun.wuying.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.agreement.AgreementFragment;
import app.functionality.CloudPhoneFunctionality;
import app.secure.storage.FlutterPrefs;
import app.talmevik.session.SessionBuilder;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.func.WyFunctionality;
import com.aliyun.wuying.enterprise.flutterboost.MyFlutterBoostActivity;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.plugin.common.RecordedResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The entry path: consent, the Flutter login page, the uuid channel and the native stream route.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryFlowTest {

    /**
     * Clears events left by earlier tests and drops the cached prefs singleton, so getInstance
     * builds a new one bound to this test's application.
     */
    @Before
    public void setUp() {
        FlutterBoost.instance().clearSentEvents();
        FlutterPrefs.instance = null;
        FlutterPrefs.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Launches with a launcher intent, runs the activity through setup, then idles the main looper
     * so posted start-up work, such as showing the agreement, has run.
     */
    private MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Null when no fragment has that tag, which is how the tests check that the agreement is gone.
     */
    private AgreementFragment agreement(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("AgreementDialog");
        return (AgreementFragment) fragment;
    }

    @Test
    public void firstLaunchShowsAgreement() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The Logs directory under the cache directory already exists once the application is
        // created, before any activity starts.
        assertTrue(new java.io.File(app.getCacheDir(), "Logs").isDirectory());
        MainActivity activity = launch();
        AgreementFragment dialog = agreement(activity);
        assertNotNull(dialog);
        assertTrue(dialog.agreementText.getText().toString().contains(dialog.getLinkText(false)));
        assertTrue(dialog.confirmButton.isShown());
        assertTrue(dialog.rejectButton.isShown());
    }

    @Test
    public void confirmStartsFlutterLoginAndIsRemembered() {
        MainActivity activity = launch();
        agreement(activity).confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Consent is stored as the string true, the agreement fragment is removed, and the next
        // started activity is the Flutter container at /login.
        assertEquals("true", FlutterPrefs.getInstance().getString("privacyAgreement", ""));
        assertNull(agreement(activity));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyFlutterBoostActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("/login", login.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        assertTrue(((MyApplication) activity.getApplication()).ttid.length() > 0);
        Map<String, Object> language = new HashMap<>();
        language.put("language", "lan_en");
        // Events sent as if from Flutter; each send is expected to return 1.
        assertEquals(1, FlutterBoost.instance().sendEventFromFlutter("setAppLanguage", language));
        assertEquals(1, FlutterBoost.instance().sendEventFromFlutter("TicketResponse", new HashMap<>()));

        // Launched again in the same test, prefs still hold consent, so no agreement shows and an
        // activity starts at once.
        MainActivity again = launch();
        assertNull(agreement(again));
        assertNotNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void configurationChangeAppliesStoredLanguage() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // With current_is_english false, a configuration change switches the application's
        // resources to simplified Chinese.
        FlutterPrefs.getInstance().setBool("current_is_english", false);
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void rejectGoesBackAndLinksOpenViews() {
        MainActivity activity = launch();
        agreement(activity).rejectButton.performClick();
        // Reject moves the task to the back rather than finishing it.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Both link kinds start an ACTION_VIEW intent, read back in the order they were started.
        activity.onLinkClicked(true);
        activity.onLinkClicked(false);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void uuidChannelBindsFirstUuidOnly() {
        MainActivity activity = launch();
        agreement(activity).confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String channel = "com.aliyun.wuying.enterprise/boost_plugin";
        Map<String, Object> args = new HashMap<>();
        args.put("uuid", "user-1");
        // The first uuid binds and returns true; a later uuid is ignored, a call without a uuid
        // returns false, and an unknown method is not implemented.
        RecordedResult first = FlutterBoost.instance().invokeMethodFromFlutter(channel, "onUuidChanged", args);
        assertEquals(Boolean.TRUE, first.value);
        args.put("uuid", "user-2");
        FlutterBoost.instance().invokeMethodFromFlutter(channel, "onUuidChanged", args);
        assertEquals("user-1", ((MyApplication) activity.getApplication()).getUuid());
        RecordedResult none = FlutterBoost.instance().invokeMethodFromFlutter(channel, "onUuidChanged", new HashMap<>());
        assertEquals(Boolean.FALSE, none.value);
        RecordedResult other = FlutterBoost.instance().invokeMethodFromFlutter(channel, "other", null);
        assertEquals(RecordedResult.Status.NOT_IMPLEMENTED, other.status);
    }

    @Test
    public void sessionBuilderPicksFunctionalityByResourceType() {
        MainActivity activity = launch();
        // Without from(activity), build returns null. With it, the resource type picks the
        // functionality, none is chosen without a type, and a functionality set explicitly is kept
        // as given.
        assertNull(new SessionBuilder().build());
        assertTrue(new SessionBuilder().from(activity).setResourceType(WyFunctionality.WyResourceType.WyCloudPhone)
                .build().functionality instanceof CloudPhoneFunctionality);
        assertNull(new SessionBuilder().from(activity).build().functionality);
        WyFunctionality given = new CloudPhoneFunctionality();
        assertEquals(given, new SessionBuilder().from(activity).setResourceType(WyFunctionality.WyResourceType.WyCloudPhone)
                .setFunctionality(given).build().functionality);
    }

    /**
     * Arguments shaped like the Flutter route's map; only clientType varies, and desktopId and
     * ticket come back as the id and ticket extras checked below.
     */
    public static Map<String, Object> sessionArgs(int clientType) {
        Map<String, Object> args = new HashMap<>();
        args.put("clientType", clientType);
        args.put("vpc", "false");
        args.put("desktopId", "acp-1");
        args.put("ticket", "ticket-1");
        args.put("username", "alice");
        args.put("create_time", "2026-12-01 10:00:00");
        args.put("uuid", "user-1");
        return args;
    }

    @Test
    public void nativeRouteOpensConnectedStream() {
        MainActivity activity = launch();
        agreement(activity).confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the login intent off the queue so the next one read is the stream's.
        shadowOf(activity).getNextStartedActivity();
        FlutterBoost.instance().pushNativeRouteFromFlutter(new FlutterBoostRouteOptions.Builder()
                .pageName("StreamViewActivity").arguments(sessionArgs(2)).requestCode(7).build());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("acp-1", intent.getStringExtra("id"));
        assertEquals("ticket-1", intent.getStringExtra("ticket"));

        // Builds the stream activity from the route's intent; it registers itself as
        // currentInstance and copies create_time into createTime.
        StreamViewActivity stream = Robolectric.buildActivity(StreamViewActivity.class, intent).setup().get();
        assertEquals(stream, StreamViewActivity.currentInstance);
        assertEquals("2026-12-01 10:00:00", stream.createTime);
        // After idling, the stream reports connected, the loading view is hidden and no GIF view
        // was created.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stream.isStreamConnected());
        assertEquals(View.GONE, stream.loadingView.getVisibility());
        assertNull(stream.loadingGifView);
    }
}

/*
 * Robolectric tests that start MainActivity, accept the agreement dialog and then fire bridge
 * events through FlutterBoost as if they came from Dart, checking the intents started, the stored
 * prefs and the locale. Each test begins with fresh prefs and with the intent that confirming the
 * agreement starts, kept in login and reused to build a Flutter page.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.os.Looper;

import app.agreement.AgreementFragment;
import app.secure.storage.FlutterPrefs;

import com.aliyun.wuying.cloudphone.MainActivity;
import com.aliyun.wuying.cloudphone.MyApplication;
import com.aliyun.wuying.enterprise.flutterboost.MyFlutterBoostActivity;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Bridge events from the Dart side: install package, app language, other Flutter pages, popRoute. */
@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeEventsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Intent login;

    @Before
    public void startFlutter() {
        // Clearing the singleton makes each test initialise prefs anew, so a language stored by
        // one test does not carry into the next.
        FlutterPrefs.instance = null;
        FlutterPrefs.getInstance().init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = controller.get();
        // Idling the main looper runs the posted work first, so the agreement dialog exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AgreementFragment) main.getSupportFragmentManager().findFragmentByTag("AgreementDialog")).confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent that confirming the agreement starts is kept for building
        // MyFlutterBoostActivity later.
        login = shadowOf(main).getNextStartedActivity();
    }

    private static Map<String, Object> args(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void installPackageStartsInstallerThroughFileProvider() throws Exception {
        File apk = new File(main.getExternalFilesDir(""), "update.apk");
        apk.createNewFile();
        // The handler's return value is expected to be 1 for this event.
        assertEquals(1, FlutterBoost.instance().sendEventFromFlutter("installPackage", args("path", apk.getPath())));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared as a content URI from the app's fileProvider authority, with a read
        // grant so the installer can open it.
        assertEquals("content", install.getData().getScheme());
        assertEquals(main.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With checkActivities(true), Robolectric throws when no activity resolves an intent; the
        // second send has no assertion, so it passes only if the handler lets no exception escape.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FlutterBoost.instance().sendEventFromFlutter("installPackage", args("path", apk.getPath()));
    }

    @Test
    public void setAppLanguageIsAppliedByPagesAndApplication() {
        FlutterBoost.instance().sendEventFromFlutter("setAppLanguage", args("language", "lan_en"));
        assertTrue(FlutterPrefs.getInstance().getBool("current_is_english", false));
        Robolectric.buildActivity(MyFlutterBoostActivity.class, login).setup();
        // A page created after the event applies the stored English choice.
        assertEquals(Locale.ENGLISH, LocaleList.getDefault().get(0));

        FlutterBoost.instance().sendEventFromFlutter("setAppLanguage", args("language", "lan_cn"));
        assertFalse(FlutterPrefs.getInstance().getBool("current_is_english", true));
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // A configuration change on the application re-applies the stored choice, which switches
        // the default locale to Simplified Chinese.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
    }

    @Test
    public void pushFlutterRouteOpensPageOnCachedEngine() {
        FlutterBoostRouteOptions options = new FlutterBoostRouteOptions.Builder()
                .pageName("/settings").arguments(args("tab", "about")).uniqueId("page-2").build();
        FlutterBoost.instance().pushFlutterRouteFromFlutter(options);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(MyFlutterBoostActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("/settings", page.getStringExtra(FlutterBoostActivity.EXTRA_URL));
        assertEquals("page-2", page.getStringExtra(FlutterBoostActivity.EXTRA_UNIQUE_ID));
        // The page runs on the cached engine and must not destroy it when the activity goes away.
        assertEquals(FlutterBoost.ENGINE_ID, page.getStringExtra(FlutterBoostActivity.EXTRA_CACHED_ENGINE_ID));
        assertFalse(page.getBooleanExtra(FlutterBoostActivity.EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, true));
        assertEquals("about", ((Map<?, ?>) page.getSerializableExtra(FlutterBoostActivity.EXTRA_URL_PARAMS)).get("tab"));
        // popRoute for this route is expected to return false.
        assertFalse(FlutterBoost.instance().delegate().popRoute(options));

        controller.pause().stop().destroy();
        // With MainActivity destroyed there is no current activity; the last push passes only if
        // no exception escapes.
        assertNull(FlutterBoost.instance().currentActivity());
        FlutterBoost.instance().pushFlutterRouteFromFlutter(options);
    }
}

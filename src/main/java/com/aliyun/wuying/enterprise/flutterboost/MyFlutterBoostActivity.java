/*
 * Flutter-boost container activity that chooses English or Simplified Chinese from a stored flag
 * before its base context is attached, and applies the display orientation once it is created.
 * When the system recreates it with saved state, it does not restore. Instead it relaunches
 * MainActivity in a fresh task and exits the process. The remaining lifecycle overrides only log
 * and then defer to the superclass.
 */
package com.aliyun.wuying.enterprise.flutterboost;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import app.secure.storage.FlutterPrefs;
import app.talmevik.display.DisplayInfo;
import com.aliyun.wuying.cloudphone.MainActivity;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.util.Locale;

public class MyFlutterBoostActivity extends FlutterBoostActivity {
    private static final String TAG = "Talmevik";

    @Override
    public void attachBaseContext(Context newBase) {
        Log.i(TAG, "attachBaseContext: Context " + newBase + " " + this);
        // Changes the Configuration object held by the base context's resources in place. On API
        // 24 and above, it also replaces the process-wide default LocaleList. All of this happens
        // before super.attachBaseContext receives the unchanged context.
        Configuration config = newBase.getResources().getConfiguration();
        Locale locale;
        boolean isEnglish = FlutterPrefs.getInstance().getBool("current_is_english", false);
        if (isEnglish) {
            locale = Locale.ENGLISH;
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        } else {
            config.setLocale(locale);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "#onConfigurationChanged: " + this + " config = " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "#onCreate: Intent " + getIntent().toString() + ", " + this);
        // Non-null saved state means the activity is being recreated by the system. Instead of
        // restoring, it starts MainActivity in a new, cleared task with no transition animation,
        // then ends the process. Because exit does not return, super.onCreate is never reached on
        // this path.
        if (savedInstanceState != null) {
            Log.i(TAG, "#onCreate: Restart APK");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            Runtime.getRuntime().exit(0);
        }
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the orientation is applied to an activity that has been
        // fully created.
        DisplayInfo.getInstance().applyOrientation(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "#onDestroy: " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "#onPause: " + this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "#onRestart: " + this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "#onRestoreInstanceState: " + this);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "#onResume: " + this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "#onSaveInstanceState: " + this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "#onStart: " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "#onStop: " + this);
    }
}

/*
 * Makes app startup wait on a stored privacy agreement. onCreate (only when this activity is the
 * task root) and onNewIntent both call checkPrivacyAgreement. That method either shows the
 * AgreementFragment dialog or, if the "privacyAgreement" preference is "true", calls startApp. The
 * fragment reports back through the three listener interfaces: confirming saves the flag,
 * dismisses the dialog and starts the app, while rejecting sends the task to the back. startApp
 * hands control to MyApplication, which starts services and opens the Flutter container.
 */
package com.aliyun.wuying.cloudphone;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.agreement.AgreementFragment;
import app.talmevik.display.DisplayInfo;
import app.secure.storage.FlutterPrefs;

import com.aliyun.wuying.sdlog.Log;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements AgreementFragment.ConfirmListener, AgreementFragment.RejectListener, AgreementFragment.AgreementListener {
  public final String logTag = "Talmevik";
  /**
   * Passed to MyApplication.startFlutterBoost, which launches the Flutter activity for a result
   * with it; onActivityResult here only logs.
   */
  public final int requestCode = 996;
  /**
   * Null means no dialog is tracked; showAgreementDialog can recover a restored instance by its
   * tag.
   */
  public AgreementFragment agreementDialog = null;

  @Override
  public void onReject() {
    // The task goes to the background without finishing and the flag stays unset, so the next
    // checkPrivacyAgreement shows the dialog again.
    moveTaskToBack(true);
  }

  @Override
  public void onLinkClicked(boolean isSpec) {
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      if (isSpec) {
        // specification
        intent.setData(Uri.parse("https://privacy.example/end-user-privacy-notice"));
      } else {
        // policy
        intent.setData(Uri.parse("https://terms.example/privacy-policy.html"));
      }
      startActivity(intent);
    } catch (Exception ex) {
      Log.i(logTag, "onGeneralClick: ignore exception " + ex);
    }
  }

  @Override
  public void onConfirm() {
    // Saved before starting the app so that later checkPrivacyAgreement calls skip the dialog; the
    // check compares against exactly "true".
    FlutterPrefs.getInstance().setString("privacyAgreement", "true");
    dismissAgreementDialog();
    startApp();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.i(logTag, "onActivityResult: " + this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i(logTag, "#onConfigurationChanged: " + this + " config = " + newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(logTag, "#onCreate: " + getIntent() + ", " + this);
    // A second instance launched on top of an existing task finishes before the agreement check,
    // so the dialog and startApp are not run twice.
    if (!isTaskRoot()) {
      // only keep this activity when it is the task root
      Log.i(logTag, "#onCreate: finish myself " + this);
      finish();
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
      // refresh display info in multi-window mode
      DisplayInfo.getInstance().refresh(this.getApplication(), true);
    }

    // apply current orientation
    DisplayInfo.getInstance().applyOrientation(this);

    // set content view from layout
    setContentView(R.layout.activity_welcome);
    checkPrivacyAgreement();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(logTag, "#onDestroy: " + this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls see it; after agreement, each new
    // intent calls startApp again through the check.
    setIntent(intent);
    Log.i(logTag, "#onNewIntent: " + getIntent() + ", " + this);
    checkPrivacyAgreement();
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.i(logTag, "#onPause: " + this);
  }

  @Override
  public void onRestart() {
    super.onRestart();
    Log.i(logTag, "#onRestart: " + this);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Log.i(logTag, "#onRestoreInstanceState: " + this);
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i(logTag, "#onResume: " + this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.i(logTag, "#onSaveInstanceState: " + this);
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.i(logTag, "#onStart: " + this);
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.i(logTag, "#onStop: " + this);
  }

  public final void dismissAgreementDialog() {
    try {
      if (agreementDialog == null) {
        return;
      }
      if (agreementDialog.isAdded()) {
        // dismiss is called only when the fragment is attached, but the reference is cleared
        // either way; an IllegalStateException skips the clearing and leaves it set.
        agreementDialog.dismiss();
      }
      agreementDialog = null;
    } catch (IllegalStateException ex) {
      Log.w(logTag, "dismissAgreementDialog, handle exception " + ex);
    }
  }

  public final void checkPrivacyAgreement() {
    // check if agreed already
    String agree = FlutterPrefs.getInstance().getString("privacyAgreement", "false");
    // An unset preference yields "false", so any value other than "true" shows the dialog.
    if (!agree.equals("true")) {
      // show privacy and permission statement
      showAgreementDialog();
      return;
    }
    startApp();
  }

  public final void showAgreementDialog() {
    Log.i(logTag, "showAgreementDialog: " + this);
    // Reuses the existing fragment, or the one restored with a recreated activity; isAdded stops a
    // second show when onNewIntent arrives while it is visible.
    if (agreementDialog == null) {
      agreementDialog = (AgreementFragment) getSupportFragmentManager().findFragmentByTag("AgreementDialog");
    }
    if (agreementDialog == null) {
      agreementDialog = new AgreementFragment();
    }
    try {
      if (!agreementDialog.isAdded()) {
        agreementDialog.show(getSupportFragmentManager(), "AgreementDialog");
      }
    } catch (IllegalStateException ex) {
      Log.w(logTag, "showAgreementDialog, handle exception " + ex);
    }
  }

  public final void startApp() {
    // The cast requires MyApplication to be the application class; services start before Flutter
    // so that the uuid and storage are ready.
    MyApplication app = (MyApplication) getApplication();
    app.start3rdPartyServices();
    app.startFlutterBoost(this, requestCode);
  }
}

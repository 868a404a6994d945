/*
 * Hosts the remote stream: onCreate reads the session extras into the StreamView config, registers
 * cameras, the shell and phone-control channels, the float window, the file-transfer settings and
 * a network callback, and only then starts the stream. Connection callbacks drive the rest:
 * onConnected marks the stream active and closes a pending reconnect through DisconnectRunnable,
 * onConnectionLost hands off to ReconnectRunnable, and onConfigChanged swaps in a new ticket and
 * reconnects. onResume reads the public flag reconnecting to decide whether the reconnect dialog
 * is shown again or dropped. The static currentInstance and the registry's config listener point
 * at this screen until onDestroy clears them.
 */
package com.aliyun.wuying.cloudphonecore.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.camera.Camera2Controller;
import app.camera.Device;
import app.core.AppContext;
import app.device.AdbShellChannel;
import app.device.PhoneControlChannel;
import app.device.RemoteControlDialogHelper;
import app.device.StreamResolution;
import app.device.TimestampHolder;
import app.file.ops.OssTransferManager;
import app.stream.callback.DisconnectRunnable;
import app.stream.callback.HideGifRunnable;
import app.stream.callback.NetworkReconnectCallback;
import app.stream.callback.ReconnectRunnable;
import app.stream.callback.RetryConfig;
import app.floatmenu.FloatMenuDialog;
import app.floatwindow.FloatViewManager;
import app.player.LocalMediaPlayer;
import app.prefs.FlutterPrefs;
import app.resource.ids.MenuIds;
import app.stream.dialog.DialogManager;
import app.stream.dialog.NoticeDialog;
import app.stream.dialog.ReconnectDialog;
import app.talmevik.session.SessionConfigListener;
import app.talmevik.session.SessionEventListener;
import app.talmevik.session.SessionRegistry;

import com.aliyun.wuying.aspsdk.aspengine.ASPFlowType;
import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.aspsdk.aspengine.ScreenRotation;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.cloudphone.R;
import com.aliyun.wuying.cloudphonecore.layout.FloatView;
import com.aliyun.wuying.cloudphonecore.view.GifView;
import com.aliyun.wuying.sdlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stream screen: it reads the session extras that StreamLauncher puts, shows the loading view
 * and connects the stream; the dialogs reach it through its DialogManager.
 */
public class StreamViewActivity extends AppCompatActivity implements StreamView.ConnectionListener, SessionConfigListener, PhoneControlChannel.PhoneControlListener {
    public static final String TAG = "StreamViewActivity";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer screen created before this one is destroyed keeps its reference.
     */
    public static StreamViewActivity currentInstance;

    /**
     * Created in onCreate and released in onDestroy; the float menu and notice dialogs are reached
     * through its fields.
     */
    public DialogManager dialogManager;
    public ActivityResultLauncher<String[]> sensorPermissionLauncher;
    public ActivityResultLauncher<Intent> filePickerLauncher;
    public StreamView streamView;
    /**
     * Last statistics report, replaced on each call to onStatistics; null until the first report
     * arrives.
     */
    public IStatisticsListener.StatisticsInfo statisticsInfo;
    public RetryConfig policy;
    /**
     * Null when there is no reconnect dialog, in which case showReconnectDialog does nothing.
     */
    public ReconnectDialog reconnectDialog;
    public View loadingView;
    public GifView loadingGifView;
    public String instanceId;
    public String createTime;
    public boolean compactFloatMenu;
    public boolean firstLaunch = true;
    public boolean reconnecting;
    /**
     * True from onPause until the next onResume.
     */
    public boolean paused;
    /**
     * True from onConnected until onConnectionLost or disconnectAsp.
     */
    public boolean streamActive;
    public boolean isJoinCollaboration;
    /**
     * Passed with instanceId to the session event listener by notifyReconnectListener.
     */
    public int reconnectReason;
    /**
     * One Device per camera registered in addCameras, in camera-id order.
     */
    public final List<Device> devices = new ArrayList<>();
    /**
     * Keyed by the controller's name, the same name given to streamView.addCamera, so the camera
     * listener can find the controller from the name the stream reports.
     */
    public final java.util.Map<String, Camera2Controller> cameras = new java.util.HashMap<>();
    public NetworkReconnectCallback networkCallback;
    public boolean floatViewEnabled;
    public FloatView floatView;
    public FloatViewManager floatViewManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        // Missing extras fall back to an empty Bundle, so each getString below returns its default
        // instead of failing on null.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Also serves as the shell channel's device key and as the fallback for Session_Id and
        // Android_Instance_Id below.
        instanceId = extras.getString("id", "");
        createTime = extras.getString("create_time", "");
        dialogManager = new DialogManager(this);
        // Both launchers are registered during onCreate because AndroidX requires registration
        // before the activity is started; registering later throws.
        sensorPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> Log.i(TAG, "sensor permissions " + result));
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onFilesPicked(result.getData()));
        // Must come before the findViewById calls, which would otherwise return null.
        setContentView(R.layout.activity_stream_view);
        loadingView = findViewById(R.id.loading_view);
        loadingGifView = findViewById(R.id.loading_gif);
        // The StreamView is built in code and fills stream_container; setStreamViewToAct puts it
        // back into the same container.
        streamView = new StreamView(this);
        ((ViewGroup) findViewById(R.id.stream_container)).addView(streamView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The whole extras bundle becomes the stream config; onConfigChanged and setResolutionSize
        // later read it back, change keys and set it again.
        streamView.setConfig(extras);
        streamView.setConnectionListener(this);
        streamView.setStatisticsListener(this::onStatistics);
        // onStatistics receives each report.
        streamView.setStatisticsInterval(1000);
        streamView.setMediaStreamPlayer(new LocalMediaPlayer());
        // Cameras are registered before streamView.start() at the end of onCreate.
        addCameras();
        // The shared shell channel is keyed to this instance before the stream takes it.
        AdbShellChannel.getInstance().deviceKey = instanceId;
        streamView.addLyncChannel(AdbShellChannel.getInstance());
        // The phone-control singleton calls back into this activity.
        PhoneControlChannel.getInstance().listener = this;
        streamView.addDataChannel(PhoneControlChannel.getInstance());
        // A weak reference, so the helper singleton does not keep a finished activity reachable.
        RemoteControlDialogHelper.getInstance().activityRef = new WeakReference<>(this);
        floatView = findViewById(R.id.float_view);
        floatView.setActivity(this);
        floatView.setMyOnClickListener(v -> dialogManager.showDialog("float_menu"));
        // With no saved choice this is false, so leaving the screen offers the guide instead of
        // the float window.
        floatViewEnabled = FlutterPrefs.getInstance().getBoolean("float_view_enabled", false);
        floatViewManager = new FloatViewManager(this, dialogManager, extras.getString("Session_Id", instanceId));
        // Lets onConfigChanged receive new tickets; onDestroy removes it only if it is still this
        // activity.
        SessionRegistry.getInstance().setConfigListener(this);
        OssTransferManager transfer = OssTransferManager.getInstance();
        // The transfer singleton takes its session credentials from the same extras;
        // Android_Instance_Id falls back to instanceId.
        transfer.apiHost = extras.getString("Http_Url", "");
        transfer.productName = "CloudPhone";
        transfer.regionId = extras.getString("Region_Id", "");
        transfer.loginToken = extras.getString("User_Login_Token", "");
        transfer.sessionId = extras.getString("Session_Id", "");
        transfer.instanceId = extras.getString("Android_Instance_Id", instanceId);
        transfer.attachActivity(this);
        // The same callback object is unregistered in onDestroy.
        networkCallback = new NetworkReconnectCallback(this);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
        // Started last, once every channel, camera and listener is in place.
        streamView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A reconnect that ended while paused left its dialog in place (DisconnectRunnable).
        if (!reconnecting) {
            // With no reconnect in progress, the dialog is dismissed and its reference dropped;
            // otherwise showReconnectDialog shows it again.
            dismissReconnectDialog();
            destroyReconnectDialog();
        } else {
            showReconnectDialog();
        }
        // The float window is closed whenever the screen is visible again.
        floatViewManager.dismissFloatView();
    }

    /**
     * Leaving the screen carries the stream on in the float window, once it is enabled and the
     * overlay permission is held; while it is not enabled, leaving offers the guide that enables it.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the float view is enabled but the overlay permission is missing, neither branch
        // runs and nothing happens.
        if (floatViewEnabled && Settings.canDrawOverlays(this)) {
            floatViewManager.showFloatView(streamView);
        } else if (!floatViewEnabled) {
            dialogManager.showDialog("float_view_guide");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Order of teardown: transfers, dialogs, network callback, static references, then
        // super.onDestroy().
        OssTransferManager.getInstance().clearAllAsync(this);
        dialogManager.release();
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        if (currentInstance == this) {
            currentInstance = null;
        }
        if (SessionRegistry.getInstance().getConfigListener() == this) {
            SessionRegistry.getInstance().setConfigListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "connected " + instanceId);
        streamActive = true;
        // Dialogs turn with the stream's rotation, which a session starts at ROTATION_0.
        setScreenRotation(streamView.getScreenRotation());
        // The stream size is the full display in pixels, not the view's size.
        StreamResolution.getInstance().updateStreamSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        TimestampHolder.getInstance().timestamp = System.currentTimeMillis();
        // run() is called directly, so the runnable executes on this callback's thread rather than
        // on a new one.
        new HideGifRunnable(this).run();
        if (reconnecting) {
            // A connect that follows a loss ends the reconnect flow with false.
            new DisconnectRunnable(this, false).run();
        }
        // The bridge is only told when one is set.
        if (AppContext.bridge != null) {
            AppContext.bridge.onReady();
        }
    }

    /**
     * The stream closed (disconnectAsp): Flutter hears the reason and the screen ends.
     */
    @Override
    public void onDisconnected(String reason) {
        Log.i(TAG, "disconnected: " + reason);
        if (AppContext.bridge != null) {
            AppContext.bridge.onError(reason);
        }
        // finish() ends the screen, which leads to the cleanup in onDestroy.
        finish();
    }

    @Override
    public void onConnectionLost(String reason) {
        Log.i(TAG, "stream lost: " + reason);
        // Cleared before the reconnect runnable runs synchronously on this thread.
        streamActive = false;
        new ReconnectRunnable(this).run();
    }

    /**
     * The Dart side answers a reconnect with a new ticket for this desktop.
     */
    @Override
    public void onConfigChanged(String ticket, String desktopId) {
        // Only the ticket key is replaced; all other config keys are kept, and the config is set
        // back before reconnect so the new ticket is used.
        Bundle config = streamView.getConfig();
        config.putString("ticket", ticket);
        streamView.setConfig(config);
        streamView.reconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, back included, without calling super, so no key reaches the
        // default activity handling and back does not close the screen.
        streamView.sendKeyEvent(event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        streamView.sendKeyEvent(event);
        return true;
    }

    /**
     * Keeps the stream's statistics for the metrics panel, and shows its latency on the open float
     * menu's Network tile.
     */
    public void onStatistics(IStatisticsListener.StatisticsInfo info) {
        statisticsInfo = info;
        FloatMenuDialog menu = dialogManager.floatMenuDialog;
        // Statistics are still stored when the menu is not created or not showing; only the tile
        // update is skipped.
        if (menu == null || !menu.isDialogShowing()) {
            return;
        }
        List<FloatMenuDialog.InfoItem> items = menu.infoAdapter.getCurrentList();
        // Finds the tile with a probe item carrying MenuIds.metricsItem, so the match depends on
        // how InfoItem defines equals.
        int index = items.indexOf(new FloatMenuDialog.InfoItem("", "", MenuIds.metricsItem));
        if (index != -1) {
            // The item in the current list is changed in place, e.g. a latency of 42 gives "42
            // ms", and only that position is rebound with the "pingValue" payload.
            items.get(index).subtitle = info.mNetworkLatencyMS + " ms";
            menu.infoAdapter.notifyItemChanged(index, "pingValue");
        }
    }

    public void notifyReconnectListener() {
        SessionEventListener listener = SessionRegistry.getInstance().getEventListener();
        // Does nothing when no event listener is registered.
        if (listener != null) {
            listener.onReconnect(instanceId, reconnectReason);
        }
    }

    public void showReconnectDialog() {
        // Shows only if a dialog exists, is not already added and the fragment state is not saved,
        // since show() after the state is saved throws IllegalStateException.
        if (reconnectDialog != null && !reconnectDialog.isAdded() && !getSupportFragmentManager().isStateSaved()) {
            reconnectDialog.show(getSupportFragmentManager(), "reconnect");
        }
    }

    public void dismissReconnectDialog() {
        if (reconnectDialog != null && reconnectDialog.isAdded()) {
            // Allows state loss, so dismissal works even after the state has been saved.
            reconnectDialog.dismissAllowingStateLoss();
        }
    }

    public void destroyReconnectDialog() {
        // Drops the reference only; callers dismiss first, as onResume does.
        reconnectDialog = null;
    }

    public void disconnectAsp(String reason) {
        // The flag is cleared before the stream stops and reports onDisconnected.
        streamActive = false;
        streamView.stop(reason);
    }

    /**
     * The stream reports the close through onDisconnected, which ends the screen.
     */
    public void disconnect(String reason) {
        disconnectAsp(reason);
    }

    public boolean isStreamConnected() {
        // False before onCreate has made the view.
        return streamView != null && streamView.isConnected();
    }

    public void setScreenRotation(ScreenRotation rotation) {
        streamView.setScreenRotation(rotation);
        // Stores degrees as ordinal × 90, so ordinal 2 is saved as 180.
        FlutterPrefs.getInstance().putInt("current_orientation", rotation.ordinal() * 90);
    }

    public void setCustomPicture(int fps, int quality, ASPFlowType flowType) {
        streamView.setCustomPicture(fps, quality, flowType);
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Offers each of the phone's cameras to the session as a device; when the cloud phone opens
     * one, its preview frames go up the stream until it closes it.
     */
    public void addCameras() {
        try {
            // For each camera id, a controller is made and stored by name, and the handle the
            // stream returns is wrapped as a Device.
            for (String id : ((android.hardware.camera2.CameraManager) getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()) {
                Camera2Controller c = new Camera2Controller(this, id);
                cameras.put(c.getName(), c);
                devices.add(Device.of(streamView, streamView.addCamera(c.getName(), c.getParameters())));
            }
        } catch (Exception e) {
            // One failure stops the loop; cameras added before it stay registered and the listener
            // below is still set.
            Log.e(TAG, "cameras " + e);
        }
        streamView.setCameraListener(new StreamView.CameraListener() {
            @Override
            public void onCameraOpen(String name, com.aliyun.wuying.aspsdk.aspengine.CameraParamDji p) {
                Camera2Controller c = cameras.get(name);
                // Each preview frame is pushed with the width, height and pixel format the cloud
                // side asked for.
                c.setFrameListener((frame, camera) -> streamView.pushCameraFrame(name, frame, p.width, p.height, p.pixelFormat));
                c.startPreview(p.width, p.height, p.pixelFormat);
            }

            @Override
            public void onCameraClose(String name) {
                cameras.get(name).stopPreview();
            }
        });
    }

    public List<Device> getDeviceList() {
        // Returns a copy, so callers cannot change the registered list.
        return new ArrayList<>(devices);
    }

    public void onFilesPicked(Intent data) {
        // A cancelled picker gives null data, and nothing is queued.
        if (data == null) {
            return;
        }
        // A multi-select arrives as clip data with one upload per item; otherwise the single data
        // URI is uploaded.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                OssTransferManager.getInstance().enqueueUpload(this, data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            OssTransferManager.getInstance().enqueueUpload(this, data.getData());
        }
    }

    /**
     * From Android 11 the transfer needs all-files access, which only its settings page grants.
     */
    public void requestStoragePermission() {
        // R is API 30; older releases ask for the storage permissions with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * A notice whose action button runs onConfirm and whose other button runs onDismiss.
     */
    public void showNoticeDialog(String title, String message, Runnable onConfirm, Runnable onDismiss) {
        // showDialog runs first so that noticeDialog is set before it is configured.
        dialogManager.showDialog("notice");
        NoticeDialog notice = dialogManager.noticeDialog;
        notice.setTitle(title);
        notice.setHint(message);
        // Both runnables must be non-null, since a method reference on null throws
        // NullPointerException here.
        notice.negativeListener = onConfirm::run;
        notice.positiveListener = onDismiss::run;
    }

    /**
     * Confirming disconnects with action as the reason; with askAgain, the box lets the user turn
     * this reminder off.
     */
    public void showDisconnectNotice(String title, String message, String confirmText, String action, boolean askAgain) {
        // Uses the same shared notice dialog as showNoticeDialog; only the negative listener is
        // set here.
        dialogManager.showDialog("notice");
        NoticeDialog notice = dialogManager.noticeDialog;
        notice.setTitle(title);
        notice.setHint(message);
        notice.setMessage(confirmText);
        if (askAgain) {
            notice.showCheckBox();
        } else {
            notice.hideCheckBox();
        }
        notice.negativeListener = () -> {
            // The reminder is turned off only if the box is checked when the user confirms.
            if (notice.checked) {
                FlutterPrefs.getInstance().putBoolean("phone_discon_reminder", false);
            }
            dialogManager.disconnectWithReason(action);
        };
    }

    /**
     * With save, the choice outlives this screen; with show, a screen without the overlay
     * permission opens the page that grants it.
     */
    public void setFloatViewEnabled(boolean enabled, boolean save, boolean show) {
        // The field changes at once; without save, the next onCreate reads the stored choice
        // again.
        floatViewEnabled = enabled;
        Log.i(TAG, "setFloatViewEnabled " + enabled + " save " + save + " show " + show);
        if (save) {
            FlutterPrefs.getInstance().putBoolean("float_view_enabled", enabled);
        }
        // The permission page opens only when show and enabled are both true and overlays are not
        // allowed.
        if (show && enabled && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Takes the stream back from the float window.
     */
    public void setStreamViewToAct(View view) {
        // A view can have only one parent; adding it without removing it first throws
        // IllegalStateException.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ((ViewGroup) findViewById(R.id.stream_container)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setLayoutSize(int width, int height) {
        ViewGroup.LayoutParams params = streamView.getLayoutParams();
        // Ignored when the view has no layout params yet or either size is zero or negative.
        if (params != null && width > 0 && height > 0) {
            params.width = width;
            params.height = height;
            streamView.setLayoutParams(params);
        }
    }

    public void setResolutionSize(int width, int height) {
        // Only the config changes here; this method does not reconnect.
        Bundle config = streamView.getConfig();
        config.putInt(StreamView.CONFIG_WIDTH, width);
        config.putInt(StreamView.CONFIG_HEIGHT, height);
        streamView.setConfig(config);
    }

    /**
     * Sends this phone's contacts to the cloud phone as vCards, once the contacts permission is
     * held; the channel counts the acks down.
     */
    public void exportContactsIfPermitted() {
        // Without the permission this call only requests it, with code 1, and exports nothing; it
        // must be called again once the permission is granted.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return;
        }
        List<String> cards = new ArrayList<>();
        // Phone rows are one per number, so a contact with two numbers yields two cards; the
        // cursor is closed by try-with-resources.
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // E.g. a row with name Ann and number 123 gives
                // "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nTEL:123\nEND:VCARD\n".
                cards.add("BEGIN:VCARD\nVERSION:3.0\nFN:" + cursor.getString(0) + "\nTEL:" + cursor.getString(1) + "\nEND:VCARD\n");
            }
        }
        PhoneControlChannel channel = PhoneControlChannel.getInstance();
        // When there is nothing to send or the channel is not ready, the pending fields stay
        // untouched.
        if (cards.isEmpty() || !channel.isReady()) {
            return;
        }
        // The current time in milliseconds is the batch id, sent as a string in every card, and
        // the ack count equals the number of cards, set before any send.
        channel.pendingContactId = System.currentTimeMillis();
        channel.pendingAckCount = cards.size();
        for (String card : cards) {
            try {
                JSONObject data = new JSONObject().put("source", "sendcontactvcf").put("id", channel.pendingContactId + "").put("vcf", card);
                channel.sendData(new JSONObject().put("action", "sendcontactvcf").put("importdata", data).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // A card whose JSON fails is skipped but is still counted in pendingAckCount.
                Log.e(TAG, "exportContacts " + e);
            }
        }
    }

    public void sendSms(boolean confirmed, String phoneNumber, String textBody) {
        // Opens the SMS app with the text prefilled; the user sends it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", textBody);
        startActivity(intent);
    }

    public void callPhone(boolean confirmed, String phoneNumber) {
        // ACTION_DIAL only fills in the dialer and places no call, so it needs no call permission.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }
}

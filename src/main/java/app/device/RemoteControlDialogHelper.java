/*
 * Shows close, open and exit notices on a weakly held StreamViewActivity and reports the user's
 * choice to AppContext.bridge as an action map. Each request posts its dialog to the main thread.
 * For close and open requests, dialogShowing is set before the post, so a second request while one
 * is pending reports a busy message through callback instead of showing another dialog. The flag
 * is cleared when the dialog is dismissed or when the activity is already gone.
 */
package app.device;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.core.AppContext;

import app.resource.ids.StringIds;

import app.callback.ActionListener;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RemoteControlDialogHelper implements ActionListener
{
    public static volatile RemoteControlDialogHelper instance;

    public static RemoteControlDialogHelper getInstance() {
        if (instance == null) {
            synchronized (RemoteControlDialogHelper.class) {
                if (instance == null) {
                    instance = new RemoteControlDialogHelper();
                }
            }
        }
        return instance;
    }

    public interface DialogCallback
    {
        void onStateChanged();

        void onError(String msg);
    }

    public DialogCallback callback;
    public WeakReference<Activity> activityRef;
    /**
     * Volatile so that the reset made on the main thread is seen by callers on other threads.
     */
    public volatile boolean dialogShowing = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemoteControlDialogHelper()
    {
    }

    /**
     * For a joined participant, this shows the exit notice without setting dialogShowing. Otherwise it
     * shows the close notice. If a notice is already up, a busy message goes through callback's
     * onError, and the activity must be a StreamViewActivity, or the cast throws.
     */
    public void toggle()
    {
        if (!dialogShowing) {
            if (isStreamActive()) {
                mainHandler.post(this::showExitDialog);
            } else {
                dialogShowing = true;
                mainHandler.post(this::showCloseDialog);
            }
        } else if (callback != null && activityRef != null && activityRef.get() != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) activityRef.get();
            callback.onError(streamViewActivity.getString(StringIds.dialogBusyMessage));
        }
    }

    /**
     * Uses the same guard as toggle's close path: the flag is set before posting, so a repeat call
     * arriving before the dialog appears gets the busy message. The busy path casts the activity
     * to StreamViewActivity.
     */
    public void requestOpenDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            mainHandler.post(this::showOpenDialog);
        } else if (callback != null && activityRef != null && activityRef.get() != null) {
            StreamViewActivity streamViewActivity = (StreamViewActivity) activityRef.get();
            callback.onError(streamViewActivity.getString(StringIds.dialogBusyMessage));
        }
    }

    /**
     * True for a joined participant, or when code or url is non-empty.
     */
    public boolean hasContent() {
        if (isStreamActive()) return true;
        return !TextUtils.isEmpty(code) || !TextUtils.isEmpty(url);
    }

    /**
     * Returns "" rather than null when code is unset.
     */
    public String getText() {
        return TextUtils.isEmpty(code) ? "" : code;
    }

    /**
     * False when no activity is attached or it has been collected; otherwise returns the
     * activity's isJoinCollaboration flag.
     */
    public final boolean isStreamActive() {
        if (activityRef == null || activityRef.get() == null) return false;
        StreamViewActivity streamViewActivity = (StreamViewActivity) activityRef.get();
        return streamViewActivity.isJoinCollaboration;
    }
    
    public String code;
    public String url;

    /**
     * If the activity is gone, only clears dialogShowing. Confirm sends the close action to the
     * bridge, and dismiss clears dialogShowing.
     */
    public final void showCloseDialog() {
        if (activityRef == null || activityRef.get() == null) {
            dialogShowing = false;
            return;
        }
        StreamViewActivity streamViewActivity = (StreamViewActivity) activityRef.get();
        streamViewActivity.showNoticeDialog(
            streamViewActivity.getString(StringIds.closeNoticeTitle),
            streamViewActivity.getString(StringIds.closeNoticeMessage),
            RemoteControlDialogHelper::sendClose,
            () -> clearShowingOnClose());
    }

    public final void showOpenDialog() {
        if (activityRef == null || activityRef.get() == null) {
            dialogShowing = false;
            return;
        }
        StreamViewActivity streamViewActivity = (StreamViewActivity) activityRef.get();
        streamViewActivity.showNoticeDialog(
            streamViewActivity.getString(StringIds.openNoticeTitle),
            streamViewActivity.getString(StringIds.openNoticeMessage),
            RemoteControlDialogHelper::sendOpen,
            () -> clearShowingOnOpen());
    }

    /**
     * Unlike the close and open notices, this never sets or clears dialogShowing, so toggle can
     * post it again while it is up.
     */
    public final void showExitDialog() {
        if (activityRef == null || activityRef.get() == null) return;
        StreamViewActivity streamViewActivity = (StreamViewActivity) activityRef.get();
        String text = streamViewActivity.getString(StringIds.exitNoticeText);
        String title = streamViewActivity.getString(StringIds.exitNoticeTitle);
        String confirmBtn = streamViewActivity.getString(StringIds.exitNoticeConfirm);
        streamViewActivity.showDisconnectNotice(title, text, confirmBtn, "exit", false);
    }

    /**
     * Sends {"action":"close"}; the method is static so it can be passed as the confirm action.
     * sendOpen does the same with "open".
     */
    public static void sendClose() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", "close");
        AppContext.bridge.onStatusChanged(map);
    }

    public static void sendOpen() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", "open");
        AppContext.bridge.onStatusChanged(map);
    }

    /**
     * Resets the flag so the next toggle or requestOpenDialog can show a dialog;
     * clearShowingOnOpen does the same for the open notice.
     */
    private void clearShowingOnClose()
    {
        dialogShowing = false;
    }

    private void clearShowingOnOpen()
    {
        dialogShowing = false;
    }
}

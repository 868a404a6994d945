package com.aliyun.wuying.cloudphonecore.func;

import app.callback.ActionListener;
import app.device.RemoteControlDialogHelper;

import com.aliyun.wuying.sdlog.Log;

import java.util.Map;
import java.util.Objects;

/**
 * Base for a resource session's capabilities; subclasses report state through the abstract
 * queries, and remote-control replies arrive through handleMessage.
 */
public abstract class WyFunctionality {
    /**
     * 资源类型
     */
    public enum WyResourceType {
        WyCloudDesktop,
        WyCloudDesktopGroup,
        WyCloudApp,
        WyCloudPhone,
    }

    public enum LanguageType {
        CHINESE,
        ENGLISH,
        SYSTEM,
    }

    public ActionListener callback;

    /**
     * The listener must be a RemoteControlDialogHelper, or the cast throws. An "open" or "close"
     * message updates the helper's code and url and notifies its dialog callback; any other action
     * only clears dialogShowing.
     */
    public void handleMessage(Map<String, Object> message) {
        if (callback != null) {
            RemoteControlDialogHelper helper = (RemoteControlDialogHelper) callback;
            Log.i("CollaborationUtil", "onPudding map:" + message + " thread = " + Thread.currentThread().getName());
            if (message.containsKey("action") && Objects.equals(message.get("action"), "open")) {
                if (Objects.equals(message.get("status"), "success")) {
                    // A successful open must carry both "code" and "url". A failed open or close
                    // must carry "errorMessage". If a required key is absent, requireNonNull
                    // throws before dialogShowing is cleared.
                    helper.code = Objects.requireNonNull(message.get("code")).toString();
                    helper.url = Objects.requireNonNull(message.get("url")).toString();
                    RemoteControlDialogHelper.DialogCallback dialogCallback = helper.callback;
                    if (dialogCallback != null) {
                        dialogCallback.onStateChanged();
                    }
                } else {
                    RemoteControlDialogHelper.DialogCallback dialogCallback = helper.callback;
                    if (dialogCallback != null) {
                        dialogCallback.onError(Objects.requireNonNull(message.get("errorMessage")).toString());
                    }
                }
            } else if (message.containsKey("action") && Objects.equals(message.get("action"), "close")) {
                if (Objects.equals(message.get("status"), "success")) {
                    helper.code = null;
                    helper.url = null;
                    RemoteControlDialogHelper.DialogCallback dialogCallback = helper.callback;
                    if (dialogCallback != null) {
                        dialogCallback.onStateChanged();
                    }
                } else {
                    RemoteControlDialogHelper.DialogCallback dialogCallback = helper.callback;
                    if (dialogCallback != null) {
                        dialogCallback.onError(Objects.requireNonNull(message.get("errorMessage")).toString());
                    }
                }
            }
            // Runs for every message once a listener is set, including unknown actions.
            helper.dialogShowing = false;
        }
    }

    public void setCallback(ActionListener callback) {
        this.callback = callback;
    }

    public abstract boolean isSwitchable();

    public abstract boolean isDraggable();

    public abstract boolean isVisibleOnScreen();

    public abstract boolean isStarted();

    public abstract boolean isPaused();

    public abstract boolean isConnected();

    /**
     * Defaults to true; subclasses override when enablement or readiness depends on state.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isShutdownEnabled() {
        return true;
    }

    public boolean isRebootEnabled() {
        return true;
    }

    /**
     * Off by default: the extra menu row and the metrics' fixed "20%" tile stay hidden.
     */
    public boolean isExtraEnabled() {
        return false;
    }

    public boolean isFileMenuEnabled() {
        return true;
    }

    public boolean isRotationEnabled() {
        return true;
    }

    public boolean isSideDocked() {
        return true;
    }

    public abstract boolean isFullscreen();

}

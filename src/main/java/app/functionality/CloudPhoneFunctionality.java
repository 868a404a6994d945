package app.functionality;

import com.aliyun.wuying.cloudphonecore.func.WyFunctionality;

/**
 * Capabilities of a cloud phone session: it is shown full screen, its loading view is dropped
 * once connected, and it can be moved into the float window.
 */
public class CloudPhoneFunctionality extends WyFunctionality {

    @Override
    public boolean isSwitchable() {
        return false;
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
        return true;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }
}

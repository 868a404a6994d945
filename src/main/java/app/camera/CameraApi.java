package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;

import java.util.ArrayList;

/**
 * One local camera as the stream offers it to the cloud phone: its modes, preview at a chosen
 * mode, and its frames through a FrameListener.
 */
public interface CameraApi {
    void applyFrameFilter(FrameFilter filter);

    boolean isNeedsRotation();

    CameraApi open();

    CameraApi close();

    CameraApi stopPreview();

    void setFrameListener(FrameListener listener);

    CameraApi startPreview(int width, int height, int pixelFormat);

    void setListener(CameraStateListener listener);

    String getName();

    ArrayList<CameraParamDji> getParameters();

    void setExternal(boolean external);

    int getYOffset();

    int getXOffset();

    void setMirrorHorizontal(boolean mirror);
}

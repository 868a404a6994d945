/*
 * Receives a camera's opened and closed events, set through CameraApi.setListener.
 */
package app.camera;

public interface CameraStateListener {
    void onCameraOpened();

    void onCameraClosed();
}

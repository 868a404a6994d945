package app.camera;

/**
 * Receives each camera frame as planar Y, V, U bytes.
 */
public interface FrameListener {
    void onFrame(byte[] data, CameraApi camera);
}

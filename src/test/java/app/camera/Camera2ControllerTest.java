/*
 * Robolectric tests of the camera controller. A fake back camera is registered with the shadow
 * camera service, the stream screen is opened through the app's start, and the controller built
 * for that camera is driven through open, preview and close. Two tests block the controller's
 * handler thread with a latch, so the opened device is handed over late. They check that a preview
 * started meanwhile, or a close made meanwhile, still leaves no device open, which is counted by
 * probing each created device. The third test connects the camera from the device list, checks the
 * chosen mode, posts one drawn frame into the reader's surface and waits for the stream view to
 * count it.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.Surface;

import app.device.StreamScreenStarter;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.PixelFormatDji;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** A camera of this phone, connected from the stream, sends its preview frames up the stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ControllerTest.ShadowPlanes.class)
public class Camera2ControllerTest {

    /** Robolectric's reader images have no planes; this gives them planar YUV 4:2:0 planes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowPlanes extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The real image is needed as the enclosing instance when the inner plane class is
         * constructed by reflection.
         */
        @RealObject
        Object image;

        /**
         * Replaces native plane creation with three direct buffers: a luma plane of w*h bytes with
         * row stride w, and two chroma planes of w*h/4 bytes with row stride w/2, all with pixel
         * stride 1. For 320x240 that gives 76800 bytes, then two planes of 19200 bytes with row
         * stride 160.
         */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            int w = getWidth();
            int h = getHeight();
            // The plane class is hidden from the SDK, so it is found by name, and its constructor
            // is made accessible before use.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 3);
            Array.set(planes, 0, plane.newInstance(image, w, 1, ByteBuffer.allocateDirect(w * h)));
            Array.set(planes, 1, plane.newInstance(image, w / 2, 1, ByteBuffer.allocateDirect(w * h / 4)));
            Array.set(planes, 2, plane.newInstance(image, w / 2, 1, ByteBuffer.allocateDirect(w * h / 4)));
            return planes;
        }
    }

    /** Registers one back camera with two sizes; the stream screen then offers it as a device. */
    public static StreamViewActivity openWithCamera() {
        // Two output sizes are given in the default format, and only 320x240 is given for
        // YUV_420_888; the connect test later expects 240 as the first offered height and 640
        // among the widths.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", c);
        // Set before open() so that it is already in place when the stream screen starts.
        app.core.AppContext.functionality = new app.functionality.CloudPhoneFunctionality();
        return StreamScreenStarter.open();
    }

    /**
     * Polls for up to five seconds, idling the main looper and sleeping 10 ms between checks. The
     * condition is then asserted once more, so a timeout fails the test instead of returning
     * quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            StreamScreenStarter.idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Holds the controller's camera thread, so that the device opened meanwhile waits to arrive. */
    private static CountDownLatch holdCameraThread(Camera2Controller controller) {
        // The thread has to be started before anything can be posted to its handler.
        controller.startHandlerThread();
        CountDownLatch hold = new CountDownLatch(1);
        // This blocking task sits at the head of the queue, so any later post, such as the device
        // callback, runs only after the latch is released; the uninterruptible wait keeps the hold
        // until countDown.
        controller.handler.post(() -> Uninterruptibles.awaitUninterruptibly(hold));
        return hold;
    }

    /** Devices opened and not closed since the test began; a closed device refuses requests. */
    private static int devicesLeftOpen() {
        int open = 0;
        // Reads the shadow manager's private static set of created devices. A device that throws
        // on createCaptureRequest counts as closed.
        for (CameraDevice d : ReflectionHelpers.<Set<CameraDevice>>getStaticField(ShadowCameraManager.class, "createdCameras")) {
            try {
                d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                open++;
            } catch (IllegalStateException | CameraAccessException e) {
                // closed
            }
        }
        return open;
    }

    @Test
    public void previewRightAfterOpenTakesTheDeviceBeingOpened() throws Exception {
        // Only one camera is registered, so the first controller is the only one.
        Camera2Controller controller = openWithCamera().cameras.values().iterator().next();
        CountDownLatch hold = holdCameraThread(controller);
        controller.open();
        // The preview is requested while the device has not yet been handed over.
        controller.startPreview(320, 240, PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue());
        hold.countDown();
        // A capture session appearing shows that the preview picked up the device that arrived
        // late.
        await(() -> controller.captureSession != null);
        controller.close();
        assertEquals(0, devicesLeftOpen());
    }

    @Test
    public void deviceArrivingAfterCloseIsClosed() throws Exception {
        Camera2Controller controller = openWithCamera().cameras.values().iterator().next();
        CountDownLatch hold = holdCameraThread(controller);
        controller.open();
        // Close runs before the device arrives; the device must be closed when it finally comes.
        controller.close();
        hold.countDown();
        // A null handler thread is taken as the sign that closing has finished.
        await(() -> controller.handlerThread == null);
        assertEquals(0, devicesLeftOpen());
    }

    @Test
    public void connectedCameraPreviewsAtTheChosenModeAndSendsFrames() throws Exception {
        StreamViewActivity activity = openWithCamera();
        Device device = activity.getDeviceList().get(0);
        assertTrue(device instanceof SwitchableDevice);
        Peripheral camera = activity.streamView.getPeripherals().get(0);
        assertEquals(device.getName(), camera.getName());
        // Camera parameters come from the registered characteristics, and the first one is the
        // 240-high mode.
        CameraParamDji first = camera.cameraParams.get(0);
        assertEquals(240, first.height);
        assertTrue(camera.cameraParams.stream().anyMatch(p -> p.width == 640));

        Camera2Controller controller = activity.cameras.get(device.getName());
        // Mirroring is turned on before connecting, so the frame path below runs with it set.
        controller.setMirrorHorizontal(true);
        // Connecting starts the preview at 320x240 in YUV420P, as the assertions below check.
        device.connect();
        await(() -> controller.captureSession != null);
        assertEquals(ConnectStatus.CONNECTED, device.getConnectStatus());
        assertEquals(320, controller.width);
        assertEquals(240, controller.height);
        assertEquals(PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue(), controller.format);

        // Drawing gray and posting the canvas queues exactly one image on the reader, which must
        // reach the stream view as one camera frame.
        Surface surface = controller.imageReader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.GRAY);
        surface.unlockCanvasAndPost(canvas);
        await(() -> activity.streamView.getCameraFrameCount() == 1);

        // Reader and device are asserted null straight after remove() with no wait, so the release
        // happens synchronously; the name survives.
        device.remove();
        assertNull(controller.imageReader);
        assertNull(controller.cameraDevice);
        assertNotNull(controller.getName());
    }
}

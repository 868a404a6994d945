/*
 * Drives one Camera2 device by id and turns each frame into a packed planar YUV 4:2:0 byte array
 * for a FrameListener. open() or startPreview() starts a handler thread and asks CameraManager to
 * open the device. onOpened stores the device and builds a capture session whose repeating request
 * feeds an ImageReader; its callback copies the planes into Y, V, U order, may run ImageTransform,
 * and hands the array on. The fair reentrant lock guards the device, session and reader, which the
 * caller's thread, the handler thread and, from API 28, the main-thread session callback all
 * touch. The opening and closeWhenOpened flags let close() arrive while an open is still pending.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.PixelFormatDji;

import app.resource.ids.IntRes;
import app.resource.ids.StringIds;
import app.util.FrameTimer;
import app.util.ImageTransform;
import app.util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class Camera2Controller implements CameraApi {
    /**
     * Passed to CameraManager for characteristics and for the open; it also appears in the handler
     * thread name, the timer name and an external camera's label.
     */
    public String cameraId = null;
    public FrameListener frameListener = null;
    public SurfaceTexture surfaceTexture = null;
    public HandlerThread handlerThread = null;
    public Handler handler;
    public CameraManager cameraManager = null;
    /**
     * Created lazily by createCaptureSession with the size and format stored at that moment, and
     * kept until close(). A later startPreview with another size therefore reuses the old reader
     * while the device stays open.
     */
    public ImageReader imageReader = null;
    public CameraDevice cameraDevice = null;
    /**
     * Rebuilt on every createCaptureSession; the session callbacks build the repeating request
     * from it.
     */
    public CaptureRequest.Builder requestBuilder = null;
    public CameraCaptureSession captureSession = null;
    public Context context = null;
    public String cameraName;
    public int xOffset;
    public int yOffset;
    /**
     * Set by startPreview and cleared by stopPreview. While it is false, createCaptureSession does
     * nothing and arriving frames are dropped.
     */
    public boolean previewing = false;
    /**
     * Fair and reentrant. onOpened holds it while calling endOpen and createCaptureSession, and
     * endOpen takes it again; startPreview holds it while calling openCamera.
     */
    public final ReentrantLock lock = new ReentrantLock(true);
    public CameraStateListener listener;
    /**
     * A PixelFormatDji value, not an ImageFormat; toImageFormat converts it when the reader is
     * made.
     */
    public int format;
    public int width, height;
    /**
     * True from onOpened until onDisconnected or onClosed. The image callback drops frames while
     * it is false, and checks it again before delivery.
     */
    public AtomicBoolean cameraOpened = new AtomicBoolean(false);
    /**
     * opening is set from queuing an open until its device arrives or fails, so no second open is
     * queued meanwhile. A close() in that time sets closeWhenOpened and keeps the handler thread, so
     * the device still arrives and is closed then.
     */
    public volatile boolean opening = false;
    public volatile boolean closeWhenOpened = false;
    /**
     * Set by loadLensConfig from the lens facing, or by setExternal; when true, each frame goes
     * through ImageTransform with its external flag set.
     */
    public boolean external = false;
    public boolean mirrorHorizontal = false;
    public FrameFilter frameFilter;
    /**
     * Set only by the front-facing branch of loadLensConfig and reported through isNeedsRotation.
     */
    public boolean needsRotation = false;
    public CameraCharacteristics characteristics = null;
    public ExecutorService executor = null;
    /**
     * Taken by applyFrameFilter.
     */
    public final Object syncLock = new Object();
    /**
     * Uptime in milliseconds when the latest frame arrived. close() resets it to 0, so the first
     * frame after reopening logs no interval.
     */
    public long lastFrameTime;
    public final FrameTimer captureTimer;

    public Camera2Controller(Context context, String cameraId) {
        super();
        this.cameraId = cameraId;

        // Holding the application context keeps no activity reachable through this object, while
        // still giving access to resources and the camera service.
        this.context = context.getApplicationContext();
        if (cameraManager == null) {
            cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        }
        // 获取相机特性
        if (characteristics == null) {
            // If the characteristics cannot be read they stay null; loadLensConfig then does
            // nothing, cameraName stays null and the offsets stay 0. getParameters retries the
            // lookup.
            try {
                characteristics = cameraManager.getCameraCharacteristics(this.cameraId);
            } catch (CameraAccessException e) {
                Logger.info("AspCamera2", "getCameraCharacteristics CameraAccessException " + e.toString());
            } catch (Exception e) {
                Logger.info("AspCamera2", "getCameraCharacteristics Exception " + e.toString());
            }
        }

        loadLensConfig();

        captureTimer = new FrameTimer("Camera[" + cameraId + "] Capture");
    }

    @Override
    public void applyFrameFilter(FrameFilter filter) {
        synchronized (syncLock) {
            if (filter != null) {
                // frame filters are not supported
                throw new NullPointerException();
            }
        }
    }

    @Override
    public boolean isNeedsRotation() {
        return needsRotation;
    }

    @Override
    public CameraApi open() {
        openCamera();
        Logger.info("AspCamera2", "open cameraId: " + cameraId);
        return this;
    }

    @Override
    public CameraApi close() {
        Logger.info("AspCamera2", "close cameraId: " + cameraId);
        // shutdownExecutor can block for up to one second, and it runs before the lock is taken.
        shutdownExecutor();
        lock.lock();
        try {
            lastFrameTime = 0;
            if (captureTimer != null) {
                captureTimer.reset();
            }
            if (imageReader != null) {
                // Detaching the listener first stops further frame callbacks from this reader.
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
                imageReader = null;
            }
            // The session is closed before its device.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
                Logger.info("AspCamera2", "camera onClosed  ");
                // onCameraClosed is reported only when a device had been stored, not for a close()
                // during a pending open.
                if (listener != null)
                    listener.onCameraClosed();
            }
            // With an open pending, the thread stays for its device, and endOpen closes both.
            if (opening) {
                closeWhenOpened = true;
            } else {
                stopHandlerThread();
            }
        } catch (Exception e) {
            Logger.error("AspCamera2", "close camera error  " + e.toString());
        } finally {
            lock.unlock();
        }
        return this;
    }

    @Override
    public CameraApi stopPreview() {
        Logger.info("AspCamera2", "stopPreview camera: " + cameraId);
        // Clearing this first makes frames still queued on the handler thread, and any later
        // createCaptureSession, return early.
        previewing = false;
        close();
        return this;
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    @Override
    public CameraApi startPreview(int width, int height, int format) {
        Logger.info("AspCamera2", "startPreview camera: " + cameraId);
        lock.lock();
        try {
            // Size and format are stored before opening because onOpened calls
            // createCaptureSession, which reads them.
            previewing = true;
            this.width = width;
            this.height = height;
            this.format = format;
            // With no device yet, openCamera queues an open, or undoes a pending close if an open
            // is already queued. With a device, a new session is built at once.
            if (cameraDevice == null) {
                openCamera();
            } else {
                createCaptureSession();
            }
        } catch (Exception e) {
            Logger.error("AspCamera2", "startPreview error " + e.toString());
        } finally {
            lock.unlock();
        }

        return this;
    }


    @Override
    public void setListener(CameraStateListener cameraStateListener) {
        listener = cameraStateListener;
    }

    @Override
    public String getName() {
        return cameraName;
    }

    /**
     * Pairs every ImageReader output size with every output format in the stream map, smallest
     * height first; for example, 3 sizes and 4 formats give 12 entries. Formats other than
     * YUV_420_888 and YV12 are reported with the unknown pixel format. The list is empty when the
     * manager, characteristics or map are missing.
     */
    @Override
    public ArrayList<CameraParamDji> getParameters() {
        ArrayList<CameraParamDji> paramDjiList = new ArrayList<>();
        if (cameraManager != null) {
            if (characteristics == null) {
                try {
                    characteristics = cameraManager.getCameraCharacteristics(cameraId);
                } catch (CameraAccessException e) {
                    Logger.info("AspCamera2", "getParameters getCameraCharacteristics CameraAccessException " + e.toString());
                } catch (Exception e) {
                    Logger.info("AspCamera2", "getParameters getCameraCharacteristics Exception " + e.toString());
                }
            }
            if (characteristics != null) {
                StreamConfigurationMap configurationMap =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (configurationMap != null) {
                    Size[] sizes = configurationMap.getOutputSizes(ImageReader.class);
                    int[] formats = configurationMap.getOutputFormats();
                    if (sizes != null && formats != null && sizes.length > 0) {
                        // Arrays.asList wraps the array, so the sort reorders sizes in place, and
                        // sizes of equal height keep their order because Collections.sort is
                        // stable.
                        List<Size> preparedSizes = Arrays.asList(sizes);
                        Collections.sort(preparedSizes, new Comparator<Size>() {
                            @Override
                            public int compare(Size size1, Size size2) {
                                return size1.getHeight() - size2.getHeight();
                            }
                        });
                        for (Size size : preparedSizes) {
                            for (Integer format : formats) {
                                CameraParamDji paramDji = new CameraParamDji();
                                paramDji.width = size.getWidth();
                                paramDji.height = size.getHeight();
                                paramDji.pixelFormat = toPixelFormat(format);
                                paramDji.reserved = 0;
                                Logger.info("AspCamera2", "getParameters size.getWidth() " + size.getWidth()
                                        + " size.getHeight() " + size.getHeight() + "  format " + format);
                                paramDjiList.add(paramDji);
                            }
                        }
                    }
                }
            }
        }
        Logger.info("AspCamera2", "getParameters list length: " + paramDjiList.size());
        return paramDjiList;
    }

    @Override
    public void setExternal(boolean external) {
        this.external = external;
    }

    @Override
    public int getYOffset() {
        return yOffset;
    }

    @Override
    public int getXOffset() {
        return xOffset;
    }

    @Override
    public void setMirrorHorizontal(boolean mirror) {
        mirrorHorizontal = mirror;
    }

    // 创建会话
    public final void createCaptureSession() {
        // Requires a stored cameraDevice; it is called from onOpened and, when a device already
        // exists, from startPreview.
        if (!previewing) {
            return;
        }
        if (imageReader == null) {
            // The reader holds at most two images, and the callback runs on the handler thread.
            // Each image is closed after conversion so the next one can be acquired.
            imageReader = ImageReader.newInstance(width, height, toImageFormat(format), 2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, handler);
        }
        // 创建请求
        try {
            // TEMPLATE_RECORD asks for a steady frame rate suited to video; the reader's surface
            // is the only target.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.addTarget(imageReader.getSurface()); ///将CaptureRequest的构建器与Surface对象绑定在一起
        } catch (Exception e) {
            e.printStackTrace();
            // Without a request, a session would have nothing to repeat.
            return;
        }
        // From API 28 the session is described by a SessionConfiguration, and its callbacks run on
        // the main thread, which is why onConfigured takes the lock. Older versions use the
        // surface-list call, with callbacks on the handler thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            List<OutputConfiguration> configurationList = new ArrayList<>();
            try {
                OutputConfiguration config = new OutputConfiguration(imageReader.getSurface());
                configurationList.add(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //context.getMainExecutor()这个用法适用API 28及其以上版本。其效果是获得主线程的Executor对象，也就是说可以使后面的回调运行在主线程
            Executor executor = context.getMainExecutor();
            CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Logger.info("AspCamera2", "onConfigured");
                    lock.lock();
                    try {
                        // A close() while the session was configured leaves it unwanted.
                        if (cameraDevice == null) {
                            session.close();
                            return;
                        }
                        captureSession = session;
                        // The request is built from requestBuilder as it stands, and capture
                        // results go to captureCallback on the handler thread.
                        CaptureRequest captureRequest = requestBuilder.build();
                        try {
                            captureSession.setRepeatingRequest(captureRequest, captureCallback, handler);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A failed configuration is only logged. No session is stored, so no frames
                    // arrive until another startPreview or reopen.
                    Logger.error("AspCamera2", "onConfigureFailed");
                }
            };
            SessionConfiguration configuration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                    configurationList, executor, callback);
            try {
                cameraDevice.createCaptureSession(configuration);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Logger.error("AspCamera2", "createCaptureSession fail");
            }

        } else {
            List<Surface> previewSurfaceList = new ArrayList<>();
            previewSurfaceList.add(imageReader.getSurface());
            try {
                cameraDevice.createCaptureSession(previewSurfaceList, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Logger.info("AspCamera2", "onConfigured");
                        captureSession = session;
                        // Only this older path sets continuous-picture autofocus; the API 28 path
                        // keeps the template default. This callback takes no lock and does not
                        // check cameraDevice.
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        CaptureRequest captureRequest = requestBuilder.build();
                        try {
                            captureSession.setRepeatingRequest(captureRequest, captureCallback, handler);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("AspCamera2", "setRepeatingRequest Exception");
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Logger.error("AspCamera2", "onConfigureFailed");
                    }
                }, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * YUV_420_888 and YV12 both become YUV420P, and every other format becomes the unknown value,
     * returned as its integer.
     */
    public final int toPixelFormat(int imageFormat) {
        PixelFormatDji pixelFormat = PixelFormatDji.CAM_PIX_FMT_UNKNOW;
        switch (imageFormat) {
            case ImageFormat.YUV_420_888:
            case ImageFormat.YV12:
                pixelFormat = PixelFormatDji.CAM_PIX_FMT_YUV420P;
                break;
            default:
                break;
        }
        return pixelFormat.getValue();
    }

    /**
     * Converts the other way for the reader: MJPEG becomes JPEG, YUV420P becomes YUV_420_888, and
     * any other value becomes ImageFormat.UNKNOWN.
     */
    public final int toImageFormat(int pixelFormat) {
        int imageFormat = ImageFormat.UNKNOWN;
        if (pixelFormat == PixelFormatDji.CAM_PIX_FMT_MJPEG.getValue()) {
            imageFormat = ImageFormat.JPEG;
        } else if (pixelFormat == PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue()) {
            imageFormat = ImageFormat.YUV_420_888;
        }
        return imageFormat;
    }

    /**
     * Sets the name, offsets and flags from the lens facing, reading labels and offsets from
     * resources; it does nothing while characteristics are null.
     */
    public final void loadLensConfig() {
        if (context != null && characteristics != null) {
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            switch (facing) {
                case CameraMetadata.LENS_FACING_BACK:
                    external = false;
                    cameraName = context.getResources().getString(StringIds.str_label_phone);
                    xOffset = context.getResources().getInteger(IntRes.lensPhoneXOffsetRight);
                    yOffset = context.getResources().getInteger(IntRes.lensPhoneYOffsetRight);
                    break;
                case CameraMetadata.LENS_FACING_FRONT:
                    external = false;
                    cameraName = context.getResources().getString(StringIds.str_label_console);
                    xOffset = context.getResources().getInteger(IntRes.lensHostXOffset);
                    yOffset = context.getResources().getInteger(IntRes.lensHostYOffset);
                    needsRotation = true;
                    break;
                case CameraMetadata.LENS_FACING_EXTERNAL:
                default:
                    external = true;
                    cameraName = context.getResources().getString(StringIds.str_label_ld) + cameraId;
                    // Subtracts 0 to 9 from the external X offset, drawn anew on each
                    // construction; for example, a resource value of 100 gives 91 to 100.
                    xOffset = context.getResources().getInteger(IntRes.lensLiveXOffset) - (int) (Math.random() * 10);
                    yOffset = context.getResources().getInteger(IntRes.lensLiveYOffset);
                    break;
            }
        }
    }

    @SuppressLint("MissingPermission")
    public final void openCamera() {
        // An open already queued brings its device to onOpened, and a close() since is taken back.
        if (opening) {
            closeWhenOpened = false;
            return;
        }
        // The handler thread must exist before the open request, because device callbacks and
        // later frame callbacks are delivered on it.
        startHandlerThread();
        try {
            // Set before the request so that a close() during it keeps the thread. It is cleared
            // again on failure so that a later call can retry.
            opening = true;
            cameraManager.openCamera(cameraId, stateCallback, handler);
            Logger.info("AspCamera2", "openCamera success camera: " + cameraId);
        } catch (CameraAccessException e) {
            opening = false;
            e.printStackTrace();
            Logger.error("AspCamera2", "openCamera fail e: " + e.toString());
        } catch (Exception e) {
            opening = false;
            Logger.error("AspCamera2", "openCamera fail e: " + e.toString());
        }
    }

    /**
     * Ends a pending open. Returns true when close() ran meanwhile; the device and the handler
     * thread are then closed.
     */
    public final boolean endOpen(CameraDevice camera) {
        lock.lock();
        try {
            // Only a pending open with a close() since counts. For example, onDisconnected after a
            // successful open finds opening false and changes nothing.
            boolean cancelled = opening && closeWhenOpened;
            opening = false;
            closeWhenOpened = false;
            if (cancelled) {
                // The device was never stored, so it is closed here directly, together with the
                // thread that close() left running.
                camera.close();
                stopHandlerThread();
            }
            return cancelled;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Asks the executor to finish and waits up to 1000 ms, then interrupts any remaining tasks; an
     * interrupt during the wait forces shutdown at once. Does nothing when the executor is null or
     * already shut down.
     */
    public final void shutdownExecutor() {
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.shutdown();
                if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }

    /**
     * Device callbacks, delivered on the handler thread passed to openCamera.
     */
    @SuppressWarnings("NullableProblems")
    public CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Logger.info("AspCamera2", "camera onOpened  ");
            lock.lock();
            try {
                // A device arriving after close() is closed by endOpen and is never stored or
                // announced.
                if (endOpen(camera)) {
                    return;
                }
                // Set before the session is built so that the first frames pass the image
                // callback's check.
                cameraOpened.set(true);
                cameraDevice = camera;
                createCaptureSession();
                if (listener != null) {
                    listener.onCameraOpened();
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Logger.info("AspCamera2", "camera onDisconnected  ");
            // Only the flag is cleared here. Frames are dropped from now on, but the device itself
            // is not closed, unless close() ran while it was opening.
            cameraOpened.set(false);
            endOpen(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.error("AspCamera2", "camera onError  ");
            // Ends a pending open even on error, closing device and thread if close() ran
            // meanwhile.
            endOpen(camera);
            // The device is unusable now; closing it frees it, and onClosed clears cameraOpened.
            camera.close();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            // Runs after any close of the device, including the ones in close(), endOpen and
            // onError.
            cameraOpened.set(false);
        }
    };

    /**
     * Creates the thread and its handler only when missing, so repeated opens reuse them.
     */
    public final void startHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AspCamera " + cameraId);
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public final void stopHandlerThread() {
        if (handler != null) {
            // Removes pending messages, then quitSafely lets the looper finish messages already
            // due before it ends. A later startHandlerThread creates a fresh thread.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    /**
     * Runs on the handler thread for each image and converts it into one packed planar YUV 4:2:0
     * array in Y, V, U order.
     */
    @SuppressWarnings("NullableProblems")
    public ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Both checks run before the lock is taken, so dropped frames never wait for it.
            if (!previewing) {
                return;
            }
            if (!cameraOpened.get()) {
                return;
            }
            lock.lock();
            if (captureTimer != null) {
                captureTimer.tick();
            }

            if (lastFrameTime != 0) {
                long frameInterval = SystemClock.uptimeMillis() - lastFrameTime;
                Logger.info("AspCamera2", "onImageAvailable distance pre frame " + frameInterval);
            }
            lastFrameTime = SystemClock.uptimeMillis();

            Image image = null;
            try {
                // acquireLatestImage discards any older queued image, so slow conversion drops
                // frames rather than falling behind.
                image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    // YUV_420_888 has 12 bits per pixel, so a 640x480 frame needs 460800 bytes:
                    // 307200 of Y and 76800 each of V and U.
                    byte[] imageData = new byte[imageWidth * imageHeight * ImageFormat
                            .getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
                    byte[] uBuffer = new byte[imageWidth * imageHeight / 4];
                    byte[] vBuffer = new byte[imageWidth * imageHeight / 4];

                    int uBufferPos = 0;
                    int vBufferPos = 0;

                    int offset = 0;
                    for (int i = 0; i < planes.length; i++) {
                        int pixelStride = planes[i].getPixelStride();
                        int rowStride = planes[i].getRowStride();
                        ByteBuffer buffer = planes[i].getBuffer();
                        // The whole plane buffer is copied out so that the loops below can index
                        // it as a plain array.
                        byte[] rowData = new byte[buffer.capacity()];
                        buffer.get(rowData);

                        if (i == 0) {
                            int imagePos = 0;
                            // Each luma row copies imageWidth bytes, then moves to the next row
                            // start by rowStride, dropping padding; for example, width 720 with
                            // rowStride 768 skips 48 bytes per row.
                            for (int row = 0; row < imageHeight; row++) {
                                System.arraycopy(rowData, imagePos, imageData, offset, imageWidth);
                                offset += imageWidth;
                                imagePos += rowStride;
                            }
                        } else if (i == 1) {
                            int pos = 0;
                            // Chroma has half the rows and half the columns. With pixelStride 2,
                            // the inner loop advances imageWidth bytes, and adding rowStride minus
                            // imageWidth lands on the next row. With pixelStride 1 it advances
                            // half that and adds the rest; for example, width 640 with rowStride
                            // 320 adds 0.
                            for (int row = 0; row < imageHeight / 2; row++) {
                                for (int col = 0; col < imageWidth / 2; col++) {
                                    uBuffer[uBufferPos++] = rowData[pos];
                                    pos += pixelStride;
                                }
                                if (pixelStride == 2) {
                                    pos += rowStride - imageWidth;
                                } else if (pixelStride == 1) {
                                    pos += rowStride - imageWidth / 2;
                                }
                            }
                        } else if (i == 2) {
                            int pos = 0;
                            // Same walk as the U plane, filling vBuffer.
                            for (int row = 0; row < imageHeight / 2; row++) {
                                for (int col = 0; col < imageWidth / 2; col++) {
                                    vBuffer[vBufferPos++] = rowData[pos];
                                    pos += pixelStride;
                                }
                                if (pixelStride == 2) {
                                    pos += rowStride - imageWidth;
                                } else if (pixelStride == 1) {
                                    pos += rowStride - imageWidth / 2;
                                }
                            }
                        }
                    }

                    // V goes before U, giving the YV12 plane order; for 640x480, V starts at
                    // 307200 and U at 384000.
                    System.arraycopy(vBuffer, 0, imageData, offset, vBuffer.length);
                    System.arraycopy(uBuffer, 0, imageData, offset + vBuffer.length, uBuffer.length);

                    if (mirrorHorizontal || external) {
                        ImageTransform.transform(imageData,
                                imageWidth, imageHeight, external, mirrorHorizontal);
                    }
                    if (frameFilter != null) {
                        // frame filters are not supported
                        throw new NullPointerException();
                    }

                    // cameraOpened is checked again because a disconnect can happen during
                    // conversion, and such frames are not delivered.
                    if (cameraOpened.get() && frameListener != null && imageData.length > 0) {
                        frameListener.onFrame(imageData, Camera2Controller.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("AspCamera2", "onImageAvailable but data error " + e.toString());
            } finally {
                // Closing the image in every case returns its buffer to the reader, which holds
                // only two images.
                if (image != null) {
                    image.close();
                }
            }

            // Measures the time since this frame arrived, which is the conversion time.
            Logger.info("AspCamera2", "onImageAvailable proces durcation " + (SystemClock.uptimeMillis() - lastFrameTime));
            lock.unlock();
        }
    };

    /**
     * Each override only calls the superclass; frames arrive through the ImageReader, not here.
     */
    @SuppressWarnings("NullableProblems")
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };
}

// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aliyun.wuying.aspsdk.aspengine.AFrame;
import com.aliyun.wuying.aspsdk.aspengine.ASPFlowType;
import com.aliyun.wuying.aspsdk.aspengine.AudioMode;
import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.DataChannel;
import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.EventHandler;
import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.aspsdk.aspengine.LyncChannel;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.aspsdk.aspengine.PixelFormatDji;
import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.aspengine.ScreenRotation;
import com.aliyun.wuying.aspsdk.aspengine.VCodecType;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;
import com.aliyun.wuying.aspsdk.aspengine.VProfile;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream session and its view. There is no remote side: start() "connects" and reports it on
 * the main looper, channels open on connect and answer through their responders, input is logged
 * and recorded, statistics are counted from what went through, and simulateConnectionLost()
 * plays a lost stream. Every remote-originated callback is posted to the main looper; stop()
 * reports synchronously.
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback {

    /** Connection callbacks, all on the main thread. */
    public interface ConnectionListener {
        default void onConnected() {}

        /** After stop(reason). */
        default void onDisconnected(String reason) {}

        /** The stream dropped (simulateConnectionLost). */
        default void onConnectionLost(String reason) {}

        /** reconnect() was called; onConnected follows. */
        default void onReconnecting() {}
    }

    /** The remote device opens or closes a local camera (connectPeripheral/removePeripheral). */
    public interface CameraListener {
        void onCameraOpen(String name, CameraParamDji param);

        void onCameraClose(String name);
    }

    /** Config keys read by the stand-in (everything else is only kept). */
    public static final String CONFIG_WIDTH = "width";
    public static final String CONFIG_HEIGHT = "height";
    public static final int VIDEO_TRACK = 0;

    private static final String TAG = "StreamView";
    /** The simulated round trip that statistics report, in ms; a run sets it with -Dstreamview.rttMs. */
    public static volatile long simulatedRttMs = Long.getLong("streamview.rttMs", 0);
    private static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2, LOST = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<LyncChannel> lyncChannels = new ArrayList<>();
    private final List<Peripheral> peripherals = new ArrayList<>();
    private final List<KeyEvent> sentKeys = new ArrayList<>();
    private final List<MotionEvent> sentMotions = new ArrayList<>();

    private Bundle config = new Bundle();
    private volatile int state = IDLE;
    private volatile int session;
    private final Object counters = new Object();
    private ConnectionListener connectionListener;
    private IStatisticsListener statisticsListener;
    private EventHandler eventHandler;
    private CameraListener cameraListener;
    private MediaStreamPlayer player;
    private MediaStreamPlayer.IVideoStreamHandler video;
    private MediaStreamPlayer.IAudioPlaybackStreamHandler audio;
    private boolean surfaceReady;
    private ScreenRotation rotation = ScreenRotation.ROTATION_0;
    private boolean touchFeedback;
    private boolean muted;
    private int volume = 65535;
    private int fps = 30;
    private int quality = 0;
    private int statisticsIntervalMs;

    // counters for statistics
    private long connectedAt, lastReportAt, framesAtLastReport;
    private long videoFrames, videoBytes, audioBytes, cameraFrames, cameraBytes;
    private long nextFrameId;

    public StreamView(Context context) {
        this(context, null);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // ---- configuration ----

    /** Connection parameters (ticket, ids, sizes…); the stand-in reads only width/height. */
    public void setConfig(Bundle config) {
        this.config = config == null ? new Bundle() : new Bundle(config);
        Log.i(TAG, "setConfig " + this.config.keySet());
    }

    public Bundle getConfig() {
        return config;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setStatisticsListener(IStatisticsListener listener) {
        statisticsListener = listener;
    }

    /** Reports statistics every intervalMs while connected; 0 (default) reports only on connect and reportStatistics(). */
    public void setStatisticsInterval(int intervalMs) {
        statisticsIntervalMs = intervalMs;
        if (state == CONNECTED) scheduleStatistics(session);
    }

    /** Receives the player's events (render perf info). */
    public void setEventHandler(EventHandler handler) {
        eventHandler = handler;
    }

    /** The custom player that decodes and renders; set it before start(). */
    public void setMediaStreamPlayer(MediaStreamPlayer player) {
        this.player = player;
    }

    public void addDataChannel(DataChannel channel) {
        synchronized (dataChannels) {
            if (!dataChannels.contains(channel)) dataChannels.add(channel);
        }
        if (state == CONNECTED) main.post(() -> { if (state == CONNECTED) channel.deliverConnectState(true); });
    }

    public void addLyncChannel(LyncChannel channel) {
        synchronized (lyncChannels) {
            if (!lyncChannels.contains(channel)) lyncChannels.add(channel);
        }
        if (state == CONNECTED) main.post(() -> { if (state == CONNECTED) channel.deliverConnectState(true); });
    }

    public void removeDataChannel(DataChannel channel) {
        synchronized (dataChannels) {
            dataChannels.remove(channel);
        }
        channel.deliverConnectState(false);
    }

    public void removeLyncChannel(LyncChannel channel) {
        synchronized (lyncChannels) {
            lyncChannels.remove(channel);
        }
        channel.deliverConnectState(false);
    }

    // ---- connection ----

    /** Starts the session; onConnected follows on the main looper. */
    public void start() {
        if (state == CONNECTING || state == CONNECTED) return;
        Log.i(TAG, "start");
        connect(false);
    }

    /** Reconnects after a loss (or a stop); onReconnecting then onConnected follow on the main looper. */
    public void reconnect() {
        if (state == CONNECTING || state == CONNECTED) return;
        Log.i(TAG, "reconnect");
        connect(true);
    }

    private void connect(boolean again) {
        state = CONNECTING;
        final int s = ++session;
        // Here connecting always succeeds after one main-looper turn. No handshake, ticket check
        // or failure path exists, so a test never sees a failed connect, which a real networked
        // session can report.
        main.post(() -> {
            if (s != session || state != CONNECTING) return;
            if (again && connectionListener != null) connectionListener.onReconnecting();
            if (s != session || state != CONNECTING) return;
            state = CONNECTED;
            connectedAt = lastReportAt = SystemClock.elapsedRealtime();
            framesAtLastReport = videoFrames;
            if (video == null && audio == null) openPlayer();
            setChannelsOpen(true);
            Log.i(TAG, "connected");
            if (connectionListener != null) connectionListener.onConnected();
            drawPlaceholder();
            reportStatistics();
            scheduleStatistics(s);
        });
    }

    public void stop() {
        stop("stop");
    }

    /** Ends the session: closes channels, releases the player, reports onDisconnected(reason) now. */
    public void stop(String reason) {
        if (state == IDLE) return;
        Log.i(TAG, "stop " + reason);
        state = IDLE;
        session++;
        setChannelsOpen(false);
        closePlayer();
        drawPlaceholder();
        if (connectionListener != null) connectionListener.onDisconnected(reason);
    }

    /** Test hook: the stream drops; channels close and onConnectionLost(reason) is posted. */
    public void simulateConnectionLost(String reason) {
        final int s = session;
        main.post(() -> {
            if (s != session || state != CONNECTED) return;
            Log.i(TAG, "lost " + reason);
            state = LOST;
            session++;
            setChannelsOpen(false);
            drawPlaceholder();
            if (connectionListener != null) connectionListener.onConnectionLost(reason);
        });
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    private void setChannelsOpen(boolean open) {
        List<DataChannel> d;
        List<LyncChannel> l;
        synchronized (dataChannels) {
            d = new ArrayList<>(dataChannels);
        }
        synchronized (lyncChannels) {
            l = new ArrayList<>(lyncChannels);
        }
        for (DataChannel c : d) c.deliverConnectState(open);
        for (LyncChannel c : l) c.deliverConnectState(open);
    }

    // ---- input ----

    /** Sends a key to the remote device (recorded); ERROR when not connected. */
    public ErrorCode sendKeyEvent(KeyEvent event) {
        if (state != CONNECTED) {
            Log.w(TAG, "key dropped, not connected: " + event);
            return ErrorCode.ERROR;
        }
        Log.i(TAG, "key " + KeyEvent.actionToString(event.getAction()) + " " + event.getKeyCode() + " meta=" + event.getMetaState());
        synchronized (sentKeys) {
            sentKeys.add(new KeyEvent(event));
        }
        return ErrorCode.OK;
    }

    /** Sends a touch or other motion event (recorded as a copy); ERROR when not connected. */
    public ErrorCode sendMotionEvent(MotionEvent event) {
        if (state != CONNECTED) {
            Log.w(TAG, "motion dropped, not connected: " + event);
            return ErrorCode.ERROR;
        }
        Log.i(TAG, "motion " + MotionEvent.actionToString(event.getActionMasked()) + " (" + event.getX() + "," + event.getY() + ") src=" + event.getSource());
        synchronized (sentMotions) {
            sentMotions.add(MotionEvent.obtain(event));
        }
        return ErrorCode.OK;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == CONNECTED) {
            sendMotionEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (state == CONNECTED) {
            sendMotionEvent(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /** Copies of the keys sent so far. */
    public List<KeyEvent> getSentKeyEvents() {
        synchronized (sentKeys) {
            return new ArrayList<>(sentKeys);
        }
    }

    /** Copies of the touch/motion events sent so far. */
    public List<MotionEvent> getSentMotionEvents() {
        synchronized (sentMotions) {
            return new ArrayList<>(sentMotions);
        }
    }

    public void clearSentEvents() {
        synchronized (sentKeys) {
            sentKeys.clear();
        }
        synchronized (sentMotions) {
            sentMotions.clear();
        }
    }

    // ---- stream settings ----

    public ErrorCode setScreenRotation(ScreenRotation rotation) {
        Log.i(TAG, "setScreenRotation " + rotation);
        this.rotation = rotation;
        drawPlaceholder();
        return ErrorCode.OK;
    }

    public ScreenRotation getScreenRotation() {
        return rotation;
    }

    /** Picture settings for a flow: frames per second and quality level. */
    public ErrorCode setCustomPicture(int fps, int quality, ASPFlowType type) {
        Log.i(TAG, "setCustomPicture fps=" + fps + " quality=" + quality + " " + type);
        this.fps = fps;
        this.quality = quality;
        return ErrorCode.OK;
    }

    public int getFps() {
        return fps;
    }

    public int getQuality() {
        return quality;
    }

    public void enableTouchFeedback(boolean enabled) {
        Log.i(TAG, "enableTouchFeedback " + enabled);
        touchFeedback = enabled;
    }

    public boolean isTouchFeedbackEnabled() {
        return touchFeedback;
    }

    public void setMute(boolean mute) {
        muted = mute;
        if (audio != null) audio.updateAudioPlaybackMute(mute ? 1 : 0);
    }

    public boolean isMuted() {
        return muted;
    }

    /** 0..65535. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(65535, volume));
        if (audio != null) audio.updateAudioPlaybackVol(this.volume);
    }

    public int getVolume() {
        return volume;
    }

    // ---- player ----

    private void openPlayer() {
        if (player == null) return;
        player.initialize();
        player.enableStatistics(true);
        video = player.onCreateVideoStreamHandler();
        if (video != null) {
            video.setEventHandler(e -> {
                EventHandler h = eventHandler;
                if (h != null) h.callback(e);
            });
            video.addVideoTrack(VIDEO_TRACK, new VProfile(VCodecType.H264,
                    config.getInt(CONFIG_WIDTH, 720), config.getInt(CONFIG_HEIGHT, 1280)));
            if (surfaceReady) {
                video.setVideoSurface(VIDEO_TRACK, getHolder().getSurface());
                video.playVideo(VIDEO_TRACK);
            }
        }
        audio = player.onCreateAudioPlaybackStreamHandler();
        if (audio != null) {
            audio.initAudio();
            audio.updateAudioPlaybackVol(volume);
            audio.updateAudioPlaybackMute(muted ? 1 : 0);
            audio.startAudioPlayback();
        }
    }

    private void closePlayer() {
        if (video != null) {
            video.removeVideoTrack(VIDEO_TRACK);
            video.release();
            video = null;
        }
        if (audio != null) {
            audio.stopAudioPlayback();
            audio.deInitAudio();
            audio.release();
            audio = null;
        }
        if (player != null) player.release();
    }

    /**
     * Pushes one encoded (H.264) frame down the stream, as the remote side would: to the player's
     * video track if there is one, and into the statistics. ERROR when not connected.
     */
    public ErrorCode pushVideoFrame(byte[] data, long ptsUs) {
        if (state != CONNECTED) return ErrorCode.ERROR;
        VFrame f = new VFrame();
        synchronized (counters) {
            f.frameId = nextFrameId++;
            videoFrames++;
            videoBytes += data.length;
        }
        f.sessionId = session;
        f.frame = data;
        f.size = data.length;
        f.mmTime = ptsUs;
        MediaStreamPlayer.IVideoStreamHandler v = video;
        return v != null ? v.pushVideoFrame(VIDEO_TRACK, f) : ErrorCode.OK;
    }

    /** Pushes 16-bit stereo PCM down the stream to the player's audio handler. */
    public ErrorCode pushAudioFrame(byte[] pcm, int frequency) {
        if (state != CONNECTED) return ErrorCode.ERROR;
        AFrame f = new AFrame();
        f.mode = AudioMode.PCM;
        f.frequency = frequency;
        f.frame = pcm;
        f.size = pcm.length;
        synchronized (counters) {
            audioBytes += pcm.length;
        }
        MediaStreamPlayer.IAudioPlaybackStreamHandler a = audio;
        return a != null ? a.pushAudioPlaybackFrame(f) : ErrorCode.OK;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (video != null) {
            video.setVideoSurface(VIDEO_TRACK, holder.getSurface());
            video.playVideo(VIDEO_TRACK);
        } else {
            drawPlaceholder();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (video == null) drawPlaceholder();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (video != null) video.setVideoSurface(VIDEO_TRACK, null);
    }

    /** Without a player, the surface shows the session state as text. */
    private void drawPlaceholder() {
        if (!surfaceReady || player != null) return;
        Canvas c = null;
        try {
            c = getHolder().lockCanvas();
            if (c == null) return;
            c.drawColor(Color.BLACK);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            p.setTextSize(Math.max(24f, c.getWidth() / 24f));
            String[] names = {"idle", "connecting", "connected", "lost"};
            c.drawText("stand-in stream: " + names[state] + ", " + rotation, 24f, c.getHeight() / 2f, p);
        } catch (Exception e) {
            Log.w(TAG, "placeholder " + e);
        } finally {
            if (c != null) getHolder().unlockCanvasAndPost(c);
        }
    }

    // ---- statistics ----

    /** A fresh statistics snapshot. */
    public IStatisticsListener.StatisticsInfo getStatisticsInfo() {
        synchronized (counters) {
            return buildStatistics();
        }
    }

    private IStatisticsListener.StatisticsInfo buildStatistics() {
        IStatisticsListener.StatisticsInfo i = new IStatisticsListener.StatisticsInfo();
        long now = SystemClock.elapsedRealtime();
        double secs = Math.max(1.0, (now - connectedAt) / 1000.0);
        double sinceLast = Math.max(1.0, (now - lastReportAt) / 1000.0);
        long keys, motions, sentMessages = 0, sentBytes = 0;
        synchronized (sentKeys) {
            keys = sentKeys.size();
        }
        synchronized (sentMotions) {
            motions = sentMotions.size();
        }
        synchronized (dataChannels) {
            for (DataChannel c : dataChannels) {
                sentMessages += c.getSentData().size();
                sentBytes += c.getSentBytes();
            }
        }
        synchronized (lyncChannels) {
            for (LyncChannel c : lyncChannels) {
                sentMessages += c.getSentStrings().size();
                sentBytes += c.getSentBytes();
            }
        }
        // Input events count as 16 bytes each upstream.
        long up = sentBytes + 16 * (keys + motions) + cameraBytes;
        long down = videoBytes + audioBytes;
        i.mNetworkLatencyMS = simulatedRttMs;
        i.mPingGatewayRttMS = simulatedRttMs;
        i.mRenderFps = (int) Math.round((videoFrames - framesAtLastReport) / sinceLast);
        i.mStreamType = video != null ? "H264" : "none";
        i.mUpstreamBandwithMBPerSecond = up / 1e6 / secs;
        i.mDownstreamBandwithMBPerSecond = down / 1e6 / secs;
        i.mTotalDownstreamBandwidth = down / 1e6;
        i.mTargetFps = fps;
        i.mQuality = quality;
        i.mVideoFrames = videoFrames;
        i.mKeyEvents = keys;
        i.mMotionEvents = motions;
        i.mChannelMessagesSent = sentMessages;
        i.mCameraFrames = cameraFrames;
        return i;
    }

    /** Builds a snapshot, gives it to the statistics listener (on this thread) and returns it. */
    public IStatisticsListener.StatisticsInfo reportStatistics() {
        IStatisticsListener.StatisticsInfo i;
        synchronized (counters) {
            i = buildStatistics();
            lastReportAt = SystemClock.elapsedRealtime();
            framesAtLastReport = videoFrames;
        }
        IStatisticsListener l = statisticsListener;
        if (l != null) l.onStatistics(i);
        return i;
    }

    private void scheduleStatistics(int s) {
        if (statisticsIntervalMs <= 0) return;
        main.postDelayed(() -> {
            if (s != session || state != CONNECTED || statisticsIntervalMs <= 0) return;
            reportStatistics();
            scheduleStatistics(s);
        }, statisticsIntervalMs);
    }

    // ---- peripherals and cameras ----

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    public Peripheral addPeripheral(String name, Peripheral.Kind kind, PolicyStatus policy) {
        Peripheral p = new Peripheral(name, kind, policy);
        synchronized (peripherals) {
            peripherals.add(p);
        }
        return p;
    }

    /** Offers a local camera with its capture modes (policy ENABLE). */
    public Peripheral addCamera(String name, List<CameraParamDji> params) {
        Peripheral p = addPeripheral(name, Peripheral.Kind.CAMERA, PolicyStatus.ENABLE);
        if (params != null) p.cameraParams.addAll(params);
        return p;
    }

    public List<Peripheral> getPeripherals() {
        synchronized (peripherals) {
            return new ArrayList<>(peripherals);
        }
    }

    /**
     * Connects a peripheral now, unless its policy is DISABLE. A camera is then opened by the
     * remote side: onCameraOpen with its first YUV420P mode (or its first mode).
     */
    public ErrorCode connectPeripheral(Peripheral p) {
        if (p.policy == PolicyStatus.DISABLE) return ErrorCode.ERROR;
        if (p.status == ConnectStatus.CONNECTED) return ErrorCode.OK;
        p.status = ConnectStatus.CONNECTED;
        Log.i(TAG, "peripheral connected " + p);
        if (p.kind == Peripheral.Kind.CAMERA && cameraListener != null) {
            CameraParamDji chosen = null;
            for (CameraParamDji c : p.cameraParams) {
                if (c.pixelFormat == PixelFormatDji.CAM_PIX_FMT_YUV420P.getValue()) {
                    chosen = c;
                    break;
                }
            }
            if (chosen == null && !p.cameraParams.isEmpty()) chosen = p.cameraParams.get(0);
            cameraListener.onCameraOpen(p.name, chosen);
        }
        return ErrorCode.OK;
    }

    /** Disconnects a peripheral now (a camera gets onCameraClose); it stays in the list. */
    public ErrorCode removePeripheral(Peripheral p) {
        if (p.status == ConnectStatus.DISCONNECTED) return ErrorCode.OK;
        p.status = ConnectStatus.DISCONNECTED;
        Log.i(TAG, "peripheral removed " + p);
        if (p.kind == Peripheral.Kind.CAMERA && cameraListener != null) cameraListener.onCameraClose(p.name);
        return ErrorCode.OK;
    }

    /** A frame from a local camera (planar YUV as the camera gives it) going up the stream. */
    public ErrorCode pushCameraFrame(String name, byte[] data, int width, int height, int pixelFormat) {
        // In this stub the frame is only counted: name, width, height and pixelFormat are ignored
        // and no camera data reaches a remote device, unlike a real session, where pushed camera
        // frames go up the stream.
        if (state != CONNECTED) return ErrorCode.ERROR;
        synchronized (counters) {
            cameraFrames++;
            cameraBytes += data.length;
        }
        return ErrorCode.OK;
    }

    public long getCameraFrameCount() {
        synchronized (counters) {
            return cameraFrames;
        }
    }
}

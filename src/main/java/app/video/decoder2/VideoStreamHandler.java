/*
 * Feeds a streamed video track into an Android MediaCodec that renders to a Surface, and reports
 * per-frame render info to the handler given to setEventHandler. The current
 * MediaCodecVideoDecoder moves through surface states. addVideoTrack creates the codec
 * (INITIALIZED), setVideoSurface configures it (CONFIGURED), and playVideo starts it (STARTED) and
 * launches an OutputHandler thread (PROCESSING). Only in PROCESSING does pushVideoFrame hand
 * frames to the codec, so the calls need that order, and frames pushed earlier are logged and
 * dropped.
 */
package app.video.decoder2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import app.video.decoder.MediaCodecVideoDecoder;

import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.Event;
import com.aliyun.wuying.aspsdk.aspengine.EventHandler;
import com.aliyun.wuying.aspsdk.aspengine.EventType;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.aspsdk.aspengine.VCodecType;
import com.aliyun.wuying.aspsdk.aspengine.VDecodePerfInfo;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;
import com.aliyun.wuying.aspsdk.aspengine.VProfile;
import com.aliyun.wuying.aspsdk.aspengine.VRenderPerfInfo;
import com.aliyun.wuying.sdlog.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class VideoStreamHandler implements MediaStreamPlayer.IVideoStreamHandler {

    /**
     * Maps each track id to its profile. getVideoTracks returns this same map, not a copy.
     */
    public final HashMap<Integer, VProfile> tracks = new HashMap<>();

    /**
     * The single live decoder; it stays null until the first addVideoTrack.
     */
    public MediaCodecVideoDecoder decoder = null;

    @Override
    public ErrorCode addVideoTrack(int trackId, VProfile profile) {
        Log.i("VideoStreamHandler", "addVideoTrack trackId: " + trackId + ", profile: " + profile);
        // Every call replaces decoder, so frames go to the most recently added track's codec even
        // though tracks can hold several profiles. The replaced decoder's codec and thread are
        // released.
        tracks.put(trackId, profile);
        if (decoder != null) {
            decoder.release();
        }
        // Create decoder
        MediaCodecVideoDecoder newDecoder = new MediaCodecVideoDecoder();
        decoder = newDecoder;
        Log.i("MediaCodecVideoDecoder",
                "To make a new decoder, type: " + profile.codecType + " pixels: " + profile.width + "x" + profile.height);
        boolean success = true;
        // Only H264 gets a format and codec here. For any other codec type nothing is created, the
        // state is not advanced to INITIALIZED, and OK is still returned, so setVideoSurface will
        // not configure this decoder.
        if (profile.codecType == VCodecType.H264) {
            newDecoder.mFormat = new MediaFormat();
            newDecoder.mFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            newDecoder.mFormat.setInteger(MediaFormat.KEY_WIDTH, profile.width);
            newDecoder.mFormat.setInteger(MediaFormat.KEY_HEIGHT, profile.height);
            // Vendor-specific key requesting low-latency decoding on codecs that support it.
            newDecoder.mFormat.setInteger("vendor.low-latency.enable", 1);
            try {
                newDecoder.mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (newDecoder.mSurfaceState == MediaCodecVideoDecoder.SurfaceState.NONE) {
                    newDecoder.mSurfaceState = MediaCodecVideoDecoder.SurfaceState.INITIALIZED;
                } else {
                    Log.e("MediaCodecVideoDecoder", "mSurfaceState err: " + newDecoder.mSurfaceState);
                }
            } catch (Exception e) {
                Log.e("MediaCodecVideoDecoder", "setVideoProfile exception " + e);
                // Failing to create the codec is the only path that returns ERROR.
                success = false;
            }
        }
        if (success) {
            return ErrorCode.OK;
        }
        return ErrorCode.ERROR;
    }

    @Override
    public HashMap<Integer, VProfile> getVideoTracks() {
        return tracks;
    }

    @Override
    public ErrorCode pauseVideoTrack(int trackId) {
        // Only logs; the codec and its output thread are left running, and resumeVideoTrack does
        // the same.
        Log.i("VideoStreamHandler", "pauseVideoTrack trackId: " + trackId);
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode playVideo(int trackId) {
        Log.i("VideoStreamHandler", "playVideo trackId: " + trackId);
        if (decoder != null) {
            Log.i("MediaCodecVideoDecoder", "start mSurfaceState:" + decoder.mSurfaceState);
            // Two steps run in sequence. A CONFIGURED decoder is started and marked STARTED, and
            // any STARTED decoder then becomes PROCESSING with a new OutputHandler thread. The
            // second check also covers a decoder that setVideoSurface moved from PROCESSING back
            // to STARTED after losing its surface, so playing again starts a fresh output thread.
            if (decoder.mSurfaceState == MediaCodecVideoDecoder.SurfaceState.CONFIGURED) {
                try {
                    decoder.mDecoder.start();
                } catch (Exception e) {
                    Log.e("MediaCodecVideoDecoder", "decoder start exception " + e);
                }
                decoder.mSurfaceState = MediaCodecVideoDecoder.SurfaceState.STARTED;
            }
            if (decoder.mSurfaceState == MediaCodecVideoDecoder.SurfaceState.STARTED) {
                decoder.mSurfaceState = MediaCodecVideoDecoder.SurfaceState.PROCESSING;
                Thread thread = decoder.mHandlerThread = new Thread(decoder.new OutputHandler());
                try {
                    thread.start();
                } catch (Exception e) {
                    Log.e("MediaCodecVideoDecoder", "decoder handler start exception " + e);
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode pushVideoFrame(int trackId, VFrame vFrame) {
        if (decoder != null) {
            VideoDecoder videoDecoder = VideoDecoder.INSTANCE;
            synchronized (videoDecoder) {
                // Every pushed frame is queued for the perf report below before any decoding, even
                // if it is later discarded.
                videoDecoder.frameQueue.add(vFrame);
            }
            if (vFrame.frameId % 50 == 0) {
                Log.d("MediaCodecVideoDecoder", "pushVideoFrame track " + vFrame);
            }
            boolean queued = false;
            if (decoder.mDecoder != null && decoder.mSurfaceState == MediaCodecVideoDecoder.SurfaceState.PROCESSING) {
                // Up to six attempts to get a free input buffer
                int attempt = 0;
                while (true) {
                    try {
                        // Waits up to 10 ms (10000 µs) for a free buffer. A negative index leads
                        // to a 100 ms sleep, so one push can block its caller for roughly 660 ms
                        // over six failed tries. An exception also uses up a try but skips the
                        // sleep.
                        int index = decoder.mDecoder.dequeueInputBuffer(10000L);
                        if (index >= 0) {
                            ByteBuffer inputBuffer = decoder.mDecoder.getInputBuffer(index);
                            if (inputBuffer == null) {
                                Log.e("MediaCodecVideoDecoder",
                                        "handleInputFrame No available codec buffer, index " + index);
                                break;
                            }
                            // Copies the frame's bytes into the codec buffer and submits
                            // vFrame.size bytes from offset 0, stamped with mmTime as the
                            // presentation time.
                            inputBuffer.put(vFrame.frame);
                            decoder.mDecoder.queueInputBuffer(index, 0, vFrame.size, vFrame.mmTime, 0);
                            queued = true;
                            break;
                        }
                        Log.w("MediaCodecVideoDecoder",
                                "dequeueInputBuffer err: " + index + ", try again later...");
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        Log.e("MediaCodecVideoDecoder", "handleInputFrame exception " + e);
                    }
                    if (attempt++ >= 5) {
                        break;
                    }
                }
            }
            if (!queued) {
                Log.e("MediaCodecVideoDecoder", "mSurfaceState: " + decoder.mSurfaceState + ", discarding frame: " + vFrame);
            }
            // Report render perf info for the oldest pending frame
            synchronized (videoDecoder) {
                // The report is for the queue head, the oldest pending push, not necessarily
                // vFrame. It is sent whether or not this frame was queued, unless setEventHandler
                // has emptied the queue meanwhile.
                VFrame pendingFrame = videoDecoder.frameQueue.poll();
                // Only frameId and sessionId are filled in; decodePerfInfo is left as an empty
                // object. The callback runs while the VideoDecoder lock is held, and nothing is
                // sent unless renderEnabled is true. Each push adds one frame and polls one, so
                // sequential pushes keep the queue from growing.
                if (pendingFrame != null && videoDecoder.renderEnabled && videoDecoder.eventHandler != null) {
                    Event event = new Event();
                    event.type = EventType.RENDER_PERF_INFO;
                    event.decodePerfInfo = new VDecodePerfInfo();
                    VRenderPerfInfo info = new VRenderPerfInfo();
                    event.renderPerfInfo = info;
                    info.frameId = pendingFrame.frameId;
                    info.sessionId = pendingFrame.sessionId;
                    videoDecoder.eventHandler.callback(event);
                }
            }
            // ERROR means this frame was dropped. OK is also returned when there is no decoder at
            // all.
            if (queued) {
                return ErrorCode.OK;
            }
            return ErrorCode.ERROR;
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode release() {
        Log.i("VideoStreamHandler", "release " + decoder);
        if (decoder != null) {
            // Releases the current decoder but keeps both the reference and the track map, so
            // later calls still act on the released object.
            decoder.release();
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode removeVideoTrack(int trackId) {
        Log.i("VideoStreamHandler", "removeVideoTrack trackId: " + trackId);
        // Any track id releases the single decoder, not only the decoder for that track. When
        // there is no decoder, the id stays in tracks.
        if (decoder != null) {
            tracks.remove(trackId);
            decoder.release();
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode resumeVideoTrack(int trackId) {
        Log.i("VideoStreamHandler", "resumeVideoTrack trackId: " + trackId);
        return ErrorCode.OK;
    }

    @Override
    public void setEventHandler(EventHandler eventHandler) {
        Log.i("VideoStreamHandler", "setEventHandler handler " + eventHandler);
        VideoDecoder videoDecoder = VideoDecoder.INSTANCE;
        synchronized (videoDecoder) {
            videoDecoder.eventHandler = eventHandler;
            // Clearing under the lock drops frames queued for the previous handler, so the new
            // handler never receives reports for them.
            videoDecoder.frameQueue.clear();
        }
    }

    @Override
    public ErrorCode setVideoSurface(int trackId, Surface surface) {
        Log.i("VideoStreamHandler", "setVideoSurface trackId: " + trackId + ", surface: " + surface);
        if (decoder != null) {
            Log.i("MediaCodecVideoDecoder",
                    "setSurface , surface: " + (surface == null ? "null" : surface.toString())
                            + ", mSurfaceState: " + decoder.mSurfaceState);
            try {
                // A valid surface on an INITIALIZED decoder configures the codec with the format
                // built in addVideoTrack. In any other state the existing codec is switched to the
                // new surface, which needs API 23 (M) or newer.
                if (surface != null && surface.isValid()) {
                    if (decoder.mSurfaceState == MediaCodecVideoDecoder.SurfaceState.INITIALIZED) {
                        decoder.mDecoder.configure(decoder.mFormat, surface, null, 0);
                        decoder.mSurfaceState = MediaCodecVideoDecoder.SurfaceState.CONFIGURED;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MediaCodec codec = decoder.mDecoder;
                        if (codec != null) {
                            codec.setOutputSurface(surface);
                        } else {
                            Log.e("MediaCodecVideoDecoder", "mDecoder is null");
                        }
                    } else {
                        Log.e("MediaCodecVideoDecoder", "changing surface is unsupported!");
                    }
                } else if (decoder.mSurfaceState == MediaCodecVideoDecoder.SurfaceState.PROCESSING) {
                    decoder.mSurfaceState = MediaCodecVideoDecoder.SurfaceState.STARTED;
                }
            } catch (Exception e) {
                Log.e("MediaCodecVideoDecoder", "setSurface exception " + e);
            }
        }
        return ErrorCode.OK;
    }
}

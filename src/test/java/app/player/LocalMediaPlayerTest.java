/*
 * Robolectric tests for the stream view's media output, fed through StreamView the way a session
 * feeds it. The video test registers a fake "video/avc" decoder with ShadowMediaCodec whose
 * callbacks record each configured format and each input size. Frames pushed once the surface
 * exists go through the VideoStreamHandler's MediaCodecVideoDecoder and come back as events on the
 * view's handler. Two latches hold the third frame inside the codec so the handler can be replaced
 * mid-decode; the test then checks that a renegotiated track and a disconnect release the decoder.
 * The audio test follows sample rate, track reuse, volume and mute on the AudioTrack that frames
 * are written to.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.device.StreamScreenStarter;
import app.video.decoder.MediaCodecVideoDecoder;
import app.video.decoder2.VideoStreamHandler;

import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.Event;
import com.aliyun.wuying.aspsdk.aspengine.EventType;
import com.aliyun.wuying.aspsdk.aspengine.VCodecType;
import com.aliyun.wuying.aspsdk.aspengine.VProfile;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stream screen's LocalMediaPlayer decodes the stand-in's video and plays its audio. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaPlayerTest {

    /**
     * Assigns the process-wide functionality before starting the screen, so it is already in place
     * while the screen sets itself up; both tests open the screen only through here.
     */
    private static StreamViewActivity open() {
        app.core.AppContext.functionality = new app.functionality.CloudPhoneFunctionality();
        return StreamScreenStarter.open();
    }

    @Test
    public void videoFramesAreDecodedOntoTheSurfaceAndReported() throws Exception {
        // Both lists are filled from codec callbacks, which can run on the decoder's own thread
        // while this thread polls them, hence the copy-on-write lists.
        List<MediaFormat> configured = new CopyOnWriteArrayList<>();
        List<Integer> decoded = new CopyOnWriteArrayList<>();
        // inCodec opens once the third frame has entered process(); resume is what lets that frame
        // leave it.
        CountDownLatch inCodec = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // Input and output buffers of 1024 bytes each, far above the 6 and 7 byte frames pushed
        // below.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Records the bytes handed to the codec per frame, e.g. 7 for the first
                        // push and 6 for the second.
                        decoded.add(in.remaining());
                        if (decoded.size() == 3) { // the third frame waits inside the codec
                            inCodec.countDown();
                            // Blocks the decoding thread until the test counts down resume;
                            // awaitUninterruptibly keeps waiting even if that thread is
                            // interrupted.
                            Uninterruptibles.awaitUninterruptibly(resume);
                        }
                        // Copies input to output unchanged, so each frame yields output of its own
                        // size.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        StreamViewActivity activity = open();
        StreamView view = activity.streamView;
        List<Event> events = new ArrayList<>();
        view.setEventHandler(events::add);
        Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy answers only getSurface and returns null for every other SurfaceHolder method.
        // Creating the surface is what configures the decoder, so the format checked below already
        // exists.
        view.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null));

        // The handler sits in a private field, read by reflection.
        VideoStreamHandler video = ReflectionHelpers.getField(view, "video");
        MediaCodecVideoDecoder decoder = video.decoder;
        assertEquals("video/avc", configured.get(0).getString(MediaFormat.KEY_MIME));
        assertEquals(MediaCodecVideoDecoder.SurfaceState.PROCESSING, decoder.mSurfaceState);
        assertEquals(ErrorCode.OK, view.pushVideoFrame(new byte[]{0, 0, 0, 1, 0x67, 1, 2}, 1000));
        assertEquals(ErrorCode.OK, view.pushVideoFrame(new byte[]{0, 0, 0, 1, 0x65, 3}, 2000));
        // Decoding runs off the test thread, so poll for up to five seconds until two frames have
        // reached the codec.
        long end = System.currentTimeMillis() + 5000;
        while (decoded.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(List.of(7, 6), decoded);
        // Two events reach the handler; only the second is checked, as the render report for frame
        // id 1.
        assertEquals(2, events.size());
        assertEquals(EventType.RENDER_PERF_INFO, events.get(1).type);
        assertEquals(1, events.get(1).renderPerfInfo.frameId);

        // A new event handler empties the pending frames while a push is still in the codec.
        ErrorCode[] pushed = new ErrorCode[1];
        // Pushed from a separate thread because the third frame stays blocked inside the codec
        // until resume, and the test thread must stay free to swap the handler meanwhile; the
        // one-element array carries the result out of the lambda.
        Thread push = new Thread(() -> pushed[0] = view.pushVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 4}, 3000));
        push.start();
        // Returns once the third frame is inside process(), so the handler swap below happens
        // mid-decode.
        inCodec.await();
        video.setEventHandler(events::add);
        resume.countDown();
        // join also makes the write to pushed[0] visible to this thread before it is read.
        push.join();
        // The push still succeeds although the handler was replaced while its frame was in the
        // codec.
        assertEquals(ErrorCode.OK, pushed[0]);

        // A renegotiated track replaces the decoder; the replaced codec and its thread are released.
        video.addVideoTrack(StreamView.VIDEO_TRACK, new VProfile(VCodecType.H264, 640, 360));
        assertEquals(MediaCodecVideoDecoder.SurfaceState.NONE, decoder.mSurfaceState);
        assertNull(decoder.mDecoder);
        assertTrue(!decoder.mHandlerThread.isAlive());

        // After disconnect the current decoder's codec is gone as well and no video track remains.
        activity.disconnectAsp("test");
        assertNull(video.decoder.mDecoder);
        assertTrue(video.getVideoTracks().isEmpty());
    }

    @Test
    public void audioFramesPlayOnATrackAtTheFirstRate() {
        List<AudioTrack> tracks = new ArrayList<>();
        List<Integer> rates = new ArrayList<>();
        // Called for each write to an AudioTrack with the track and the format it was written in.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            rates.add(format.getSampleRate());
        });
        StreamViewActivity activity = open();
        StreamView view = activity.streamView;
        // The volume runs up to 65535: the test expects a gain near 0.5 for 32768 and exactly 1
        // for 65535 further down.
        view.setVolume(32768);
        view.pushAudioFrame(new byte[1920], 48000);
        // This frame claims 44100 Hz but is still written at 48000: the track made for the first
        // frame is kept, not rebuilt.
        view.pushAudioFrame(new byte[1920], 44100);
        assertEquals(List.of(48000, 48000), rates);
        AudioTrack track = tracks.get(0);
        assertEquals(track, tracks.get(1));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0.01f);

        // Mute forces the gain to 0, and a volume set while muted leaves it at 0; unmuting then
        // applies the latest volume, 65535, as full gain 1.
        view.setMute(true);
        assertEquals(0f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        view.setVolume(65535);
        assertEquals(0f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        view.setMute(false);
        assertEquals(1f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);

        activity.disconnectAsp("test");
        // Disconnecting releases the track, which leaves it in STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}

package app.video.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.aliyun.wuying.sdlog.Log;

/**
 * Wraps a MediaCodec whose output is drained on a separate thread for as long as state is
 * PROCESSING.
 */
public class MediaCodecVideoDecoder {

    public enum SurfaceState {
        NONE,
        INITIALIZED,
        CONFIGURED,
        STARTED,
        PROCESSING
    }

    public class OutputHandler implements Runnable {
        @Override
        public void run() {
            // The loop runs only while state stays PROCESSING. release() leaves that state and
            // then joins this thread.
            while (mSurfaceState == SurfaceState.PROCESSING) {
                if (mDecoder == null) {
                    Log.e(TAG, "preventing the buffer operation as invalid context!");
                    break;
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    // The timeout is in microseconds, so each call waits at most 10 ms and state
                    // is rechecked at least that often. Negative results are ignored.
                    int outIdx = mDecoder.dequeueOutputBuffer(info, 10000);

                    if(outIdx >= 0){
                        if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(TAG, "output EOS");
                        }
                        // Only buffers that carry data are rendered. An empty buffer, such as a
                        // bare end-of-stream one, is returned without rendering.
                        mDecoder.releaseOutputBuffer(outIdx, info.size != 0);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and the loop continues until state changes.
                    Log.e(TAG, "decoder handler run exception : "+ e);
                }
            }
            Log.w(TAG,"break from pull thread...");
        }
    }

    private static final String TAG = "MediaCodecVideoDecoder";

    public MediaCodec mDecoder = null;
    public MediaFormat mFormat = null;
    public Thread mHandlerThread = null;
    public volatile SurfaceState mSurfaceState = SurfaceState.NONE;

    public boolean release() {
        Log.i(TAG, "stop mSurfaceState:" + mSurfaceState);
        if (mDecoder != null) {
            // Leaving PROCESSING ends the pull loop before the codec is released
            mSurfaceState = SurfaceState.STARTED;
            if (mHandlerThread != null) {
                try {
                    mHandlerThread.join();
                } catch (Exception e) {
                    Log.e(TAG, "decoder handler join exception "+ e);
                }
            }
            try {
                mDecoder.stop();
                mDecoder.release();
            } catch (Exception e) {
                Log.e(TAG, "decoder stop or release exception : " + e);
            } finally {
                // Reset to NONE even if stop or release throws. The codec is nulled either way, so
                // a second release() only logs.
                mSurfaceState = SurfaceState.NONE;
            }
            mDecoder = null;
        }else{
            Log.w(TAG,"skip the duplicated stop...");
        }
        // Always returns true, including for a repeated release.
        return true;
    }
}

// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** Receives stream statistics; the stand-in fills them from what it counted (see StreamView). */
public interface IStatisticsListener {

    void onStatistics(StatisticsInfo info);

    class StatisticsInfo {
        public long mNetworkLatencyMS;
        public long mPingGatewayRttMS;
        /** Video frames pushed per second since the previous report. */
        public int mRenderFps;
        public String mStreamType = "";
        public double mUpstreamBandwithMBPerSecond;
        public double mDownstreamBandwithMBPerSecond;
        /** Total MB pushed downstream (video and audio frames) since start. */
        public double mTotalDownstreamBandwidth;
        // Stand-in counters.
        public int mTargetFps;
        public int mQuality;
        public long mVideoFrames;
        public long mKeyEvents;
        public long mMotionEvents;
        public long mChannelMessagesSent;
        public long mCameraFrames;

        @Override
        public String toString() {
            return "StatisticsInfo{fps=" + mRenderFps + "/" + mTargetFps + ", quality=" + mQuality
                    + ", frames=" + mVideoFrames + ", keys=" + mKeyEvents + ", motions=" + mMotionEvents
                    + ", sent=" + mChannelMessagesSent + ", camera=" + mCameraFrames
                    + ", up=" + mUpstreamBandwithMBPerSecond + "MB/s, down=" + mDownstreamBandwithMBPerSecond
                    + "MB/s, total=" + mTotalDownstreamBandwidth + "MB}";
        }
    }
}

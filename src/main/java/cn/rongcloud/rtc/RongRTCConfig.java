/*
 * Holds the media settings for an RTC session: video size and frame rate, codec, bitrate bounds,
 * orientations, audio bitrate share and an audio-only flag. Values are gathered in the nested
 * Builder and copied in by the private constructor. Afterwards only the profile, width, height and
 * fps can change, through setters. The profile enum supplies width, height and fps triples, and
 * the codec enum picks the string returned by getConnectionCodecs. Builder rate setters and
 * videoProfile share the static RongRTCUtils.customRate flag, so the order of calls across all
 * builders matters.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.utils.RongRTCUtils;

public class RongRTCConfig {
    public static final String CONNECTION_VIDEO_CODECS_H264 = "H264";
    public static final String CONNECTION_VIDEO_CODECS_VP8 = "VP8";
    public static final String CONNECTION_VIDEO_CODECS_VP9 = "VP9";
    /**
     * Starts as H264 and keeps that value when the builder's codec is null, since the constructor
     * maps only the H264 and VP8 enum values.
     */
    private String connectionCodecs = CONNECTION_VIDEO_CODECS_H264;
    /**
     * The constructor always replaces both bounds with the builder's, which also default to 100
     * and 500.
     */
    private int minRate = 100;
    private int maxRate = 500;

    /**
     * Copied from Builder.isAudioOnly, so a builder given setAudioOnly(true) yields a config whose
     * isVideoClosed() is true.
     */
    private boolean isVideoClosed = false;
    //视频相关设置
    private int videoWidth = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
    /**
     * Like the width above, these defaults come from 480P_15f_1, which gives width 480, height 640
     * and 15 fps; the constructor overwrites all three with builder values that default the same
     * way.
     */
    private int videoHeight = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
    private int videoFps = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoFps();
    //默认为0度，
    private int cameraDisplayOrientation = 0;
    //默认为-1
    private int frameOrientation = -1;
    //音频码率调整参数默认为0.8
    private double audioBitratePercent = 0.8;
    /**
     * Stays null unless a non-null profile reached the builder or setVideoProfile; width, height
     * and fps are copied from it but can later be set on their own, so they need not match it.
     */
    private RongRTCVideoProfile videoProfile;
    private RongRTCVideoCodecs videoCodecs;
    private boolean enableTinyStream;

    /**
     * Copies every builder field, so changing the builder after build() does not affect this
     * config.
     */
    private RongRTCConfig(Builder builder) {
        this.videoWidth = builder.videoWidth;
        this.videoHeight = builder.videoHeight;
        this.videoFps = builder.videoFps;
        this.videoProfile = builder.videoProfile;
        this.videoCodecs = builder.videoCodecs;
        this.enableTinyStream = builder.enableTinyStream;
        this.minRate = builder.minRate;
        this.maxRate = builder.maxRate;
        this.cameraDisplayOrientation = builder.cameraDisplayOrientation;
        this.frameOrientation = builder.frameOrientation;
        this.audioBitratePercent = builder.audioBitratePercent;
        this.isVideoClosed = builder.isAudioOnly;
        // Enum constants are singletons, so comparing references is enough; a null codec matches
        // neither branch and the H264 default stays.
        if (RongRTCVideoCodecs.H264 == builder.videoCodecs) {
            connectionCodecs = CONNECTION_VIDEO_CODECS_H264;
        } else if (RongRTCVideoCodecs.VP8 == builder.videoCodecs) {
            connectionCodecs = CONNECTION_VIDEO_CODECS_VP8;
        }
    }

    /**
     * As Builder.videoProfile does, the profile's width, height and fps become the config's.
     */
    public void setVideoProfile(RongRTCVideoProfile videoProfile) {
        // Unlike Builder.videoProfile, this does not ignore null: a null profile throws
        // NullPointerException on the next line. It also leaves minRate, maxRate and RongRTCUtils
        // untouched.
        this.videoProfile = videoProfile;
        this.videoWidth = videoProfile.videoWidth;
        this.videoHeight = videoProfile.videoHeight;
        this.videoFps = videoProfile.videoFps;
    }

    /**
     * Setting only the width leaves videoProfile as it was, so getVideoProfile may no longer
     * describe the real size.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public RongRTCVideoCodecs getVideoCodecs() {
        return videoCodecs;
    }

    public RongRTCVideoProfile getVideoProfile() {
        return videoProfile;
    }

    public boolean isEnableTinyStream() {
        return enableTinyStream;
    }

    /**
     * Returns "H264" or "VP8", as chosen in the constructor from the codec enum.
     */
    public String getConnectionCodecs() {
        return connectionCodecs;
    }


    public int getMinRate() {
        return minRate;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public boolean isVideoClosed() {
        return isVideoClosed;
    }

    //摄像头默认配置
    //1.摄像头分辨率
    public static enum RongRTCVideoProfile {

        /**
         * Constructor arguments are (width, height, fps) in that order; for example 720P_15f
         * yields width 720, height 1280 and fps 15, while INVALID yields zeros for all three.
         */
        RONGRTC_VIDEO_PROFILE_INVALID(0, 0, 0),
        RONGRTC_VIDEO_PROFILE_144P_15f(144, 256, 15),
        RONGRTC_VIDEO_PROFILE_144P_24f(144, 256, 24),
        RONGRTC_VIDEO_PROFILE_144P_30f(144, 256, 30),
        RONGRTC_VIDEO_PROFILE_240P_15f(240, 320, 15),
        RONGRTC_VIDEO_PROFILE_240P_24f(240, 320, 24),
        RONGRTC_VIDEO_PROFILE_240P_30f(240, 320, 30),
        RONGRTC_VIDEO_PROFILE_360P_15f_1(368, 480, 15),
        RONGRTC_VIDEO_PROFILE_360P_24f_1(368, 480, 24),
        RONGRTC_VIDEO_PROFILE_360P_30f_1(368, 480, 30),
        RONGRTC_VIDEO_PROFILE_360P_15f_2(368, 640, 15),
        RONGRTC_VIDEO_PROFILE_360P_24f_2(368, 640, 24),
        RONGRTC_VIDEO_PROFILE_360P_30f_2(368, 640, 30),
        RONGRTC_VIDEO_PROFILE_480P_15f_1(480, 640, 15),
        RONGRTC_VIDEO_PROFILE_480P_24f_1(480, 640, 24),
        RONGRTC_VIDEO_PROFILE_480P_30f_1(480, 640, 30),
        RONGRTC_VIDEO_PROFILE_480P_15f_2(480, 720, 15),
        RONGRTC_VIDEO_PROFILE_480P_24f_2(480, 720, 24),
        RONGRTC_VIDEO_PROFILE_480P_30f_2(480, 720, 30),
        RONGRTC_VIDEO_PROFILE_720P_15f(720, 1280, 15),
        RONGRTC_VIDEO_PROFILE_720P_24f(720, 1280, 24),
        RONGRTC_VIDEO_PROFILE_720P_30f(720, 1280, 30),
        RONGRTC_VIDEO_PROFILE_1080P_15f(1088, 1920, 15),
        RONGRTC_VIDEO_PROFILE_1080P_24f(1088, 1920, 24),
        RONGRTC_VIDEO_PROFILE_1080P_30f(1088, 1920, 30),;

        /**
         * Read directly, not through the getters, by setVideoProfile and Builder.videoProfile,
         * which the nesting permits.
         */
        private int videoWidth;
        private int videoHeight;
        private int videoFps;

        private RongRTCVideoProfile(int videoWidth, int videoHeight, int videoFps) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }

        public final int getVideoHeight() {
            return this.videoHeight;
        }

        public final int getVideoFps() {
            return this.videoFps;
        }

        public final int getVideoWidth() {
            return this.videoWidth;
        }
    }

    //2.摄像头编码
    public static enum RongRTCVideoCodecs {
        /**
         * The constructor maps each of these two values to its connection codec string.
         */
        VP8, H264
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public int getCameraDisplayOrientation() {
        return cameraDisplayOrientation;
    }

    public double getAudioBitratePercent() {
        return audioBitratePercent;
    }

    public int getFrameOrientation() {
        return frameOrientation;
    }

    public static class Builder {
        private boolean isAudioOnly;
        private RongRTCVideoProfile videoProfile;
        /**
         * Stays null unless videoCodecs gets a non-null value, and is passed to the config as is.
         */
        private RongRTCVideoCodecs videoCodecs;
        private boolean enableTinyStream;
        private int videoWidth = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
        private int videoHeight = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
        private int videoFps = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoFps();
        /**
         * Same defaults as the config's own fields; they reach the config only through build().
         */
        private int minRate = 100;
        private int maxRate = 500;

        //默认为0度，
        private int cameraDisplayOrientation = 0;
        //默认为-1
        private int frameOrientation = -1;
        //音频码率占总码率的百分比
        private double audioBitratePercent = 0.8;


        public Builder setAudioOnly(boolean audioOnly) {
            this.isAudioOnly = audioOnly;
            return this;
        }

        /**
         * A null argument is ignored and the earlier codec, null if none was set, is kept.
         */
        public Builder videoCodecs(RongRTCVideoCodecs videoCodecs) {
            if (videoCodecs != null) {
                this.videoCodecs = videoCodecs;
            }
            return this;
        }

        public Builder enableTinyStream(boolean enable) {
            this.enableTinyStream = enable;
            return this;
        }

        /**
         * Sets the process-wide RongRTCUtils.customRate flag, which nothing in this class clears;
         * after that, videoProfile on any builder skips RongRTCUtils.setDefaultRate.
         */
        public Builder setMinRate(int minRate) {
            this.minRate = minRate;
            RongRTCUtils.customRate = true;
            return this;
        }

        public Builder setMaxRate(int maxRate) {
            this.maxRate = maxRate;
            RongRTCUtils.customRate = true;
            return this;
        }

        public Builder setCameraDisplayOrientation(int cameraDisplayOrientation) {
            this.cameraDisplayOrientation = cameraDisplayOrientation;
            return this;
        }

        public Builder setFrameOrientation(int frameOrientation) {
            this.frameOrientation = frameOrientation;
            return this;
        }

        /**
         * A null profile is ignored and the earlier size and fps stay. Order matters:
         * videoProfile(720P_30f) then setMaxRate(1000) calls setDefaultRate once before the flag
         * is set, while the reverse order skips it.
         */
        public Builder videoProfile(RongRTCVideoProfile videoProfile) {
            if (videoProfile != null) {
                this.videoProfile = videoProfile;
                this.videoHeight = videoProfile.videoHeight;
                this.videoWidth = videoProfile.videoWidth;
                this.videoFps = videoProfile.videoFps;
                if (!RongRTCUtils.customRate) {
                    RongRTCUtils.setDefaultRate(videoProfile);
                }
            }
            return this;
        }

        public Builder setAudioBitratePercent(double audioBitratePercent) {
            this.audioBitratePercent = audioBitratePercent;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current state, so one builder can
         * produce several configs.
         */
        public RongRTCConfig build() {
            return new RongRTCConfig(this);
        }
    }

}

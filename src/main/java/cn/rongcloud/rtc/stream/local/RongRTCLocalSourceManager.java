/*
 * Builds and owns the local audio and camera media for a real-time session and keeps one shared
 * instance behind getInstance. init stores the context and config and then creates the connection
 * factory, which in turn sets audio constraints, picks a camera, creates capturers and builds the
 * audio, main video and tiny video tracks. Each track and stream getter creates its object lazily
 * on first call and caches it in a field or tag-keyed map, so later calls return the same object
 * until release. startCapture, stopCapture and muteVideo drive both capturers under the
 * isCapturing flag. release disposes capturers, sources and the factory, then nulls the cached
 * objects so that a new init can rebuild them.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.EglBaseManager;
import cn.rongcloud.rtc.core.EngineCallbackLogSink;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaCodecVideoEncoder;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioManager;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RongRTCLocalSourceManager {

    public static final String TINY = "_tiny";
    private static final String TAG = RongRTCLocalSourceManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; getInstance always returns this object, although the
     * public constructor still allows separate instances.
     */
    private static RongRTCLocalSourceManager instance = new RongRTCLocalSourceManager();
    private static EngineCallbackLogSink logSink;
    /**
     * Maps a Build.MODEL value to the AGC config handed to the factory; models not in the map keep
     * agcDefaultConfig.
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    private final static String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
    private final static String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private final static String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private final static String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private final static String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private final static String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";

    /**
     * Set true only after the factory, constraints and tracks have been built without an
     * exception; reset to false if that sequence throws.
     */
    boolean isRTConnectionFactoryInited = false;
    /**
     * Becomes true when EGL14 and a base context let the factory take hardware acceleration
     * options; a model in TEXTURE_BLACK_LIST forces it back to false before the camera enumerator
     * is chosen.
     */
    boolean isCaptureToTextureAvailable = false;

    private MediaStream mediaStream;
    protected AudioTrack audioTrack;
    protected VideoTrack videoTrack;
    private VideoSource videoSource;
    protected AudioSource audioSource;
    private MediaStream tinyMediaStream;
    private VideoSource tinyVideoSource;
    private VideoTrack tinyVideoTrack;
    private MediaConstraints audioConstraints;
    protected CameraVideoCapturer videoCapturer;
    private CameraVideoCapturer customCapture;
    private RongRTCAVOutputStream rongRTCAVOutputStream;
    protected ManualVideoCapture manualVideoCapture;
    protected RongRTCConfig rongRTCConfig;
    private RongRTCConnectionFactory factory;
    private Context mContext;
    private String userID;
    /**
     * Device count from the last enumeration; switchCameraInternal needs at least two.
     */
    private int numberOfCameras;
    /**
     * Guards start and stop so repeated calls do nothing; it is set only after both capturers have
     * started.
     */
    private boolean isCapturing;
    /**
     * Models matched exactly against Build.MODEL; a match turns off capture-to-texture for the
     * camera enumerator.
     */
    private final static String[] TEXTURE_BLACK_LIST = {
            "BLA-AL00",
            "SM-C7100"
    };
    private int agcDefaultConfig = 6;

    /**
     * Fills audioConstraints with the same seven mandatory pairs that createMediaConstraints later
     * rebuilds. The echo-cancellation2 constant is declared further down, but it is a static
     * constant, so it is set before any instance exists.
     */
    public RongRTCLocalSourceManager() {
        audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }

    public static RongRTCLocalSourceManager getInstance() {
        return instance;
    }

    /**
     * Must run before any getter: without it factory and rongRTCConfig stay null, the track
     * getters return null, and the capture and resolution methods would dereference a null config.
     */
    public void init(Context context, RongRTCConfig config) {
        mContext = context;
        rongRTCConfig = config;
        createRongRTCConnectionFactory(mContext);
    }

    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";

    /**
     * Runs the factory setup once: a second call returns at once while factory is non-null, which
     * is the case until release clears it.
     */
    private void createRongRTCConnectionFactory(Context context) {
        try {
            FinLog.i(TAG, "createRongRTCConnectionFactory");
            if (factory != null) {
                FinLog.i(TAG, "factory is not null!");
                return;
            }
            RongRTCAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
            // If the global initialization fails, the method returns before the factory is
            // created, so every getter keeps returning null.
            boolean success = RongRTCConnectionFactory.initializeAndroidGlobals(context, true, true, true);
            if (!success) {
                FinLog.e("init", "RongRTCConnectionFactory init failed!");
                return;
            }
            logSink = new EngineCallbackLogSink(Logging.Severity.LS_NONE);

            RongRTCConnectionFactory.initializeFieldTrials("WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03/Enabled/");
            RongRTCConnectionFactory.Options options = new RongRTCConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            options.disableEncryption = false;
            // The network monitor is disabled and encryption is left on for all connections this
            // factory makes.
            factory = new RongRTCConnectionFactory(options);
            boolean isH264Supported = MediaCodecVideoEncoder.isH264HwSupported();
            FinLog.e(TAG, "isH264Supported = " + isH264Supported);
            // Hardware acceleration needs both EGL14 support and a base context from the video
            // view manager; the same context is passed as both arguments.
            if (EglBase14.isEGL14Supported() && null != RongRTCVideoViewManager.getInstance().getBaseContext()) {
                FinLog.i(TAG, "setVideoHwAccelerationOptions");
                factory.setVideoHwAccelerationOptions(RongRTCVideoViewManager.getInstance().getBaseContext(), RongRTCVideoViewManager.getInstance().getBaseContext());
                isCaptureToTextureAvailable = true;
            }
            // The constraints must be rebuilt before createAudioVideoTrack, because getAudioTrack
            // reads audioConstraints when it creates the audio source.
            createMediaConstraints();
            createAudioVideoTrack();

            isRTConnectionFactoryInited = true;
            // A model-specific entry replaces the default; for example a device reporting "Nexus
            // 5" gets the mapped value 6.
            if (AGC_CONFIG_MAP.get(Build.MODEL) != null) {
                agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
            }
            factory.setDefaultAgcConfig(agcDefaultConfig);
        } catch (Exception e) {
            isRTConnectionFactoryInited = false;
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Audio is created even when no camera is found; the main and tiny video tracks are built only
     * when a camera capturer exists. Exceptions are printed and not passed on.
     */
    private void createAudioVideoTrack() {
        try {
            // The blacklist check runs after the factory got its acceleration options, so it
            // changes only the enumerator used for the camera.
            for (int i = 0; i < TEXTURE_BLACK_LIST.length; i++) {
                if (TextUtils.equals(Build.MODEL, TEXTURE_BLACK_LIST[i])) {
                    isCaptureToTextureAvailable = false;
                    break;
                }
            }
            createCaptures();
            getAudioTrack();
            if (null == videoCapturer) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            getVideoTrack();
            getTinyVideoTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createCaptures() {
        // Skips creation when both capturers already exist; if only one exists, the camera search
        // runs again and replaces videoCapturer.
        if (null == videoCapturer || null == manualVideoCapture) {
            try {
                if (isCaptureToTextureAvailable) {
                    // The texture flag picks how the enumerator is built, so a blacklisted model
                    // gets the non-texture variant.
                    createCameraCapture(new Camera1Enumerator(true));
                } else {
                    createCameraCapture(new Camera1Enumerator(false));
                }
                if (null == videoCapturer) {
                    FinLog.e(TAG, "videoCapture is null");
                    return;
                }
                // The manual capturer is made only after a camera capturer was found, so a device
                // with no usable camera has neither.
                manualVideoCapture = new ManualVideoCapture();
            } catch (Exception e) {
                FinLog.e(TAG, e.getMessage());
            }
        }


    }

    /**
     * Prefers the first front-facing device that yields a capturer, then falls back to the first
     * other device that does. If nothing succeeds, videoCapturer keeps whatever the last
     * createCapturer call returned, which may be null.
     */
    private void createCameraCapture(CameraEnumerator enumerators) {
        final String[] deviceNames = enumerators.getDeviceNames();
        numberOfCameras = deviceNames.length;
        // First, try to find front facing camera
        FinLog.i(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);
        for (String deviceName : deviceNames) {
            if (enumerators.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                videoCapturer = enumerators.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return;
                }
            }
        }

        // Front facing camera not found, try something else
        FinLog.i(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerators.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating other camera capturer.");
                videoCapturer = enumerators.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    break;
                }
            }
        }
    }

    @SuppressWarnings( "deprecation" )
    public void switchCameraInternal(CameraVideoCapturer.CameraSwitchHandler switchEventsHandler) {
        // With fewer than two cameras, or no capturer, the request is dropped silently and the
        // handler is never called.
        if (numberOfCameras >= 2 && videoCapturer != null) {
            FinLog.i(TAG, "Switch camera");
            videoCapturer.switchCamera(switchEventsHandler);
        }
    }

    @SuppressWarnings( "deprecation" )
    public void startCapture() {
        // Tracks are made lazily before capture starts, so a stream can get frames even if
        // getVideoTrack was never called. Both capturers get the config height as their first
        // argument and the width as their second, in the same order used by adaptOutputFormat.
        if (!isCapturing && null != videoCapturer) {
            try {
                if (null != videoCapturer) {
                    getVideoTrack();
                }
                if (null != manualVideoCapture) {
                    getTinyVideoTrack();
                }
                videoCapturer.startCapture(rongRTCConfig.getVideoHeight(),
                        rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
                // manualVideoCapture is not null-checked here; any exception is logged and
                // isCapturing stays false, so a later call will try again.
                manualVideoCapture.startCapture(rongRTCConfig.getVideoHeight(),
                        rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
                isCapturing = true;
            } catch (Exception e) {
                FinLog.e(TAG, e.getMessage());
            }
        }
    }

    @SuppressWarnings( "deprecation" )
    public void stopCapture() {
        // Does nothing unless a start succeeded. If a stop throws, isCapturing stays true, so a
        // later stop or release tries again.
        if (isCapturing) {
            try {
                if (null != videoCapturer) {
                    videoCapturer.stopCapture();
                }
                if (null != manualVideoCapture) {
                    manualVideoCapture.stopCapture();
                }
                isCapturing = false;
            } catch (Exception e) {
                FinLog.e(TAG, e.getMessage());
            }
        }

    }

    public void switchSpeaker(boolean isSwitch) {
    }


    /**
     * Only toggles the enabled state of the existing audio track; the capture device stays open.
     */
    public void muteAudio(boolean isMuted) {
        if (isMuted) {
            setAudioEnabled(false);
        } else {
            setAudioEnabled(true);
        }
    }

    /**
     * Muting video stops both capturers instead of disabling the track; a call that asks for the
     * state already in place is a no-op.
     */
    public void muteVideo(boolean isMuted) {
        if (isCapturing && isMuted) {
            stopCapture();
        } else if (!isCapturing && !isMuted) {
            startCapture();
        }
    }

    public void setAudioEnabled(boolean enable) {
        if (null != audioTrack) {
            audioTrack.setEnabled(enable);
        }
    }

    /**
     * Returns 0 when no factory exists; otherwise the result is whatever the factory reports.
     */
    public int startAudioRecording(String path) {
        if (null != factory) {
            return factory.startAudioRecording(path);
        } else {
            return 0;
        }
    }

    public int stopAudioRecording() {
        if (null != factory) {
            return factory.stopAudioRecording();
        } else {
            return 0;
        }
    }

    public RongRTCConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Replaces the constraints object rather than adding to it, so the pairs from the constructor
     * are not duplicated. Despite the log text, echo cancellation, gain control, high-pass
     * filtering and noise suppression are all requested as "true" through their goog keys.
     */
    protected void createMediaConstraints() {
        this.audioConstraints = new MediaConstraints();
        FinLog.i(TAG, "Disabling audio processing");
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }

    /**
     * Stream ids stay empty until their streams are created, and getResolutinInfo uses them as
     * JSON keys.
     */
    private String videoStreamId = "";
    private String tinyVideoStreamId = "";

    /**
     * Creates an empty stream named user id + "_RongCloudRTC"; this method adds no track to it.
     * The id is fixed at first creation, so a later change of user id does not rename the stream.
     */
    public MediaStream getMediaStream() {
        FinLog.i(TAG, "getMediaStream()");
        if (null == this.mediaStream && null != factory) {
            videoStreamId = getUserID() + "_RongCloudRTC";
            FinLog.i(TAG, "getMediaStream() streamId: " + videoStreamId);
            mediaStream = factory.createLocalMediaStream(videoStreamId);
        }
        return mediaStream;
    }

    /**
     * The tiny stream is created only once a tiny track exists; that track is added here, so
     * callers get a stream that already carries video.
     */
    public MediaStream getTinyMediaStream() {
        if (null == this.tinyMediaStream) {
            if (null != factory) {
                VideoTrack track = getTinyVideoTrack();
                if (null != track) {
                    tinyVideoStreamId = getUserID() + "_RongCloudRTC_tiny";
                    FinLog.i(TAG, "getTinyMediaStream() tinyStreamId: " + tinyVideoStreamId);
                    tinyMediaStream = factory.createLocalMediaStream(tinyVideoStreamId);
                    tinyMediaStream.addTrack(track);
                }
            }
        }
        return tinyMediaStream;
    }

    private MediaStream customMediaStream;
    private HashMap<String, MediaStream> customStreams = new HashMap<>();

    /**
     * Each output stream tag gets its own cached stream with id user id + "_" + tag, holding that
     * tag's custom video track. The tag must be stable, because the cache lookup and insert both
     * depend on it.
     */
    public MediaStream getCustomMediaStream(RongRTCAVOutputStream rongRTCAVOutputStream) {
        FinLog.i(TAG, "getCustomMediaStream()");
        MediaStream mediaStream = customStreams.get(rongRTCAVOutputStream.getTag());
        if (null == mediaStream) {
            if (null != factory) {
                String streamId = getUserID() + "_" + rongRTCAVOutputStream.getTag();
                FinLog.i(TAG, "getCustomMediaStream() streamId: " + streamId);
                mediaStream = factory.createLocalMediaStream(streamId);
                mediaStream.addTrack(getCustomVideoTrack(rongRTCAVOutputStream));
                customStreams.put(rongRTCAVOutputStream.getTag(), mediaStream);
            }
        }
        return mediaStream;
    }

    /**
     * Reads the id from CenterManager on every call and stores it, so ids built later reflect the
     * current user.
     */
    private String getUserID() {
        userID = CenterManager.getInstance().getUserId();
        return userID;
    }

    /**
     * The audio source and track are created once, with the constraints current at that moment;
     * changing audioConstraints afterwards does not affect them.
     */
    public AudioTrack getAudioTrack() {
        FinLog.i(TAG, "Create audio track " + userID);
        if (null == this.audioTrack && null != factory) {
            audioSource = factory.createAudioSource(audioConstraints);
            audioTrack = factory.createAudioTrack(getUserID() + "_RongCloudRTC_audio", audioSource);
            audioTrack.setEnabled(true);
        }
        return audioTrack;
    }

    private String videoResloution = "";
    private String tinyVideoResloution = "";

    /**
     * Needs factory, camera capturer and config. The resolution string is height + "X" + width;
     * for example height 1280 and width 720 give "1280X720".
     */
    public VideoTrack getVideoTrack() {

        if (null == this.videoTrack && null != factory && null != videoCapturer) {
            videoSource = factory.createVideoSource(videoCapturer);
            videoResloution = rongRTCConfig.getVideoHeight() + "X" + rongRTCConfig.getVideoWidth();
            videoSource.adaptOutputFormat(rongRTCConfig.getVideoHeight(),
                    rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            videoTrack = factory.createVideoTrack(getUserID() + "_RongCloudRTC_video", videoSource);
        }
        return videoTrack;
    }

    private HashMap<String, VideoTrack> customVideoTracks = new HashMap<>();
    private HashMap<String, VideoSource> customVideoSources = new HashMap<>();

    /**
     * The source and track for a tag are built from that output stream's sender capture and cached
     * by tag. When the sender capture is null, nothing is cached and null is returned, so the next
     * call tries again.
     */
    public VideoTrack getCustomVideoTrack(RongRTCAVOutputStream rongRTCAVOutputStream) {
        VideoTrack customVideoTrack = customVideoTracks.get(rongRTCAVOutputStream.getTag());
        if (null == customVideoTrack) {
            SenderVideoCapture senderVideoCapture = rongRTCAVOutputStream.getSenderVideoCapture();
            if (null == senderVideoCapture) {
                FinLog.i(TAG, "getCustomMediaStream() senderVideoCapture: " + senderVideoCapture);
            } else {
                VideoSource customVideoSource = factory.createVideoSource(senderVideoCapture);
                String streamId = getUserID() + "_" + rongRTCAVOutputStream.getTag() + "_video";
                customVideoTrack = factory.createVideoTrack(streamId, customVideoSource);
                customVideoSources.put(rongRTCAVOutputStream.getTag(), customVideoSource);
                customVideoTracks.put(rongRTCAVOutputStream.getTag(), customVideoTrack);
                FinLog.i(TAG, "getCustomMediaStream() videoTrack: " + customVideoTrack);
            }
        }
        return customVideoTrack;
    }

    /**
     * Hands manualVideoCapture to the camera capturer as its manual-capture data observer, then
     * builds the tiny source from it with the scaled size from tinyVideoTrackConfig and the main
     * fps.
     */
    public VideoTrack getTinyVideoTrack() {
        if (null == tinyVideoTrack && null != factory && null != manualVideoCapture && null != videoCapturer) {
            videoCapturer.setManualCaptureDataObserver(manualVideoCapture);
            tinyVideoSource = factory.createVideoSource(manualVideoCapture);
            int[] tinyTrackHeightWidth = tinyVideoTrackConfig();
            tinyVideoResloution = tinyTrackHeightWidth[0] + "X" + tinyTrackHeightWidth[1];
            tinyVideoSource.adaptOutputFormat(tinyTrackHeightWidth[0],
                    tinyTrackHeightWidth[1], rongRTCConfig.getVideoFps());
            tinyVideoTrack = factory.createVideoTrack(getUserID() + "_RongCloudRTC_video_tiny", tinyVideoSource);
        }
        return tinyVideoTrack;
    }

    // Scales the main resolution down to fit 144x176, rounded to multiples of 16.
    private int[] tinyVideoTrackConfig() {
        // Divides the config height by 176 and the width by 144, keeps the larger factor so both
        // fit, then scales each side and snaps it to 16. For example height 704 and width 256 give
        // factors 4 and about 1.78; with 4, 704 becomes 176 and 256 becomes 64, so the result is
        // {64, 176}. If a step throws, the entries already written are returned.
        int[] tinyTrackHeightWidth = {144, 176};
        try {
            double sampling = RongRTCUtils.div(rongRTCConfig.getVideoHeight(), tinyTrackHeightWidth[1]);
            double widthSampling = RongRTCUtils.div(rongRTCConfig.getVideoWidth(), tinyTrackHeightWidth[0]);
            sampling = Math.max(sampling, widthSampling);
            tinyTrackHeightWidth[1] = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoHeight(), sampling), 16.0)) * 16;
            tinyTrackHeightWidth[0] = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoWidth(), sampling), 16.0)) * 16;
            FinLog.i(TAG, "tinyVideoTrackConfig videoHeight=" + rongRTCConfig.getVideoHeight() + ",videoWidth=" + rongRTCConfig.getVideoWidth()
                    + "\ntinyVideoTrackWidth=" + tinyTrackHeightWidth[0] + ",tinyVideoTrackHeight=" + tinyTrackHeightWidth[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tinyTrackHeightWidth;
    }

    /**
     * Disposes in a fixed order: capture is stopped first, then capturers, custom sources, main
     * and tiny sources, audio source, the factory and finally the shared EGL resources.
     */
    public void release() {
        FinLog.i(TAG, "release()");
        try {
            stopCapture();
            if (null != videoCapturer) {
                videoCapturer.dispose();
            }
            if (null != manualVideoCapture) {
                manualVideoCapture.dispose();
            }
            for (VideoSource source : customVideoSources.values()) {
                source.dispose();
            }
            customVideoSources.clear();
            customVideoTracks.clear();
            customStreams.clear();
            if (null != videoSource) {
                videoSource.dispose();
                videoSource = null;
                FinLog.i(TAG, "close video source.");
            }
            if (null != tinyVideoSource) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
                FinLog.i(TAG, "close tiny video source.");
            }
            if (null != audioSource) {
                audioSource.dispose();
                audioSource = null;
                FinLog.i(TAG, "close audio source.");
            }
            if (null != factory) {
                factory.dispose();
                factory = null;
            }
            EglBaseManager.releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These fields are cleared outside the try block, so even after a failed dispose the
        // getters and createCaptures rebuild objects instead of returning disposed ones. The
        // stream ids and resolution strings are kept.
        mediaStream = null;
        videoTrack = null;
        audioTrack = null;
        tinyMediaStream = null;
        tinyVideoTrack = null;
        videoCapturer = null;
        isCapturing = false;
        manualVideoCapture = null;

    }

    public RongRTCConfig getRongRTCConfig() {
        return rongRTCConfig;
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        changeCaptureFormatInternal(width, height, fps);
    }

    /**
     * Only the source output is adapted; the camera keeps capturing at its started format. The
     * stored string uses height first, as getVideoTrack does.
     */
    private void changeCaptureFormatInternal(int width, int height, int fps) {
        if (videoCapturer == null) {
            FinLog.e(TAG, "Failed to change capture format. Video: " + " Error : ");
        } else {
            FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + fps);
            videoResloution = height + "X" + width;
            videoSource.adaptOutputFormat(height, width, fps);
        }
    }

    /**
     * Recomputes the tiny size from the current config, so it should run after the main resolution
     * in rongRTCConfig changes. It does nothing before the tiny source exists.
     */
    public void changeTinyVideoTrack() {
        if (null != tinyVideoSource) {
            int[] tinyTrackHeightWidth = tinyVideoTrackConfig();
            tinyVideoResloution = tinyTrackHeightWidth[0] + "X" + tinyTrackHeightWidth[1];
            tinyVideoSource.adaptOutputFormat(tinyTrackHeightWidth[0],
                    tinyTrackHeightWidth[1], rongRTCConfig.getVideoFps());
        }
    }

    /**
     * Produces an object keyed by stream id, for example
     * {"uid_RongCloudRTC":[{"simulcast":1,"resolution":"1280X720"}]}. The tiny entry is added only
     * when the config enables the tiny stream.
     */
    public JSONObject getResolutinInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(videoStreamId, getVideoResolution());
            if (rongRTCConfig.isEnableTinyStream())
                jsonObject.put(tinyVideoStreamId, getTinyVideoResolution());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The entry is marked simulcast 2 to tell the tiny layer apart from the main one, and it
     * carries the last size computed for the tiny source.
     */
    public JSONArray getTinyVideoResolution() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("simulcast", 2);
            jsonObject.put("resolution", tinyVideoResloution);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * The entry is marked simulcast 1 for the main layer and carries the last string set by
     * getVideoTrack or changeCaptureFormat, which is empty before either has run.
     */
    public JSONArray getVideoResolution() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("simulcast", 1);
            jsonObject.put("resolution", videoResloution);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

}

/*
 * Builds and owns the local audio and camera media for a call: init creates a connection factory
 * once, then audio constraints, a camera capturer, an audio track, a full video track and a
 * low-resolution tiny video track fed from the same camera. createLocalMediaStream later bundles
 * these tracks into a main stream and a second stream whose id ends with the tiny suffix.
 * Subclasses supply the connection teardown and the call state. hangup tears everything down in
 * order: capturers, the subclass connection, sources, then the factory. Mute, camera switch and
 * capture-format calls act on the objects built during init and skip their work when those are
 * null.
 */
package cn.rongcloud.rtc.media;

import android.content.Context;
import android.os.Build;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerationAndroid;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaCodecVideoEncoder;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioManager;
import cn.rongcloud.rtc.engine.connection.AudioVideoClientOperator;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AudioVideoClient implements AudioVideoClientOperator {
    private static final String TAG = "AudioVideoClient";

    /**
     * Suffix appended to the stream id and the video track id to name the low-resolution copy, so
     * a stream id "abc" yields a tiny stream "abc_tiny".
     */
    public static final String TINY = "_tiny";

    private static final int MAX_VIDEO_WIDTH = 640;
    private static final int MAX_VIDEO_HEIGHT = 640;
    private static final int MIN_VIDEO_FPS = 15;

    private static final String RONG_RTC_UUID = "RongRTC_uuid";

    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";

    protected RongRTCConfig rongRTCConfig = null;
    private Context context = null;

    //Video Track
    private CameraVideoCapturer videoCapturer;
    private VideoSource videoSource;
    private ManualVideoCapture manualVideoCaptuer;
    private VideoSource tinyVideoSource;

    //Audio Track
    private AudioSource audioSource;

    private int numberOfCameras;

    protected RongRTCConnectionFactory factory;

    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;

    protected MediaStream mediaStream;
    protected MediaStream mediaStreamTiny;

    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack tinyVideoTrack;

    /**
     * Per-device-model override of the automatic gain control setting, looked up by Build.MODEL
     * once the factory exists; a model missing from the map keeps agcDefaultConfig.
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    /**
     * Value passed to the factory's default AGC setting unless the model table supplies one.
     */
    private int agcDefaultConfig = 6;

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    /**
     * The inited flag becomes true only after factory setup returns without throwing. The texture
     * flag is set when EGL14 and a view-manager base context are both present, and it picks
     * texture capture in the camera enumerator. isClosing turns away a second teardown while one
     * is running.
     */
    boolean isRTCconnectionFactoryInited = false;
    boolean isCaptureToTextureAvailable = false;
    boolean isClosing = false;

    /**
     * The config must be stored before the factory is built, because track creation reads video
     * size and frame rate from it. If a factory already exists, only the config field is replaced
     * and the existing tracks stay as they were.
     */
    public void init(Context context, RongRTCConfig rongRTCConfig) {
        this.context = context;
        this.rongRTCConfig = rongRTCConfig;
        createRongRTCConnectionFactory(context);
    }

    private void createRongRTCConnectionFactory(Context context) {
        try {
            FinLog.i(TAG, "createRongRTCConnectionFactory");
            // A non-null factory means setup already ran; nothing is rebuilt until closeInternal
            // disposes the factory and nulls the field.
            if (null != factory) {
                FinLog.i(TAG, "factory is not null!");
            } else {
                RongRTCAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
                RongRTCConnectionFactory.initializeFieldTrials("WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03/Enabled/");
                RongRTCConnectionFactory.Options options = new RongRTCConnectionFactory.Options();
                options.disableNetworkMonitor = true;
                options.disableEncryption = false;
                factory = new RongRTCConnectionFactory(options);
                FinLog.e(TAG, "isH264Supported = " + MediaCodecVideoEncoder.isH264HwSupported());
                // Hardware acceleration needs both EGL 1.4 and a base context from the view
                // manager; without them the texture flag stays false and the enumerator is built
                // without texture capture.
                if (EglBase14.isEGL14Supported()) {
                    if (RongRTCVideoViewManager.getInstance().getBaseContext() != null) {
                        FinLog.i(TAG, "setVideoHwAccelerationOptions");
                        factory.setVideoHwAccelerationOptions(RongRTCVideoViewManager.getInstance().getBaseContext(), RongRTCVideoViewManager.getInstance().getBaseContext());
                        isCaptureToTextureAvailable = true;
                    }
                }
                // Constraints must come first because createAudioTrack reads audioConstraints.
                // createAudioVideoTrack catches its own exceptions, so the inited flag can be true
                // while some tracks are still null.
                createMediaConstraints();
                createAudioVideoTrack();
                isRTCconnectionFactoryInited = true;
                if (null != AGC_CONFIG_MAP.get(Build.MODEL)) {
                    agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
                }
                factory.setDefaultAgcConfig(agcDefaultConfig);
            }
        } catch (Exception e) {
            isRTCconnectionFactoryInited = false;
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * The enumerator's texture flag mirrors whether the factory received hardware acceleration
     * contexts. Audio is created even when no camera is found, while both video tracks need a
     * capturer.
     */
    private void createAudioVideoTrack() {
        try {
            CameraEnumerator enumerator;
            if (isCaptureToTextureAvailable) {
                enumerator = new Camera1Enumerator(true);
            } else {
                enumerator = new Camera1Enumerator(false);
            }

            createCapturer(enumerator);
            createAudioTrack();
            if (videoCapturer != null) {
                createVideoTrack(videoCapturer);
                createTinyVideoTrack();
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Call after init. A track that is still null (no camera, failed setup) is left out, so the
     * main stream may hold only audio and the tiny stream may be empty. Calling again replaces
     * both stream fields with new streams.
     */
    public void createLocalMediaStream(String streamId) {
        if (null == factory) {
            return;
        }
        mediaStream = factory.createLocalMediaStream(streamId);
        if (null != localAudioTrack) {
            mediaStream.addTrack(localAudioTrack);
        }
        if (null != localVideoTrack) {
            mediaStream.addTrack(localVideoTrack);
        }
        mediaStreamTiny = factory.createLocalMediaStream(streamId + TINY);
        if (null != tinyVideoTrack) {
            mediaStreamTiny.addTrack(tinyVideoTrack);
        }
    }

    /**
     * Makes two passes over the device names, first for front-facing cameras and then for the
     * rest; the first createCapturer that returns non-null wins. With no devices, or if every
     * creation returns null, videoCapturer keeps its previous value. numberOfCameras counts every
     * name and later gates camera switching.
     */
    private void createCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        numberOfCameras = deviceNames.length;
        FinLog.i(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                // Supported formats are only logged; the capture size always comes from the
                // config.
                List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(deviceName);
                for (CameraEnumerationAndroid.CaptureFormat captureFormat : formats) {
                    FinLog.i("capture format:  ", "W: " + captureFormat.width + "   H:" + captureFormat.height + "   FPS:" + captureFormat.framerate);
                }
                FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return;
                }
            }
        }

        // Front facing camera not found, try something else
        FinLog.i(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return;
                }
            }
        }

    }

    /**
     * Requires the factory and audioConstraints to exist. The track id is the session's stored
     * uuid plus "_audio", and the track starts enabled, so audio flows until it is muted.
     */
    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID) + "_audio", audioSource);
        localAudioTrack.setEnabled(true);
        FinLog.i(TAG, "Create audio track");
        return localAudioTrack;
    }

    /**
     * The source is adapted and capture is started before the track is made, all from the config's
     * size and frame rate. The track id is the session uuid plus "_video".
     */
    private VideoTrack createVideoTrack(CameraVideoCapturer videoCapturer) {
        if (null == videoCapturer) {
            return null;
        }

        videoSource = factory.createVideoSource(videoCapturer);

        videoSource.adaptOutputFormat(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
        videoCapturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
        localVideoTrack = factory.createVideoTrack(RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID) + "_video", videoSource);
        return localVideoTrack;
    }

    /**
     * The tiny track has no camera of its own. The ManualVideoCapture is registered as an observer
     * on the main capturer and receives its frames, so it only produces output while the main
     * capturer runs. Its source is scaled to the size from tinyVideoTrackConfig at the full
     * configured frame rate.
     */
    private void createTinyVideoTrack() {
        if (videoCapturer != null) {
            manualVideoCaptuer = new ManualVideoCapture();
            videoCapturer.setManualCaptureDataObserver(manualVideoCaptuer);
            tinyVideoSource = factory.createVideoSource(manualVideoCaptuer);
            int[] tiny = tinyVideoTrackConfig();
            tinyVideoSource.adaptOutputFormat(tiny[0], tiny[1], rongRTCConfig.getVideoFps());
            manualVideoCaptuer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            tinyVideoTrack = factory.createVideoTrack(RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID) + "_video" + TINY, tinyVideoSource);
        }
    }

    /**
     * Recomputes the tiny size from the current config, for example after setRongRTCConfig. Only
     * the tiny source is adapted; the main source and capturer are untouched. Does nothing before
     * a camera track exists.
     */
    public void changeTinyVideoTrack(){
        if (tinyVideoSource != null) {
            int[] tinyTrack = tinyVideoTrackConfig();
            tinyVideoSource.adaptOutputFormat(tinyTrack[0], tinyTrack[1],rongRTCConfig.getVideoFps());
        }

    }

    /**
     * Scales the configured size to fit within 144 wide by 176 high, dividing both sides by the
     * larger of the two ratios to keep the aspect, then makes each side a multiple of 16 via
     * getInt. Example: 448 wide and 704 high give ratios 704/176=4 and 448/144≈3.11, so the factor
     * is 4; 704/4=176 and 448/4=112, both already multiples of 16. Index 0 is width and 1 is
     * height. On an exception the array is returned as it stands.
     */
    private int[] tinyVideoTrackConfig() {
        int[] tinyVideoTrackWidthHeight = new int[]{144, 176};
        try {
            // 将配置的宽高进行缩放，得到缩放因子 用于求出 tiny 宽高
            double facctor = Math.max(RongRTCUtils.div(rongRTCConfig.getVideoHeight(), tinyVideoTrackWidthHeight[1]),
                    RongRTCUtils.div(rongRTCConfig.getVideoWidth(), tinyVideoTrackWidthHeight[0]));
            tinyVideoTrackWidthHeight[1] = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoHeight(), facctor), 16.0)) * 16;
            tinyVideoTrackWidthHeight[0] = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoWidth(), facctor), 16.0)) * 16;
            FinLog.i(TAG, "tinyVideoTrackConfig videoHeight=" + rongRTCConfig.getVideoHeight() + ",videoWidth=" + rongRTCConfig.getVideoWidth() + "\ntinyVideoTrackWidth=" + tinyVideoTrackWidthHeight[0] + ",tinyVideoTrackHeight=" + tinyVideoTrackWidthHeight[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tinyVideoTrackWidthHeight;
    }

    /**
     * Toggles sending without releasing the track or the capturer, and is ignored when no track
     * was created. muteAudio and muteVideo call these with the flag inverted.
     */
    public void setAudioEnabled(boolean enabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
        }
    }

    /**
     * Each key is added as a mandatory constraint for the audio source built in createAudioTrack.
     * The generic echoCancellation key and the two alternative echo-cancellation keys are false.
     * The goog echo canceller, gain control, high-pass filter and noise suppression are true.
     */
    private void createMediaConstraints() {
        audioConstraints = new MediaConstraints();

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
     * Needs at least two enumerated cameras and a capturer. The switch is asynchronous and its
     * callbacks take no action, so nothing here records which camera is active.
     */
    private void switchCameraInternal() {
        if (numberOfCameras < 2) {
            return; // No support for switching camera.
        }
        if (videoCapturer != null) {
            FinLog.i(TAG, "Switch camera");
            videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {

                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                }
            });
        }
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        changeCaptureFormatInternal(width, height, framerate);
    }

    /**
     * Only the main video source's output is adapted; capture keeps the size it was started with,
     * and the tiny source is unchanged. The null check is on the capturer, which setup assigns
     * together with videoSource.
     */
    private void changeCaptureFormatInternal(int width, int height, int framerate) {
        if (null == videoCapturer) {
            FinLog.e(TAG, "Failed to change capture format. Video:  Error : ");
            return;
        }
        FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        videoSource.adaptOutputFormat(height, width, framerate);
    }

    /**
     * Order matters: capturers stop before the subclass closes its connection, and sources are
     * disposed before the factory that created them. Each field is nulled so a repeated hangup
     * skips it. If an exception is thrown it is only printed and isClosing stays true, so later
     * calls return at once.
     */
    private void closeInternal() {
        try {
            FinLog.i(TAG, "closing RongRTCConnectionFactory");
            if (isClosing) {
                return;
            }
            isClosing = true;

            FinLog.i(TAG, "closing BlinkConnectionFactory");
            if (null != videoCapturer) {
                videoCapturer.stopCapture();
                videoCapturer = null;
                FinLog.i(TAG, "stop videoCapture!");
            }
            if (null != manualVideoCaptuer) {
                manualVideoCaptuer.stopCapture();
                manualVideoCaptuer = null;
            }
            closeRongRTCConnection();
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
                FinLog.i(TAG, "close video source.");
            }
            if (tinyVideoSource != null) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
                FinLog.i(TAG, "close audio source.");
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            isClosing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclass hook run mid-teardown, after capture has stopped and while the sources and factory
     * still exist.
     */
    protected abstract void closeRongRTCConnection();

    @Override
    public void hangup() {
        closeInternal();
    }

    @Override
    public void switchCamera() {
        switchCameraInternal();
    }


    @Override
    public void switchSpeaker(boolean isChecked) {
    }

    /**
     * isChecked true means muted, so the track is disabled.
     */
    @Override
    public void muteAudio(boolean isChecked) {
        setAudioEnabled(!isChecked);
    }

    @Override
    public void muteVideo(boolean isChecked) {
        setVideoEnabled(!isChecked);
    }

    @Override
    public RongRTCConnectionClient getRongRTCConnection(String inputID) {
        return null;
    }

    public abstract boolean isInCall();

    /**
     * Restarts the camera with the config's size and frame rate, for example after stopCapture;
     * errors are logged, not thrown. The tiny track also gets its frames from this capture.
     */
    public void startCapture() {
        try {
            if (videoCapturer != null) {
                videoCapturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    public void stopCapture() {
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Delegates to the factory and passes its result through; returns 0 when the factory was never
     * built or was disposed by hangup.
     */
    public int startAudioRecording(String filePath) {
        if (null != factory) {
            return factory.startAudioRecording(filePath);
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

    /**
     * Replacing the config does not resize capture that is already running; changeTinyVideoTrack
     * and startCapture read the new values.
     */
    public void setRongRTCConfig(RongRTCConfig rongRTCConfig) {
        this.rongRTCConfig = rongRTCConfig;
    }

    /**
     * Null when no camera capturer was created.
     */
    public VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public VideoTrack getTinyVideoTrack() {
        return tinyVideoTrack;
    }
}

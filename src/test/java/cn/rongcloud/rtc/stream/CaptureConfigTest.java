/*
 * Drives the RongRTCCapture singleton through camera start, stop and switch, muting, speakerphone,
 * video configuration, frame listeners and audio senders. Each result is checked in one of three
 * places: frames drawn into a FrameView set as the capture's view, modify messages the IM layer
 * recorded as sent, and request bodies the media server received. The capture and CenterManager
 * keep their state between tests, so restoreCapture releases everything and unmutes after each
 * test. Most tests run in this order: set the view, join, optionally publish, startCameraCapture,
 * then wait for frames. awaitFrames and assertNoFrames measure frames relative to the view's
 * current count, not as fixed totals.
 */
package cn.rongcloud.rtc.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoProfile;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;

import io.rong.imlib.IMService;
import io.rong.imlib.model.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Issue jobs: local capture, devices, frames, audio and configuration.
 */
public class CaptureConfigTest extends RTCTestBase {
    private static final String ROOM = "room1";
    /**
     * getInstance returns the same object in every test, so settings such as setRTCConfig or init
     * made by one test stay for the next unless they are reset.
     */
    private final RongRTCCapture capture = RongRTCCapture.getInstance();

    /** A local video view, as an app puts in its layout, that notes the frames it draws. */
    static class FrameView extends RongRTCVideoView {
        /**
         * Updated on the render thread and read on the test thread, hence the atomic counter and
         * volatile fields.
         */
        final AtomicInteger frames = new AtomicInteger();
        volatile int width;
        volatile int height;
        volatile int textureId;
        /**
         * First byte of the U plane, or -1 when the frame has no YUV planes; the camera test tells
         * the two cameras apart by this value.
         */
        volatile int u;

        FrameView(Context context) {
            super(context);
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            width = frame.width;
            height = frame.height;
            textureId = frame.textureId;
            // & 0xff turns the signed byte into 0..255, so a stored byte of (byte) 0xA0 reads as
            // 160, not -96.
            u = frame.yuvPlanes == null ? -1 : frame.yuvPlanes[1].get(0) & 0xff;
            frames.incrementAndGet();
            // super is called after the fields are recorded, so the view still renders the frame
            // normally.
            super.renderFrame(frame);
        }
    }

    @After
    public void restoreCapture() {
        // the capture is a singleton: leave it unmuted for the next test
        CenterManager.getInstance().releaseAll();
        // Unmuting comes only after releaseAll and idle, so the next test starts outside a room
        // with both mute flags false.
        idle();
        capture.muteLocalVideo(false);
        capture.muteMicrophone(false);
    }

    private FrameView viewOnCapture() {
        FrameView view = new FrameView(app);
        // The view is set before join so the capture can draw local frames into it once the camera
        // starts.
        capture.setRongRTCVideoView(view);
        return view;
    }

    private static void awaitFrames(final FrameView view, final int count) throws Exception {
        // The target is relative to the current count, so earlier frames do not satisfy it: with 5
        // frames drawn and count 2 it waits for 7.
        final int target = view.frames.get() + count;
        await(() -> view.frames.get() >= target);
    }

    private static void assertNoFrames(FrameView view) throws Exception {
        int before = view.frames.get();
        // A fixed 200 ms window: any frame drawn during it fails the test, so this shows frames
        // have stopped, not that none ever came.
        Thread.sleep(200);
        assertEquals("frames still arrive", before, view.frames.get());
    }

    private static void publish(RongRTCRoom room) throws Exception {
        Outcome<Void> published = new Outcome<Void>() { }; // the constructor is protected
        // uiCallBack adapts the outcome to the SDK's callback type; await blocks until it reports,
        // and a null error means the publish succeeded.
        room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
        await(published);
        assertNull(published.error);
    }

    /** The resolution a resolutionInfo object gives for the stream. */
    private static String resolution(JSONObject info, String streamId) throws Exception {
        // Reads the first entry of the array keyed by the stream id, whose resolution is a string
        // such as 640X368.
        return info.getJSONArray(streamId).getJSONObject(0).getString("resolution");
    }

    /** The resource each modify message the client sent carries (one each). */
    private static List<MediaResourceInfo> modifyMessages() {
        List<MediaResourceInfo> changed = new ArrayList<>();
        // Scans every message sent so far, in send order, so the list order matches the order of
        // the modify messages; each must carry exactly one resource or the assertion fails.
        for (Message m : IMService.getSentMessages()) {
            if ("RCRTC:ModifyResource".equals(m.getObjectName())) {
                List<MediaResourceInfo> infos = ((ModifyResourceMessage) m.getContent()).getModifyResource();
                assertEquals(1, infos.size());
                changed.add(infos.get(0));
            }
        }
        return changed;
    }

    private static void assertModified(int count, MediaType type, ResourceState state) {
        List<MediaResourceInfo> changed = modifyMessages();
        assertEquals(count, changed.size());
        // Only the newest message, at index count - 1, is checked: with count 3 the third modify
        // message must be the audio one, and its uri must end with a slash and the type's
        // description.
        MediaResourceInfo info = changed.get(count - 1);
        assertEquals(type, info.getType());
        assertEquals(state, info.getResourceState());
        assertTrue(info.getUri(), info.getUri().endsWith("/" + type.getDescription()));
    }

    @Test
    public void cameraStartsStopsAndSwitchSetsMirror() throws Exception {
        final FrameView view = viewOnCapture();
        join(ROOM);

        capture.startCameraCapture();
        awaitFrames(view, 2);
        assertEquals(160, view.u); // the front camera comes first

        // Switching to the other camera changes u and sets scaleX to 1; switching back restores u
        // 160 and scaleX -1, the horizontal mirror of the front camera.
        capture.switchCamera();
        await(() -> view.u == 96);
        assertEquals(1f, view.getScaleX(), 0f);
        capture.switchCamera();
        await(() -> view.u == 160 && view.getScaleX() == -1f);

        capture.stopCameraCapture();
        // Once stopped, no frame reaches the view within the wait window.
        assertNoFrames(view);
    }

    @Test
    public void cameraCallsBeforeJoinDoNothingAndLeaveNoTrackBehind() throws Exception {
        FrameView view = viewOnCapture();
        // Before join these calls have no effect: no frame is drawn and scaleX stays 1.
        capture.startCameraCapture();
        capture.switchCamera();
        capture.stopCameraCapture();
        assertNoFrames(view);
        assertEquals(0, view.frames.get());
        assertEquals(1f, view.getScaleX(), 0f);

        // Starting after join works, which shows the earlier calls left nothing that blocks a
        // later start.
        join(ROOM);
        capture.startCameraCapture();
        awaitFrames(view, 1);
    }

    @Test
    public void muteInRoomStopsCaptureDisablesTrackAndSendsModify() throws Exception {
        FrameView view = viewOnCapture();
        RongRTCRoom room = join(ROOM);
        // Published first so that mute changes have a published resource to modify; the test that
        // never publishes sees no modify messages.
        publish(room);
        capture.startCameraCapture();
        awaitFrames(view, 1);

        // Muting in the room stops frames, sets the resource state to DISABLED and sends the first
        // modify message, for video.
        capture.muteLocalVideo(true);
        assertNoFrames(view);
        assertEquals(ResourceState.DISABLED, capture.getResourceState());
        assertModified(1, MediaType.VIDEO, ResourceState.DISABLED);
        capture.muteLocalVideo(false);
        awaitFrames(view, 1);
        assertEquals(ResourceState.NORMAL, capture.getResourceState());
        assertModified(2, MediaType.VIDEO, ResourceState.NORMAL);

        // Muting the microphone disables the audio track instead of stopping capture, and the
        // modify count keeps rising: messages 3 and 4 are for audio.
        capture.muteMicrophone(true);
        assertFalse(RongRTCLocalSourceManager.getInstance().getAudioTrack().enabled());
        assertModified(3, MediaType.AUDIO, ResourceState.DISABLED);
        capture.muteMicrophone(false);
        assertTrue(RongRTCLocalSourceManager.getInstance().getAudioTrack().enabled());
        assertModified(4, MediaType.AUDIO, ResourceState.NORMAL);
    }

    @Test
    public void muteOutsideRoomOnlySetsFlagAndBlocksLaterStart() throws Exception {
        // Outside a room, muting only sets the flags and sends no IM message.
        capture.muteLocalVideo(true);
        capture.muteMicrophone(true);
        assertTrue(capture.isMuteVideo() && capture.isMuteAudio());
        assertTrue(IMService.getSentMessages().isEmpty());

        FrameView view = viewOnCapture();
        join(ROOM);
        // With video muted, starting the camera draws nothing even after join.
        capture.startCameraCapture();
        assertNoFrames(view);
        assertEquals(0, view.frames.get());

        // unmuting in the room starts the capture and attaches the track; nothing published, nothing sent
        capture.muteLocalVideo(false);
        awaitFrames(view, 1);
        assertTrue(modifyMessages().isEmpty());
    }

    @Test
    public void speakerphoneSwitchesAudioManagerOnlyAfterInit() {
        // The speakerphone state is read back from the system AudioManager after each call.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        capture.setEnableSpeakerphone(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        capture.setEnableSpeakerphone(false);
        assertFalse(audioManager.isSpeakerphoneOn());

        // After init(null), setEnableSpeakerphone no longer changes the AudioManager; finally
        // calls init(app) again so later tests keep a working capture.
        capture.init(null);
        try {
            capture.setEnableSpeakerphone(true);
            assertFalse(audioManager.isSpeakerphoneOn());
        } finally {
            capture.init(app);
        }
    }

    @Test
    public void builtConfigSetsCaptureTinyCodecAndRatesOnJoin() throws Exception {
        // Profile, H264 codec, tiny stream, rate bounds of 200 and 900 and both orientations are
        // all set through the builder and take effect on join.
        RongRTCConfig config = new RongRTCConfig.Builder()
                .videoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_360P_15f_2)
                .videoCodecs(RongRTCConfig.RongRTCVideoCodecs.H264)
                .enableTinyStream(true)
                .setMinRate(200)
                .setMaxRate(900)
                .setCameraDisplayOrientation(90)
                .setFrameOrientation(0)
                .build();
        assertFalse(config.isVideoClosed());
        // Only the audio-only build closes video; the build above keeps it open.
        assertTrue(new RongRTCConfig.Builder().setAudioOnly(true).build().isVideoClosed());
        // The config is set before join and publish, because the offer built at publish carries
        // these values.
        capture.setRTCConfig(config);
        FrameView view = viewOnCapture();
        RongRTCRoom room = join(ROOM);
        publish(room);
        capture.startCameraCapture();
        awaitFrames(view, 1);
        assertEquals(640 + "x" + 368, view.width + "x" + view.height);

        // The last exchange request is the publish offer; its resolutionInfo maps each stream id
        // to an array of resolutions.
        JSONObject offer = new JSONObject(server.lastBody(MediaServer.EXCHANGE));
        JSONObject info = offer.getJSONObject("resolutionInfo");
        assertEquals("640X368", resolution(info, USER + "_RongCloudRTC"));
        assertEquals("96X176", resolution(info, USER + "_RongCloudRTC_tiny"));
        String sdp = offer.getJSONObject("sdp").getString("sdp");
        assertTrue(sdp, sdp.contains("a=msid:" + USER + "_RongCloudRTC_tiny "));
        assertTrue(sdp, sdp.contains(" 98 96\r\n")); // H264 (98) moved before VP8 (96)
        assertTrue(sdp, sdp.contains("\r\nb=AS:900\r\n"));
        // The start bitrate of 550 lies midway between the configured 200 and 900.
        assertTrue(sdp, sdp.contains("\r\na=fmtp:98 x-google-min-bitrate=200;x-google-start-bitrate=550\r\n"));
    }

    @Test
    public void changeVideoSizeAdaptsSourceAndTinyAndReportsResolution() throws Exception {
        // Default profile with a tiny stream, so both tracks can be checked before and after a
        // size change.
        capture.setRTCConfig(new RongRTCConfig.Builder().enableTinyStream(true).build());
        final FrameView view = viewOnCapture();
        final FrameView tinyView = new FrameView(app);
        RongRTCRoom room = join(ROOM);
        publish(room);
        // A renderer on the tiny track lets the test watch tiny frames apart from the main view.
        RongRTCLocalSourceManager.getInstance().getTinyVideoTrack().addRenderer(new VideoRenderer(tinyView));
        capture.startCameraCapture();
        awaitFrames(view, 1);
        awaitFrames(tinyView, 1);
        assertEquals("640x480", view.width + "x" + view.height);
        assertEquals("170x128", tinyView.width + "x" + tinyView.height);
        JSONObject first = new JSONObject(server.lastBody(MediaServer.EXCHANGE)).getJSONObject("resolutionInfo");
        assertEquals("640X480", resolution(first, USER + "_RongCloudRTC"));
        assertEquals("128X176", resolution(first, USER + "_RongCloudRTC_tiny"));

        // RESOLUTION requests are counted before the change, so the wait below is for exactly one
        // more.
        int changes = server.requestCount(MediaServer.RESOLUTION);
        room.changeVideoSize(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_144P_15f);
        assertTrue(server.awaitRequestCount(MediaServer.RESOLUTION, changes + 1, 5000));
        JSONObject changed = new JSONObject(server.lastBody(MediaServer.RESOLUTION)).getJSONObject("resolutionInfo");
        // same orientation as the first report and the first frames
        assertEquals("256X144", resolution(changed, USER + "_RongCloudRTC"));
        assertEquals("96X176", resolution(changed, USER + "_RongCloudRTC_tiny"));
        // Drawn frames adapt to 192x144 while the report says 256X144, so drawn and reported sizes
        // are checked separately.
        await(() -> view.width == 192 && view.height == 144);
        await(() -> tinyView.width == 128 && tinyView.height == 96);

        // Repeating the current profile and passing null both send nothing: no second RESOLUTION
        // request arrives within 300 ms.
        room.changeVideoSize(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_144P_15f);
        room.changeVideoSize(null);
        assertFalse(server.awaitRequestCount(MediaServer.RESOLUTION, changes + 2, 300));
    }

    @Test
    public void frameListenerProcessesEachCapturedFrame() throws Exception {
        final FrameView view = viewOnCapture();
        RongRTCRoom room = join(ROOM);
        final AtomicInteger captured = new AtomicInteger(-1);
        final List<String> sizes = new CopyOnWriteArrayList<>();
        // The listener sees each frame's size and texture id, and the id it returns replaces the
        // frame's texture: the view then draws id + 1000.
        RongRTCVideoFrameListener listener = (width, height, textureId) -> {
            sizes.add(width + "x" + height);
            captured.set(textureId);
            return textureId + 1000;
        };
        room.registerVideoFrameListener(listener);
        try {
            capture.startCameraCapture();
            // Waits until a frame carrying the returned id has been drawn, which shows the
            // listener's result reached the renderer.
            await(() -> captured.get() > 0 && view.textureId == captured.get() + 1000);
            assertEquals("640x480", sizes.get(0));
            try {
                // A null listener is refused with a RuntimeException, and the listener registered
                // before stays in place.
                room.registerVideoFrameListener(null);
                fail("null listener accepted");
            } catch (RuntimeException expected) {
                assertSame(listener, CenterManager.getInstance().getVideoFrameListener());
            }
        } finally {
            room.unRegisterVideoFrameListener(listener);
        }
        // After unregistering, the view draws the last id the listener saw, without the + 1000.
        await(() -> view.textureId == captured.get());
    }

    @Test
    public void audioSenderIsRecordedBetweenStartAndStopAndVideoSenderSetsConfig() throws Exception {
        CenterManager cm = CenterManager.getInstance();
        // An fps of 0 leaves 15 in the config, as the assertion shows, while 24 is kept as given.
        cm.createVideoSender(240, 320, 0);
        assertEquals("240x320@15", cm.getRTCConfig().getVideoWidth() + "x" + cm.getRTCConfig().getVideoHeight()
                + "@" + cm.getRTCConfig().getVideoFps());
        cm.createVideoSender(240, 320, 24);
        assertEquals(24, cm.getRTCConfig().getVideoFps());

        RongRTCAudioSender sender = cm.createAudioSender(16000, 1);
        join(ROOM);
        File file = new File(app.getCacheDir(), "recording.pcm");
        // Bytes sent before recording starts are not written; the file holds only what is sent
        // between start and stop.
        sender.send(new byte[]{1, 2}, 2);
        // startAudioRecording and stopAudioRecording both return 0 here.
        assertEquals(0, cm.startAudioRecording(file.getPath()));
        // The length argument limits how much of the array is taken: 4 of the 5 bytes, so the file
        // ends as {3, 4, 5, 6}; the byte sent after stop is not written.
        sender.send(new byte[]{3, 4, 5, 6, 7}, 4);
        assertEquals(0, cm.stopAudioRecording());
        sender.send(new byte[]{8}, 1);
        assertArrayEquals(new byte[]{3, 4, 5, 6}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void vp8WithoutTinyStreamKeepsCodecOverNullAndOffersNoTiny() throws Exception {
        // A later null does not clear the codec set earlier, and a null profile leaves the 640x480
        // default; without a tiny stream no _tiny id appears in resolutionInfo or in the SDP.
        capture.setRTCConfig(new RongRTCConfig.Builder()
                .videoCodecs(RongRTCConfig.RongRTCVideoCodecs.VP8)
                .videoCodecs(null)
                .videoProfile(null)
                .build());
        publish(join(ROOM));
        JSONObject offer = new JSONObject(server.lastBody(MediaServer.EXCHANGE));
        JSONObject info = offer.getJSONObject("resolutionInfo");
        assertEquals("640X480", resolution(info, USER + "_RongCloudRTC"));
        assertFalse(info.has(USER + "_RongCloudRTC_tiny"));
        String sdp = offer.getJSONObject("sdp").getString("sdp");
        assertFalse(sdp, sdp.contains("_tiny"));
        // VP8 (96) stays ahead of H264 (98), and the default bounds give a minimum of 100 and a
        // start of 300.
        assertTrue(sdp, sdp.contains(" 96 98\r\n"));
        assertTrue(sdp, sdp.contains("\r\na=fmtp:96 x-google-min-bitrate=100;x-google-start-bitrate=300\r\n"));
    }
}

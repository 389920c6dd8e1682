/*
 * Covers publishing and unpublishing local streams, and subscribing to and rendering a remote
 * user's streams; each test uses a room of its own. SDK calls that report through
 * RongRTCResultUICallBack go through result, which waits for the callback and returns null on
 * success or the error code. The checks read the last exchange body the media server received, the
 * uris stored on the local member of the IM room, the last IM message sent, and the events the
 * Events listener records as strings. user2 is published on the server and added to the IM room
 * before the local user joins, so the room already lists it.
 */
package cn.rongcloud.rtc.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.RongRTCEngine;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMService;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Issue jobs: publish, unpublish, subscribe and render streams through the engine and the media
 * server stand-ins.
 */
public class PublishSubscribeTest extends RTCTestBase {
    /**
     * Tag expected on events for the default camera stream, local and remote.
     */
    private static final String TAG = "RongCloudRTC";
    /**
     * Static counter, so room names ps1, ps2 and so on differ across the tests of one run.
     */
    private static final AtomicInteger ROOMS = new AtomicInteger();

    /** The media server outlives a test, so each test takes a room of its own. */
    private final String room = "ps" + ROOMS.incrementAndGet();
    /** The room events the app hears, as "event:userId:tag". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Registered by joinAsLocal after join and removed after each test by dropListener.
     */
    private final Events listener = new Events();

    @After
    public void dropListener() {
        CenterManager.getInstance().unRegisterEventListener(listener);
    }

    /** An SDK call that reports through a result callback. */
    private interface Call {
        void run(RongRTCResultUICallBack cb);
    }

    /** Runs the call and waits for its callback: null on success, else the error. */
    private static RTCErrorCode result(Call call) throws Exception {
        Outcome<Void> done = new Outcome<Void>() { };
        // done.error stays null when the callback reports success.
        call.run(done.uiCallBack());
        await(done);
        return done.error;
    }

    private RongRTCLocalUser joinAsLocal() throws Exception {
        RongRTCLocalUser me = join(room).getLocalUser();
        CenterManager.getInstance().registerEventsListener(listener);
        return me;
    }

    /** user2 publishes camera and microphone on the media server and is a member of the IM room. */
    private RongRTCRemoteUser joinWithUser2(boolean tiny) throws Exception {
        // publishRemote returns the uris of user2's resources, which are put on the IM member as
        // its uris entry before the local join; tiny is passed straight through.
        String uris = server.publishRemote(room, "user2", TAG, true, true, tiny);
        IMService.putRemoteMember(room, "user2", Collections.singletonMap("uris", uris));
        joinAsLocal();
        // user2 is looked up in the joined room.
        return CenterManager.getInstance().getRongRTCRoom().getRemoteUser("user2");
    }

    private static RongRTCAVInputStream video(RongRTCRemoteUser user) {
        // Returns the user's first video stream, or null if there is none.
        for (RongRTCAVInputStream s : user.getRemoteAVStreams()) {
            if (s.getMediaType() == MediaType.VIDEO) {
                return s;
            }
        }
        return null;
    }

    private String storedUris() {
        for (RTCUser member : IMService.getMembers(room)) {
            // Finds the local user's own member entry; if the local user is not a member the
            // method returns null.
            if (member.getUid().equals(USER)) {
                return (String) member.getData().get("uris");
            }
        }
        return null;
    }

    private static MessageContent lastSent(String objectName) {
        List<Message> sent = IMService.getSentMessages();
        // Only the newest sent message is checked, and its object name must match; with no sent
        // messages, get(-1) throws.
        Message last = sent.get(sent.size() - 1);
        assertEquals(objectName, last.getObjectName());
        return last.getContent();
    }

    private static JSONObject lastExchange() throws Exception {
        return new JSONObject(server.lastBody(MediaServer.EXCHANGE));
    }

    /** The simulcast each subscribed uri carries in the last offer (0 for audio). */
    private static List<String> lastSubscribeList() throws Exception {
        JSONArray list = lastExchange().getJSONArray("subscribeList");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // optInt gives 0 when simulcast is absent, as it is for audio, so a video uri asked at
            // simulcast 2 reads uri@2.
            out.add(list.getJSONObject(i).getString("uri") + "@" + list.getJSONObject(i).optInt("simulcast"));
        }
        return out;
    }

    private void awaitEvent(final String event) throws Exception {
        await(() -> events.contains(event));
    }

    private static String voipInfo(int maxStreamCount) throws Exception {
        // Builds VoIP info with one engine entry pointing at the test media server with the given
        // maxStreamCount; 0 is the value used to restore the default.
        return new JSONObject().put("callEngine", new JSONArray().put(new JSONObject().put("engineType", 4)
                .put("mediaServer", server.getUrl()).put("maxStreamCount", maxStreamCount))).toString();
    }

    @Test
    public void publishDefaultOffersCameraAndMicrophoneAndStoresUris() throws Exception {
        RongRTCLocalUser me = joinAsLocal();
        // The method reference fits Call because publishDefaultAVStream takes one
        // RongRTCResultUICallBack.
        assertNull(result(me::publishDefaultAVStream));

        String offer = lastExchange().getJSONObject("sdp").getString("sdp");
        // Camera and microphone tracks share one msid stream, user1_RongCloudRTC, with _video and
        // _audio track ids.
        assertTrue(offer, offer.contains("a=msid:user1_RongCloudRTC user1_RongCloudRTC_video"));
        assertTrue(offer, offer.contains("a=msid:user1_RongCloudRTC user1_RongCloudRTC_audio"));
        assertTrue(offer, offer.contains(" UDP/TLS/RTP/SAVPF ")); // media encrypted
        assertEquals(Collections.singletonList("user1_RongCloudRTC"), server.streamIds(room));
        for (RongRTCAVOutputStream s : me.getLocalAvStreams()) {
            assertEquals("user1_RongCloudRTC", s.getMediaId());
            assertTrue(s.getMediaUrl(), s.getMediaUrl().endsWith(s.getMediaType() == MediaType.VIDEO ? "/video" : "/audio"));
        }
        // Both sides are compared as re-serialized JSON: the uris stored on the IM member must
        // equal what the server holds for the user.
        assertEquals(new JSONArray(server.resources(room, USER)).toString(), new JSONArray(storedUris()).toString());
        // The publish message lists both resources.
        assertEquals(2, ((PublishResourceMessage) lastSent("RCRTC:PublishResource")).getPublishResource().size());
    }

    @Test
    public void unpublishTakesTracksOutAndRebuildsUris() throws Exception {
        RongRTCLocalUser me = joinAsLocal();
        result(me::publishDefaultAVStream);

        // Unpublishing the audio alone removes its track from the next exchange and leaves one
        // stored uri, of type video.
        assertNull(result(cb -> me.unPublishAVStream(me.getDefaultAudioStream(), cb)));
        assertFalse(lastExchange().toString().contains("user1_RongCloudRTC_audio"));
        JSONArray left = new JSONArray(storedUris());
        assertEquals(1, left.length());
        assertEquals(MediaType.VIDEO.getValue(), left.getJSONObject(0).getInt("mediaType"));
        UnPublishResourceMessage gone = (UnPublishResourceMessage) lastSent("RCRTC:UnpublishResource");
        assertEquals(MediaType.AUDIO, gone.getUnPublishResource().get(0).getType());

        // Unpublishing the rest empties the server's stream list and stores an empty JSON array;
        // the message lists both resources.
        assertNull(result(me::unPublishDefaultAVStream));
        assertTrue(server.streamIds(room).isEmpty());
        assertEquals("[]", storedUris());
        assertEquals(2, ((UnPublishResourceMessage) lastSent("RCRTC:UnpublishResource")).getUnPublishResource().size());
    }

    @Test
    public void publishAndUnpublishOnClosedConnectionFailOnceWithoutExchange() throws Exception {
        RongRTCLocalUser me = joinAsLocal();
        // Releasing the pub/sub client drops the connection while the room stays joined.
        RongRTCPubSubClient.getInstance().release();
        int exchanges = server.requestCount(MediaServer.EXCHANGE);
        final AtomicInteger calls = new AtomicInteger();
        // One callback for both calls, counting every report; any failure must carry
        // RongRTCCodeRTCConnectionIsNull.
        RongRTCResultUICallBack counted = new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                calls.incrementAndGet();
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                assertEquals(RTCErrorCode.RongRTCCodeRTCConnectionIsNull, errorCode);
                calls.incrementAndGet();
            }
        };
        me.publishDefaultAVStream(counted);
        await(() -> calls.get() == 1);
        me.unPublishAVStream(me.getDefaultVideoStream(), counted);
        await(() -> calls.get() == 2);
        // The 300 ms wait and idle after both reports catch any late extra callback; the count
        // must stay at 2 and no exchange may have gone out.
        Thread.sleep(300);
        idle();
        assertEquals(2, calls.get());
        assertEquals(exchanges, server.requestCount(MediaServer.EXCHANGE));
    }

    @Test
    public void equalStreamsHashAlike() {
        // Two streams with the same type and tag are equal and hash alike, so the set keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(new RongRTCAVOutputStream(MediaType.VIDEO, "a"),
                new RongRTCAVOutputStream(MediaType.VIDEO, "a"))).size());
    }

    @Test
    public void customStreamIsPublishedAndCarriesSentFrames() throws Exception {
        RongRTCLocalUser me = joinAsLocal();
        RongRTCAVOutputStream screen = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        // getSenderVideoCapture is called before publishing; its return value is not used.
        screen.getSenderVideoCapture();
        assertNull(result(cb -> me.publishAVStream(screen, cb)));

        // The custom stream's id joins the user id and the tag with an underscore: user1 and
        // screen give user1_screen.
        assertEquals(Collections.singletonList("user1_screen"), server.streamIds(room));
        assertEquals("user1_screen", screen.getMediaId());
        assertTrue(screen.getMediaUrl(), screen.getMediaUrl().endsWith("/user1_screen/video"));

        final AtomicInteger frames = new AtomicInteger();
        RongRTCLocalSourceManager.getInstance().getCustomVideoTrack(screen)
                .addRenderer(new VideoRenderer(frame -> frames.incrementAndGet()));
        for (int i = 0; i < 3; i++) {
            // The count is read right after the loop with no wait, so the frames are expected to
            // reach the renderer before sendTextureFrame returns.
            screen.sendTextureFrame(7, 320, 240, new float[16], 0, i * 100000000L);
        }
        assertEquals(3, frames.get());
    }

    @Test
    public void customStreamOverMaxStreamCountIsRefused() throws Exception {
        // Sets maxStreamCount to 1, and releasing the signal client makes it read the limit again.
        IMService.setVoIPInfo(voipInfo(1));
        RongMediaSignalClient.getInstance().release();
        // camera and its tiny stream: two streams on the connection, over the limit of one
        RongRTCCapture.getInstance().setRTCConfig(new RongRTCConfig.Builder().enableTinyStream(true).build());
        RongRTCLocalUser me = joinAsLocal();
        assertNull(result(me::publishDefaultAVStream));
        // The default publish still succeeds; only the extra custom stream is refused.
        assertEquals(Arrays.asList("user1_RongCloudRTC", "user1_RongCloudRTC_tiny"), server.streamIds(room));

        RongRTCAVOutputStream screen = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        screen.getSenderVideoCapture();
        // The refusal comes back through the callback, and the screen stream never reaches the
        // server.
        assertEquals(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount,
                result(cb -> me.publishAVStream(screen, cb)));
        assertFalse(server.streamIds(room).contains("user1_screen"));

        // the limit outlives the test: read the default back in (the next exchange gets a new token)
        IMService.setVoIPInfo(voipInfo(0));
        RongMediaSignalClient.getInstance().release();
        assertNull(result(me::unPublishDefaultAVStream));
        // With maxStreamCount 0 the client reports 30.
        assertEquals(30, RongMediaSignalClient.getInstance().getMaxStreamCount());
    }

    @Test
    public void subscribeRendersRemoteVideoInViewSetBeforeTrack() throws Exception {
        RongRTCRemoteUser user2 = joinWithUser2(true);
        List<RongRTCAVInputStream> streams = user2.getRemoteAVStreams();
        // The view is set while the stream has no track yet.
        video(user2).setRongRTCVideoView(RongRTCEngine.getInstance().createVideoView(app));

        assertNull(result(cb -> user2.subscribeAvStream(streams, cb)));
        List<String> asked = lastSubscribeList();
        // Two entries, audio and video: the video uri is asked at simulcast 2 and audio shows 0.
        assertEquals(2, asked.size());
        for (RongRTCAVInputStream s : streams) {
            assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, s.getAVInputStreamState());
            assertTrue(asked.toString(), asked.contains(s.getMediaUrl() + (s.getMediaType() == MediaType.VIDEO ? "@2" : "@0")));
        }
        // The track event comes first, then the first-frame event, both for user2 with the stream
        // tag.
        awaitEvent("track:user2:" + TAG);
        awaitEvent("frame:user2:" + TAG);
    }

    @Test
    public void viewSetAfterTrackRendersAndUnsubscribeGoesBackToInit() throws Exception {
        RongRTCRemoteUser user2 = joinWithUser2(false);
        List<RongRTCAVInputStream> streams = user2.getRemoteAVStreams();
        assertNull(result(cb -> user2.subscribeAvStream(streams, cb)));
        awaitEvent("track:user2:" + TAG);
        // Without a view, no first frame is drawn.
        assertFalse(events.contains("frame:user2:" + TAG));

        video(user2).setRongRTCVideoView(RongRTCEngine.getInstance().createVideoView(app));
        awaitEvent("frame:user2:" + TAG);

        // Unsubscribing returns every stream to INIT, and the next exchange's subscribe list is
        // empty.
        assertNull(result(cb -> user2.unSubscribeAVStream(streams, cb)));
        for (RongRTCAVInputStream s : streams) {
            assertEquals(RongRTCAVInputStreamState.INIT, s.getAVInputStreamState());
        }
        assertTrue(lastSubscribeList().isEmpty());
    }

    @Test
    public void normalAndTinyStreamSetSimulcastOfNextOffer() throws Exception {
        RongRTCRemoteUser user2 = joinWithUser2(true);
        result(cb -> user2.subscribeAvStream(user2.getRemoteAVStreams(), cb));
        String uri = video(user2).getMediaUrl();

        // Switching to the normal stream sets simulcast 1 for the video uri in the next exchange;
        // switching to tiny sets 2.
        assertNull(result(user2::exchangeStreamToNormalStream));
        assertTrue(lastSubscribeList().contains(uri + "@1"));
        assertNull(result(user2::exchangeStreamToTinyStream));
        assertTrue(lastSubscribeList().contains(uri + "@2"));
    }

    @Test
    public void localPreviewRendersCameraTrack() throws Exception {
        joinAsLocal();
        // For the local preview, the first-frame event carries the local user id and the same tag.
        RongRTCCapture.getInstance().setRongRTCVideoView(RongRTCEngine.getInstance().createVideoView(app));
        RongRTCCapture.getInstance().startCameraCapture();
        awaitEvent("frame:" + USER + ":" + TAG);
    }

    @Test
    public void publishRefusesBadListsAndOutsideRoomWithoutExchange() throws Exception {
        RongRTCLocalUser me = joinAsLocal();
        int exchanges = server.requestCount(MediaServer.EXCHANGE);
        RongRTCAVOutputStream a = new RongRTCAVOutputStream(MediaType.VIDEO, "a");
        RongRTCAVOutputStream b = new RongRTCAVOutputStream(MediaType.VIDEO, "b");
        // An empty list, two video streams, and two video streams with audio between them are each
        // refused as a parameter error.
        for (List<RongRTCAVOutputStream> streams : Arrays.asList(new ArrayList<RongRTCAVOutputStream>(),
                Arrays.asList(a, b), Arrays.asList(a, me.getDefaultAudioStream(), b))) {
            assertEquals(RTCErrorCode.RongRTCCodeParameterError,
                    result(cb -> RongRTCPubSubClient.getInstance().publishResource(streams, cb)));
        }
        // an extra stream in the local list: publishing the defaults now sends three
        me.getLocalAvStreams().add(a);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, result(me::publishDefaultAVStream));

        // After release, publishing reports not-in-room; the unchanged exchange count shows that
        // none of the refused calls reached the server.
        CenterManager.getInstance().releaseAll();
        idle();
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, result(me::publishDefaultAVStream));
        assertEquals(exchanges, server.requestCount(MediaServer.EXCHANGE));
    }

    @Test
    public void failedExchangesAreReportedAndSubscribeGoesBackToInit() throws Exception {
        RongRTCRemoteUser user2 = joinWithUser2(false);
        RongRTCLocalUser me = CenterManager.getInstance().getLocalUser();
        // The next exchange answers with the SDP format error code, which publish hands back
        // unchanged.
        server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeSdpFormatError.getValue());
        assertEquals(RTCErrorCode.RongRTCCodeSdpFormatError, result(me::publishDefaultAVStream));

        List<RongRTCAVInputStream> streams = user2.getRemoteAVStreams();
        // Forces HTTP status 500 on the next exchange.
        server.forceNextHttpStatus(MediaServer.EXCHANGE, 500);
        // whatever the exchange reported, subscribe hands over UNKNOWN_ERROR
        assertEquals(RTCErrorCode.UNKNOWN_ERROR, result(cb -> user2.subscribeAvStream(streams, cb)));
        for (RongRTCAVInputStream s : streams) {
            assertEquals(RongRTCAVInputStreamState.INIT, s.getAVInputStreamState());
        }
        // the next exchange works again
        assertNull(result(cb -> user2.subscribeAvStream(streams, cb)));
        awaitEvent("track:user2:" + TAG);
    }

    /**
     * Records track-add and first-frame events as strings; the other callbacks do nothing.
     */
    private class Events implements RongRTCEventsListener {
        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            // Called from SDK threads; the copy-on-write list lets awaitEvent read it at the same
            // time.
            events.add("track:" + userId + ":" + tag);
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            events.add("frame:" + userId + ":" + tag);
        }

        @Override
        public void onRemoteUserPublishResource(RongRTCRemoteUser u, List<RongRTCAVInputStream> s) {
        }

        @Override
        public void onRemoteUserAudioStreamMute(RongRTCRemoteUser u, RongRTCAVInputStream s, boolean mute) {
        }

        @Override
        public void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser u, RongRTCAVInputStream s, boolean enable) {
        }

        @Override
        public void onRemoteUserUnPublishResource(RongRTCRemoteUser u, List<RongRTCAVInputStream> s) {
        }

        @Override
        public void onUserJoined(RongRTCRemoteUser u) {
        }

        @Override
        public void onUserLeft(RongRTCRemoteUser u) {
        }

        @Override
        public void onUserOffline(RongRTCRemoteUser u) {
        }

        @Override
        public void onLeaveRoom() {
        }

        @Override
        public void onReceiveMessage(Message message) {
        }
    }
}

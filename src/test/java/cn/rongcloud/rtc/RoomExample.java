/*
 * Runs one full session the way an app would. It starts the media server, signs in to IM as alice,
 * grants camera and microphone, points the engine at the server and seeds bob as a member with
 * audio and video. It then joins, captures, publishes, subscribes to bob, sets and reads a room
 * attribute, mutes and quits, printing one line per step. Each asynchronous call reports into an
 * RTCTestBase.Outcome, which step waits on, failing with the error name and code. Event waits poll
 * the list that EventsRecorder fills. The order matters: bob's streams come from the join, and the
 * first-frame waits depend on the listener registered just after it.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMService;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK at work end to end: this class plays the app and the IM host, with the media server
 * stand-in on 127.0.0.1. Run it with `mvn -q test -Dtest=RoomExample`; it prints one line a step.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    /**
     * Filled by EventsRecorder and polled by awaitEvent; the synchronized wrapper guards each add
     * and each contains.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void run() throws Exception {
        // The host: media server, IM library with the RTC module, a signed-in user, permissions.
        MediaServer server = MediaServer.start();
        Application app = RuntimeEnvironment.getApplication();
        IMService.reset();
        RongIMClient.init(app, "exampleAppKey");
        RongIMClient.connect("alice", null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RongMediaSignalClient.getInstance().release();
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
        print("host", "media server " + server.getUrl() + ", signed in as " + CenterManager.getInstance().getUserId());

        // A second member, bob, is already in the room with a camera and a microphone.
        String bobUris = server.publishRemote("demo", "bob", "RongCloudRTC", true, true, false);
        IMService.putRemoteMember("demo", "bob", Collections.singletonMap("uris", bobUris));

        RTCTestBase.Outcome<RongRTCRoom> joined = new RTCTestBase.Outcome<>();
        // The Outcome's join callback receives the room, which step returns.
        RongRTCEngine.getInstance().joinRoom("demo", joined.joinCallBack());
        RongRTCRoom room = step("joinRoom", joined);
        print("joinRoom", "room " + room.getRoomId() + ", remote users " + room.getRemoteUsers().keySet());

        // Registered once the room is joined. The capture and subscribe steps below wait on
        // strings this recorder writes.
        CenterManager.getInstance().registerEventsListener(new EventsRecorder());
        print("registerEventsListener", "listening");

        RongRTCVideoView localView = RongRTCEngine.getInstance().createVideoView(app);
        RongRTCCapture.getInstance().setRongRTCVideoView(localView);
        RongRTCCapture.getInstance().startCameraCapture();
        // The awaited string must match the recorder's "onFirstFrameDraw(user, tag)" format
        // exactly.
        awaitEvent("onFirstFrameDraw(alice, RongCloudRTC)");
        print("startCameraCapture", "local preview shows frames");

        RTCTestBase.Outcome<Void> published = new RTCTestBase.Outcome<>();
        room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
        step("publishDefaultAVStream", published);
        // Printed after the publish succeeds, so each local stream shows its media URL.
        for (RongRTCAVOutputStream stream : room.getLocalUser().getLocalAvStreams()) {
            print("publishDefaultAVStream", stream.getMediaType() + " " + stream.getMediaUrl());
        }

        RongRTCRemoteUser bob = room.getRemoteUser("bob");
        RongRTCVideoView bobView = RongRTCEngine.getInstance().createVideoView(app);
        // Only the video stream needs a view; the audio stream gets none.
        for (RongRTCAVInputStream stream : bob.getRemoteAVStreams()) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                stream.setRongRTCVideoView(bobView);
            }
        }
        RTCTestBase.Outcome<Void> subscribed = new RTCTestBase.Outcome<>();
        // All of bob's streams are subscribed in one call; the loop below prints each stream's
        // resulting state.
        bob.subscribeAvStream(bob.getRemoteAVStreams(), subscribed.uiCallBack());
        step("subscribeAvStream", subscribed);
        for (RongRTCAVInputStream stream : bob.getRemoteAVStreams()) {
            print("subscribeAvStream", stream.getMediaType() + " " + stream.getMediaUrl() + " " + stream.getAVInputStreamState());
        }
        awaitEvent("onFirstFrameDraw(bob, RongCloudRTC)");
        print("render", "bob's video shows frames");

        RTCTestBase.Outcome<Void> attributeSet = new RTCTestBase.Outcome<>();
        room.setRoomAttributeValue("topic", "weekly sync", null, attributeSet.uiCallBack());
        step("setRoomAttributeValue", attributeSet);
        final RTCTestBase.Outcome<Map<String, String>> attributes = new RTCTestBase.Outcome<>();
        // The plain Outcome has no data-callback adapter, so this inline callback routes success
        // and failure into it.
        room.getRoomAttributes(Collections.singletonList("topic"), new RongRTCDataResultCallBack<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                attributes.succeed(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                attributes.fail(errorCode);
            }
        });
        print("getRoomAttributes", String.valueOf(step("getRoomAttributes", attributes)));

        RongRTCCapture.getInstance().muteMicrophone(true);
        // Muting is announced by an "RCRTC:ModifyResource" IM message. The wait polls until the
        // last sent message has that object name.
        RTCTestBase.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IMService.getSentMessages().get(IMService.getSentMessages().size() - 1)
                        .getObjectName().equals("RCRTC:ModifyResource");
            }
        });
        print("muteMicrophone", "muted: " + RongRTCCapture.getInstance().isMuteAudio());
        // Unmutes again before quitting.
        RongRTCCapture.getInstance().muteMicrophone(false);

        RTCTestBase.Outcome<Void> quit = new RTCTestBase.Outcome<>();
        RongRTCEngine.getInstance().quitRoom("demo", quit.uiCallBack());
        step("quitRoom", quit);
        // The final line shows whether CenterManager still counts alice as in the room, and lists
        // every event recorded.
        print("quitRoom", "in room: " + CenterManager.getInstance().isInRoom() + ", events heard " + events);
        server.stop();
    }

    private static <T> T step(String name, RTCTestBase.Outcome<T> outcome) throws Exception {
        // Waits for the outcome. On error it fails with the step name, the error and its numeric
        // value; otherwise it returns the value.
        T value = RTCTestBase.await(outcome);
        if (outcome.error != null) {
            fail(name + " failed: " + outcome.error + " (" + outcome.error.getValue() + ")");
        }
        return value;
    }

    private void awaitEvent(final String event) throws Exception {
        // Polls through RTCTestBase.await until the exact string is recorded.
        RTCTestBase.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    private static void print(String step, String what) {
        System.out.println("[RoomExample] " + step + ": " + what);
    }

    /**
     * Writes each callback as a method-call string with its user id and, where present, the tag,
     * flag or message object name. awaitEvent matches these strings exactly.
     */
    private class EventsRecorder implements RongRTCEventsListener {
        @Override
        public void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> publishResource) {
            events.add("onRemoteUserPublishResource(" + remoteUser.getUserId() + ")");
        }

        @Override
        public void onRemoteUserAudioStreamMute(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean mute) {
            events.add("onRemoteUserAudioStreamMute(" + remoteUser.getUserId() + ", " + mute + ")");
        }

        @Override
        public void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean enable) {
            events.add("onRemoteUserVideoStreamEnabled(" + remoteUser.getUserId() + ", " + enable + ")");
        }

        @Override
        public void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> unPublishResource) {
            events.add("onRemoteUserUnPublishResource(" + remoteUser.getUserId() + ")");
        }

        @Override
        public void onUserJoined(RongRTCRemoteUser remoteUser) {
            events.add("onUserJoined(" + remoteUser.getUserId() + ")");
        }

        @Override
        public void onUserLeft(RongRTCRemoteUser remoteUser) {
            events.add("onUserLeft(" + remoteUser.getUserId() + ")");
        }

        @Override
        public void onUserOffline(RongRTCRemoteUser remoteUser) {
            events.add("onUserOffline(" + remoteUser.getUserId() + ")");
        }

        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            events.add("onVideoTrackAdd(" + userId + ", " + tag + ")");
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            events.add("onFirstFrameDraw(" + userId + ", " + tag + ")");
        }

        @Override
        public void onLeaveRoom() {
            events.add("onLeaveRoom");
        }

        @Override
        public void onReceiveMessage(Message message) {
            events.add("onReceiveMessage(" + message.getObjectName() + ")");
        }
    }
}

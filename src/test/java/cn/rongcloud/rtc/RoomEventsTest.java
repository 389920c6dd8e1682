/*
 * Checks how a joined room turns incoming IM messages and member-data changes into listener events
 * and remote-user state, and covers room and user attributes and room messages. Before each test
 * an Events recorder is registered with CenterManager, and it is removed after the test. Each test
 * then seeds members with IMService.putRemoteMember, joins through the base class, injects
 * messages with IMService.receiveMessage and waits on a recorded call string. Event order is
 * checked against the whole recorded list. Media-server EXCHANGE counts read after joining show
 * how many renegotiations the messages started. Resource lists come from the JSON that
 * server.publishRemote returns, parsed into MediaResourceInfo objects.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMService;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue jobs: room events from messages, member sync, room and user attributes, room messages.
 */
public class RoomEventsTest extends RTCTestBase {

    /** Records each event as "name userId[ flag]", with its argument. */
    static class Events implements RongRTCEventsListener {
        /**
         * Every event in arrival order. Tests compare the whole list, so any unexpected extra
         * event fails them. Copy-on-write lets awaitCall's polling read the list while callbacks
         * add to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * The latest argument for each call string: a repeated call string overwrites the earlier
         * argument.
         */
        final Map<String, Object> args = new ConcurrentHashMap<>();

        /**
         * Null arguments are left out of args because ConcurrentHashMap rejects null values;
         * onLeaveRoom passes null. The call itself is still recorded.
         */
        void add(String call, Object arg) {
            if (arg != null) {
                args.put(call, arg);
            }
            calls.add(call);
        }

        /**
         * The cast holds only for "publish …" and "unpublish …" keys, which store ArrayList
         * copies. Other keys hold a stream, user, message or tag, and an unrecorded call gives
         * null.
         */
        @SuppressWarnings("unchecked")
        List<RongRTCAVInputStream> streams(String call) {
            return (List<RongRTCAVInputStream>) args.get(call);
        }

        /**
         * A copy is stored so that later changes to the passed list leave the recorded snapshot
         * unchanged; tests compare this snapshot with the user's current streams.
         */
        public void onRemoteUserPublishResource(RongRTCRemoteUser u, List<RongRTCAVInputStream> s) {
            add("publish " + u.getUserId(), new ArrayList<>(s));
        }

        public void onRemoteUserUnPublishResource(RongRTCRemoteUser u, List<RongRTCAVInputStream> s) {
            add("unpublish " + u.getUserId(), new ArrayList<>(s));
        }

        public void onRemoteUserAudioStreamMute(RongRTCRemoteUser u, RongRTCAVInputStream s, boolean mute) {
            // The flag is part of the key, for example "mute user2 true", so muting and unmuting
            // are distinct calls.
            add("mute " + u.getUserId() + " " + mute, s);
        }

        public void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser u, RongRTCAVInputStream s, boolean on) {
            add("enable " + u.getUserId() + " " + on, s);
        }

        public void onReceiveMessage(Message message) {
            // Keyed by sender, so "message user2" holds the last message user2 sent.
            add("message " + message.getSenderUserId(), message);
        }

        public void onUserJoined(RongRTCRemoteUser u) { add("joined " + u.getUserId(), u); }
        public void onUserLeft(RongRTCRemoteUser u) { add("left " + u.getUserId(), u); }
        public void onUserOffline(RongRTCRemoteUser u) { add("offline " + u.getUserId(), u); }
        public void onVideoTrackAdd(String userId, String tag) { add("track " + userId, tag); }
        public void onFirstFrameDraw(String userId, String tag) { add("frame " + userId, tag); }
        public void onLeaveRoom() { add("leave", null); }
    }

    /** An app's own room message. */
    @MessageTag(value = "App:Text", flag = 3)
    public static class TextMessage extends MessageContent {
        /**
         * Text travels as UTF-8 both ways: encode writes its bytes and the byte[] constructor
         * decodes them back, so non-ASCII text survives the round trip.
         */
        static final Charset UTF8 = Charset.forName("UTF-8");
        final String text;

        public TextMessage(String text) {
            this.text = text;
        }

        public TextMessage(byte[] data) {
            this(new String(data, UTF8));
        }

        @Override
        public byte[] encode() {
            return text.getBytes(UTF8);
        }

        public int describeContents() { return 0; }
        public void writeToParcel(Parcel dest, int flags) { dest.writeString(text); }
    }

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty recorder.
     */
    private final Events events = new Events();

    @Before
    public void listen() {
        CenterManager.getInstance().registerEventsListener(events);
        // Registering TextMessage lets the IM layer handle the "App:Text" messages these tests
        // send and receive.
        RongIMClient.registerMessageType(TextMessage.class);
    }

    @After
    public void stopListening() {
        // Unregistering keeps the CenterManager singleton from feeding this recorder during a
        // later test.
        CenterManager.getInstance().unRegisterEventListener(events);
    }

    private void awaitCall(final String call) throws Exception {
        // Waits for an exact call string. Ordered tests wait on the last expected call and then
        // compare the full list.
        await(() -> events.calls.contains(call));
    }

    private static int exchanges() {
        // The count is cumulative over the server's life, so tests read it after joining and
        // compare against that value.
        return server.requestCount(MediaServer.EXCHANGE);
    }

    /** Lets the media server exchanges the SDK started finish: n more than before. */
    private void awaitExchanges(final int before, final int n) throws Exception {
        // Uses >= so further exchanges don't fail the wait. With before 4 and n 3, it waits until
        // the count reaches 7 or more.
        await(() -> exchanges() >= before + n);
    }

    /** The member publishes audio and video in room1; answers its resources as its member data. */
    private static String publish(String userId) {
        // The returned JSON array string serves both as the "uris" member data and as input to
        // infos.
        return server.publishRemote("room1", userId, "RongCloudRTC", true, true, false);
    }

    private static List<MediaResourceInfo> infos(String json) throws Exception {
        // Each call builds new MediaResourceInfo objects, so a test can change their state or uri
        // for one message.
        JSONArray array = new JSONArray(json);
        List<MediaResourceInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new MediaResourceInfo(array.getJSONObject(i)));
        }
        return list;
    }

    private static MediaResourceInfo ofType(List<MediaResourceInfo> list, MediaType type) {
        // Assumes exactly two entries of different types. With a single non-matching entry, get(1)
        // throws IndexOutOfBoundsException.
        return list.get(0).getType() == type ? list.get(0) : list.get(1);
    }

    private static RongRTCAVInputStream stream(RongRTCRemoteUser user, MediaType type) {
        // Returns the first stream of the type, or null. Callers dereference the result directly,
        // so a missing type shows up as a NullPointerException.
        for (RongRTCAVInputStream s : user.getRemoteAVStreams()) {
            if (s.getMediaType() == type) {
                return s;
            }
        }
        return null;
    }

    /** Joins room1 with user2 already a member holding audio and video. */
    private RongRTCRoom joinWithUser2() throws Exception {
        // The member data is put before joining so that the join reads both of user2's streams;
        // the assertion checks this precondition for every test that uses the helper.
        IMService.putRemoteMember("room1", "user2", Collections.singletonMap("uris", publish("user2")));
        RongRTCRoom room = join("room1");
        assertEquals(2, room.getRemoteUser("user2").getRemoteAVStreams().size());
        return room;
    }

    private static RoomUserStateMessage userState(String userId, UserState.State state) {
        // The state names userId, whoever sends the message (see
        // userStatesActOnTheUsersTheyNameNotTheSender).
        return new RoomUserStateMessage(Collections.singletonList(new UserState(userId, state)));
    }

    // ---- the jobs ----

    @Test
    public void roomMessagesFromMembersReachTheListener() throws Exception {
        // user3 and user6 are members with no data, so they hold no streams but can still go
        // offline or leave.
        IMService.putRemoteMember("room1", "user3", null);
        IMService.putRemoteMember("room1", "user6", null);
        RongRTCRoom room = joinWithUser2();
        RongRTCRemoteUser user2 = room.getRemoteUser("user2");
        // A second publish gives fresh resource info for user2. Marking both entries DISABLED
        // makes one ModifyResourceMessage yield both the mute and the video-disable event.
        List<MediaResourceInfo> user2Res = infos(publish("user2"));
        for (MediaResourceInfo info : user2Res) {
            info.setResourceState(ResourceState.DISABLED);
        }
        // Read after joining, so only exchanges caused by the messages below are counted.
        int before = exchanges();

        // user5 is not yet a member; its publish adds it as a remote user with two streams.
        IMService.receiveMessage("room1", "user5", new PublishResourceMessage(infos(publish("user5"))));
        IMService.receiveMessage("room1", "user2", new ModifyResourceMessage(user2Res));
        IMService.receiveMessage("room1", "user2",
                new UnPublishResourceMessage(Collections.singletonList(ofType(user2Res, MediaType.VIDEO))));
        IMService.receiveMessage("room1", "user4", userState("user4", UserState.State.JOIN));
        IMService.receiveMessage("room1", "user3", userState("user3", UserState.State.OFFLINE));
        IMService.receiveMessage("room1", "user6", userState("user6", UserState.State.LEFT));
        IMService.receiveMessage("room1", "user2", new TextMessage("hello"));
        // Waiting on the last message is enough because the events are expected in the order the
        // messages were sent.
        awaitCall("message user2");

        // user4's JOIN is reported, yet the key-set check below shows user4 is not added. user3
        // and user6 are removed, leaving user2 and user5.
        assertEquals(Arrays.asList("publish user5", "mute user2 true", "enable user2 false", "unpublish user2",
                "joined user4", "offline user3", "left user6", "message user2"), events.calls);
        assertEquals(2, events.streams("publish user5").size());
        assertEquals(events.streams("publish user5"), room.getRemoteUser("user5").getRemoteAVStreams());
        String user5Video = stream(room.getRemoteUser("user5"), MediaType.VIDEO).getMediaUrl();
        // The media URL ends with userId_tag/type, here "user5_RongCloudRTC" and "video".
        assertTrue(user5Video, user5Video.endsWith("/user5_RongCloudRTC/video"));
        String unpublished = events.streams("unpublish user2").get(0).getMediaUrl();
        // The unpublished stream carries the uri of the video entry that was sent.
        assertEquals(ofType(user2Res, MediaType.VIDEO).getUri(), unpublished);
        // user2 keeps only its audio, now muted
        assertEquals(1, user2.getRemoteAVStreams().size());
        assertEquals(ResourceState.DISABLED, stream(user2, MediaType.AUDIO).getResourceState());
        assertEquals(new HashSet<>(Arrays.asList("user2", "user5")), room.getRemoteUsers().keySet());
        assertEquals("hello", ((TextMessage) ((Message) events.args.get("message user2")).getContent()).text);
        awaitExchanges(before, 3); // the unsubscribe, and a renegotiation per member gone
    }

    @Test
    public void userStatesActOnTheUsersTheyNameNotTheSender() throws Exception {
        IMService.putRemoteMember("room1", "user3", null);
        IMService.putRemoteMember("room1", "user6", null);
        RongRTCRoom room = joinWithUser2();
        // The sender user2 appears in neither state, so it stays while user3 and user6 go.
        IMService.receiveMessage("room1", "user2", new RoomUserStateMessage(Arrays.asList(
                new UserState("user3", UserState.State.OFFLINE), new UserState("user6", UserState.State.LEFT))));
        awaitCall("left user6");

        assertEquals(Arrays.asList("offline user3", "left user6"), events.calls);
        assertEquals(Collections.singleton("user2"), room.getRemoteUsers().keySet());
    }

    @Test
    public void memberWithoutStreamsIsGivenAndAnnouncesTheStreamsItPublishes() throws Exception {
        // user3 is a member with no data when the room is joined.
        IMService.putRemoteMember("room1", "user3", null);
        RongRTCRoom room = join("room1");
        // Replacing the member data after joining is picked up as a publish by user3.
        IMService.putRemoteMember("room1", "user3", Collections.singletonMap("uris", publish("user3")));
        awaitCall("publish user3");

        assertEquals(2, events.streams("publish user3").size());
        assertEquals(events.streams("publish user3"), room.getRemoteUser("user3").getRemoteAVStreams());
        // a member whose stream list is null: a video track for it is dropped
        room.addRemoteUser(new RongRTCRemoteUser("user4", null, null));
        // Nothing is asserted: the test only needs adding a track for a member whose stream list
        // is null, and removing that member, to complete without throwing.
        room.addRemoteVideo("user4", "RongCloudRTC", MediaType.VIDEO, null);
        room.removeRemoteUser("user4");
    }

    @Test
    public void memberSyncReportsLeftNewAndChangedMembersButNeverTheLocalUser() throws Exception {
        RongRTCRoom room = joinWithUser2();
        // The reference taken before the sync shows that the same stream object is updated in
        // place.
        final RongRTCAVInputStream audio = stream(room.getRemoteUser("user2"), MediaType.AUDIO);
        JSONArray changed = new JSONArray(publish("user2"));
        for (int i = 0; i < changed.length(); i++) {
            // State 0 on every entry leads, per the assertions, to "mute true", "enable false" and
            // a DISABLED audio stream. Appending "2" changes each uri, for example ".../audio" to
            // ".../audio2".
            changed.getJSONObject(i).put("state", 0);
            changed.getJSONObject(i).put("uri", changed.getJSONObject(i).getString("uri") + "2");
        }
        int before = exchanges();

        // The second flag is false, so user3 publishes one stream, as checked below.
        String uris = server.publishRemote("room1", "user3", "RongCloudRTC", true, false, false);
        IMService.putRemoteMember("room1", "user3", Collections.singletonMap("uris", uris));
        IMService.putRemoteMember("room1", "user2", Collections.singletonMap("uris", changed.toString()));
        awaitCall("enable user2 false");
        // one resubscribe of user2's streams for the changed uris, not one per stream
        await(() -> audio.getAVInputStreamState() == RongRTCAVInputStreamState.SUBSCRIBED);
        // Exactly one exchange: user2's changed uris cost a single resubscribe.
        assertEquals(before + 1, exchanges());
        assertEquals(ResourceState.DISABLED, audio.getResourceState());
        assertTrue(audio.getMediaUrl().endsWith("/audio2"));

        // Removing the member data is reported as user2 leaving.
        IMService.removeRemoteMember("room1", "user2");
        awaitCall("left user2");

        // The list holds no event for the local user.
        assertEquals(Arrays.asList("publish user3", "mute user2 true", "enable user2 false", "left user2"), events.calls);
        assertEquals(1, events.streams("publish user3").size());
        assertEquals(Collections.singleton("user3"), room.getRemoteUsers().keySet());
        assertEquals(1, room.getRemoteUser("user3").getRemoteAVStreams().size());
        awaitExchanges(before, 2); // renegotiation after user2 left
    }

    /** Outcome for the attribute read callbacks. */
    static class Data<T> extends Outcome<T> {
        /**
         * Routes RongRTCDataResultCallBack results into the Outcome: onSuccess calls succeed and
         * onFailed calls fail with the code.
         */
        RongRTCDataResultCallBack<T> room() {
            return new RongRTCDataResultCallBack<T>() {
                public void onSuccess(T data) { succeed(data); }
                public void onFailed(RTCErrorCode code) { fail(code); }
            };
        }

        /**
         * Does the same for RongRTCUsersResultCallBack, which needs its own adapter because the
         * interface is different.
         */
        RongRTCUsersResultCallBack<T> user() {
            return new RongRTCUsersResultCallBack<T>() {
                public void onSuccess(T data) { succeed(data); }
                public void onFailed(RTCErrorCode code) { fail(code); }
            };
        }
    }

    /** Waits for the outcome and checks it succeeded. */
    private static <T> T ok(Outcome<T> outcome) throws Exception {
        // A failed call ends in an assertion error here, rather than a null value reaching the
        // caller.
        T value = await(outcome);
        assertNull(outcome.error);
        return value;
    }

    @Test
    public void roomAndUserAttributesReadBackUnderTheirKeysAndAreDeleted() throws Exception {
        RongRTCRoom room = join("room1");
        RongRTCLocalUser me = room.getLocalUser();
        Outcome<Void> set = new Outcome<>();
        // The TextMessage is sent to room1 as "App:Text". get(0) relies on it being the first
        // message the IM host recorded.
        room.setRoomAttributeValue("topic", "news", new TextMessage("topic set"), set.uiCallBack());
        ok(set);
        Message sent = IMService.getSentMessages().get(0);
        assertEquals("App:Text", sent.getObjectName());
        assertEquals("room1", sent.getTargetId());
        set = new Outcome<>();
        // A null message sets the user attribute without sending anything.
        me.setAttributeValue("nick", "Ann", null, set.uiCallBack());
        ok(set);

        Data<Map<String, String>> got = new Data<>();
        room.getRoomAttributes(Collections.singletonList("topic"), got.room());
        assertEquals(Collections.singletonMap("topic", "news"), ok(got));
        got = new Data<>();
        // The unknown key "none" is absent from the result, not mapped to null.
        me.getAttributes(Arrays.asList("nick", "none"), got.user());
        assertEquals(Collections.singletonMap("nick", "Ann"), ok(got));

        Outcome<Void> deleted = new Outcome<>();
        room.deleteRoomAttributes(Collections.singletonList("topic"), null, deleted.uiCallBack());
        ok(deleted);
        deleted = new Outcome<>();
        me.deleteAttributes(Collections.singletonList("nick"), null, deleted.uiCallBack());
        ok(deleted);
        got = new Data<>();
        // With a null key list the read still succeeds, and after the delete it yields an empty
        // map.
        room.getRoomAttributes(null, got.room());
        assertTrue(ok(got).isEmpty());
        got = new Data<>();
        me.getAttributes(Collections.singletonList("nick"), got.user());
        assertTrue(ok(got).isEmpty());
    }

    @Test
    public void sendMessageGoesToRoomConversationAndCallbackHearsResult() throws Exception {
        RongRTCRoom room = join("room1");
        // Collects callback outcomes in the order they arrive.
        final List<String> heard = new CopyOnWriteArrayList<>();
        IRongCallback.ISendMessageCallback callback = new IRongCallback.ISendMessageCallback() {
            public void onAttached(Message message) { }
            public void onSuccess(Message message) { heard.add("ok " + message.getTargetId()); }
            public void onError(Message message, RongIMClient.ErrorCode code) { heard.add("error " + code); }
        };
        // "user2" becomes the message's target id, which onSuccess reports.
        room.sendMessage("user2", new TextMessage("hi"), callback);

        // Checked without waiting, so the callback has already run when sendMessage returns.
        assertEquals(Collections.singletonList("ok user2"), heard);
        Message sent = IMService.getSentMessages().get(0);
        assertEquals(Conversation.ConversationType.RTC_ROOM, sent.getConversationType());
        assertEquals(USER, sent.getSenderUserId());
        assertEquals("hi", ((TextMessage) sent.getContent()).text);

        // Disconnecting makes the next send fail, and the failure is the second entry in heard.
        RongIMClient.getInstance().disconnect();
        room.sendMessage("user2", new TextMessage("hi"), callback);
        assertEquals("error " + RongIMClient.ErrorCode.NOT_CONNECTED, heard.get(1));
    }

    // ---- branches the jobs rest on ----

    @Test
    public void publishFromKnownMemberUnsubscribesThenRefreshesMatchingStreams() throws Exception {
        RongRTCRoom room = joinWithUser2();
        RongRTCAVInputStream video = stream(room.getRemoteUser("user2"), MediaType.VIDEO);
        // user2 republishes with a changed video uri, while its audio uri stays the same.
        List<MediaResourceInfo> again = infos(publish("user2"));
        MediaResourceInfo newVideo = ofType(again, MediaType.VIDEO);
        newVideo.setUri(newVideo.getUri() + "2");
        int before = exchanges();

        IMService.receiveMessage("room1", "user2", new PublishResourceMessage(again));
        awaitCall("publish user2");

        // Only checks that some exchange happened, not how many.
        assertTrue(exchanges() > before);
        // matched streams are refreshed in place; none of them is reported as new
        assertTrue(events.streams("publish user2").isEmpty());
        // The video stream is the same object, now holding the new uri.
        assertSame(video, stream(room.getRemoteUser("user2"), MediaType.VIDEO));
        assertEquals(newVideo.getUri(), video.getMediaUrl());
        assertEquals(2, room.getRemoteUser("user2").getRemoteAVStreams().size());
    }

    @Test
    public void attributeCallsReportImErrorWhenImFails() throws Exception {
        RongRTCRoom room = join("room1");
        // All six calls are issued while disconnected and without waiting, then awaited one by
        // one.
        RongIMClient.getInstance().disconnect();

        Outcome<Void> roomSet = new Outcome<>();
        room.setRoomAttributeValue("k", "v", null, roomSet.uiCallBack());
        Data<Map<String, String>> roomGet = new Data<>();
        room.getRoomAttributes(null, roomGet.room());
        Outcome<Void> roomDelete = new Outcome<>();
        room.deleteRoomAttributes(Collections.singletonList("k"), null, roomDelete.uiCallBack());
        Outcome<Void> userSet = new Outcome<>();
        room.getLocalUser().setAttributeValue("k", "v", null, userSet.uiCallBack());
        Data<Map<String, String>> userGet = new Data<>();
        room.getLocalUser().getAttributes(Collections.singletonList("k"), userGet.user());
        Outcome<Void> userDelete = new Outcome<>();
        room.getLocalUser().deleteAttributes(Collections.singletonList("k"), null, userDelete.uiCallBack());

        // Each Outcome is independent, so awaiting them in list order is fine; each must carry
        // RongRTCCodeIMError.
        for (Outcome<?> o : Arrays.<Outcome<?>>asList(roomSet, roomGet, roomDelete, userSet, userGet, userDelete)) {
            await(o);
            assertEquals(RTCErrorCode.RongRTCCodeIMError, o.error);
        }
    }

    @Test
    public void messagesBeforeJoinAreQueuedAndOnlyPublishIsReplayed() throws Exception {
        String uris = publish("user2");
        IMService.receiveMessage("room1", "user2", new PublishResourceMessage(infos(uris)));
        IMService.receiveMessage("room1", "user2", new TextMessage("early"));
        IMService.receiveMessage("room2", "user3", new PublishResourceMessage(infos(uris)));
        // idle() runs first so the messages have had their chance to be handled before the empty
        // check.
        idle();
        assertTrue(events.calls.isEmpty());

        // Joining replays only room1's publish: the early text and room2's publish produce
        // nothing.
        RongRTCRoom room = join("room1");

        // Checked without waiting, so the replay has finished by the time join returns.
        assertEquals(Collections.singletonList("publish user2"), events.calls);
        assertEquals(2, room.getRemoteUser("user2").getRemoteAVStreams().size());
        assertNull(room.getRemoteUser("user3"));
    }

    @Test
    public void messagesForAnotherRoomOrFromUnknownSendersChangeNothing() throws Exception {
        RongRTCRoom room = join("room1");
        List<MediaResourceInfo> list = infos(publish("user2"));
        // The same list feeds every message. room2's publish is ignored, as are the modify,
        // unpublish and offline messages from user5, who is not a member.
        IMService.receiveMessage("room2", "user2", new PublishResourceMessage(list));
        IMService.receiveMessage("room1", "user5", new ModifyResourceMessage(list));
        IMService.receiveMessage("room1", "user5", new UnPublishResourceMessage(list));
        IMService.receiveMessage("room1", "user5", userState("user5", UserState.State.OFFLINE));
        // an unknown member leaving is still reported
        IMService.receiveMessage("room1", "user6", userState("user6", UserState.State.LEFT));
        awaitCall("left user6");

        assertEquals(Collections.singletonList("left user6"), events.calls);
        // user6's leave was reported, yet no remote user was ever added.
        assertTrue(room.getRemoteUsers().isEmpty());
    }
}

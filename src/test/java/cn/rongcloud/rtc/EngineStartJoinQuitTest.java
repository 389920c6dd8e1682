/*
 * Checks that the engine starts through the IM host from RTCTestBase, that joining and quitting
 * rooms behave, and that the media server URL can be changed. Each test starts signed in as USER
 * with camera and microphone granted. Results come back through Outcome callbacks, and effects on
 * the server are read from MediaServer request counts, headers and bodies.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMService;
import io.rong.imlib.RongIMClient;

import java.util.Collections;
import java.util.List;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Issue jobs: start through the IM host, join, quit, and the media server setting.
 */
public class EngineStartJoinQuitTest extends RTCTestBase {

    @Test
    public void imInitLoadsModuleAndConnectReachesCenterManager() {
        CenterManager cm = CenterManager.getInstance();
        assertEquals("appKey", cm.getAppKey());
        assertEquals(USER, cm.getToken());
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED, cm.getIMStatus());
        // the network receiver is registered on the app's context
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")).isEmpty());
    }

    @Test
    public void joinBuildsRemoteUsersFromRoomMembers() throws Exception {
        String uris = server.publishRemote("room1", "user2", "RongCloudRTC", true, true, false);
        IMService.putRemoteMember("room1", "user2", Collections.singletonMap("uris", uris));

        RongRTCRoom room = join("room1");

        assertEquals("room1", room.getRoomId());
        assertTrue(CenterManager.getInstance().isInRoom());
        assertEquals(1, room.getRemoteUsers().size());
        RongRTCRemoteUser user2 = room.getRemoteUser("user2");
        List<RongRTCAVInputStream> streams = user2.getRemoteAVStreams();
        assertEquals(2, streams.size());
        String videoUri = null;
        for (RongRTCAVInputStream s : streams) {
            if (s.getMediaType() == MediaType.VIDEO) {
                videoUri = s.getMediaUrl();
            }
        }
        assertTrue(videoUri, videoUri.endsWith("/video"));
    }

    @Test
    public void joinFailuresLeaveStateUnchanged() throws Exception {
        // second join while in a room
        join("room1");
        Outcome<RongRTCRoom> repeated = new Outcome<>();
        RongRTCEngine.getInstance().joinRoom("room2", repeated.joinCallBack());
        await(repeated);
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, repeated.error);
        assertEquals("room1", CenterManager.getInstance().getRongRTCRoom().getRoomId());

        // Leaves room1, so that the next cases fail on permission and connection rather than on a
        // repeated join.
        CenterManager.getInstance().releaseAll();
        idle();

        // permissions missing
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Outcome<RongRTCRoom> denied = new Outcome<>();
        RongRTCEngine.getInstance().joinRoom("room1", denied.joinCallBack());
        await(denied);
        assertEquals(RTCErrorCode.RongRTCCodeJoinPermissionDeny, denied.error);
        assertNull(CenterManager.getInstance().getRongRTCRoom());

        // not signed in
        RongIMClient.getInstance().disconnect();
        Outcome<RongRTCRoom> notConnected = new Outcome<>();
        RongRTCEngine.getInstance().joinRoom("room1", notConnected.joinCallBack());
        await(notConnected);
        assertEquals(RTCErrorCode.RongRTCCodeSignalServerNotConnect, notConnected.error);
        assertNull(CenterManager.getInstance().getRongRTCRoom());
    }

    @Test
    public void quitLeavesImRoomAndPostsExitToMediaServer() throws Exception {
        join("room1");
        int exits = server.requestCount(MediaServer.EXIT);

        Outcome<Void> quit = new Outcome<>();
        RongRTCEngine.getInstance().quitRoom("room1", quit.uiCallBack());
        await(quit);

        assertNull(quit.error);
        assertEquals(exits + 1, server.requestCount(MediaServer.EXIT));
        assertEquals("room1", server.lastHeader(MediaServer.EXIT, "RoomId"));
        assertTrue(IMService.getMembers("room1").isEmpty());
        assertFalse(CenterManager.getInstance().isInRoom());
        assertNull(CenterManager.getInstance().getRongRTCRoom());
    }

    @Test
    public void quitWithEmptyRoomIdSucceedsAtOnce() throws Exception {
        int exits = server.requestCount(MediaServer.EXIT);
        Outcome<Void> quit = new Outcome<>();
        RongRTCEngine.getInstance().quitRoom("", quit.uiCallBack());
        await(quit);
        assertNull(quit.error);
        assertEquals(exits, server.requestCount(MediaServer.EXIT));
    }

    @Test
    public void quitReportsHttpErrorWhenServerAnswersAnotherCode() throws Exception {
        join("room1");
        server.forceNextResultCode(MediaServer.EXIT, RTCErrorCode.RongRTCCodeNotFound.getValue());
        Outcome<Void> quit = new Outcome<>();
        RongRTCEngine.getInstance().quitRoom("room1", quit.uiCallBack());
        await(quit);
        assertEquals(RTCErrorCode.RongRTCCodeHttpError, quit.error);
    }

    @Test
    public void setMediaServerUrlRedirectsRequests() throws Exception {
        MediaServer other = MediaServer.start();
        try {
            // The signal client is released so that the next request uses the URL set below.
            cn.rongcloud.rtc.media.RongMediaSignalClient.getInstance().release();
            RongRTCEngine.getInstance().setMediaServerUrl(other.getUrl());
            join("room1");
            Outcome<Void> quit = new Outcome<>();
            RongRTCEngine.getInstance().quitRoom("room1", quit.uiCallBack());
            await(quit);
            assertNull(quit.error);
            assertEquals(1, other.requestCount(MediaServer.EXIT));
            assertEquals("appKey", other.lastHeader(MediaServer.EXIT, "App-Key"));
            // Throws a JSONException, failing the test, unless the EXIT body is a JSON object.
            new JSONObject(other.lastBody(MediaServer.EXIT));
        } finally {
            other.stop();
        }
    }
}

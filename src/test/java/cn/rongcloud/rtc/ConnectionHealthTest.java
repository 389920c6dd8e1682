/*
 * Drives the RTC SDK under Robolectric against the local media server and IM service that
 * RTCTestBase sets up, and checks how a session stays healthy: periodic status reports, ICE
 * restarts after network or ICE changes, the IM ping timer, token refresh, falling back to a
 * cached server address, and the profile stored on join. Most tests join room1 through
 * joinWithRemote, subscribe with subscribeAll, and count EXCHANGE requests on the server to see
 * how many offers the SDK sent. Time moves through ShadowSystemClock. settle, pollStats and
 * drainReportThread then wait on the engine factory, the report handler thread and the main looper
 * in that order. Private SDK fields are reached by reflection to simulate ICE loss and to post
 * onto the report thread.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.engine.report.StatusBean;
import cn.rongcloud.rtc.engine.report.StatusReport;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import io.rong.imlib.IMService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Issue jobs: status reports, reconnects on network change and ICE loss, the IM keep-alive ping,
 * RTC token refresh, the cached media server address and the profile fetch on join.
 */
public class ConnectionHealthTest extends RTCTestBase {

    @After
    public void leaveImRoom() {
        // stops the SDK's ping timer so it does not run into later tests
        CenterManager.getInstance().getIMSignalWrapper().sendLeaveRoomMessage("room1", null);
    }

    @Test
    public void statusReportsComeEverySecondOnMainThreadUntilUnregistered() throws Exception {
        final RongRTCRoom room = joinWithRemote();
        // At 16 kHz mono 16-bit, 20 ms is 320 samples of 2 bytes, which is why the frame below is
        // 640 bytes.
        CenterManager.getInstance().createAudioSender(16000, 1);
        final List<StatusReport> stats = new ArrayList<>();
        final List<String> inputLevels = new ArrayList<>();
        final List<HashMap<String, String>> receivedLevels = new ArrayList<>();
        // Counts callbacks that ran off the main looper; the test requires zero.
        final AtomicInteger offMain = new AtomicInteger();
        RongRTCStatusReportListener listener = new RongRTCStatusReportListener() {
            @Override
            public void onConnectionStats(StatusReport report) {
                check(offMain);
                stats.add(report);
            }

            @Override
            public void onAudioReceivedLevel(HashMap<String, String> levels) {
                check(offMain);
                receivedLevels.add(new HashMap<>(levels));
            }

            @Override
            public void onAudioInputLevel(String level) {
                check(offMain);
                inputLevels.add(level);
            }
        };
        room.registerStatusReportListener(listener);
        try {
            Outcome<Void> published = new Outcome<>();
            room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
            assertNull(result(published));
            subscribeAll(room.getRemoteUser("user2"));
            // the app's microphone: 20 ms of 16-bit PCM whose peak is 12345, level table index 12
            final byte[] pcm = new byte[640];
            // Samples are little-endian, so the low byte comes first: 12345 is 0x3039, giving 0x39
            // then 0x30. Every other sample stays zero.
            pcm[0] = (byte) (12345 & 0xff);
            pcm[1] = (byte) (12345 >> 8);
            await(() -> {
                CenterManager.getInstance().getAudioSender().send(pcm, pcm.length);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                settle();
                return stats.size() >= 2 && "6".equals(last(inputLevels));
            });
            // one poll per second of the clock, none in between
            final int polls = stats.size();
            settle();
            assertEquals(polls, stats.size());
            // Ten frames give 200 ms of audio before the one-second step that must produce exactly
            // one more poll.
            for (int i = 0; i < 10; i++) {
                CenterManager.getInstance().getAudioSender().send(pcm, pcm.length);
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            settle();
            assertEquals(polls + 1, stats.size());
            assertEquals(0, offMain.get());
            // The previous poll is kept because bitRate is checked as the difference between two
            // cumulative totals.
            StatusReport prev = stats.get(stats.size() - 2);
            StatusReport report = last(stats);
            assertEquals(1, report.statusVideoRcvs.size());
            String key = report.statusVideoRcvs.keySet().iterator().next();
            StatusBean video = report.statusVideoRcvs.get(key);
            assertEquals(640, video.frameWidth);
            assertEquals(480, video.frameHeight);
            // For example, a totalBitRate of 900 after 600 in the previous report must give a
            // bitRate of 300.
            assertEquals(video.totalBitRate - prev.statusVideoRcvs.get(key).totalBitRate, video.bitRate);
            assertTrue(video.bitRate > 0);
            assertEquals(0, video.packetLostRate);
            // The audio receive map uses the same key as the video map, so the total received is
            // the sum of this one stream's video and audio bitrates.
            long rcv = video.bitRate + report.statusAudioRcvs.get(key).bitRate;
            assertEquals(rcv, report.bitRateRcv);
            assertTrue(report.statusAudioSend.bitRate > 0);
            assertEquals(0, report.statusAudioSend.packetLostRate);
            // The send total is the audio send bitrate plus the bitrate of every video send.
            long send = report.statusAudioSend.bitRate;
            for (StatusBean bean : report.statusVideoSends.values()) {
                send += bean.bitRate;
            }
            assertEquals(send, report.bitRateSend);
            assertEquals("0", last(receivedLevels).get(key));
        } finally {
            // This is in finally so that a failed assertion cannot leave the listener polling into
            // later tests.
            room.unRegisterStatusReportListener(listener);
        }
        // After unregistering, three more seconds of clock must bring no callback of any of the
        // three kinds.
        int heard = stats.size() + inputLevels.size() + receivedLevels.size();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        settle();
        assertEquals(heard, stats.size() + inputLevels.size() + receivedLevels.size());
    }

    @Test
    public void statusReportsStartAgainForAListenerRegisteredAgainAndANewStream() throws Exception {
        RongRTCRoom room = joinWithRemote();
        RongRTCRemoteUser user2 = room.getRemoteUser("user2");
        final List<StatusReport> stats = new ArrayList<>();
        RongRTCStatusReportListener listener = new RongRTCStatusReportListener() {
            @Override
            public void onConnectionStats(StatusReport report) {
                stats.add(report);
            }

            @Override
            public void onAudioReceivedLevel(HashMap<String, String> levels) {
            }

            @Override
            public void onAudioInputLevel(String level) {
            }
        };
        room.registerStatusReportListener(listener);
        try {
            subscribeAll(user2);
            pollStats();
            assertFalse(stats.isEmpty());
            room.unRegisterStatusReportListener(listener);
            pollStats(); // finds no listener and stops polling
            // This is the count after polling stopped; later reports must push it higher.
            int heard = stats.size();

            room.registerStatusReportListener(listener);
            // Unsubscribing and then subscribing again gives a new stream for the restarted
            // polling to report on.
            Outcome<Void> unsubscribed = new Outcome<>();
            user2.unSubscribeAVStream(user2.getRemoteAVStreams(), unsubscribed.uiCallBack());
            assertNull(result(unsubscribed));
            subscribeAll(user2);
            pollStats();
            assertTrue(stats.size() > heard);
        } finally {
            room.unRegisterStatusReportListener(listener);
        }
    }

    @Test
    public void networkTypeChangeInRoomRestartsIceOtherBroadcastsDoNothing() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcastConnectivity(); // not in a room yet: only the type is noted
        RongRTCRoom room = joinWithRemote();
        // Counts EXCHANGE requests after the subscription, so that any later offer can be
        // attributed to a restart.
        int exchanges = subscribeAll(room.getRemoteUser("user2"));
        // The ICE username fragment of the last offer; a changed value means ICE was restarted.
        String ufrag = offerUfrag();

        // A broadcast with the same type and one with no network must send no offer; only the
        // switch to Wi-Fi does.
        broadcastConnectivity(); // same type
        setNetwork(-1);
        broadcastConnectivity(); // no network
        setNetwork(ConnectivityManager.TYPE_WIFI);
        broadcastConnectivity();

        // Waits for the single restart offer, which brings the count to exchanges + 1.
        assertTrue(server.awaitRequestCount(MediaServer.EXCHANGE, exchanges + 1, 10000));
        assertNotEquals(ufrag, offerUfrag());
        // The restart accounts for +1 and this subscription for +1. Reaching exactly exchanges + 2
        // shows that neither the same-type broadcast nor the no-network broadcast sent an offer.
        assertEquals(exchanges + 2, subscribeAll(room.getRemoteUser("user2")));
    }

    @Test
    public void iceDisconnectRestartsIceAndRetriesFailuresOnlyWhileNetworkIsUp() throws Exception {
        RongRTCRoom room = joinWithRemote();
        RongRTCRemoteUser user2 = room.getRemoteUser("user2");
        int exchanges = subscribeAll(user2);
        String ufrag = offerUfrag();

        // The restart offer is answered with NotFound, so it fails.
        server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeNotFound.getValue());
        connection().simulateIceDisconnected();
        // The failed restart plus its retry make exchanges + 2.
        assertTrue(server.awaitRequestCount(MediaServer.EXCHANGE, exchanges + 2, 10000));
        assertNotEquals(ufrag, offerUfrag());
        exchanges = subscribeAll(user2);
        // This compares with the count subscribeAll just returned, so no further retry offer
        // arrived after the retry succeeded.
        assertEquals(exchanges, server.requestCount(MediaServer.EXCHANGE));

        // without a network the failed reconnect is not tried again
        setNetwork(-1);
        server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeNotFound.getValue());
        connection().simulateIceDisconnected();
        // With no network only the failed offer goes out. The subscription then adds one, giving
        // exchanges + 2 with no retry in between.
        assertTrue(server.awaitRequestCount(MediaServer.EXCHANGE, exchanges + 1, 10000));
        assertEquals(exchanges + 2, subscribeAll(user2));
    }

    @Test
    public void fourFailedPingsInARowLeaveTheRoomOnceAndQuitStopsPinging() throws Exception {
        final AtomicInteger leaves = new AtomicInteger();
        RongRTCEventsListener listener = leaveCounter(leaves);
        CenterManager.getInstance().registerEventsListener(listener);
        try {
            // leaving the room stops the ping timer's thread
            List<Thread> before = timerThreads();
            join("room1");
            List<Thread> pinging = timerThreads();
            pinging.removeAll(before);
            assertEquals(1, pinging.size());
            assertNull(quit("room1"));
            // Quitting must end that thread within five seconds.
            pinging.get(0).join(5000);
            assertFalse(pinging.get(0).isAlive());

            // pings at 10, 20, 30 ... s: fail, succeed, then fail four times
            long start = System.nanoTime();
            join("room1");
            IMService.removeRemoteMember("room1", USER);
            sleepUntil(start, 15);
            IMService.putRemoteMember("room1", USER, null);
            sleepUntil(start, 25);
            IMService.removeRemoteMember("room1", USER);
            sleepUntil(start, 55);
            // Runs main-thread work so that an onLeaveRoom event, if one were due, would already
            // have reached the listener.
            idle();
            assertEquals(0, leaves.get()); // the success at 20 s reset the count
            assertTrue(CenterManager.getInstance().isInRoom());
            sleepUntil(start, 62);
            idle();
            assertEquals(1, leaves.get());
            assertFalse(CenterManager.getInstance().isInRoom());
            // After the forced leave the SDK holds no room.
            assertNull(CenterManager.getInstance().getRongRTCRoom());
        } finally {
            CenterManager.getInstance().unRegisterEventListener(listener);
        }
    }

    @Test
    public void tokenInvalidFetchesNewTokenAndSendsOfferAgain() throws Exception {
        RongRTCRoom room = join("room1");
        Outcome<Void> published = new Outcome<>();
        room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
        assertNull(result(published));
        // The Token header of the publish offer is the baseline that each refreshed token must
        // differ from.
        String token = server.lastHeader(MediaServer.EXCHANGE, "Token");
        // the second token-invalid follows a success, so it is refreshed as well
        for (int round = 0; round < 2; round++) {
            int exchanges = server.requestCount(MediaServer.EXCHANGE);
            // Only the first unpublish offer gets the forced code; the resend carrying the new
            // token succeeds.
            server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeTokenInvalid.getValue());
            Outcome<Void> unpublished = new Outcome<>();
            room.getLocalUser().unPublishDefaultAVStream(unpublished.uiCallBack());
            assertNull(result(unpublished));
            assertEquals(exchanges + 2, server.requestCount(MediaServer.EXCHANGE));
            String fresh = server.lastHeader(MediaServer.EXCHANGE, "Token");
            assertNotEquals(token, fresh);
            // The new token is carried both in the Token header and in the body's token field.
            assertEquals(fresh, new JSONObject(server.lastBody(MediaServer.EXCHANGE)).getString("token"));
            token = fresh;
        }
    }

    @Test
    public void tokenInvalidTwiceInARowOrNoNewTokenFails() throws Exception {
        RongRTCRoom room = join("room1");
        int exchanges = server.requestCount(MediaServer.EXCHANGE);
        server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeTokenInvalid.getValue());
        server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeTokenInvalid.getValue());
        Outcome<Void> published = new Outcome<>();
        room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
        assertEquals(RTCErrorCode.RongRTCCodeTokenInvalid, result(published));
        assertEquals(exchanges + 2, server.requestCount(MediaServer.EXCHANGE));

        // the IM service gives no token to a user who is no longer in the room
        IMService.removeRemoteMember("room1", USER);
        // One forced code with no token available ends in RongRTCTokenError after a single
        // exchange, bringing the total to exchanges + 3.
        server.forceNextResultCode(MediaServer.EXCHANGE, RTCErrorCode.RongRTCCodeTokenInvalid.getValue());
        Outcome<Void> again = new Outcome<>();
        room.getLocalUser().publishDefaultAVStream(again.uiCallBack());
        assertEquals(RTCErrorCode.RongRTCTokenError, result(again));
        assertEquals(exchanges + 3, server.requestCount(MediaServer.EXCHANGE));
    }

    @Test
    public void unlistedOrMissingResultCodeEndsAsFailure() throws Exception {
        RongRTCRoom room = join("room1");
        // The test expects this code to be reported to the app as UNKNOWN_ERROR.
        server.forceNextResultCode(MediaServer.EXCHANGE, 40010);
        Outcome<Void> published = new Outcome<>();
        room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
        assertEquals(RTCErrorCode.UNKNOWN_ERROR, result(published));

        server.forceNextHttpStatus(MediaServer.RESOLUTION, 200); // 200 with an empty body
        // The resolution request has no app callback, so its failure is only visible in the log;
        // the await below scans the SDK's log tag for it.
        RongMediaSignalClient.getInstance().onResloutionChanged("room1");
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTCLog-RongMediaSignalClient")) {
                if (item.msg.contains("onResloutionChanged() failed errorCode: UNKNOWN_ERROR")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void answerArrivingAfterQuitFailsThePendingPublish() throws Exception {
        RongRTCRoom room = join("room1");
        Outcome<Void> published = new Outcome<>();
        synchronized (server) { // the media server answers nothing while this is held
            room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
            // The server thread named "MediaServer" shows BLOCKED once it has received the offer
            // and is waiting for the monitor this test holds.
            await(() -> {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("MediaServer") && t.getState() == Thread.State.BLOCKED) {
                        return true; // the offer waits for its answer
                    }
                }
                return false;
            });
            // The quit runs while the answer is held back. Leaving the synchronized block then
            // lets the answer through, too late for the publish.
            RongRTCEngine.getInstance().quitRoom("room1", null);
            idle();
        }
        assertEquals(RTCErrorCode.RongRTCCodeSessionDegotiateSetRemoteError, result(published));
    }

    @Test
    public void unresolvableHostSendsOfferAndQuitOnceToCachedAddress() throws Exception {
        // Robolectric's clock starts near zero; on a device it is far past the two-hour mark
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        subscribeAll(joinWithRemote().getRemoteUser("user2"));
        // A successful exchange stores the server URL under lastSuccessIp in the
        // RongRTCMediaPreference preferences.
        assertEquals(server.getUrl(), app.getSharedPreferences("RongRTCMediaPreference", Context.MODE_PRIVATE)
                .getString("lastSuccessIp", null));
        quit("room1");

        pointAtUnresolvableHost();
        int exchanges = server.requestCount(MediaServer.EXCHANGE);
        int exits = server.requestCount(MediaServer.EXIT);
        subscribeAll(joinWithRemote().getRemoteUser("user2"));
        // Exactly one offer still reached the server, so it went to the cached address and was not
        // retried.
        assertEquals(exchanges + 1, server.requestCount(MediaServer.EXCHANGE));
        assertNull(quit("room1"));
        assertEquals(exits + 1, server.requestCount(MediaServer.EXIT));
    }

    @Test
    public void unresolvableHostWithoutCachedAddressFails() throws Exception {
        pointAtUnresolvableHost();
        int exchanges = server.requestCount(MediaServer.EXCHANGE);
        RongRTCRoom room = join("room1");
        Outcome<Void> published = new Outcome<>();
        room.getLocalUser().publishDefaultAVStream(published.uiCallBack());
        assertEquals(RTCErrorCode.RongRTCCodeSignalRequestError, result(published));
        assertEquals(RTCErrorCode.RongRTCCodeHttpError, quit("room1"));
        assertEquals(exchanges, server.requestCount(MediaServer.EXCHANGE));
    }

    @Test
    public void joinStoresFetchedProfileOnlyWhileNoneIsStored() throws Exception {
        String key = RongRTCSessionManager.RONG_RTC_CONFIG_PROFILE;
        IMService.setRTCConfig("{}");
        join("room1");
        assertEquals("", RongRTCSessionManager.getInstance().getString(key));
        rejoinWithConfig("{\"h264Profile\":\"high\"}");
        assertEquals("high", RongRTCSessionManager.getInstance().getString(key));
        rejoinWithConfig("{\"h264Profile\":\"main\"}");
        assertEquals("high", RongRTCSessionManager.getInstance().getString(key));
    }

    // ---- helpers ----

    private RongRTCRoom joinWithRemote() throws Exception {
        String uris = server.publishRemote("room1", "user2", "RongCloudRTC", true, true, false);
        IMService.putRemoteMember("room1", "user2", Collections.singletonMap("uris", uris));
        return join("room1");
    }

    /** Subscribes all of the user's streams (one exchange); returns the exchanges answered so far. */
    private static int subscribeAll(RongRTCRemoteUser user) throws Exception {
        Outcome<Void> subscribed = new Outcome<>();
        user.subscribeAvStream(user.getRemoteAVStreams(), subscribed.uiCallBack());
        assertNull(result(subscribed));
        // Waits for the engine factory to finish its work so that the returned exchange count
        // includes this subscription's offer.
        RongRTCLocalSourceManager.getInstance().getFactory().awaitIdle(2000);
        return server.requestCount(MediaServer.EXCHANGE);
    }

    /**
     * Waits for the callback and returns its error, which is null on success.
     */
    private static RTCErrorCode result(Outcome<Void> outcome) throws Exception {
        await(outcome);
        return outcome.error;
    }

    private static RTCErrorCode quit(String roomId) throws Exception {
        Outcome<Void> quit = new Outcome<>();
        // With a null error the quit succeeded.
        RongRTCEngine.getInstance().quitRoom(roomId, quit.uiCallBack());
        return result(quit);
    }

    private void rejoinWithConfig(String json) throws Exception {
        // The room is released and the main looper idled before the config changes, because the
        // next join fetches the config.
        CenterManager.getInstance().releaseAll();
        idle();
        IMService.setRTCConfig(json);
        join("room1");
    }

    private static void pointAtUnresolvableHost() {
        // The signal client is released so that the next request builds on the new URL. Replacing
        // only the host keeps the port and path of the local server.
        RongMediaSignalClient.getInstance().release();
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl().replace("127.0.0.1", "media.invalid"));
    }

    /** The connection's transport, as the engine holds it for the SDK. */
    private static RongRTCConnection connection() throws Exception {
        // Two reflective reads: the pub/sub client's connection client, then its transport.
        return (RongRTCConnection) field(field(RongRTCPubSubClient.getInstance(), "rongRTCConnectionClient"),
                "mRongRTCConnection");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String offerUfrag() throws Exception {
        // Reads the SDP text from the sdp.sdp field of the last EXCHANGE body, then takes the
        // first a=ice-ufrag value; the test fails if there is none.
        String sdp = new JSONObject(server.lastBody(MediaServer.EXCHANGE)).getJSONObject("sdp").getString("sdp");
        Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(sdp);
        assertTrue(m.find());
        return m.group(1);
    }

    /** type -1: no active network. */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. Otherwise the network is CONNECTED
        // with the given type and subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void broadcastConnectivity() {
        // The receiver runs on the main looper, so idling delivers the broadcast before returning.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Collects the live threads named "Timer-", which are the default names of java.util.Timer
     * threads.
     */
    private static List<Thread> timerThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && t.isAlive()) {
                threads.add(t);
            }
        }
        return threads;
    }

    private static void sleepUntil(long startNanos, int seconds) throws InterruptedException {
        // Target time minus now, in milliseconds. For example, if 3 s have passed since start and
        // seconds is 15, this sleeps 12000 ms; a target already past returns at once.
        long left = startNanos / 1000000 + seconds * 1000L - System.nanoTime() / 1000000;
        if (left > 0) {
            Thread.sleep(left);
        }
    }

    /** The clock reaches the next stats poll; it runs to the listener: report thread, engine, main. */
    private static void pollStats() throws Exception {
        // After the clock step the poll runs on the report thread, is computed by the engine, and
        // comes back to the report thread. The report thread is drained twice around the engine
        // wait so that both passes have run before the main looper delivers to the listener.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        drainReportThread();
        RongRTCLocalSourceManager.getInstance().getFactory().awaitIdle(2000);
        drainReportThread();
        idle();
    }

    private static void drainReportThread() throws Exception {
        // The handler runs messages in order, so the latch counting down means everything posted
        // before it has run; the test fails after five seconds.
        CountDownLatch ran = new CountDownLatch(1);
        ((Handler) field(field(RongRTCPubSubClient.getInstance(), "rongRTCConnectionClient"), "reportHandler"))
                .post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /** Lets a due stats poll reach the listener: engine, report thread, main thread. */
    private static void settle() throws InterruptedException {
        // Fixed sleeps stand in for draining the report thread before and after the engine wait.
        Thread.sleep(300);
        RongRTCLocalSourceManager.getInstance().getFactory().awaitIdle(1000);
        Thread.sleep(50);
        idle();
    }

    private static void check(AtomicInteger offMain) {
        // Main looper callbacks are counted as fine; any other thread adds one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            offMain.incrementAndGet();
        }
    }

    private static <T> T last(List<T> list) {
        // Returns null on an empty list, so the loop condition above can call it before any input
        // level has arrived.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** An app's events listener that only counts onLeaveRoom. */
    private static RongRTCEventsListener leaveCounter(final AtomicInteger leaves) {
        // Every listener method is a no-op returning null except onLeaveRoom, which counts. Object
        // methods such as equals and hashCode are passed to the counter, so registering and
        // unregistering the listener find the same object.
        return (RongRTCEventsListener) Proxy.newProxyInstance(RongRTCEventsListener.class.getClassLoader(),
                new Class<?>[]{RongRTCEventsListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLeaveRoom")) {
                        leaves.incrementAndGet();
                    }
                    return method.getDeclaringClass() == Object.class ? method.invoke(leaves, args) : null;
                });
    }
}

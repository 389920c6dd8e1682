package cn.rongcloud.rtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMService;
import io.rong.imlib.RongIMClient;

import java.util.concurrent.Callable;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the IM host and the app: a fresh IM service with the RTC module loaded and the user
 * signed in, camera and microphone granted, the SDK pointed at a media server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RTCTestBase {
    protected static final String USER = "user1";
    protected static MediaServer server;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = MediaServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        IMService.reset();
        RongIMClient.init(app, "appKey");
        RongMediaSignalClient.getInstance().release();
        RongRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
        RongIMClient.connect(USER, null);
    }

    @After
    public void tearDownHost() throws Exception {
        CenterManager.getInstance().releaseAll();
        idle();
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("condition not met in time", condition.call());
    }

    protected static <T> T await(final Outcome<T> outcome) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.done;
            }
        });
        return outcome.value;
    }

    /** Joins the room and waits for the room the callback hands over. */
    protected RongRTCRoom join(String roomId) throws Exception {
        Outcome<RongRTCRoom> joined = new Outcome<>();
        RongRTCEngine.getInstance().joinRoom(roomId, joined.joinCallBack());
        RongRTCRoom room = await(joined);
        assertTrue("join failed: " + joined.error, joined.error == null);
        return room;
    }

    /** What a callback heard: a value on success, or an error code. */
    protected static class Outcome<T> {
        public volatile boolean done;
        public volatile T value;
        public volatile RTCErrorCode error;

        public void succeed(T v) {
            value = v;
            done = true;
        }

        public void fail(RTCErrorCode code) {
            error = code;
            done = true;
        }

        public JoinRoomUICallBack joinCallBack() {
            return new JoinRoomUICallBack() {
                @Override
                public void onUiSuccess(RongRTCRoom room) {
                    succeed((T) room);
                }

                @Override
                public void onUiFailed(RTCErrorCode errorCode) {
                    fail(errorCode);
                }
            };
        }

        public RongRTCResultUICallBack uiCallBack() {
            return new RongRTCResultUICallBack() {
                @Override
                public void onUiSuccess() {
                    succeed(null);
                }

                @Override
                public void onUiFailed(RTCErrorCode errorCode) {
                    fail(errorCode);
                }
            };
        }
    }
}

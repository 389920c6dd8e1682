/*
 * Central singleton that runs the audio/video room lifecycle on top of the IM connection. init
 * wires up the native library, capture, media signalling and a default config. joinRoom checks the
 * IM state and sends a join message, and quitRoom or onExceptionalQuit tear everything down
 * through releaseAll. Incoming RTC messages and server member lists are re-posted to the
 * main-thread handler, where they update the shared room, its remote users and their streams, and
 * are reported to the one registered events listener. Messages that arrive before a join completes
 * are queued and replayed once the room is set. init must run before joinRoom, and
 * onIMConnectChanged must have reported CONNECTED.
 */
package cn.rongcloud.rtc;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.BuildInfo;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.connection.RongRTCVideoSender;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.media.QuitCallback;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.proxy.RongIMSignalWrapper;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCSystemUtils;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterManager {
    static String TAG = CenterManager.class.getSimpleName();
    private Context context;
    private String appKey;
    private String token;
    private String userId;
    /**
     * Current room. It is non-null from a successful join until the posted releaseAll task runs,
     * and joinRoom uses it to reject a second join.
     */
    RongRTCRoom rongRTCRoom;
    /**
     * Set true only in the join success callback and reset by releaseAll, so it lags behind
     * quitRoom until the posted release actually runs.
     */
    boolean isInRoom;
    private RongRTCConfig rtcConfig;
    private RongRTCAudioSender rongRTCAudioSender;
    private RongRTCVideoSender rongRTCVideoSender;
    private RongRTCVideoFrameListener rongRTCVideoFrameListener;
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    String roomId;
    RongRTCLocalUser localUser;
    /**
     * Last status pushed through onIMConnectChanged. It is null until the first report, and
     * joinRoom refuses to start unless it equals CONNECTED.
     */
    private RongIMClient.ConnectionStatusListener.ConnectionStatus IMStatus;
    /**
     * Single listener slot. Every notification in this class null-checks it, so events raised
     * while it is unset are simply not delivered.
     */
    RongRTCEventsListener mEventsListener;
    public boolean tinyStreamEnable = true;

    public static final String RONG_TAG = "RongCloudRTC";

    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        this.IMStatus = connectionStatus;
    }

    /**
     * Message handling is moved to the main thread so mPendingMsg and the room state are only
     * touched from there.
     */
    public void onReceivedMessage(final Message message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRTCMessage(message);
            }
        });
    }

    /**
     * Stores the token and user id. joinRoom later overwrites userId with the IM wrapper's current
     * user, so the value set here only lasts until a join.
     */
    public void onLogin(String userId, String token) {
        cacheToken(token);
        setUserId(userId);
    }

    static {
        // The native library is loaded during class initialisation. An Exception while loading is
        // logged and rethrown as a RuntimeException, which fails class initialisation, so the
        // singleton cannot be obtained afterwards.
        try {
            System.loadLibrary("_RongRTC_so");
            FinLog.d(TAG, "'lib_RongRTC_so.so' loaded!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
            throw new RuntimeException("load 'lib_RongRTC_so.so' failed!!");
        }
    }

    private CenterManager() { }

    /**
     * Holder idiom: the instance is created the first time getInstance or init touches this class.
     * JVM class initialisation runs once, so concurrent first calls still get one instance.
     */
    private static class SingletonHolder {
        static CenterManager sInstance = new CenterManager();
    }

    /**
     * Only onJoined does anything. It hands the server's member list for the room to diffUsers on
     * the main thread. The listener is registered with IMLibRTCClient after a successful join and
     * cleared in releaseAll.
     */
    IMLibRTCClient.RTCRoomActionListener roomActionListener = new IMLibRTCClient.RTCRoomActionListener() {
        @Override
        public void onJoining(String roomId) {

        }

        @Override
        public void onJoined(final String roomId, final List<RTCUser> userList) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    diffUsers(roomId, userList);
                }
            });
        }

        @Override
        public void onExited(String roomId) {

        }

        @Override
        public void onError(String roomId, RongIMClient.ErrorCode errorCode) {

        }
    };

    /**
     * Main-looper handler. Room state, the pending-message queue and listener callbacks are all
     * reached through posts to it, which keeps them on one thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());


    /**
     * Sends the join and leave signalling messages and supplies the current IM user id used by
     * joinRoom.
     */
    private RongIMSignalWrapper IMSignalWrapper = new RongIMSignalWrapper();

    public RongIMSignalWrapper getIMSignalWrapper() {
        return IMSignalWrapper;
    }

    /**
     * The steps run in a fixed order. initRTC stores the context the receiver registration needs.
     * The session manager is initialised before joinRoom reads the stored profile. A fresh default
     * config is built here, so any setRTCConfig made before init is overwritten, and custom
     * settings must be applied after it.
     */
    public static void init(Context context, String appKey) {

        RongRTCSystemUtils.closeAndroidPDialog();
        SingletonHolder.sInstance.initRTC(context, appKey);
        RongRTCSessionManager.getInstance();
        RongRTCSessionManager.init(context);
        ModuleManager.addMessageRouter(new RongRTCMessageRouter());
        RongRTCCapture.getInstance().init(context);
        RongRTCConfig rongRTCConfig = new RongRTCConfig.Builder().build();
        SingletonHolder.sInstance.setRTCConfig(rongRTCConfig);
        MediaServerRTCManager.getInstance().init();
        RongMediaSignalClient.getInstance().init(context);
    }

    /**
     * The context and app key are stored before registering the receiver because registerReceiver
     * is called on this context.
     */
    private void initRTC(Context mContext, String mAppKey) {
        context = mContext;
        appKey = mAppKey;
        //注册网络监听
        registerNetWorkReceiver();
    }

    /**
     * Listens for connectivity changes, the custom "action_reconnect" broadcast and the
     * user-present broadcast. A registration failure is only logged, and init carries on without
     * the receiver.
     */
    private void registerNetWorkReceiver() {
        try {
            networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
            IntentFilter itFilter = new IntentFilter();
            itFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            itFilter.addAction("action_reconnect");
            itFilter.addAction("android.intent.action.USER_PRESENT");
            this.context.registerReceiver(networkConnectChangedReceiver, itFilter);
        } catch (Exception e) {
            RLog.e(TAG, "registerNetWorkReceiver failed: " + e.getMessage());
        }
    }

    private void cacheToken(String mToken) {
        this.token = mToken;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    public static CenterManager getInstance() {
        return SingletonHolder.sInstance;
    }

    public RongRTCRoom getRongRTCRoom() {
        return rongRTCRoom;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public RongRTCConfig getRTCConfig() {
        return rtcConfig;
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    public void setRTCConfig(RongRTCConfig config) {
        rtcConfig = config;
    }

    /**
     * Checks run in order: IM connected, optional profile fetch, no current room, non-empty IM
     * user id, then the permission check. Each failure reports the error code and calls onFailed
     * without doing any media set-up.
     */
    public void joinRoom(final String roomId, final JoinRoomUICallBack callBack) {
        FinLog.i(TAG, "joinRoom IMConnectionStatus: " + IMStatus);

        ReportUtil.appReport("joinRoom", "-T", "roomid", roomId);

        if (IMStatus != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            ReportUtil.appReportE("joinRoom", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeSignalServerNotConnect);
            callBack.onFailed(RTCErrorCode.RongRTCCodeSignalServerNotConnect);
            return;
        }

        // The profile fetch is fire-and-forget. The join does not wait for it, and it is started
        // even if a later check rejects this join.
        String profile = RongRTCSessionManager.getInstance().getString("RongRTC_config_profile");

        if (TextUtils.isEmpty(profile)){
            doGetConfig();
        }

        // A non-null room means an earlier join succeeded and has not been released yet, so this
        // call fails with the repeated-room code.
        if (rongRTCRoom != null) {
            callBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            ReportUtil.appReportE("joinRoom", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            return;
        }

        // The user id is refreshed from the IM layer here, replacing whatever onLogin stored. An
        // empty result means there is no logged-in IM user.
        userId = IMSignalWrapper.getCurrentUserId();
        if (TextUtils.isEmpty(userId)) {
            callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            ReportUtil.appReportE("joinRoom", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeIMError);
            return;
        }

        FinLog.e(TAG, "start joinRoom userId " + userId);

        // When the permission check fails, the join stops before the local source manager, local
        // user or pub/sub client are touched, so there is nothing to release.
        if (!BuildInfo.checkSelfPermission()) {
            FinLog.e(TAG, "permission deny ！");
            callBack.onFailed(RTCErrorCode.RongRTCCodeJoinPermissionDeny);
            ReportUtil.appReportE("joinRoom", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeJoinPermissionDeny);
            return;
        }

        // All local state is prepared before the join message is sent. This covers the local
        // sources with the current config, the local user, and the pub/sub client's user id,
        // tiny-stream flag, room id and local user. The tiny-stream flag is read from rtcConfig,
        // not from the public tinyStreamEnable field.
        this.roomId = roomId;
        RongRTCLocalSourceManager.getInstance().init(context, rtcConfig);
        localUser = new RongRTCLocalUser(roomId, userId, null);
        RongRTCPubSubClient.getInstance().init(userId);
        RongRTCPubSubClient.getInstance().setSupportTinyStream(rtcConfig.isEnableTinyStream());
        RongRTCPubSubClient.getInstance().setRoomId(roomId);
        RongRTCPubSubClient.getInstance().setLocalUser(localUser);
        IMSignalWrapper.sendJoinRoomMessage(roomId, new JoinRoomCallBack() {
            @Override
            public void onSuccess(final RongRTCRoom room) {
                // On success the room is stored, queued messages are replayed, isInRoom is set and
                // the room action listener is registered. Only then does the caller hear about
                // success, so by the time the caller's onSuccess runs the room already contains
                // users announced by earlier publishes.
                ReportUtil.appReport("joinRoom", "-R", "roomid", roomId);
                // rongRTCRoom must be assigned before handlePendingMsg runs, because the replay
                // compares each queued message against rongRTCRoom.getRoomId().
                rongRTCRoom = room;
                handlePendingMsg();
                isInRoom = true;
                IMLibRTCClient.setRtcRoomActionListener(roomActionListener);
                callBack.onSuccess(rongRTCRoom);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // The caller is told first. releaseAll then undoes the set-up done above (local
                // user, pub/sub client, local sources) on a later main-thread turn.
                ReportUtil.appReportE("joinRoom", "-E", "roomid|error", roomId, errorCode);
                FinLog.i(TAG, "joinRoom Failed errorCode: " + errorCode);
                callBack.onFailed(errorCode);
                //IM 加房间失败 退出room音视频
                releaseAll();
            }
        });
    }

    //处理缓存消息
    LinkedList<Message> mPendingMsg = new LinkedList<>();

    /**
     * Drains the queue in arrival order. The queue is filled only by handleRTCMessage. Messages
     * whose target is not the joined room are removed and discarded, not re-queued. Example: queue
     * [publish for A, publish for B] with room A joined; the first is replayed, the second
     * dropped, and the queue ends empty.
     */
    final void handlePendingMsg() {
        if (!mPendingMsg.isEmpty()) {
            while (!mPendingMsg.isEmpty()) {
                Message msg = mPendingMsg.removeFirst();
                if (TextUtils.equals(msg.getTargetId(), rongRTCRoom.getRoomId())) {
                    onHandlePendingMsg(msg.getSenderUserId(), msg.getContent());
                }
            }
        }
    }

    /**
     * Only PublishResourceMessage is replayed. Queued user-state, modify, unpublish or other
     * messages are removed by handlePendingMsg without ever reaching the listener. The branches
     * mirror the publish handling in handleRTCMessage.
     */
    private void onHandlePendingMsg(final String senderId,MessageContent content){
        if (content instanceof PublishResourceMessage) {
            FinLog.i(TAG, "[onHandlePendingMsg] PublishResourceMessage ");
            final RongRTCRemoteUser remoteUser = rongRTCRoom.getRemoteUser(senderId);

            final List<MediaResourceInfo> publishResource = ((PublishResourceMessage) content).getPublishResource();
            if (publishResource == null) {
                FinLog.i(TAG, "[onHandlePendingMsg] publishResourceList is null !");
                return;
            }

            if (remoteUser != null) {

                // A non-empty result means the publish re-announces streams this user already has,
                // matched by media type and tag.
                List<RongRTCAVInputStream> inputStreams = filterExceptionalStreams(remoteUser, publishResource);
                if (inputStreams != null && inputStreams.size() > 0) {

                    // All of the user's current streams are unsubscribed, not just the matched
                    // ones. Updating and notifying happen only in the success callback, so if
                    // unsubscribing fails the stored streams stay unchanged and the listener hears
                    // nothing.
                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(remoteUser.getRemoteAVStreams(), true,
                            new RongRTCResultUICallBack() {
                                @Override
                                public void onUiSuccess() {
                                    // Each incoming resource either updates a stored stream with
                                    // the same type and tag in place, or becomes a new stream.
                                    // Only new streams are reported. Example: the user has VIDEO
                                    // "cam" and publishes [VIDEO cam, AUDIO mic]; cam gets the new
                                    // id, URL and state, mic is created, and the listener receives
                                    // [mic].
                                    List<RongRTCAVInputStream> publishAvStreams = new ArrayList<>();
                                    for (MediaResourceInfo info : publishResource) {
                                        boolean isNewStream = true;
                                        for (RongRTCAVInputStream avInputStream : remoteUser.getRemoteAVStreams()) {
                                            if (avInputStream.getMediaType() == info.getType() && info.getTag().equals(avInputStream.getTag())) {
                                                isNewStream = false;
                                                avInputStream.setMediaId(info.getStreamId());
                                                avInputStream.setMediaType(info.getType());
                                                avInputStream.setMediaUrl(info.getUri());
                                                avInputStream.setTag(info.getTag());
                                                avInputStream.setResourceState(info.getResourceState());
                                            }
                                        }

                                        if (isNewStream) {
                                            MediaType type = info.getType();
                                            RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(), type, info.getUri(), info.getTag(), senderId, info.getResourceState());
                                            publishAvStreams.add(avInputStream);
                                            remoteUser.addAVStream(avInputStream);
                                        }
                                    }

                                    if (mEventsListener != null) {
                                        mEventsListener.onRemoteUserPublishResource(remoteUser, publishAvStreams);
                                    }
                                }

                                @Override
                                public void onUiFailed(RTCErrorCode errorCode) {
                                    FinLog.i(TAG, "[onHandlePendingMsg] PublishResourceMessage unsubscribeAVStream failed");
                                }
                            });
                } else {
                    // No incoming resource matched a stored stream, so every resource is added to
                    // the user as a new stream and all of them are reported.
                    List<RongRTCAVInputStream> publishAvStreams = new ArrayList<>();
                    for (MediaResourceInfo info : publishResource) {
                        MediaType type = info.getType();
                        RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(), type, info.getUri(), info.getTag(), senderId, info.getResourceState());
                        publishAvStreams.add(avInputStream);
                        remoteUser.addAVStream(avInputStream);
                    }

                    if (mEventsListener != null) {
                        mEventsListener.onRemoteUserPublishResource(remoteUser, publishAvStreams);
                    }
                }
            } else {
                // The sender is not in the room yet, so a user is created with an empty second
                // argument, added to the room, and reported with all announced streams.
                RongRTCRemoteUser newUser = new RongRTCRemoteUser(senderId, "");
                rongRTCRoom.addRemoteUser(newUser);
                List<RongRTCAVInputStream> avStreams = new ArrayList<>();
                for (MediaResourceInfo info : publishResource) {
                    MediaType type = info.getType();
                    RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(), type, info.getUri(), info.getTag(), senderId, info.getResourceState());
                    newUser.addAVStream(avInputStream);
                    avStreams.add(avInputStream);
                }
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(newUser, avStreams);
                }
            }
        }

    }

    /**
     * 当前用户主动退出房间
     */
    public void quitRoom(final String roomId, final RongRTCResultUICallBack callback) {
        // releaseAll only posts its work, so local teardown happens on a later main-thread turn,
        // not before this method returns. An empty room id completes the callback immediately,
        // with no leave message and no media-server quit.
        FinLog.i(TAG, "quitRoom roomId =  " + roomId);
        releaseAll();

        if (TextUtils.isEmpty(roomId)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        ReportUtil.appReport("leaveRoom", "-T", "roomid", roomId);

        // The leave message's outcome does not decide the callback. Both paths continue to
        // mediaQuit, so the caller's result reflects only the media-server quit.
        IMSignalWrapper.sendLeaveRoomMessage(roomId, new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                ReportUtil.appReport("leaveRoom", "-R", "roomid", roomId);
                mediaQuit(roomId, callback);
                FinLog.i(TAG, "im server quit rongRTCRoom success, roomId = " + roomId);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appReportE("leaveRoom", "-E", "roomid|error", roomId, errorCode);
                mediaQuit(roomId, callback);
                FinLog.e(TAG, "im server quit error. errCode = " + errorCode);
            }
        });
    }

    /**
     * Forwards the media-server quit result to the callback. A null callback is allowed and the
     * result is then only logged.
     */
    final void mediaQuit(final String roomId, final RongRTCResultUICallBack callback) {

        RongMediaSignalClient.getInstance().quit(roomId, new QuitCallback() {
            @Override
            public void onSuccess() {
                FinLog.i(TAG, "media server quit rongRTCRoom success, roomId = " + roomId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.i(TAG, "media server quit rongRTCRoom error, errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
    }

    private void signalQuit(String roomId, RongRTCResultUICallBack callback) {
    }

    /**
     * The posted task clears the pending queue first, so stale messages cannot be replayed into
     * the next room. The local user and room are null-checked before release, so a second run,
     * such as a join failure followed by quitRoom, skips them. The room action listener is
     * unregistered at the end.
     */
    public void releaseAll() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                FinLog.i(TAG, "releaseAll() start");
                mPendingMsg.clear();
                RongRTCUtils.customRate = false;
                isInRoom = false;
                MediaServerRTCManager.getInstance().clearTask();
                if (localUser != null) {
                    localUser.release();
                    localUser = null;
                }
                if (rongRTCRoom != null) {
                    rongRTCRoom.release();
                    rongRTCRoom = null;
                }
                RongRTCVideoViewManager.getInstance().release();
                RongRTCCapture.getInstance().stopCameraCapture();
                RongRTCPubSubClient.getInstance().release();
                RongRTCLocalSourceManager.getInstance().release();
                roomId = null;
                IMLibRTCClient.setRtcRoomActionListener(null);
                FinLog.i(TAG, "releaseAll() end");
            }
        });
    }

    /**
     * Reconciles the server's member list with the stored users. Lists for another room, or
     * arriving with no room, are ignored. Example: stored {A, B}, server [B, C]; A is reported as
     * left, B's streams go through differStream, and C is added as a new user unless C is the
     * local user.
     */
    final void diffUsers(String roomId, List<RTCUser> Users) {
        if (rongRTCRoom == null || !rongRTCRoom.getRoomId().equals(roomId)) {
            return;
        }
        Map<String, RongRTCRemoteUser> oldList = rongRTCRoom.getRemoteUsers();
        // Neither list exists, so there is nothing to reconcile.
        if (Users == null && oldList == null) {
            return;
        }
        ArrayList<RongRTCRemoteUser> leaveUsers = new ArrayList<>();
        // A null server list is taken to mean every stored user has left.
        if (Users == null && oldList != null) {
            //所有用户都离开
            leaveUsers.addAll(oldList.values());
            onUserLeft(leaveUsers);
        } else {
            //筛选出离开用户
            if (oldList != null) {
                for (RongRTCRemoteUser oldUser : oldList.values()) {
                    boolean hasLeft = true;
                    for (RTCUser newUser : Users) {
                        if (newUser.getUid().equals(oldUser.getUserId())) {
                            hasLeft = false;
                            break;
                        }
                    }
                    if (hasLeft) { // 不存在，表明已经退出
                        leaveUsers.add(oldUser);
                    }
                }
            }

            //新加入用户
            ArrayList<RongRTCRemoteUser> joinUsers = new ArrayList<>();
            // Each server entry's "uris" data, or null when the entry has no data, is parsed into
            // a remote user carrying its announced streams.
            for (RTCUser newUser : Users) {
                String uris = null;
                if (newUser.getData() != null) {
                    uris = (String) newUser.getData().get("uris");
                }
                RongRTCRemoteUser remoteUser = RongRTCRemoteUser.parseRemoteUsers(newUser.getUid(), uris);
                // Users already stored get a stream diff. Unknown users become joiners, except the
                // local user, who must never appear as a remote user.
                if (oldList != null && oldList.containsKey(remoteUser.getUserId())) {
                    //之前就存在的用户资源变化
                    RongRTCRemoteUser oldUser = oldList.get(remoteUser.getUserId());
                    differStream(oldUser, remoteUser.getRemoteAVStreams(), oldUser.getRemoteAVStreams());
                } else {
                    if (!remoteUser.getUserId().equals(getUserId())) {
                        joinUsers.add(remoteUser);
                    }
                }
            }

            // Departures are processed before arrivals, and both helpers return early when their
            // list is empty.
            onUserLeft(leaveUsers);
            onAddNewUser(joinUsers);
        }

    }

    /**
     * Each new user is added to the room and reported as publishing every stream parsed from its
     * data. A user with no streams is still reported, with an empty list.
     */
    private void onAddNewUser(ArrayList<RongRTCRemoteUser> joinUsers) {
        if (rongRTCRoom == null || isNullOrEmpty(joinUsers)) {
            return;
        }
        for (RongRTCRemoteUser user : joinUsers) {
            //新用户
            rongRTCRoom.addRemoteUser(user);
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserPublishResource(user, user.getRemoteAVStreams());
            }
        }
    }

    /**
     * The listener is told before the user is released and removed, so it can still read the
     * user's streams. The pub/sub client is told once for each departed user.
     */
    private void onUserLeft(List<RongRTCRemoteUser> leaveUsers) {
        if (rongRTCRoom == null || isNullOrEmpty(leaveUsers)) {
            return;
        }
        for (RongRTCRemoteUser user : leaveUsers) {

            if (mEventsListener != null) {
                mEventsListener.onUserLeft(user);
            }

            user.release();
            rongRTCRoom.removeRemoteUser(user.getUserId());
            RongRTCPubSubClient.getInstance().userLeft();
        }
    }

    /**
     * Compares a user's announced streams against the stored ones. An empty new list means
     * everything the user had is unpublished; a user with no stored streams gets the new ones
     * added and announced. Otherwise only streams present in both lists are examined; new streams
     * absent from oldStream are skipped here.
     */
    private void differStream(RongRTCRemoteUser user, List<RongRTCAVInputStream> newStream, List<RongRTCAVInputStream> oldStream) {
        // When the new list is empty, the stored streams are only reported as unpublished. They
        // are not removed from the user here.
        if (isNullOrEmpty(newStream)) {
            //全部取消当前用户全部流
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserUnPublishResource(user, oldStream);
            }
        } else if (isNullOrEmpty(oldStream)) {
            // The user had no stored streams, so every announced stream is added to it and
            // reported as published.
            for (RongRTCAVInputStream stream : newStream) {
                user.addAVStream(stream);
            }
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserPublishResource(user, newStream);
            }

        } else {

            boolean needResubscribed = false;

            // Streams are matched with indexOf, which relies on the stream class's equals. A state
            // change updates the stored stream and is reported by media type. NORMAL means audio
            // not muted and video enabled; any other state means muted or disabled.
            for (RongRTCAVInputStream newAvStream : newStream) {
                int index = oldStream.indexOf(newAvStream);
                if (index < 0) { //旧流里不存在就不用处理
                    continue;
                }
                RongRTCAVInputStream oldAVStream = oldStream.get(index);

                if (newAvStream.getResourceState() != oldAVStream.getResourceState()) {
                    oldAVStream.setResourceState(newAvStream.getResourceState());
                    if (mEventsListener != null) {
                        if (oldAVStream.getMediaType().equals(MediaType.AUDIO)) {
                            mEventsListener.onRemoteUserAudioStreamMute(user, oldAVStream,
                                    oldAVStream.getResourceState().equals(ResourceState.NORMAL) ? false : true);
                        } else if (oldAVStream.getMediaType().equals(MediaType.VIDEO)) {
                            mEventsListener.onRemoteUserVideoStreamEnabled(user, oldAVStream,
                                    oldAVStream.getResourceState().equals(ResourceState.NORMAL) ? true : false);
                        }
                    }
                }

                // A changed media URL is copied onto the stored stream. After the loop the whole
                // stored list is resubscribed once, with no callback, if any URL changed.
                if (!TextUtils.equals(newAvStream.getMediaUrl(), oldAVStream.getMediaUrl())) {
                    oldAVStream.setMediaUrl(newAvStream.getMediaUrl());
                    needResubscribed = true;
                }
            }

            if (needResubscribed) {
                //重新订阅

                user.subscribeAvStream(oldStream, null);
            }
        }
    }

    private boolean isNullOrEmpty(Collection coll) {
        return (coll == null || coll.isEmpty());
    }

    public RongRTCVideoView createVideoView(Context context) {
        return new RongRTCVideoView(context);
    }

    /**
     * Only width and height are compared, not fps. For example, a change from 640x480 at 15 fps to
     * 640x480 at 30 fps returns early. Otherwise capture is reconfigured, the tiny track is
     * rebuilt and the media signal client is notified using rongRTCRoom's id, so this expects a
     * joined room.
     */
    public void changeVideoSize(RongRTCConfig.RongRTCVideoProfile videoProfile) {
        if (videoProfile == null
                || (videoProfile.getVideoWidth() == rtcConfig.getVideoWidth()
                && videoProfile.getVideoHeight() == rtcConfig.getVideoHeight())) {
            FinLog.e(TAG, "videoProfile is null or is the same with previous settings");
            return;
        }

        rtcConfig.setVideoProfile(videoProfile);
        RongRTCLocalSourceManager.getInstance().changeCaptureFormat(rtcConfig.getVideoProfile().getVideoWidth(),
                rtcConfig.getVideoProfile().getVideoHeight(),
                rtcConfig.getVideoProfile().getVideoFps());

        RongRTCLocalSourceManager.getInstance().changeTinyVideoTrack();

        RongMediaSignalClient.getInstance().onResloutionChanged(rongRTCRoom.getRoomId());
    }

    public String getUserId() {
        return userId;
    }

    /**
     * One events listener at a time. Registering a different instance replaces the previous one,
     * and null throws a RuntimeException.
     */
    public void registerEventsListener(RongRTCEventsListener eventListener) {
        if (eventListener == null) {
            throw new RuntimeException("registerEventsListener can't be null !");
        }
        if (mEventsListener != eventListener) {
            mEventsListener = eventListener;
        }
    }

    /**
     * The slot is cleared only when the given instance is the one registered. Passing any other
     * listener leaves the current one in place.
     */
    public void unRegisterEventListener(RongRTCEventsListener eventListener) {
        if (eventListener == null) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        if (mEventsListener == eventListener) {
            mEventsListener = null;
        }
    }

    /**
     * Same single-slot rule as the events listener. The registered listener is what
     * onTextureFrameCaptured calls for each captured texture.
     */
    public void registerVideoFrameListener(RongRTCVideoFrameListener videoFrameListener) {
        if (videoFrameListener == null) {
            throw new RuntimeException("registerVideoFrameListener can't be null !");
        }
        if (rongRTCVideoFrameListener != videoFrameListener) {
            rongRTCVideoFrameListener = videoFrameListener;
        }
    }

    public void unRegisterVideoFrameListener(RongRTCVideoFrameListener videoFrameListener) {
        if (videoFrameListener == null) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        if (rongRTCVideoFrameListener == videoFrameListener) {
            rongRTCVideoFrameListener = null;
        }
    }

    /**
     * Returns the local source manager's result, or -1 when no manager instance is available.
     */
    public int startAudioRecording(String file) {
        if (RongRTCLocalSourceManager.getInstance() != null) {
            return RongRTCLocalSourceManager.getInstance().startAudioRecording(file);
        }
        return -1;
    }

    public int stopAudioRecording() {
        if (RongRTCLocalSourceManager.getInstance() != null) {
            return RongRTCLocalSourceManager.getInstance().stopAudioRecording();
        }
        return -1;
    }

    /**
     * The sender is built from the first call's arguments and reused afterwards. Every call still
     * overwrites the configured width and height, and fps 0 keeps the configured fps. Example:
     * (1280, 720, 0) sets the config to 1280x720 and leaves fps unchanged.
     */
    public RongRTCVideoSender createVideoSender(int width, int height, int fps) {
        if (rongRTCVideoSender == null) {
            rongRTCVideoSender = new RongRTCVideoSender(width, height, fps);
        }
        rtcConfig.setVideoWidth(width);
        rtcConfig.setVideoHeight(height);
        if (fps != 0) {
            rtcConfig.setVideoFps(fps);
        }
        return rongRTCVideoSender;
    }

    /**
     * Created once. Sample rate and channel count from later calls are ignored, and the first
     * sender is returned.
     */
    public RongRTCAudioSender createAudioSender(int sampleRateInHz, int channelCount) {
        if (rongRTCAudioSender == null) {
            rongRTCAudioSender = new RongRTCAudioSender(sampleRateInHz, channelCount);
        }
        return rongRTCAudioSender;
    }

    public RongRTCAudioSender getAudioSender() {
        return rongRTCAudioSender;
    }


    public RongRTCVideoFrameListener getVideoFrameListener() {
        return rongRTCVideoFrameListener;
    }


    public Context getContext() {
        return context;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Every RTC message is handled here on the main thread. If there is no room yet, or the
     * message targets another room, it is queued in mPendingMsg instead of being processed, so a
     * publish sent while the join is still in flight is not lost.
     */
    final void handleRTCMessage(Message message) {
        // The room is read through the singleton getter, which returns the same field this
        // instance holds.
        MessageContent content = message.getContent();
        RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        final String senderId = message.getSenderUserId();
        if (rongRTCRoom == null) {
            //缓存消息
            mPendingMsg.addLast(message);
            FinLog.e(TAG, "handleRTCMessage rongRTCRoom is Null drop msg" + message);
            return;
        }

        // A message for a different room is queued as well. The replay in handlePendingMsg later
        // discards any queued message that does not match the room finally joined.
        if (!message.getTargetId().equals(rongRTCRoom.getRoomId())) {
            //缓存消息
            mPendingMsg.addLast(message);
            FinLog.e(TAG, "handleRTCMessage targetId invalid drop msg" + message);
            return;
        }

        // Same publish handling as onHandlePendingMsg: matched type-and-tag streams trigger an
        // unsubscribe and in-place update, and unmatched resources become new streams.
        if (content instanceof PublishResourceMessage) {
            FinLog.i(TAG, "PublishResourceMessage ");
            final RongRTCRemoteUser remoteUser = rongRTCRoom.getRemoteUser(senderId);


            final List<MediaResourceInfo> publishResource = ((PublishResourceMessage) content).getPublishResource();

            if (publishResource == null) {
                FinLog.i(TAG, "publishResourceList is null !");
                return;
            }

            if (remoteUser != null) {

                List<RongRTCAVInputStream> inputStreams = filterExceptionalStreams(remoteUser, publishResource);
                if (inputStreams != null && inputStreams.size() > 0) {

                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(remoteUser.getRemoteAVStreams(), true,
                            new RongRTCResultUICallBack() {
                                @Override
                                public void onUiSuccess() {
                                    List<RongRTCAVInputStream> publishAvStreams = new ArrayList<>();
                                    for (MediaResourceInfo info : publishResource) {
                                        boolean isNewStream = true;
                                        for (RongRTCAVInputStream avInputStream : remoteUser.getRemoteAVStreams()) {
                                            if (avInputStream.getMediaType() == info.getType() && info.getTag().equals(avInputStream.getTag())) {
                                                isNewStream = false;
                                                avInputStream.setMediaId(info.getStreamId());
                                                avInputStream.setMediaType(info.getType());
                                                avInputStream.setMediaUrl(info.getUri());
                                                avInputStream.setTag(info.getTag());
                                                avInputStream.setResourceState(info.getResourceState());
                                            }
                                        }

                                        if (isNewStream) {
                                            MediaType type = info.getType();
                                            RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(), type, info.getUri(), info.getTag(), senderId, info.getResourceState());
                                            publishAvStreams.add(avInputStream);
                                            remoteUser.addAVStream(avInputStream);
                                        }
                                    }
                                    FinLog.i(TAG, "PublishResourceMessage unsubscribeAVStream onSuccess eventsListener1 = " + mEventsListener);
                                    if (mEventsListener != null) {
                                        mEventsListener.onRemoteUserPublishResource(remoteUser, publishAvStreams);
                                    }
                                }

                                @Override
                                public void onUiFailed(RTCErrorCode errorCode) {
                                    FinLog.i(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                                }
                            });
                } else {
                    List<RongRTCAVInputStream> publishAvStreams = new ArrayList<>();
                    for (MediaResourceInfo info : publishResource) {
                        MediaType type = info.getType();
                        RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(), type, info.getUri(), info.getTag(), message.getSenderUserId(), info.getResourceState());
                        publishAvStreams.add(avInputStream);
                        remoteUser.addAVStream(avInputStream);
                    }

                    if (mEventsListener != null) {
                        mEventsListener.onRemoteUserPublishResource(remoteUser, publishAvStreams);
                    }
                }
            } else {
                RongRTCRemoteUser newUser = new RongRTCRemoteUser(senderId, "");
                rongRTCRoom.addRemoteUser(newUser);
                List<RongRTCAVInputStream> avStreams = new ArrayList<>();
                for (MediaResourceInfo info : publishResource) {
                    MediaType type = info.getType();
                    RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(), type, info.getUri(), info.getTag(), message.getSenderUserId(), info.getResourceState());
                    newUser.addAVStream(avInputStream);
                    avStreams.add(avInputStream);
                }
                FinLog.i(TAG, "PublishResourceMessage  onSuccess eventsListener2 = " + mEventsListener);
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(newUser, avStreams);
                }
            }


        } else if (content instanceof RoomUserStateMessage) {
            FinLog.i(TAG, "RoomUserStateMessage ");
            // JOIN only notifies with a fresh user object and does not add it to the room; its
            // streams arrive through later publish messages or diffUsers. LEFT releases and
            // removes a stored user, or reports a placeholder with a null second argument when the
            // user is unknown. OFFLINE acts only on stored users.
            List<UserState> userStateList = ((RoomUserStateMessage) content).getUserStates();
            if (userStateList != null) {

                for (UserState state : userStateList) {
                    FinLog.d(TAG, "state :" + state.getState() + " ,userId = " + state.getUserId());
                    switch (state.getState()) {
                        case JOIN:
                            RongRTCRemoteUser remoteUser = new RongRTCRemoteUser(state.getUserId(), "");
                            if (mEventsListener != null) {
                                mEventsListener.onUserJoined(remoteUser);
                            }
                            break;

                        case LEFT:
                            RongRTCRemoteUser leftUser = rongRTCRoom.getRemoteUser(state.getUserId());
                            if (leftUser != null) {
                                if (mEventsListener != null) {
                                    mEventsListener.onUserLeft(leftUser);
                                }
                                leftUser.release();
                                rongRTCRoom.removeRemoteUser(leftUser.getUserId());
                                RongRTCPubSubClient.getInstance().userLeft();
                            } else {
                                if (mEventsListener != null) {
                                    mEventsListener.onUserLeft(new RongRTCRemoteUser(state.getUserId(), null));
                                }
                            }
                            break;
                        case OFFLINE:
                            RongRTCRemoteUser offlineUser = rongRTCRoom.getRemoteUser(state.getUserId());
                            if (offlineUser != null) {

                                if (mEventsListener != null) {
                                    mEventsListener.onUserOffline(offlineUser);
                                }
                                offlineUser.release();
                                rongRTCRoom.removeRemoteUser(offlineUser.getUserId());
                                RongRTCPubSubClient.getInstance().userLeft();
                            }
                            break;
                    }
                }
            }

        } else if (content instanceof ModifyResourceMessage) {
            // Modifications from senders not in the room are ignored. Entries with an empty URI
            // are skipped. Streams are looked up by URI, and state changes use the same NORMAL
            // mapping as differStream.
            RongRTCRemoteUser remoteUser = rongRTCRoom.getRemoteUser(senderId);
            if (remoteUser != null) {
                FinLog.i(TAG, "ModifyResourceMessage ");
                List<MediaResourceInfo> modifyResources = ((ModifyResourceMessage) content).getModifyResource();
                if (modifyResources != null) {

                    for (MediaResourceInfo info : modifyResources) {
                        if (!TextUtils.isEmpty(info.getUri())) {
                            RongRTCAVInputStream avInputStream = remoteUser.getInputStream(info.getUri());
                            if (avInputStream != null) {
                                avInputStream.setResourceState(info.getResourceState());
                                if (mEventsListener != null) {
                                    if (avInputStream.getMediaType().equals(MediaType.AUDIO)) {
                                        mEventsListener.onRemoteUserAudioStreamMute(remoteUser, avInputStream,
                                                avInputStream.getResourceState().equals(ResourceState.NORMAL) ? false : true);
                                    } else if (avInputStream.getMediaType().equals(MediaType.VIDEO)) {
                                        mEventsListener.onRemoteUserVideoStreamEnabled(remoteUser, avInputStream,
                                                avInputStream.getResourceState().equals(ResourceState.NORMAL) ? true : false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (content instanceof UnPublishResourceMessage) {
            FinLog.i(TAG, "UnPublishResourceMessage ");
            // Streams are found by URI and removed from the user before the listener is told. The
            // unsubscribe that follows only logs its result. Entries whose URI matches no stored
            // stream are ignored.
            RongRTCRemoteUser remoteUser = rongRTCRoom.getRemoteUser(senderId);
            if (remoteUser != null) {
                UnPublishResourceMessage unpublish = (UnPublishResourceMessage) content;
                List<RongRTCAVInputStream> inputStreams = new ArrayList<>();
                if (unpublish.getUnPublishResource() != null) {
                    for (MediaResourceInfo info : unpublish.getUnPublishResource()) {

                        RongRTCAVInputStream avInputStream = remoteUser.getInputStream(info.getUri());
                        if (avInputStream != null) {
                            inputStreams.add(avInputStream);
                            remoteUser.removeAVStream(avInputStream);
                        }

                    }
                }
                if (inputStreams.size() > 0) {

                    if (mEventsListener != null) {
                        mEventsListener.onRemoteUserUnPublishResource(remoteUser, inputStreams);
                    }
                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(inputStreams, true,
                            new RongRTCResultUICallBack() {
                                @Override
                                public void onUiSuccess() {
                                    FinLog.i(TAG, "unSubscribeResouce onUiSuccess()");
                                }

                                @Override
                                public void onUiFailed(RTCErrorCode errorCode) {
                                    FinLog.i(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                                }
                            });
                }
            }
        } else {
            // Any other message content is passed to the listener unchanged.
            if (mEventsListener != null) {
                mEventsListener.onReceiveMessage(message);
            }
        }
    }

    /**
     * Returns the user's stored streams whose type and tag equal those of some incoming resource.
     * A stored stream matched by two resources appears twice. The list is empty when the user is
     * null, the resource list is null or empty, or the user has no stored streams.
     */
    private List<RongRTCAVInputStream> filterExceptionalStreams(RongRTCRemoteUser user, List<MediaResourceInfo> remoteStreams) {
        List<RongRTCAVInputStream> rongRTCAVInputStreamList = new ArrayList<>();
        if (user != null && remoteStreams != null && remoteStreams.size() > 0) {
            List<RongRTCAVInputStream> localStreams = user.getRemoteAVStreams();
            if (localStreams != null) {
                for (MediaResourceInfo remoteStream : remoteStreams) {
                    for (RongRTCAVInputStream localStream : localStreams) {

                        if (remoteStream.getType().equals(localStream.getMediaType())) {
                            if (remoteStream.getTag().equals(localStream.getTag())) {
                                rongRTCAVInputStreamList.add(localStream);
                            }
                        }
                    }
                }
            }
        }
        return rongRTCAVInputStreamList;
    }

    public void setMediaServerUrl(String serverUrl) {
        RongMediaSignalClient.setMediaServerUrl(serverUrl);
    }

    /**
     * JSON key read from the server config response in doGetConfig.
     */
    public static final String PROFILE = "h264Profile";

    /**
     * The frame listener may return a different texture id for the processed frame. Without a
     * listener the incoming id is returned unchanged.
     */
    public int onTextureFrameCaptured(int width, int height, int oesTextureId) {
        if (rongRTCVideoFrameListener != null) {
            return rongRTCVideoFrameListener.processVideoFrame(width, height, oesTextureId);
        }
        return oesTextureId;
    }

    /**
     * The listener hears onLeaveRoom first. releaseAll then posts another task, so the teardown
     * runs on a later main-loop turn after the listener has returned.
     */
    public void onExceptionalQuit() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onLeaveRoom();
                    }

                    FinLog.i(TAG, "onLeaveRoom");


                    releaseAll();
                }
            });
        }
    }

    /**
     * The track is attached to the room only while a room exists, but the listener is notified
     * either way.
     */
    public void onVideoTrackAdd(final String userId, final String tag, final MediaType type, final VideoTrack videoTrack) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rongRTCRoom != null) {
                        rongRTCRoom.addRemoteVideo(userId, tag, type, videoTrack);
                    }
                    if (mEventsListener != null) {
                        mEventsListener.onVideoTrackAdd(userId, tag);
                    }
                }
            });
        }
    }

    /**
     * Forwards the first-drawn-frame event to the listener on the main thread.
     */
    public void onFirstFrameDraw(final String userId, final String tag) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onFirstFrameDraw(userId, tag);
                    }
                }
            });
        }
    }

    public boolean isInRoom() {
        return isInRoom;
    }


    public void registerStatusReportListener(RongRTCStatusReportListener listener) {
        if (listener == null) {
            throw new RuntimeException("registerStatusReportListener can't be null !");
        }
        StatusReportParser.registerStatusReportListener(listener);
    }

    public void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        if (listener == null) {
            throw new RuntimeException("unRegisterStatusReportListener can't be null !");
        }
        StatusReportParser.unRegisterStatusReportListener(listener);
    }

    /**
     * Sends the device model, OS release and current time in milliseconds. On success, the value
     * under PROFILE is stored in the session manager. A missing key, a JSON error or an onError
     * leaves the stored profile empty, so the next joinRoom asks again.
     */
    private void doGetConfig(){
        IMLibRTCClient.getInstance().getRTCConfig(Build.MODEL, Build.VERSION.RELEASE, System.currentTimeMillis(), new IRongCallback.IRTCConfigCallback() {
            @Override
            public void onSuccess(final String json, final long timestamp) {

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has(PROFILE)) {
                        String profile = jsonObject.getString(PROFILE);
                        RongRTCSessionManager.getInstance().put("RongRTC_config_profile", profile);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    /**
     * Null until onIMConnectChanged has been called at least once.
     */
    public RongIMClient.ConnectionStatusListener.ConnectionStatus getIMStatus() {
        return IMStatus;
    }

    public interface Callback{
        void onSuccess();
        void onError(int errCode);
    }

}

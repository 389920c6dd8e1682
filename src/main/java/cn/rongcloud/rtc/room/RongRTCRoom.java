/*
 * Represents one joined RTC room: it holds the room id, the local user and a map of remote users
 * keyed by user id, and attaches incoming video tracks to matching remote streams. Room attributes
 * are read, set and deleted through the IM library's room data calls, and each IM failure is
 * reported as RongRTCCodeIMError. Listener registration and video size changes are forwarded to
 * the CenterManager singleton, so that state lives there, not in the room. The constructor also
 * makes sure a UUID exists in the session store.
 */
package cn.rongcloud.rtc.room;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * RongRTC房间
 */
public class RongRTCRoom {
    private static final String TAG = "RongRTCRoom";
    private static final String RONG_RTC_UUID = "RongRTC_uuid";

    private String roomId;
    private RongRTCLocalUser localUser;
    /**
     * May be null: the lookup and remove methods tolerate that and addRemoteUser creates a HashMap
     * lazily, but release does not. The map passed to the constructor is stored as is, so the
     * caller and getRemoteUsers share it.
     */
    private Map<String, RongRTCRemoteUser> remoteUsers;

    public RongRTCRoom(String roomId, RongRTCLocalUser localUser, Map<String, RongRTCRemoteUser> remoteUsers) {
        this.roomId = roomId;
        this.remoteUsers = remoteUsers;
        this.localUser = localUser;
        initUUID();
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    public String getRoomId() {
        return roomId;
    }

    public Map<String, RongRTCRemoteUser> getRemoteUsers() {
        return remoteUsers;
    }

    /**
     * Returns null both when the user is unknown and when no map exists yet.
     */
    public RongRTCRemoteUser getRemoteUser(String userId) {
        RongRTCRemoteUser user = null;
        if (remoteUsers != null) {
            user = remoteUsers.get(userId);
        }
        return user;
    }

    /**
     * Keyed by the user's id, so adding a second user with the same id replaces the first.
     */
    public void addRemoteUser(RongRTCRemoteUser user) {
        if (remoteUsers == null) {
            remoteUsers = new HashMap<>();
        }
        remoteUsers.put(user.getUserId(), user);
    }

    public RongRTCRemoteUser removeRemoteUser(String userId) {
        RongRTCRemoteUser user = null;
        if (remoteUsers != null) {
            user = remoteUsers.remove(userId);
        }
        return user;
    }

    /**
     * Generates a UUID only when the stored value is null or empty, so later rooms keep the
     * existing value; this class never reads it back.
     */
    private void initUUID() {
        String rongRTCUUID = RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID);
        if (TextUtils.isEmpty(rongRTCUUID)) {
            String uuid = UUID.randomUUID().toString();
            // 去除 特殊符号
            uuid = uuid.replaceAll("-", "0");
            RongRTCSessionManager.getInstance().put(RONG_RTC_UUID, uuid);
        }
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * Requires remoteUsers to be non-null.
     */
    public void release() {
        // Releases each remote user but leaves it in the map, so getRemoteUser still returns it
        // afterwards.
        for (RongRTCRemoteUser value : remoteUsers.values()) {
            value.release();
        }
    }

    /**
     * 添加远端视频track
     */
    public void addRemoteVideo(String userId, String tag, MediaType mediaType, VideoTrack videoTrack) {
        Log.i(TAG, "addRemoteVideo() userID = " + userId + " ,tag = " + tag);
        //查找用户
        RongRTCRemoteUser remoteUser = getRemoteUser(userId);
        if (remoteUser == null) {
            FinLog.i(TAG, "addRemoteVideo() remoteUser is null");
            return;
        }

        //查找资源
        List<RongRTCAVInputStream> inputStreams = remoteUser.getRemoteAVStreams();
        Log.i(TAG, "list size :" + (inputStreams == null ? 0 : inputStreams.size()));
        if (inputStreams != null && inputStreams.size() > 0) {

            //绑定资源
            for (RongRTCAVInputStream stream : inputStreams) {
                Log.i(TAG, "stream :" + stream.getMediaType() + " mediaType = " + mediaType);
                // The stream's tag is dereferenced, so every video stream checked needs a non-null
                // tag.
                if (mediaType == MediaType.VIDEO && stream.getMediaType() == MediaType.VIDEO && stream.getTag().equals(tag)) {
                    stream.setRongRTCVideoTrack(videoTrack);
                    return;
                }
            }
        }
    }


    /**
     * 设置房间属性
     *
     * @param key         字段名
     * @param value       字段值
     * @param content     消息体
     * @param resultCallBack 回调
     */
    public void setRoomAttributeValue(String key, String value
            , MessageContent content, final RongRTCResultCallBack resultCallBack) {
        String objectName = null;
        String messageContent = null;
        // Without content, objectName and messageContent stay null and only the key and value are
        // sent.
        if (content != null) {
            // The content class must carry a MessageTag annotation; otherwise getAnnotation
            // returns null and this line throws. The encoded bytes are turned into a string with
            // the platform default charset.
            objectName = content.getClass().getAnnotation(MessageTag.class).value();
            byte[] messageByte = content.encode();
            messageContent = new String(messageByte);
        }
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId
                , 1
                , key
                , value
                , objectName
                , messageContent
                , resultCallBack == null ? null : new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        resultCallBack.onSuccess();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        resultCallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                    }
                });
    }


    /**
     * 删除多条数据
     *
     * @param key         字段名
     * @param content     消息体
     * @param resultCallBack 回调
     */
    public void deleteRoomAttributes(List<String> key
            , MessageContent content, final RongRTCResultCallBack resultCallBack) {
        String objectName = null;
        String messageContent = null;
        if (content != null) {
            objectName = content.getClass().getAnnotation(MessageTag.class).value();
            byte[] messageByte = content.encode();
            messageContent = new String(messageByte);
        }

        // key must be non-null; its entries are copied into an array for the IM call.
        String[] keys = new String[key.size()];
        key.toArray(keys);
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId
                , 1
                , keys
                , objectName
                , messageContent
                , resultCallBack == null ? null : new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        resultCallBack.onSuccess();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        resultCallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                    }
                });
    }

    /**
     * 批量获取房间属性
     *
     * @param key        指定的 key，可为 null
     * @param resultCallBack 回调
     */
    public void getRoomAttributes(List<String> key
            , final RongRTCDataResultCallBack<Map<String, String>> resultCallBack) {
        // A null list is passed on as a null key array rather than an empty one.
        String[] keys = null;
        if (key != null) {
            keys = new String[key.size()];
            key.toArray(keys);
        }
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId
                , 1
                , keys
                , new IRongCallback.IRtcIODataCallback() {
                    @Override
                    public void onSuccess(Map<String, String> datum) {
                        resultCallBack.onSuccess(datum);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        resultCallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                    }
                });
    }

    /**
     * 注册事件监听
     */
    public void registerEventsListener(RongRTCEventsListener listener) {
        // The registration is kept by CenterManager, so it is not tied to this room instance, and
        // unregistering goes through the same singleton.
        CenterManager.getInstance().registerEventsListener(listener);
    }

    public void unRegisterEventsListener(RongRTCEventsListener listener) {
        CenterManager.getInstance().unRegisterEventListener(listener);
    }

    public void registerStatusReportListener(RongRTCStatusReportListener listener) {
        CenterManager.getInstance().registerStatusReportListener(listener);
    }

    public void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        CenterManager.getInstance().unRegisterStatusReportListener(listener);
    }

    /**
     * 自定义视频数据
     */
    public void registerVideoFrameListener(RongRTCVideoFrameListener listener) {
        CenterManager.getInstance().registerVideoFrameListener(listener);
    }

    public void unRegisterVideoFrameListener(RongRTCVideoFrameListener listener) {
        CenterManager.getInstance().unRegisterVideoFrameListener(listener);
    }

    /**
     * IM 发消息
     */
    public void sendMessage(String userId, MessageContent messageContent, final IRongCallback.ISendMessageCallback iSendMessageCallback) {
        // Sends into the RTC_ROOM conversation type with userId as the target id and empty strings
        // for the two extra text arguments; the outcome reaches the caller only through the given
        // callback.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.RTC_ROOM
                , userId
                , messageContent
                , ""
                , ""
                , iSendMessageCallback);
    }

    /**
     * 调整分辨率
     */
    public void changeVideoSize(RongRTCConfig.RongRTCVideoProfile profile) {
        // Delegates to CenterManager; the room itself keeps no video profile.
        CenterManager.getInstance().changeVideoSize(profile);
    }

}

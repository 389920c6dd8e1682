/*
 * Tracks the local participant's outgoing streams in one room and forwards publish, unpublish and
 * room attribute requests. The constructor seeds localAvStreams with a default camera stream and a
 * default microphone stream. publishDefaultAVStream publishes that whole list, while
 * publishAVStream publishes one stream and appends any extra stream to the list. The attribute
 * methods pass roomId to IMLibRTCClient and turn its callbacks into RongRTCResultCallBack or
 * RongRTCUsersResultCallBack calls, mapping any IM error to RongRTCCodeIMError.
 */
package cn.rongcloud.rtc.user;

import android.util.Log;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RongRTCLocalUser extends RongRTCUser {
    private static final String TAG = "RongRTCLocalUser";
    /**
     * Fixed at construction and sent with every attribute call.
     */
    private String roomId;
    private List<RongRTCAVOutputStream> localAvStreams;
    private RongRTCAVOutputStream defaultVideoStream;
    private RongRTCAVOutputStream defaultAudioStream;


    public RongRTCLocalUser(String roomId, String userId, String extra) {
        super(userId,extra);
        this.roomId = roomId;
        localAvStreams = new ArrayList<>();


        //        建一个本地摄像头的流  不一定传出去
        defaultVideoStream = RongRTCCapture.getInstance();
        //        建一个本地麦的流
        defaultAudioStream = new RongRTCAVOutputStream(MediaType.AUDIO, "RongCloudRTC");
        // The camera stream comes from RongRTCCapture.getInstance(), and its media type is forced
        // to VIDEO here.
        defaultVideoStream.setMediaType(MediaType.VIDEO);

        // The order is video first, then audio; release() restores the same two entries in the
        // same order.
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
    }

    @Override
    public void release(){
        Log.i(TAG,"release()");
        // Every listed stream is released, the defaults included, but the defaults are then put
        // back so publishDefaultAVStream still finds them after a release.
        for (RongRTCAVOutputStream stream : localAvStreams) {
            stream.release();
        }
        localAvStreams.clear();
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
    }

    public List<RongRTCAVOutputStream> getLocalAvStreams() {
        return localAvStreams;
    }

    public boolean contains(RongRTCAVOutputStream outputStream) {

        // Matches by media id only, and an empty list gives false.
        boolean isContain = false;
        for (RongRTCAVOutputStream stream : localAvStreams) {
            String mediaId = stream.getMediaId();
            if (outputStream.getMediaId().equals(mediaId)) {

                isContain = true;
                break;
            } else {
                isContain = false;
            }
        }

        return isContain;
    }


    //    发布默认的音视频流
    public void publishDefaultAVStream( final RongRTCResultUICallBack publishCallBack) {
        FinLog.i(TAG,"publishDefaultAVStream()");
        // Publishes every entry in localAvStreams, so any extra streams added by publishAVStream
        // are sent again as well.
        RongRTCPubSubClient.getInstance().publishResource(localAvStreams, publishCallBack);
    }



    public void unPublishDefaultAVStream( final RongRTCResultUICallBack unPublishCallBack) {
        FinLog.i(TAG,"unPublishDefaultAVStream()");
        // Unpublishes the whole list, extras included, and leaves the list itself unchanged.
        RongRTCPubSubClient.getInstance().unPublishResource(localAvStreams, unPublishCallBack);
    }


    /**
     * 发布额外的数据流
     *
     * @param publishCallBack
     */
    public void publishAVStream(RongRTCAVOutputStream stream, final RongRTCResultUICallBack publishCallBack) {

        // Compares by reference: the two defaults are already listed, and any other stream is
        // appended on each call, so publishing the same extra stream twice lists it twice.
        if (stream != defaultAudioStream && stream != defaultVideoStream) {
            localAvStreams.add(stream);
        }

        List<RongRTCAVOutputStream> outputStreamList = new ArrayList<>();
        outputStreamList.add(stream);
        // Only this one stream is published, wrapped in a one-element list.
        RongRTCPubSubClient.getInstance().publishResource(outputStreamList, publishCallBack);
    }


    /**
     * 取消发布额外的数据流
     *
     * @param outputStream
     * @param unPublishCallBack
     */
    public void unPublishAVStream(RongRTCAVOutputStream outputStream, final RongRTCResultUICallBack unPublishCallBack) {


        List<RongRTCAVOutputStream> outputStreamList = new ArrayList<>();
        outputStreamList.add(outputStream);

        // The stream is not taken out of localAvStreams, so it remains listed until release().
        RongRTCPubSubClient.getInstance().unPublishResource(outputStreamList, unPublishCallBack);
    }

    public void setAttributeValue(String key, String value, MessageContent msgContent, final RongRTCResultCallBack putCallBack) {


        String strObjName = null;
        String content = null;
        if (null != msgContent) {
            // The object name comes from the MessageTag annotation on the content's class. The
            // content is the encoded bytes turned into a String with the platform default charset.
            Class<? extends MessageContent> contentClass = msgContent.getClass();
            MessageTag mt = contentClass.getAnnotation(MessageTag.class);
            strObjName = mt.value();

            byte[] byteCont = msgContent.encode();
            content = new String(byteCont);
        }
        // A null putCallBack gives a null operation callback, and any IM error code becomes
        // RongRTCCodeIMError.
        RongIMClient.OperationCallback callback = putCallBack == null ? null : new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                putCallBack.onSuccess();
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                putCallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, 2, key, value, strObjName, content, callback);
    }


    public void deleteAttributes(List<String> keys, MessageContent msgContent, final RongRTCResultCallBack deleteCallBack) {


        String strObjName = null;
        String content = null;
        if (null != msgContent) {
            Class<? extends MessageContent> contentClass = msgContent.getClass();
            MessageTag mt = contentClass.getAnnotation(MessageTag.class);
            strObjName = mt.value();

            byte[] byteCont = msgContent.encode();
            content = new String(byteCont);
        }
        // The keys are copied into an array because rtcDeleteOuterData takes String[].
        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);
        RongIMClient.OperationCallback callback = deleteCallBack == null ? null : new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                deleteCallBack.onSuccess();
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                deleteCallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };
        // The message is handled as in setAttributeValue: the MessageTag value and the encoded
        // content are sent with the delete.
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, 2, keyArray, strObjName, content, callback);
    }

    public void getAttributes(List<String> keys, final RongRTCUsersResultCallBack<Map<String, String>> getCallBack) {

        String[] keyArray = new String[keys.size()];
        keys.toArray(keyArray);
        // Unlike the put and delete calls, this callback is always built, and the result map is
        // passed through unchanged.
        IRongCallback.IRtcIODataCallback callback = new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> map) {
                getCallBack.onSuccess(map);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                getCallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            }
        };
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, 2, keyArray, callback);

    }

    public RongRTCAVOutputStream getDefaultVideoStream() {


        return defaultVideoStream;
    }

    public RongRTCAVOutputStream getDefaultAudioStream() {


        return defaultAudioStream;
    }


}

/*
 * Singleton that publishes and unpublishes local audio/video, and subscribes and unsubscribes
 * remote streams, through one RongRTCConnectionClient. Each public operation checks room
 * membership and its arguments on the caller's thread, then queues a Task on
 * MediaServerRTCManager. The task changes local media streams or input-stream states, calls
 * exchangeRemoteSDP, and after a successful publish or unpublish writes the resource list to the
 * IM server with rtcPutInnerDatum. Each exit path of these tasks calls taskDone. init must run
 * before any operation, because it creates the connection client, and setLocalUser must run before
 * a publish succeeds. ICE disconnection and network changes queue a reconnect that repeats the SDP
 * exchange.
 */
package cn.rongcloud.rtc.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.media.sdp.Task;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RongRTCPubSubClient {
    /**
     * Created lazily by getInstance. The private constructor keeps it the only instance.
     */
    private static RongRTCPubSubClient instance;
    /**
     * Last state passed to onNetStateChanged. A reconnect is considered only when a new value
     * differs from this one.
     */
    private NetState netState;
    private RongRTCVideoView localViewView;
    /**
     * Room that publish and unpublish write resource data to, and the id attached to every report.
     * Set through setRoomId. modifyResource reads the room id from CenterManager instead.
     */
    String roomId;
    /**
     * Cleared when a reconnect task starts and set again by ReconnectCallBack.onSuccess.
     */
    boolean isConnected = false;
    /**
     * Scope passed as the second argument of rtcPutInnerDatum. modifyResource uses TYPE_ROOM, and
     * publish and unpublish use TYPE_USER.
     */
    private static final int TYPE_ROOM = 1;
    private static final int TYPE_USER = 2;

    RongRTCConnectionClient rongRTCConnectionClient;
    private RongRTCLocalUser localUser;
    /**
     * Decides whether the tiny (secondary) video stream is added to the connection during publish.
     */
    boolean isSupportTinyStream = false;
    /**
     * Key under which the JSON array built by parsePublishData is stored on the IM server.
     */
    static String PUBLISH_RESOURCE_DATA_KEY = "uris";
    /**
     * True only while release is closing the connection. Queued reconnect and userLeft tasks that
     * run during that window skip the SDP exchange.
     */
    boolean isClosing = false;

    private String userId;
    private boolean isIceConnected = false;
    private static final String TAG = "RongRTCPubSubClient";

    private RongRTCPubSubClient() {

    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads from both constructing it.
     */
    public static RongRTCPubSubClient getInstance() {
        if (instance == null) {
            synchronized (RongRTCPubSubClient.class) {
                if (instance == null) {
                    instance = new RongRTCPubSubClient();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the user id and builds a new connection client, replacing any earlier one. Only two
     * connection events act here: an added video track is forwarded to CenterManager, and an ICE
     * disconnect starts a reconnect. The other callbacks are empty.
     */
    public void init(String userId) {
        this.userId = userId;
        rongRTCConnectionClient = new RongRTCConnectionClient(userId, new RongRTCConnectionEvents() {
            @Override
            public void onRongRTCConnectionError(String connectionId, String errorMessage) {

            }

            @Override
            public void onIceCandidate(String connectionId, IceCandidate candidate) {

            }

            @Override
            public void onIceCandidatesRemoved(String connectionId, IceCandidate[] candidates) {

            }

            @Override
            public void onIceConnected(String connectionId) {

            }

            @Override
            public void onVideoTackAdded(String connectionId, String streamId, MediaType type, VideoTrack videoTrack) {
                // The connection id is logged as the user id, and the same id is passed on to
                // CenterManager as the track's owner.
                FinLog.i(TAG, "onVideoTackAdded() userID: " + connectionId + " tag: "
                        + " tag: " + type + " videoTrack: " + videoTrack);
                CenterManager.getInstance().onVideoTrackAdd(connectionId, streamId, type, videoTrack);
            }


            @Override
            public void onIceDisconnected(String connectionId) {
                // Queues a reconnect task rather than reconnecting inline, so it waits behind any
                // publish or subscribe already on the queue.
                startReconnected();
            }

            @Override
            public void onRongRTCConnectionClosed(String connectionId) {
            }

            @Override
            public void onRongRTCConnectionStatsReady(String connectionId, StatsReport[] reports) {
            }

        });
    }

    /**
     * Serializes each resource's JSON object into one JSON array string. A null list gives an
     * empty string and an empty list gives "[]". For example, one audio and one video resource
     * give a two-element array in list order.
     */
    final String parsePublishData(List<MediaResourceInfo> resourceInfos) {
        String publish = "";
        if (resourceInfos != null) {
            JSONArray publishArray = new JSONArray();
            for (MediaResourceInfo resourceInfo : resourceInfos) {
                publishArray.put(resourceInfo.getJsonObject());
            }
            publish = publishArray.toString();
        }
        return publish;
    }

    /**
     * Callers must pass a non-null callBack: the not-in-room path and the queued task call it
     * without checking. Argument checks run synchronously, and the media work runs later on the
     * media-server task queue.
     */
    public void publishResource(final List<RongRTCAVOutputStream> outputAVStreams, final RongRTCResultUICallBack callBack) {
        ReportUtil.appReport("publishAVStream", "-T", "roomid", roomId);
        if (!CenterManager.getInstance().isInRoom()) {
            ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeNotInRoom);
            callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        if (outputAVStreams == null || outputAVStreams.size() == 0) {
            if (callBack != null) {
                ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeParameterError);
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // At most two streams are allowed, and a pair must differ in media type. For example,
        // [audio, video] passes, while [video, video] or any list of three fails with
        // RongRTCCodeParameterError.
        if (outputAVStreams.size() > 2 || (outputAVStreams.size() == 2 && (outputAVStreams.get(0).getMediaType() == outputAVStreams.get(1).getMediaType()))) {
            if (callBack != null) {
                ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeParameterError);
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // The task holds the queue until it calls taskDone, either directly or from the exchange
        // and IM callbacks below.
        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override
            public void run() {
                // Kept because inside the anonymous callbacks below, "this" refers to the callback
                // and not to the task that must be finished.
                final Task task = this;
                FinLog.i(TAG, "publishResource()");
                // Both streams come from RongRTCLocalSourceManager, so the track changes below
                // alter state that unpublish later reads from the same source.
                MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream tinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();

                // Without the main stream, the task is reported and finished here, and callBack
                // receives no result on this path.
                if (mediaStream == null) {
                    ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, "mediaStream is Null");
                    taskDone();
                    return;
                }

                // Custom-tagged video gets its own MediaStream. The default tag "RongCloudRTC"
                // puts audio and video tracks into the shared main stream. A custom-tagged audio
                // stream matches none of the branches and is not added. The audio branch only adds
                // its track. The shared stream is handed to the connection in the video branch.
                for (RongRTCAVOutputStream stream : outputAVStreams) {
                    if (!"RongCloudRTC".equals(stream.getTag()) && stream.getMediaType() == MediaType.VIDEO) {//自定义流
                        MediaStream customMs = RongRTCLocalSourceManager.getInstance().getCustomMediaStream(stream);
                        // Compares the number of streams the connection already publishes with the
                        // maximum reported by the signal client. Publishing stops with the
                        // max-count error when the count is greater.
                        if (rongRTCConnectionClient.getPublishedStreamSize() > RongMediaSignalClient.getInstance().getMaxStreamCount()) {
                            ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount);
                            callBack.onFailed(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount);
                            taskDone();
                            return;
                        }
                        // When no custom stream exists, the loop moves on without error. A failure
                        // to add an existing one ends the task.
                        if (customMs != null && !rongRTCConnectionClient.addStream(customMs)) {
                            ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeSessionDegotiateSetRemoteError);
                            callBack.onFailed(RTCErrorCode.RongRTCCodeSessionDegotiateSetRemoteError);
                            taskDone();
                            return;
                        }
                        continue;
                    }
                    //默认音频流
                    if (stream.getMediaType() == MediaType.AUDIO && "RongCloudRTC".equals(stream.getTag())) {
                        mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getAudioTrack());

                    }
                    //默认视频流
                    if (stream.getMediaType() == MediaType.VIDEO && "RongCloudRTC".equals(stream.getTag())) {
                        // Without a usable camera there is no video track to add.
                        VideoTrack videoTrack = RongRTCLocalSourceManager.getInstance().getVideoTrack();
                        if (videoTrack != null) {
                            mediaStream.addTrack(videoTrack);
                        }
                        // If the main stream cannot be added, the task fails with
                        // RongRTCCodeRTCConnectionIsNull.
                        if (!rongRTCConnectionClient.addStream(mediaStream)) {
                            callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                            taskDone();
                            return;
                        }

                        // The tiny track is attached whenever the tiny stream exists. The stream
                        // itself goes to the connection only when isSupportTinyStream is set.
                        if (tinyMediaStream != null) {

                            tinyMediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getTinyVideoTrack());
                        }
                        if (isSupportTinyStream && tinyMediaStream != null) {
                            if (!rongRTCConnectionClient.addStream(tinyMediaStream)) {
                                ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                taskDone();
                                return;
                            }
                        }
                    }
                }

                // The SDP exchange runs only after every requested track is in place. Its result
                // list describes the resources the server now holds for this user.
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> list) {
                        ReportUtil.appReport("publishAVStream", "-O", "roomid|operation", roomId, "exchangeRemoteSDP Success");
                        FinLog.i(TAG, "exchangeRemoteSDP success");
                        // Runs before parsePublishData and the message encode, so the ids, URIs
                        // and resource states it copies onto the list entries are already set when
                        // the list is serialized. It throws if setLocalUser was never called.
                        initLocalUserMedia(list);
                        String publish = parsePublishData(list);
                        String message = new String(new PublishResourceMessage(list).encode());
                        FinLog.i(TAG, "publish = " + publish);
                        // Stores the full resource list under "uris" for this user and sends a
                        // "RCRTC:PublishResource" message in the same call. callBack succeeds only
                        // after the IM server acknowledges.
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER,
                                PUBLISH_RESOURCE_DATA_KEY, publish, "RCRTC:PublishResource",
                                message, new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ReportUtil.appReport("publishAVStream", "-R", "roomid", roomId);
                                        callBack.onSuccess();
                                        task.taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {
                                        ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, e);
                                        callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                                        task.taskDone();
                                    }
                                });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // An SDP failure passes its own error code to callBack, while an IM
                        // failure above is mapped to RongRTCCodeIMError.
                        ReportUtil.appReportE("publishAVStream", "-E", "roomid|error", roomId, errorCode);
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + errorCode);
                        callBack.onFailed(errorCode);
                        task.taskDone();
                    }
                });

            }
        });
    }

    /**
     * Same preconditions as publishResource, including a non-null callBack, but with no limit on
     * the number of streams.
     */
    public void unPublishResource(final List<RongRTCAVOutputStream> outputAVStreams, final RongRTCResultUICallBack callBack) {
        ReportUtil.appReport("unpublishAVStream", "-T", "roomid", roomId);
        if (!CenterManager.getInstance().isInRoom()) {
            ReportUtil.appReportE("unpublishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeNotInRoom);
            callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        if (outputAVStreams == null || outputAVStreams.size() == 0) {
            if (callBack != null) {
                ReportUtil.appReportE("unpublishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeParameterError);
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override

            public void run() {
                final Task task = this;
                // No SDP exchange is attempted when init has not created a connection client.
                if (rongRTCConnectionClient == null) {
                    ReportUtil.appReportE("unpublishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    taskDone();
                    return;
                }
                // The main stream is read without a null check, so it must exist when a stream is
                // unpublished.
                MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream tinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();
                for (RongRTCAVOutputStream stream : outputAVStreams) {
                    // For video, the first video track is removed from the shared stream and the
                    // tiny stream is removed from the connection. A failed removal ends the task
                    // with RongRTCCodeRTCConnectionIsNull. For audio, only the first audio track
                    // is removed, and the connection's stream list is left unchanged.
                    if (stream.getMediaType() == MediaType.VIDEO) {
                        if (mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                            mediaStream.removeTrack(mediaStream.videoTracks.get(0));
                        }
                        if (rongRTCConnectionClient != null && !rongRTCConnectionClient.removeStream(tinyMediaStream)) {


                            ReportUtil.appReportE("unpublishAVStream", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                            callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                            taskDone();
                            return;
                        }
                    } else if (stream.getMediaType() == MediaType.AUDIO) {
                        if (mediaStream.audioTracks != null && mediaStream.audioTracks.size() > 0) {
                            mediaStream.removeTrack(mediaStream.audioTracks.get(0));
                        }
                    }
                }
                // The unpublish message lists the streams the caller asked to remove, built before
                // the exchange and independent of its result.
                final List<MediaResourceInfo> unPublishResourceList = new ArrayList<>();
                for (RongRTCAVOutputStream stream : outputAVStreams) {
                    unPublishResourceList.add(new MediaResourceInfo(stream));
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> resourceInfos) {
                        ReportUtil.appReport("unpublishAVStream", "-O", "roomid|operation", roomId, "exchangeRemoteSDP success");
                        // The stored "uris" value is rebuilt from the list the exchange returns,
                        // so it replaces the previous published set rather than removing entries
                        // one by one.
                        String publish = parsePublishData(resourceInfos);
                        String unPublish = new String(new UnPublishResourceMessage(unPublishResourceList).encode());
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER,
                                PUBLISH_RESOURCE_DATA_KEY, publish, "RCRTC:UnpublishResource",
                                unPublish, new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ReportUtil.appReport("unpublishAVStream", "-R", "roomid", roomId);
                                        callBack.onSuccess();
                                        task.taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {
                                        ReportUtil.appReportE("unpublishAVStream", "-E", "roomid|error", roomId, e);
                                        callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                                        task.taskDone();
                                    }
                                });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE("unpublishAVStream", "-E", "roomid|error", roomId, errorCode);
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + errorCode);
                        callBack.onFailed(errorCode);
                        task.taskDone();
                    }
                });
            }
        });

    }

    /**
     * Subscribing only renegotiates SDP. Unlike publish, nothing is written to the IM server.
     */
    public void subscribeResources(final List<RongRTCAVInputStream> inputAVStreams, final RongRTCResultUICallBack callBack) {
        ReportUtil.appReport("subscribeAVStreams", "-T", "roomid", roomId);
        if (!CenterManager.getInstance().isInRoom()) {
            ReportUtil.appReportE("subscribeAVStreams", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeNotInRoom);
            callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        if (inputAVStreams == null || inputAVStreams.size() == 0) {
            if (callBack != null) {
                ReportUtil.appReportE("subscribeAVStreams", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeParameterError);
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override
            public void run() {
                final Task task = this;
                // Start time of the task, used to log how long the SDP exchange took.
                final long start = System.currentTimeMillis();
                FinLog.i(TAG, "subscribeResources() run");
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    ReportUtil.appReportE("subscribeAVStreams", "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    taskDone();
                    return;
                }
                // Only streams still in INIT move to SUBSCRIBING. Streams already subscribing or
                // subscribed keep their state, but the exchange covers them all the same.
                for (RongRTCAVInputStream inputStream : inputAVStreams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.INIT)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBING);
                    }
                    FinLog.i(TAG, "subscribeResources() inputStream.getMediaUrl(): "
                            + inputStream.getMediaUrl() + " type: " + inputStream.getMediaType());
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> resourceInfos) {
                        ReportUtil.appReport("subscribeAVStreams", "-R", "roomid", roomId);
                        long costTime = System.currentTimeMillis() - start;
                        FinLog.i(TAG, "subscribeResources onSuccess() costTime = " + costTime);
                        for (RongRTCAVInputStream inputStream : inputAVStreams) {
                            if (inputStream.getAVInputStreamState()
                                    .equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                // Only streams that this call or another one put into SUBSCRIBING
                                // become SUBSCRIBED.
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        task.taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE("subscribeAVStreams", "-E", "roomid|error", roomId, errorCode);
                        for (RongRTCAVInputStream inputStream : inputAVStreams) {
                            if (inputStream.getAVInputStreamState()
                                    .equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                // Rolls SUBSCRIBING streams back to INIT so a later subscribe
                                // picks them up again. The caller always receives UNKNOWN_ERROR,
                                // whatever code the exchange gave.
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }
                        if (callBack != null) {
                            callBack.onFailed(RTCErrorCode.UNKNOWN_ERROR);
                        }
                        task.taskDone();
                    }
                });

            }
        });
    }


    /**
     * A caller-initiated unsubscribe. The false flag selects the "A-" report prefix.
     */
    public void unSubscribeResources(final List<RongRTCAVInputStream> inputAVStreams, final RongRTCResultUICallBack callBack) {
        onUnSubscribeResources(inputAVStreams, false, callBack);

    }

    /**
     * The prefix marks reports as local ("L-") or caller ("A-") unsubscribes, and these reports go
     * through ReportUtil.report rather than appReport. callBack is used without null checks on the
     * not-in-room path and inside the task.
     */
    public void onUnSubscribeResources(final List<RongRTCAVInputStream> inputAVStreams, final boolean isLocal, final RongRTCResultUICallBack callBack) {
        final String prefix = (isLocal ? "L-" : "A-") + "unsubscribeAVStreams";
        ReportUtil.report(prefix + "-T", "roomid", roomId);
        if (!CenterManager.getInstance().isInRoom()) {

            callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            ReportUtil.reportE(prefix + "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        if (inputAVStreams == null || inputAVStreams.size() == 0) {
            if (callBack != null) {

                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                ReportUtil.reportE(prefix + "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override
            public void run() {
                final Task task = this;
                FinLog.i(TAG, "unSubscribeResources run()");

                if (rongRTCConnectionClient == null) {

                    callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    ReportUtil.reportE(prefix + "-E", "roomid|error", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    taskDone();
                    return;
                }
                // SUBSCRIBED streams move to UNSUBSCRIBING. On success they return to INIT, and on
                // failure they go back to SUBSCRIBED, so a failed attempt leaves them as they
                // were.
                for (RongRTCAVInputStream inputStream : inputAVStreams) {
                    if (inputStream.getAVInputStreamState()
                            .equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.UNSUBSCRIBING);
                    }
                }


                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> list) {
                        ReportUtil.report(prefix + "-R", "roomid", roomId);
                        for (RongRTCAVInputStream inputStream : inputAVStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }
                        callBack.onSuccess();
                        task.taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.reportE(prefix + "-E", "roomid|error", roomId, errorCode);
                        for (RongRTCAVInputStream inputStream : inputAVStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }


                        callBack.onFailed(errorCode);
                        FinLog.e(TAG, "unSubscribeResources onFailed() errorCode: " + errorCode);
                        task.taskDone();
                    }
                });

            }
        });


    }

    /**
     * Runs on the caller's thread without queuing a task or exchanging SDP. It stores the full
     * resource list under room scope and sends the modified resources as a "RCRTC:ModifyResource"
     * message.
     */
    public void modifyResource(List<MediaResourceInfo> resourceInfos,
                               List<MediaResourceInfo> modifyResourceInfos, RongRTCResultCallBack callBack) {
        if (!CenterManager.getInstance().isInRoom()) {
            callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        String publish = parsePublishData(resourceInfos);
        FinLog.i(TAG, "setRTCUserData publish " + publish);
        initLocalUserMedia(resourceInfos);

        // This local variable shadows the roomId field. When the room has no id, the method
        // returns without calling callBack.
        String roomId = CenterManager.getInstance().getRongRTCRoom().getRoomId();
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        ModifyResourceMessage message = new ModifyResourceMessage(modifyResourceInfos);
        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_ROOM,
                PUBLISH_RESOURCE_DATA_KEY, publish, "RCRTC:ModifyResource",
                new String(message.encode()), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callBack != null) {
                            // The IM error's integer value is looked up as an RTCErrorCode, so the
                            // caller receives the matching RTC code for that number.
                            callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                        }
                    }
                });
    }


    /**
     * Queued like other media work, so a reconnect never runs in the middle of a publish or
     * subscribe exchange.
     */
    final void startReconnected() {
        FinLog.i(TAG, "startReconnected()");
        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override
            public void run() {
                isConnected = false;
                if (rongRTCConnectionClient != null && !isClosing) {
                    // The true argument marks this exchange as a reconnect. ReconnectCallBack
                    // holds the task open until it succeeds or gives up.
                    rongRTCConnectionClient.exchangeRemoteSDP(true, new ReconnectCallBack(this));
                } else {
                    taskDone();
                }

            }
        });
    }

    /**
     * Renegotiates SDP so the connection reflects the current set of remote streams. The outcome
     * is ignored and the task simply finishes either way.
     */
    public void userLeft() {
        FinLog.i(TAG, "userLeft");
        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override
            public void run() {
                final Task task = this;
                if (rongRTCConnectionClient != null && !isClosing) {
                    rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                        @Override
                        public void onSuccess(List<MediaResourceInfo> list) {
                            task.taskDone();
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            task.taskDone();
                        }
                    });
                } else {
                    taskDone();
                }
            }
        });
    }


    /**
     * Reconnect result handler that keeps one queued task open across repeated attempts.
     */
    class ReconnectCallBack implements RongRTCConnectionClient.ExchangeSDPCallBack {
        private Task task;

        public ReconnectCallBack(Task task) {
            this.task = task;
        }

        @Override
        public void onSuccess(List<MediaResourceInfo> list) {
            FinLog.i(TAG, "reconnect success()");
            isConnected = true;
            task.taskDone();
        }

        @Override
        public void onFailed(RTCErrorCode error) {
            FinLog.i(TAG, "reconnect errorCode: " + error);
            // It gives up when the connection is gone or unusable, or when the device has no
            // active network. Otherwise it retries at once with itself as the callback, and keeps
            // retrying while both conditions hold.
            if (rongRTCConnectionClient == null || !rongRTCConnectionClient.isConnectionAvailable()) {
                task.taskDone();
            } else {
                if (isNetWorkAvailable()) {
                    rongRTCConnectionClient.exchangeRemoteSDP(true, this);
                } else {
                    task.taskDone();
                }
            }
        }
    }

    private boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when Android reports no active network, otherwise that network's connected flag.
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }


    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * For each server resource, it finds local output streams with the same media type and tag. It
     * copies the stream id, type and URI onto each match, and sets the resource state on both the
     * info and the stream: DISABLED while capture of that media type is muted, NORMAL otherwise.
     * Resources with no local match are left unchanged.
     */
    final void initLocalUserMedia(List<MediaResourceInfo> list) {
        if (localUser == null) {
            throw new RuntimeException("initLocalUserMedia() local User is null !");
        }
        for (MediaResourceInfo info : list) {
            // The local stream list is fetched again for every resource. Each resource is compared
            // with every local stream.
            List<RongRTCAVOutputStream> localAvStreams = localUser.getLocalAvStreams();
            for (RongRTCAVOutputStream stream : localAvStreams) {
                if (info.getType() == stream.getMediaType() && info.getTag().equals(stream.getTag())) {
                    stream.setMediaId(info.getStreamId());
                    stream.setMediaType(info.getType());
                    stream.setMediaUrl(info.getUri());
                    if (info.getType().equals(MediaType.VIDEO)) {
                        if (RongRTCCapture.getInstance().isMuteVideo()) {
                            info.setResourceState(ResourceState.DISABLED);
                            stream.setResourceState(ResourceState.DISABLED);
                        } else {
                            info.setResourceState(ResourceState.NORMAL);
                            stream.setResourceState(ResourceState.NORMAL);
                        }

                    } if (info.getType().equals(MediaType.AUDIO)) {
                        if (RongRTCCapture.getInstance().isMuteAudio()) {
                            info.setResourceState(ResourceState.DISABLED);
                            stream.setResourceState(ResourceState.DISABLED);
                        } else {
                            info.setResourceState(ResourceState.NORMAL);
                            stream.setResourceState(ResourceState.NORMAL);
                        }
                    }
                }
            }
        }
    }


    /**
     * isClosing is true only during close(), so tasks that run during that call skip their
     * exchange. The client reference is kept afterwards, so later calls still reach the closed
     * client.
     */
    public void release() {
        if (!isClosing) {
            FinLog.i(TAG, "release rongRTCConnectionClient start");
            if (rongRTCConnectionClient != null) {
                isClosing = true;
                rongRTCConnectionClient.close();
            }
            isClosing = false;
            FinLog.i(TAG, "release rongRTCConnectionClient end");
        }
    }

    public void setSupportTinyStream(boolean supportTinyStream) {
        isSupportTinyStream = supportTinyStream;
    }

    /**
     * A reconnect is queued only when the state actually changes to something other than NONE
     * while a client exists and the user is in a room. For example, going from NONE to any other
     * state triggers one, and repeating the same state does nothing. The new state is stored
     * either way.
     */
    public void onNetStateChanged(NetState state) {
        FinLog.i(TAG, "onNetStateChanged state = " + state);
        if (this.netState != state) {
            if (state != NetState.NONE && rongRTCConnectionClient != null
                    && CenterManager.getInstance().isInRoom()) {
                startReconnected();
            }

        }
        this.netState = state;
    }

    public NetState getNetState() {
        return netState;
    }


    /**
     * When the connection is usable, rendering is routed through it. Otherwise the renderer is
     * attached to the track directly, so local preview works without a connection.
     */
    public void renderVideoTrack(VideoTrack track, VideoRenderer render) {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            rongRTCConnectionClient.renderVideoTrack(track, render);
        } else {
            track.addRenderer(render);
        }
    }
}

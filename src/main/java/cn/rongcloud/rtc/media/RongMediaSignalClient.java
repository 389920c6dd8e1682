/*
 * Talks to the media server over HTTP: it posts the local SDP offer with the current
 * subscriptions, resolution and token to get back an SDP answer and the published resources, posts
 * an exit on quit, and posts resolution changes. The server base URL is resolved lazily from the
 * VoIP info JSON, falls back to a static default, and is kept until release() clears it. After a
 * first-attempt response, the server's resolved IP is cached in memory and in SharedPreferences. A
 * later offer or quit that fails with UnknownHostException is then retried once against that IP.
 * init(Context) must run before any response arrives, because caching reads the stored context;
 * the token and a retry counter live on the single shared instance.
 */
package cn.rongcloud.rtc.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;
import io.rong.common.fwlog.FwLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongMediaSignalClient {
    /**
     * Engine type whose entry in the callEngine array of the VoIP info supplies the media server
     * and the stream limit.
     */
    private static final int ENGING_330 = 4;
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000. A cached IP younger than this for
     * the same server is not resolved again.
     */
    private static final long TIME_OUT = 2 * 60 * 60 * 1000;
    private static final String LAST_SUCCESS_IP = "lastSuccessIp";
    private static final String LAST_SUCCESS_IP_TIME = "lastSuccessIpTime";
    private static final String LAST_SUCCESS_Media_Server_Address = "lastSuccessMediaServerAddress";
    /**
     * Name of the private SharedPreferences file that holds the three values keyed above.
     */
    private static final String RONG_RTC_MEDIA_PREFERENCE = "RongRTCMediaPreference";

    static String TAG = "RongMediaSignalClient";
    private static String CLIENT_VERSION = "1";

    /**
     * Fallback base URL, used when the VoIP info is empty or has no matching engine entry.
     */
    private static String RONG_RTC_MEDIA_SERVER_URL = "https://msqa.rongcloud.net";
    private static String EXCHANGE_SDP = "/exchange";
    private static String EXIT = "/exit";
    private static String CHANGERESOLUTION = "/server/resolution/change";

    private static RongMediaSignalClient instance = new RongMediaSignalClient();
    /**
     * Sent both in the Token header and in request bodies; replaced by setRtcToken, or refreshed
     * when the server reports it invalid.
     */
    String rtcToken;
    /**
     * Resolved base URL, filled on first use by parseVoIPInfo and cleared by release().
     */
    private String mediaServer;
    private int maxStreamCount;
    private Context context;

    /**
     * Counts token refreshes for sendSDPOffer. While it is above zero, another invalid-token reply
     * fails the call instead of refreshing again. Being a field of the singleton, it is shared by
     * all offers in flight.
     */
    int retry = 0;

    static String lastSuccessIp;
    private static long lastSuccessIpTime;
    private static String lastSuccessMediaServerAddress;

    private RongMediaSignalClient() {
    }

    /**
     * The stored time defaults to 0, so with nothing saved the cache counts as expired on the
     * first check.
     */
    public void init(Context context) {
        this.context = context;
        SharedPreferences shared = this.context.getSharedPreferences(RONG_RTC_MEDIA_PREFERENCE, Context.MODE_PRIVATE);
        lastSuccessIp = shared.getString(LAST_SUCCESS_IP, null);
        lastSuccessIpTime = shared.getLong(LAST_SUCCESS_IP_TIME, 0);
        lastSuccessMediaServerAddress = shared.getString(LAST_SUCCESS_Media_Server_Address, null);
    }

    public static RongMediaSignalClient getInstance() {
        return instance;
    }

    /**
     * Public entry point: targets the resolved media server, with the single IP fallback still
     * allowed.
     */
    public void sendSDPOffer(final RongRTCRoom room, final SessionDescription description, final ExchangeSDPCallback callback) {
        sendSDPOffer(room, description, getMediaServer(), false, callback);
    }

    /**
     * Posts {sdp:{type,sdp}, subscribeList, resolutionInfo, token} to server + /exchange, and maps
     * the reply's resultCode to an RTCErrorCode. OK builds the answer and parses publishList; an
     * invalid token leads to one token fetch and a resend; any other code fails the call. reTry is
     * true only when server is already the cached IP, so an unknown-host error there ends the call
     * instead of looping.
     */
    final void sendSDPOffer(final RongRTCRoom room, final SessionDescription description, String server, final boolean reTry, final ExchangeSDPCallback callback) {
        if (room == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        JSONObject sdpInfo = new JSONObject();
        try {
            JSONObject sdpSteam = new JSONObject();
            // Lowercased enum name, so OFFER is sent as "offer".
            sdpSteam.put("type", description.type.name().toLowerCase());
            sdpSteam.put("sdp", description.description);

            sdpInfo.put("sdp", sdpSteam);
            sdpInfo.put("subscribeList", parseSubscribeList(room));
            sdpInfo.put("resolutionInfo", RongRTCLocalSourceManager.getInstance().getResolutinInfo());
            sdpInfo.put("token", this.rtcToken);

            FinLog.d(TAG, "sendSDPOffer sdpInfo: " + sdpInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        Request req = new Request.Builder()
                .url(server + EXCHANGE_SDP)
                .method("POST")
                .header("clientVersion", CLIENT_VERSION)
                .header("App-Key", CenterManager.getInstance().getAppKey())
                .header("Token", getRtcToken())
                .header("RoomId", room.getRoomId())
                .body(sdpInfo.toString())
                .build();
        HttpClient.getDefault().request(req, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(final String data) {
                try {
                    JSONObject result = new JSONObject(data);
                    String resultCode = result.getString("resultCode");
                    // A non-numeric resultCode throws NumberFormatException here, which the
                    // JSONException handler below does not catch.
                    RTCErrorCode errorCode = RTCErrorCode.valueOf(Integer.parseInt(resultCode));

                    // Any parsed reply shows that the host name resolved, so the IP is cached
                    // whatever the result code, but only on a first attempt and never when the
                    // request already went to the cached IP.
                    if (!reTry) {
                        cacheLastSuccessIpIfNeeded();
                    }

                    if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
                        FinLog.d(TAG, "sendSDPOffer success");
                        // Reset so that a later invalid token can be refreshed again.
                        retry = 0;
                        // A missing sdp or publishList field throws JSONException and is reported
                        // as RongRTCCodeSignalRequestError.
                        JSONObject sdpObj = result.getJSONObject("sdp");
                        String sdp = sdpObj.getString("sdp");
                        String type = sdpObj.getString("type");
                        // Stays ANSWER when type is empty or is neither "answer" nor "offer".
                        SessionDescription.Type sdkType = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(type)) {
                            if (type.equals("answer")) {
                                sdkType = SessionDescription.Type.ANSWER;
                            } else if (type.equals("offer")) {
                                sdkType = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription answerSdp = new SessionDescription(sdkType, sdp);

                        JSONArray publishList = result.getJSONArray("publishList");
                        List<MediaResourceInfo> mediaResourceInfoList = parsePublishList(publishList);

                        if (callback != null) {
                            callback.onSuccess(answerSdp, mediaResourceInfoList);
                        }
                    } else if (errorCode == RTCErrorCode.RongRTCCodeTokenInvalid) {
                        // A count above zero means a token was already refreshed in this chain, so
                        // a second invalid token ends it.
                        if (retry > 0) {
                            if (callback != null) {
                                callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                            }
                            retry = 0;
                        } else {
                            retry++;
                            // 获取Token
                            IMLibRTCClient.getInstance().getRTCToken(room.getRoomId(), new RongIMClient.ResultCallback<String>() {
                                @Override
                                public void onSuccess(String token) {
                                    rtcToken = token;
                                    // Resends through the public overload, so it goes to
                                    // getMediaServer() with reTry false, even if this attempt used
                                    // the cached IP.
                                    sendSDPOffer(room, description, callback);
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    // Reset so that the next offer may try a refresh again.
                                    retry = 0;

                                    FinLog.d(TAG, "getRTCToken: " + errorCode);
                                    if (callback != null) {
                                        callback.onFailed(RTCErrorCode.RongRTCTokenError);
                                    }
                                }
                            });
                        }
                    } else {
                        // Any other result code, listed server error or not, fails the offer.
                        FinLog.d(TAG, "sendSDPOffer server errorCode: " + errorCode);
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                } catch (JSONException e) {
                    FinLog.d(TAG, "sendSDPOffer JSONException exception: " + e);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                FinLog.e(TAG, "sendSDPOffer onFailure errorCode: " + code);
                if (callback != null) {
                    // Any non-success HTTP status is reported as a timeout error.
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpTimeoutError);
                }
            }

            @Override
            public void onError(IOException exception) {
                FinLog.e(TAG, "sendSDPOffer onError exception: " + exception);
                // Falls back only on a first attempt, only when name resolution failed, and only
                // if an IP has been cached; other I/O errors fail straight away.
                if (!reTry && exception instanceof UnknownHostException && !TextUtils.isEmpty(lastSuccessIp)) {
                    sendSDPOffer(room, description, lastSuccessIp, true, callback);
                } else {
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                    }
                }
            }
        });
    }

    /**
     * Resolution changes go only to the resolved server; no caller shown passes the cached IP
     * here.
     */
    private void changeResolution(final String roomId, HttpClient.ResultCallback callback) {
        changeResolution(roomId, getMediaServer(), false, callback);
    }

    /**
     * Posts {resolutionInfo} to server + /server/resolution/change and hands the caller's callback
     * straight to the HTTP client, so no result code is interpreted here.
     */
    private void changeResolution(final String roomId, final String server, final boolean reTry, final HttpClient.ResultCallback callback) {
        JSONObject resolutinInfo = RongRTCLocalSourceManager.getInstance().getResolutinInfo();
        JSONObject params = new JSONObject();
        try {
            params.put("resolutionInfo", resolutinInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder()
                .url(server + CHANGERESOLUTION)
                .method("POST")
                .header("clientVersion", CLIENT_VERSION)
                .header("App-Key", CenterManager.getInstance().getAppKey())
                .header("Token", getRtcToken())
                .header("RoomId", roomId)
                .body(params.toString())
                .build();

        HttpClient.getDefault().request(request, callback);
    }

    /**
     * Builds the subscribe list from the streams of every remote user that are SUBSCRIBING or
     * SUBSCRIBED, each as an object with a uri. A stream whose JSON fails to build is left out
     * without logging.
     */
    private JSONArray parseSubscribeList(RongRTCRoom room) {
        JSONArray jsonArray = new JSONArray();
        Map<String, RongRTCRemoteUser> userMap = room.getRemoteUsers();
        for (RongRTCRemoteUser user : userMap.values()) {
            for (RongRTCAVInputStream remoteStream : user.getRemoteAVStreams()) {
                if (remoteStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING) ||
                        remoteStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                    try {
                        JSONObject streamInfo = new JSONObject();
                        streamInfo.put("uri", remoteStream.getMediaUrl());
                        if (MediaType.VIDEO.equals(remoteStream.getMediaType())) {
                            // getSimulcast() returns a string; only "1" maps to simulcast 1, and
                            // every other value, including any layer other than "1", maps to 2.
                            if (remoteStream.getSimulcast().equals("1")) {
                                streamInfo.put("simulcast", 1);
                            } else {
                                streamInfo.put("simulcast", 2);
                            }
                        }
                        jsonArray.put(streamInfo);
                    } catch (JSONException e) {

                    }
                }
            }
        }
        Log.i(TAG, "parseSubscribeList () SubscribeList : " + jsonArray.toString());
        return jsonArray;
    }

    /**
     * Turns each array element into a MediaResourceInfo. Elements that throw JSONException are
     * logged and skipped, so the list can be shorter than the array.
     */
    final List<MediaResourceInfo> parsePublishList(JSONArray array) {
        List<MediaResourceInfo> mediaResourceInfoList = null;
        if (array != null) {
            mediaResourceInfoList = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = (JSONObject) array.get(i);
                    mediaResourceInfoList.add(new MediaResourceInfo(json));
                } catch (JSONException e) {
                    FinLog.i(TAG, "e.getMessage() = " + e.getMessage());
                }
            }
        }
        FinLog.i(TAG, "parsePublishList size: " + mediaResourceInfoList.size());
        return mediaResourceInfoList;
    }

    /**
     * Public entry point for leaving: targets the resolved server, with the IP fallback still
     * allowed.
     */
    public void quit(String roomId, QuitCallback callback) {
        quit(roomId, getMediaServer(), false, callback);
    }

    /**
     * Posts {token} to server + /exit. Success means only a resultCode string equal to "10000";
     * other codes, unparsable replies and non-success statuses all report RongRTCCodeHttpError.
     * Unknown-host errors retry once against the cached IP, as sendSDPOffer does, but quit never
     * writes to the cache.
     */
    final void quit(final String roomId, final String server, final boolean reTry, final QuitCallback callback) {
        JSONObject info = new JSONObject();
        try {
            info.put("token", getRtcToken());
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }

        Request req = new Request.Builder()
                .url(server + EXIT)
                .method("POST")
                .header("clientVersion", CLIENT_VERSION)
                .header("App-Key", CenterManager.getInstance().getAppKey())
                .header("Token", getRtcToken())
                .header("RoomId", roomId)
                .body(info.toString())
                .build();

        HttpClient.getDefault().request(req, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(final String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    String resultCode = json.getString("resultCode");
                    if (resultCode.equals("10000")) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                        }
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }

            @Override
            public void onError(IOException exception) {
                if (!reTry && exception instanceof UnknownHostException && !TextUtils.isEmpty(lastSuccessIp)) {
                    quit(roomId, lastSuccessIp, true, callback);
                } else {
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                    }
                }
            }
        });
    }


    /**
     * Affects only later resolutions, that is, before the first use or after release(), because a
     * resolved mediaServer is kept.
     */
    public static void setMediaServerUrl(String serverUrl) {
        RONG_RTC_MEDIA_SERVER_URL = serverUrl;
    }

    private String getRtcToken() {
        return this.rtcToken;
    }

    public void setRtcToken(String rtcToken) {
        this.rtcToken = rtcToken;
    }

    /**
     * Resolves lazily. parseVoIPInfo always ends by setting a value, falling back to the default
     * URL when nothing usable is found.
     */
    private String getMediaServer() {
        if (TextUtils.isEmpty(mediaServer)) {
            parseVoIPInfo();
        }
        return this.mediaServer;
    }

    /**
     * Zero means no engine entry supplied a limit, so 30 is used.
     */
    public int getMaxStreamCount() {
        return maxStreamCount == 0 ? 30 : maxStreamCount;
    }

    /**
     * Takes mediaServer and maxStreamCount from the callEngine entries whose engineType equals
     * ENGING_330; if several match, the last one wins. A JSONException part way through keeps
     * whatever was already set, and an empty result falls back to the default URL.
     */
    private void parseVoIPInfo() {
        String voipInfo = IMLibRTCClient.getInstance().getVoIPInfo();
        if (TextUtils.isEmpty(voipInfo)) {
            this.mediaServer = RONG_RTC_MEDIA_SERVER_URL;
        } else {
            try {
                JSONObject object = new JSONObject(voipInfo);
                JSONArray callEngines = object.getJSONArray("callEngine");
                for (int i = 0; i < callEngines.length(); i++) {
                    JSONObject json = (JSONObject) callEngines.get(i);
                    if (json.getInt("engineType") == ENGING_330) {
                        this.mediaServer = json.getString("mediaServer");
                        this.maxStreamCount = json.getInt("maxStreamCount");
                    }
                }
            } catch (JSONException e) {
                RLog.d(TAG, "parseVoIPInfo error");
            }

            if (TextUtils.isEmpty(mediaServer)) {
                this.mediaServer = RONG_RTC_MEDIA_SERVER_URL;
            }
        }
    }

    /**
     * Clears the token and the resolved server, so the next request reads the VoIP info again. The
     * cached IP, maxStreamCount and retry are left as they are.
     */
    public void release() {
        this.rtcToken = null;
        this.mediaServer = null;
    }

    /**
     * Skips the work if the cache is under two hours old and already holds an IP for this same
     * media server. For example, cached at t, a response at t + 90 min does nothing, but one at
     * t + 125 min resolves the host again. commit() writes the preferences synchronously on the
     * calling thread.
     */
    final void cacheLastSuccessIpIfNeeded() {
        long time = System.currentTimeMillis();
        if (time - lastSuccessIpTime < TIME_OUT &&
                (!TextUtils.isEmpty(lastSuccessIp) && getMediaServer().equals(lastSuccessMediaServerAddress))) {
            return;
        }
        // If resolution fails, nothing is stored and the older cache entry stays in use.
        String ip = getHostIp();
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        SharedPreferences shared = this.context.getSharedPreferences(RONG_RTC_MEDIA_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // Memory and preferences are updated together, so init after a restart sees the same three
        // values.
        lastSuccessIp = ip;
        lastSuccessIpTime = time;
        lastSuccessMediaServerAddress = getMediaServer();
        editor.putString(LAST_SUCCESS_IP, ip);
        editor.putLong(LAST_SUCCESS_IP_TIME, time);
        editor.putString(LAST_SUCCESS_Media_Server_Address, lastSuccessMediaServerAddress);

        editor.commit();
    }

    /**
     * Rebuilds the server URL with its host replaced by the resolved address, keeping the scheme
     * and any non-default port. For example, http on port 8080 keeps ":8080", while https on 443
     * drops the port. Any path is dropped, and every failure returns null after logging.
     */
    private String getHostIp() {
        try {
            URL url = new URL(getMediaServer());
            // InetAddress.getByName blocks the calling thread during DNS lookup, which here is the
            // HTTP response callback.
            String hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
            String hostIp = url.getProtocol() + "://" + hostAddress;
            if (url.getPort() != -1 && url.getPort() != url.getDefaultPort()) {
                hostIp += ":" + url.getPort();
            }
            return hostIp;
        } catch (MalformedURLException e) {
            FwLog.write(2, 2048, "L-dns_parse-F", "catch", new Object[]{"MalformedURLException"});
            RLog.e(TAG, "MalformedURLException ", e);
        } catch (UnknownHostException e) {
            FwLog.write(2, 2048, "L-dns_parse-F", "catch", new Object[]{"UnknownHostException"});
            RLog.e(TAG, "UnknownHostException ", e);
        } catch (Exception e) {
            FwLog.write(2, 2048, "L-dns_parse-F", "catch|stacks", "Exception", FwLog.stackToString(e));
        }

        return null;
    }

    /**
     * Sends the current resolution from the local source manager and only logs the outcome;
     * nothing is reported back to a caller.
     */
    public void onResloutionChanged(String roomId) {
        changeResolution(roomId, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String data) {
                // Preset to the unknown-error value, so that a reply without a readable resultCode
                // still gives a number to map and log.
                String resultCode = String.valueOf(RTCErrorCode.UNKNOWN_ERROR.getValue());
                try {
                    resultCode = new JSONObject(data).getString("resultCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RTCErrorCode errorCode = RTCErrorCode.valueOf(Integer.parseInt(resultCode));
                if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
                    FinLog.i(TAG, "onResloutionChanged() success");
                } else {
                    FinLog.i(TAG, "onResloutionChanged() failed errorCode: " + errorCode);
                }
            }

            @Override
            public void onFailure(int code) {
                FinLog.i(TAG, "onResloutionChanged() onFailure() errorCode: " + code);
            }

            @Override
            public void onError(IOException exception) {
                FinLog.i(TAG, "onResloutionChanged() onError() exception: " + exception.toString());
            }
        });
    }
}

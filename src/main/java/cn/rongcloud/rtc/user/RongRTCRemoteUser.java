/*
 * Holds a remote participant's incoming audio/video streams and sends subscription requests for
 * them through RongRTCPubSubClient. Streams are added without duplicates, keyed by media type plus
 * media id, either directly or by parseRemoteUsers, which builds a user from a JSON array of
 * resources. The exchange methods set the simulcast value on every video stream and then
 * resubscribe the whole list.
 */
package cn.rongcloud.rtc.user;

import android.text.TextUtils;

import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongRTCRemoteUser extends RongRTCUser {
    private static final String TAG = "RongRTCRemoteUser";
    /**
     * Replaced by the list passed to the three-argument constructor; that list is kept by
     * reference, not copied.
     */
    private List<RongRTCAVInputStream> remoteAVStreams = new ArrayList<>();

    public void addAVStream(RongRTCAVInputStream inputStream) {

        // A stream whose media type and id are already present is ignored, so the first stream
        // with that key stays.
        if (!containsAVInputStream(inputStream)) {
            remoteAVStreams.add(inputStream);
        }
    }


    public void removeAVStream(RongRTCAVInputStream inputStream) {
        if (containsAVInputStream(inputStream)) {

            // Removal goes through List.remove, which uses the stream's equals rather than the
            // type-and-id check above.
            remoteAVStreams.remove(inputStream);
        }
    }


    public boolean containsAVInputStream(RongRTCAVInputStream inputStream) {

        boolean isContains = false;
        if (remoteAVStreams != null) {
            for (RongRTCAVInputStream item : remoteAVStreams) {
                // Both media type and media id must match, so an audio stream and a video stream
                // that share an id count as different.
                if (item.getMediaType() == inputStream.getMediaType()) {
                    if (item.getMediaId().equals(inputStream.getMediaId())) {
                        isContains = true;
                        break;
                    }

                }
            }
        }

        return isContains;
    }

    public void subscribeAvStream(final List<RongRTCAVInputStream> list, final RongRTCResultUICallBack subscribeCallback) {
        RongRTCPubSubClient.getInstance().subscribeResources(list, subscribeCallback);
    }

    public void unSubscribeAVStream(List<RongRTCAVInputStream> list, RongRTCResultUICallBack unSubscribeCallback) {
        RongRTCPubSubClient.getInstance().unSubscribeResources(list, unSubscribeCallback);
    }

    public void exchangeStreamToTinyStream(final RongRTCResultUICallBack resultCallback) {
        FinLog.e(TAG,"exchangeStreamToTinyStream, userId = " + getUserId());
        // Only video streams change; audio entries are resubscribed as they are, since the whole
        // list is sent.
        for (RongRTCAVInputStream avInputStream : remoteAVStreams) {
            if (avInputStream.getMediaType() == MediaType.VIDEO) {
                avInputStream.setSimulcast("2");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, resultCallback);
    }

    public void exchangeStreamToNormalStream(final RongRTCResultUICallBack resultCallback) {
        FinLog.e(TAG,"exchangeStreamToNormalStream, userId = " + getUserId());
        // Works like exchangeStreamToTinyStream but sets "1" on each video stream.
        for (RongRTCAVInputStream avInputStream : remoteAVStreams) {
            if (avInputStream.getMediaType() == MediaType.VIDEO) {
                avInputStream.setSimulcast("1");
            }
        }

        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, resultCallback);
    }


    public List<RongRTCAVInputStream> getRemoteAVStreams() {


        return remoteAVStreams;
    }

    public RongRTCAVInputStream getInputStream(String mediaUrl) {

        RongRTCAVInputStream inputStream = null;
        if (remoteAVStreams != null) {
            if (!TextUtils.isEmpty(mediaUrl)) {

                for (RongRTCAVInputStream temp : remoteAVStreams) {
                    // This matches on the media URL, not on the tag field. If several streams
                    // match, the last one wins. A null or empty URL gives null.
                    if (mediaUrl.equals(temp.getMediaUrl())) {
                        inputStream = temp;
                    }
                }
            }
        }

        return inputStream;
    }

    public RongRTCRemoteUser(String userId, String extra) {
        super(userId,extra);
    }

    public RongRTCRemoteUser(String userId, String extra, List<RongRTCAVInputStream> remoteAVStreams) {
        super(userId,extra);
        this.remoteAVStreams = remoteAVStreams;
    }

    @Override
    public void release() {
        // Each stream is released but stays in the list; clearAVInputStreams is what empties it.
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            stream.release();
        }
    }

    public void clearAVInputStreams(){
        if (remoteAVStreams != null) {
            remoteAVStreams.clear();
        }
    }
    @Override
    public boolean equals(Object obj) {
        // Falls back to comparing user ids with TextUtils.equals, so two RongRTCRemoteUser objects
        // with the same user id are equal, including when both ids are null.
        boolean isEqual = super.equals(obj);
        if (!isEqual && obj instanceof RongRTCRemoteUser) {
            isEqual = TextUtils.equals(getUserId(), ((RongRTCRemoteUser) obj).getUserId());
        }
        return isEqual;
    }

    public static RongRTCRemoteUser parseRemoteUsers(String targetId, String fastJson) {
        String msid;
        int mediaType;
        String mediaUrl;
        String tag;
        int state;

        // The user gets the target id as its user id and a null extra; a null or empty JSON string
        // gives a user with no streams.
        RongRTCRemoteUser remoteUser = new RongRTCRemoteUser(targetId, null);
        if (!TextUtils.isEmpty(fastJson)) {
            try {
                JSONArray jsonArray = new JSONArray(fastJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element needs msid, mediaType, uri and state. A missing key throws
                    // JSONException, which stops the loop, but streams added before it stay on the
                    // returned user.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    msid = jsonObject.getString("msid");
                    mediaType = jsonObject.getInt("mediaType");
                    mediaUrl = jsonObject.getString("uri");
                    // The tag is the part of msid after the first '_'. For example,
                    // "u1_video" gives "video". With no '_', indexOf returns -1, so the whole msid
                    // is used.
                    int begin = msid.indexOf('_');
                    tag = msid.substring(begin + 1, msid.length());
                    state = jsonObject.getInt("state");
                    ResourceState resourceState = ResourceState.valueOf(state);
                    MediaType type = MediaType.getMediaType(mediaType);
                    // APPLICATION resources are skipped. All others go through addAVStream, so a
                    // repeated type-and-id pair is kept only once.
                    if (type != MediaType.APPLICATION) {
                        remoteUser.addAVStream(new RongRTCAVInputStream(msid, type, mediaUrl, tag, targetId, resourceState));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return remoteUser;
    }
}

// Stand-in for the IM library's service side: an in-memory IM service in this process with one
// signed-in client. It keeps RTC rooms (members with their data, room data, outer data) and the
// messages the client sent. The public static methods are host side, for tests and examples.
package io.rong.imlib;

import android.content.Context;
import android.util.Log;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IMService {

    private static final String TAG = "IMService";
    static final int TYPE_ROOM = 1;
    static final int TYPE_USER = 2;
    static final Object LOCK = new Object();

    // The client: set by RongIMClient.init / connect.
    static final List<IMLibExtensionModule> modules = new CopyOnWriteArrayList<>();
    static final Map<String, Class<? extends MessageContent>> messageTypes = new ConcurrentHashMap<>();
    static volatile RongIMClient.ConnectionStatusListener.ConnectionStatus status =
            RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private static Context context;
    private static String userId;

    // The service.
    private static final Map<String, Room> rooms = new HashMap<>();
    private static final List<Message> sentMessages = new ArrayList<>();
    private static String voipInfo;
    private static String rtcConfig = "{\"h264Profile\":\"baseline\"}";
    private static int lastMessageId;

    static final class Room {
        final Map<String, Map<String, String>> members = new LinkedHashMap<>();
        final Map<String, String> data = new HashMap<>();
        final Map<String, String> outer = new HashMap<>();
        final Map<String, Map<String, String>> userOuter = new HashMap<>();

        List<RTCUser> users() {
            List<RTCUser> list = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> e : members.entrySet()) {
                list.add(new RTCUser(e.getKey(), e.getValue()));
            }
            return list;
        }
    }

    private IMService() {
    }

    // ---- host side ----

    /**
     * host side: puts a member (another user, or the signed-in one) into a room with the given
     * data, replacing its data if already there, and tells the room action listener (onJoined).
     */
    public static void putRemoteMember(String roomId, String userId, Map<String, String> data) {
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            if (room == null) {
                room = new Room();
                rooms.put(roomId, room);
            }
            room.members.put(userId, data == null ? new HashMap<String, String>() : new HashMap<>(data));
        }
        membersChanged(roomId);
    }

    /** host side: takes a member out of a room and tells the room action listener (onJoined). */
    public static void removeRemoteMember(String roomId, String userId) {
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            if (room == null || room.members.remove(userId) == null) {
                return;
            }
            room.userOuter.remove(userId);
        }
        membersChanged(roomId);
    }

    /** host side: the members of a room with a copy of their data (empty if no such room). */
    public static List<RTCUser> getMembers(String roomId) {
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            return room == null ? new ArrayList<RTCUser>() : room.users();
        }
    }

    /** host side: a copy of the room's own (type 1 inner) data. */
    public static Map<String, String> getRoomData(String roomId) {
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            return room == null ? new HashMap<String, String>() : new HashMap<>(room.data);
        }
    }

    /** host side: the messages the client sent, oldest first (sendMessage and datum messages). */
    public static List<Message> getSentMessages() {
        synchronized (LOCK) {
            return new ArrayList<>(sentMessages);
        }
    }

    /**
     * host side: delivers a message as the IM connection does when one arrives: to the routers
     * added through ModuleManager.addMessageRouter, then, if none handled it, to the modules'
     * onReceiveMessage. Runs on the calling thread. Returns whether someone handled it.
     */
    public static boolean deliverMessage(Message msg) {
        if (ModuleManager.route(msg, 0, false, 0)) {
            return true;
        }
        for (IMLibExtensionModule module : modules) {
            if (module.onReceiveMessage(msg, 0, false, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * host side: a message from a member of a room arrives as encoded content: it is decoded with
     * the type registered for objectName (content stays null for an unknown type) and delivered.
     */
    public static Message receiveMessage(String roomId, String senderUserId, String objectName, byte[] content) {
        Message msg = new Message();
        msg.setConversationType(Conversation.ConversationType.RTC_ROOM);
        msg.setTargetId(roomId);
        msg.setSenderUserId(senderUserId);
        msg.setObjectName(objectName);
        msg.setContent(decode(objectName, content));
        synchronized (LOCK) {
            msg.setMessageId(++lastMessageId);
        }
        msg.setSentTime(System.currentTimeMillis());
        deliverMessage(msg);
        return msg;
    }

    /** host side: as above, with the content encoded here (the type must carry @MessageTag). */
    public static Message receiveMessage(String roomId, String senderUserId, MessageContent content) {
        String objectName = content.getClass().getAnnotation(MessageTag.class).value();
        return receiveMessage(roomId, senderUserId, objectName, content.encode());
    }

    /** host side: the VoIP info JSON getVoIPInfo answers (null by default). */
    public static void setVoIPInfo(String json) {
        synchronized (LOCK) {
            voipInfo = json;
        }
    }

    /** host side: the JSON getRTCConfig answers (default {"h264Profile":"baseline"}). */
    public static void setRTCConfig(String json) {
        synchronized (LOCK) {
            rtcConfig = json;
        }
    }

    /**
     * host side: back to a fresh process: signs out without callbacks, destroys the modules,
     * forgets message types, routers, listeners, rooms, sent messages and settings.
     */
    public static void reset() {
        for (IMLibExtensionModule module : modules) {
            module.onDestroy();
        }
        modules.clear();
        messageTypes.clear();
        ModuleManager.clear();
        IMLibRTCClient.setRtcRoomActionListener(null);
        RongIMClient.clearListener();
        synchronized (LOCK) {
            context = null;
            userId = null;
            status = RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
            rooms.clear();
            sentMessages.clear();
            voipInfo = null;
            rtcConfig = "{\"h264Profile\":\"baseline\"}";
            lastMessageId = 0;
        }
    }

    // ---- client side, used by RongIMClient and IMLibRTCClient ----

    /** Returns the modules of an earlier init, which the caller destroys. */
    static List<IMLibExtensionModule> setApp(Context ctx) {
        List<IMLibExtensionModule> old = new ArrayList<>(modules);
        modules.clear();
        synchronized (LOCK) {
            context = ctx;
        }
        return old;
    }

    static boolean isInitialized() {
        synchronized (LOCK) {
            return context != null;
        }
    }

    /** Signs in (or out with null); returns whether someone was signed in before. */
    static boolean signIn(String user) {
        synchronized (LOCK) {
            boolean was = userId != null;
            userId = user;
            return was;
        }
    }

    static String currentUserId() {
        synchronized (LOCK) {
            return userId;
        }
    }

    static String voipInfo() {
        synchronized (LOCK) {
            return voipInfo;
        }
    }

    static String rtcConfig() {
        synchronized (LOCK) {
            return userId == null ? null : rtcConfig;
        }
    }

    /** null when signed in and a member of the room, else the error to report. Holds LOCK. */
    static RongIMClient.ErrorCode checkMember(String roomId) {
        if (userId == null) {
            return RongIMClient.ErrorCode.NOT_CONNECTED;
        }
        Room room = rooms.get(roomId);
        return room != null && room.members.containsKey(userId) ? null : RongIMClient.ErrorCode.NOT_IN_ROOM;
    }

    /** Adds the signed-in user to the room; returns the members, or null when not signed in. */
    static List<RTCUser> join(String roomId) {
        boolean added;
        List<RTCUser> users;
        synchronized (LOCK) {
            if (userId == null) {
                return null;
            }
            Room room = rooms.get(roomId);
            if (room == null) {
                room = new Room();
                rooms.put(roomId, room);
            }
            added = !room.members.containsKey(userId);
            if (added) {
                room.members.put(userId, new HashMap<String, String>());
            }
            users = room.users();
        }
        if (added) {
            membersChanged(roomId);
        }
        return users;
    }

    static RongIMClient.ErrorCode exit(String roomId) {
        synchronized (LOCK) {
            RongIMClient.ErrorCode error = checkMember(roomId);
            if (error != null) {
                return error;
            }
            Room room = rooms.get(roomId);
            room.members.remove(userId);
            room.userOuter.remove(userId);
            if (room.members.isEmpty()) {
                rooms.remove(roomId);
            }
        }
        membersChanged(roomId);
        return null;
    }

    static String newRtcToken(String roomId) {
        return roomId + "/" + currentUserId() + "/" + UUID.randomUUID();
    }

    /** Type 1: the room's data; type 2: the signed-in member's data (which raises onJoined). */
    static RongIMClient.ErrorCode putInner(String roomId, int type, String key, String value,
                                           String objectName, String content) {
        synchronized (LOCK) {
            RongIMClient.ErrorCode error = check(roomId, type, key);
            if (error != null) {
                return error;
            }
            Room room = rooms.get(roomId);
            (type == TYPE_ROOM ? room.data : room.members.get(userId)).put(key, value);
            sendDatumMessage(roomId, objectName, content);
        }
        if (type == TYPE_USER) {
            membersChanged(roomId);
        }
        return null;
    }

    /** Outer data: type 1 the room's, type 2 the signed-in member's. */
    static RongIMClient.ErrorCode putOuter(String roomId, int type, String key, String value,
                                           String objectName, String content) {
        synchronized (LOCK) {
            RongIMClient.ErrorCode error = check(roomId, type, key);
            if (error == null) {
                outer(roomId, type).put(key, value);
                sendDatumMessage(roomId, objectName, content);
            }
            return error;
        }
    }

    static RongIMClient.ErrorCode deleteOuter(String roomId, int type, String[] keys,
                                              String objectName, String content) {
        synchronized (LOCK) {
            RongIMClient.ErrorCode error = check(roomId, type, keys == null ? null : "");
            if (error == null) {
                Map<String, String> outer = outer(roomId, type);
                for (String key : keys) {
                    outer.remove(key);
                }
                sendDatumMessage(roomId, objectName, content);
            }
            return error;
        }
    }

    /** Fills result with the asked keys that are set (all of them for null keys). */
    static RongIMClient.ErrorCode getOuter(String roomId, int type, String[] keys, Map<String, String> result) {
        synchronized (LOCK) {
            RongIMClient.ErrorCode error = check(roomId, type, "");
            if (error == null) {
                Map<String, String> outer = outer(roomId, type);
                if (keys == null) {
                    result.putAll(outer);
                } else {
                    for (String key : keys) {
                        if (outer.containsKey(key)) {
                            result.put(key, outer.get(key));
                        }
                    }
                }
            }
            return error;
        }
    }

    /** Fills in sender, id and time, and keeps the message. */
    static RongIMClient.ErrorCode send(Message msg) {
        synchronized (LOCK) {
            if (userId == null) {
                return RongIMClient.ErrorCode.NOT_CONNECTED;
            }
            msg.setSenderUserId(userId);
            msg.setMessageId(++lastMessageId);
            msg.setSentTime(System.currentTimeMillis());
            sentMessages.add(msg);
            return null;
        }
    }

    private static RongIMClient.ErrorCode check(String roomId, int type, String key) {
        if (key == null || (type != TYPE_ROOM && type != TYPE_USER)) {
            return RongIMClient.ErrorCode.PARAMETER_ERROR;
        }
        return checkMember(roomId);
    }

    private static Map<String, String> outer(String roomId, int type) {
        Room room = rooms.get(roomId);
        if (type == TYPE_ROOM) {
            return room.outer;
        }
        Map<String, String> map = room.userOuter.get(userId);
        if (map == null) {
            map = new HashMap<>();
            room.userOuter.put(userId, map);
        }
        return map;
    }

    /** A datum call with an object name also sends that message to the room. Holds LOCK. */
    private static void sendDatumMessage(String roomId, String objectName, String content) {
        if (objectName == null) {
            return;
        }
        Message msg = new Message();
        msg.setConversationType(Conversation.ConversationType.RTC_ROOM);
        msg.setTargetId(roomId);
        msg.setObjectName(objectName);
        msg.setContent(decode(objectName, content == null ? null : content.getBytes(Charset.defaultCharset())));
        send(msg);
    }

    private static MessageContent decode(String objectName, byte[] content) {
        Class<? extends MessageContent> type = objectName == null ? null : messageTypes.get(objectName);
        if (type == null || content == null) {
            return null;
        }
        try {
            return type.getConstructor(byte[].class).newInstance((Object) content);
        } catch (Exception e) {
            Log.w(TAG, "decode " + objectName + " failed: " + e);
            return null;
        }
    }

    /** Tells the room action listener the members, if the signed-in user is one of them. */
    private static void membersChanged(String roomId) {
        List<RTCUser> users;
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            if (userId == null || room == null || !room.members.containsKey(userId)) {
                return;
            }
            users = room.users();
        }
        IMLibRTCClient.RTCRoomActionListener listener = IMLibRTCClient.listener;
        if (listener != null) {
            listener.onJoined(roomId, users);
        }
    }
}

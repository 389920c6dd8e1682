// Stand-in for the IM library's conversation model (io.rong.imlib.model.Conversation): only the
// conversation types.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE, GROUP, CHATROOM, SYSTEM, RTC_ROOM
    }
}

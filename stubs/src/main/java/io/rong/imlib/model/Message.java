// Stand-in for the IM library's message (io.rong.imlib.model.Message): a content with its
// conversation, target (the room id for RTC_ROOM), sender and object name.
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

public class Message {

    private Conversation.ConversationType conversationType;
    private String targetId;
    private String senderUserId;
    private String objectName;
    private MessageContent content;
    private int messageId;
    private long sentTime;

    /** The object name is taken from the content's @MessageTag, if it has one. */
    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message msg = new Message();
        msg.setTargetId(targetId);
        msg.setConversationType(type);
        msg.setContent(content);
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        msg.setObjectName(tag == null ? null : tag.value());
        return msg;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    @Override
    public String toString() {
        return "Message{id=" + messageId + ", type=" + conversationType + ", target=" + targetId
                + ", sender=" + senderUserId + ", objectName=" + objectName + "}";
    }
}

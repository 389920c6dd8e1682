// Stand-in for the media engine (no native code): replaces the engine's SessionDescription, an
// SDP text with its type.
package cn.rongcloud.rtc.core;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}

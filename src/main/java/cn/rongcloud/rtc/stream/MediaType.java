package cn.rongcloud.rtc.stream;

/**
 * 媒体类型
 */
public enum MediaType {
    /**
     * audio 音频
     */
    AUDIO(0, "audio"),
    /**
     * video 视频
     */
    VIDEO(1, "video"),
    /**
     * application 自定义数据
     */
    APPLICATION(2, "application");

    private int value;
    private String description;

    MediaType(int mValue, String mDescription) {
        this.value = mValue;
        this.description = mDescription;
    }

    /**
     * 将传入的值转化为 MediaType
     * @param value
     * @return
     */
    public static MediaType getMediaType(int value) {
        // Matches on the int value, not the ordinal or the description.
        for (MediaType mediaType : values()) {
            if (value == mediaType.getValue()) {
                return mediaType;
            }
        }
        // An unknown value falls back to AUDIO, never null, so callers cannot tell a bad value
        // from real audio.
        return AUDIO;
    }

    /**
     * 获取 MediaType 的值
     * @return
     */
    public final int getValue() {
        return value;
    }

    /**
     * 获取 MediaType 的描述
     * @return
     */
    public final String getDescription() {
        return description;
    }
}

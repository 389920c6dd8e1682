package cn.rongcloud.rtc.stream;

/**
 * 流资源状态
 */
public enum ResourceState {

    /**
     * DISABLED 关闭
     */
    DISABLED(0),

    /**
     * NORMAL 正常
     */
    NORMAL(1);

    int value;

    /**
     * 将传入的值转化为 ResourceState，未匹配时返回 NORMAL
     * @param value
     * @return
     */
    public static ResourceState valueOf(int value) {
        for (ResourceState state : values()) {
            if (value == state.value) {
                return state;
            }
        }
        // An unknown value reads as NORMAL, never DISABLED, so a bad value leaves the resource
        // enabled.
        return NORMAL;
    }

    ResourceState(int value) {
        this.value = value;
    }

    /**
     * 获取资源状态的值
     * @return
     */
    public final int getValue() {
        return value;
    }
}

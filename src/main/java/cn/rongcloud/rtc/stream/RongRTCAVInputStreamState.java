/*
 * Enumerates the subscription states of an incoming stream, each pairing an int code with a text
 * label. getAVInputStreamState turns a stored code back into a constant by scanning every value in
 * declaration order.
 */
package cn.rongcloud.rtc.stream;

/**
 * 订阅流状态
 */
public enum RongRTCAVInputStreamState {
    /**
     * 初始化
     */
    INIT(0, "init"),
    /**
     * 开始订阅
     */
    SUBSCRIBING(1, "subscribing"),
    /**
     * 订阅成功
     */
    SUBSCRIBED(2, "Subscribed"),
    /**
     * 取消订阅流中
     */
    UNSUBSCRIBING(3, "unSubscribing");

    RongRTCAVInputStreamState(int mValue, String mDescription) {
        this.value = mValue;
        this.description = mDescription;
    }

    private int value;
    private String description;

    /**
     * 根据传入的值获取订阅流状态
     * @param value
     * @return
     */
    public static RongRTCAVInputStreamState getAVInputStreamState(int value) {
        for (RongRTCAVInputStreamState state : values()) {
            if (value == state.getValue()) {
                return state;
            }
        }
        // Unknown codes never yield null: for example, 7 or -1 falls through the loop and comes
        // back as INIT.
        return INIT;
    }

    /**
     * 获取当前订阅流状态的值
     * @return
     */
    public final int getValue() {
        return value;
    }

    /**
     * 获取当前订阅流状态的描述
     * @return
     */
    public final String getDescription() {
        return description;
    }
}

/*
 * Maps numeric result codes to enum constants, each holding its number. The media server sends
 * 10000 for success and 4xxxx for its errors, the SDK uses 5xxxx for its own errors, and valueOf
 * converts a number back to a constant.
 */
package cn.rongcloud.rtc;

/**
 * RTC 错误码。媒体服务器的结果码以数字返回，由 {@link #valueOf(int)} 转换。
 */
public enum RTCErrorCode {

    /**
     * 成功（媒体服务器返回的结果码）
     */
    RongRTCCodeServerOK(10000),

    // 媒体服务器返回的错误
    RongRTCCodeJsonFormatError(40001),
    RongRTCCodeSdpFormatError(40002),
    RongRTCCodeUdpChannelError(40003),
    RongRTCCodeHeaderMissing(40004),
    RongRTCCodeNotFound(40005),
    RongRTCCodeAuthHostError(40006),
    RongRTCCodeAppKeyInvalid(40007),
    RongRTCCodeTokenInvalid(40008),
    RongRTCCodeUndefined(40009),

    // SDK 内部错误
    RongRTCCodeParameterError(50001),
    RongRTCCodeSignalServerNotConnect(50002),
    RongRTCCodeJoinRepeatedRoom(50003),
    RongRTCCodeJoinPermissionDeny(50004),
    RongRTCCodeNotInRoom(50005),
    RongRTCCodeIMError(50006),
    RongRTCCodeHttpError(50007),
    RongRTCCodeHttpTimeoutError(50008),
    RongRTCCodeSignalRequestError(50009),
    RongRTCCodeRTCConnectionIsNull(50010),
    RongRTCCodeSessionDegotiateOfferError(50011),
    RongRTCCodeSessionDegotiateSetRemoteError(50012),
    RongRTCCodePublishStreamsHasReachedMaxCount(50013),
    RongRTCTokenError(50014),

    /**
     * 未知错误，无法识别的错误码都转换为它
     */
    UNKNOWN_ERROR(-1);

    /**
     * Unique across the constants, so valueOf maps each number back to exactly one constant.
     */
    private final int value;

    RTCErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 将数字错误码转换为 RTCErrorCode，未匹配时返回 UNKNOWN_ERROR，不返回 null
     */
    public static RTCErrorCode valueOf(int value) {
        // Linear scan over all constants. For example, 40008 returns RongRTCCodeTokenInvalid,
        // while 12345 matches nothing and falls through to UNKNOWN_ERROR.
        for (RTCErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        // An input of -1 already matches UNKNOWN_ERROR inside the loop, so both paths give the
        // same constant.
        return UNKNOWN_ERROR;
    }
}

/*
 * Base for room users. It holds a user id and an extra string set once at construction, and
 * requires each subclass to release the stream resources it holds.
 */
package cn.rongcloud.rtc.user;

/**
 * 房间内用户的基类，本地用户与远端用户都继承它。
 */
public abstract class RongRTCUser {
    private String userId;
    private String extra;

    public RongRTCUser(String userId, String extra) {
        this.userId = userId;
        this.extra = extra;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * 释放用户持有的流资源
     */
    public abstract void release();
}

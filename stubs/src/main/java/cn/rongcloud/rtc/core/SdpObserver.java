// Stand-in for the media engine (no native code): replaces the engine's SdpObserver. The engine
// calls it on its engine thread.
package cn.rongcloud.rtc.core;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

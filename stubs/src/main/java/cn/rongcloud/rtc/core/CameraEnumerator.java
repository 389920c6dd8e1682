// Stand-in for the media engine (no native code): replaces the engine's CameraEnumerator.
package cn.rongcloud.rtc.core;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
                                       CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

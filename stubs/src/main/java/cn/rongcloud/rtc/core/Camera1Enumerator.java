// Stand-in for the media engine (no native code): replaces the engine's Camera1Enumerator. It
// offers a back and a front camera; their capturer makes frames without a camera device.
package cn.rongcloud.rtc.core;

public class Camera1Enumerator implements CameraEnumerator {
    static final String BACK = "Camera 0, Facing back, Orientation 90";
    static final String FRONT = "Camera 1, Facing front, Orientation 270";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new Camera1Capturer(FRONT.equals(deviceName), captureToTexture, eventsHandler);
    }
}

// Stand-in for the media engine (no native code): replaces the engine's CameraVideoCapturer.
package cn.rongcloud.rtc.core;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /** Each camera frame is handed on to this capture (the tiny stream) while it is started. */
    void setManualCaptureDataObserver(ManualVideoCapture manualVideoCapture);
}

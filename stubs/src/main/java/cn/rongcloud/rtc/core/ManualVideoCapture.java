// Stand-in for the media engine (no native code): replaces the engine's manual capture that feeds
// the tiny stream. While started it hands on each frame the camera capturer gives it.
package cn.rongcloud.rtc.core;

public class ManualVideoCapture implements VideoCapturer {
    private volatile CapturerObserver observer;
    private volatile boolean started;

    public ManualVideoCapture() {
    }

    @Override
    public void initialize(CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        started = true;
    }

    @Override
    public void stopCapture() {
        started = false;
    }

    @Override
    public void dispose() {
        started = false;
    }

    void onCameraFrame(VideoRenderer.I420Frame frame, long timestampNs) {
        CapturerObserver sink = observer;
        if (started && sink != null) {
            sink.onFrameCaptured(frame, timestampNs);
        }
    }
}

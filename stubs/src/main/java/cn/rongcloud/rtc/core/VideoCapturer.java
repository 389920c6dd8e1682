// Stand-in for the media engine (no native code): replaces the engine's VideoCapturer, the part a
// video source takes its frames from.
package cn.rongcloud.rtc.core;

public interface VideoCapturer {
    /** Engine side: the source that takes the captured frames. */
    interface CapturerObserver {
        void onFrameCaptured(VideoRenderer.I420Frame frame, long timestampNs);
    }

    /** Engine side: called by RongRTCConnectionFactory.createVideoSource. */
    void initialize(CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}

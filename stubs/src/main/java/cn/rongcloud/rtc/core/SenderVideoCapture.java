// Stand-in for the media engine (no native code): replaces the engine's capture for frames an app
// sends itself. Each frame goes, on the app's thread, to the source made from it and so to its
// track, as a texture frame (the engine cannot read the texture's pixels). Frames flow until the
// source is disposed; the app sets the pace, so start and stop change nothing.
package cn.rongcloud.rtc.core;

public class SenderVideoCapture implements VideoCapturer {
    private volatile CapturerObserver observer;
    private volatile boolean disposed;

    public SenderVideoCapture() {
    }

    @Override
    public void initialize(CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    public void onTextureFrameCaptured(int textureId, int width, int height, float[] transformMatrix,
                                       int rotation, long timestampNs) {
        CapturerObserver sink = observer;
        if (!disposed && sink != null) {
            sink.onFrameCaptured(new VideoRenderer.I420Frame(width, height, rotation, textureId,
                    transformMatrix), timestampNs);
        }
    }
}

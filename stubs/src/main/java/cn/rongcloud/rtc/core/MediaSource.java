// Stand-in for the media engine (no native code): replaces the engine's MediaSource, the parent
// of the project's VideoSource and of AudioSource. The handle is the engine's own number for the
// source, not a native pointer.
package cn.rongcloud.rtc.core;

public class MediaSource {
    final long nativeSource;
    private volatile boolean disposed;

    public MediaSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}

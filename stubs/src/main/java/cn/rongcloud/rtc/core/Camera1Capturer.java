// Stand-in for the media engine (no native code): replaces the engine's camera capturer. While
// started it makes frames of the asked size at the asked rate on its own thread ("RongRTC-camera").
// Each frame goes to CenterManager.onTextureFrameCaptured (the SDK's frame hook; the id it returns
// goes on with the frame), then to the source made from this capturer and to the manual (tiny)
// capture. stopCapture and dispose return only after the thread has stopped.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.CenterManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class Camera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "Camera1Capturer";
    private static final AtomicInteger TEXTURE_IDS = new AtomicInteger();
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final Object lock = new Object();
    private final boolean captureToTexture;
    private final CameraEventsHandler eventsHandler;
    /**
     * Only a per-capturer counter: no GL texture is ever created here, whereas a real Camera1
     * capturer that captures to texture receives its camera frames in an OES texture from a
     * SurfaceTexture.
     */
    private final int oesTextureId = TEXTURE_IDS.incrementAndGet();
    private boolean front;
    private CapturerObserver observer;
    private ManualVideoCapture manualCapture;
    private ScheduledExecutorService thread;
    private volatile Thread captureThread;
    private int width;
    private int height;
    private long startNs;
    private long periodNs;
    private long frameCount;
    private boolean disposed;

    Camera1Capturer(boolean front, boolean captureToTexture, CameraEventsHandler eventsHandler) {
        this.front = front;
        this.captureToTexture = captureToTexture;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(CapturerObserver observer) {
        synchronized (lock) {
            this.observer = observer;
        }
    }

    @Override
    public void setManualCaptureDataObserver(ManualVideoCapture manualVideoCapture) {
        synchronized (lock) {
            this.manualCapture = manualVideoCapture;
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        stopCapture();
        synchronized (lock) {
            if (disposed || width <= 0 || height <= 0 || framerate <= 0) {
                return;
            }
            this.width = width;
            this.height = height;
            this.periodNs = 1000000000L / framerate;
            this.startNs = System.nanoTime();
            this.frameCount = 0;
            thread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "RongRTC-camera");
                    t.setDaemon(true);
                    captureThread = t;
                    return t;
                }
            });
            thread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    captureFrame();
                }
            }, 0, periodNs, TimeUnit.NANOSECONDS);
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(front ? Camera1Enumerator.FRONT : Camera1Enumerator.BACK);
        }
    }

    @Override
    public void stopCapture() {
        ScheduledExecutorService stopping;
        synchronized (lock) {
            stopping = thread;
            thread = null;
        }
        if (stopping == null) {
            return;
        }
        stopping.shutdown();
        if (Thread.currentThread() != captureThread) {
            try {
                stopping.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
        synchronized (lock) {
            disposed = true;
        }
    }

    /**
     * Answered on the camera thread between two frames while capturing, else at once on the
     * caller's thread.
     */
    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        synchronized (lock) {
            if (thread != null) {
                thread.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isFront;
                        synchronized (lock) {
                            front = !front;
                            isFront = front;
                        }
                        try {
                            if (switchEventsHandler != null) {
                                switchEventsHandler.onCameraSwitchDone(isFront);
                            }
                        } catch (Throwable t) {
                            Logging.e(TAG, "camera switch handler failed", t);
                        }
                    }
                });
                return;
            }
            front = !front;
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(front);
        }
    }

    private void captureFrame() {
        try {
            final int w;
            final int h;
            final long n;
            final boolean isFront;
            final CapturerObserver sink;
            final ManualVideoCapture manual;
            final long timestampNs;
            synchronized (lock) {
                if (thread == null) {
                    return;
                }
                w = width;
                h = height;
                n = frameCount++;
                isFront = front;
                sink = observer;
                manual = manualCapture;
                timestampNs = startNs + n * periodNs;
            }
            int textureId = CenterManager.getInstance().onTextureFrameCaptured(w, h, oesTextureId);
            VideoRenderer.I420Frame frame;
            if (captureToTexture) {
                frame = new VideoRenderer.I420Frame(w, h, 0, textureId, IDENTITY.clone());
            } else {
                frame = Frames.make(w, h, n, isFront ? 160 : 96, isFront ? 96 : 160);
                frame.textureId = textureId;
            }
            if (n == 0 && eventsHandler != null) {
                eventsHandler.onFirstFrameAvailable();
            }
            if (sink != null) {
                sink.onFrameCaptured(frame, timestampNs);
            }
            if (manual != null) {
                manual.onCameraFrame(frame, timestampNs);
            }
        } catch (Throwable t) {
            Logging.e(TAG, "frame failed", t);
        }
    }
}

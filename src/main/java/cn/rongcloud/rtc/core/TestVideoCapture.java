/*
 * Test camera capturer that opens camera 0 on its own handler thread at about 640x480 and 15 fps,
 * and feeds frames either as OES textures or as byte arrays. initialize must run first, because it
 * stores the observer and surface-texture helper that every send and the texture path use. Start
 * and stop requests are posted to the handler, so opening, configuring and releasing the camera
 * happen in order on that one thread. The observer's start and stop callbacks fire at once on the
 * caller's thread. Byte frames go to a given OnCaptureFrame if there is one, otherwise to the
 * observer.
 */
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TestVideoCapture implements CameraVideoCapturer {
    private static final String TAG = "TestVideoCapture";
    /**
     * Set by initialize; any send before that call dereferences a null observer.
     */
    VideoCapturer.CapturerObserver capturerObserver;
    SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Looper of a dedicated thread started in the constructor; each camera operation is posted
     * here so they run one at a time in post order.
     */
    Handler handler = null;
    /**
     * Opened in startToPreview and released in stopInternal, both on the handler thread.
     */
    Camera camera;
    private String userId;
	@Override
    public void initialize(
            SurfaceTextureHelper surfaceTextureHelper,
            Context applicationContext,
            VideoCapturer.CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
        this.surfaceTextureHelper = surfaceTextureHelper;

    }

    /**
     * Held while a texture frame is handed to the observer.
     */
    private final Object stateLock = new Object();
    boolean isStarted = false;

    public TestVideoCapture() {
        this("");
    }

    public TestVideoCapture(String userId) {
        this.userId = userId;
        HandlerThread handlerThread = new HandlerThread("TestVideoCapture");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // The camera work runs later on the handler thread, yet start is reported right away,
        // before the camera has opened and even if opening fails.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startToPreview(true, null);
            }
        });
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // The observer hears of the stop before the camera is released, since release is only
        // queued.
        capturerObserver.onCapturerStopped();
        isStarted = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public void send(byte[] data, int width, int height, int rotation, long timestampNs) {
        capturerObserver.onByteBufferFrameCaptured(data, width, height, rotation, timestampNs);
    }

    public void send(
            int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestampNs) {
        synchronized (stateLock) {
            capturerObserver.onTextureFrameCaptured(
                    width, height, oesTextureId, transformMatrix, rotation, timestampNs);
        }
    }

    /**
     * Must run on the handler thread. Quitting the looper ends that thread, so runnables posted to
     * handler afterwards are not run.
     */
    final void stopInternal() {
        FinLog.e(TAG, "Stop internal");
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.stopListening();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        handler.getLooper().quit();
        FinLog.e(TAG, "Stop done");
    }

    private void listenForTextureFrames() {
        FinLog.e(TAG, "listenForTextureFrames");
        try {
            // Routes camera preview into the helper's surface texture; an IOException is only
            // printed and listening still starts.
            camera.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }
        surfaceTextureHelper.startListening(new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
            @Override
            public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
                FinLog.e(TAG, "textureId=" + oesTextureId + "  timestampNS=" + timestampNs);
                // Width, height and rotation are fixed at 640x480 and 90 rather than taken from
                // the negotiated preview size.
                send(640, 480, oesTextureId, transformMatrix, 90, timestampNs);
            }
        });
    }

    private void tryDeliverTextureFrame() {
        updateTexImage();
        float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        long timestampNs;
        // Uses the surface texture's frame timestamp when the platform offers it; otherwise
        // elapsed realtime converted, e.g. 1500 ms becomes 1,500,000,000 ns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            timestampNs = surfaceTexture.getTimestamp();
        } else {
            timestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        }
        FinLog.e(TAG, "textureId=" + oesTextureId + "  timestampNS=" + timestampNs);
        send(640, 480, oesTextureId, transformMatrix, 0, timestampNs);

    }

    private void updateTexImage() {
        // Synchronize with the EGL functions.
        synchronized (EglBase.lock) {
            surfaceTexture.updateTexImage();
        }
    }

    SurfaceTexture surfaceTexture;
    int oesTextureId = 0;

    @Override
    public void setManualCaptureDataObserver(OnManualCaptureDataObserver manualCaptureDataObserver) {

    }


    @Override
    public void switchCamera(CameraSwitchHandler cameraSwitchHandler) {

    }

    /**
     * stopInternal runs on the handler thread, after any start posted before it.
     */
    public void stopPreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    /**
     * Posts the byte-array path; passing null sends frames to the observer instead of a callback.
     */
    public void startToPreview(final OnCaptureFrame frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startToPreview(false, frame);
            }
        });
    }

    public void startToPreview(boolean useTextureFrame, final OnCaptureFrame frame) {
        try {
            // The thread check sits inside the try, so its IllegalStateException, being a
            // RuntimeException, is logged and the method returns without opening a camera.
            if (handler.getLooper().getThread() != Thread.currentThread()) {
                throw new IllegalStateException("Wrong thread.");
            }
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FinLog.e(TAG, "open camera failed" + e);
            return;
        }

        final int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Camera.Parameters parameters = camera.getParameters();
        // Asks for the supported preview size and fps range closest to 640x480 at 15 fps; the
        // picture size is matched to the same target.
        CameraEnumerationAndroid.CaptureFormat captureFormat = findClosestCaptureFormat(parameters, 640, 480, 15);
        final Size pictureSize = findClosestPictureSize(parameters, 640, 480);
        updateCameraParameters(camera, parameters, captureFormat, pictureSize, false);

        // Three buffers of one frame each let the camera fill one while earlier frames are still
        // being handled.
        final int numCaptureBuffers = 3;
        final int frameSize = captureFormat.frameSize();
        for (int i = 0; i < numCaptureBuffers; ++i) {
            final ByteBuffer buffer = ByteBuffer.allocateDirect(frameSize);
            camera.addCallbackBuffer(buffer.array());
        }

        camera.setDisplayOrientation(0);

        if (useTextureFrame) {
            listenForTextureFrames();
        } else {
            // The byte path still needs a preview target, so a fresh OES texture and
            // SurfaceTexture are created only to receive preview output.
            try {
                oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                surfaceTexture = new SurfaceTexture(oesTextureId);
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            listenForBytebufferFrames(frame);
        }
        try {
            // If preview fails to start, stopInternal releases the camera and quits the handler
            // thread.
            camera.startPreview();
        } catch (final RuntimeException e) {
            stopInternal();
            return;
        }

    }

    private void listenForBytebufferFrames(final OnCaptureFrame frame) {
        FinLog.e(TAG, "listenForBytebufferFrames");
        // Read once after parameters are set, so it holds the size chosen by
        // updateCameraParameters.
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera callbackCamera) {
                FinLog.d(TAG, "onPreviewFrame------>" + data.length);
                if (frame != null) {
                    frame.onFrame(data);
                    // Returning the buffer is required; without it the camera uses up the three
                    // queued buffers and stops delivering frames.
                    camera.addCallbackBuffer(data);
                } else {
                    final long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
                    FinLog.e(TAG, "captureTimeNs=" + captureTimeNs);
                    // Sent with rotation 0 and a capture time in nanoseconds taken from elapsed
                    // realtime, not from the camera.
                    send(data, previewSize.width, previewSize.height, 0, captureTimeNs);
                    camera.addCallbackBuffer(data);
                }
            }
        });
    }

    /**
     * Converts the camera's supported fps ranges and preview sizes to enumerator types and picks
     * the closest of each to the requested values.
     */
    private static CameraEnumerationAndroid.CaptureFormat findClosestCaptureFormat(
            Camera.Parameters parameters, int width, int height, int framerate) {
        // Find closest supported format for |width| x |height| @ |framerate|.
        final List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> supportedFpsRanges =
                Camera1Enumerator.convertFramerates(parameters.getSupportedPreviewFpsRange());
        FinLog.d(TAG, "Available fps ranges: " + supportedFpsRanges);
        CameraEnumerationAndroid.CaptureFormat.FramerateRange fpsRange =
                CameraEnumerationAndroid.getClosestSupportedFramerateRange(supportedFpsRanges, framerate);

        final Size previewSize = CameraEnumerationAndroid.getClosestSupportedSize(
                Camera1Enumerator.convertSizes(parameters.getSupportedPreviewSizes()), width, height);

        return new CameraEnumerationAndroid.CaptureFormat(previewSize.width, previewSize.height, fpsRange);
    }

    private static Size findClosestPictureSize(Camera.Parameters parameters, int width, int height) {
        return CameraEnumerationAndroid.getClosestSupportedSize(
                Camera1Enumerator.convertSizes(parameters.getSupportedPictureSizes()), width, height);
    }

    private static void updateCameraParameters(Camera camera, Camera.Parameters parameters,
                                               CameraEnumerationAndroid.CaptureFormat captureFormat, Size pictureSize,
                                               boolean captureToTexture) {
        final List<String> focusModes = parameters.getSupportedFocusModes();

        // These settings take effect only at setParameters below. The preview format is set only
        // for byte capture, which this class always requests by passing captureToTexture as false.
        parameters.setPreviewFpsRange(captureFormat.framerate.min, captureFormat.framerate.max);
        parameters.setPreviewSize(captureFormat.width, captureFormat.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        if (!captureToTexture) {
            parameters.setPreviewFormat(captureFormat.imageFormat);
        }

        // Stabilization and continuous video focus are turned on only when the device lists them
        // as supported.
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
    }

    /**
     * Receives raw preview bytes; the same array goes back to the camera right after onFrame
     * returns, so implementations must copy any data they keep.
     */
    public interface OnCaptureFrame {
        public void onFrame(byte[] data);
    }

}

// Stand-in for the media engine (no native code): replaces the engine's connection factory. It
// makes connections, local streams, sources and tracks, runs one engine thread ("RongRTC-engine")
// on which all SDP, connection and stats callbacks of its connections come, and owns the audio
// record: the audio the app sends through its RongRTCAudioSender goes to the local audio tracks
// and, between startAudioRecording(path) and stopAudioRecording(), into that file as it came
// (16-bit PCM at the sender's rate and channels). dispose() closes its connections, sources
// (so their capture threads stop) and the engine thread.
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class RongRTCConnectionFactory {
    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    private static final String TAG = "RongRTCConnectionFactory";
    private static final AtomicLong HANDLES = new AtomicLong();
    private static volatile boolean globalsInitialized;

    private final Options options;
    private final ExecutorService engineThread;
    private volatile Thread engineThreadRef;
    private final List<RongRTCConnection> connections = new CopyOnWriteArrayList<>();
    private final List<AudioSource> audioSources = new CopyOnWriteArrayList<>();
    private final List<MediaSource> videoSources = new CopyOnWriteArrayList<>();
    private final RongRTCAudioRecord audioRecord;
    private final Object recordingLock = new Object();
    private OutputStream recording;
    private volatile boolean disposed;

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        globalsInitialized = context != null;
        return globalsInitialized;
    }

    /** Field trials tune the native codecs; there are none here. */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public RongRTCConnectionFactory(Options options) {
        if (!globalsInitialized) {
            throw new IllegalStateException("initializeAndroidGlobals was not called");
        }
        this.options = options != null ? options : new Options();
        engineThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RongRTC-engine");
                thread.setDaemon(true);
                engineThreadRef = thread;
                return thread;
            }
        });
        audioRecord = new RongRTCAudioRecord(new RongRTCAudioRecord.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data, int length, int sampleRate, int channels) {
                onRecordedAudio(data, length, sampleRate, channels);
            }
        });
    }

    /** There is no EGL here (EglBase14 is never supported), so the contexts are not used. */
    public void setVideoHwAccelerationOptions(Object localEglContext, Object remoteEglContext) {
    }

    /** Gain control works on a microphone; the app's audio is taken as it is. */
    public void setDefaultAgcConfig(int level) {
    }

    /** Only ExternalEncryptNone exists here, so there is nothing to turn on. */
    public void setExternalEncrypt(boolean enable) {
    }

    public RongRTCConnection createRongRTCConnection(RongRTCConnection.RTCConfiguration rtcConfig,
                                                     MediaConstraints constraints,
                                                     RongRTCConnection.Observer observer) {
        if (disposed) {
            return null;
        }
        RongRTCConnection connection = new RongRTCConnection(this, observer);
        connections.add(connection);
        return connection;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        AudioSource source = new AudioSource(HANDLES.incrementAndGet());
        audioSources.add(source);
        startAudioRecord();
        return source;
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(id);
        if (source != null) {
            source.addTrack(track);
        }
        return track;
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        EngineVideoSource source = new EngineVideoSource(HANDLES.incrementAndGet(), capturer);
        videoSources.add(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        if (source instanceof EngineVideoSource) {
            ((EngineVideoSource) source).addTrack(track);
        }
        return track;
    }

    /** 0 when the file is open for writing, -1 otherwise. A recording already going is closed. */
    public int startAudioRecording(String path) {
        if (disposed || path == null || path.isEmpty()) {
            return -1;
        }
        synchronized (recordingLock) {
            closeRecording();
            try {
                recording = new BufferedOutputStream(new FileOutputStream(path));
            } catch (IOException e) {
                Logging.e(TAG, "startAudioRecording " + path, e);
                return -1;
            }
        }
        startAudioRecord();
        return 0;
    }

    /** 0 when a recording was closed, -1 when none was going. */
    public int stopAudioRecording() {
        synchronized (recordingLock) {
            if (recording == null) {
                return -1;
            }
            closeRecording();
            return 0;
        }
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        for (RongRTCConnection connection : connections) {
            connection.dispose();
        }
        for (MediaSource source : videoSources) {
            source.dispose();
        }
        for (AudioSource source : audioSources) {
            source.dispose();
        }
        videoSources.clear();
        audioSources.clear();
        audioRecord.stopRecording();
        stopAudioRecording();
        engineThread.shutdown();
        if (Thread.currentThread() != engineThreadRef) {
            try {
                engineThread.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Host side: waits until the engine thread has run everything posted before this call.
     * Returns false on timeout.
     */
    public boolean awaitIdle(long timeoutMs) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        if (!post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        })) {
            return true;
        }
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Engine side: runs the task on the engine thread; false once the factory is disposed. */
    boolean post(final Runnable task) {
        try {
            engineThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        Logging.e(TAG, "engine task failed", t);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    void removeConnection(RongRTCConnection connection) {
        connections.remove(connection);
    }

    boolean isEncryptionDisabled() {
        return options.disableEncryption;
    }

    /** Engine side: joins the app's current audio sender (it may have been made since). */
    void startAudioRecord() {
        if (!disposed) {
            audioRecord.startRecording();
        }
    }

    private void onRecordedAudio(byte[] data, int length, int sampleRate, int channels) {
        synchronized (recordingLock) {
            if (recording != null) {
                try {
                    recording.write(data, 0, length);
                } catch (IOException e) {
                    Logging.e(TAG, "audio recording failed", e);
                    closeRecording();
                }
            }
        }
        for (AudioSource source : audioSources) {
            source.deliverAudio(data, length, sampleRate, channels);
        }
    }

    // Called with recordingLock held.
    private void closeRecording() {
        if (recording != null) {
            try {
                recording.close();
            } catch (IOException e) {
                Logging.e(TAG, "closing the audio recording failed", e);
            }
            recording = null;
        }
    }
}

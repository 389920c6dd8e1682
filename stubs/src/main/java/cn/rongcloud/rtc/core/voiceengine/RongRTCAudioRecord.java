// Stand-in for the media engine (no native code): replaces the engine's audio record. There is no
// microphone: the audio the engine records is what the app sends through its RongRTCAudioSender
// (CenterManager.getAudioSender), which this record joins when recording starts. Each piece goes,
// on the app's thread, to the engine's listener (RongRTCConnectionFactory).
package cn.rongcloud.rtc.core.voiceengine;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;

public class RongRTCAudioRecord {
    /** Engine side: where the recorded audio goes (16-bit PCM, little-endian). */
    public interface AudioDataListener {
        void onAudioData(byte[] data, int length, int sampleRate, int channels);
    }

    private final AudioDataListener listener;
    private RongRTCAudioSender sender;

    /** Engine side. */
    public RongRTCAudioRecord(AudioDataListener listener) {
        this.listener = listener;
    }

    /** Engine side: joins the app's current audio sender, if there is one. */
    public synchronized void startRecording() {
        RongRTCAudioSender current = CenterManager.getInstance().getAudioSender();
        if (current != null && current != sender) {
            if (sender != null) {
                sender.setBlinkAudioRecord(null);
            }
            current.setBlinkAudioRecord(this);
            sender = current;
        }
    }

    /** Engine side: leaves the app's audio sender. */
    public synchronized void stopRecording() {
        if (sender != null) {
            sender.setBlinkAudioRecord(null);
            sender = null;
        }
    }

    public void sendAudioData(byte[] bytes, int length) {
        RongRTCAudioSender from;
        synchronized (this) {
            from = sender;
        }
        if (from == null || bytes == null) {
            return;
        }
        int valid = Math.max(0, Math.min(length, bytes.length));
        listener.onAudioData(bytes, valid, from.getSampleRate(), from.getChannel());
    }
}

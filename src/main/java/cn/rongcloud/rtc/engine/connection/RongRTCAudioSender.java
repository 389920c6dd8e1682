/*
 * Holds the sample rate and channel count for outgoing audio and forwards raw byte buffers to a
 * RongRTCAudioRecord. Calls to send made before setBlinkAudioRecord has supplied a non-null record
 * are dropped.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;

public class RongRTCAudioSender {
    /**
     * 内部属性
     */
    private int sampleRate;
    private int channel;

    /**
     * 外部属性
     */
    RongRTCAudioRecord blinkAudioRecord;


    public RongRTCAudioSender(int sampleRate, int channel) {
        this.sampleRate = sampleRate;
        // A count outside 1 to 2 leaves channel at 0, which getChannel reports as 1. The sample
        // rate is stored unchecked.
        if (channel > 0 && channel <= 2) {
            this.channel = channel;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        if (channel == 0) {
            return 1;
        }
        return channel;
    }

    public void setBlinkAudioRecord(RongRTCAudioRecord audioRecord) {
        this.blinkAudioRecord = audioRecord;
    }

    public void send(byte[] bytes, int length) {
        if (blinkAudioRecord != null) {
            blinkAudioRecord.sendAudioData(bytes, length);
        }
    }
}

/*
 * Checks that StatusReportParser turns byte counters beyond int range into correct bit rates. The
 * test registers a listener and parses three video ssrc reports, two received and one sent, with a
 * map from track id to user id. It then runs the main looper so the listener is called, and reads
 * the first StatusReport it got.
 */
package cn.rongcloud.rtc.engine.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusReportParserTest {
    /**
     * Each StatusReport the listener receives, in order; only connection stats are kept.
     */
    private final List<StatusReport> stats = new ArrayList<>();
    private final RongRTCStatusReportListener listener = new RongRTCStatusReportListener() {
        @Override
        public void onConnectionStats(StatusReport statusReport) {
            stats.add(statusReport);
        }

        @Override
        public void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
        }

        @Override
        public void onAudioInputLevel(String audioLevel) {
        }
    };

    @After
    public void unregister() {
        // Registration is static, so the listener is removed after each test to keep it from
        // collecting a later test's reports.
        StatusReportParser.unRegisterStatusReportListener(listener);
    }

    private static StatsReport ssrc(String trackId, String bytesName, String bytes, String packetsName) {
        // Builds one video ssrc entry: the id is "ssrc_" plus the track id, the timestamp is 0,
        // and the packet count is fixed at 100. bytesName and packetsName choose the received or
        // sent direction.
        return new StatsReport("ssrc_" + trackId, "ssrc", 0, new StatsReport.Value[]{
                new StatsReport.Value("googTrackId", trackId),
                new StatsReport.Value("mediaType", "video"),
                new StatsReport.Value(bytesName, bytes),
                new StatsReport.Value(packetsName, "100")});
    }

    @Test
    public void bitRatesOfByteCountersPastIntRange() {
        StatusReportParser.registerStatusReportListener(listener);
        HashMap<String, String> users = new HashMap<>();
        // Received stats are keyed by user id through this map; "s1" is not in it, and its sent
        // stats are keyed by "s1".
        users.put("t1", "u1");
        users.put("t2", "u2");
        new StatusReportParser().parse(new StatsReport[]{
                // 300 MB: bytes * 8 is past int range; 3 GB: the bytes themselves are
                ssrc("t1", "bytesReceived", "300000000", "packetsReceived"),
                ssrc("t2", "bytesReceived", "3000000000", "packetsReceived"),
                ssrc("s1", "bytesSent", "3000000000", "packetsSent")}, users);
        // Running the main looper makes the listener's call happen before stats is read.
        shadowOf(Looper.getMainLooper()).idle();

        StatusReport report = stats.get(0);
        // The expected values equal bytes × 8 / 1024. For example, 300000000 × 8 = 2400000000,
        // which is above Integer.MAX_VALUE, and dividing by 1024 gives 2343750; 3000000000 bytes
        // give 23437500.
        assertEquals(2343750, report.statusVideoRcvs.get("u1").bitRate);
        assertEquals(23437500, report.statusVideoRcvs.get("u2").bitRate);
        assertEquals(23437500, report.statusVideoSends.get("s1").bitRate);
    }
}

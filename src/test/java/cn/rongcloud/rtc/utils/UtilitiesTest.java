/*
 * Exercises the SDK's static helpers under Robolectric: FileLogUtil's on switch and log path,
 * RongRTCUtils' rounding, locale-free formatting, shell commands with a timeout and HTTP download,
 * BluetoothUtil's checks against shadowed Android services, and the sizes and default bit rates of
 * video profiles. Several targets keep process-wide state: static fields, the default Locale, the
 * thread's interrupt flag and the CenterManager config. The file log, number, interrupt and
 * profile tests put back what they change in finally blocks, so later tests in the same JVM start
 * from the old values. The download test runs a throwaway JDK HttpServer on a free loopback port.
 */
package cn.rongcloud.rtc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoProfile;
import cn.rongcloud.rtc.engine.broadcast.BluetoothUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Issue jobs 1, 2, 4, 5: file log, RongRTCUtils, Bluetooth and headset, video profiles. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * A fresh folder for each test, removed afterwards, so log files never leak between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileLogWritesOnlyAfterSetFileLogAndDeleteRemovesIt() throws Exception {
        // The nested a/b part does not exist yet, so the file can only appear if the logging code
        // creates missing parent directories.
        File log = new File(tmp.getRoot(), "a/b/rtc.log");
        // Both static fields are read by reflection before being overwritten, so the finally block
        // can restore whatever state earlier code left.
        boolean enabled = ReflectionHelpers.getStaticField(FileLogUtil.class, "EnableFileLog");
        String path = ReflectionHelpers.getStaticField(FileLogUtil.class, "mLogPath");
        try {
            // as in a fresh process: logging off, the path already pointing at our file
            ReflectionHelpers.setStaticField(FileLogUtil.class, "EnableFileLog", false);
            ReflectionHelpers.setStaticField(FileLogUtil.class, "mLogPath", log.getPath());
            // The path is already set here, so a missing file proves that the EnableFileLog flag
            // alone gates writing.
            FileLogUtil.write("early");
            assertFalse(log.exists());

            FileLogUtil.setFileLog(log.getPath());
            FileLogUtil.write("one");
            FileLogUtil.setFileLog(""); // enables, keeps the path
            FileLogUtil.write("two");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            String stamp = "\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\]";
            // String.matches needs the whole text to match, so each entry must be a line break, a
            // bracketed timestamp and the bracketed message, with no trailing newline; a stray
            // "early" entry would fail the match.
            assertTrue(text, text.matches("\n" + stamp + "\\[one\\]\n" + stamp + "\\[two\\]"));

            FileLogUtil.delete();
            assertFalse(log.exists());
            // A second delete on a file that is already gone must neither throw nor recreate it.
            FileLogUtil.delete(); // nothing left to delete
            assertFalse(log.exists());
        } finally {
            ReflectionHelpers.setStaticField(FileLogUtil.class, "EnableFileLog", enabled);
            ReflectionHelpers.setStaticField(FileLogUtil.class, "mLogPath", path);
        }
    }

    @Test
    public void numberHelpersRoundHalfUpOrThrowAndStringFormatUsesEnglish() {
        // A delta of 0 demands exactly the double nearest 0.6667, so 2/3 = 0.666666… must be
        // rounded to four places, not just printed that way.
        assertEquals(0.6667, RongRTCUtils.div(2, 3), 0);
        assertEquals(3.1416, RongRTCUtils.formatDouble4(Math.PI), 0);
        assertEquals(0.1235, RongRTCUtils.formatDouble4(0.12345), 0); // 0.12345 is 0.123450000000000004...
        assertEquals(3, RongRTCUtils.getInt(2.5));
        // Math.round(-2.5) would give -2; expecting -3 shows that halves round away from zero.
        assertEquals(-3, RongRTCUtils.getInt(-2.5));
        assertEquals(2, RongRTCUtils.getInt(2.4999));
        try {
            // Plain double division would give Infinity, so the ArithmeticException shows that div
            // does not divide doubles directly.
            RongRTCUtils.div(1, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
        try {
            // 3e9 is above Integer.MAX_VALUE (2147483647), where an (int) cast would clamp
            // silently; getInt must throw instead.
            RongRTCUtils.getInt(3e9); // past int range
            fail();
        } catch (NumberFormatException expected) {
        }

        Locale locale = Locale.getDefault();
        try {
            // This locale uses Arabic-Indic digits, so the next line confirms that String.format
            // changes with it, while StringFormat must still give ASCII digits and a '.'
            // separator.
            Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
            assertFalse("12".equals(String.format("%d", 12)));
            assertEquals("12 1.50", RongRTCUtils.StringFormat("%d %.2f", 12, 1.5));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void executeCommandReturnsFinishedProcess() throws Exception {
        // exitValue throws while a process is still running, so this checks that executeCommand
        // waits for the process to end.
        Process echo = RongRTCUtils.executeCommand("echo hello");
        assertEquals(0, echo.exitValue());
        assertEquals("hello\n", read(echo.getInputStream()));
        // A nonzero exit code still yields the Process; only a timeout or an interrupt gives null.
        assertEquals(1, RongRTCUtils.executeCommand("false").exitValue()); // a failed command still finished
    }

    @Test
    public void executeCommandGivesNullPastItsTimeoutOrWhenInterrupted() throws Exception {
        long start = System.nanoTime();
        assertNull(RongRTCUtils.executeCommand("sleep 25"));
        long waited = (System.nanoTime() - start) / 1000000;
        // The call must give up between 19 and 24 seconds, well before the 25-second sleep would
        // end.
        assertTrue("waited " + waited, waited >= 19000 && waited < 24000);

        // With the interrupt flag already set, the wait ends at once; the method must return null
        // and leave the flag set.
        Thread.currentThread().interrupt();
        try {
            assertNull(RongRTCUtils.executeCommand("sleep 25"));
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            // Clears the flag so the runner thread is not left interrupted for later tests.
            Thread.interrupted();
        }
    }

    @Test
    public void downLoadFromUrlStreamsBodyAndThrowsOnMissingPage() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda record the header it received.
        final String[] agent = new String[1];
        server.createContext("/file", exchange -> {
            agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = "file body".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("file body", read(RongRTCUtils.downLoadFromUrl(base + "/file")));
            // The download sends its own User-Agent, which must begin with "Mozilla/4.0".
            assertTrue(agent[0], agent[0].startsWith("Mozilla/4.0"));
            try {
                // No context serves /missing, so the server answers 404; HttpURLConnection raises
                // FileNotFoundException for that, and downLoadFromUrl must let it through.
                RongRTCUtils.downLoadFromUrl(base + "/missing");
                fail();
            } catch (FileNotFoundException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bluetoothUtilAnswersFromAdapterAudioManagerAndTasks() {
        Context ctx = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Under Robolectric a Bluetooth adapter exists by default, and the shadow audio manager
        // starts with A2DP and wired headset off.
        assertTrue(BluetoothUtil.isSupportBluetooth());
        assertFalse(BluetoothUtil.hasBluetoothA2dpConnected(ctx));
        assertFalse(BluetoothUtil.isWiredHeadsetOn(ctx));
        // The shadow audio manager stores these flags, and BluetoothUtil reads them back.
        audio.setBluetoothA2dpOn(true);
        audio.setWiredHeadsetOn(true);
        assertTrue(BluetoothUtil.hasBluetoothA2dpConnected(ctx));
        assertTrue(BluetoothUtil.isWiredHeadsetOn(ctx));

        // Speakerphone is turned on first, so that its being turned off by
        // changeToBluetoothHeadset can be observed.
        audio.setSpeakerphoneOn(true);
        BluetoothUtil.changeToBluetoothHeadset(ctx);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // no adapter: A2DP is not reported even when the audio manager says it is on
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(BluetoothUtil.isSupportBluetooth());
        assertFalse(BluetoothUtil.hasBluetoothA2dpConnected(ctx));
        // null contexts
        assertFalse(BluetoothUtil.hasBluetoothA2dpConnected(null));
        assertFalse(BluetoothUtil.isWiredHeadsetOn(null));

        // isForground: the top activity of the most recent task
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A null activity gives false rather than an exception.
        assertFalse(BluetoothUtil.isForground(null));

        // An empty task list gives false, with no index error.
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        assertFalse(BluetoothUtil.isForground(activity));

        // The top activity of the only task is the activity's own class, so it counts as in the
        // foreground.
        shadowOf(am).setTasks(Collections.singletonList(task(Activity.class.getName())));
        assertTrue(BluetoothUtil.isForground(activity));

        shadowOf(am).setTasks(Collections.singletonList(task("com.example.OtherActivity")));
        assertFalse(BluetoothUtil.isForground(activity));
    }

    @Test
    public void profilesGiveSizesAndDefaultRates() {
        // setDefaultRate writes into the shared CenterManager config and may touch customRate, so
        // both are saved for the finally block.
        RongRTCConfig saved = CenterManager.getInstance().getRTCConfig();
        boolean customRate = RongRTCUtils.customRate;
        try {
            // The 360P and 1080P heights are 368 and 1088, the next multiples of 16 (23×16 and
            // 68×16); width is always the shorter side.
            Object[][] table = {
                    // profile, width, height, fps, min rate, max rate
                    {RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_144P_15f, 144, 256, 15, 120, 350},
                    {RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_360P_30f_2, 368, 640, 30, 370, 1200},
                    {RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_24f_1, 480, 640, 24, 520, 1500},
                    {RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_15f, 720, 1280, 15, 750, 2500},
                    {RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_1080P_30f, 1088, 1920, 30, 2250, 6750},
            };
            for (Object[] row : table) {
                RongRTCVideoProfile profile = (RongRTCVideoProfile) row[0];
                assertEquals(profile + " width", row[1], profile.getVideoWidth());
                assertEquals(profile + " height", row[2], profile.getVideoHeight());
                assertEquals(profile + " fps", row[3], profile.getVideoFps());
                RongRTCUtils.setDefaultRate(profile);
                // The config is fetched again for each row, since setDefaultRate may install a new
                // object; for 720P_15f it must hold 750 to 2500.
                RongRTCConfig config = CenterManager.getInstance().getRTCConfig();
                assertEquals(profile + " min", row[4], config.getMinRate());
                assertEquals(profile + " max", row[5], config.getMaxRate());
            }

            RongRTCConfig before = CenterManager.getInstance().getRTCConfig();
            RongRTCUtils.setDefaultRate(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_INVALID);
            // An invalid profile must leave the very same config object in place, not just equal
            // rates.
            assertSame(before, CenterManager.getInstance().getRTCConfig());
        } finally {
            CenterManager.getInstance().setRTCConfig(saved);
            RongRTCUtils.customRate = customRate;
        }
    }

    /**
     * Robolectric's default package is used, so only the class name differs between matching and
     * non-matching tasks.
     */
    private static ActivityManager.RunningTaskInfo task(String topClass) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName("org.robolectric.default", topClass);
        return info;
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\A" matches only at the start of input, so next() returns the whole stream; an
            // empty stream has no token and gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}

/*
 * Static helpers for HTTP downloads, byte and number conversion with half-up rounding, running a
 * shell command under a 20-second limit, mapping a video profile to default rate bounds, and
 * formatting strings with a fixed locale. The methods share no state. executeCommand relies on the
 * Worker thread to wait on the process so the wait can be bounded with join. setDefaultRate hands
 * its result to CenterManager.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class RongRTCUtils {

    public static boolean customRate = false;
    public static boolean VIDEOMODE = false;
    public static boolean isMediaStreamTiny = true;

    /**
     * Only connecting is bounded, to 3 seconds; the caller owns the returned body stream and must
     * close it.
     */
    public static InputStream downLoadFromUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(3000);
        conn.setRequestProperty("User-Agent",
                "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        return conn.getInputStream();
    }

    /**
     * Null passes through; bytes are decoded with the platform default charset.
     */
    public static String byteArrayToStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        return new String(byteArray);
    }

    /**
     * Keeps four decimals, rounding half-up, e.g. div(2, 3) gives 0.6667; a zero divisor throws
     * ArithmeticException.
     */
    public static double div(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        return b1.divide(b2, 4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double formatDouble4(double d) {
        BigDecimal bg = new BigDecimal(d);
        return bg.setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds half-up, away from zero on a tie, e.g. 2.5 gives 3 and -2.5 gives -3; a result
     * outside int range throws NumberFormatException.
     */
    public static int getInt(double d) {
        BigDecimal b = new BigDecimal(d);
        String intStr  = b.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
        return Integer.parseInt(intStr);
    }

    /**
     * Returns the Process only if it exited within 20 seconds; on timeout or interruption the
     * process is destroyed and null is returned.
     */
    public static Process executeCommand(String command) throws IOException, InterruptedException, TimeoutException {
        Runtime runtime = Runtime.getRuntime();
        Process proc = runtime.exec(command);
        Worker worker = new Worker(proc);
        worker.start();
        try {
            worker.join(20000);
            // exit is set only after waitFor returns, so null means the process was still running.
            if (worker.exit != null)
                return proc;
            else {
                // the command did not finish within the timeout
                proc.destroy();
                return null;
            }
        } catch(InterruptedException ex) {
            worker.interrupt();
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            if ( proc != null) {
                proc.destroy();
            }
            return null;
        }
    }

    /**
     * Waits on the process in its own thread so the caller's join can time-limit the wait; exit
     * stays null if interrupted.
     */
    private static class Worker extends Thread {
        private final Process process;
        private Integer exit;
        private Worker(Process process) {
            this.process = process;
        }
        @Override
        public void run() {
            try {
                exit = process.waitFor();
            } catch (InterruptedException ignore) {
                return;
            }
        }
    }

    /**
     * 根据视频档位设置默认的最小、最大码率
     *
     * @param videoProfile
     */
    public static void setDefaultRate(RongRTCConfig.RongRTCVideoProfile videoProfile) {
        // -1 means no rates were chosen and remains for the INVALID profile and any unlisted one;
        // 24f and 30f share rates, e.g. 720P_24f and 720P_30f both give 1070 and 3750.
        int minRate = -1;
        int maxRate = -1;
        switch (videoProfile) {
            case RONGRTC_VIDEO_PROFILE_INVALID:
                break;
            case RONGRTC_VIDEO_PROFILE_144P_15f:
                minRate = 120;
                maxRate = 350;
                break;
            case RONGRTC_VIDEO_PROFILE_144P_24f:
            case RONGRTC_VIDEO_PROFILE_144P_30f:
                minRate = 180;
                maxRate = 520;
                break;
            case RONGRTC_VIDEO_PROFILE_240P_15f:
                minRate = 150;
                maxRate = 500;
                break;
            case RONGRTC_VIDEO_PROFILE_240P_24f:
            case RONGRTC_VIDEO_PROFILE_240P_30f:
                minRate = 220;
                maxRate = 750;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_15f_1:
                minRate = 200;
                maxRate = 650;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_24f_1:
            case RONGRTC_VIDEO_PROFILE_360P_30f_1:
                minRate = 300;
                maxRate = 970;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_15f_2:
                minRate = 250;
                maxRate = 800;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_24f_2:
            case RONGRTC_VIDEO_PROFILE_360P_30f_2:
                minRate = 370;
                maxRate = 1200;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_15f_1:
                minRate = 350;
                maxRate = 1000;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_24f_1:
            case RONGRTC_VIDEO_PROFILE_480P_30f_1:
                minRate = 520;
                maxRate = 1500;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_15f_2:
                minRate = 400;
                maxRate = 1200;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_24f_2:
            case RONGRTC_VIDEO_PROFILE_480P_30f_2:
                minRate = 600;
                maxRate = 1800;
                break;
            case RONGRTC_VIDEO_PROFILE_720P_15f:
                maxRate = 2500;
                minRate = 750;
                break;
            case RONGRTC_VIDEO_PROFILE_720P_24f:
            case RONGRTC_VIDEO_PROFILE_720P_30f:
                minRate = 1070;
                maxRate = 3750;
                break;
            case RONGRTC_VIDEO_PROFILE_1080P_15f:
                minRate = 1500;
                maxRate = 4500;
                break;
            case RONGRTC_VIDEO_PROFILE_1080P_24f:
            case RONGRTC_VIDEO_PROFILE_1080P_30f:
                minRate = 2250;
                maxRate = 6750;
                break;
            default:
                break;
        }

        // Both bounds must be set; otherwise only an error is logged and no config is set here.
        if (minRate > 0 && maxRate > 0) {
            RongRTCConfig config = new RongRTCConfig.Builder()
                    .setMinRate(minRate)
                    .setMaxRate(maxRate)
                    .build();
            CenterManager.getInstance().setRTCConfig(config);
        } else {
            if (minRate == -1 || minRate == -1) {
                FinLog.e("RongRTCUtils", "RongRTCVideoProfile 无效参数!");
            }
        }
    }

    /**
     * Locale.ENGLISH keeps numbers independent of the device locale, e.g. "%.2f" of 1.5 gives
     * "1.50", not "1,50".
     */
    public static String StringFormat(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

}

/*
 * Each network broadcast schedules two tasks on one static handler, one after 1 second and one
 * after 15 seconds, replacing any copies still pending.
 */
package cn.rongcloud.rtc.engine.context.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class NetworkReceiver extends BroadcastReceiver {
    static boolean firstRun = true;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * that thread must have one.
     */
    private static Handler handler = new Handler();
    /**
     * removeCallbacks matches by instance, so these shared static runnables are what make the
     * cancel-and-repost work.
     */
    public static Runnable longDelayTask = new LongDelayTask();
    public static Runnable shortDelayTask = new ShortDelayTask();

    public NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast restarts both delays, so bursts of network changes are debounced.
        handler.removeCallbacks(shortDelayTask);
        handler.postDelayed(shortDelayTask, 1000l);
        handler.removeCallbacks(longDelayTask);
        handler.postDelayed(longDelayTask, 15 * 1000);
    }

}

package cn.rongcloud.rtc.media.sdp;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * The consumer of MediaServerRTCManager's queue. Tasks run one at a time, in the order they were
 * offered: after run() returns, the next task is taken only once this one is done. A task is done
 * when it called taskDone on this thread (isSync is then true) or when notifyTask is called from
 * another thread, as taskDone does from a callback thread and clearTask does to drop the task in
 * progress.
 */
public class TaskCustomerThread extends Thread {

    private static final String TAG = "TaskCustomerThread";

    private final Object lock = new Object();

    /**
     * Set by notifyTask. Cleared before each task runs, so a notify that came while the thread was
     * idle does not end the next task early.
     */
    private boolean notified;

    public TaskCustomerThread() {
        super("TaskCustomerThread");
        // Waiting for a task must not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            // Blocks while the queue is empty; null only when interrupted.
            Task task = MediaServerRTCManager.getInstance().takeTask();
            if (task == null) {
                continue;
            }
            synchronized (lock) {
                notified = false;
            }
            try {
                task.run();
            } catch (Throwable e) {
                // A task that throws can't report its end, so it counts as done; the queue goes on.
                FinLog.e(TAG, "task run error: " + e);
                continue;
            }
            if (task.isSync()) {
                continue;
            }
            waitTask();
        }
    }

    /**
     * Ends the wait for the task in progress. Called from any thread; does nothing to a task that
     * has not started yet.
     */
    public void notifyTask() {
        synchronized (lock) {
            notified = true;
            lock.notifyAll();
        }
    }

    /**
     * An interrupt also ends the wait, and the next task is taken.
     */
    private void waitTask() {
        synchronized (lock) {
            while (!notified) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    FinLog.e(TAG, "waitTask interrupted");
                    return;
                }
            }
        }
    }
}

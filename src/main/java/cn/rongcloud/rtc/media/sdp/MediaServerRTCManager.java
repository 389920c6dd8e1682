/*
 * Queues tasks for a single consumer thread. The consumer thread starts when the singleton is
 * built, offerTask tags each task with that thread before queueing it, and takeTask blocks until a
 * task arrives.
 */
package cn.rongcloud.rtc.media.sdp;

import java.util.concurrent.LinkedBlockingQueue;

public class MediaServerRTCManager {

    private static final String TAG = MediaServerRTCManager.class.getSimpleName();

    /**
     * Built eagerly, so the consumer thread starts as soon as the class loads; since the
     * constructor is public, each extra instance starts another thread.
     */
    private static MediaServerRTCManager instance = new MediaServerRTCManager();

    private static final int MAX_TASK = 10;// 最大缓存

    private LinkedBlockingQueue<Task> mTasks = new LinkedBlockingQueue<>(
            MAX_TASK);

    private TaskCustomerThread mTaskCustomer = new TaskCustomerThread();

    public MediaServerRTCManager() {
        mTaskCustomer.start();
    }

    public static MediaServerRTCManager getInstance() {
        return instance;
    }

    public void init() {

    }

    public void offerTask(Task task) {
        task.setCustomer(mTaskCustomer);
        // offer does not block: once 10 tasks are pending, the next one is dropped and the false
        // result is ignored.
        mTasks.offer(task);
    }

    public Task takeTask() {

        Task result = null;
        try {
            // Blocks while the queue is empty; on interrupt it returns null, so callers must
            // handle a null task.
            result = mTasks.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void clearTask() {
        mTasks.clear();
        // Called after clearing so that the consumer thread is notified even though no task
        // remains to be taken.
        mTaskCustomer.notifyTask();
    }
}

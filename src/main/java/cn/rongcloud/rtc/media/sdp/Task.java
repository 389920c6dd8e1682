/*
 * Defines a runnable unit of work that reports its completion to the consumer thread assigned by
 * the manager. Until setCustomer has been called, taskDone does nothing.
 */
package cn.rongcloud.rtc.media.sdp;

public abstract class Task implements Runnable {

    private boolean isSync;
    private TaskCustomerThread mCustomerThread;

    public Task() {
        this(false);
    }

    public Task(boolean sync) {
        this.isSync = sync;
    }

    public void setCustomer(TaskCustomerThread customer) {
        mCustomerThread = customer;
    }

    public void taskDone() {

        if (mCustomerThread != null) {
            // When the task finishes on the consumer thread itself, it only marks itself
            // synchronous instead of notifying; from any other thread, it notifies the consumer.
            if (mCustomerThread == Thread.currentThread()) {
                isSync = true;
            } else if (mCustomerThread != null) {
                mCustomerThread.notifyTask();
            }
        }
    }

    public boolean isSync() {
        return isSync;
    }

}

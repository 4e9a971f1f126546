/*
 * Runs an action and blocks the caller until another thread calls reportEnd or a timeout passes,
 * whichever comes first. One lock guards all state, and each call to waitForEndWithTimeout resets
 * it. A value reported after the end goes to the late-arrival listener instead.
 */
package com.evsalia.net.rs1.bluetooth;

import java.util.Timer;
import java.util.TimerTask;

public class SynchronizedExecutor<T> {

    /**
     * Daemon timer, so it never keeps the JVM alive.
     */
    private final Timer timer = new Timer(true);
    private final Object lock = new Object();
    private OnLateArrivedListener<T> onLateArrivedListener;
    private volatile boolean ended = false, success = false;
    private volatile T claimedValue = null;

    public static final class Result<V> {
        public final boolean success;
        public final V value;

        public Result(boolean success, V value) {
            this.success = success;
            this.value = value;
        }
    }

    public interface OnLateArrivedListener<V> {
        void onLateArrived(V value);
    }

    public void setOnLateArrivedListener(OnLateArrivedListener<T> onLateArrivedListener) {
        synchronized (lock) {
            this.onLateArrivedListener = onLateArrivedListener;
        }
    }

    public Result<T> waitForEndWithTimeout(Runnable r, long timeout) {
        synchronized (lock) {
            ended = false;
            success = false;
            claimedValue = null;
            // Runs under the lock. If r calls reportEnd on this thread, the reentrant lock lets it
            // end at once and no wait happens. A reportEnd from another thread blocks until wait
            // releases the lock.
            r.run();
            if (ended)
                return new Result<T>(success, claimedValue);
            else {
                TimerTask task = startTimer(timeout);
                try {
                    // Returns on a notify from reportEnd or reportTimeout, or on interrupt. On
                    // timeout or interrupt the result is (false, null).
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Without this cancel, a stale timeout could end a later call early, since each
                // call resets ended.
                task.cancel();
                return new Result<T>(success, claimedValue);
            }
        }
    }

    /**
     * The first report wins. Any later one, including one after a timeout, goes to the listener
     * while the lock is held.
     */
    public void reportEnd(T value) {
        synchronized (lock) {
            if (ended) {
                if (onLateArrivedListener != null)
                    onLateArrivedListener.onLateArrived(value);
            }
            else {
                ended = true;
                success = true;
                claimedValue = value;
                lock.notifyAll();
            }
        }
    }

    /**
     * Leaves success false and claimedValue null.
     */
    private void reportTimeout() {
        synchronized (lock) {
            if (!ended) {
                ended = true;
                lock.notifyAll();
            }
        }
    }

    private TimerTask startTimer(long timeout) {
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                reportTimeout();
            }
        };
        timer.schedule(task, timeout);
        return task;
    }
}

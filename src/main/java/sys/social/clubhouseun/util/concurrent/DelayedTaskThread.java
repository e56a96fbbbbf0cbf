package sys.social.clubhouseun.util.concurrent;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread that runs the tasks posted to it one at a time, each once its delay has passed.
 */
public class DelayedTaskThread extends HandlerThread {
    private Handler handler;

    public DelayedTaskThread(String name) {
        super(name);
    }

    /** Runs the task on this thread after delayMs; the thread must have been started. */
    public synchronized void post(Runnable task, long delayMs) {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        handler.postDelayed(task, delayMs);
    }
}

/*
 * Holds the shared background workers for the image loader: one pool for load tasks, one for
 * decode tasks, and a single cancel thread that is started when the class is first initialized.
 * Callers in the package hand runnables to these through the three static methods.
 */
package sys.social.clubhouseun.imageloader;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sys.social.clubhouseun.util.concurrent.DelayedTaskThread;

/**
 * Static thread pools for image loading and decoding.
 */
public class ImageExecutors {

    /**
     * Each pool is fixed at four threads, and its queue has no bound, so extra tasks wait in line
     * instead of being rejected.
     */
    private static ThreadPoolExecutor loadExecutor =
            new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory());

    private static ThreadPoolExecutor decodeExecutor =
            new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory());

    private static DelayedTaskThread cancelThread =
            new DelayedTaskThread("ImageLoader canceler");

    static {
        cancelThread.start();
    }

    static void executeDecode(Runnable runnable) {
        decodeExecutor.execute(runnable);
    }

    static void postCancel(Runnable runnable) {
        cancelThread.post(runnable, 0);
    }

    static void executeLoad(Runnable runnable) {
        loadExecutor.execute(runnable);
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r) {
                @Override
                public void run() {
                    // This runs inside the new thread, so the background priority and the name
                    // apply to that pool thread. Each factory keeps its own count, so both pools
                    // number their threads from #1.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    setName("ImageLoaderThread #" + threadCount.incrementAndGet());
                    super.run();
                }
            };
        }
    }
}

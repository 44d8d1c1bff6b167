package dev.velrivo.client.media.process;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bounded daemon-thread pool running best-effort background teardown such as
 * process reaping. When the pool is saturated the task is rejected and runs
 * synchronously on the caller's thread instead.
 */
public final class AsyncCloser {
    static final int THREADS = 4;
    private static final int QUEUE = 128;

    // Bounded pool: daemon threads that retire after ten idle seconds, so an
    // idle client settles back to zero teardown threads.
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            THREADS,
            THREADS,
            10L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(QUEUE),
            runnable -> {
                Thread thread = new Thread(runnable, "velrivo-closer");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Core and maximum sizes are equal, so without this the four threads would never time out.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private AsyncCloser() {
    }

    /** Runs {@code work} asynchronously, or synchronously if the pool is saturated. */
    public static void run(Runnable work) {
        try {
            EXECUTOR.execute(work);
        } catch (RejectedExecutionException saturated) {
            // Rejection means all four threads are busy and 128 tasks are queued. The caller then
            // blocks for the whole task, including any reap wait.
            work.run();
        }
    }
}

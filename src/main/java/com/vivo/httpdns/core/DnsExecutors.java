/*
 * Builds the thread pool for the SDK's background tasks.
 */
package com.vivo.httpdns.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DnsExecutors {

    /**
     * Unbounded daemon threads, kept 60 s when idle; DnsDispatcher itself caps its running calls.
     */
    public static ExecutorService newExecutor() {
        // With zero core threads and a SynchronousQueue, each task goes to an idle thread or a new
        // one and never waits in a queue; the threads are daemons named v-dns, so they do not hold
        // up JVM exit.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, "v-dns");
                    thread.setDaemon(true);
                    return thread;
                });
    }
}

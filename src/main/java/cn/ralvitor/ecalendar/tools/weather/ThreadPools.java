package cn.ralvitor.ecalendar.tools.weather;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the weather screens' network queries (city search). init() builds it on
 * first use; later calls keep the same pool.
 */
public class ThreadPools {
    public static ExecutorService executor;

    public static synchronized void init() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(2);
        }
    }
}

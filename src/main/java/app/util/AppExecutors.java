/*
 * A process-wide singleton holds two fixed pools: three threads for network work and two for disk
 * work. init must be called before getInstance, which throws otherwise. Later init calls return
 * without replacing the instance.
 */
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    private static AppExecutors instance;
    private final Executor networkExecutor;
    private final Executor diskExecutor;

    private AppExecutors() {
        networkExecutor = Executors.newFixedThreadPool(3);
        diskExecutor = Executors.newFixedThreadPool(2);
    }

    public static AppExecutors getInstance() {
        if (instance == null) {
            throw new RuntimeException("App Executors never called init");
        }
        return instance;
    }

    public static void init() {
        if (instance != null) {
            return;
        }

        instance = new AppExecutors();
    }

    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }
}

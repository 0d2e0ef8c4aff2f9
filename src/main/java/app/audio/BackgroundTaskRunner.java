/*
 * Runs tasks on one shared pool of four threads; any extra tasks wait in the pool's queue.
 */
package app.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTaskRunner {
    private static ExecutorService executorService = Executors.newFixedThreadPool(4);

    public static void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}

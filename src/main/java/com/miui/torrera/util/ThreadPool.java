/*
 * Runs submitted tasks on one shared pool of four threads, built when the class loads. Extra tasks
 * wait in the pool's queue until a thread is free.
 */
package com.miui.torrera.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private ThreadPool(){

    }

    private static int THREAD_POOL_COUNT = 4;
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(THREAD_POOL_COUNT);

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

}

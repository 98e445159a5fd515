package com.fenmetor.retailmonitor.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ConcurrencyUtils {

    private ConcurrencyUtils() {
    }

    /**
     * Stops taking tasks, waits a moment for the running one, then cancels whatever is left.
     */
    public static void shutdownAndAwaitTermination(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

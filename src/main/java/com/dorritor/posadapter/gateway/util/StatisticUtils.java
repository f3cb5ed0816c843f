package com.dorritor.posadapter.gateway.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-method call statistics: how many calls are under way and how many milliseconds the finished
 * ones took in all. A request without a method is counted under the empty name.
 */
public class StatisticUtils {
    private static final Logger logger = LoggerFactory.getLogger(StatisticUtils.class);

    private static final ConcurrentMap<String, AtomicLong> runningCounts = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, AtomicLong> elapsedMillis = new ConcurrentHashMap<>();

    private static AtomicLong counter(ConcurrentMap<String, AtomicLong> counters, String method) {
        return counters.computeIfAbsent(method == null ? "" : method, key -> new AtomicLong());
    }

    public static void onIncrementMethod(String method) {
        counter(runningCounts, method).incrementAndGet();
    }

    public static void onDecrementMethod(String method, long elapsed) {
        long running = counter(runningCounts, method).decrementAndGet();
        long total = counter(elapsedMillis, method).addAndGet(elapsed);
        logger.debug("method:{} elapsed:{}ms running:{} totalElapsed:{}ms", method, elapsed, running, total);
    }
}

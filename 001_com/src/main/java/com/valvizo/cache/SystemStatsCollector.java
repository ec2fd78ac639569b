package com.valvizo.cache;

import com.valvizo.types.SystemStatType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of the system statistics (print jobs and pages queued) since the program started.
 */
public class SystemStatsCollector {

    private final Map<SystemStatType, AtomicLong> counts = new ConcurrentHashMap<>();

    public void addCount(SystemStatType statType, int count) {
        counts.computeIfAbsent(statType, type -> new AtomicLong()).addAndGet(count);
    }
}

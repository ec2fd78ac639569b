package com.valvizo.cache;

import com.valvizo.types.SystemStatType;

/**
 * Receives the system statistics (print jobs and pages queued); nothing reads them, so none are
 * kept.
 */
public class SystemStatsCollector {

    /**
     * Accepts any type and count, including null and negative values, and keeps none.
     */
    public void addCount(SystemStatType statType, int count) {
    }
}

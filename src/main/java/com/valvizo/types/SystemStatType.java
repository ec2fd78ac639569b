package com.valvizo.types;

/**
 * A system statistic that print job queueing reports to the system statistics collector.
 */
public enum SystemStatType {
    /**
     * No key: renaming or reordering changes name() and ordinal().
     */
    PrintJobsQueued,
    PagesQueued
}

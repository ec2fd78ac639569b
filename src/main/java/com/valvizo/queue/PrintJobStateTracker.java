package com.valvizo.queue;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JobState of each followed job of one print queue, by job number.
 */
public class PrintJobStateTracker {

    private final int queueNo;
    /**
     * The map is concurrent, so states can be set from several threads while a summary iterates
     * over it.
     */
    private final Map<Integer, JobState> jobStates = new ConcurrentHashMap<>();

    public PrintJobStateTracker(int queueNo) {
        this.queueNo = queueNo;
    }

    public int getQueueNo() {
        return queueNo;
    }

    /** The job's state, or null when the job has none. */
    public JobState getJobState(int jobNo) {
        return jobStates.get(jobNo);
    }

    /** Sets the job's state; null clears it. */
    public void setJobState(int jobNo, JobState jobState) {
        if (jobState == null) {
            // Removing instead of storing null, since ConcurrentHashMap does not accept null
            // values.
            jobStates.remove(jobNo);
        } else {
            jobStates.put(jobNo, jobState);
        }
    }

    /** The number of jobs in each state, such as "q3: Process=2 ManualDiscard=1". */
    public String getJobsPerStateAsSummaryString() {
        // The EnumMap gives the states in declaration order, so Process comes before
        // ManualDiscard. States with no jobs are left out, so a queue with no jobs yields just
        // "q3:".
        Map<JobState, Integer> counts = new EnumMap<>(JobState.class);
        for (JobState jobState : jobStates.values()) {
            counts.merge(jobState, 1, Integer::sum);
        }
        StringBuilder summary = new StringBuilder("q").append(queueNo).append(':');
        for (Map.Entry<JobState, Integer> count : counts.entrySet()) {
            summary.append(' ').append(count.getKey()).append('=').append(count.getValue());
        }
        return summary.toString();
    }
}

package com.valvizo.extended;

import com.valvizo.types.DequeueActionType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The print jobs to take off their queues, collected by dequeue action, with the actions whose
 * jobs are dequeued and the actions whose jobs are archived. A job added under an action that is
 * in neither setting is only counted.
 */
public class DequeueJobsContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept and adding the same action twice has no effect. The archive list
     * follows this order.
     */
    private final Set<DequeueActionType> dequeueSettings = new LinkedHashSet<>();
    private final Set<DequeueActionType> archiveSettings = new LinkedHashSet<>();
    private final Map<DequeueActionType, ListStringData> jobLists = new LinkedHashMap<>();
    private boolean archiveWithTolerance;

    public void addSettingForDequeuing(DequeueActionType dequeueAction) {
        dequeueSettings.add(dequeueAction);
    }

    public void addSettingForArchiving(DequeueActionType dequeueAction) {
        archiveSettings.add(dequeueAction);
    }

    public Set<DequeueActionType> getDequeueSettings() {
        return dequeueSettings;
    }

    public void add(DequeueActionType dequeueAction, int jobKey) {
        // Creates the action's list on its first job. The same job added twice is listed and
        // counted twice.
        jobLists.computeIfAbsent(dequeueAction, action -> new ListStringData()).add(jobKey);
    }

    public int getListCount(DequeueActionType dequeueAction) {
        ListStringData jobs = jobLists.get(dequeueAction);
        // 0 for an action that never got a job.
        return jobs == null ? 0 : jobs.getEntryCount();
    }

    /**
     * The jobs added under the action; an empty list when there are none.
     */
    public ListStringData getListStringData(DequeueActionType dequeueAction) {
        ListStringData jobs = jobLists.get(dequeueAction);
        // The empty list is not stored, so anything added to it is lost.
        return jobs == null ? new ListStringData() : jobs;
    }

    /**
     * The jobs added under any action that is set for archiving.
     */
    public ListStringData getArchiveList() {
        ListStringData archiveList = new ListStringData();
        // A job added under two archiving actions appears twice.
        for (DequeueActionType dequeueAction : archiveSettings) {
            for (int jobKey : getListStringData(dequeueAction).getIntegerList()) {
                archiveList.add(jobKey);
            }
        }
        return archiveList;
    }

    public int getArchivedCount() {
        int count = 0;
        for (DequeueActionType dequeueAction : archiveSettings) {
            // Always equals the size of getArchiveList.
            count += getListCount(dequeueAction);
        }
        return count;
    }

    /**
     * The number of jobs added under all actions.
     */
    public int getTotalCount() {
        int count = 0;
        // Includes jobs under actions that are set neither for dequeuing nor for archiving.
        for (ListStringData jobs : jobLists.values()) {
            count += jobs.getEntryCount();
        }
        return count;
    }

    /**
     * Forgets the added jobs and keeps the settings.
     */
    public void clearJobLists() {
        // The settings and archiveWithTolerance stay unchanged.
        jobLists.clear();
    }

    public boolean isArchiveWithTolerance() {
        return archiveWithTolerance;
    }

    public void setArchiveWithTolerance(boolean archiveWithTolerance) {
        this.archiveWithTolerance = archiveWithTolerance;
    }
}

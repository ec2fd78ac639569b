package com.valvizo.queue;

/**
 * The agent's own state of a spooler job it follows.
 */
public enum JobState {
    /** The job waits for the agent to process it. */
    Process,
    /** The job was discarded by hand and is to be dequeued as discarded. */
    ManualDiscard
}

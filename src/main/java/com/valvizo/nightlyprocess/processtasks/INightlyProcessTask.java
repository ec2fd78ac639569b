package com.valvizo.nightlyprocess.processtasks;

/**
 * One task of the nightly process: NightlyProcessThread creates it by its class, logs its
 * description and runs it; an exception marks the task failed, to be run again on the retry.
 */
public interface INightlyProcessTask {

	String getDescription();

	/**
	 * Returning normally marks the task done until the next night.
	 */
	void performTask() throws Exception;
}

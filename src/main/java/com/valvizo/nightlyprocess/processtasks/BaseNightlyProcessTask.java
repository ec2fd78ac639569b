package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.cache.CacheManager;
import com.valvizo.value.SystemPolicy;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Base of the nightly process tasks, with what several of them read: the system policy and the
 * dates the tasks work on.
 */
public abstract class BaseNightlyProcessTask implements INightlyProcessTask {

	/**
	 * Read from the cache on every call, so a task sees policy changes made since the thread
	 * started.
	 */
	protected static SystemPolicy getSystemPolicy() {
		return CacheManager.getSystemPolicyCache().getSystemPolicy();
	}

	/** Now, the given number of days ago. */
	protected static Calendar daysAgo(int days) {
		Calendar date = new GregorianCalendar();
		// Keeps the current time of day: daysAgo(30) at 02:15 gives 02:15 thirty days back.
		// Negative days give a time in the future.
		date.add(Calendar.DATE, -days);
		return date;
	}

	/** Midnight at the start of yesterday, the last whole day before the run. */
	protected static Calendar yesterday() {
		Calendar date = daysAgo(1);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}
}

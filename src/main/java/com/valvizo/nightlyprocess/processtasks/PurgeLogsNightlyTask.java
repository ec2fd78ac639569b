package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.system.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nightly task, run on every server of a cluster, that deletes the files in the logs folder last
 * changed before the policy's log life.
 */
public class PurgeLogsNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(PurgeLogsNightlyTask.class);

	@Override
	public String getDescription() {
		return "Purge Expired Log Files";
	}

	@Override
	public void performTask() throws IOException {
		long expiry = daysAgo(getSystemPolicy().getLogLife()).getTimeInMillis();
		// listFiles returns null when the folder is missing or unreadable. The filter leaves
		// subfolders out.
		File[] files = SystemProperties.getInstance().getLogsDirectory().listFiles(File::isFile);
		if (files == null) {
			return; // no logs folder
		}
		for (File file : files) {
			if (file.lastModified() < expiry) {
				// Files.delete throws on a file it cannot remove, which fails the task; files
				// deleted before the failure stay deleted on the retry.
				Files.delete(file.toPath());
				log.info("Deleted log file " + file);
			}
		}
	}
}

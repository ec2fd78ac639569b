/*
 * Backs up the database with mariadb-dump. It derives host, port and database name from the JDBC
 * URL, writes to a timestamped file, and reports a failed dump with its output.
 */
package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.system.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nightly task that dumps the program's database with mariadb-dump (MariaDB's client) into
 * Backups/&lt;database&gt;-yyyyMMdd-HHmmss.sql in the home folder, using the database settings.
 */
public class DatabaseBackupNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(DatabaseBackupNightlyTask.class);

	@Override
	public String getDescription() {
		return "Database Backup";
	}

	@Override
	public void performTask() throws IOException, InterruptedException {
		SystemProperties settings = SystemProperties.getInstance();
		// jdbc:mysql://host:port/database?options
		URI url = URI.create(settings.getDatabaseUrl().substring("jdbc:".length()));
		// The path is "/database", and substring(1) drops the slash. The query part is not in the
		// path.
		String database = url.getPath().substring(1);
		File folder = new File(SystemProperties.getHomeDirectory(), "Backups");
		Files.createDirectories(folder.toPath());
		// The name is timestamped to the second, so each run writes a new file.
		File file = new File(folder, database + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".sql");

		ProcessBuilder dump = new ProcessBuilder("mariadb-dump", "--single-transaction",
				"--host=" + url.getHost(), "--port=" + (url.getPort() < 0 ? 3306 : url.getPort()),
				"--user=" + settings.getDatabaseUser(), "--result-file=" + file, database);
		// the password goes in the environment, not on the command line where others could see it
		dump.environment().put("MYSQL_PWD", settings.getDatabasePassword());
		// Merging stderr into stdout lets one read drain both streams and puts error text in the
		// exception.
		dump.redirectErrorStream(true);
		Process process = dump.start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			// Removes a partial dump so that a failed run leaves no file that looks like a backup.
			Files.deleteIfExists(file.toPath());
			throw new IOException("mariadb-dump exited with " + exitCode + ": " + output);
		}
		log.info("Backed up database " + database + " to " + file);
	}
}

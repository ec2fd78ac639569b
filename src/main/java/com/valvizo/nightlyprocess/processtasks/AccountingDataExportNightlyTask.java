/*
 * Exports the accounting rows of the last whole day as CSV, named by that day's date. A rerun on
 * the same day overwrites the file.
 */
package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.databean.AccountingDataBean;
import com.valvizo.report.TableModelExporter;
import com.valvizo.system.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nightly task that writes yesterday's accounting rows to Exports/accounting-yyyy-MM-dd.csv in
 * the home folder; a rerun writes the file again.
 */
public class AccountingDataExportNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(AccountingDataExportNightlyTask.class);

	@Override
	public String getDescription() {
		return "Accounting Data Export";
	}

	@Override
	public void performTask() throws Exception {
		Calendar day = yesterday();
		File folder = new File(SystemProperties.getHomeDirectory(), "Exports");
		// Creates Exports and any missing parent folders, and does nothing when they exist.
		Files.createDirectories(folder.toPath());
		// The date is formatted in the default time zone, the same one yesterday() used.
		File file = new File(folder, "accounting-" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + ".csv");
		new TableModelExporter().export(new AccountingDataBean().getAccounting(day), file);
		log.info("Exported accounting data to " + file);
	}
}

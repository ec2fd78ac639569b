/*
 * Purges aged login and session data in one new SQL work unit, using a cutoff of the current time
 * minus the system policy's session history life in days. Login history is purged against the
 * cutoff first. Then user sessions are purged to history, and finally session history is purged
 * against the same cutoff.
 */
package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.cache.CacheManager;
import com.valvizo.databean.LoginHistoryDataBean;
import com.valvizo.databean.UserSessionDataBean;
import com.valvizo.databean.UserSessionHistoryDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlWorkUnit;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeLoginHistoryNightlyTask extends BaseNightlyProcessTask {
	
	private static final Logger log = LoggerFactory.getLogger(PurgeLoginHistoryNightlyTask.class);

	@Override
	public String getDescription() {
		return "Purge Expired Login Histories";
	}

	@Override
	public void performTask() throws Exception {
		Calendar expiryDate = new GregorianCalendar();
		// Calendar.add with a negative count moves back in time, so a session history life of 30
		// gives a cutoff 30 days before the current date and time.
		expiryDate.add(Calendar.DATE, -1 * CacheManager.getSystemPolicyCache().getSystemPolicy().getSessionHistoryLife());
		SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
                try {
                    workUnit.begin();
                    LoginHistoryDataBean loginHistoryDataBean = new LoginHistoryDataBean(workUnit); 
                    loginHistoryDataBean.purgeLoginHistory(expiryDate);
                    UserSessionDataBean userSessionDataBean = new UserSessionDataBean(workUnit);
                    userSessionDataBean.purgeUserSessionsToHistory();
                    UserSessionHistoryDataBean userSessionHistoryDataBean = new UserSessionHistoryDataBean(workUnit);
                    userSessionHistoryDataBean.purgeUserSessionHistory(expiryDate);
                } catch (DataAccessException ex) {
                    workUnit.rollbackOnEnd();
                    log.error("Purging Login History process failed", ex);
                    throw ex;
                } finally {
                    // Errors from end() are logged rather than thrown, so they cannot mask an
                    // exception being rethrown from the catch block.
                    try {
                        workUnit.end();	
                    } catch (Exception endEx) {
                        log.error("Error releasing database connection in PurgeLoginHistoryNightlyTask", endEx);
                    }
                }
	}
}

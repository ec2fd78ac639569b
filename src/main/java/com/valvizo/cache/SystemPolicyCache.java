package com.valvizo.cache;

import com.valvizo.databean.SystemPolicyDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.value.SystemPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system policy. Its readers (the nightly process and its tasks) read it seldom and need it
 * current, as when the nightly process is reconfigured after a change, so each read takes it
 * from the database; the policy read last answers while the database cannot be read.
 */
public class SystemPolicyCache {

    private static final Logger log = LoggerFactory.getLogger(SystemPolicyCache.class);

    private SystemPolicy systemPolicy;

    /**
     * The stored policy; null only when none has ever been read.
     */
    public synchronized SystemPolicy getSystemPolicy() {
        // The database read happens under the lock, so concurrent callers wait for each other's
        // reads.
        try {
            SystemPolicy stored = new SystemPolicyDataBean().getSystemPolicy();
            // When nothing is stored, the previously read policy is kept instead of being cleared.
            if (stored != null) {
                systemPolicy = stored;
            }
        } catch (DataAccessException e) {
            log.error("Could not read the system policy, keeping the one read before", e);
        }
        return systemPolicy;
    }
}

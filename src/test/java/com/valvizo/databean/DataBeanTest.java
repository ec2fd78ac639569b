/*
 * Exercises JobArchiveDataBean and MobileServiceDataBean against gtx_test. Each test stores rows
 * through a bean, reads them back with its finders, changes them and checks that the finders
 * follow the change. Rows carry the per-instance serverKey as print server key, job key or mobile
 * queue server number, and removeRows deletes by it after each test. The last test runs two
 * persists in one SqlWorkUnit. It checks that a failing statement surfaces as DataAccessException
 * wrapping an SQLException and that the earlier row is gone too.
 */
package com.valvizo.databean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvizo.TestDatabase;
import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.JobArchiveType;
import com.valvizo.types.MobileServiceType;
import com.valvizo.value.JobArchive;
import com.valvizo.value.MobileServiceAccount;

import java.sql.SQLException;
import java.util.Calendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** JobArchiveDataBean and MobileServiceDataBean on the gtx_test database of MariaDB. */
public class DataBeanTest {
    /** A print server key of this run alone, so the rows it stores are its own. */
    private final int serverKey = 100000 + (int) (System.nanoTime() % 800000);

    /**
     * Runs before any bean connects, so the settings name gtx_test.
     */
    @BeforeClass
    public static void useTestDatabase() {
        TestDatabase.use();
    }

    @After
    public void removeRows() throws SQLException {
        // All three deletes match values derived from this instance's serverKey.
        TestDatabase.update("DELETE FROM JobArchive WHERE PrintServerKey = ?", serverKey);
        TestDatabase.update("DELETE FROM MobileServiceAccount WHERE MobileQueueServerNo = ?", serverKey);
        // The mobile service test expects AccountDataBean to find an Account row with this ID, so
        // that row is removed here as well.
        TestDatabase.update("DELETE FROM Account WHERE AccountID = ?", "msa-" + serverKey);
    }

    /**
     * Print and target queue are both 3; the job key is serverKey too, so getJobArchive(serverKey,
     * 3, serverKey) can find the archive by job key.
     */
    private JobArchive archive(String fileName) {
        JobArchive archive = new JobArchive();
        archive.setPrintServerKey(serverKey);
        archive.setPrintQueueNum(3);
        archive.setTargetQueueNum(3);
        archive.setPrintjobkey(serverKey);
        archive.setFileName(fileName);
        return archive;
    }

    @Test
    public void jobArchiveIsStoredFoundUpdatedAndDeleted() throws Exception {
        JobArchiveDataBean bean = new JobArchiveDataBean();
        // persist returns the archive carrying its generated key.
        JobArchive stored = bean.persist(archive("job.pdf"));
        assertTrue(stored.getKey() > 0);

        JobArchive found = bean.getJobArchive(serverKey, 3, "job.pdf");
        assertEquals(stored.getKey(), found.getKey());
        // archive() sets no type or recharge, yet the row reads back as New and not recharged.
        assertEquals(JobArchiveType.New, found.getArchiveType());
        assertEquals(serverKey, found.getPrintjobkey());
        assertFalse(found.isRecharge());
        assertEquals(1, bean.getCurrentJobArchives(serverKey, 3).size());
        // The archive was stored just now, so a start one hour back finds it.
        Calendar since = Calendar.getInstance();
        since.add(Calendar.HOUR, -1);
        assertEquals(1, bean.getAllJobArchives(serverKey, 3, since).size());
        // Moving the start from −1 h to +1 h (−1 + 2) excludes the archive, so the finder keeps
        // only archives after since.
        since.add(Calendar.HOUR, 2);
        assertTrue(bean.getAllJobArchives(serverKey, 3, since).isEmpty());
        // The next ID lies beyond every key issued so far, including this one.
        assertTrue(bean.getNextArchiveID() > stored.getKey());

        found.setArchiveType(JobArchiveType.Requeue);
        found.setTargetQueueNum(5);
        found.setRecharge(true);
        // A second persist of the found archive updates its row: the key read back below is
        // unchanged.
        bean.persist(found);
        JobArchive requeued = bean.getJobArchive(serverKey, 3, serverKey);
        assertEquals(stored.getKey(), requeued.getKey());
        assertEquals(5, requeued.getTargetQueueNum());
        assertTrue(requeued.isRecharge());
        // Once its type is Requeue, the archive is no longer among the current ones.
        assertTrue(bean.getCurrentJobArchives(serverKey, 3).isEmpty());
        assertEquals(1, bean.getAllJobArchives(serverKey, JobArchiveType.Requeue).size());

        requeued.setDeleted(true);
        bean.persist(requeued);
        // With the deleted flag stored, the lookup by serverKey alone finds nothing.
        assertNull(bean.getJobArchive(serverKey));
    }

    @Test
    public void mobileServiceAccountIsStoredFoundAndUpdated() throws Exception {
        MobileServiceAccount account = new MobileServiceAccount();
        account.setAccountID("msa-" + serverKey);
        account.setMobileServiceType(MobileServiceType.netZcoreCloudService);
        account.setServiceUsername("cloud-user");
        account.setDeviceID("device-" + serverKey);
        account.setBaseURL("http://localhost:7790/");
        account.setMobileServiceQueueNo(2);
        account.setMobileQueueServerNo(serverKey);
        account.setLastJobKey(0);
        account.setProd(true);
        MobileServiceDataBean bean = new MobileServiceDataBean();
        // persist returns the same object and sets its key on it.
        assertSame(account, bean.persist(account));
        assertTrue(account.getKey() > 0);

        MobileServiceAccount found = bean.getMobileServiceAccount(account.getKey());
        assertEquals("msa-" + serverKey, found.getAccountID());
        assertEquals(MobileServiceType.netZcoreCloudService, found.getMobileServiceType());
        assertEquals("cloud-user", found.getServiceUsername());
        assertEquals(2, found.getMobileServiceQueueNo());
        assertTrue(found.isProd());
        // While prod is true, the device ID resolves to this account as active cloud connector.
        assertEquals(account.getKey(), bean.getActiveCloudConnector("device-" + serverKey).getKey());
        // The mobile service account's key equals the AccountKey found for its ID.
        assertEquals(Integer.valueOf(account.getKey()), new AccountDataBean().getAccountKey("msa-" + serverKey));

        // updated in a unit of work of the caller's, as the XML-RPC server bean does
        found.setLastJobKey(42);
        found.setProd(false);
        // The update runs in a new unit that the caller begins and ends, as the existing comment
        // describes.
        SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
        workUnit.begin();
        try {
            new MobileServiceDataBean(workUnit).persist(found);
        } finally {
            // end runs in finally, so the unit is closed even when persist throws.
            workUnit.end();
        }
        // The plain bean, outside the unit, reads the values written inside it once end() has run.
        MobileServiceAccount updated = bean.getMobileServiceAccount(account.getKey());
        assertEquals(Integer.valueOf(42), updated.getLastJobKey());
        assertFalse(updated.isProd());
        // With prod now false, the device has no active connector.
        assertNull(bean.getActiveCloudConnector("device-" + serverKey));
        assertTrue(bean.getAllMobileServiceForServer(serverKey).isEmpty());
        // The full list still contains the account under its ID.
        assertTrue(bean.getAllMobileServiceAccounts().stream()
                .anyMatch(a -> a.getKey() == account.getKey() && a.getAccountID().equals("msa-" + serverKey)));
    }

    @Test
    public void aFailedStatementIsDataAccessExceptionThatRollsBackTheUnit() throws Exception {
        SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
        workUnit.begin();
        try {
            JobArchiveDataBean bean = new JobArchiveDataBean(workUnit);
            bean.persist(archive("first.pdf"));
            // 300 characters exceed the column, so this persist throws and fail is not reached.
            bean.persist(archive("x".repeat(300)));
            fail("a file name longer than its column was stored");
        } catch (DataAccessException expected) {
            // The bean wraps the driver's SQLException as the cause.
            assertTrue(expected.getCause() instanceof SQLException);
        } finally {
            workUnit.end();
        }
        // The first.pdf row, stored before the failure in the same unit, is gone too: the whole
        // unit was rolled back.
        assertTrue(new JobArchiveDataBean().getAllJobArchives(serverKey, JobArchiveType.New).isEmpty());
    }
}

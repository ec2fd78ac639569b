/*
 * Tests the print job list cache and the name selection cache against rows stored in gtx_test
 * through TestDatabase. Each test stores jobs, fills a cache from the data beans and stores more
 * jobs. It then checks that the cache still returns the old list until it is invalidated, and that
 * a refill sees the new rows. Before each test a pay station account is linked to queue 1 of a
 * per-instance print server key, and after the test it is removed together with that key's jobs. A
 * last test checks that two caches from CacheManager hold separate entries.
 */
package com.valvizo.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvizo.TestDatabase;
import com.valvizo.databean.PayStationQueuesDataBean;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.extended.PrintJobExtended;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.MessageIdentifierType;
import com.valvizo.value.NameSelection;
import com.valvizo.value.PayStationQueue;
import com.valvizo.value.PrintJob;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Element;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The caches that jobs read, filled from rows stored in the gtx_test database and read again
 * after a change.
 */
public class CacheTest {
    /** A print server key of this run alone, so the rows it stores are its own. */
    private final int serverKey = 100000 + (int) (System.nanoTime() % 800000);
    /**
     * Generated AccountKey of the pay station stored before each test; the lookups and removeRows
     * use it.
     */
    private int stationKey;

    /**
     * Runs once, before any data bean connects, so the program's settings already name gtx_test.
     */
    @BeforeClass
    public static void useTestDatabase() {
        TestDatabase.use();
    }

    /** A pay station account whose one queue is queue 1 of this run's print server. */
    @Before
    public void storePayStation() throws SQLException {
        // update returns the generated key, so stationKey becomes the new AccountKey; the
        // AccountID carries serverKey, so parallel runs don't clash.
        stationKey = TestDatabase.update("INSERT INTO Account (AccountID) VALUES (?)", "cache-" + serverKey);
        // storeJob puts jobs on this same queue (serverKey, 1), which is how the beans find them
        // for stationKey.
        TestDatabase.update("INSERT INTO PayStationQueues (PayStationAccountKey, PrintServerKey, QueueNo)"
                + " VALUES (?, ?, 1)", stationKey, serverKey);
    }

    @After
    public void removeRows() throws SQLException {
        // Every delete is keyed by serverKey or stationKey, values only this test instance stored.
        TestDatabase.update("DELETE FROM PrintJob WHERE PrintServerKey = ?", serverKey);
        TestDatabase.update("DELETE FROM PayStationQueues WHERE PrintServerKey = ?", serverKey);
        TestDatabase.update("DELETE FROM Account WHERE AccountKey = ?", stationKey);
    }

    /**
     * Persists a job for userName through PrintJobDataBean on queue 1 of serverKey, the queue
     * linked to the pay station.
     */
    private void storeJob(String userName) throws Exception {
        PrintJob job = new PrintJob();
        job.setPrintServerKey(serverKey);
        job.setQueueNo(1);
        job.setUserName(userName);
        job.setMachineName("ws-1");
        job.setDequeAction(DequeueActionType.None);
        job.setSubmitted(new Timestamp(System.currentTimeMillis()));
        new PrintJobDataBean().persist(job);
    }

    private static NameSelection selection(MessageIdentifierType nameType, String nameValue) {
        NameSelection nameSelection = new NameSelection();
        nameSelection.setNameType(nameType);
        nameSelection.setNameValue(nameValue);
        return nameSelection;
    }

    @Test
    public void printJobListIsKeptUntilInvalidatedForItsUser() throws Exception {
        storeJob("alice");
        NameSelection alice = selection(MessageIdentifierType.UsernameIdentifier, "alice");
        PrintJobListCache cache = new PrintJobListCache();
        // An empty cache answers null, not an empty list.
        assertNull(cache.get(stationKey, alice));
        cache.put(stationKey, alice, new PrintJobDataBean().getPrintJobsForNameSelection(stationKey, false, alice));
        assertEquals(1, cache.get(stationKey, alice).size());
        // The name type is part of the key: a machine name selection with the same value misses.
        assertNull(cache.get(stationKey, selection(MessageIdentifierType.MachinenameIdentifier, "alice")));

        storeJob("alice");
        // The second stored job is not seen, because the cache is not refreshed from the database
        // on its own.
        assertEquals(1, cache.get(stationKey, alice).size());
        // Upper case, yet the entry put under "alice" is dropped, so the user match ignores case.
        cache.invalidateForUser("ALICE");
        assertNull(cache.get(stationKey, alice));
        cache.put(stationKey, alice, new PrintJobDataBean().getPrintJobsForNameSelection(stationKey, false, alice));
        assertEquals(2, cache.get(stationKey, alice).size());
    }

    /** The names with jobs waiting on the pay station's queues, as a release station lists them. */
    private List<NameSelection> loadNames() throws Exception {
        List<NameSelection> names = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (PayStationQueue queue : new PayStationQueuesDataBean().getPayStationQueues(stationKey)) {
            for (PrintJobExtended job : new PrintJobDataBean().getCurrentPrintJobsExtended(queue.getPrintServerKey(),
                    queue.getQueueNo())) {
                // seen keeps each user name once, in first-seen order; for example, two jobs of
                // alice give one selection.
                if (!seen.contains(job.getUserName())) {
                    seen.add(job.getUserName());
                    names.add(selection(MessageIdentifierType.UsernameIdentifier, job.getUserName()));
                }
            }
        }
        return names;
    }

    @Test
    public void nameSelectionIsKeptUntilInvalidatedForItsPayStation() throws Exception {
        storeJob("alice");
        NameSelectionCache cache = new NameSelectionCache();
        cache.put(stationKey, false, loadNames());
        assertEquals("alice", cache.get(stationKey, false).get(0).getNameValue());
        // The boolean is part of the key, so the entry put under false is not returned for true.
        assertNull(cache.get(stationKey, true));

        storeJob("bob");
        // bob's job stays invisible until the station's entry is invalidated.
        assertEquals(1, cache.get(stationKey, false).size());
        cache.invalidate(stationKey);
        assertNull(cache.get(stationKey, false));
        cache.put(stationKey, false, loadNames());
        // The refill lists two names, alice and bob.
        assertEquals(2, cache.get(stationKey, false).size());
    }

    @Test
    public void printerQueueSummaryCacheIsNotTheMetricsCache() {
        // Initializes the caches before the static getters are used.
        CacheManager.getInstance().initialize();
        CacheManager.getPrinterQueueSummaryCache().put(new Element("queues", 3));
        // The same key "queues" is absent from the metrics cache, so the two getters return
        // distinct caches.
        assertNull(CacheManager.getSystemMetricsCache().get("queues"));
    }
}

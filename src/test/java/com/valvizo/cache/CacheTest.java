package com.valvizo.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvizo.databean.PayStationQueuesDataBean;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.extended.PrintJobExtended;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.MessageIdentifierType;
import com.valvizo.value.NameSelection;
import com.valvizo.value.PayStationQueue;
import com.valvizo.value.PrintJob;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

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
    private int stationKey;

    @BeforeClass
    public static void useTestDatabase() {
        setDefault("gtx.database.url", "jdbc:mysql://localhost:3306/gtx_test");
        setDefault("gtx.database.user", "gtx");
        setDefault("gtx.database.password", "gtx");
    }

    private static void setDefault(String key, String value) {
        System.setProperty(key, System.getProperty(key, value));
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("gtx.database.url"),
                System.getProperty("gtx.database.user"), System.getProperty("gtx.database.password"));
    }

    /** A pay station account whose one queue is queue 1 of this run's print server. */
    @Before
    public void storePayStation() throws SQLException {
        try (Connection c = connect();
                PreparedStatement account = c.prepareStatement("INSERT INTO Account (AccountID) VALUES (?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            account.setString(1, "cache-" + serverKey);
            account.executeUpdate();
            try (ResultSet keys = account.getGeneratedKeys()) {
                keys.next();
                stationKey = keys.getInt(1);
            }
            try (PreparedStatement queue = c.prepareStatement(
                    "INSERT INTO PayStationQueues (PayStationAccountKey, PrintServerKey, QueueNo) VALUES (?, ?, 1)")) {
                queue.setInt(1, stationKey);
                queue.setInt(2, serverKey);
                queue.executeUpdate();
            }
        }
    }

    @After
    public void removeRows() throws SQLException {
        try (Connection c = connect()) {
            run(c, "DELETE FROM PrintJob WHERE PrintServerKey = ?", serverKey);
            run(c, "DELETE FROM PayStationQueues WHERE PrintServerKey = ?", serverKey);
            run(c, "DELETE FROM Account WHERE AccountID = ?", "cache-" + serverKey);
        }
    }

    private static void run(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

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
    public void systemPolicyIsReadAgainAfterAChange() throws Exception {
        SystemPolicyCache cache = new SystemPolicyCache();
        int storedLife = cache.getSystemPolicy().getSessionHistoryLife();
        int policyKey = cache.getSystemPolicy().getKey();
        try (Connection c = connect()) {
            run(c, "UPDATE SystemPolicy SET SessionHistoryLife = ? WHERE PolicyKey = ?", storedLife + 1, policyKey);
            try {
                assertEquals(storedLife + 1, cache.getSystemPolicy().getSessionHistoryLife());
            } finally {
                run(c, "UPDATE SystemPolicy SET SessionHistoryLife = ? WHERE PolicyKey = ?", storedLife, policyKey);
            }
        }
        assertEquals(storedLife, cache.getSystemPolicy().getSessionHistoryLife());
    }

    @Test
    public void printJobListIsKeptUntilInvalidatedForItsUser() throws Exception {
        storeJob("alice");
        NameSelection alice = selection(MessageIdentifierType.UsernameIdentifier, "alice");
        PrintJobListCache cache = new PrintJobListCache();
        assertNull(cache.get(stationKey, alice));
        cache.put(stationKey, alice, new PrintJobDataBean().getPrintJobsForNameSelection(stationKey, false, alice));
        assertEquals(1, cache.get(stationKey, alice).size());
        assertNull(cache.get(stationKey, selection(MessageIdentifierType.MachinenameIdentifier, "alice")));

        storeJob("alice");
        assertEquals(1, cache.get(stationKey, alice).size());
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
        assertNull(cache.get(stationKey, true));

        storeJob("bob");
        assertEquals(1, cache.get(stationKey, false).size());
        cache.invalidate(stationKey);
        assertNull(cache.get(stationKey, false));
        cache.put(stationKey, false, loadNames());
        assertEquals(2, cache.get(stationKey, false).size());
    }
}

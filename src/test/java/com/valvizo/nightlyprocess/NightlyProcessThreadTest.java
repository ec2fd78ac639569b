/*
 * Runs the singleton NightlyProcessThread against gtx_test, using a temporary application home and
 * a small SMTP listener of the test's own. start() copies gtx.properties into the temp home and
 * points application.home at it. It then redirects SystemPolicy row 1's MailPort to the listener,
 * stores an account with a user email, starts the thread and waits until it sleeps; stop() aborts
 * the thread and restores the mail port, the rows and the home. Tests store rows and files, call
 * runNow, wait for the mail to the user and for the thread to sleep again, then check rows and
 * files. Fixtures are static because every test shares the one thread and its progress between
 * runs. The slave test runs SlaveRun in a second JVM with a slave copy of the settings.
 */
package com.valvizo.nightlyprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvizo.TestDatabase;
import com.valvizo.cache.CacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The nightly process run on demand (runNow) on rows stored in gtx_test and files in a temporary
 * home folder, with a small SMTP listener of the test's own as the system policy's mail server.
 */
public class NightlyProcessThreadTest {
    /**
     * Unique per run; used as AccountID, mail local part, PrintJob user name and LogMsg text, so
     * stop() can find every row.
     */
    private static final String ACCOUNT = "nightly-" + System.nanoTime();
    /**
     * long arithmetic: 200 * DAY = 17,280,000,000 ms, beyond the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Filled by the listener thread and drained by awaitMail; the blocking queue lets a test wait
     * with a timeout.
     */
    private static final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
    private static String savedHome;
    private static int savedMailPort;
    private static File home;
    private static ServerSocket smtp;
    private static int account;
    private static NightlyProcessThread thread;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.use();
        // Falls back to "home" when the property is unset; stop() restores this value.
        savedHome = System.getProperty("application.home", "home");
        home = Files.createTempDirectory("nightly-home").toFile();
        Files.copy(new File(savedHome, "gtx.properties").toPath(), new File(home, "gtx.properties").toPath());
        // Set before the thread starts; the tests look for its logs, Exports and Backups folders
        // under this temp home.
        System.setProperty("application.home", home.getPath());
        // Port 0 takes any free port, which is then written into the policy.
        smtp = new ServerSocket(0);
        new Thread(NightlyProcessThreadTest::serveMail, "test-smtp").start();
        // count is used to read a single int; it fails if policy row 1 is missing.
        savedMailPort = TestDatabase.count("SELECT MailPort FROM SystemPolicy WHERE PolicyKey = 1");
        TestDatabase.update("UPDATE SystemPolicy SET MailPort = ? WHERE PolicyKey = 1", smtp.getLocalPort());
        // Balance 10: the scheduled quota of 5 should bring it to 15.
        account = TestDatabase.update("INSERT INTO Account (AccountID, Balance) VALUES (?, 10)", ACCOUNT);
        // The email gives the nightly process an address for the waiting-jobs mail that the tests
        // wait for.
        TestDatabase.update("INSERT INTO ValviZoUser (AccountKey, Email) VALUES (?, ?)", account,
                ACCOUNT + "@example.org");
        CacheManager.getInstance().initialize();
        thread = NightlyProcessThread.getInstance();
        thread.start();
        // Tests call runNow only once the thread is sleeping between runs.
        awaitIdle();
    }

    @AfterClass
    public static void stop() throws Exception {
        thread.abort();
        // Closing the socket makes accept throw, and the listener loop ends.
        smtp.close();
        TestDatabase.update("UPDATE SystemPolicy SET MailPort = ? WHERE PolicyKey = 1", savedMailPort);
        // Each table is cleared by AccountKey; Account comes last, after the rows that name it.
        for (String rows : new String[] {"LoginHistory", "UserSession", "UserSessionHistory", "CreditCardTran",
                "CreditCardTranHistory", "ScheduledQuota", "Accounting", "ValviZoUser", "Account"}) {
            TestDatabase.update("DELETE FROM " + rows + " WHERE AccountKey = ?", account);
        }
        TestDatabase.update("DELETE FROM DequeuedJob WHERE DequeuedAccountKey = ?", account);
        TestDatabase.update("DELETE FROM PrintJob WHERE ValviZoUsername = ?", ACCOUNT);
        TestDatabase.update("DELETE FROM LogMsg WHERE Message = ?", ACCOUNT);
        System.setProperty("application.home", savedHome);
        // Reverse order puts deeper paths before their parents, so files are deleted before their
        // folders.
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void runNowPerformsEveryTask() throws Exception {
        Timestamp old = ago(200 * DAY);
        Timestamp now = ago(0);
        // An old login and a recent one: only the recent one should remain.
        TestDatabase.update("INSERT INTO LoginHistory (AccountKey, LoginDate) VALUES (?, ?), (?, ?)", account, old,
                account, now);
        // Three sessions: ended long ago, ended now, and still open (NULL EndDate).
        TestDatabase.update("INSERT INTO UserSession (AccountKey, StartDate, EndDate)"
                + " VALUES (?, ?, ?), (?, ?, ?), (?, ?, NULL)", account, old, old, account, now, now, account, now);
        // One transaction per status from 0 to 4, all old: status 0 should stay and the other four
        // should move to history.
        for (int status = 0; status <= 4; status++) { // Started, Completed, Confirmed, Error, Rejected
            TestDatabase.update("INSERT INTO CreditCardTran (AccountKey, Amount, ProcessStatus, Created)"
                    + " VALUES (?, 5, ?, ?)", account, status, old);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Noon of the day before, so the job's date stays yesterday whatever time the test runs.
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        // PrintServerKey -account matches no real server. The printed job, 3 pages × 2 copies,
        // should give one Accounting row of 6 pages and 1.50; the discarded one is not expected to
        // be counted.
        for (int action = 1; action <= 2; action++) { // printed, discarded
            TestDatabase.update("INSERT INTO DequeuedJob (PrintServerKey, QueueNo, Pages, Copies, TotalCost,"
                    + " DequeAction, DequeDate, DequeuedAccountKey) VALUES (?, 1, 3, 2, 1.50, ?, ?, ?)", -account, action,
                    new Timestamp(yesterday.getTimeInMillis()), account);
        }
        // Due an hour ago: adds 5 every 7 days.
        TestDatabase.update("INSERT INTO ScheduledQuota (AccountKey, Amount, IntervalDays, NextRunDate)"
                + " VALUES (?, 5, 7, ?)", account, ago(3600 * 1000));
        // A 40-day-old message and a fresh one; only the old one should be purged.
        TestDatabase.update("INSERT INTO LogMsg (LogDate, Message) VALUES (?, ?), (?, ?)", ago(40 * DAY), ACCOUNT,
                now, ACCOUNT);
        File logs = new File(home, "logs");
        logs.mkdirs();
        File oldLog = new File(logs, "old.log");
        File newLog = new File(logs, "new.log");
        oldLog.createNewFile();
        newLog.createNewFile();
        // Backdated by 40 days, while new.log keeps the current time.
        oldLog.setLastModified(System.currentTimeMillis() - 40 * DAY);
        // A waiting job for the user, so the run sends the "Print jobs waiting" mail.
        storeWaitingJob();

        thread.runNow();
        // The mail arrives while the run is still going; awaitIdle then waits for the whole run
        // before the checks.
        assertTrue(awaitMail().contains("Subject: Print jobs waiting"));
        awaitIdle();

        assertEquals("the recent login is kept", 1, count("LoginHistory WHERE AccountKey = ?", account));
        assertEquals("the open session stays", 1, count("UserSession WHERE AccountKey = ?", account));
        // A history row that ended within the last day is the recently ended session.
        assertEquals("of the ended sessions the recent one is kept in history", 1,
                count("UserSessionHistory WHERE AccountKey = ? AND EndDate > ?", account, ago(DAY)));
        assertEquals("the old one is purged", 1, count("UserSessionHistory WHERE AccountKey = ?", account));
        assertEquals("a started card transaction stays", 1, count("CreditCardTran WHERE AccountKey = ?", account));
        assertEquals("the final ones move to history", 4,
                count("CreditCardTranHistory WHERE AccountKey = ? AND ProcessStatus > 0", account));
        assertEquals(1, count("Accounting WHERE AccountKey = ? AND Jobs = 1 AND Pages = 6 AND Amount = 1.50", account));
        assertEquals("the quota is added", 1, count("Account WHERE AccountKey = ? AND Balance = 15", account));
        // ago(-6 * DAY) is now plus 6 days, so the due date moved about 7 days ahead.
        assertEquals("and is next due in 7 days", 1,
                count("ScheduledQuota WHERE AccountKey = ? AND NextRunDate > ?", account, ago(-6 * DAY)));
        assertEquals("the old log message is purged", 1, count("LogMsg WHERE Message = ?", ACCOUNT));
        assertFalse("the old log file is deleted", oldLog.exists());
        assertTrue(newLog.exists());
        String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
        String export = read(new File(home, "Exports/accounting-" + day + ".csv"));
        // The line holds the day at midnight, the quoted account ID, 1 job, 6 pages and an amount
        // starting with 1.
        assertTrue(export, export.contains(day + " 00:00:00,\"" + ACCOUNT + "\",1,6,1"));
        assertTrue("the backup holds the account", read(backup()).contains(ACCOUNT));
    }

    @Test
    public void failingTaskIsRetriedFromWhereTheRunStopped() throws Exception {
        // Drops mails left over from earlier runs.
        mails.clear();
        File backups = new File(home, "Backups");
        if (backups.isDirectory()) {
            for (File file : backups.listFiles()) {
                file.delete();
            }
            backups.delete();
        }
        // After the Backups folder is removed, a plain file takes its place.
        backups.createNewFile(); // a file in the way of the backup folder makes the backup task fail
        // Logins older than 100 days; the one stored at 200 days should be purged.
        String oldLogins = "LoginHistory WHERE AccountKey = ? AND LoginDate < ?";
        Timestamp old = ago(100 * DAY);
        TestDatabase.update("INSERT INTO LoginHistory (AccountKey, LoginDate) VALUES (?, ?)", account, ago(200 * DAY));
        storeWaitingJob();

        thread.runNow();
        // The purge ran, so the run got as far as the tasks before the backup.
        awaitNone(oldLogins, account, old); // an earlier task has run
        awaitIdle();
        assertTrue("no user notified: the tasks after the failed one did not run", mails.isEmpty());

        backups.delete();
        TestDatabase.update("INSERT INTO LoginHistory (AccountKey, LoginDate) VALUES (?, ?)", account, ago(200 * DAY));
        // A new old login, stored before the retry, shows whether the purge runs again.
        thread.runNow(); // the retry, as 30 minutes later
        awaitMail();
        awaitIdle();
        assertTrue(backup().exists());
        // The new old login survives, so the retry resumed at the backup task instead of the first
        // task.
        assertEquals("the purge that completed is not run again", 1, count(oldLogins, account, old));

        thread.runNow(); // the finished run starts the next one from the first task
        // This time the purge deletes it, so a run that completed lets the next one start from the
        // first task.
        awaitNone(oldLogins, account, old);
        awaitIdle();
    }

    private static void storeWaitingJob() throws Exception {
        // DequeAction 0 and a server key of -account, tied to ACCOUNT by user name.
        TestDatabase.update("INSERT INTO PrintJob (PrintServerKey, QueueNo, ValviZoUsername, DequeAction)"
                + " VALUES (?, 1, ?, 0)", -account, ACCOUNT);
    }

    private static Timestamp ago(long millis) {
        // A negative argument gives a time in the future.
        return new Timestamp(System.currentTimeMillis() - millis);
    }

    /** The number of rows FROM the table and condition given. */
    private static int count(String from, Object... values) throws Exception {
        // from is spliced into the SQL text, while values are bound as parameters.
        return TestDatabase.count("SELECT COUNT(*) FROM " + from, values);
    }

    private static void awaitNone(String from, Object... values) throws Exception {
        // Polls up to 600 × 100 ms, or 60 s, then asserts that no rows are left.
        for (int i = 0; i < 600 && count(from, values) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, count(from, values));
    }

    /** Waits until the thread sleeps in its own sleep(), as it does between runs. */
    private static void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // TIMED_WAITING alone could be any timed wait; the frame check requires the thread to
            // be inside NightlyProcessThread's own sleep method.
            if (thread.getState() == Thread.State.TIMED_WAITING && Arrays.stream(thread.getStackTrace())
                    .anyMatch(f -> f.getClassName().equals(NightlyProcessThread.class.getName())
                            && f.getMethodName().equals("sleep"))) {
                return;
            }
            Thread.sleep(100);
        }
        fail("the nightly process did not go back to sleep");
    }

    /** The next mail sent to the test's user. */
    private static String awaitMail() throws InterruptedException {
        // Each poll waits up to 60 s; mails to other recipients are skipped, and a timeout ends in
        // fail.
        for (String mail; (mail = mails.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (mail.contains("RCPT TO:<" + ACCOUNT + "@example.org>")) {
                return mail;
            }
        }
        fail("no mail to the user");
        return null;
    }

    /** The newest backup. */
    private static File backup() {
        // Only names starting with gtx_test- count. list returns null when the folder is missing,
        // and the last name in sort order is taken as the newest.
        String[] names = new File(home, "Backups").list((dir, name) -> name.startsWith("gtx_test-"));
        assertNotNull(names);
        assertTrue(names.length > 0);
        Arrays.sort(names);
        return new File(home, "Backups/" + names[names.length - 1]);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A minimal SMTP server: answers each command and queues each conversation's transcript. */
    private static void serveMail() {
        while (!smtp.isClosed()) {
            // Serves one client at a time; try-with-resources closes the socket after each
            // conversation.
            try (Socket client = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.print("220 test\r\n");
                out.flush();
                StringBuilder mail = new StringBuilder();
                // Every line is recorded, so a queued transcript includes the RCPT TO line that
                // awaitMail matches.
                for (String line; (line = in.readLine()) != null; ) {
                    mail.append(line).append('\n');
                    String reply = line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                    // After DATA it answers 354, reads the body up to the lone "." line and queues
                    // the transcript. It then clears the transcript for the next mail and answers
                    // 250 queued.
                    if (line.startsWith("DATA")) {
                        out.print(reply + "\r\n");
                        out.flush();
                        while (!(line = in.readLine()).equals(".")) {
                            mail.append(line).append('\n');
                        }
                        mails.add(mail.toString());
                        mail.setLength(0);
                        reply = "250 queued";
                    }
                    out.print(reply + "\r\n");
                    out.flush();
                    // The reply to QUIT ends the conversation.
                    if (reply.startsWith("221")) {
                        break;
                    }
                }
            } catch (Exception e) {
                // closed at the end of the test
            }
        }
    }

    /** A slave server's own nightly run: it starts the thread and runs it now. */
    public static class SlaveRun {
        public static void main(String[] args) throws Exception {
            CacheManager.getInstance().initialize();
            // Runs in the child JVM, where thread is its own static copy; it waits for the first
            // sleep before calling runNow.
            thread = NightlyProcessThread.getInstance();
            thread.start();
            awaitIdle();
            thread.runNow();
        }
    }

    @Test
    public void slaveRunsItsLocalTasks() throws Exception {
        // Placed under home, so stop() deletes it with the rest.
        File slaveHome = new File(home, "slave");
        new File(slaveHome, "logs").mkdirs();
        // The same settings with the cluster role changed to slave.
        Files.write(new File(slaveHome, "gtx.properties").toPath(), read(new File(home, "gtx.properties"))
                .replace("gtx.cluster.role=master", "gtx.cluster.role=slave").getBytes(StandardCharsets.UTF_8));
        File oldLog = new File(slaveHome, "logs/old.log");
        oldLog.createNewFile();
        oldLog.setLastModified(System.currentTimeMillis() - 40 * DAY);
        // Same java binary, classpath and database URL; the child's output goes to out.log.
        Process slave = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dapplication.home=" + slaveHome, "-Dgtx.database.url=" + System.getProperty("gtx.database.url"),
                "-cp", System.getProperty("java.class.path"), SlaveRun.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(slaveHome, "out.log")).start();
        try {
            // Waits up to 60 s for the slave run to delete the backdated log.
            for (int i = 0; i < 600 && oldLog.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse("the slave purges its old log file", oldLog.exists());
        } finally {
            // The child is killed in finally, whatever the result.
            slave.destroy();
            slave.waitFor(30, TimeUnit.SECONDS);
        }
    }
}

/*
 * Drives the server side of the agent channel over XML-RPC against rows it stores in the test
 * database. It stores a price sheet and a print server with five queues, starts the web server,
 * and builds two ways to reach the endpoint: a raw XmlRpcClient used through call, and an
 * AgentToGTXClientBean on the same URL. registerAgent runs before every test and registers under
 * the stored server name, so each test starts with the agent registered. The tests send new jobs,
 * check how they are priced and released, dequeue and archive them, and read queues, SNMP data and
 * unknown keys. stopAndRemoveRows deletes everything under the print server key, then the cloud
 * user link and the price sheet.
 */
package com.valvizo.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvizo.TestDatabase;
import com.valvizo.TestWebServer;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.extended.Price;
import com.valvizo.snmp.SnmpData;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.PrintQueueState;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.types.QueueType;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.net.URL;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent-to-GTX XML-RPC channel: AgentToGTXServerBean served in Run's web server on a free port
 * under /netzcore/xmlrpc, called as a print agent does, on rows of a print server, its queues
 * and a price sheet that the test stores in the gtx_test database.
 */
public class AgentToGTXServerBeanTest {
    /**
     * The nanoTime suffix gives a server name that rows left by other runs are unlikely to share.
     * registerAgent looks the server up by this name.
     */
    private static final String serverName = "agent-test-" + System.nanoTime();

    private static Server jetty;
    private static XmlRpcClient rpc;
    /**
     * Set once for the whole class. The client bean and rpc send to the same /netzcore/xmlrpc URL,
     * and serverKey and priceSheetKey are filled in by storeRows.
     */
    private static AgentToGTXClientBean clientBean;
    private static int serverKey;
    private static int priceSheetKey;

    @BeforeClass
    public static void startServerBean() throws Exception {
        TestDatabase.use();
        // The rows are stored before the server starts, so the first call already finds the print
        // server.
        storeRows();
        jetty = TestWebServer.start(0, -1, -1);
        URL url = new URL(TestWebServer.url(jetty, "web", false) + "/netzcore/xmlrpc");
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        rpc = new XmlRpcClient();
        rpc.setConfig(config);
        clientBean = new AgentToGTXClientBean(url);
    }

    /**
     * A price sheet (mono 0.10, colour 0.50, mono duplex 0.08 a page, and a card prefix discount
     * that prices no pages) and a print server with queues: 1 real printer, 2 log-only with an
     * SNMP printer, 3 a load balancer over 1 and 4, 4 a real printer, 5 a virtual printer that
     * releases the cloud jobs claimed on it at once.
     */
    private static void storeRows() throws SQLException {
        priceSheetKey = TestDatabase.update("INSERT INTO PriceSheet () VALUES ()");
        // Each row prices one page of a colour and duplex combination. Combined with the copies,
        // they give the 1.40 and 0.20 totals checked in the tests.
        String entry = "INSERT INTO PriceSheetEntry (PriceSheetKey, Color, Duplex, PagePrice) VALUES (?, ?, ?, ?)";
        TestDatabase.update(entry, priceSheetKey, "N", "N", "0.10");
        TestDatabase.update(entry, priceSheetKey, "Y", "N", "0.50");
        TestDatabase.update(entry, priceSheetKey, "N", "Y", "0.08");
        // This row sets a multiplier for a card prefix and no page price.
        TestDatabase.update("INSERT INTO PriceSheetEntry (PriceSheetKey, CardPrefix, Multiplier)"
                + " VALUES (?, '99', '0.5')", priceSheetKey);
        serverKey = TestDatabase.update("INSERT INTO PrintServer (PrintServerName) VALUES (?)", serverName);
        // One statement covers all five queues. The last three values are AttachedPrinters,
        // SnmpHost and SnmpCommunity, and they are null where a queue does not use them.
        String queue = "INSERT INTO PrintQueue (PrintServerKey, QueueNo, QueueName, QueueType, QueueState,"
                + " PriceSheetID, PagePerMinute, AttachedPrinters, SnmpHost, SnmpCommunity)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        int printer = QueueType.RealPrinter.getKey();
        int active = PrintQueueState.ACTIVE.getKey();
        TestDatabase.update(queue, serverKey, 1, "Queue1", printer, active, priceSheetKey, 10, null, null, null);
        // Queue 2 has no price sheet and an SNMP host, so it is the only entry in the SNMP map and
        // prices its jobs at zero.
        TestDatabase.update(queue, serverKey, 2, "Queue2", printer, PrintQueueState.LOG_ONLY.getKey(), null, 0, null,
                "localhost", "public");
        // The balancer lists its members as printServerKey-queueNo pairs joined by commas, here
        // queues 1 and 4.
        TestDatabase.update(queue, serverKey, 3, "Balancer", QueueType.LoadBalancer.getKey(), active, priceSheetKey, 0,
                serverKey + "-1," + serverKey + "-4", null, null);
        TestDatabase.update(queue, serverKey, 4, "Queue4", printer, active, priceSheetKey, 10, null, null, null);
        TestDatabase.update(queue, serverKey, 5, "Virtual5", QueueType.VirtualPrinter.getKey(), active, priceSheetKey, 0,
                null, null, null);
        // The auto-release flag is set apart from the insert because the shared insert statement
        // has no column for it.
        TestDatabase.update("UPDATE PrintQueue SET KmAutoRelease = 'Y' WHERE PrintServerKey = ? AND QueueNo = 5",
                serverKey);
    }

    @AfterClass
    public static void stopAndRemoveRows() throws Exception {
        if (jetty != null) {
            jetty.stop();
        }
        // Jobs, dequeued jobs and queues are deleted before the print server itself.
        for (String table : new String[] {"PrintJob", "DequeuedJob", "PrintQueue", "PrintServer"}) {
            TestDatabase.update("DELETE FROM " + table + " WHERE PrintServerKey = ?", serverKey);
        }
        // This is the cloud user that the auto-release test claims its job for.
        TestDatabase.update("DELETE FROM MobileUserLink WHERE MobileUsername = ?", "cloud-" + serverKey);
        TestDatabase.update("DELETE FROM PriceSheetEntry WHERE PriceSheetKey = ?", priceSheetKey);
        TestDatabase.update("DELETE FROM PriceSheet WHERE PriceSheetKey = ?", priceSheetKey);
    }

    /** Calls the server bean's method with the packed arguments, as an agent does, and unpacks its answer. */
    private static Object call(String method, Object... args) throws Exception {
        // Each argument is packed on its own. The answer is a byte array, which unpackObject turns
        // back into the object the method returned.
        Object[] params = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = BaseGTXXmlRpcServerBean.packObject(args[i]);
        }
        return BaseGTXXmlRpcServerBean.unpackObject((byte[]) rpc.execute("AgentToGTX." + method, params));
    }

    @Before
    public void registerAgent() throws Exception {
        // The arguments are the server name, spooler type, operating system, its version and a
        // Java version. The stored spooler type and Java version are checked in the next test.
        PrintServer printServer = (PrintServer) call("registerAgent", serverName, PrintSpoolerType.CUPS, "Linux",
                "6.1", "17.0.15");
        assertNotNull(printServer);
        assertEquals(serverKey, printServer.getKey());
    }

    @Test
    public void agentReadsItsPrintServerAndQueues() throws Exception {
        assertTrue(clientBean.isAgentRegistered());
        // TestDatabase.row returns a row's columns as strings, so the spooler type is compared as
        // the string of its key.
        assertEquals(List.of(String.valueOf(PrintSpoolerType.CUPS.getKey()), "17.0.15"), List.of(TestDatabase.row(
                "SELECT SpoolerType, JavaVersion FROM PrintServer WHERE PrintServerKey = ?", serverKey)));
        assertEquals(serverKey, ((PrintServer) call("getPrintServerByName", serverName)).getKey());

        Map<String, String> drivers = new HashMap<>();
        drivers.put("Queue1", "Generic PDF Printer");
        // The driver map names a printer the server has no queue for; only Queue1's driver is
        // checked afterwards.
        drivers.put("NoSuchPrinter", "Other");
        @SuppressWarnings("unchecked")
        List<PrintQueue> queues = (List<PrintQueue>) call("getPrintQueuesByPrintServer", serverKey, drivers, true);
        // The list comes back in queue number order, so index 2 is queue 3, the load balancer.
        assertEquals(5, queues.size());
        assertEquals("Queue1", queues.get(0).getQueueName());
        assertEquals(QueueType.LoadBalancer, queues.get(2).getQueueType());

        PrintQueue queue2 = (PrintQueue) call("getPrintQueue", serverKey, 2);
        assertEquals(PrintQueueState.LOG_ONLY, queue2.getPrintQueueState());

        Map<Integer, Object> statuses = new HashMap<>();
        // Statuses are keyed by queue number, so this updates queue 1's LastStatus.
        statuses.put(1, "offline");
        call("updateLastStatus", serverKey, statuses);
        assertEquals(List.of("Generic PDF Printer", "offline"), List.of(TestDatabase.row(
                "SELECT DriverName, LastStatus FROM PrintQueue WHERE PrintServerKey = ? AND QueueNo = 1", serverKey)));

        @SuppressWarnings("unchecked")
        Map<Integer, SnmpData> snmp = (Map<Integer, SnmpData>) call("getQueueSnmpDataForServer", serverKey);
        // Only queue 2 has an SNMP host, so it is the only key in the map.
        assertEquals(Collections.singleton(2), snmp.keySet());
        assertEquals("localhost", snmp.get(2).getHost());
        assertEquals("public", snmp.get(2).getCommunity());
    }

    @Test
    public void unknownPrintServerQueueAndJobAnswerNull() throws Exception {
        // An unknown server name gives null and no new print server. A key of -1 matches no
        // current or dequeued job.
        assertNull(call("registerAgent", "no-such-server-" + System.nanoTime(), PrintSpoolerType.CUPS, "Linux",
                "6.1", "17.0.15"));
        assertNull(call("getPrintServerByName", "no-such-server"));
        assertNull(call("getPrintQueue", serverKey, 99));
        assertNull(call("getCurrentPrintJobByKey", -1));
        assertNull(call("getDequedPrintJobByKey", -1));
    }

    /**
     * The job is coloured exactly when it has colour pages. Every job has the same user, machine
     * and submit time now, and its title carries the job number.
     */
    private static PrintJob job(int queueNo, int jobNo, int pages, int colorPages, int copies) {
        PrintJob job = new PrintJob();
        job.setPrintServerKey(serverKey);
        job.setQueueNo(queueNo);
        job.setJobNo(jobNo);
        job.setPages(pages);
        job.setColorPages(colorPages);
        job.setColor(colorPages > 0);
        job.setCopies(copies);
        job.setUserName("alice");
        job.setMachineName("workstation1");
        job.setDocumentTitle("report-" + jobNo + ".pdf");
        job.setSubmitted(new Timestamp(System.currentTimeMillis()));
        return job;
    }

    @SuppressWarnings("unchecked")
    private static List<PrintJob> processNewPrintJobs(PrintJob... jobs) throws Exception {
        // The varargs are copied into an ArrayList, and that list is sent as the single argument.
        return (List<PrintJob>) call("processNewPrintJobs", new ArrayList<>(Arrays.asList(jobs)));
    }

    private static PrintJob byJobNo(List<PrintJob> jobs, int jobNo) {
        for (PrintJob job : jobs) {
            if (job.getJobNo() == jobNo) {
                return job;
            }
        }
        // A missing job fails the test with the job count in the message.
        throw new AssertionError("No job " + jobNo + " in " + jobs.size() + " jobs");
    }

    @Test
    public void newPrintJobsArePricedThenDequeuedAndArchived() throws Exception {
        List<PrintJob> added = processNewPrintJobs(job(2, 101, 4, 0, 1), job(1, 102, 3, 1, 2));
        assertEquals(2, added.size());

        // The log-only queue releases its job at once; it has no price sheet and is priced zero.
        PrintJob logged = byJobNo(added, 101);
        // Print is the action stored for the log-only queue's job as soon as it is added.
        assertEquals(DequeueActionType.Print, logged.getDequeAction());
        assertEquals(Price.Zero, logged.getTotalCost());
        // 2 mono pages x 2 copies at 0.10 and 1 colour page x 2 copies at 0.50.
        PrintJob priced = byJobNo(added, 102);
        assertTrue(priced.getKey() > 0);
        assertEquals(DequeueActionType.None, priced.getDequeAction());
        // Three pages with one in colour leaves two mono pages. Two mono pages times 2 copies at
        // 0.10 is 0.40, and one colour page times 2 copies at 0.50 is 1.00, so the total is 1.40.
        assertEquals(new Price(1.40f), priced.getTotalCost());
        // The stored colour page count includes copies: 1 colour page times 2 copies gives 2.
        assertEquals(2, priced.getColorPages());
        assertEquals("1.40", TestDatabase.row("SELECT TotalCost FROM PrintJob WHERE PrintJobKey = ?",
                priced.getKey())[0]);

        // The same job sent again is not stored twice.
        assertEquals(priced.getKey(), processNewPrintJobs(job(1, 102, 3, 1, 2)).get(0).getKey());

        // The job is found both in the server's current job list and by server, queue and job
        // number.
        assertEquals(priced.getKey(), byJobNo(clientBean.getPrintJobs(serverKey), 102).getKey());
        assertEquals(priced.getKey(), ((PrintJob) call("getCurrentPrintJob", serverKey, 1, 102)).getKey());

        DequeueJobsContext context = new DequeueJobsContext();
        // Dequeued is set as an action both to dequeue and to archive, so the job is taken off the
        // current table and copied to DequeuedJob.
        context.addSettingForDequeuing(DequeueActionType.Dequeued);
        context.addSettingForArchiving(DequeueActionType.Dequeued);
        context.add(DequeueActionType.Dequeued, priced.getKey());
        clientBean.dequeueAndArchiveJobs(context, 0, 0);

        assertNull(call("getCurrentPrintJobByKey", priced.getKey()));
        PrintJob archived = (PrintJob) call("getDequedPrintJobByKey", priced.getKey());
        assertEquals(DequeueActionType.Dequeued, archived.getDequeAction());
        assertNotNull(archived.getDequeDate());
        // The archived row keeps the total cost worked out when the job arrived.
        assertEquals(new Price(1.40f), archived.getTotalCost());
        assertEquals("1.40", TestDatabase.row("SELECT TotalCost FROM DequeuedJob WHERE PrintJobKey = ?",
                priced.getKey())[0]);
        for (PrintJob current : clientBean.getPrintJobs(serverKey)) {
            assertFalse(current.getKey() == priced.getKey());
        }
    }

    @Test
    public void loadBalancedJobIsReleasedToTheLeastBusyQueue() throws Exception {
        PrintJob balanced = processNewPrintJobs(job(3, 301, 2, 0, 1)).get(0);
        // Two mono pages times 1 copy at 0.10 gives 0.20.
        assertEquals(new Price(0.20f), balanced.getTotalCost());

        // Queue 1 has 100 pages to print at 10 a minute, so queue 4 is done first.
        call("notifyPrintJobsRelease", new ArrayList<>(Arrays.asList(job(1, 399, 100, 0, 1))));
        clientBean.releaseLoadBalancePrintJob(balanced.getKey());

        PrintJob released = (PrintJob) call("getCurrentPrintJobByKey", balanced.getKey());
        // The balanced job keeps its key. It is moved to queue 4, and queue 3 is kept as its
        // original queue.
        assertEquals(DequeueActionType.REDIRECT, released.getDequeAction());
        assertEquals(4, released.getQueueNo());
        assertEquals(3, released.getOriginalQueueNo());
    }

    /**
     * The agent's updatePrintJobUserName for a cloud job printed to a virtual queue that releases
     * at once: the spooled job is claimed for the cloud user and released to its agent.
     */
    @Test
    public void cloudJobClaimedOnAnAutoReleaseQueueIsReleasedToItsAgent() throws Exception {
        String user = "cloud-" + serverKey;
        PrintJob spooled = job(5, 501, 1, 0, 1);
        // The title starts with the cloud job number, 77, followed by an underscore, and matches
        // the file name set in jobInfo below.
        spooled.setDocumentTitle("77_.pdf");
        PrintJob claimed = processNewPrintJobs(spooled).get(0);
        ZprintJobInfo jobInfo = new ZprintJobInfo();
        jobInfo.setUserName(user);
        jobInfo.setFileName("77_.pdf");
        // The print server passed is the one read back by name, and queue 5 is the auto-release
        // virtual queue.
        call("updatePrintJobUserName", jobInfo, call("getPrintServerByName", serverName), 5, null, true, 77);

        PrintJob released = null;
        // The release is checked up to 100 times, 100 ms apart, so the test waits about 10 seconds
        // for the redirect.
        for (int wait = 0; wait < 100; wait++) {
            released = (PrintJob) call("getCurrentPrintJobByKey", claimed.getKey());
            if (released.getDequeAction() == DequeueActionType.REDIRECT) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(DequeueActionType.REDIRECT, released.getDequeAction());
        assertEquals(5, released.getQueueNo());
        assertEquals(user, released.getUserName());
        assertEquals(ClaimedByUserType.ClaimedByneZcorePrint, released.getClaimedByUser());
        // After the release the stored title has lost its .pdf extension.
        assertEquals("77_", released.getDocumentTitle());
    }

    /**
     * One batch of new jobs: a job on the unpriced queue 2 after a priced one, a job with no
     * machine name, and a job on a queue the print server does not have. The unpriced job costs
     * nothing, and every job is stored.
     */
    @Test
    public void batchWithUnpricedUnnamedAndUnknownQueueJobsIsStored() throws Exception {
        PrintJob unnamed = job(1, 602, 1, 0, 1);
        unnamed.setMachineName(null);
        // Job 604 is on queue 9, which the print server does not have, and the whole batch is sent
        // in one call.
        List<PrintJob> added = processNewPrintJobs(job(1, 601, 3, 0, 1), job(2, 603, 4, 0, 1), unnamed,
                job(9, 604, 1, 0, 1));
        assertEquals(Price.Zero, byJobNo(added, 603).getTotalCost());
        // A job without a machine name, and one on an unknown queue, still get stored keys.
        assertTrue(byJobNo(added, 602).getKey() > 0);
        assertTrue(byJobNo(added, 604).getKey() > 0);
    }
}

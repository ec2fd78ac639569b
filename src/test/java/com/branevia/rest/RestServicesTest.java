/*
 * One server is started for the class and shared by every test, while JUnit makes a fresh instance
 * per test, so each test gets its own run number and cleanup list. Tests insert rows whose names
 * end in the run number, directly or through netZcom, and add a DELETE keyed on that number for
 * each table they touch. removeRows runs those statements after each test, whether it passed or
 * not. Requests go out through the shared Jersey client as multipart forms, and post turns each
 * answer into JSON.
 */
package com.branevia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.valvizo.TestDatabase;
import com.valvizo.TestWebServer;
import com.valvizo.databean.AccountDataBean;
import com.valvizo.security.crypto.RC4;
import com.valvizo.system.SystemProperties;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three REST resources in Run's web server on free ports, called as their clients call them
 * (the agent service over HTTPS on the agent port, the others on the web port), on rows of the
 * gtx_test database.
 */
public class RestServicesTest {
    /** A number of this run alone, so the rows it stores are its own. */
    private final int run = 100000 + (int) (System.nanoTime() % 800000);
    /**
     * DELETE statements with one placeholder for the run number, added as each test seeds rows.
     */
    private final List<String> cleanup = new ArrayList<>();

    /**
     * Started once for the class and stopped after its last test; web and agent hold the base
     * addresses the tests append their paths to.
     */
    private static Server server;
    private static String web;
    private static String agent;
    private static final Client client = Client.create();

    @BeforeClass
    public static void startServer() throws Exception {
        TestDatabase.use();
        server = TestWebServer.start(0, -1, 0);
        web = TestWebServer.url(server, "web", false);
        agent = TestWebServer.url(server, "agent", true);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void removeRows() throws SQLException {
        // Runs the statements newest first. netZcom adds Account, ValviZoUser, ZPayCustomer,
        // ZPaySite and ZPayDevice in that order, so the device is deleted before the customer and
        // site it names, and the user before its account.
        for (int i = cleanup.size() - 1; i >= 0; i--) {
            // Each statement takes the run number as its only argument, so only rows of this run
            // are deleted.
            TestDatabase.update(cleanup.get(i), run);
        }
    }

    @Test
    public void agentServiceAnswersGtxActiveAndRegistersAStation() throws Exception {
        String page = client.resource(agent + "/gtx/agent/service/gtxactive").get(String.class);
        assertTrue(page, page.contains("It is GTX Agent Service"));

        String station = "station-" + run;
        // Added before the request, so the account the registration creates is removed even if an
        // assertion below fails.
        cleanup.add("DELETE FROM Account WHERE AccountID = CONCAT('station-', ?)");
        JSONObject answer = post(client.resource(agent + "/gtx/agent/service/registerstation")
                .header("stationName", station).header("osName", "Linux").header("osVersion", "6.1")
                .header("javaVersion", "17"), new FormDataMultiPart().field("AgentName", station));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertNotNull(new AccountDataBean().getAccountKey(station));
    }

    @Test
    public void printerListNamesTheActiveQueuesOfTheFirstPrintServer() throws Exception {
        // Takes the lowest print server key, or 0 when the table is empty; in that case a server
        // named after the run is inserted and the insert's result is used as its key.
        int serverKey = TestDatabase.count("SELECT COALESCE(MIN(PrintServerKey), 0) FROM PrintServer");
        if (serverKey == 0) {
            serverKey = TestDatabase.update("INSERT INTO PrintServer (PrintServerName) VALUES (CONCAT('server-', ?))",
                    run);
            cleanup.add("DELETE FROM PrintServer WHERE PrintServerName = CONCAT('server-', ?)");
        }
        // The LIKE pattern ends in a dash and the run number, so for run 534567 it matches both
        // 'active-534567' and 'logonly-534567'.
        cleanup.add("DELETE FROM PrintQueue WHERE QueueName LIKE CONCAT('%-', ?)");
        String queue = "INSERT INTO PrintQueue (PrintServerKey, QueueNo, QueueName, QueueState) VALUES (?, ?, ?, ?)";
        // Queue numbers run and run + 1 keep the two queues apart; the test expects the queue with
        // state 0 in the list and the one with state 1 left out.
        TestDatabase.update(queue, serverKey, run, "active-" + run, 0);
        TestDatabase.update(queue, serverKey, run + 1, "logonly-" + run, 1);

        netZcom("clients"); // the customer and its device
        // SecureID names the seeded customer, SecureKey gives its plain password, and SiteCode
        // names the seeded device.
        JSONObject answer = post(client.resource(web + "/netzcore/cloudprinting/getprinterlist").getRequestBuilder(),
                new FormDataMultiPart().field("SecureID", "customer-" + run).field("SecureKey", "secret")
                        .field("SiteCode", "device-" + run));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        String printers = answer.get("printer").toString();
        assertTrue(printers, printers.contains("active-" + run));
        assertFalse(printers, printers.contains("logonly-" + run));
    }

    /** A NetZcorePay customer, site and device, and a user with 10.00 on the account. */
    private WebResource netZcom(String path) throws SQLException {
        cleanup.add("DELETE FROM Account WHERE AccountID = CONCAT('client-', ?)");
        cleanup.add("DELETE FROM ValviZoUser WHERE CardNo = CONCAT('card-', ?)");
        cleanup.add("DELETE FROM ZPayCustomer WHERE Name = CONCAT('customer-', ?)");
        cleanup.add("DELETE FROM ZPaySite WHERE Name = CONCAT('site-', ?)");
        cleanup.add("DELETE FROM ZPayDevice WHERE DeviceName = CONCAT('device-', ?)");
        // The password is stored encoded with the encryption key from the settings, while the
        // requests send the plain text.
        int customer = TestDatabase.update("INSERT INTO ZPayCustomer (Name, Password) VALUES (?, ?)", "customer-" + run,
                RC4.encode("secret", SystemProperties.getInstance().getSm7EncryptionKey()));
        int site = TestDatabase.update("INSERT INTO ZPaySite (Name) VALUES (?)", "site-" + run);
        TestDatabase.update("INSERT INTO ZPayDevice (DeviceName, CustomerKey, SiteKey) VALUES (?, ?, ?)",
                "device-" + run, customer, site);
        // The 10.00 is the base of the money test: 10.00 - 2.50 = 7.50, plus 1.25 gives 8.75, and
        // a debit of 20 exceeds that.
        int account = TestDatabase.update("INSERT INTO Account (AccountID, Balance) VALUES (?, 10.00)", "client-" + run);
        TestDatabase.update("INSERT INTO ValviZoUser (AccountKey, FirstName, LastName, CardNo, Email)"
                + " VALUES (?, 'Ann', 'Lee', ?, 'ann@localhost')", account, "card-" + run);
        return client.resource(web + "/netZcom/rest/v4/gtx/" + path);
    }

    /**
     * Adds the headers that name the seeded customer, site and device, with the matching password;
     * the tests that send other or missing headers build them by hand instead.
     */
    private WebResource.Builder device(WebResource resource) {
        return resource.header("VendorID", "vendor").header("Credential", "customer-" + run)
                .header("Password", "secret").header("SiteId", "site-" + run).header("DeviceId", "device-" + run);
    }

    /**
     * Reads the balance stored for the run's account, so the money tests check what was written
     * and not only what the service answered.
     */
    private BigDecimal balance() throws Exception {
        AccountDataBean accounts = new AccountDataBean();
        return accounts.getBalance(accounts.getAccountKey("client-" + run));
    }

    /**
     * Sends the form as multipart and asks for JSON; the tests check refusals through the parsed
     * fields of the answer.
     */
    private JSONObject post(WebResource.Builder resource, FormDataMultiPart form) {
        String body = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                .post(String.class, form);
        return JSONObject.fromObject(body);
    }

    @Test
    public void netZcomDebitAndCreditChangeTheStoredBalance() throws Exception {
        WebResource debit = netZcom("transactions/debit");
        JSONObject answer = post(device(debit), new FormDataMultiPart().field("ClientID", "client-" + run)
                .field("Amount", "2.50"));
        assertTrue(answer.toString(), answer.getBoolean("authorized"));
        assertEquals("7.50", answer.getString("aggregatedbalance"));
        // compareTo is used rather than equals, since BigDecimal.equals also compares scale and
        // would tell 7.50 apart from a stored 7.5.
        assertEquals(0, new BigDecimal("7.50").compareTo(balance()));

        // The credit names the user by card number, and that user belongs to the same account, so
        // the stored balance goes from 7.50 to 8.75.
        answer = post(device(client.resource(web + "/netZcom/rest/v4/gtx/transactions/credit")),
                new FormDataMultiPart().field("CardNumber", "card-" + run).field("Amount", "1.25"));
        assertTrue(answer.toString(), answer.getBoolean("authorized"));
        assertEquals(0, new BigDecimal("8.75").compareTo(balance()));

        // more than the balance is refused and leaves it
        answer = post(device(debit), new FormDataMultiPart().field("ClientID", "client-" + run).field("Amount", "20"));
        assertFalse(answer.toString(), answer.getBoolean("authorized"));
        assertEquals(0, new BigDecimal("8.75").compareTo(balance()));
    }

    @Test
    public void messageRequestWithoutMessageIdIsRefused() throws Exception {
        JSONObject answer = post(device(netZcom("messages")), new FormDataMultiPart().field("LanguageID", "1"));
        // This refusal answers with capitalised keys, while the one below uses lower-case ones;
        // JSON keys are case-sensitive, so each check spells them as its answer does.
        assertFalse(answer.toString(), answer.getBoolean("Authorized"));
        assertEquals("Missing MessageID", answer.getString("Note"));

        // Sends only Credential and SiteId, without VendorID, Password or DeviceId, so the refusal
        // is for the missing device.
        answer = post(client.resource(web + "/netZcom/rest/v4/gtx/messages").header("Credential", "customer-" + run)
                .header("SiteId", "site-" + run), new FormDataMultiPart().field("MessageID", "ALL"));
        assertFalse(answer.toString(), answer.getBoolean("authorized"));
        assertEquals("Device ID was not provided", answer.getString("note"));
    }

    @Test
    public void printerListIsRefusedWithAnotherKey() throws Exception {
        TestDatabase.localPrintServer();
        netZcom("clients");
        // SecureKey 'other' differs from the stored 'secret', so the answer must fail and must
        // carry no printer list at all.
        JSONObject answer = post(client.resource(web + "/netzcore/cloudprinting/getprinterlist").getRequestBuilder(),
                new FormDataMultiPart().field("SecureID", "customer-" + run).field("SecureKey", "other")
                        .field("SiteCode", "device-" + run));
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertFalse(answer.toString(), answer.has("printer"));
    }

    @Test
    public void netZcomDebitWithAnotherPasswordIsRefused() throws Exception {
        JSONObject answer = post(netZcom("transactions/debit").header("VendorID", "vendor")
                .header("Credential", "customer-" + run).header("Password", "other").header("SiteId", "site-" + run)
                .header("DeviceId", "device-" + run),
                new FormDataMultiPart().field("ClientID", "client-" + run).field("Amount", "2.50"));
        // Only the password differs from the headers device() sends, and the balance must stay at
        // the seeded 10.00.
        assertFalse(answer.toString(), answer.getBoolean("authorized"));
        assertEquals(0, new BigDecimal("10.00").compareTo(balance()));
    }
}

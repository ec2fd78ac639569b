package com.branevia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.valvizo.databean.AccountDataBean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three REST resources served by Jersey in an embedded Jetty on a free port, mounted as
 * RestServletHolders says, called over HTTP as their clients call them, on rows of the gtx_test
 * database.
 */
public class RestServicesTest {
    /** A number of this run alone, so the rows it stores are its own. */
    private final int run = 100000 + (int) (System.nanoTime() % 800000);
    private final List<String> cleanup = new ArrayList<>();

    private static Server server;
    private static String base;
    private static final Client client = Client.create();

    @BeforeClass
    public static void startServer() throws Exception {
        setDefault("gtx.database.url", "jdbc:mysql://localhost:3306/gtx_test");
        setDefault("gtx.database.user", "gtx");
        setDefault("gtx.database.password", "gtx");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler gtx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        gtx.setContextPath("/gtx");
        gtx.addServlet(RestServletHolders.agentService(), "/agent/*");
        ServletContextHandler netzcore = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        netzcore.setContextPath("/netzcore");
        netzcore.addServlet(RestServletHolders.cloudPrinting(), "/cloudprinting/*");
        ServletContextHandler netZcom = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        netZcom.setContextPath("/netZcom");
        netZcom.addServlet(RestServletHolders.netZcom(), "/rest/*");
        server.setHandler(new ContextHandlerCollection(gtx, netzcore, netZcom));
        server.start();
        base = "http://localhost:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static void setDefault(String key, String value) {
        System.setProperty(key, System.getProperty(key, value));
    }

    private static Connection db() throws SQLException {
        return DriverManager.getConnection(System.getProperty("gtx.database.url"),
                System.getProperty("gtx.database.user"), System.getProperty("gtx.database.password"));
    }

    /** Runs the statement with the values; returns the generated key, if any. */
    private int sql(String sql, Object... values) throws SQLException {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    @After
    public void removeRows() throws SQLException {
        for (int i = cleanup.size() - 1; i >= 0; i--) {
            sql(cleanup.get(i), run);
        }
    }

    private JSONObject post(WebResource resource, FormDataMultiPart form) {
        String body = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                .post(String.class, form);
        return JSONObject.fromObject(body);
    }

    @Test
    public void agentServiceAnswersGtxActiveAndRegistersAStation() throws Exception {
        String page = client.resource(base + "/gtx/agent/service/gtxactive").get(String.class);
        assertTrue(page, page.contains("It is GTX Agent Service"));

        String station = "station-" + run;
        cleanup.add("DELETE FROM Account WHERE AccountID = CONCAT('station-', ?)");
        JSONObject answer = post(client.resource(base + "/gtx/agent/service/registerstation")
                .header("stationName", station).header("osName", "Linux").header("osVersion", "6.1")
                .header("javaVersion", "17"), new FormDataMultiPart().field("AgentName", station));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertNotNull(new AccountDataBean().getAccountKey(station));
    }

    @Test
    public void printerListNamesTheActiveQueuesOfTheFirstPrintServer() throws Exception {
        int serverKey;
        try (Connection c = db(); ResultSet rs = c.createStatement()
                .executeQuery("SELECT MIN(PrintServerKey) FROM PrintServer")) {
            rs.next();
            serverKey = rs.getInt(1);
        }
        if (serverKey == 0) {
            serverKey = sql("INSERT INTO PrintServer (PrintServerName) VALUES (CONCAT('server-', ?))", run);
            cleanup.add("DELETE FROM PrintServer WHERE PrintServerName = CONCAT('server-', ?)");
        }
        cleanup.add("DELETE FROM PrintQueue WHERE QueueName LIKE CONCAT('%-', ?)");
        sql("INSERT INTO PrintQueue (PrintServerKey, QueueNo, QueueName, QueueState) VALUES (?, ?, ?, 0)",
                serverKey, run, "active-" + run);
        sql("INSERT INTO PrintQueue (PrintServerKey, QueueNo, QueueName, QueueState) VALUES (?, ?, ?, 1)",
                serverKey, run + 1, "logonly-" + run);

        JSONObject answer = post(client.resource(base + "/netzcore/cloudprinting/getprinterlist"),
                new FormDataMultiPart().field("SecureID", "id").field("SecureKey", "key").field("SiteCode", "site"));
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
        int customer = sql("INSERT INTO ZPayCustomer (Name) VALUES (?)", "customer-" + run);
        int site = sql("INSERT INTO ZPaySite (Name) VALUES (?)", "site-" + run);
        sql("INSERT INTO ZPayDevice (DeviceName, CustomerKey, SiteKey) VALUES (?, ?, ?)", "device-" + run, customer, site);
        int account = sql("INSERT INTO Account (AccountID, Balance) VALUES (?, 10.00)", "client-" + run);
        sql("INSERT INTO ValviZoUser (AccountKey, FirstName, LastName, CardNo, Email) VALUES (?, 'Ann', 'Lee', ?, 'ann@localhost')",
                account, "card-" + run);
        return client.resource(base + "/netZcom/rest/v4/gtx/" + path);
    }

    private WebResource.Builder device(WebResource resource) {
        return resource.header("VendorID", "vendor").header("Credential", "customer-" + run)
                .header("Password", "secret").header("SiteId", "site-" + run).header("DeviceId", "device-" + run);
    }

    private BigDecimal balance() throws Exception {
        AccountDataBean accounts = new AccountDataBean();
        return accounts.getBalance(accounts.getAccountKey("client-" + run));
    }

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
        assertEquals(0, new BigDecimal("7.50").compareTo(balance()));

        answer = post(device(client.resource(base + "/netZcom/rest/v4/gtx/transactions/credit")),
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
        assertFalse(answer.toString(), answer.getBoolean("Authorized"));
        assertEquals("Missing MessageID", answer.getString("Note"));

        answer = post(client.resource(base + "/netZcom/rest/v4/gtx/messages").header("Credential", "customer-" + run)
                .header("SiteId", "site-" + run), new FormDataMultiPart().field("MessageID", "ALL"));
        assertFalse(answer.toString(), answer.getBoolean("authorized"));
        assertEquals("Device ID was not provided", answer.getString("note"));
    }
}

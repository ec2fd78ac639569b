/*
 * Runs the web server over rows that start inserts into the test database, and drives it with
 * java.net.http clients as a browser or a web client would. The rows are a location account with
 * client settings, a pay point and purse 1, a user account with a balance of 5.00, and one active
 * credit card gateway; stop removes them, along with the print jobs at workstation pc-RUN. The
 * dispatch tests log in through logIn, whose session lives in the client's cookie manager, and
 * then read pages or post the card form. The web client tests register, queue a job with queueJob,
 * then query and take it, reading each answer from the response headers.
 */
package com.valvizo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvizo.TestDatabase;
import com.valvizo.TestWebServer;
import com.valvizo.cache.CacheManager;
import com.valvizo.creditcard.gateway.StandInCreditCardGateway;
import com.valvizo.messagequeue.MessageQueueManager;
import com.valvizo.messagequeue.PrintJobNotificationMessage;
import com.valvizo.security.crypto.RC4;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.MessageIdentifierType;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web side in Run's web server on a free port, under /netzcore: the dispatch servlet running
 * the user actions and the web client message servlet, on rows of the gtx_test database. The
 * active credit card gateway is the stand-in, which pays nothing.
 */
public class WebDispatchTest {
    /**
     * For a non-negative nanoTime this gives a number from 100000 to 899999. It suffixes every
     * account, user and workstation name, so one run's rows are told apart from rows left by other
     * runs.
     */
    private static final int RUN = 100000 + (int) (System.nanoTime() % 800000);
    private static final String LOCATION = "loc-" + RUN;
    private static final String USER = "user-" + RUN;

    /**
     * Shared by all tests and set once in start: the server, the URL prefix ending in /netzcore,
     * and the generated keys that stop uses to delete the rows.
     */
    private static Server server;
    private static String base;
    private static int locationKey;
    private static int userKey;
    private static int payPointKey;
    private static int gatewayKey;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.use();
        // TestDatabase.update returns the generated key of the inserted row. This pay point, the
        // location's client settings and the purse link use that key.
        payPointKey = TestDatabase.update("INSERT INTO PayPoint (RequireClient) VALUES ('N')");
        locationKey = TestDatabase.update("INSERT INTO Account (AccountID) VALUES (?)", LOCATION);
        TestDatabase.update("INSERT INTO ClientSettings (AccountKey, PayPointKey, PrintJobAuthority) VALUES (?, ?, 1)",
                locationKey, payPointKey);
        TestDatabase.update("INSERT INTO PayPointPurse (PayPointKey, PurseKey) VALUES (?, 1)", payPointKey);
        // The balance of 5.00 is what the Add Value page shows for purse 1.
        userKey = TestDatabase.update("INSERT INTO Account (AccountID, Balance) VALUES (?, 5.00)", USER);
        TestDatabase.update("INSERT INTO ValviZoUser (AccountKey, FirstName, CardNo, Active) VALUES (?, 'Ann', ?, 'Y')",
                userKey, "card-" + RUN);
        // Every other gateway is switched off first, so the one inserted below is the only active
        // gateway. Its limits of 1.00 to 500.00 and its fee of 0.50 drive the deposit checks and
        // the 10.50 total in the card tests.
        TestDatabase.update("UPDATE CreditCardGateway SET Active = 'N'");
        gatewayKey = TestDatabase.update("INSERT INTO CreditCardGateway (GatewayClass, Active, MinimumDepositAmount,"
                + " MaximumDepositAmount, UserFeeAmount) VALUES (?, 'Y', 1.00, 500.00, 0.50)",
                StandInCreditCardGateway.class.getName());
        // Port 0 lets the server pick a free port. base is then built from the URL the server
        // actually got.
        server = TestWebServer.start(0, -1, -1);
        base = TestWebServer.url(server, "web", false) + "/netzcore";
    }

    @AfterClass
    public static void stop() throws Exception {
        // start may have failed before the server was created, so the guard avoids a null
        // dereference here.
        if (server != null) {
            server.stop();
        }
        // Rows that hold another row's key are deleted before that row: the user and client
        // settings before the accounts, and the purse link before the pay point.
        TestDatabase.update("DELETE FROM CreditCardGateway WHERE GatewayKey = ?", gatewayKey);
        // The print jobs come from queueJob in both web client tests, and all of them share the
        // machine name pc-RUN.
        TestDatabase.update("DELETE FROM PrintJob WHERE MachineName = ?", "pc-" + RUN);
        TestDatabase.update("DELETE FROM ValviZoUser WHERE AccountKey = ?", userKey);
        TestDatabase.update("DELETE FROM ClientSettings WHERE AccountKey = ?", locationKey);
        TestDatabase.update("DELETE FROM PayPointPurse WHERE PayPointKey = ?", payPointKey);
        TestDatabase.update("DELETE FROM PayPoint WHERE PayPointKey = ?", payPointKey);
        TestDatabase.update("DELETE FROM Account WHERE AccountKey IN (?, ?)", locationKey, userKey);
    }

    @Test
    public void addValueShowsItsViewForALoggedInUser() throws Exception {
        // logIn follows redirects, so the response is the final page. Its URI shows that /dispatch
        // led to the add value action.
        HttpResponse<String> page = logIn(browser());
        assertEquals(200, page.statusCode());
        assertTrue(page.uri().getPath().endsWith("/action/user/UserAddValueAction"));
        assertTrue(page.body().contains("<h1>Add Value</h1>"));
        // USER is the account ID, and 5.00 is the balance stored in start.
        assertTrue(page.body().contains("Account: " + USER));
        assertTrue(page.body().contains("Purse 1 (balance 5.00)"));
    }

    @Test
    public void pagesWithoutLoginShowTheLoginPage() throws Exception {
        HttpClient browser = browser();
        // A fresh client has no session cookie, so both the dispatch entry and a direct action
        // path answer with the login page.
        assertTrue(get(browser, base + "/dispatch").body().contains("<h1>Login</h1>"));
        String page = get(browser, base + "/action/user/UserAddValueAction").body();
        // The page body is the assertion message, so a failure shows the page that came back.
        assertTrue(page, page.contains("<h1>Login</h1>"));
    }

    @Test
    public void creditCardConfirmShowsTheDepositToConfirm() throws Exception {
        HttpClient browser = browser();
        logIn(browser);
        // The same client is used because it carries the session cookie set by logIn.
        String page = post(browser, "/action/user/UserCreditCardConfirmAction", cardForm()).body();
        assertTrue(page, page.contains("<h1>Confirm Deposit</h1>"));
        assertTrue(page.contains("Card: ************1111"));
        // 10.00 deposited plus the gateway's UserFeeAmount of 0.50 gives 10.50.
        assertTrue(page.contains("Total charge: 10.50"));
    }

    @Test
    public void creditCardConfirmWithAMissingOrBadFieldIsRefused() throws Exception {
        HttpClient browser = browser();
        logIn(browser);
        Map<String, String> form = cardForm();
        // With only the first name missing, the form returns to Add Value with one message for
        // that field.
        form.remove("cardFirstName");
        String page = post(browser, "/action/user/UserCreditCardConfirmAction", form).body();
        assertTrue(page, page.contains("<h1>Add Value</h1>"));
        assertTrue(page.contains("Card Holder First Name must be specified."));

        form = cardForm();
        // Only the last digit differs from the number the previous test accepts.
        form.put("cardNumber", "4111111111111112");
        // 1000 is above the gateway's MaximumDepositAmount of 500.00.
        form.put("depositValue", "1000");
        page = post(browser, "/action/user/UserCreditCardConfirmAction", form).body();
        assertTrue(page.contains("Card Number is not a valid card number."));
        assertTrue(page.contains("You may not deposit more: $500.00"));
        // The first name is present again in this form, so its message must not come back from the
        // earlier post.
        assertFalse(page.contains("Card Holder First Name"));
    }

    @Test
    public void webClientRegistersAndTakesItsPrintJobNotifications() throws Exception {
        HttpClient client = browser();
        // The location, user and workstation query parameters are shared by every /webclient call
        // in this test.
        String who = "?locationId=" + LOCATION + "&user=bob-" + RUN + "&workstation=pc-" + RUN;
        // RUN has never been handed out as a client key, so the query fails with status 500. The
        // reason comes back in the X-EC1 header.
        HttpResponse<String> answer = get(client, base + "/webclient" + who + "&command=query&client=" + RUN);
        assertEquals(500, answer.statusCode());
        assertEquals("Client not registered", answer.headers().firstValue("X-EC1").orElse(null));

        answer = get(client, base + "/webclient" + who + "&command=register");
        assertEquals(200, answer.statusCode());
        // The key handed out at registration identifies this client in the later query and take
        // commands.
        String clientKey = answer.headers().firstValue("X-client").orElse(null);
        assertNotNull(clientKey);

        // The job is queued after registration, so the next query reports it as new.
        int jobKey = queueJob(7, "bob-" + RUN);

        answer = get(client, base + "/webclient" + who + "&command=query&client=" + clientKey);
        // Answers to commands come in numbered X-RC headers as name=value pairs.
        assertEquals("NewPrintJobsCount=1", answer.headers().firstValue("X-RC1").orElse(null));
        assertEquals("PrintJobsFound=true", answer.headers().firstValue("X-RC2").orElse(null));

        // mypcname gives the name under which the job is claimed; the database check below looks
        // for it in UserName.
        answer = get(client, base + "/webclient" + who + "&command=take&mypcname=ann-" + RUN + "&client=" + clientKey);
        assertEquals("ProactivelyClaimedJobs=true", answer.headers().firstValue("X-RC1").orElse(null));
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM PrintJob WHERE PrintJobKey = ? AND ClaimedByUser = ?"
                + " AND UserName = ?", jobKey, ClaimedByUserType.ClaimedByMyPC.getKey(), "ann-" + RUN));
        // After the take, the cache holds no print job message for the workstation any more.
        assertTrue(CacheManager.getMessageQueueCache().queryPrintJobMessages(null, null, null, "pc-" + RUN).isEmpty());
    }

    @Test
    public void takeWithALongEnvisionWareNameClaimsNothingAndSaysSo() throws Exception {
        HttpClient client = browser();
        String who = "?locationId=" + LOCATION + "&user=eve-" + RUN + "&workstation=pc-" + RUN;
        // Registration here only needs to yield the client key, so its status is not checked.
        String clientKey = get(client, base + "/webclient" + who + "&command=register").headers()
                .firstValue("X-client").orElse(null);
        int jobKey = queueJob(8, "eve-" + RUN);

        // The name given is 26 characters long.
        HttpResponse<String> answer = get(client, base + "/webclient" + who + "&command=take&envisionwarename="
                + "a-name-of-26-characters-xy&client=" + clientKey);
        assertEquals("ProactivelyClaimedJobs=false", answer.headers().firstValue("X-RC1").orElse(null));
        // ClaimedByUser is still 0, the value queueJob stored, so the job stays unclaimed.
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM PrintJob WHERE PrintJobKey = ? AND ClaimedByUser = 0",
                jobKey));
    }

    /** An unclaimed job of the user at workstation pc-RUN, with the message that tells the web client of it. */
    private static int queueJob(int jobNo, String user) throws Exception {
        // The job is inserted unclaimed (ClaimedByUser 0, DequeAction 0) on print server 1, queue
        // 1, at workstation pc-RUN, which is what stop deletes by.
        int jobKey = TestDatabase.update("INSERT INTO PrintJob (PrintServerKey, QueueNo, JobNo, UserName, MachineName,"
                + " ClaimedByUser, DequeAction) VALUES (1, 1, ?, ?, ?, 0, 0)", jobNo, user, "pc-" + RUN);
        // The message carries the new job's key and number, the workstation, and the user.
        PrintJobNotificationMessage message = new PrintJobNotificationMessage(jobKey, jobNo, "127.0.0.1", "pc-" + RUN,
                1000, user);
        // The user name identifier is presumably what lets the web client for that user find the
        // message, since each test's query names the user.
        message.addIdentifier(user, MessageIdentifierType.UsernameIdentifier);
        // The message goes to the message queue manager, and the query command reads from there.
        MessageQueueManager.getInstance().storeMessage(message);
        return jobKey;
    }

    /** Opens the pages as the web client does: /dispatch with the location and the user's key. */
    private HttpResponse<String> logIn(HttpClient browser) throws Exception {
        // The user key is the account ID run through RC4.encode with the location ID and a fixed
        // suffix as the key string.
        String userKey = RC4.encode(USER, LOCATION + "dl88");
        return get(browser, base + "/dispatch?ClientLocationID=" + LOCATION + "&UserKey=" + userKey);
    }

    private static Map<String, String> cardForm() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("purseKey", "1");
        form.put("depositValue", "10.00");
        form.put("cardType", "1");
        form.put("cardNumber", "4111111111111111");
        form.put("cardIdNumber", "123");
        form.put("cardExpiryMonth", "12");
        // The expiry year is taken from the current year plus one, so the card never counts as
        // expired whenever the test runs.
        form.put("cardExpiryYear", String.valueOf(Year.now().getValue() + 1));
        form.put("cardFirstName", "Ann");
        form.put("cardLastName", "Lee");
        form.put("address1", "1 Main St");
        form.put("cardCity", "Springfield");
        form.put("cardState", "IL");
        form.put("cardZip", "62701");
        form.put("cardCountry", "US");
        form.put("telephone", "217-555-0100");
        return form;
    }

    private static HttpClient browser() {
        // Each client has its own cookie manager, so sessions never cross between tests. Following
        // redirects lets the tests read the final page.
        return HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(HttpClient client, String path, Map<String, String> form) throws Exception {
        StringJoiner body = new StringJoiner("&");
        // Only the values are URL-encoded, because every key in cardForm is plain letters. The
        // form map keeps insertion order, so the body lists the fields in that order.
        form.forEach((k, v) -> body.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return client.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}

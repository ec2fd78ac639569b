package com.valvizo.ipp;

import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPAttributeType;
import com.valvizo.value.PrintServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPP client for the CUPS scheduler of a print server: sends IPP requests as HTTP POST with
 * Content-Type application/ipp (RFC 8010) and reads the responses. CUPS runs on the print server
 * itself, so it is reached at localhost:631.
 */
public class CUPSIPPManager {

    private static final Logger log = LoggerFactory.getLogger(CUPSIPPManager.class);

    // Operation ids, RFC 8011 section 5.4.15 and RFC 3995 section 7.1
    private static final int CREATE_JOB = 0x0005;
    private static final int SEND_DOCUMENT = 0x0006;
    private static final int CANCEL_JOB = 0x0008;
    private static final int GET_JOB_ATTRIBUTES = 0x0009;
    private static final int GET_JOBS = 0x000A;
    private static final int RELEASE_JOB = 0x000D;
    private static final int CREATE_PRINTER_SUBSCRIPTIONS = 0x0016;
    private static final int GET_SUBSCRIPTIONS = 0x0019;
    private static final int CUPS_GET_PRINTERS = 0x4002;

    private static final String SERVER = "localhost:631";
    /**
     * Shared by all managers and threads, so each request gets its own id. The first id is 1,
     * since IPP request-ids must not be 0.
     */
    private static final AtomicInteger requestIds = new AtomicInteger();

    /** The print server is the machine this runs on. */
    public CUPSIPPManager(PrintServer printServer) {
    }

    /** Get-Subscriptions for every subscription on the server; null when CUPS cannot be reached. */
    public IPPMessage getServerSubscriptions() {
        IPPMessage request = new IPPMessage(GET_SUBSCRIPTIONS, requestIds.incrementAndGet());
        // A path of "/" addresses the scheduler itself rather than one queue; the process's own
        // user is the requesting user.
        operationAttributes(request, "/", System.getProperty("user.name"));
        return send(request, "/", null);
    }

    /**
     * Create-Printer-Subscriptions on the whole server for job events, delivered to the CUPS
     * notifier named by recipient (the scheme of the notify-recipient-uri); the lease never ends.
     * Null when CUPS cannot be reached.
     */
    public IPPMessage createSubscription(String recipient) {
        IPPMessage request = new IPPMessage(CREATE_PRINTER_SUBSCRIPTIONS, requestIds.incrementAndGet());
        operationAttributes(request, "/", System.getProperty("user.name"));
        request.addAttributeSet(IPPAttributeTagType.SubscriptionTag)
               .add(IPPAttributeType.NOTIFY_RECIPIENT_URI, recipient + "://")
               .add(IPPAttributeType.NOTIFY_EVENTS, "job-created", "job-state-changed", "job-completed")
               .add(IPPAttributeType.NOTIFY_LEASE_DURATION, 0);
        return send(request, "/", null);
    }

    /**
     * Get-Job-Attributes for a job of a queue: its state, its queue's URI and its creation time.
     * Null when CUPS cannot be reached.
     */
    public IPPMessage getJobAttributes(String queueName, int jobNo) {
        String path = "/printers/" + queueName;
        IPPMessage request = new IPPMessage(GET_JOB_ATTRIBUTES, requestIds.incrementAndGet());
        operationAttributes(request, path, System.getProperty("user.name"))
                .add(IPPAttributeType.JOB_ID, jobNo)
                .add(IPPAttributeType.REQUESTED_ATTRIBUTES, IPPAttributeType.JOB_STATE.getName(),
                     IPPAttributeType.JOB_PRINTER_URI.getName(), IPPAttributeType.TIME_AT_CREATION.getName());
        return send(request, path, null);
    }

    /** Get-Jobs for the queue's jobs that are not completed, with their ids; null when CUPS cannot be reached. */
    public IPPMessage getJobs(String queueName) {
        String path = "/printers/" + queueName;
        IPPMessage request = new IPPMessage(GET_JOBS, requestIds.incrementAndGet());
        // "not-completed" covers pending, held, processing and stopped jobs.
        operationAttributes(request, path, System.getProperty("user.name"))
                .add(IPPAttributeType.WHICH_JOBS, "not-completed")
                .add(IPPAttributeType.REQUESTED_ATTRIBUTES, IPPAttributeType.JOB_ID.getName());
        return send(request, path, null);
    }

    /** Cancel-Job for a job of a queue; null when CUPS cannot be reached. */
    public IPPMessage cancelJob(String queueName, int jobNo) {
        return jobOperation(CANCEL_JOB, queueName, jobNo);
    }

    /** Release-Job for a held job of a queue; null when CUPS cannot be reached. */
    public IPPMessage releaseJob(String queueName, int jobNo) {
        return jobOperation(RELEASE_JOB, queueName, jobNo);
    }

    /** CUPS-Get-Printers with each queue's name and driver (make and model); null when CUPS cannot be reached. */
    public IPPMessage getPrinters() {
        IPPMessage request = new IPPMessage(CUPS_GET_PRINTERS, requestIds.incrementAndGet());
        operationAttributes(request, "/", System.getProperty("user.name"))
                .add(IPPAttributeType.REQUESTED_ATTRIBUTES, IPPAttributeType.PRINTER_NAME.getName(),
                     IPPAttributeType.PRINTER_MAKE_AND_MODEL.getName());
        return send(request, "/", null);
    }

    private IPPMessage jobOperation(int operationId, String queueName, int jobNo) {
        String path = "/printers/" + queueName;
        IPPMessage request = new IPPMessage(operationId, requestIds.incrementAndGet());
        operationAttributes(request, path, System.getProperty("user.name")).add(IPPAttributeType.JOB_ID, jobNo);
        return send(request, path, null);
    }

    /**
     * Prints the files as the documents of one new job (Create-Job, then Send-Document per file).
     *
     * @return the new job's id, or -1 when CUPS refused or could not be reached
     */
    public int printFiles(String queueName, String jobName, String userName, File[] files) {
        // An empty array would create a job with no document, so nothing is sent to CUPS then.
        if (files.length == 0) {
            return -1;
        }
        String path = "/printers/" + queueName;
        IPPMessage request = new IPPMessage(CREATE_JOB, requestIds.incrementAndGet());
        IPPAttributeSet operation = operationAttributes(request, path, userName);
        // job-name is optional, so it is left out rather than sent empty.
        if (jobName != null && !jobName.isEmpty()) {
            operation.add(IPPAttributeType.JOB_NAME, jobName);
        }
        IPPMessage response = send(request, path, null);
        List<IPPAttributeSet> jobs = response == null ? null : response.getAttributeSets(IPPAttributeTagType.JobTag);
        // A reply without a job group or job-id counts as a refusal, whatever its status; the
        // status is only logged.
        if (jobs == null || jobs.isEmpty() || jobs.get(0).getValueSet(IPPAttributeType.JOB_ID) == null) {
            log.warn("CUPS did not create a job on " + queueName
                     + (response == null ? "" : ", status " + response.getStatusCode()));
            return -1;
        }
        int jobId = jobs.get(0).getValueSet(IPPAttributeType.JOB_ID).getEntry().getInt();

        for (int i = 0; i < files.length; i++) {
            request = new IPPMessage(SEND_DOCUMENT, requestIds.incrementAndGet());
            operationAttributes(request, path, userName)
                    .add(IPPAttributeType.JOB_ID, jobId)
                    .add(IPPAttributeType.LAST_DOCUMENT, i == files.length - 1);
            response = send(request, path, files[i]);
            // The first refused file ends the loop; the files after it are not sent.
            if (response == null || !response.getStatusCode().isSuccessful()) {
                log.warn("CUPS refused document " + files[i] + " for job " + jobId + " on " + queueName
                         + (response == null ? "" : ", status " + response.getStatusCode()));
                return -1;
            }
        }
        return jobId;
    }

    /** Adds the operation group with the attributes every request starts with (RFC 8011 4.1.4). */
    private IPPAttributeSet operationAttributes(IPPMessage request, String path, String userName) {
        // attributes-charset and attributes-natural-language must be the first two operation
        // attributes, in this order. The LinkedHashMap keeps insertion order, so callers add
        // theirs after these.
        return request.addAttributeSet(IPPAttributeTagType.OperationTag)
                      .add(IPPAttributeType.ATTRIBUTES_CHARSET, "utf-8")
                      .add(IPPAttributeType.ATTRIBUTES_NATURAL_LANGUAGE, "en")
                      .add(IPPAttributeType.PRINTER_URI, "ipp://" + SERVER + path)
                      .add(IPPAttributeType.REQUESTING_USER_NAME, userName);
    }

    /** Posts the request (and the document after it, if any); null on any transport failure. */
    private IPPMessage send(IPPMessage request, String path, File document) {
        HttpURLConnection connection = null;
        try {
            byte[] body = request.toBytes();
            connection = (HttpURLConnection) new URL("http://" + SERVER + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ipp");
            // The length is declared before writing, and the body is streamed rather than buffered
            // in memory. It must equal the header plus the file size; a file that changes size in
            // between makes the write or close throw IOException, so null is returned.
            connection.setFixedLengthStreamingMode(body.length + (document == null ? 0 : document.length()));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
                if (document != null) {
                    Files.copy(document.toPath(), out);
                }
            }
            // Checked before getInputStream, which throws for HTTP error codes. An IPP-level
            // refusal still arrives with HTTP 200 and is in the message's status-code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.warn("CUPS at " + SERVER + path + " answered HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return IPPMessage.read(in);
            }
        } catch (IOException ex) {
            log.warn("IPP request to CUPS at " + SERVER + path + " failed: " + ex.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

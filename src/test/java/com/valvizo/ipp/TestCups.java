package com.valvizo.ipp;

import com.valvizo.connector.AgentToGTXInprocessClient;
import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPAttributeType;
import com.valvizo.value.PrintJob;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

/**
 * The jobs that CUPS holds for the queue testq of setup/cups.sh, read over IPP, and the spooler's
 * monitor that reports them to GTX, for the tests that print to testq.
 */
public final class TestCups {
    /**
     * Static helpers only; never instantiated.
     */
    private TestCups() {
    }

    /** The id of the newest job of testq, 0 when there is none. */
    public static int lastJobId() throws Exception {
        // Stays 0 when testq holds no job at all.
        int last = 0;
        // which-jobs "all" includes completed and cancelled jobs, not only pending ones.
        for (IPPAttributeSet job : ipp(0x000A, IPPAttributeType.WHICH_JOBS, "all")) {
            last = Math.max(last, job.getValueSet(IPPAttributeType.JOB_ID).getEntry().getInt());
        }
        return last;
    }

    /** The id of the job of that name that CUPS holds for testq after the job given, once it is there. */
    public static int waitForJob(int after, String name, int seconds) throws Exception {
        // Multiplying by 1000L keeps the product a long, so a large number of seconds cannot
        // overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (IPPAttributeSet job : ipp(0x000A, IPPAttributeType.WHICH_JOBS, "all")) {
                int id = job.getValueSet(IPPAttributeType.JOB_ID).getEntry().getInt();
                IPPValueSet jobName = job.getValueSet(IPPAttributeType.JOB_NAME);
                // Only ids above "after" count, so an older job of the same name does not match. A
                // job without a name is skipped.
                if (id > after && jobName != null && name.equals(jobName.getEntry().getString())) {
                    return id;
                }
            }
            Thread.sleep(250);
        }
        // Raised as AssertionError, so the calling test fails rather than errors.
        throw new AssertionError("Timed out waiting for the job " + name + " on testq");
    }

    /** An attribute of a job of testq (Get-Job-Attributes), null when the job has none. */
    public static IPPValue jobAttribute(int jobId, String name) throws Exception {
        // An unknown job id gives an empty list and so null.
        List<IPPAttributeSet> job = ipp(0x0009, IPPAttributeType.JOB_ID, jobId);
        IPPValueSet values = job.isEmpty() ? null : job.get(0).attributes.get(name);
        return values == null ? null : values.getEntry();
    }

    /**
     * The spooler's monitor, which is not part of this program: adds the print job of a job that it
     * sees on testq, queue 1 of the print server, through the agent's channel.
     */
    public static void addSpooledJob(int printServerKey, int jobNo, String title, int pages) throws Exception {
        PrintJob spooled = new PrintJob();
        spooled.setPrintServerKey(printServerKey);
        // Queue 1 of the print server is testq.
        spooled.setQueueNo(1);
        spooled.setJobNo(jobNo);
        spooled.setDocumentTitle(title);
        spooled.setUserName(System.getProperty("user.name"));
        spooled.setMachineName("localhost");
        spooled.setPages(pages);
        spooled.setCopies(1);
        spooled.setSubmitted(new Timestamp(System.currentTimeMillis()));
        new AgentToGTXInprocessClient().processNewPrintJobs(Collections.singletonList(spooled));
    }

    /**
     * charset and natural language go first in the operation group, as IPP requires. Only job-id,
     * job-name and copies are requested, so jobAttribute finds no other attribute.
     */
    private static List<IPPAttributeSet> ipp(int operation, IPPAttributeType attribute, Object value) throws Exception {
        IPPMessage request = new IPPMessage(operation, 1);
        request.addAttributeSet(IPPAttributeTagType.OperationTag)
                .add(IPPAttributeType.ATTRIBUTES_CHARSET, "utf-8")
                .add(IPPAttributeType.ATTRIBUTES_NATURAL_LANGUAGE, "en")
                .add(IPPAttributeType.PRINTER_URI, "ipp://localhost:631/printers/testq")
                .add(IPPAttributeType.REQUESTING_USER_NAME, System.getProperty("user.name"))
                .add(attribute, value)
                .add(IPPAttributeType.REQUESTED_ATTRIBUTES, "job-id", "job-name", "copies");
        // IPP travels as an HTTP POST of content type application/ipp to the printer's own URI.
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:631/printers/testq").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/ipp");
        try (OutputStream out = http.getOutputStream()) {
            out.write(request.toBytes());
        }
        try (InputStream in = http.getInputStream()) {
            // Only the job groups are returned; the operation and printer groups are dropped.
            return IPPMessage.read(in).getAttributeSets(IPPAttributeTagType.JobTag);
        }
    }
}

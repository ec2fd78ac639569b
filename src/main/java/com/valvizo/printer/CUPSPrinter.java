/*
 * Exposes one CUPS queue to the agent through the IPP client. Opening only stores the queue name,
 * and getJob and getSpoolFiles throw IllegalStateException until a queue is open. getJob reads the
 * job's attributes and returns null for a job that is gone, cancelled, aborted or of another
 * queue. addSpoolFilesToQueue needs no open queue: it finds the target by number among the agent's
 * loaded queues and prints the files there as a new job.
 */
package com.valvizo.printer;

import com.valvizo.ipp.CUPSIPPManager;
import com.valvizo.ipp.IPPAttributeSet;
import com.valvizo.ipp.IPPMessage;
import com.valvizo.ipp.IPPValueSet;
import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPAttributeType;
import com.valvizo.printer.win32.JobInfo2;
import com.valvizo.printer.win32.JobStatus;
import com.valvizo.service.AgentService;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * IPrinter on a CUPS queue, through the project's IPP client. Spool files are CUPS' own
 * d&lt;job&gt;-&lt;doc&gt; files in the print server's spool directory (CUPS keeps them after
 * printing for PreserveJobFiles).
 */
class CUPSPrinter implements IPrinter {

    // job-state enum values, RFC 8011 section 5.3.7
    private static final int JOB_STATE_PENDING_HELD = 4;
    private static final int JOB_STATE_CANCELED = 7;
    private static final int JOB_STATE_ABORTED = 8;
    private static final int JOB_STATE_COMPLETED = 9;
    private static final String DEFAULT_SPOOL_DIRECTORY = "/var/spool/cups";

    /**
     * Taken once, at construction, from the agent service, which throws when the service is not
     * started.
     */
    private final PrintServer printServer = AgentService.getInstance().getPrintServer();
    private final CUPSIPPManager ippManager = new CUPSIPPManager(printServer);
    /**
     * Null while closed; open and close only set it.
     */
    private String queueName;

    @Override
    public void open(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public void close() {
        queueName = null;
    }

    @Override
    public boolean isOpen() {
        return queueName != null;
    }

    @Override
    public JobInfo2 getJob(int jobNo) {
        checkOpen();
        IPPMessage response = ippManager.getJobAttributes(queueName, jobNo);
        if (response == null) {
            throw new IllegalStateException("CUPS communications failure reading job " + jobNo);
        }
        List<IPPAttributeSet> jobs = response.getAttributeSets(IPPAttributeTagType.JobTag);
        // A refused request or a reply without job attributes counts as a job the spooler no
        // longer holds.
        if (!response.getStatusCode().isSuccessful() || jobs.isEmpty()) {
            return null;
        }
        IPPAttributeSet job = jobs.get(0);
        // CUPS job ids are unique on the server; a job of another queue is not this queue's job
        IPPValueSet printerUri = job.getValueSet(IPPAttributeType.JOB_PRINTER_URI);
        if (printerUri == null || !printerUri.getEntry().getString().endsWith("/printers/" + queueName)) {
            return null;
        }
        int state = job.getValueSet(IPPAttributeType.JOB_STATE).getEntry().getInt();
        if (state == JOB_STATE_CANCELED || state == JOB_STATE_ABORTED) {
            return null;
        }
        // Completed maps to Printed and held to Paused; pending, processing and other states give
        // a null status.
        JobStatus status = state == JOB_STATE_COMPLETED ? JobStatus.Printed
                : state == JOB_STATE_PENDING_HELD ? JobStatus.Paused : null;
        IPPValueSet created = job.getValueSet(IPPAttributeType.TIME_AT_CREATION);
        // CUPS gives seconds; multiplying by the long 1000L keeps a value such as 1,700,000,000
        // seconds from overflowing int.
        Date submitted = created == null ? null : new Date(created.getEntry().getInt() * 1000L);
        return new JobInfo2(status, submitted);
    }

    @Override
    public File[] getSpoolFiles(int jobNo) {
        checkOpen();
        String directory = printServer.getSpoolFileDirectory();
        File spoolDirectory = new File(directory == null || directory.isEmpty() ? DEFAULT_SPOOL_DIRECTORY : directory);
        // Job 42 gives "d00042-"; job 123456 gives "d123456-", since %05d only pads shorter
        // numbers.
        String prefix = String.format("d%05d-", jobNo);
        File[] files = spoolDirectory.listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles returns null when the directory is missing or unreadable, which is kept apart
        // from an empty array for a job with no files.
        if (files == null) {
            throw new IllegalStateException("Cannot read spool directory " + spoolDirectory);
        }
        // Sorted so the documents come back in a stable name order.
        Arrays.sort(files);
        return files;
    }

    @Override
    public int addSpoolFilesToQueue(PrintJob printJob, boolean recharge, int queueNo, File[] spoolFiles) {
        PrintQueue printQueue = AgentService.getInstance().getPrintQueue(queueNo);
        if (printQueue == null) {
            // -1 meets the interface's rule that a value below 1 means failure.
            return -1;
        }
        String userName = printJob.getUserName();
        if (userName == null || userName.isEmpty()) {
            // A job without a user is printed under the JVM's own user name.
            userName = System.getProperty("user.name");
        }
        return ippManager.printFiles(printQueue.getQueueName(), printJob.getDocumentTitle(), userName, spoolFiles);
    }

    private void checkOpen() {
        if (queueName == null) {
            throw new IllegalStateException("Printer is not open");
        }
    }
}

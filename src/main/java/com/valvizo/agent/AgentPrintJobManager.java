package com.valvizo.agent;

import com.valvizo.extended.PrintJobRedirectData;
import com.valvizo.extended.ServerQueue;
import com.valvizo.printer.IPrinter;
import com.valvizo.printer.PrinterFactory;
import com.valvizo.service.AgentService;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's handling of held jobs in the local spooler as GTX asks: releasing a job where it
 * waits, or redirecting it to another queue of this print server (its spool files printed there
 * as a new job, the old job cancelled) and telling GTX the job's new queue and number.
 */
public final class AgentPrintJobManager {

    private static final Logger log = LoggerFactory.getLogger(AgentPrintJobManager.class);

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final AgentPrintJobManager instance = new AgentPrintJobManager();

    private AgentPrintJobManager() {
    }

    public static AgentPrintJobManager getInstance() {
        return instance;
    }

    /**
     * Releases the jobs where they wait, or redirects them to the destination queue when it is
     * another one. The jobs must carry the queue they are spooled on; GTX records them as Print.
     *
     * @param printJobs the jobs, as GTX knows them
     * @param destination the queue the jobs go to, or null to release them where they wait
     * @param release whether the jobs are released to print (at the destination when redirected)
     * @throws IllegalStateException when a job could not be released or redirected; the others
     *             are still handled
     */
    public void releaseOrRedirectJobs(List<PrintJob> printJobs, ServerQueue destination, boolean release)
            throws Exception {
        AgentService service = AgentService.getInstance();
        int failures = 0;
        for (PrintJob printJob : printJobs) {
            try {
                // A destination equal to the job's own queue counts as no move, so the job is only
                // released where it waits.
                if (destination == null || destination.getQueueNo() == printJob.getQueueNo()) {
                    releaseJob(service, printJob, release);
                } else {
                    redirectJob(service, printJob, destination, release);
                }
            } catch (Exception ex) {
                // One failed job does not stop the rest. Failures are counted and reported
                // together after the loop, and an empty list never throws.
                failures++;
                log.warn("Could not " + (destination == null ? "release" : "redirect") + " q" + printJob.getQueueNo()
                         + " job " + printJob.getJobNo() + ": " + ex.getMessage());
            }
        }
        if (failures > 0) {
            throw new IllegalStateException(failures + " of " + printJobs.size() + " jobs could not be "
                                            + (destination == null ? "released" : "redirected"));
        }
    }

    private void releaseJob(AgentService service, PrintJob printJob, boolean release) throws Exception {
        // GTX is told before the spooler release, and this happens even when release is false.
        service.agentToGTXChannel.updatePrintJobPreRedirect(printJob.getKey());
        if (release) {
            service.releasePrintJobWithoutModification(printJob.getQueueNo(), printJob.getJobNo());
        }
    }

    /**
     * Copies the spool files into a new job on the destination, updates GTX, then cancels the
     * original job.
     */
    private void redirectJob(AgentService service, PrintJob printJob, ServerQueue destination, boolean release)
            throws Exception {
        // An unknown source queue throws before the redirect mark is set, so there is nothing to
        // clear.
        PrintQueue sourceQueue = service.getPrintQueue(printJob.getQueueNo());
        if (sourceQueue == null) {
            throw new IllegalArgumentException("the queue is not known to the agent");
        }
        int queueNo = printJob.getQueueNo();
        int jobNo = printJob.getJobNo();
        // Keeps the cleanup thread off the job while it moves
        service.setJobRedirect(queueNo, jobNo, true, release);
        try {
            IPrinter printer = PrinterFactory.getPrinter(service.getPrintSpooler());
            if (printer == null) {
                throw new IllegalStateException("no access to the spooler");
            }
            File[] spoolFiles;
            // The source queue is opened only to read the spool files. It is closed before the
            // add, which takes the destination queue by number.
            printer.open(sourceQueue.getQueueName());
            try {
                spoolFiles = printer.getSpoolFiles(jobNo);
            } finally {
                printer.close();
            }
            if (spoolFiles == null || spoolFiles.length == 0) {
                throw new IllegalStateException("the spooler holds no files of the job");
            }
            // Up to this point a failure leaves the original job untouched. Only a job number of 1
            // or more counts as taken.
            int newJobNo = printer.addSpoolFilesToQueue(printJob, false, destination.getQueueNo(), spoolFiles);
            if (newJobNo < 1) {
                throw new IllegalStateException("the spooler did not take the job on " + destination.getQueueName());
            }

            PrintJobRedirectData redirectData = new PrintJobRedirectData();
            redirectData.setPrintJobKey(printJob.getKey());
            redirectData.setDestination(destination);
            redirectData.setNewJobNo(newJobNo);
            // GTX learns the new queue and job number before the original is cancelled. A failure
            // from here on leaves the new job on the destination beside the original.
            service.agentToGTXChannel.updatePrintJobPreRedirect(printJob.getKey());
            service.agentToGTXChannel.redirectCurrentPrintJob(redirectData);

            service.cancelPrintJob(queueNo, jobNo);
            if (release) {
                service.releasePrintJobWithoutModification(destination.getQueueNo(), newJobNo);
            }
            log.info("Redirected q" + queueNo + " job " + jobNo + " to q" + destination.getQueueNo() + " "
                     + destination.getQueueName() + " as job " + newJobNo);
        } finally {
            // Runs on success and on failure alike, so the mark never outlives the move.
            service.setJobRedirect(queueNo, jobNo, false, false);
        }
    }
}

package com.valvizo.archive;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.system.SystemProperties;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job archive on the agent's disk: one folder per print server and queue under
 * &lt;home&gt;/archive, holding the spool files of archived jobs named
 * &lt;archive time in ms&gt;-&lt;job key&gt;.&lt;spool file number&gt;.
 */
public final class JobArchiveFilesystem {

  private static final Logger log = LoggerFactory.getLogger(JobArchiveFilesystem.class);

  private JobArchiveFilesystem() {
  }

  /** The archive folder of a queue (it may not exist yet). */
  public static File getArchiveFolder(int printServerKey, int queueNo) {
    return new File(getServerFolder(printServerKey), Integer.toString(queueNo));
  }

  /** The queue archive folders of a print server; the list may be changed by the caller. */
  public static List<File> getArchiveFolders(int printServerKey) {
    File[] folders = getServerFolder(printServerKey).listFiles(File::isDirectory);
    // listFiles returns null when the server folder is missing or unreadable. A mutable list is
    // returned either way so callers can remove the folders they keep.
    return folders == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(folders));
  }

  /**
   * Copies a job's spool files into the queue's archive folder and records each file in GTX
   * (its agent service's archivejob request), which keeps the archive entries.
   */
  public static void storeJobToArchive(int printServerKey, int queueNo, int jobKey, File[] spoolFiles,
                                       AgentToGTXChannel agentToGTXChannel) {
    File folder = getArchiveFolder(printServerKey, queueNo);
    // One time serves all of the job's files, so their names share a prefix and differ only in the
    // number, counted from 1. With a time of 5000, three files of job 42 become 5000-42.1,
    // 5000-42.2 and 5000-42.3.
    long archiveTime = System.currentTimeMillis();
    for (int pos = 0; pos < spoolFiles.length; ++pos) {
      File archiveFile = new File(folder, archiveTime + "-" + jobKey + "." + (pos + 1));
      try {
        Files.createDirectories(folder.toPath());
        // Files.copy refuses an existing target. That, like any other I/O error, skips this file
        // only, and the file is then not recorded in GTX.
        Files.copy(spoolFiles[pos].toPath(), archiveFile.toPath());
      } catch (IOException ex) {
        log.warn("Failed to archive " + spoolFiles[pos] + " of job " + jobKey + " as " + archiveFile + ": " + ex);
        continue;
      }
      try {
        // A failed GTX record is only logged; the copied file stays.
        recordArchivedFile(printServerKey, queueNo, jobKey, archiveFile.getName());
      } catch (RuntimeException ex) {
        log.warn("Failed to record archive file " + archiveFile + " in GTX: " + ex);
      }
    }
  }

  /** The names of a queue's archive files stored at or after the date. */
  public static List<String> getArchiveFileNameList(int printServerKey, int queueNo, Date archivedSince) {
    List<String> names = new ArrayList<String>();
    File[] files = getArchiveFolder(printServerKey, queueNo).listFiles(File::isFile);
    if (files != null) {
      for (File file : files) {
        // Compares the file's modification time, not the time in its name.
        if (file.lastModified() >= archivedSince.getTime()) {
          names.add(file.getName());
        }
      }
    }
    return names;
  }

  /** The archive files of a job in a queue's folder, in spool file order; empty when there are none. */
  public static File[] getArchivedFilesByJobKey(int printServerKey, int queueNo, int jobKey) {
    // The trailing dot keeps key 4 from matching key 42: "5000-4.1" matches, "5000-42.1" does not.
    String part = "-" + jobKey + ".";
    File[] files = getArchiveFolder(printServerKey, queueNo).listFiles(
        (dir, name) -> name.indexOf('-') >= 0 && name.substring(name.indexOf('-')).startsWith(part));
    if (files == null) {
      return new File[0];
    }
    // one job's names differ only in the spool file number, so shorter names come first
    Arrays.sort(files, Comparator.comparing((File file) -> file.getName().length()).thenComparing(File::getName));
    return files;
  }

  public static boolean isThereArchivedFile(int printServerKey, int queueNo, String fileName) {
    return new File(getArchiveFolder(printServerKey, queueNo), fileName).isFile();
  }

  private static File getServerFolder(int printServerKey) {
    return new File(new File(SystemProperties.getHomeDirectory(), "archive"), Integer.toString(printServerKey));
  }

  private static void recordArchivedFile(int printServerKey, int queueNo, int jobKey, String fileName) {
    // Port 7770 is fixed here, with no fallback.
    String url = "https://" + SystemProperties.getInstance().getGTXHostname() + ":7770/gtx/agent/service/archivejob";
    ClientResponse response = Client.create().resource(url)
        .header("serverKey", printServerKey)
        .header("queueNo", queueNo)
        .header("jobKey", jobKey)
        .header("fileName", fileName)
        .type(MediaType.MULTIPART_FORM_DATA_TYPE)
        .accept(MediaType.APPLICATION_JSON_TYPE)
        .post(ClientResponse.class,
              new FormDataMultiPart().field("AgentName", SystemProperties.getInstance().getLocalHostname()));
    // A non-OK status is only logged. Transport errors surface as runtime exceptions, which
    // storeJobToArchive catches for each file.
    if (response.getStatus() != ClientResponse.Status.OK.getStatusCode()) {
      log.warn("GTX answered HTTP " + response.getStatus() + " recording archive file " + fileName);
    }
    response.close();
  }
}

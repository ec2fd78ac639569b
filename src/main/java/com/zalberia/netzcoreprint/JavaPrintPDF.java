/*
 * Prints a PDF file on a named system print service and reports the outcome as an UploadStatus.
 * print loads the file with PDFBox, finds the service through findPrintService, sets copies and
 * job name, adds optional duplex, monochrome and page-range attributes, then prints. Any exception
 * ends in a null status.
 */
package com.zalberia.netzcoreprint;

import com.valvizo.value.UploadStatus;

import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.Sides;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaPrintPDF {

  private static final Logger log = LoggerFactory.getLogger(JavaPrintPDF.class);

  public JavaPrintPDF() {}

  public UploadStatus print(
      int nrcopies,
      boolean color,
      boolean duplex,
      String pages,
      String printerName,
      String file,
      String job) { // This is multi-copy printing

    UploadStatus status = new UploadStatus();

    try {
      // The document is closed when the block ends, whether or not printing throws.
      try (PDDocument document = Loader.loadPDF(new File(file))) {

        PrintService myPrintService = findPrintService(printerName);

        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPageable(new PDFPageable(document));
        printJob.setPrintService(myPrintService);

        // Actual Copies
        printJob.setCopies(nrcopies);
        printJob.setJobName(job);
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        // Attributes are added only when requested, so a true color flag adds nothing and the
        // printer's default applies.
        if (duplex) {
          attributes.add(Sides.DUPLEX);
        }
        if (!color) {
          attributes.add(Chromaticity.MONOCHROME);
        }
        if (pages != null && !pages.isEmpty()) {
          // A string such as "1-3,5" selects pages 1, 2, 3 and 5, and a malformed string throws
          // here, giving a null status.
          attributes.add(new PageRanges(pages));
        }
        printJob.print(attributes);
      }

    } catch (Exception ex) {
      // A failure answers no status, so the caller can tell it from a print.
      log.debug("Exception when printing: " + ex.toString());
      status = null;
    }

    return status;
  }

  private static PrintService findPrintService(String printerName) {
    PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
    for (PrintService printService : printServices) {
      // Only the service name is trimmed, not printerName, and the first match is returned.
      if (printService.getName().trim().equals(printerName)) {
        return printService;
      }
    }
    return null;
  }
}

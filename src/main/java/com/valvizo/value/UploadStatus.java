package com.valvizo.value;

/**
 * The result that a print upload returns to its caller (see JavaPrintPDF.print).
 */
public class UploadStatus {
}

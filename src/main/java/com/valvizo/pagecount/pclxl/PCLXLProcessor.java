/*
 * Counts pages, copies and colour pages in a PCL XL print stream and records them, together with
 * duplex and paper size, in a PageCountData. processStream stores the stream and runs
 * internalProcess. That method reads the text header line, guesses the driver vendor from it and
 * from the PJL lines, then dispatches each following byte through PCLXLTag.all. Each tag's execute
 * call works on the shared nugget stack, and the BeginPage, EndPage, VendorUnique and colour-scan
 * code reads that same stack to build one XLPageCount per page. The per-page records are folded
 * into the totals at the end. Failures are reported through the exception message rather than
 * thrown.
 */
package com.valvizo.pagecount.pclxl;

import com.valvizo.pagecount.CountedInputStream;
import com.valvizo.pagecount.common.PageCountData;
import com.valvizo.pagecount.pclxl.tags.DataTag;
import com.valvizo.pagecount.pclxl.tags.Nugget;
import com.valvizo.pagecount.pclxl.tags.PCLXLTag;
import com.valvizo.pagecount.pjl.PJLConstants;
import com.valvizo.pagecount.pjl.PJLContext;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.StrUtil;
import com.valvizo.value.MetricPaperSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Pclxl processor.
 */
public class PCLXLProcessor {

    private final static Logger log = LoggerFactory.getLogger(PCLXLProcessor.class);

    /**
     * The single result object, filled in by internalProcess and its helpers and returned by both
     * entry points; it is not reset, so one instance serves one stream.
     */
    private PageCountData pageCountData = new PageCountData();
    /**
     * Set by processStream and read by every helper that consumes bytes; process() requires it to
     * be non-null on entry and clears it afterwards.
     */
    private CountedInputStream inputStream = null;
    /**
     * Source of the PJL lines that are scanned for an HP universal driver before the PCL XL bytes
     * are read.
     */
    private final PJLContext pjlctx;

    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the JVM system
     * property pcl6.debug is the string "true"; it gates the header and per-tag debug logging.
     */
    private static final boolean debug = Boolean.getBoolean("pcl6.debug");

    /**
     * Instantiates a new Pclxl processor.
     *
     * @param pjlctx the pjlctx
     */
    public PCLXLProcessor(PJLContext pjlctx) {
        this.pjlctx = pjlctx;
    }

    /**
     * Runs counting on a stream that was stored earlier; the finally block closes and clears it
     * even when counting fails, so a second call without a new stream gets the
     * IllegalArgumentException.
     */
    public PageCountData process() throws IOException {
        if(inputStream == null) {
            throw new IllegalArgumentException("wrong process method, identify has not been called");
        }
        try {
            return processStream(inputStream);
        } finally {
            inputStream.close();
            inputStream = null;
        }
    }

    /**
     * Process stream page count data.
     *
     * @param inputStream the input stream
     * @return the page count data
     * @throws IOException the io exception
     */
    public PageCountData processStream(CountedInputStream inputStream) throws IOException {
        // Any exception from parsing is caught here and turned into an exception message, so the
        // caller still gets whatever counts were gathered before the failure.
        try {
            this.inputStream = inputStream;
            internalProcess();
        } catch (Exception ex) {
            // The offset is logged in decimal and hex so it can be matched against a hex dump of
            // the job.
            log.warn("Unexpected exception during page counting at file offset " + inputStream.getBytesRead() + " [0x" + Long.toString(inputStream.getBytesRead(), 16)

                    + "]: " + ex.getMessage(), ex);
            // This overwrites any message set earlier by internalProcess, such as an unresolved
            // tag message.
            pageCountData.setExceptionMessage("Error: " + ex.getMessage());
        }

        if(SystemProperties.getInstance().isExtremeLoggingEnabled()) {
            String pageCountLog = "PageCountData:";
            pageCountLog = pageCountLog + " Color " + pageCountData.getColorPages() + " total pages: " + pageCountData.getPageCount();
            log.debug(pageCountLog);
        }

        return pageCountData;

    }

    /**
     * Collects the bytes before the first newline as chars, one byte per char; vendor detection
     * and the Microsoft special case both test this text.
     */
    private String streamHeader = "";

    /**
     * Shared operand stack: tag execute calls work on it, and the colour scan,
     * processBeginPageTag, the EndPage copy lookup and processVendorUniqueTag read the nuggets it
     * holds when their tag arrives.
     */
    private Stack<Nugget> stack = new Stack<Nugget>();

    private final static int MODE_TAG = 0;

    private final static int MODE_DATA = 1;

    private int mode = MODE_TAG;

    /**
     * One record per page; pages stays 1 in this class, copies is set from the EndPage stack, and
     * color is set by the colour scan or ReadImage handling.
     */
    private static final class XLPageCount {
        public int pages = 1;
        public int copies = 1;
        public boolean color = false;
    }

    /**
     * Single pass over the stream: header line, vendor detection, then tag dispatch until end of
     * input, an escape byte, an unknown tag or a tag whose execute returns false, followed by
     * aggregation of the page records into pageCountData.
     */
    private void internalProcess() throws IOException {
        // Completed pages in stream order; a page enters this list at EndPage, at the next
        // BeginPage, or after the loop if it was still open.
        List<XLPageCount> pageCounts = new ArrayList<XLPageCount>();
        XLPageCount currentPageCount = null;
        int b;

        // Driver flags chosen from the header line and PJL lines; they change which colour rules
        // apply, and once set they stay set for the rest of the stream.
        boolean kyocera_XL = false;
        // Set by an sint16_box nugget while the KM flag is on and never cleared, so it affects
        // every later EndPage.
        boolean km_color_image = false;
        // Set from the size of a ubyte array seen during the KM colour scan: 21 elements gives 1,
        // 768 gives 2; only 1 has an effect, at EndPage.
        int km_XL_image_only_color = 0;
        boolean km_XL = false;
        boolean xerox_XL = false;
        boolean ricoh_XL = false;
        boolean isHPUniv = false;

        String logMessage = "something";
        // Case-insensitive search of every PJL line for "hp univ"; the first hit sets isHPUniv,
        // and later lines are still iterated but not tested.
        for (String pjlLine : pjlctx.getLines()) {
            if (!isHPUniv) {
                if (pjlLine.toLowerCase().contains("hp univ")) {
                    isHPUniv = true;
                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Print Driver is using HP UNIV: " + pjlLine);
                    } else {
                        logMessage = "Print Driver is using HP UNIV: " + pjlLine;
                    }
                }
            }
        }

        /* ! Processing of the data stream begins after the streamHeader
         * ! This code reads the streamHeader and checks for different types of printer drivers
         * !
         */
        boolean consumedStreamHeader = false;
        // Colour page count parsed from Kyocera attribute text; when positive it replaces the
        // counted colour pages at the end.
        int kyoceraColor = 0;
        // Each iteration consumes one byte, but tag execute calls and the escape matcher may read
        // further bytes from the same stream before the next iteration.
        while ((b = inputStream.read()) != -1) {
            // Until the first newline every byte goes into streamHeader; the newline itself is
            // dropped, and no tag processing happens for these bytes.
            if (!consumedStreamHeader) {
                if (b == '\n') {
                    consumedStreamHeader = true;
                    if (debug)
                        log.debug("PCL-XL data stream header: " + streamHeader);
                } else {
                    streamHeader += (char) b;
                }

                // After the header, every byte re-runs the vendor tests against the now fixed
                // header; a test stops firing only once its own flag is set, so the else-if chain
                // can set more than one flag over successive bytes, for example Kyocera on one
                // byte and KM on the next.
                continue;
            } else {

                /* ! This code is only applicable once the streamHeader is read ! This if condition checks if the printer driver is Kyocera
                 * !
                 */
                if (!kyocera_XL && streamHeader.toLowerCase().contains("kyocera")) {
                    kyocera_XL = true;
                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Print Driver is Kyocera");
                    } else {
                        logMessage = "Print Driver is Kyocera";
                    }
                } else if (!kyocera_XL && streamHeader.toLowerCase().contains("xerox")) {
                    xerox_XL = true;
                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Print Driver is Xerox");
                    } else {
                        logMessage = "Print Driver is Xerox";
                    }
                } else if (!ricoh_XL && streamHeader.toLowerCase().contains("ricoh")) {
                    ricoh_XL = true;
                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Print Driver is Ricoh");
                    } else {
                        logMessage = "Print Driver is Ricoh";
                    }
                } /*
                 * ! This if condition checks if the printer driver is KM !
                 */else if (!isHPUniv && !km_XL && streamHeader.toLowerCase().contains("hp-pcl xl") && !ricoh_XL) {
                    // KM needs "hp-pcl xl" in the header, no HP UNIV PJL line, no Ricoh flag, and
                    // the earlier branches of this chain to have failed on this byte.
                    km_XL = true;
                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Print Driver is KM");
                    } else {
                        logMessage = "Print Driver is KM";
                    }
                }
            }

            // mode starts at MODE_TAG, so every byte after the header is treated as a tag.
            if (mode == MODE_TAG) {
                // An escape byte ends tag processing: the rest of PJLConstants.UEL_SIGNATURE is
                // matched byte by byte from index 1, and the outer loop exits after that whether
                // or not the full signature was seen.
                if (b == 0x1b) {
                    int match = 1;
                    // Match the rest of the UEL signature, then stop processing
                    while ((b = inputStream.read()) != -1) {
                        // A mismatching byte has already been consumed and is not given back to
                        // the stream.
                        if (b == PJLConstants.UEL_SIGNATURE[match]) {

                            match++;

                            if (match == PJLConstants.UEL_SIGNATURE.length) {
                                // Saw the end of the stream.
                                break;


                            }
                        } else {
                            break;
                        }
                    }
                    // Leaves the main byte loop in every escape case, so anything after the
                    // escape, including later PJL, is not counted here.
                    break;
                }

                // The byte value, 0 to 255 from read(), indexes the tag table directly; a null
                // entry means no tag is known for that byte.
                PCLXLTag oTag = PCLXLTag.all[b];
                if (oTag == null) {
                    // A zero byte in a stream whose header contains "Microsoft" is skipped
                    // silently; any other unknown byte records the offset and stops processing.
                    if (b != 0 || !streamHeader.contains("Microsoft")) {
                        pageCountData.setExceptionMessage("Could not resolve tag 0x"

                                + Integer.toHexString(b)

                                + " at file offset 0x"

                                + Long.toString(inputStream.getBytesRead(), 16));
                        if (streamHeader.contains("Microsoft")) {
                            pageCountData.setExceptionMessage(pageCountData.getExceptionMessage()

                                    + " -- Microsoft PCLXL driver is likely culprit!");
                        }
                        // Stops the main loop; pages already collected are still aggregated below.
                        break;
                    }
                } else {

                    // The colour scan runs before oTag.execute further down, so it sees the
                    // nuggets left on the stack before this tag is applied.
                    if (oTag == PCLXLTag.attr_ubyte) {
                        // code to setup the tags for detecting Color/BW
                        if (!kyocera_XL && currentPageCount != null && !currentPageCount.color && SystemProperties.getInstance().isPageLevelColorDetectionActive()) {
                            // Scans every nugget on the stack. A break ends the scan early;
                            // otherwise a later nugget can undo the choice of an earlier one, so
                            // the last deciding nugget wins.
                            for (Nugget nugget : stack) {

                                try {
                                    // Nuggets with attr 0 are judged by their data tag and value;
                                    // the other attr values below are matched by number alone.
                                    if (nugget.attr == 0) {
                                        try {
                                            if (nugget.tag.equals(DataTag.ubyte_array)) {

                                                if (nugget.value != null) {
                                                    // A three-element ubyte array is read as red, green
                                                    // and blue; longer arrays only feed the KM image
                                                    // flag.
                                                    ArrayList<Short> colorValues = (ArrayList<Short>) nugget.value;
                                                    if (colorValues.size() == 3) {
                                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled())
                                                            log.debug(" Nugget Color value: " + nugget.value);

                                                        // The values are compared as plain ints; the rules
                                                        // below check 0, 70, 142 and 255 and equal channels.
                                                        int red = colorValues.get(0).shortValue();
                                                        int green = colorValues.get(1).shortValue();
                                                        int blue = colorValues.get(2).shortValue();

                                                        // Black, white and the 142 grey keep the page
                                                        // monochrome; the next branch also covers them,
                                                        // since their three channels are equal, and this one
                                                        // only adds logging.
                                                        if ((red == 0 && green == 0 && blue == 0) || (red == 255 && green == 255 && blue == 255) || (red == 142 && green == 142 && blue == 142)) {
                                                            if (currentPageCount != null) {
                                                                currentPageCount.color = false;
                                                                if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                    log.debug("Color = false, because Red, Green, and Blue are all 0, 255 or 142");
                                                                } else {
                                                                    logMessage = "Color = false, because Red, Green, and Blue are all 0, 255 or 142";
                                                                }
                                                            }
                                                        } else if ((red == green) && (blue == red)) {
                                                            // Any triple with equal channels, for example
                                                            // 128,128,128, is grey and clears the colour flag.
                                                            if (currentPageCount != null) {
                                                                currentPageCount.color = false;
                                                            }
                                                        } else if (blue == 0) {
                                                            if (currentPageCount != null) {
                                                                // Blue is 0 here. For non-Ricoh drivers, Xerox or KM
                                                                // with a positive red or green marks colour, for
                                                                // example 255,128,0; the same triple from another
                                                                // driver clears the flag unless the driver is HP
                                                                // UNIV.
                                                                if (!ricoh_XL) {
                                                                    // Both the Xerox and KM branches use the same test
                                                                    // and write the same log text.
                                                                    if (xerox_XL && (red > 0 || green > 0)) {
                                                                        currentPageCount.color = true;
                                                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                            log.debug("Color = true, Blue=0 and it is for Xerox");
                                                                        } else {
                                                                            logMessage = "Color = true, Blue=0 and it is for Xerox";
                                                                        }
                                                                    } else if (km_XL && (red > 0 || green > 0)) {
                                                                        currentPageCount.color = true;
                                                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                            log.debug("Color = true, Blue=0 and it is for Xerox");
                                                                        } else {
                                                                            logMessage = "Color = true, Blue=0 and it is for Xerox";
                                                                        }
                                                                    } else {
                                                                        // HP UNIV pages keep whatever colour state they
                                                                        // already had here.
                                                                        if (!isHPUniv) {
                                                                            currentPageCount.color = false;
                                                                        }

                                                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                            log.debug("Color = false, Blue=0 and it is not for Xerox, Red: " + red + ", Green:" + green);
                                                                        } else {
                                                                            logMessage = "Color = false, Blue=0 and it is not for Xerox, Red: " + red + ", Green:" + green;
                                                                        }
                                                                    }
                                                                } else {

                                                                    // For Ricoh, a non-grey triple counts as colour only
                                                                    // when a channel exceeds 70: 80,0,0 is colour and
                                                                    // ends the scan, while 50,20,0 leaves the flag
                                                                    // unchanged.
                                                                    if (red != green || green != blue) {
                                                                        if (red > 70 || green > 70 || blue > 70) {
                                                                            currentPageCount.color = true;
                                                                            if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                                log.debug("This document is color because Blue {}, Red {} and Green {}.", blue, red, green);
                                                                            } else {
                                                                                logMessage = "This document is color because Blue: " + blue + ", Red:" + red + " and Green: " + green;
                                                                            }
                                                                            // Ends the stack scan, so no later nugget can clear
                                                                            // the colour just found.
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else
                                                        {
                                                            // Blue is non-zero and the channels differ: any
                                                            // positive channel marks colour, for example
                                                            // 0,0,200; with no positive channel, every driver
                                                            // but Ricoh still marks colour.
                                                            if (currentPageCount != null) {
                                                                if (blue > 0 || green > 0 || red > 0) {
                                                                    currentPageCount.color = true;
                                                                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                        log.debug("This document is color because Blue {}, Red {} and Green {}.", blue, red, green);
                                                                    } else {
                                                                        logMessage = "This document is color because Blue: " + blue + ", Red:" + red + " and Green: " + green;
                                                                    }
                                                                } else {
                                                                    if (!ricoh_XL) {
                                                                        currentPageCount.color = true;
                                                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                            log.debug("This document is color for anything other than Ricoh because Blue {}, Red {} and Green " + "{}.",
                                                                                    blue, red, green);
                                                                        } else {
                                                                            logMessage = "This document is color for anything other than Ricoh because Blue: " + blue + ", Red:"
                                                                                    + red + " and Green: " + green;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else if (colorValues.size() > 3) {
                                                        // KM arrays of 21 or 768 elements set the
                                                        // image-colour marker used at EndPage; other lengths
                                                        // are ignored.
                                                        if (km_XL && colorValues.size() == 21)
                                                        {
                                                            km_XL_image_only_color = 1;
                                                        } else if (km_XL && colorValues.size() == 768)
                                                        {
                                                            km_XL_image_only_color = 2;
                                                        }
                                                    }
                                                }
                                            } else if (nugget.tag.equals(DataTag.real32_xy)) {
                                                // no color information
                                            } else if (nugget.tag.equals(DataTag.sint16_xy)) {
                                                // no color information
                                            } else if (nugget.tag.equals(DataTag.sint16_box)) {
                                                // Any sint16_box on the stack makes the page colour,
                                                // except under KM, where it only sets the job-wide
                                                // image flag checked at EndPage.
                                                if (currentPageCount != null) {
                                                    if (!km_XL) {
                                                        currentPageCount.color = true;
                                                    } else if (km_XL) {
                                                        km_color_image = true;
                                                    }

                                                }
                                            } else if (nugget.tag.equals(DataTag.ubyte)) {
                                                if (nugget.value != null) {
                                                    // convertNugetValue gives 9999 when the value is not
                                                    // a Short, so such a nugget falls through to the
                                                    // final branch of this chain.
                                                    Short nuggetValue = convertNugetValue(nugget);
                                                    // 130 marks colour for every driver; values from 11
                                                    // to 99 mark colour only for HP UNIV, and otherwise
                                                    // just log.
                                                    if (nuggetValue == 130) {
                                                        if (currentPageCount != null) {
                                                            currentPageCount.color = true;
                                                        }

                                                    } else if (nuggetValue > 10 && nuggetValue < 100) {
                                                        // If there is no open page, the else branch runs and
                                                        // only logs, even for HP UNIV.
                                                        if (currentPageCount != null && isHPUniv) {
                                                            currentPageCount.color = true;
                                                        } else {
                                                            if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                                log.debug("Color is not found and the value is: " + nuggetValue);
                                                            } else {
                                                                logMessage = "Color is not found and the value is: " + nuggetValue;
                                                            }
                                                        }

                                                    } else if (nuggetValue == 10000) {
                                                        // not a color value
                                                    } else if (!isHPUniv || currentPageCount.color || nuggetValue <= 1 || nuggetValue == 204 || nuggetValue == 252 ||
                                                            nuggetValue == 107 ||
                                                            nuggetValue == 3) {
                                                        // not treated as color
                                                    } else
                                                    {
                                                        // any other value above 1 means color for HP UNIV
                                                        currentPageCount.color = true;
                                                        // Reached only for HP UNIV on a page not yet
                                                        // coloured, with a value above 1 that is not in the
                                                        // excluded list (3, 107, 204, 252, 10000); for
                                                        // example 5 marks colour and ends the scan.
                                                        break;
                                                    }
                                                }

                                            } else if (nugget.tag.equals(DataTag.uint16)) {
                                                // The value is cast to Integer; a value of another
                                                // type throws, and the inner catch skips the nugget.
                                                if (nugget.value != null) {
                                                    Integer nuggetValue = (Integer) nugget.value;

                                                    // 15 marks colour for any driver; 744 marks colour
                                                    // except under KM.
                                                    if ((15 == nuggetValue) && (currentPageCount != null)) {
                                                        currentPageCount.color = true;
                                                    } else if ((744 == nuggetValue) && currentPageCount != null && (!km_XL)) {
                                                        currentPageCount.color = true;
                                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                            log.debug("Color=True for anything other than KM for : {}", nugget.value);
                                                        } else {
                                                            logMessage = "Color=True for anything other than KM for : " + nugget.value;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // ignored, the nugget is skipped
                                        }
                                    } else if (nugget.attr == 101) {
                                        // The attr branches below use the value given by
                                        // convertNugetValue, 9999 when it is not a Short, so a
                                        // non-Short value counts as "not 2" where that is tested.
                                        Short colorSpace = convertNugetValue(nugget);
                                        if (colorSpace != null && colorSpace == 2) {
                                            currentPageCount.color = true;
                                            break;
                                        }
                                    } else if (nugget.attr == 3) {
                                        Short colorSpace = convertNugetValue(nugget);
                                        if (colorSpace != null && colorSpace != 2 && !km_XL && !isHPUniv) {

                                            currentPageCount.color = true;
                                            break;
                                        }
                                    }
                                    else if (nugget.attr == 1) {
                                        Short colorSpace = convertNugetValue(nugget);
                                        // attr 1 clears the colour flag whatever its value and
                                        // ends the scan, overriding anything earlier nuggets set.
                                        currentPageCount.color = false;
                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                            log.debug("Color=false, because AttributeTag.ColorSpace_EnumVal_GreyScale: " + colorSpace);
                                        } else {
                                            logMessage = "Color=false, because AttributeTag.ColorSpace_EnumVal_GreyScale: " + colorSpace;
                                        }
                                        break;
                                    }
                                    else if (nugget.attr == 2) {
                                        Short colorSpace = convertNugetValue(nugget);
                                        if (colorSpace != null && colorSpace != 2) {
                                            currentPageCount.color = true;
                                            break;
                                        }
                                    } else if (nugget.attr == 11) {
                                        // attr 11, 14 and 98 mark colour whatever their value and
                                        // end the scan.
                                        Short colorSpace = convertNugetValue(nugget);
                                        currentPageCount.color = true;
                                        break;
                                    } else if (nugget.attr == 14) {
                                        Short colorSpace = convertNugetValue(nugget);
                                        currentPageCount.color = true;
                                        break;
                                    } else if (nugget.attr == 77) {
                                        // attr 77 and 15 are passed over without effect, and the
                                        // scan moves on to the next nugget.
                                        convertNugetValue(nugget);

                                        continue;
                                    } else if (nugget.attr == 15) {
                                        // The cast throws if the value is not a Short; the outer
                                        // catch then logs and the scan continues with the next
                                        // nugget.
                                        Short value = (Short) nugget.value;

                                        continue;
                                    } else if (nugget.attr == 98) {
                                        Short colorSpace = convertNugetValue(nugget);
                                        currentPageCount.color = true;
                                        break;
                                    } else if (nugget.attr == 100) {
                                        // attr 100 always ends the scan, whatever its value; when
                                        // the value is present, a zero clears colour under KM, and
                                        // a zero whose text is "0" sets colour under Ricoh.
                                        if (nugget.value != null) {
                                            Short colorSpace = convertNugetValue(nugget);
                                            try {
                                                if (km_XL && colorSpace == 0) {
                                                    currentPageCount.color = false;
                                                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                        log.debug("Color=false, because colorSpace == 0 for KM: " + colorSpace);
                                                    } else {
                                                        logMessage = "Color=false, because colorSpace == 0 for KM: " + colorSpace;
                                                    }
                                                }
                                                // When both the KM and Ricoh flags are set, this
                                                // later check wins and the page ends up colour.
                                                if (ricoh_XL && colorSpace == 0 && nugget.value.toString().equals("0")) {
                                                    currentPageCount.color = true;
                                                    if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                                        log.debug("Color=true, because colorSpace == 0 and nugget.value.toString().equals(0) for "

                                                                + "Rioch: " + colorSpace);
                                                    } else {
                                                        logMessage = "Color=true, because colorSpace == 0 and nugget.value.toString().equals(0) for " +
                                                                "Rioch: " + colorSpace;
                                                    }

                                                }
                                            } catch (Exception exColor) {
                                                if (log.isDebugEnabled()) {
                                                    log.debug("Exception when checking for color");
                                                }
                                            }
                                        }
                                        break;
                                    } else {
                                        // Any other attr value is converted and ignored.
                                        Short colorSpace = convertNugetValue(nugget);
                                    }
                                } catch (Exception eColor) {
                                    // A failure on one nugget is logged at debug level only, so
                                    // one malformed nugget does not stop the scan of the others.
                                    if (log.isDebugEnabled()) {
                                        log.debug("Exception when color detection: " + eColor.toString());
                                    }
                                }
                            }
                        } else if (kyocera_XL) {
                            // Kyocera pages skip the per-page colour rules; instead, a colour
                            // count is read from attribute text and applied to the whole job.
                            if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                                log.debug("Color Page detection for Kyocera starts here");
                            } else {
                                logMessage = "Color Page detection for Kyocera starts here";
                            }
                            for (Nugget nugget : stack) {
                                try {
                                    if (nugget.attr == 0) {
                                        try {
                                            if (nugget.tag.equals(DataTag.ubyte_array)) {
                                                // Each ubyte value is turned into one char, so the
                                                // array is read as ASCII text.
                                                List<Short> values = (List<Short>) nugget.value;
                                                StringBuilder code = new StringBuilder();
                                                for (short s : values) {
                                                    code.append((char) s);
                                                }

                                                String attCode = "";
                                                if (code != null) {
                                                    attCode = code.toString();
                                                }

                                                // The search is case-insensitive; text without
                                                // "color=" leaves kyoceraColor unchanged.
                                                if (!StrUtil.isEmpty(attCode) && attCode.toLowerCase().contains("color=")) {
                                                    int indexOfKColorStr = attCode.toLowerCase().indexOf("color=");
                                                    // Takes the text after "color=" and drops the final
                                                    // character, then keeps the digits up to the first
                                                    // comma: "jobinfo:color=5,mono=2;" gives "5,mono=2",
                                                    // then "5". Text with no comma after the count
                                                    // throws, and the surrounding catch ignores it.
                                                    String kColorStr = attCode.toLowerCase().substring(indexOfKColorStr + 6, attCode.length() - 1);
                                                    // A non-numeric count is ignored; a later match
                                                    // overwrites an earlier one.
                                                    String colorPagesStr = kColorStr.substring(0, kColorStr.indexOf(","));
                                                    try {
                                                        kyoceraColor = Integer.parseInt(colorPagesStr);
                                                    } catch (Exception exColor) {
                                                    }
                                                }
                                            }
                                        } catch (Exception er) {

                                        }
                                    }
                                } catch (Exception ex) {
                                    log.debug("Exceptioin: " + ex.toString());
                                }
                            }
                        }


                    }
                    else if (oTag == PCLXLTag.BeginPage) {
                        // --------------------------------
                        // If we were processing a page, add it to our array.
                        // --------------------------------
                        if (currentPageCount != null) {
                            // A page still open at BeginPage, with no EndPage in between, is kept
                            // with its default copy count of 1.
                            pageCounts.add(currentPageCount);
                            currentPageCount = null;
                        }

                        // Duplex and paper size are read from the stack given with BeginPage,
                        // before the new page record exists.
                        this.processBeginPageTag();

                        // --------------------------------
                        // Now create a new page.
                        // --------------------------------
                        currentPageCount = new XLPageCount();
                    } else if (oTag == PCLXLTag.EndPage) {

                        // --------------------------------
                        // When EndPage is called, we're done with the current
                        // page definition. Save it; the next BeginPage creates
                        // a new one.
                        // --------------------------------

                        Integer endPageCopies = null;
                        // The first nugget with attr 49 supplies the copy count; its value must be
                        // an Integer or the cast throws.
                        for (Nugget nugget : stack) {
                            if (nugget.attr == 49) {
                                endPageCopies = (Integer) nugget.value;
                                break;
                            }
                        }

                        // KM pages the stack scan left monochrome become colour only when both
                        // job-wide KM image markers are set: an sint16_box was seen and the last
                        // array size seen was 21.
                        if (currentPageCount.color == false && km_color_image == true) {
                            if (km_XL_image_only_color == 1) {
                                currentPageCount.color = true; // KM image detected as color while the stack processing found none
                            }
                        }

                        // A missing copy count means 1, and 0 or negative counts are raised to 1,
                        // so every page counts at least once.
                        currentPageCount.copies = endPageCopies == null ? 1 : endPageCopies;

                        if (currentPageCount.copies < 1)
                            currentPageCount.copies = 1;
                        pageCounts.add(currentPageCount);
                        currentPageCount = null;

                    } else if (oTag == PCLXLTag.VendorUnique) {
                        // Skips the vendor payload so its bytes are not dispatched as tags.
                        this.processVendorUniqueTag();
                    } else if (oTag.name != null && oTag.name.equals("ReadImage") && !kyocera_XL) {
                        // ReadImage marks a page colour only for drivers with none of the vendor
                        // flags, and only when page-level detection is on.
                        if (currentPageCount != null && !currentPageCount.color && SystemProperties.getInstance().isPageLevelColorDetectionActive()) {
                            if (!km_XL && !ricoh_XL && !xerox_XL && !isHPUniv)
                                currentPageCount.color = true;

                        }
                    }

                    if (debug) {
                        // Only tags of tagType 1 are logged, with the stack contents they will run
                        // on.
                        if (oTag.tagType == 1)

                            log.debug(oTag.name + " [0x" + Integer.toHexString(oTag.tag)

                                    + ']' + " at file offset 0x"

                                    + Long.toString(inputStream.getBytesRead(), 16)

                                    + " with parameters " + stack.toString());
                    }

                    // execute consumes this tag's data and updates the stack; a false result stops
                    // all further processing and is recorded as the exception message.
                    if (!oTag.execute(stack, inputStream)) {

                        pageCountData.setExceptionMessage(

                                "Operator " + oTag.name + " [0x" + Integer.toHexString(oTag.tag) + "] requested end of processing");

                        break;
                    }
                }
            }

        }

        // If ends up that the last page never was added, do it now.
        if (currentPageCount != null) {
            // Pages opened by BeginPage but never closed by EndPage are counted with copies 1.
            pageCounts.add(currentPageCount);
            String countLog = "Adding current page";
            if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                if (currentPageCount.color) {
                    countLog = countLog + " is Color";
                } else {
                    countLog = countLog + " is BW";
                }
                log.debug(countLog);
            } else {
                logMessage = countLog;
            }
            currentPageCount = null;
        }

        /*
         * ! The below code segment tries to detect the number of copies and if colour pages has been found !
         */
        int allPagesCopyCount = 0;
        int totalPageCount = 0;
        int totalColorPageCount = 0;

        // Copies must match on every page to be reported as a job copy count: 2,2,2 leaves 2,
        // while 2 and 3 turn it into -1.
        for (XLPageCount count : pageCounts) {

            // Copies are at least 1 here, so 0 only means no page has been seen yet.
            if (allPagesCopyCount == 0) {
                allPagesCopyCount = count.copies;
            } else if (allPagesCopyCount != count.copies) {
                allPagesCopyCount = -1;
            }

            if (count.color)
                totalColorPageCount++;

            // Physical sheets including copies; colour pages above are counted once per page, not
            // per copy.
            totalPageCount += count.pages * count.copies;

        }

        // With a uniform copy count the total is divided back to pages: three pages at 2 copies
        // give 6 / 2 = 3 pages and 2 copies. Mixed counts give 2 + 3 = 5 pages and 1 copy. With no
        // pages, both stay 0, so the page count is 0 with copies 1.
        if (allPagesCopyCount > 0) // if copy is greater than 0
        {
            pageCountData.setPageCount(totalPageCount / allPagesCopyCount);
            pageCountData.setCopies(allPagesCopyCount);
        } else {
            pageCountData.setPageCount(totalPageCount);
            pageCountData.setCopies(1);
        }

        // The colour flag is derived from the count, so a job with no colour pages is explicitly
        // set to monochrome.
        pageCountData.setColorPages(totalColorPageCount);

        if (totalColorPageCount > 0) {
            pageCountData.setColor(true);
        } else {
            pageCountData.setColor(false);
        }

        // A positive Kyocera count overrides the colour page count computed from page records.
        if (kyoceraColor > 0)
        {
            pageCountData.setColor(true);
            pageCountData.setColorPages(kyoceraColor);
        }
    }

    /**
     * Returns the value as a Short when it is one; a null nugget, null value or value of another
     * type yields 9999.
     */
    private Short convertNugetValue(Nugget nuget) {

        // 9999 is never 0, 1 or 2, so callers comparing against those values treat a default as
        // neither.
        Short colorSpace = 9999;
        if (nuget != null && nuget.value != null) {

            try {
                colorSpace = (Short) nuget.value;
            } catch (Exception ex) {
                // not a Short, keep the default
            }
        }
        return colorSpace;
    }

    /**
     * Reads the nuggets on the stack at BeginPage; later nuggets overwrite earlier ones, so the
     * last duplex and paper size setting wins for the job.
     */
    private void processBeginPageTag() {

        for (Nugget nugget : stack) {
            // attr 52 sets duplex to false and attr 53 sets it to true.
            if (nugget.attr == 52) {
                pageCountData.setDuplex(Boolean.FALSE);
            } else if (nugget.attr == 53) {
                pageCountData.setDuplex(Boolean.TRUE);
            } else if (nugget.attr == 37) {
                // attr 37 gives the paper size either as a ubyte code from the table below or as a
                // ubyte array holding its name.
                if (nugget.tag.equals(DataTag.ubyte)) {
                    // The value is cast to Short; codes without a case here, 13 to 15 or above 18,
                    // leave the paper size unchanged.
                    switch (((Short) nugget.value).intValue()) {
                        case 0:
                            pageCountData.setPaperSize(MetricPaperSize.Letter);
                            break;
                        case 1:
                            pageCountData.setPaperSize(MetricPaperSize.Legal);
                            break;
                        case 2:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_A4);
                            break;
                        case 3:
                            pageCountData.setPaperSize(MetricPaperSize.Executive);
                            break;
                        case 4:
                            pageCountData.setPaperSize(MetricPaperSize.Ledger);
                            break;
                        case 5:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_A3);
                            break;
                        case 6:
                            pageCountData.setPaperSize(MetricPaperSize.Com10);
                            break;
                        case 7:
                            pageCountData.setPaperSize(MetricPaperSize.Monarch);
                            break;
                        case 8:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_C5);
                            break;
                        case 9:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_DL);
                            break;
                        case 10:
                            pageCountData.setPaperSize(MetricPaperSize.JIS_B4);
                            break;
                        case 11:
                            pageCountData.setPaperSize(MetricPaperSize.JIS_B5);
                            break;
                        case 12:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_B5);
                            break;
                        case 16:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_A5);
                            break;
                        case 17:
                            pageCountData.setPaperSize(MetricPaperSize.MPS_A6);
                            break;
                        case 18:
                            pageCountData.setPaperSize(MetricPaperSize.JIS_B6);
                            break;
                    }
                } else if (nugget.tag.equals(DataTag.ubyte_array)) {
                    // Each element becomes one char, and the text is compared case-insensitively
                    // with each MetricPaperSize name; no match leaves the paper size unchanged.
                    List<Short> values = (List<Short>) nugget.value;
                    StringBuilder code = new StringBuilder();

                    for (short s : values) {
                        code.append((char) s);
                    }

                    MetricPaperSize paperSize = null;
                    for (MetricPaperSize compare : MetricPaperSize.asList()) {
                        if (compare.getName().equalsIgnoreCase(code.toString())) {
                            paperSize = compare;
                            break;
                        }
                    }
                    if (paperSize != null) {
                        pageCountData.setPaperSize(paperSize);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void processSetColorSpaceTag() {
        for (Nugget nugget : stack) {
            if (nugget.attr != 3) {
                continue;
            }

            Short colorSpace = (Short) nugget.value;
            if (colorSpace == 1) {
                pageCountData.setColor(false);
            } else if (colorSpace == 2) {
                pageCountData.setColor(true);
            } else {
                pageCountData.setColor(true);
            }

            break;
        }
    }

    /**
     * The stack's attr 146 value gives the byte length of the vendor data that follows in the
     * stream; these bytes are read and discarded so the main loop resumes at the next tag.
     */
    private void processVendorUniqueTag() throws IOException {
        int sequenceSize = 0;
        for (Nugget oParam : stack) {
            // The value is read as any Number, so any numeric type works; the first matching
            // nugget wins.
            if (oParam.attr == 146) {
                sequenceSize = ((Number) oParam.value).intValue();
                break;
            }
        }

        if (sequenceSize > 0) {
            // The buffer is capped at 8192 bytes, so large payloads are skipped in chunks: 20000
            // bytes are read as 8192, 8192 and 3616.
            byte[] vendorSequence = new byte[Math.min(sequenceSize, 8192)];
            int remaining = sequenceSize;
            // A read returning 0 or -1 ends the skip early, leaving the stream at end of input or
            // wherever the short read left it.
            while (remaining > 0) {
                int read = inputStream.read(vendorSequence, 0, Math.min(vendorSequence.length, remaining));
                if (read <= 0) {
                    break;
                }
                remaining -= read;
            }
        }
    }
}

package com.valvizo.pricing;

import com.valvizo.databean.PriceSheetEntryDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.Price;
import com.valvizo.util.StrUtil;
import com.valvizo.value.PriceSheetEntry;
import com.valvizo.value.PrintJob;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prices print jobs by the price sheets stored in the database. A sheet's entries without a card
 * prefix give the price of a page, in colour or not, duplex or not; entries with a card prefix are
 * discount multipliers and do not price pages.
 */
public class PriceSheetManager {
    private static final Logger log = LoggerFactory.getLogger(PriceSheetManager.class);

    /**
     * The cost of all copies of the job by the price sheet. The job's colour pages (of one copy,
     * at most its pages; none when the job is not colour) take the colour price, its other pages
     * the mono price, each for the job's duplex setting. A duplex price missing from the sheet
     * falls back to the simplex one, a missing colour price to the mono one. No price sheet, or a
     * sheet without page prices, gives zero.
     */
    public Price computeTotalCost(Integer priceSheetID, PrintJob printJob) throws DataAccessException {
        if (priceSheetID == null) {
            return Price.Zero;
        }
        List<PriceSheetEntry> entries = new PriceSheetEntryDataBean().getPriceSheetEntries(priceSheetID);

        // Zero or negative copies count as one copy; negative pages count as none.
        int copies = Math.max(printJob.getCopies(), 1);
        int pages = Math.max(printJob.getPages(), 0);
        // E.g. 10 pages with 12 colour pages counts 10 colour, and a job that is not colour counts
        // none, whatever its colour pages.
        int colorPages = printJob.isColor() ? Math.min(Math.max(printJob.getColorPages(), 0), pages) : 0;
        Price monoPrice = pagePrice(entries, false, printJob.isDuplex());
        Price colorPrice = pagePrice(entries, true, printJob.isDuplex());
        if (colorPrice == null) {
            colorPrice = monoPrice;
        }
        if (monoPrice == null) {
            log.info("Price sheet " + priceSheetID + " has no page prices; job " + printJob.getJobNo() + " costs nothing");
            return Price.Zero;
        }

        // E.g. 10 pages, 3 of them colour, 2 copies at 0.10 mono and 0.50 colour: 7 × 2 × 0.10 + 3
        // × 2 × 0.50 = 1.40 + 3.00 = 4.40.
        Price totalCost = monoPrice.multiply((pages - colorPages) * copies)
                .add(colorPrice.multiply(colorPages * copies));
        // The guard avoids building the message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Job " + printJob.getJobNo() + ": " + pages + " pages (" + colorPages + " colour) x " + copies
                    + " copies by price sheet " + priceSheetID + " cost " + totalCost);
        }
        return totalCost;
    }

    /**
     * Whether the user matches the LDAP filter of the queue rule. No LDAP directory is part of
     * this program (LDAPManager stays out of the build), so no user matches one.
     */
    public boolean isLDAPPriceSheetRuleMatch(int queueRuleKey, String userName) throws DataAccessException {
        log.debug("No LDAP directory to match rule " + queueRuleKey + " for user " + userName);
        return false;
    }

    /** The page price for colour and duplex, the simplex one when duplex has none; null when neither. */
    private Price pagePrice(List<PriceSheetEntry> entries, boolean color, boolean duplex) {
        Price simplex = null;
        for (PriceSheetEntry entry : entries) {
            // Only entries of the asked colour with no card prefix count.
            if (!StrUtil.isEmpty(entry.getCardPrefix()) || entry.isColor() != color) {
                continue;
            }
            if (entry.isDuplex() == duplex) {
                // An exact duplex match wins at once; the first one in list order is used.
                return entry.getPagePrice();
            }
            // For a simplex request, only a duplex entry gets here, and it is skipped. For a
            // duplex request, the last simplex entry seen is kept as the fallback.
            if (!entry.isDuplex()) {
                simplex = entry.getPagePrice();
            }
        }
        return simplex;
    }
}

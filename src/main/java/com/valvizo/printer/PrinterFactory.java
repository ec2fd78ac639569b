package com.valvizo.printer;

import com.valvizo.types.PrintSpoolerType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the IPrinter for the agent's spooler type.
 */
public final class PrinterFactory {

    private static final Logger log = LoggerFactory.getLogger(PrinterFactory.class);

    private PrinterFactory() {
    }

    /** A printer for the spooler, or null for a spooler this machine does not have. */
    public static IPrinter getPrinter(PrintSpoolerType spoolerType) {
        // Only CUPS has an implementation. Every other spooler type, and null, is logged and gives
        // null, so callers must check the result.
        if (PrintSpoolerType.CUPS.equals(spoolerType)) {
            return new CUPSPrinter();
        }
        log.warn("No printer access for spooler " + spoolerType + " on this machine");
        return null;
    }
}

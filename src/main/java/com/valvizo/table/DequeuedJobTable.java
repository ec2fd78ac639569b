package com.valvizo.table;

/**
 * Name of the DequeuedJob table: the print jobs archived after they left their queues. It has the
 * columns of {@link PrintJobTable}, under the same names.
 */
public final class DequeuedJobTable {
    /**
     * Use the column constants of PrintJobTable with this table name.
     */
    public static final String Table = "DequeuedJob";
}

package com.valvizo.sql;

import com.valvizo.sql.databasedrivers.MySQLDatabaseDriver;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * The SQL dialect of the database in use: its JDBC driver class, and how the values that the
 * data beans hand over are stored (dates and calendars as timestamps, booleans as 'Y' or 'N').
 */
public abstract class DatabaseDriver {
    /**
     * One dialect for the whole program, created when this class loads; getInstance never returns
     * another.
     */
    private static final DatabaseDriver instance = new MySQLDatabaseDriver();

    /** The dialect of the program's database (MariaDB/MySQL through Connector/J). */
    public static DatabaseDriver getInstance() {
        return instance;
    }

    /** The JDBC driver class, loaded before the first connection is opened. */
    public abstract String getDriverClass();

    /** The value as it is bound to a statement parameter. */
    public Object toSqlValue(Object value) {
        // Keeps only the instant; the calendar's time zone is dropped.
        if (value instanceof Calendar) {
            return new Timestamp(((Calendar) value).getTimeInMillis());
        }
        // Timestamps pass unchanged; other Date subclasses such as java.sql.Date are widened to a
        // Timestamp.
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            // Null is returned as null, since it is an instance of nothing.
            return ((Boolean) value) ? "Y" : "N";
        }
        return value;
    }
}

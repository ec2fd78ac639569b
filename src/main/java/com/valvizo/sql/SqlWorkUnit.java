package com.valvizo.sql;

import com.valvizo.exception.DataAccessException;
import com.valvizo.system.SystemProperties;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A unit of work on one JDBC connection, shared by the data beans given it. begin() and end()
 * nest: the outermost begin() opens the connection from the settings, the outermost end()
 * commits (or rolls back after {@link #rollbackOnEnd()}) and closes it.
 */
public class SqlWorkUnit {
    private static final Logger log = LoggerFactory.getLogger(SqlWorkUnit.class);

    private Connection connection;
    /**
     * Number of begin() calls not yet ended; the connection is open only while it is above zero.
     */
    private int depth;
    /**
     * Cleared at each outermost begin, so one unit's mark never carries into the next.
     */
    private boolean rollback;

    private SqlWorkUnit() {
    }

    /** A new unit of work of its own, not joined to any other. */
    public static SqlWorkUnit requiresNew() {
        return new SqlWorkUnit();
    }

    /** Connects to the database named in the settings once, as the program starts, and logs what it found. */
    public static void openDatabase() throws DataAccessException {
        SqlWorkUnit workUnit = requiresNew();
        workUnit.begin();
        try {
            DatabaseMetaData metaData = workUnit.getConnection().getMetaData();
            log.info("Database {} {} at {}", metaData.getDatabaseProductName(),
                    metaData.getDatabaseProductVersion(), metaData.getURL());
        } catch (SQLException e) {
            // Marked before the finally below, so end() rolls back instead of committing.
            workUnit.rollbackOnEnd();
            throw new DataAccessException("Could not read the database", e);
        } finally {
            // In finally, so the connection is closed even when reading the metadata fails.
            workUnit.end();
        }
    }

    public void begin() throws DataAccessException {
        if (depth == 0) {
            SystemProperties settings = SystemProperties.getInstance();
            try {
                // Loading the class registers the driver with DriverManager before the first
                // connection.
                Class.forName(DatabaseDriver.getInstance().getDriverClass());
                connection = DriverManager.getConnection(settings.getDatabaseUrl(),
                        settings.getDatabaseUser(), settings.getDatabasePassword());
                // Statements of all nested begin/end pairs commit or roll back together at the
                // outermost end.
                connection.setAutoCommit(false);
            } catch (SQLException | ClassNotFoundException e) {
                // Closes a connection that opened but failed afterwards; depth stays 0, so the
                // next begin() tries again.
                closeConnection();
                throw new DataAccessException("Could not connect to the database at "
                        + settings.getDatabaseUrl(), e);
            }
            rollback = false;
        }
        depth++;
    }

    /** Marks the unit so that its outermost end() rolls back instead of committing. */
    public void rollbackOnEnd() {
        // A call at any nesting level rolls back the whole unit.
        rollback = true;
    }

    public void end() throws DataAccessException {
        // An end() without a begin() does nothing; inner ends only count down. Example: begin,
        // begin, end leaves depth 1 and nothing committed.
        if (depth == 0 || --depth > 0) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            // Thrown only after the finally has closed the connection; depth is already 0.
            throw new DataAccessException(rollback ? "Rollback failed" : "Commit failed", e);
        } finally {
            closeConnection();
        }
    }

    /** The connection of the begun unit. */
    public Connection getConnection() {
        if (connection == null) {
            // Also thrown after the outermost end(), which sets the connection back to null.
            throw new IllegalStateException("The unit of work has not begun");
        }
        return connection;
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // A failed close is only logged, so it does not hide the outcome of the commit or
                // rollback.
                log.warn("Could not close a database connection", e);
            }
            connection = null;
        }
    }
}

package com.valvizo;

import com.valvizo.system.SystemProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The database gtx_test (setup/database.sh) that the tests store their rows in, reached with plain JDBC. */
public final class TestDatabase {
    private TestDatabase() {
    }

    /** Points the program's settings at gtx_test, unless the build named another database. */
    public static void use() {
        // A URL already set, for example by the build, wins over gtx_test.
        System.setProperty("gtx.database.url",
                System.getProperty("gtx.database.url", "jdbc:mysql://localhost:3306/gtx_test"));
    }

    /**
     * This machine's print server (gtx.local.hostname) with the CUPS queue testq as queue 1, the
     * rows that the agent registers under; they stay between runs. Returns the print server's key.
     */
    public static int localPrintServer() throws SQLException {
        String name = SystemProperties.getInstance().getLocalHostname();
        // INSERT IGNORE stores nothing when the name exists and so gives no key. The key is read
        // back by name instead.
        update("INSERT IGNORE INTO PrintServer (PrintServerName) VALUES (?)", name);
        int serverKey = count("SELECT PrintServerKey FROM PrintServer WHERE PrintServerName = ?", name);
        // Queue 1 is likewise stored only once for the server.
        update("INSERT IGNORE INTO PrintQueue (PrintServerKey, QueueNo, QueueName, JobHistoryLifeSpan)"
                + " VALUES (?, 1, 'testq', 24)", serverKey);
        return serverKey;
    }

    public static Connection connect() throws SQLException {
        SystemProperties settings = SystemProperties.getInstance();
        // A new connection on every call, so each statement stands on its own.
        return DriverManager.getConnection(settings.getDatabaseUrl(), settings.getDatabaseUser(),
                settings.getDatabasePassword());
    }

    /** Runs an INSERT, UPDATE or DELETE; returns the key it generated, else 0. */
    public static int update(String sql, Object... values) throws SQLException {
        try (Connection c = connect(); PreparedStatement statement = prepare(c, sql, values)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // A statement that generates no key, such as a DELETE, gives 0.
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    /** The first row's columns as strings; nulls when there is no row. */
    public static String[] row(String sql, Object... values) throws SQLException {
        try (Connection c = connect(); PreparedStatement statement = prepare(c, sql, values);
                ResultSet rs = statement.executeQuery()) {
            // Sized by the column count, so the array has its full length even when no row is
            // found. Its entries stay null then.
            String[] columns = new String[rs.getMetaData().getColumnCount()];
            boolean found = rs.next();
            for (int i = 0; found && i < columns.length; i++) {
                columns[i] = rs.getString(i + 1);
            }
            return columns;
        }
    }

    /** The first column of the first row as a number (a count, a key); fails when it is missing. */
    public static int count(String sql, Object... values) throws SQLException {
        // No row and a SQL NULL both give null here, and both fail.
        String value = row(sql, values)[0];
        if (value == null) {
            throw new AssertionError(sql + " found nothing");
        }
        // A value that is not an integer throws NumberFormatException.
        return Integer.parseInt(value);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
        // Parameters are numbered from 1.
        PreparedStatement statement = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}

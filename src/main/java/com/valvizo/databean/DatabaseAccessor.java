package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.DatabaseDriver;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the data beans: runs SQL on the unit of work it shares with the beans linked to it.
 * Without a unit of work given, a bean has one of its own, so each of its calls is its own
 * transaction. A failed statement becomes a DataAccessException and makes the unit roll back.
 */
public abstract class DatabaseAccessor {
	/**
	 * Logs close failures, which are reported here and never thrown.
	 */
	private static final Logger log = LoggerFactory.getLogger(DatabaseAccessor.class);

	private SqlWorkUnit workUnit;

	public DatabaseAccessor() {
		this(SqlWorkUnit.requiresNew());
	}

	public DatabaseAccessor(SqlWorkUnit workUnit) {
		this.workUnit = workUnit;
	}

	/** Works on the same unit of work as the other bean. */
	public DatabaseAccessor(DatabaseAccessor other) {
		this(other.workUnit);
	}

	/** From now on works on the same unit of work as the other bean. */
	public void link(DatabaseAccessor other) {
		// Replaces this bean's unit of work, so later begin(), end() and rollback marks act on the
		// other bean's transaction.
		workUnit = other.workUnit;
	}

	protected void begin() throws DataAccessException {
		workUnit.begin();
	}

	protected void end() throws DataAccessException {
		workUnit.end();
	}

	protected DatabaseDriver getDbDriver() {
		return DatabaseDriver.getInstance();
	}

	/** Runs the query, between begin() and end(); the result set is freed with closeResultSet. */
	protected ResultSet executeSqlQuery(String sql) throws DataAccessException {
		Statement statement = null;
		try {
			statement = getConnection().createStatement();
			// On success the statement stays open; closeResultSet reaches it through the result
			// set and closes it.
			return statement.executeQuery(sql);
		} catch (SQLException e) {
			// No result set carries the statement back on failure, so it is closed here.
			close(statement);
			throw failed(sql, e);
		}
	}

	/** Runs the query, between begin() and end(); the result set is freed with closeResultSet. */
	protected ResultSet executeSqlQuery(SqlStatement sql) throws DataAccessException {
		PreparedStatement statement = null;
		try {
			statement = getConnection().prepareStatement(sql.getSql());
			sql.bind(statement);
			return statement.executeQuery();
		} catch (SQLException e) {
			close(statement);
			throw failed(sql.getSql(), e);
		}
	}

	/** Runs an INSERT, UPDATE or DELETE, between begin() and end(), and returns the rows changed. */
	protected int executeSqlUpdate(SqlStatement sql) throws DataAccessException {
		// The prepared statement closes when the update count has been read or the statement has
		// failed.
		try (PreparedStatement statement = getConnection().prepareStatement(sql.getSql())) {
			sql.bind(statement);
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw failed(sql.getSql(), e);
		}
	}

	/**
	 * Runs the INSERT, UPDATE or DELETE statements in order between begin() and end(), and returns
	 * the rows the last one changed.
	 */
	protected int update(SqlStatement... statements) throws DataAccessException {
		begin();
		try {
			// With no statements no SQL runs and 0 is returned, though begin() and end() still
			// run.
			int rows = 0;
			for (SqlStatement sql : statements) {
				// Each count replaces the previous one, e.g. counts 3 then 1 return 1; a failure
				// stops the rest and marks the rollback.
				rows = executeSqlUpdate(sql);
			}
			return rows;
		} finally {
			end();
		}
	}

	/** Deletes the table's rows whose date column is before the date and returns how many were deleted. */
	protected int deleteBefore(String table, String column, Calendar date) throws DataAccessException {
		// Table and column go into the SQL text as given; only the date is a bound parameter.
		return update(new SqlStatement("DELETE FROM " + table + " WHERE " + column + " < ?",
				Collections.singletonList(getDbDriver().toSqlValue(date))));
	}

	/** Runs the query between begin() and end() and returns what the reader makes of its rows. */
	protected <T> T query(SqlStatement sql, RowReader<T> reader) throws DataAccessException {
		begin();
		try {
			ResultSet rs = executeSqlQuery(sql);
			try {
				return reader.read(rs);
			} finally {
				// The result set and its statement are closed before end() runs.
				closeResultSet(rs);
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw failed(sql.getSql(), e);
		} finally {
			end();
		}
	}

	/** Makes a result of the rows of a query's result set. */
	protected interface RowReader<T> {
		T read(ResultSet rs) throws SQLException, ReflectiveOperationException;
	}

	/** Closes the result set and its statement; a failure to close is only logged. */
	protected void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				// Closing the statement also closes its result set under JDBC, and closing a
				// closed result set has no effect.
				close(rs.getStatement());
				rs.close();
			} catch (SQLException e) {
				log.warn("Could not close a result set", e);
			}
		}
	}

	protected Connection getConnection() {
		return workUnit.getConnection();
	}

	/** Marks the unit of work for rollback and wraps the failure of the statement. */
	protected DataAccessException failed(String sql, Exception e) {
		// Only marks the rollback; it takes place when the unit of work ends.
		workUnit.rollbackOnEnd();
		return new DataAccessException("Database statement failed: " + sql, e);
	}

	/** The column's integer, 0 when NULL. */
	protected int getInt(ResultSet rs, String column) throws SQLException {
		return rs.getInt(column);
	}

	protected String getString(ResultSet rs, String column) throws SQLException {
		return rs.getString(column);
	}

	protected Timestamp getDate(ResultSet rs, String column) throws SQLException {
		return rs.getTimestamp(column);
	}

	/** True when the column holds Y, as booleans are stored. */
	protected boolean getBoolean(ResultSet rs, String column) throws SQLException {
		// NULL or any value but Y reads as false.
		return "Y".equals(rs.getString(column));
	}

	private void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				log.warn("Could not close a statement", e);
			}
		}
	}
}

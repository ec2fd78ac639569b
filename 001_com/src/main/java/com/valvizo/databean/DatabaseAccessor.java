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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the data beans: runs SQL on the unit of work it shares with the beans linked to it.
 * Without a unit of work given, a bean has one of its own, so each of its calls is its own
 * transaction. A failed statement becomes a DataAccessException and makes the unit roll back.
 */
public abstract class DatabaseAccessor {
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
			return statement.executeQuery(sql);
		} catch (SQLException e) {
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
		try (PreparedStatement statement = getConnection().prepareStatement(sql.getSql())) {
			sql.bind(statement);
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw failed(sql.getSql(), e);
		}
	}

	/** Closes the result set and its statement; a failure to close is only logged. */
	protected void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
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

	/** True when the column holds Y (or 1 or true), as booleans are stored. */
	protected boolean getBoolean(ResultSet rs, String column) throws SQLException {
		String value = rs.getString(column);
		return value != null && ("Y".equalsIgnoreCase(value.trim()) || "1".equals(value.trim())
				|| "true".equalsIgnoreCase(value.trim()));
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

package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.value.DataTransferObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the beans that read and write one kind of value: rows become values through
 * {@link #makeDTO}, and {@link #persistDTO} inserts, updates or deletes a value's row.
 */
public abstract class DataBean extends DatabaseAccessor {
	/**
	 * Static, so it is shared by every bean and thread. The map lets them put and remove at the
	 * same time.
	 */
	private static final Map<String, DataTransferObject> entityCache = new ConcurrentHashMap<>();

	public DataBean() {
	}

	public DataBean(SqlWorkUnit workUnit) {
		super(workUnit);
	}

	public DataBean(DatabaseAccessor other) {
		super(other);
	}

	/** Fills the value from the current row; each bean fills the values it reads. */
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
	}

	/** A value made by makeDTO for each row of the query, in order. */
	protected <T extends DataTransferObject> List<T> getList(Class<T> type, SqlStatement sql)
			throws DataAccessException {
		return query(sql, rs -> {
			List<T> list = new ArrayList<>();
			while (rs.next()) {
				// Every value type needs an accessible no-argument constructor.
				T dto = type.getDeclaredConstructor().newInstance();
				makeDTO(dto, rs);
				list.add(dto);
			}
			return list;
		});
	}

	/** The value of the query's first row, or null when there is no row. */
	protected <T extends DataTransferObject> T getDTO(Class<T> type, SqlStatement sql)
			throws DataAccessException {
		// Every row is read even though only the first is kept.
		List<T> list = getList(type, sql);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Deletes the value's row when it is deleted, updates it when its key names a stored row, and
	 * inserts it otherwise: with its key when that is not 0, else reading back the key the
	 * database gave the row into the value.
	 */
	protected void persistDTO(DataTransferObject dto, UpdateDef updateDef, String keyField)
			throws DataAccessException {
		int key = dto.getKey();
		begin();
		// end() runs in finally, so every begin() gets its end(), even when a statement throws.
		try {
			if (dto.isDeleted()) {
				// A deleted value with key 0 was never stored, so there is no row to delete.
				if (key != 0) {
					executeSqlUpdate(updateDef.getDeleteSQL(keyField, key));
				}
			} else if (key != 0 && rowExists(updateDef.getTable(), keyField, key)) {
				executeSqlUpdate(updateDef.getUpdateSQL(keyField, key));
			} else if (key != 0) {
				executeSqlUpdate(updateDef.getInsertSQL(keyField, key));
			} else {
				// Key 0 marks a new value; the database chooses its key.
				dto.setKey(insertWithNewKey(updateDef.getInsertSQL(keyField, 0)));
			}
		} finally {
			end();
		}
	}

	/** Keeps the value in the entity cache (a deleted one leaves it) and returns the cached instance. */
	protected DataTransferObject putCachedEntity(DataTransferObject dto) {
		// For example, "com.valvizo.value.Account:12"; the class name keeps equal keys of
		// different types apart.
		String cacheKey = dto.getClass().getName() + ':' + dto.getKey();
		if (dto.isDeleted()) {
			entityCache.remove(cacheKey);
		} else {
			entityCache.put(cacheKey, dto);
		}
		// The passed value replaces any earlier one under its key, so it is the cached instance.
		return dto;
	}

	private boolean rowExists(String table, String keyField, int key) throws DataAccessException {
		QueryDef queryDef = new QueryDef(table, getDbDriver());
		queryDef.addParameter(keyField, key);
		// True when at least one row has the key.
		return query(queryDef.getSelectSQL(), ResultSet::next);
	}

	private int insertWithNewKey(SqlStatement sql) throws DataAccessException {
		try (PreparedStatement statement = getConnection().prepareStatement(sql.getSql(),
				Statement.RETURN_GENERATED_KEYS)) {
			sql.bind(statement);
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				// An insert that reports no generated key is treated as a failed statement.
				if (!keys.next()) {
					throw new SQLException("No key was generated");
				}
				return keys.getInt(1);
			}
		} catch (SQLException e) {
			throw failed(sql.getSql(), e);
		}
	}
}

package com.valvizo.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SQL text of one statement, with a '?' for each value, and the values that go with it in
 * order. QueryDef and UpdateDef build it; the data beans run it as a PreparedStatement.
 */
public final class SqlStatement {
    private final String sql;
    private final List<Object> parameters;

    public SqlStatement(String sql, List<Object> parameters) {
        this.sql = sql;
        // Copied, so later changes to the caller's list do not change what is bound.
        this.parameters = new ArrayList<>(parameters);
    }

    /** The placeholders of that many values: "?, ?, ?" for three. */
    public static String placeholders(int count) {
        // Zero gives an empty string.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    public String getSql() {
        return sql;
    }

    /** Sets the values on a statement prepared from {@link #getSql()}. */
    public void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            Object value = parameters.get(i);
            if (value == null) {
                // JDBC parameters count from 1. A null carries no Java type, so it is bound as
                // Types.NULL.
                statement.setNull(i + 1, Types.NULL);
            } else {
                // The driver picks the SQL type from the value's Java type.
                statement.setObject(i + 1, value);
            }
        }
    }
}

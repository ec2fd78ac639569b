package com.valvizo.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields and values to write to one row of a table; gives the INSERT, UPDATE and DELETE for
 * the row named by its primary key field, every value as a parameter.
 */
public class UpdateDef {
    private final String table;
    private final DatabaseDriver dbDriver;
    /**
     * Insertion order keeps names and values lined up. Adding a field twice keeps its first
     * position but the later value.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public UpdateDef(String table, DatabaseDriver dbDriver) {
        this.table = table;
        this.dbDriver = dbDriver;
    }

    public void addField(String field, Object value) {
        // Converted at once, so booleans are stored as 'Y'/'N' and dates as Timestamps.
        fields.put(field, dbDriver.toSqlValue(value));
    }

    public String getTable() {
        return table;
    }

    /** The INSERT of the fields; with a key other than 0 the key field is written too. */
    public SqlStatement getInsertSQL(String keyField, int key) {
        List<String> names = new ArrayList<>(fields.keySet());
        List<Object> values = new ArrayList<>(fields.values());
        // A key of 0 leaves the key column out, so it gets whatever the database gives it.
        if (key != 0) {
            names.add(0, keyField);
            // The key goes first in both lists so it meets its '?'. Example: fields a, b with key
            // 7 give "(id, a, b) VALUES (?, ?, ?)" bound to 7, a, b.
            values.add(0, key);
        }
        return new SqlStatement("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                + SqlStatement.placeholders(names.size()) + ")", values);
    }

    public SqlStatement getUpdateSQL(String keyField, int key) {
        List<String> sets = new ArrayList<>();
        for (String name : fields.keySet()) {
            sets.add(name + " = ?");
        }
        List<Object> values = new ArrayList<>(fields.values());
        // The key comes last, matching the '?' of WHERE after the SET values.
        values.add(key);
        return new SqlStatement("UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + keyField
                + " = ?", values);
    }

    public SqlStatement getDeleteSQL(String keyField, int key) {
        List<Object> values = new ArrayList<>();
        values.add(key);
        return new SqlStatement("DELETE FROM " + table + " WHERE " + keyField + " = ?", values);
    }
}

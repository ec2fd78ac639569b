package com.valvizo.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SELECT on one table (optionally with an alias and further joined tables): the conditions,
 * joined by AND, and the sort order. {@link #getSelectSQL()} gives the statement with every
 * value as a parameter.
 */
public class QueryDef {
    private final String table;
    private final String alias;
    private final DatabaseDriver dbDriver;
    /**
     * Keeps the FROM order as added; adding a table twice keeps only the later alias.
     */
    private final Map<String, String> otherTables = new LinkedHashMap<>();
    private final List<QueryParameter<?>> parameters = new ArrayList<>();
    private final List<JoinDef> joins = new ArrayList<>();
    private final List<String> sortOrder = new ArrayList<>();

    public QueryDef(String table, DatabaseDriver dbDriver) {
        this(table, null, dbDriver);
    }

    public QueryDef(String table, String alias, DatabaseDriver dbDriver) {
        this.table = table;
        this.alias = alias;
        this.dbDriver = dbDriver;
    }

    /** Adds a table to the FROM list under an alias, for a JoinDef on it. */
    public void addTable(String table, String alias) {
        otherTables.put(table, alias);
    }

    /** Adds the condition field = value. */
    public void addParameter(String field, Object value) {
        addParameter(new QueryParameter<Object>(field, "=", value));
    }

    public void addParameter(QueryParameter<?> parameter) {
        parameters.add(parameter);
    }

    public void addJoin(JoinDef joinDef) {
        joins.add(joinDef);
    }

    /** Sorts ascending by the field. */
    public void addSortField(String field) {
        sortOrder.add(field);
    }

    /** Sorts by the selected column at the position (1 = the first); direction 1 ascending, 2 descending. */
    public void addSortPosition(int position, int direction) {
        // Any direction other than 2 sorts ascending; for example (2, 2) gives "2 DESC".
        sortOrder.add(position + (direction == 2 ? " DESC" : " ASC"));
    }

    public SqlStatement getSelectSQL() {
        List<Object> values = new ArrayList<>();
        // With an alias only the main table's columns are selected; without one, joined tables'
        // columns come too.
        StringBuilder sql = new StringBuilder("SELECT ").append(alias == null ? "*" : alias + ".*");
        sql.append(" FROM ").append(table).append(alias == null ? "" : " " + alias);
        for (Map.Entry<String, String> other : otherTables.entrySet()) {
            sql.append(", ").append(other.getKey()).append(' ').append(other.getValue());
        }
        List<String> conditions = new ArrayList<>();
        for (JoinDef join : joins) {
            // A table added by addTable is joined under its alias; any other is appended to FROM
            // under its own name.
            String joinAlias = otherTables.get(join.getTable());
            if (joinAlias == null) {
                sql.append(", ").append(join.getTable());
                joinAlias = join.getTable();
            }
            for (String[] pair : join.getFieldPairs()) {
                conditions.add(qualify(pair[0]) + " = " + joinAlias + "." + pair[1]);
            }
        }
        for (QueryParameter<?> parameter : parameters) {
            // Converted before the null check, so Boolean becomes 'Y'/'N' and dates Timestamps
            // before binding.
            Object value = dbDriver.toSqlValue(parameter.getValue());
            // In SQL "= NULL" matches no row, so a null with "=" becomes IS NULL and uses no
            // parameter; other operators still bind null.
            if (value == null && "=".equals(parameter.getOperator())) {
                conditions.add(qualify(parameter.getField()) + " IS NULL");
            } else {
                conditions.add(qualify(parameter.getField()) + " " + parameter.getOperator() + " ?");
                values.add(value);
            }
        }
        if (!conditions.isEmpty()) {
            // Join conditions come first and take no values, so the values list matches the '?'
            // order.
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (!sortOrder.isEmpty()) {
            // Names and positions appear in the order they were added.
            sql.append(" ORDER BY ").append(String.join(", ", sortOrder));
        }
        return new SqlStatement(sql.toString(), values);
    }

    private String qualify(String field) {
        // Names that already hold a dot are left as they are; without an alias nothing is
        // qualified.
        return alias == null || field.indexOf('.') >= 0 ? field : alias + "." + field;
    }
}

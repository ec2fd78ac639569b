package com.valvizo.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a second table into a QueryDef: each pair of fields added is a condition
 * "main table field = joined table field", joined as an inner join (the callers' join type 0).
 */
public class JoinDef {
    private final String table;
    private final List<String[]> fieldPairs = new ArrayList<>();

    /**
     * The join type is not kept: every join becomes a condition in WHERE, so it acts as an inner
     * join.
     */
    public JoinDef(String table, int joinType) {
        this.table = table;
    }

    /** Adds the condition mainField = joinField, mainField of the query's table, joinField of this one. */
    public void addParameter(String mainField, String joinField) {
        // Both names go into the SQL text as given, never as parameters.
        fieldPairs.add(new String[] { mainField, joinField });
    }

    public String getTable() {
        return table;
    }

    List<String[]> getFieldPairs() {
        return fieldPairs;
    }
}

package com.valvizo.sql;

/**
 * One condition of a query: a field, a comparison operator such as "=" or "&gt;", and the value
 * compared with, which travels as a statement parameter.
 */
public class QueryParameter<T> {
    private final String field;
    private final String operator;
    private final T value;

    /**
     * The operator goes into the SQL text as given; only the value is bound. Nothing here is
     * checked.
     */
    public QueryParameter(String field, String operator, T value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public T getValue() {
        return value;
    }
}
